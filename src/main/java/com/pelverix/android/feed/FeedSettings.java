package com.pelverix.android.feed;

import com.google.gson.annotations.SerializedName;

/**
 * The settings arrived with each feed. 
 * 
 */
public final class FeedSettings {
	/**
	 * FeedStream stores this value as its total count.
	 */
	@SerializedName("autoRefreshInterval")
	private int autoRefreshInterval;
		
	/**
	 * @return The auto refresh interval.
	 */
	public int getAutoRefreshInterval() {
		return autoRefreshInterval;
	}	
	
}
