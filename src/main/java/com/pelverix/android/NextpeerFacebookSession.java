package com.pelverix.android;

import java.util.Collections;
import java.util.Set;

/**
 * Holds a Facebook access token and the permissions approved for it.
 */
public final class NextpeerFacebookSession {
    /** Permission name for read access to public profile */
    public static final String PROFILE_PERMISSION = "public_profile";
    /** Permission name for read access to email address */
    public static final String EMAIL_PERMISSION = "email";
    /** Permission name for read access to friends list */
    public static final String USER_FRIENDS_PERMISSION = "user_friends";
    
    private final String accessToken;
    private final Set<String> permissions;
    
    /**
     * Initializes a new instance of NextpeerFacebookSession
     * @param accessToken The current Facebook's access token
     * @param permissions The current approved permissions
     */
    public NextpeerFacebookSession(final String accessToken, final Set<String> permissions) {
        this.accessToken = accessToken;
        // This is a read-only view over the caller's set, so later changes to that set show
        // through. A null set throws.
        this.permissions = Collections.unmodifiableSet(permissions);
    }
    
    /**
     * Gets the Facebook's accessToken
     * @return Facebook's accessToken
     */
    public final String getAccessToken() {
        return accessToken;
    }
    
    /**
     * Permission checks are exact string matches against the constants above.
     */
    public final boolean hasProfilePermission() {
        return permissions.contains(PROFILE_PERMISSION);
    }
    
    public final boolean hasEmailPermission() {
        return permissions.contains(EMAIL_PERMISSION);
    }
    
    public final boolean hasFriendsPermission() {
        return permissions.contains(USER_FRIENDS_PERMISSION);
    }
}
