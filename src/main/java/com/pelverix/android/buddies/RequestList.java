/*
 * Gson target holding a "requests" array of BuddyEntry; getRequests returns it as parsed, or null
 * when absent.
 */
package com.pelverix.android.buddies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

final class RequestList {

	@SerializedName("requests")
	private List<BuddyEntry> requests;
	
	
	public List<BuddyEntry> getRequests() {
		
		return requests;
	}
}
