package com.pelverix.android.feed;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Represents a game post - a post with some custom post view.
 */
public final class GamePostItem extends PostItem {

	/**
	 * GeneralStream.fetchPostDetails builds this from the "post" object of the response.
	 */
	@SerializedName("userName")
	private String userName;
	@SerializedName("userImageUrl")
	private String userImageUrl;
    @SerializedName("gameName")
    private String gameName;
    @SerializedName("gameText")
    private String gameText;
    @SerializedName("gameImageUrl")
    private String gameImageUrl;
    /**
     * Kept separate from the text, image and button action lists inherited from PostItem.
     */
    @SerializedName("gameActions")
    private List<FeedAction> gameActions;

    public GamePostItem() {
		super();
	}

    /**
     * String containing the name of the game related to the custom post view
     */
    public String getGameName() {
		return gameName;
	}

    /**
     * String containing the additional custom text in the custom post view
     */
	public String getGameText() {
		return gameText;
	}

    /**
     * Image URL containing the custom image in the custom post view
     */
	public String getGameImageUrl() {
		return gameImageUrl;
	}

    /**
     * Action array that should be triggered from game specific post.
     */
	public List<FeedAction> getGameActions() {
		return gameActions;
	}

    /**
     * Poster name and image come from this post's own fields, which is why PostItem leaves them
     * abstract.
     */
    @Override
	public String getUserName() {
		return userName;
	}

	@Override
	public String getUserImageUrl() {
		return userImageUrl;
	}
}
