package com.pelverix.android.buddies;

import com.google.gson.annotations.SerializedName;

/**
 * A user as the buddy calls return it: a buddy, or the user of a buddy request. Two instances are
 * equal when they stand for the same user id.
 */
public final class UserDetails {

	@SerializedName("userId")
	private String userId;

	@SerializedName("name")
	private String userName;

	@SerializedName("imageUrl")
	private String imageUrl;

	@SerializedName("countryCode")
	private String country;

	/**
	 * Set by the server on a buddy whose request was approved lately.
	 */
	@SerializedName("approved")
	private boolean approved;

	public UserDetails(String userId, String userName, String imageUrl, String country) {

		this.userId = userId;
		this.userName = userName;
		this.imageUrl = imageUrl;
		this.country = country;
	}

	public String getUserId() {

		return userId;
	}

	public String getUserName() {

		return userName;
	}

	public String getImageUrl() {

		return imageUrl;
	}

	public String getCountry() {

		return country;
	}

	public boolean isApproved() {

		return approved;
	}

	@Override
	public int hashCode() {

		return 31 + (userId == null ? 0 : userId.hashCode());
	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}

		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		UserDetails other = (UserDetails)obj;

		return userId == null ? other.userId == null : userId.equals(other.userId);
	}
}
