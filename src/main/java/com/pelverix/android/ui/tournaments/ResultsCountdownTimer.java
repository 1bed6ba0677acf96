/*
 * Counts down once per second for owner.fragment, whose countdown fields and methods this class
 * drives. Each tick writes the remaining whole seconds into countDownSeconds and refreshes the
 * text; at zero it hides countDownContainer and calls resetCountDown. The constructor's
 * countDownInterval argument is used as the total duration in milliseconds.
 */
package com.pelverix.android.ui.tournaments;

import android.os.CountDownTimer;
import android.view.View;

import java.util.concurrent.TimeUnit;

final class ResultsCountdownTimer extends CountDownTimer {

    final CountdownOwner owner;

    /**
     * Set once the zero case has run, so onFinish does not run it again. For example, a last tick
     * at 900 ms truncates to 0 seconds and completes early.
     */
    private boolean completed;

    ResultsCountdownTimer(CountdownOwner owner, long countDownInterval) {
        super(countDownInterval, 1000);
        this.owner = owner;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        owner.fragment.countDownSeconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);

        if (owner.fragment.countDownSeconds <= 0) {
        	completed = true;
        	owner.fragment.countDownContainer.setVisibility(View.GONE);
            owner.fragment.resetCountDown();
        } else {
        	owner.fragment.updateCountDownText();
        }
    }

    @Override
    public final void onFinish() {
        // completion is handled here unless onTick already reached zero
        if (!completed) {
            onTick(0);
        }
    }
}
