package com.pelverix.android.buddies;

import java.util.List;

/**
 * The logged in user's buddies and the incoming buddy requests, as last fetched. The lists are not
 * edited in place: a change is published as a new model.
 */
public final class BuddyModel {

	/**
	 * Incoming buddy requests; null when the server sent none.
	 */
	public final List<BuddyEntry> requests;

	/**
	 * Current buddies; null when the server sent none.
	 */
	public final List<UserDetails> buddies;

	public BuddyModel(List<BuddyEntry> requests, List<UserDetails> buddies) {

		this.requests = requests;
		this.buddies = buddies;
	}

	/**
	 * @return the buddy with the given user id, or null if it is not a buddy
	 */
	public UserDetails findBuddy(String userId) {

		if (buddies != null) {

			for (UserDetails details : buddies) {

				if (details != null && userId.equals(details.getUserId())) {
					return details;
				}
			}
		}

		return null;
	}

	/**
	 * @return the incoming request from the user with the given id, or null if there is none
	 */
	public BuddyEntry findIncomingRequest(String userId) {

		if (requests != null) {

			for (BuddyEntry entry : requests) {

				UserDetails details = entry.getUserDetails();

				if (details != null && userId.equals(details.getUserId())) {
					return entry;
				}
			}
		}

		return null;
	}
}
