/*
 * Tournament observer that drives ScreenshotManager. A tournament start clears old screenshot
 * files and counters, reads the server's in-game moment settings, asks asynchronously for a
 * screenshot handler and schedules RefreshTimerTask. The player finishing or an encounter error
 * stops the timer and destroys the handler. A session counter, bumped by each of these events,
 * lets a late handler callback tell whether its round is still current.
 */
package com.pelverix.android.ui.moments;

import com.pelverix.android.Nextpeer;
import com.pelverix.android.NextpeerScreenshotTaker;
import com.pelverix.android.callbacks.RoomListener;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;
import com.pelverix.android.open.NPLog;

import java.io.File;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

final class TournamentListener extends RoomListener {
   final ScreenshotManager manager;
   private volatile int session;
   
   TournamentListener(ScreenshotManager m) {
      manager = m;
   }
   
   @Override
   public final void onCurrentPlayerFinished() {
      ++session;
      manager.stopTimer();
      if (manager.screenshotHandler != null) {
         manager.screenshotHandler.destroy();
         manager.screenshotHandler = null;
      }
   }
   
   @Override
   public final void onEncounterTablerError() {
      ++session;
      manager.stopTimer();
      if (manager.screenshotHandler != null) {
         manager.screenshotHandler.destroy();
         manager.screenshotHandler = null;
      }
   }
   
   @Override
   public final void onTournamentStart(int roundNumber) {
      if (manager.getCount() != 0) {
         // new round has started - clear all previous moments.
         for (int i = 0; i < manager.count; ++i) {
            File f = manager.getScreenshotFile(i, false);
            if (f.exists()) {
               f.delete();
            }
         }
         for (int i = 0; i < manager.countEncounter; ++i) {
            File f = manager.getScreenshotFile(i, true);
            if (f.exists()) {
               f.delete();
            }
         }
         // Reset all ring positions and counts so the next round starts writing at file index 0.
         manager.countEncounter = manager.insertIndexEncounter = manager.count = manager.insertIndex = manager.total = 0;
         manager.useEncounter = manager.initialized = false;
      }
      
      // Cleared on every start so the next getCount or getScreenshotPaths call recomputes which
      // buffer to use.
      manager.initialized = manager.useEncounter = false;
      
      final int round = ++session;
      if (manager.screenshotHandler != null) {
         manager.screenshotHandler.destroy();
         manager.screenshotHandler = null;
      }
      
      final UserSettings.InGameMomentsSettings settings = UserManager.getInstance().getSettings().screenSettings.inGameMoments;
      if (settings.enabled == 0) {
         // Screenshot feature is disabled by the server - do not begin capturing any screenshots.
         NPLog.d("Share moment is disabeled by server order");
         return;
      }
      
      manager.capacity = settings.maxScreenshots;
      if (manager.capacity <= 0) {
         // Granted capacity is 0 - do not create timer
         return;
      }
      
      Nextpeer.getScreenshotTaker().createHandler(manager.context, true, new NextpeerScreenshotTaker.ScreenshotCreateHandlerCallback() {
         @Override
         public final void completed(final NextpeerScreenshotTaker.ScreenshotHandler handler) {
            // Example: this start sets session to 3, then the player finishes and session becomes
            // 4 before the handler arrives. Since 3 != 4, the handler is destroyed instead of
            // kept.
            if (round != session) {
               // A finish, error or newer round came first - this handler is no longer wanted.
               if (handler != null) {
                  handler.destroy();
               }
               return;
            }
            
            // The null handler is still stored below, so later takeScreenshot calls return early.
            if (handler == null) {
               // Did not manage to get a screenshot handler - abort.
               manager.stopTimer();
            }
               
            manager.screenshotHandler = handler;
         }
      });
      
      // Cancel any timer left from an earlier round before replacing it.
      manager.stopTimer();
      
      manager.timer = new Timer();
      // The delay and period come from the settings in seconds. For example, 10 and 5 give a first
      // tick after 10000 ms and then one every 5000 ms.
      manager.timer.schedule(new RefreshTimerTask(this), 
         TimeUnit.SECONDS.toMillis(settings.firstScreenshotTime), 
         TimeUnit.SECONDS.toMillis(settings.intervalBetweenScreenshots));
   }
   
}
