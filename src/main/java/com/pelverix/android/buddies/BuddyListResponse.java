/*
 * Gson fills the list from the "buddies" key; without that key, getBuddies returns null.
 */
package com.pelverix.android.buddies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

final class BuddyListResponse {

	@SerializedName("buddies")
	private List<UserDetails> buddies;

	public List<UserDetails> getBuddies() {

		return buddies;
	}
}
