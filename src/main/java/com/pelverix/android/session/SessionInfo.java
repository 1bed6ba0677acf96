/*
 * Holds an auth token, an expiry in seconds, a GPU blacklist string and a cached flag for one
 * session.
 */
package com.pelverix.android.session;

import java.util.concurrent.TimeUnit;

public final class SessionInfo {
	public final String token;
	
	public final long expiresAt;
	public final String gpuBlacklist;
	public final boolean cached;
	
	public SessionInfo(final String authToken, final long expiration, final String gpuBlacklist, final boolean cached) {
		this.token = authToken;
		
        // A nonzero expiration is stored as its distance from the time of construction: expiration
        // 1000 at time 400 stores 600, while zero means no expiry.
        if (expiration != 0) {
            this.expiresAt = expiration - currentTimeSeconds();
        } else {
            this.expiresAt = 0;
        }
		
		this.gpuBlacklist = gpuBlacklist;
		this.cached = cached;
	}
	
	public final long getExpiry() {
	    if (this.expiresAt == 0) {
	        return 0;
	    }
	    // Adds the stored distance to the current time, so the example gives 1100 when read at
	    // time 500.
	    return currentTimeSeconds() + this.expiresAt;
	}
	
    private static long currentTimeSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }
    
	
	
}
