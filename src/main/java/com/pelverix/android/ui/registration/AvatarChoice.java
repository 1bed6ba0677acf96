package com.pelverix.android.ui.registration;

/**
 * An avatar offered by the server (user/list-avatars) and picked by the user in the avatar grid.
 * Its id is sent with the profile update; its image url becomes the user's picture.
 */
public final class AvatarChoice {

	private final String avatarId;
	private final String imageUrl;

	public AvatarChoice(String avatarId, String imageUrl) {
		this.avatarId = avatarId;
		this.imageUrl = imageUrl;
	}

	public String getAvatarId() {
		return this.avatarId;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}
}
