package com.pelverix.android.ui.moments;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelverix.android.NextpeerScreenshotTaker;
import com.pelverix.android.callbacks.RoomListener;
import com.pelverix.android.callbacks.TournamentService;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;
import com.pelverix.android.open.NPAssert;
import com.pelverix.android.open.NPLog;

import java.io.File;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;

import bolts.Task;

/**
 * Captures in-game screenshots during a tournament so they can be shared as moments.
 */
public final class ScreenshotManager {
   
   /**
    * Process-wide singleton; only the first initialize call creates it, so the first Context
    * passed is kept and later ones are ignored.
    */
   private static ScreenshotManager instance = null;
   
   Context context;
   
   Timer timer = null;
   int capacity = 0;
   
   // Ring buffer positions and counts for regular and encounter screenshots
   int insertIndex, insertIndexEncounter, count, countEncounter, total;
   
   boolean useEncounter, initialized;
   
   NextpeerScreenshotTaker.ScreenshotHandler screenshotHandler;
   
   /**
    * Initialize the moments screenshot manager - do not initialize if already initialized.
    */
   public static void initialize(Context ctx) {
      if (instance != null) {
         return;
      }
      
      instance = new ScreenshotManager(ctx);
   }
   
   /**
    * Returns null before initialize; the error is only logged, so callers must handle null.
    */
   public static ScreenshotManager getInstance() {
      if (instance == null) {
         NPLog.sendErrorToConsoleInAnyCase("Tried to access " + ScreenshotManager.class.getSimpleName() + 
               " without initialize it first");
      }
      
      return instance;
   }

   private ScreenshotManager(Context ctx) {
      context = ctx;
      screenshotHandler = null;
      
      // Initialization is done lazily because we need to distinguish between internal encounters and regular tournaments play session
      useEncounter = false;
      initialized = false;
      countEncounter = 0;
      insertIndexEncounter = 0;
      count = 0;
      insertIndex = 0;
      total = 0;
      
      // tournamentListener is a field initializer, so it already exists when the constructor body
      // registers it.
      final TournamentService service = TournamentService.getInstance();
      if (service != null) {
         service.addListener(tournamentListener);
      } else {
         NPLog.e("Share moment - could not find tournament service to observe on. Abort");
      }
   }
   
   /** 
    * @return the number of screenshots currently available
    */
   public final int getCount() {
      // refreshState fixes the reported set the first time it runs; total then stays unchanged
      // until a tournament start clears initialized.
      refreshState();
      return total;
   }
   
   /** 
    * Takes an encounter screenshot if a registered user is in a running tournament, then stops the periodic timer.
    */
   public final void startCapturing() {
      NPAssert.isNotNull(Backend.getInstance(), "cannot handle screenshots without a backend");
      if (!Backend.getInstance().getFacade().isSessionValid()) {
         return;
      }
      
      final TournamentService service = TournamentService.getInstance();
      if ((service != null) && (service.isTournamentStarted())) {
         takeScreenshot(true);    // Take and save first screenshot.
         stopTimer();             // Stop any ongoing screenshot timer
      }
   }
   
   public final Queue<String> getScreenshotPaths() {
      refreshState();
      // Indexes are ring slots, not capture order. With capacity 3, five regular shots fill slots
      // 0,1,2,0,1, so insertIndex is 2 and slot 2 holds the oldest.
      Queue<String> ret = new LinkedBlockingQueue<String>(Math.max(1, total)); 
      
      for (int i = 0; i < total; i++) {
         ret.add(getScreenshotFile(i, useEncounter).getAbsolutePath());
      }
      
      return ret;
   }

   private void refreshState() {
      if (initialized) {
         return;
      }
      
      // Prefer encounter screenshots when there are any.
      initialized = true;
      // Once encounter shots exist they win, and the regular counters are zeroed so later regular
      // captures restart at slot 0.
      useEncounter = countEncounter > 0;
      if (useEncounter) {
         total = countEncounter;
         count = insertIndex = 0;
      } else {
         total = count;
      }
   }

   /**
    * A second call does nothing. A cancelled Timer cannot schedule again, so a new one must be
    * created.
    */
   final void stopTimer() {
      if (timer != null) {
         timer.cancel();
         timer = null;
      }      
   }
      
   /**
    * The capture is asynchronous; counters change in the callback, not when this method returns.
    */
   void takeScreenshot(final boolean encounter) {
      // capacity is the ring buffer size used below, so nothing is captured without it.
      if (capacity == 0) {
         // Since capacity is 0, no point in taking any more screenshots.
         stopTimer();
         return;
      } 
      
      if (screenshotHandler == null) {
         return;
      }
      
      // Skip while a previous capture is still running.
      if (screenshotHandler.isTakingScreenshot()) {
         return;
      }
      
      screenshotHandler.takeScreenshot(new NextpeerScreenshotTaker.ScreenshotHandler.ScreenshotCallback() {
         @Override
         public final void done(final Bitmap bitmap) {
            if (bitmap == null) {
               // No screenshot could be taken - cancel the timer.
               stopTimer();
               return;
            }

            boolean success = false;
            // Counters are read when the callback runs, not when the capture was requested.
            int savedCount = encounter ? countEncounter : count; 
            int saveIndex = encounter ? insertIndexEncounter : insertIndex;
            
            if (bitmap != null) {
               // We have a new screenshot.
               final File screenshot = getScreenshotFile(saveIndex, encounter);
               
               screenshot.deleteOnExit();
               
               // The bitmap is written to the file asynchronously.
               final UserSettings.ScreenshotSettings screenshotSettings = UserManager.getInstance().getSettings().screenshot;
               Task.callInBackground(new SaveScreenshotTask(ScreenshotManager.this, bitmap, screenshotSettings, screenshot));
               
               success = true;
            }

            if (success) {         
               // The screenshot files form a ring buffer of size capacity.
               saveIndex = (saveIndex + 1) % capacity;
   
               if (encounter) {
                  insertIndexEncounter = saveIndex;
                  countEncounter = Math.min(capacity, savedCount + 1);
               } else {
                  insertIndex = saveIndex;
                  count = Math.min(capacity, savedCount + 1);
               }
            }
         }
      });
   }
   
   final File getScreenshotFile(int index, boolean encounter) {
      // Regular slot 2 maps to "npaI2" and encounter slot 0 to "npaE0", so both rings share the
      // cache directory without name clashes.
      return new File(context.getCacheDir(), "npa" + ((encounter ? "E" : "I") + index));
   }
      
   private final RoomListener tournamentListener = new TournamentListener(this);
}
