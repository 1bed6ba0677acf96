/*
 * Receives the buddy list of the user shown by UserBuddiesFragment and turns it into rows. A null
 * list means the fetch failed and shows an error dialog that its button dismisses; an empty list
 * clears the rows. Otherwise the ids of all entries go out in one status request, and each entry
 * becomes a BuddyItem carrying its status and the fragment's shared action listener. The progress
 * indicator is hidden on each path once its result is in.
 */
package com.pelverix.android.ui.buddies;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.buddies.UserDetails;
import com.pelverix.android.buddies.BuddyService;
import com.pelverix.android.buddies.BuddyService.BuddiesCallback;
import com.pelverix.android.buddies.BuddyService.BuddyStatus;
import com.pelverix.android.buddies.BuddyService.StatusesCallback;
import com.pelverix.android.session2.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class BuddyListFetchCallback implements BuddiesCallback {
    
    final UserBuddiesFragment fragment;
    
    BuddyListFetchCallback(final UserBuddiesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onBuddies(final List<UserDetails> buddies) {
        if (buddies == null) {
            this.fragment.showOkDialog(R.string.np__string_service_player_buddies_failed_to_fetch_error_key, new View.OnClickListener() {
                
                @Override
                public void onClick(final View v) {
                    fragment.dismissDialog();
                }
            });
            this.fragment.hideProgress();
            return;
        }
        else {
            // An empty list skips the status request and clears the adapter's items.
            if (!buddies.isEmpty()) {
                // Sized to the list, so one request covers every buddy.
                final List<String> allIds = new ArrayList<String>(buddies.size());
                for (final UserDetails buddy : buddies) {
                    allIds.add(buddy.getUserId());
                }
                BuddyService.getInstance().getStatuses(allIds, new StatusesCallback() {
                    
                    @Override
                    public void onStatuses(final Map<String, BuddyStatus> statuses) {
                        final List<BuddyItem> items = new ArrayList<BuddyItem>();
                        // The current user's id from the user settings, compared without regard to
                        // case to find the own row.
                        final String self = UserManager.getInstance().getSettings().userDetails.userId;
                        for (final UserDetails b : buddies) {
                            BuddyStatus status = BuddyStatus.UNAVAILABLE;
                            final String bid = b.getUserId();
                            final boolean isSelf = self.equalsIgnoreCase(bid);
                            // The own row always stays UNAVAILABLE, and a null map or a buddy
                            // missing from it also falls back to UNAVAILABLE, so such a row gets
                            // the add label.
                            if (!isSelf && statuses != null && statuses.containsKey(bid)) {
                                status = statuses.get(bid);
                            }
                            items.add(new BuddyItem(b, status, isSelf, fragment.actionListener));
                        }
                        // Rows keep the order of the fetched list.
                        fragment.adapter.setItems(items);
                        fragment.hideProgress();
                    }
                });
            }
            else {
                this.fragment.adapter.setItems(new ArrayList<BuddyItem>());
                this.fragment.hideProgress();
            }
        }
    }
}
