package com.pelverix.android.ui.buddies;

import com.pelverix.android.buddies.BuddyData;

/**
 * The buddies adapter data item class.
 */
/* package */ abstract class BuddyDataItem  extends BuddyListItem {

	/**
	 * This id is what the button tap passes to BuddyActionListener.onAction.
	 */
	private final String id;
	/**
	 * The user's name
	 */
	private final String name;
	
	/**
	 * The buddy's avatar url
	 */
	private final String avatarUrl;
	
	/**
	 * The buddy's country code
	 */
	private final String countryCode;
	
	/**
	 * Constructor
	 */
	public BuddyDataItem(final BuddyData buddy, final BuddyActionListener actionListener) {
		// buddy must be non-null. Its values are read once, here.
		super(actionListener);
		
		this.id = buddy.getId();
		this.name = buddy.getName();
		this.avatarUrl = buddy.getAvatarUrl();
		this.countryCode = buddy.getCountryCode();
	}

	@Override
	public final String getId() {
		return id;
	}
	
	@Override
	public final String getAvatarUrl() {
		return avatarUrl;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final String getCountryCode() {
		return countryCode;
	}
}
