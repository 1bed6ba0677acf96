/*
 * A buddy list item for a pending buddy request. It shows an accept button in the palette green
 * and no country flag, and it keeps the request's open timestamp so BuddyListAdapter can sort
 * pending requests newest first, above all other items.
 */
package com.pelverix.android.ui.buddies;

import android.content.res.Resources;

import com.pelverix.android.R;
import com.pelverix.android.buddies.BuddyEntry;
import com.pelverix.android.common.text.StringLookup;

final class PendingBuddyItem extends BuddyDataItem {

	/**
	 * The request's open timestamp.
	 */
	private final Long openTimestamp;
	
	/**
	 * Constructor
	 */
	public PendingBuddyItem(final BuddyEntry buddyEntry, BuddyActionCallback actionListener) {
		super(buddyEntry.getUserDetails(), actionListener);
		
		// Must be non-null, because BuddyListAdapter.compareItems unboxes it when sorting.
		this.openTimestamp = buddyEntry.getOpenTimestamp();
	}

	@Override
	protected final String getButtonText() {
		return StringLookup.getFormatted(R.string.np__string_service_buddies_button_accept_key);
	}
	
	@Override
	protected final int getButtonColor(Resources resources) {
		return resources.getColor(R.color.np__palette_green);
	}
	
	@Override
	protected final boolean isClickable() {
		// Returning false makes BuddyItemViewHolder hide the flag view.
		return false;
	}

	public final Long getOpenTimestamp() {
		return openTimestamp;
	}
}
