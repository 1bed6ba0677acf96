package com.pelverix.android.ui.avatar;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Holds the avatar list.
 */
final class AvatarList {

	/**
	 * Holds a list of all available images.
	 */
	@SerializedName("avatars")
	private List<AvatarItem> avatars;
	
	/**
	 * @return The list of all available images 
	 */
	public List<AvatarItem> getAvatars() {
		// The list is returned as held and never defaulted here, so it is null when it was never
		// set.
		return this.avatars;
	}
}
