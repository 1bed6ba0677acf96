package com.pelverix.android.ui.buddies;

import android.content.res.Resources;

import com.pelverix.android.R;

/**
 * A common data class representing the info about an item that is being used for the
 * buddy list view element.
 */
/* package */ abstract class BuddyListItem {

	/**
	 * The buddy list item listener.
	 */
	private final BuddyActionCallback actionListener;
	
	/**
	 * actionListener may be null. The button's tap handler checks for null before calling it.
	 */
	public BuddyListItem(BuddyActionCallback actionListener) {
		super();
		this.actionListener = actionListener;
	}

	/**
	 * @return The unique id of this buddy list item.
	 */
	public abstract String getId();
	
	/**
	 * @return The name text of this buddy list item.
	 */
	public abstract String getName();

	/**
	 * @return The url of the image to download that is going be shown in the list item.
	 */
	public abstract String getAvatarUrl();
	
	/**
	 * @return The country code used to pick the flag of the list item.
	 */
	public abstract String getCountryCode();
	
	/**
	 * @return The text that is to be shown on the button of the list item.
	 */
	protected abstract String getButtonText();

	/**
	 * @param resources
	 * @return  The color for the button of the list item.
	 */
	protected abstract int getButtonColor(Resources resources);
	
	/**
	 * @return <code>true</code> if the country flag is to be shown, <code>false</code> otherwise.
	 */
	protected abstract boolean isClickable();

	/**
	 * @return <code>true</code> if no button is to be shown, <code>false</code> otherwise. 
	 */
	protected boolean isSelectable() {
		// The default keeps the button. BuddyItemViewHolder hides it when this returns true.
		return false;
	}
	
	/**
	 * @return <code>true</code> if the button is to be clickable, <code>false</code> otherwise.
	 */
	protected boolean isButtonEnabled() {
		// Only read when the button is shown. false keeps it visible but disabled, and no click
		// listener is set.
		return true;
	}
	
	/**
	 * @return the buddy list item background resource id
	 */
	protected int getBackgroundResource() {
		// BuddyItemViewHolder applies this to the row on every bind.
		return R.drawable.np__tile_background_unpressed;
	}

	/**
	 * @return <code>true</code> if the buddy list item is to be pressable, <code>false</code> otherwise.
	 */
	protected boolean isPressable() {
		// Only false is applied by BuddyItemViewHolder. true leaves the tile's current pressable
		// state unchanged.
		return true;
	}

	/**
	 * @return the actionListener
	 */
	public BuddyActionCallback getActionListener() {
		return actionListener;
	}
}
