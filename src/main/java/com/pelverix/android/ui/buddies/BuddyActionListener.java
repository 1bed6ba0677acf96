/*
 * Row-button handler for UserBuddiesFragment: it asks for the current status of the single tapped
 * buddy and hands the answer to BuddyStatusCallback, which chooses between sending a buddy request
 * and starting a game.
 */
package com.pelverix.android.ui.buddies;

import com.pelverix.android.buddies.BuddyService;

import java.util.ArrayList;
import java.util.List;

final class BuddyActionListener implements BuddyActionCallback {
    
    final UserBuddiesFragment fragment;
    
    BuddyActionListener(final UserBuddiesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onBuddyAction(final String buddyId) {
        final List<String> ids = new ArrayList<String>();
        ids.add(buddyId);
        BuddyService.getInstance().getStatuses(ids, new BuddyStatusCallback(this, buddyId));
    }

}
