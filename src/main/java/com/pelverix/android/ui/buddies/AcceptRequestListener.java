/*
 * Handles the accept action on a pending buddy request: it logs the tap, shows an updating
 * indicator, asks the buddy service to approve the id, and when the call completes hides the
 * indicator and either reloads the buddies list or shows a no-network message.
 */
package com.pelverix.android.ui.buddies;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddies.BuddyService;
import com.pelverix.android.buddies.BuddyService.ResultCallback;

final class AcceptRequestListener implements BuddyActionCallback {
    
    final BuddiesFragment fragment;
    
    AcceptRequestListener(final BuddiesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onBuddyAction(final String buddyId) {
        Analytics.logEvent("NPA_BUDDIES_ACCEPT_REQUEST");
        this.fragment.showProgress(R.string.np__string_service_status_updating_label_key);
        BuddyService.getInstance().approveBuddy(buddyId, new ResultCallback() {
            
            @Override
            public void onComplete(final boolean success) {
                fragment.hideProgress();
                if (success) {
                    // Reloads with force and silent both false, so the list is fetched again with
                    // the loading indicator shown.
                    fragment.loadBuddies(false, false);
                }
                else {
                    fragment.showOkMessage(R.string.np__string_service_general_no_network_dialog_text_key);
                }
            }
        });
    }

}
