/*
 * A buddy list item for an existing buddy, shown with a play button in the palette red and no
 * country flag.
 */
package com.pelverix.android.ui.buddies;

import android.content.res.Resources;

import com.pelverix.android.R;
import com.pelverix.android.buddies.UserDetails;
import com.pelverix.android.common.text.StringLookup;

final class PlayBuddyItem extends BuddyDataItem {
	
	private final boolean approved;

	/**
	 * Constructor
	 */
	public PlayBuddyItem(final UserDetails buddy, final BuddyActionCallback actionListener) {
		super(buddy, actionListener);
		
		// Read once here, and BuddyItemViewHolder shows the new-friend label only while this is
		// true.
		approved = buddy.isApproved();
	}
	
	public final boolean isApprovedRequest() {
		return approved;
	}
	
	@Override
	protected final String getButtonText() {
		return StringLookup.getFormatted(R.string.np__string_service_buddies_button_play_key);
	}
	
	@Override
	protected final int getButtonColor(Resources resources) {
		return resources.getColor(R.color.np__palette_red);
	}
	
	@Override
	protected final boolean isClickable() {
		return false;
	}
}
