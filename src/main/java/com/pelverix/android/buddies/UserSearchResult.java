/*
 * Holds one user search hit as Gson fills it from the JSON keys id, name, avatarUrl and status; a
 * field stays null when its key is absent, and the getters return it unchanged.
 */
package com.pelverix.android.buddies;

import com.google.gson.annotations.SerializedName;

/**
 * A user found by a user search.
 */
public final class UserSearchResult {

	@SerializedName("id")
	private String id;

	@SerializedName("name")
	private String name;

	@SerializedName("avatarUrl")
	private String avatarUrl;

	@SerializedName("status")
	private String status;

	public String getId() {

		return id;
	}

	public String getName() {

		return name;
	}

	public String getAvatarUrl() {

		return avatarUrl;
	}

	public String getStatus() {

		return status;
	}
}
