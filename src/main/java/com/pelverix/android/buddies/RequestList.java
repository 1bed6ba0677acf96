package com.pelverix.android.buddies;

import com.c.a.a.ac;

import java.util.List;

final class RequestList {

	@ac(a="requests")
	private List<BuddyEntry> requests;
	
	
	/**
	 * Returns the list as deserialized; it stays null unless the parser sets it.
	 */
	public List<BuddyEntry> getRequests() {
		
		return requests;
	}
}
