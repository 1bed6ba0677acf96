/*
 * Gson-mapped body of a stream fetch, carrying a post list, settings and a position string;
 * FeedStream uses the posts to fill or extend its list and keeps the position as the cursor for
 * its next fetch.
 */
package com.pelverix.android.feed;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response of a feed stream fetch.
 * 
 */
final class FeedResponse {
	@SerializedName("posts")
	private List<FeedPost> posts;
	@SerializedName("settings")
	private FeedSettings settings;
	@SerializedName("position")
	private String position;

	/**
	 * @return The list of posts, if available
	 */
	public List<FeedPost> getPosts() {		
		return posts;
	}

	/**
	 * @return The feed settings.
	 */
	public FeedSettings getSettings() {
		return settings;
	}

	/**
	 * @return The stream position to continue fetching from.
	 */
	public String getPosition() {
		return position;
	}

	/**
	 * Only position contributes, in step with equals, so two responses with different posts but
	 * the same position are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((position == null) ? 0 : position.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FeedResponse other = (FeedResponse) obj;
		if (position == null) {
			if (other.position != null)
				return false;
		} else if (!position.equals(other.position))
			return false;
		return true;
	}

	/**
	 * Null fields print as the text null, since StringBuilder.append accepts null objects.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("NPFeedResponse [Posts=").append(posts)
				.append(",Settings= ").append(settings).append(", Position= ")
				.append(position).append("]");
		return builder.toString();
	}

}
