/*
 * Small helpers that check input length and prepare user details for display.
 */
package com.pelverix.android.ui.common;

import com.pelverix.android.R;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session2.UserSettings.UserDetails;

public final class UserInfoHelper {
	
	public static boolean hasMinimumLength(String input) {
		// Needs at least 3 characters: "ab" fails and "abc" passes.
		return input.length() >= 3;
	}
	
	public static UserDetails withDefaultName(UserDetails user) {
		// Works on a copy. Without a valid session, the copy loses its image URL and gets the
		// default user name.
		UserDetails userOut = user.copy();
		if (!Backend.getInstance().getFacade().isSessionValid()) {
			userOut.imageUrl = null;
			userOut.name = StringLookup.getFormatted(R.string.np__string_service_default_user_name_key);
		}
		return userOut;
	}

}
