/*
 * Checks a name against the name rule pattern in the current user settings.
 */
package com.pelverix.android.ui.common;

import java.util.regex.Pattern;

import com.pelverix.android.session2.UserManager;

public final class PatternValidator {

    public static boolean matchesPattern(String name) {
        UserManager userManager = UserManager.getInstance();
        if (userManager == null) return false;

        // The ^ and $ anchors make find succeed only when the whole name matches. With no
        // UserManager the result is false.
        Pattern namePattern = Pattern.compile("^" + userManager.getSettings().screenSettings.nameRule.pattern +  "$");
        return namePattern.matcher(name).find();
    }
}
