/*
 * Periodic tick that TournamentListener schedules on a java.util.Timer thread. While the
 * tournament is running it asks the manager for a regular screenshot; otherwise it stops the timer
 * and destroys and clears the screenshot handler, so the ticks end.
 */
package com.pelverix.android.ui.moments;

import com.pelverix.android.callbacks.TournamentService;

import java.util.TimerTask;

final class RefreshTimerTask extends TimerTask {
   final TournamentListener owner;
   
   RefreshTimerTask(TournamentListener owner) {
      this.owner = owner;
   }
   
   @Override
   public final void run() {
      final TournamentService service = TournamentService.getInstance();
      if ((service != null) && (service.isTournamentStarted())) {
         // false selects the regular ring buffer, not the encounter one.
         owner.manager.takeScreenshot(false);
      } else {
         owner.manager.stopTimer();
         if (owner.manager.screenshotHandler != null) {
            owner.manager.screenshotHandler.destroy();
            owner.manager.screenshotHandler = null;
         }
      }
   }
}
