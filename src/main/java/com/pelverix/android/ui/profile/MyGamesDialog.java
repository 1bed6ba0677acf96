/*
 * Games list opened from the user's own profile: each hook logs a fixed analytics event, except ad
 * clicks, which log nothing.
 */
package com.pelverix.android.ui.profile;

import com.pelverix.android.analytics.Analytics;

public final class MyGamesDialog extends UserGamesDialog {

    @Override
    protected String getScreenName() {
        return "MyGames";
    }

    @Override
    protected void onAdsLoaded() {
        // Runs when the adapter reports that its ads have loaded.
        Analytics.logEvent("NPA_MY_GAMES_INSTALL_PRESSED");
    }

    @Override
    protected void onAdClicked() {
        // Intentionally left empty
    }

    @Override
    protected void onDisplayed() {
        Analytics.logEvent("NPA_MY_GAMES_DISPLAYED");
    }

    @Override
    protected void onCancelled() {
        Analytics.logEvent("NPA_MY_GAMES_CANCELLED");
    }

    @Override
    protected void onScrolled() {
        Analytics.logEvent("NPA_MY_GAMES_SCROLLED");
    }
}
