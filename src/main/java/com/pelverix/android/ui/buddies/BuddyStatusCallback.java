/*
 * Decides what a buddy row button does once the tapped buddy's status is known. An UNAVAILABLE or
 * missing status sends a buddy request and reloads the parent fragment's list on success, while
 * any other status starts a quick-play game with that buddy alone. Both actions need a valid
 * backend session; without one the sign-up flow opens first, tagged with an origin that names the
 * action, and the action runs only if sign-up returns CONFIRMED. A failed buddy request shows an
 * error message; a sign-up that is not confirmed ends the action with nothing shown.
 */
package com.pelverix.android.ui.buddies;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.session.Backend;
import com.pelverix.android.buddies.BuddyService;
import com.pelverix.android.buddies.BuddyService.BuddyStatus;
import com.pelverix.android.buddies.BuddyService.ResultCallback;
import com.pelverix.android.buddies.BuddyService.StatusesCallback;
import com.pelverix.android.ui.common.ConfirmResults;
import com.pelverix.android.ui.tournament.QuickPlayLauncher;
import com.pelverix.android.ui.registration.RegistrationLauncher;
import com.pelverix.android.ui.registration.RegistrationLauncher.Origin;

import java.util.ArrayList;
import java.util.Map;

final class BuddyStatusCallback implements StatusesCallback {
    
    /**
     * Held for its fragment, on which reloads and messages are called.
     */
    final BuddyActionListener parent;
    
    final String buddyId;
    
    BuddyStatusCallback(final BuddyActionListener parent, final String buddyId) {
        this.parent = parent;
        this.buddyId = buddyId;
    }

    @Override
    public final void onStatuses(final Map<String, BuddyStatus> statuses) {
        // This default covers both a null map and a buddy absent from it, treating each as not yet
        // a buddy.
        BuddyStatus status = BuddyStatus.UNAVAILABLE;
        if (statuses != null && statuses.containsKey(this.buddyId)) {
            status = statuses.get(this.buddyId);
        }
        if (status == BuddyStatus.UNAVAILABLE) {
            Analytics.logEvent("NPA_PLAYER_BUDDIES_ADD_BUDDY_PRESSED");
            
            if (Backend.getInstance().getFacade().isSessionValid()) {
                BuddyService.getInstance().requestBuddy(this.buddyId, new ResultCallback() {
                    
                    @Override
                    public void onComplete(final boolean success) {
                        if (success) {
                            // Reloads the shown user's buddies, so the rows are rebuilt from
                            // freshly fetched statuses.
                            parent.fragment.loadBuddies();
                        }
                        else {
                            parent.fragment.showOkMessage(R.string.np__string_service_player_buddies_failed_to_add_buddy_error_key);
                        }
                    }
                });
            }
            else {
                // The callback reads buddyId from this object, so after sign-up the request goes
                // to the same buddy that was tapped.
                RegistrationLauncher.openSignUp(Origin.ADD_BUDDY, this.parent.fragment, new RegistrationLauncher.ResultCallback() {
                    
                    @Override
                    public void onResult(final int result) {
                        if (result == ConfirmResults.CONFIRMED) {
                            BuddyService.getInstance().requestBuddy(buddyId, new BuddyService.ResultCallback() {
                                
                                @Override
                                public void onComplete(final boolean callbackSuccess) {
                                    if (callbackSuccess) {
                                        parent.fragment.loadBuddies();
                                    }
                                    else {
                                        parent.fragment.showOkMessage(R.string.np__string_service_player_buddies_failed_to_add_buddy_error_key);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
        else {
            Analytics.logEvent("NPA_PLAYER_BUDDIES_PLAY_WITH_BUDDY_PRESSED");
            if (Backend.getInstance().getFacade().isSessionValid()) {
                final ArrayList<String> list = new ArrayList<String>();
                list.add(this.buddyId);
                // Quick play receives a one-element list holding only this buddy.
                QuickPlayLauncher.launch(this.parent.fragment, list);
            }
            else {
                RegistrationLauncher.openSignUp(Origin.CHALLENGE_BUDDY, this.parent.fragment, new RegistrationLauncher.ResultCallback() {
                    
                    @Override
                    public void onResult(final int result) {
                        // Any result other than CONFIRMED drops the challenge with no message.
                        if (result == ConfirmResults.CONFIRMED) {
                            final ArrayList<String> list = new ArrayList<String>();
                            list.add(buddyId);
                            QuickPlayLauncher.launch(parent.fragment, list);
                        }
                    }
                });
            }
        }
    }

}
