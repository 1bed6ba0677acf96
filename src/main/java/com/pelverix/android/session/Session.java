package com.pelverix.android.session;

import com.pelverix.android.common.LoginProvider;
import com.pelverix.android.open.NPAssert;

/**
 * Immutable user session passed along with backend requests: the user id, the session token, the account type
 * and, for Facebook accounts only, the Facebook token.
 * 
 */
public final class Session {

    private final LoginProvider accountType;
    private final String sessionToken;
    private final String userId;
    private final String facebookToken;

    /**
     * All checks are assertions. id and sessionToken must be non-empty and type non-null. fbToken
     * may be null for any type, but a non-null token is allowed only for FACEBOOK.
     */
    public Session(final String id, final String sessionToken, final LoginProvider type, final String fbToken) {
        NPAssert.isStringNotEmpty(id, "session cannot have empty userId");
        NPAssert.isStringNotEmpty(sessionToken, "session cannot have empty session token");
        NPAssert.isStringNotEmpty(id, "session cannot have empty account type");
        NPAssert.isNotNull(type, "session type cannot be null");
        // For example, a GUEST or NEXTPEER session built with a Facebook token fails here, which
        // is why the non-Facebook changes always pass null.
        NPAssert.isTrue(fbToken == null || type == LoginProvider.FACEBOOK, "Can't have non null facebook token on non Facebook account");

        this.userId = id;
        this.sessionToken = sessionToken;
        this.accountType = type;
        this.facebookToken = fbToken;
    }
    
    /**
     * @return the user id
     */
    public final String getUserId() {
        return this.userId;
    }

    /**
     * @return the server-supplied session token
     */
    public final String getSessionToken() {
        return this.sessionToken;
    }

    /**
     * @return the account type
     */
    public final LoginProvider getAccountType() {
        return this.accountType;
    }

    /**
     * @return the facebook token if there is one
     */
    public final String getFacebookToken() {
        return this.facebookToken;
    }

    @Override public final String toString() {
        final StringBuilder builder = new StringBuilder("NPSession [");
        builder.append("mUserId=").append(this.userId);
        builder.append(", mSessionToken=").append(this.sessionToken);
        builder.append(", mAccountType=").append(this.accountType);
        builder.append(", mFacebookToken=").append(this.facebookToken);
        builder.append("]");
        return builder.toString();
    }
}
