/*
 * Gson mapping of one buddy request, holding an open timestamp and the other user's details.
 * Equality compares both fields, with null equal only to null.
 */
package com.pelverix.android.buddies;

import com.google.gson.annotations.SerializedName;

public final class BuddyEntry {
	
	@SerializedName("openTimestamp")
	private String openTimestamp;

	@SerializedName("userDetails")
	private UserDetails userDetails;

	@Override
	public int hashCode() {
		
		// Uses only userDetails, which stays consistent with equals, since equal entries always
		// share equal userDetails.
		return 31 + (userDetails == null ? 0 : userDetails.hashCode());
	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		BuddyEntry other = (BuddyEntry)obj;
		
		if (openTimestamp == null) {

			if (other.openTimestamp != null) {
				return false;
			}
		}
		else if (!openTimestamp.equals(other.openTimestamp)) {

			return false;
		}

		if (userDetails == null) {
			
			if (other.userDetails != null) {
				return false;	
			}
		}
		else if (!userDetails.equals(other.userDetails)) {
			
			return false;
		}
		
		return true;
	}

	public Long getOpenTimestamp() {

		// Parsed from a string on each call, so a null or non-numeric timestamp throws
		// NumberFormatException.
		return Long.parseLong(openTimestamp);
	}
	
	public UserDetails getUserDetails() {
		
		return userDetails;
	}
}
