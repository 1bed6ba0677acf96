package com.pelverix.android.ui.buddies;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.ui.elements.TileAdapter;

import java.util.Collection;

/**
 * The adapter for buddies tile list.
 */
/* package */ final class BuddyListAdapter<T extends BuddyListItem> extends TileAdapter {

	/**
	 * Constructor
	 */
	public BuddyListAdapter(Context context) {
		super(context);
	}
	
	/**
	 * Replaces all the tiles in the adapter.
	 * @param newItems
	 */
	@Override
	public final void setItems(Collection newItems) {
		// Clear and add both run under the adapter lock. Code that also synchronizes on lock never
		// sees a half-replaced list.
		synchronized (lock) {
			// Clear previous items
			clear();
			
			addAll(newItems);
		}
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final BuddyListItem buddyItem = (BuddyListItem) getItem(position);
		
		// If this is a new item, inflate a new view and bind it
		if (convertView == null) {
			final BuddyListItemHelper helper = BuddyListItemHelper.getInstance();
			convertView = helper.createView(getInflater(parent), parent);
		}
		
		// Bind the view with data
		final BuddyListItemHelper helper = BuddyListItemHelper.getInstance();
		// Rows are bound on every call, whether convertView was reused or newly inflated.
		helper.bind(convertView, buddyItem, parent.getResources());
		
		return super.getView(position, convertView, parent);
	}
	
	@Override
	protected final int compareItems(Object il, Object ir) {
		final BuddyListItem itemLeft = (BuddyListItem) il;
		final BuddyListItem itemRight = (BuddyListItem) ir;
		
		// Pending requests are ordered newest first
		if ((itemLeft instanceof PendingBuddyItem) &&
			(itemRight instanceof PendingBuddyItem)) {
			final Long openTimestampLeft = ((PendingBuddyItem) itemLeft).getOpenTimestamp();
			final Long openTimestampRight = ((PendingBuddyItem) itemRight).getOpenTimestamp(); 
			
			return Long.valueOf(openTimestampRight).compareTo(Long.valueOf(openTimestampLeft));
		}
		
		if (itemLeft instanceof PendingBuddyItem) {
			return -1; // we'd like to put the pending request item above everything else
		}
		
		if (itemRight instanceof PendingBuddyItem) {
			return 1; // we'd like to put the pending request item above everything else
		}	
		
		return itemLeft.getName().compareTo(itemRight.getName());
	}

}
