/*
 * Play action for buddy rows in BuddiesFragment: it starts a quick-play game against the one
 * tapped buddy, first sending the user through sign-up when the backend session is not valid.
 */
package com.pelverix.android.ui.buddies;

import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.session.Backend;
import com.pelverix.android.ui.common.ConfirmResults;
import com.pelverix.android.ui.tournament.QuickPlayLauncher;
import com.pelverix.android.ui.registration.RegistrationLauncher;
import com.pelverix.android.ui.registration.RegistrationLauncher.Origin;

import java.util.ArrayList;

final class PlayWithBuddyListener implements BuddyActionCallback {
    
    final BuddiesFragment fragment;
    
    PlayWithBuddyListener(final BuddiesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onBuddyAction(final String buddyId) {
        Analytics.logEvent("NPA_BUDDIES_PLAY_WITH_BUDDY");
        // With a valid session the game launches at once; otherwise sign-up opens tagged
        // CHALLENGE_BUDDY, and the launch waits on its result.
        if (Backend.getInstance().getFacade().isSessionValid()) {
            final ArrayList<String> list = new ArrayList<String>();
            list.add(buddyId);
            QuickPlayLauncher.launch(this.fragment, list);
        }
        else {
            RegistrationLauncher.openSignUp(Origin.CHALLENGE_BUDDY, this.fragment, new RegistrationLauncher.ResultCallback() {
                
                @Override
                public void onResult(final int result) {
                    // Only a CONFIRMED sign-up goes on to launch; any other result ends the action
                    // with no message.
                    if (result == ConfirmResults.CONFIRMED) {
                        final ArrayList<String> list = new ArrayList<String>();
                        list.add(buddyId);
                        QuickPlayLauncher.launch(fragment, list);
                    }
                }
            });
        }
    }
}
