package com.pelverix.android.feed;

import com.c.a.a.ac;

/**
 * The settings arrived with each feed. 
 * 
 */
public final class FeedSettings {
	/**
	 * FeedStream stores this value as its total count.
	 */
	@ac(a = "autoRefreshInterval")
	private int autoRefreshInterval;
		
	/**
	 * @return The auto refresh interval.
	 */
	public int getAutoRefreshInterval() {
		return autoRefreshInterval;
	}	
	
}
