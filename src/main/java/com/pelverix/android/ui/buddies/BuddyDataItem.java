package com.pelverix.android.ui.buddies;

import com.pelverix.android.buddies.UserDetails;

/**
 * The buddies adapter data item class.
 */
/* package */ abstract class BuddyDataItem  extends BuddyListItem {

	/**
	 * This id is what the button tap passes to BuddyActionCallback.onBuddyAction.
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
	public BuddyDataItem(final UserDetails buddy, final BuddyActionCallback actionListener) {
		// buddy must be non-null. Its values are read once, here.
		super(actionListener);
		
		this.id = buddy.getUserId();
		this.name = buddy.getUserName();
		this.avatarUrl = buddy.getImageUrl();
		this.countryCode = buddy.getCountry();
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
