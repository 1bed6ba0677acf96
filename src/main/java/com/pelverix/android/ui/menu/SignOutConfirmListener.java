package com.pelverix.android.ui.menu;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.session.Backend;

///////////////////////////////////////////////////////////////////////////
//BEGIN LISTENERS FOR THE SETTINGS PAGE
/**
 * Click listener which is fired whenever user confirms that he/she's willing to sign out.
 * 
 */
final class SignOutConfirmListener implements View.OnClickListener {

    /**
     * Kept so that SignOutApprovedCallback can reach the dialog's progress indicator and its
     * activity once sign-out completes.
     */
    final SettingsDialog dialog;

    SignOutConfirmListener(SettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Progress is shown before the request starts, so it covers the whole backend call. It is
        // hidden again in SignOutApprovedCallback.
        this.dialog.showProgress(R.string.np__string_service_settings_signout_progress_label_key);
        Backend.getInstance().getFacade().signOut(new SignOutApprovedCallback(this));
    }

}
