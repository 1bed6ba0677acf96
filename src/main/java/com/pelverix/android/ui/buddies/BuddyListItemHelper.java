/*
 * Inflates buddy list rows without attaching them to the parent. It binds an item into a row by
 * building a fresh BuddyItemViewHolder, which looks up the child views again on every bind.
 */
package com.pelverix.android.ui.buddies;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;

/* package */ final class BuddyListItemHelper {

	// Singleton stuff
	private static BuddyListItemHelper instance = null;
	
	/**
	 * The instance is created lazily on the first call, and it holds no state because both working
	 * methods are static.
	 */
	public static BuddyListItemHelper getInstance() {
		if (instance == null) {
			instance = new BuddyListItemHelper();
		}
		return instance;
	}
	
	private BuddyListItemHelper() {
		// Left empty
	}
	
	public static View createView(LayoutInflater inflater, ViewGroup parent) {
		// Inflate a view for the item
		final View rowView = inflater.inflate(R.layout.np__layout_buddy_list_item, parent, false);
		
		return rowView;
	}
	
	public static void bind(final View rowView, final BuddyListItem item, Resources resources) {
		final BuddyItemViewHolder holder = new BuddyItemViewHolder(rowView);
		holder.bind(item, resources);
	}
}
