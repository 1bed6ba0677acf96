/*
 * Completes the sign-out flow: SettingsDialog's alert triggers SignOutConfirmListener, which calls
 * signOut with this callback. When signOut completes, the callback logs approval, hides the
 * progress shown on the settings dialog, and asks DisplayGate to close for the SignOut reason,
 * finishing the host activity once closing is allowed.
 */
package com.pelverix.android.ui.menu;

import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.events.CloseReasons;
import com.pelverix.android.session.SessionFacade;
import com.pelverix.android.ui.DisplayGate;

/**
 * Sign out approved callback.
 * 
 */
final class SignOutApprovedCallback implements SessionFacade.SignOutCallback {

    /**
     * The settings dialog is reached through this listener's dialog field; there is no direct
     * reference to it.
     */
    final SignOutConfirmListener confirmListener;

    SignOutApprovedCallback(SignOutConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onComplete() {
        Analytics.logEvent("NPA_SETTINGS_SIGN_OUT_ALERT_APPROVED");
        // Progress is hidden before the close request, so it is cleared even if DisplayGate never
        // allows the close.
        this.confirmListener.dialog.hideProgress();
        
        DisplayGate.getInstance().close(CloseReasons.CloseReason.SignOut, new DisplayGate.CloseCallback() {
            
            @Override
            public void allowToCloseApplication() {
                // The activity is read from the dialog at callback time, not captured earlier, so
                // the dialog must still be attached when DisplayGate calls back.
                confirmListener.dialog.getActivity().finish();
            }
        });
    }

}
