/*
 * Opponent games dialog that supplies its screen name and logs an opponent-games analytics event
 * from each hook of the base dialog, such as display, scroll and cancel.
 */
package com.pelverix.android.ui.profile;

import com.pelverix.android.analytics.Analytics;

public final class UserGamesFragment extends UserGamesDialog {

	@Override
	protected String getScreenName() {
		return "UserGames";
	}

	@Override
	protected void onAdsLoaded() {
		Analytics.logEvent("NPA_OPPONENT_GAMES_INSTALL_PRESSED");
	}

    @Override
    protected void onAdClicked() {
    	Analytics.logEvent("NPA_OPPONENT_GAMES_CHALLENGE_PRESSED");
    }

	@Override
	protected void onDisplayed() {
		Analytics.logEvent("NPA_OPPONENT_GAMES_DISPLAYED");
	}
	
    @Override
    protected void onScrolled() {
    	Analytics.logEvent("NPA_OPPONENT_GAMES_SCROLLED");
    }

    @Override
    protected void onCancelled() {
    	Analytics.logEvent("NPA_OPPONENT_GAMES_CANCELLED");
    }
}
