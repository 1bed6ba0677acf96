/*
 * Row model for an entry in another user's buddies list, whose button offers play or add depending
 * on the entry's status and is disabled on the viewing user's own row.
 */
package com.pelverix.android.ui.buddies;

import android.content.res.Resources;

import com.pelverix.android.R;
import com.pelverix.android.buddies.UserDetails;
import com.pelverix.android.buddies.BuddyService.BuddyStatus;
import com.pelverix.android.common.text.StringLookup;

final class BuddyItem extends BuddyDataItem {

    private final boolean isFriend;
    private final boolean isSelf;

    public BuddyItem(final UserDetails buddy, final BuddyStatus status, final boolean self, BuddyActionCallback listener) {
        super(buddy, listener);
        // Any status other than UNAVAILABLE counts as already a buddy, giving the play label and a
        // red button; UNAVAILABLE gives the add label and green.
        this.isFriend = status != BuddyStatus.UNAVAILABLE;
        this.isSelf = self;
    }

    @Override
    protected final boolean isButtonEnabled() {
        return !this.isSelf;
    }

    @Override
    protected final boolean isSelectable() {
        return false;
    }

    @Override
    protected final boolean isClickable() {
        return false;
    }

    @Override
    protected final String getButtonText() {
        return this.isFriend 
                ? StringLookup.getFormatted(R.string.np__string_service_player_buddies_button_play_key, new Object[0]) 
                : StringLookup.getFormatted(R.string.np__string_service_player_buddies_button_add_key, new Object[0]);
    }

    @Override
    protected final int getButtonColor(final Resources res) {
        // Self is checked first, so the own row is grey whatever its status;
        // BuddyListFetchCallback passes UNAVAILABLE for self, which puts the add label on a
        // disabled button.
        if (this.isSelf) {
            return res.getColor(R.color.np__grey);
        }
        else if (this.isFriend) {
            return res.getColor(R.color.np__palette_red);
        }
        else {
            return res.getColor(R.color.np__palette_green);
        }
    }
}
