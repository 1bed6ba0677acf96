/*
 * Names the five dashboard tabs in pager order and links each to its position and to a title
 * string resource. For positions 0 to 4, toIndex and fromIndex are inverses of each other.
 * fromIndex sends any other index to TAB_MORE, matching the icon and colour fallbacks.
 */
package com.pelverix.android.ui.dashboard;

import android.content.res.Resources;

import com.pelverix.android.R;
import com.pelverix.android.common.text.StringLookup;

public enum TabType {
    TAB_MAIN(R.string.np__string_service_tab_bar_stream_button_key), TAB_LEADERBOARD(R.string.np__string_service_tab_bar_leaderboards_button_key), TAB_CHALLENGES(R.string.np__string_service_tab_bar_challenges_button_key), TAB_BUDDIES(R.string.np__string_service_tab_bar_buddies_button_key), TAB_MORE(R.string.np__string_service_tab_bar_more_button_key);

    private int titleResId;

    private TabType(int titleResId) {
        this.titleResId = titleResId;
    }

    public static int toIndex(TabType type) {
        switch (type) {
            case TAB_MAIN:
                return 0;
            case TAB_LEADERBOARD:
                return 1;
            case TAB_CHALLENGES:
                return 2;
            case TAB_BUDDIES:
                return 3;
            case TAB_MORE:
                return 4;
        }

        // Each of the five constants returns above, so none of them reaches this line.
        return -1;
    }

    public static TabType fromIndex(int index) {
        switch (index) {
            case 0:
                return TabType.TAB_MAIN;
            case 1:
                return TabType.TAB_LEADERBOARD;
            case 2:
                return TabType.TAB_CHALLENGES;
            case 3:
                return TabType.TAB_BUDDIES;
            case 4:
                return TabType.TAB_MORE;
            default:
                return TabType.TAB_MORE;
        }
    }

    public final String getTitle(Resources resources) {
        // A null resources object gives an empty title. Otherwise StringLookup resolves the stored
        // resource id, and the resources argument is not used beyond this check.
        if (resources == null) {
            return "";
        }

        return StringLookup.getFormatted(this.titleResId);
    }
}
