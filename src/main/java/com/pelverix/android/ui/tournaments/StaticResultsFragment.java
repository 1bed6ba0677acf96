/*
 * Results screen for a finished challenge. setResults stores the challenge and the join request,
 * and onSaveInstanceState and onCreate carry both across recreation under two matching keys.
 * onFirstShow turns the challenge's users into adapter rows, and the play-again button relaunches
 * quick play with the stored join request. Showing, hiding and taps are each logged as analytics
 * events.
 */
package com.pelverix.android.ui.tournaments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.callbacks.JoinRequest;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.match.Challenge;
import com.pelverix.android.match.ChallengePlayer;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.ui.tournament.QuickPlayLauncher;

/**
 * Shows the results of a challenge and offers the player to challenge again.
 */
public final class StaticResultsFragment extends ResultsBaseFragment {

	/**
	 * Source of the rows that onFirstShow adds.
	 */
	private Challenge challenge;
    /**
     * Passed to QuickPlayLauncher when the play-again button is tapped; while null, tapping only
     * logs.
     */
    private JoinRequest gameResult;

    @Override
    protected String getScreenName() {
        return "TournamentStaticResults";
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // These keys must match those in onSaveInstanceState. A key that was not saved yields
            // null.
            challenge = (Challenge)savedInstanceState.getSerializable("tournament.static.results.match");
            gameResult = (JoinRequest)savedInstanceState.getSerializable("tournament.static.results.game");
        }
	}

    /**
     * For rows to appear, this must be called before onFirstShow, since only that method reads the
     * challenge into the adapter.
     */
    public void setResults(Challenge challenge, JoinRequest mGameResult) {
        this.challenge = challenge;
        this.gameResult = mGameResult;
    }

    @Override
    protected boolean isResultValid() {
        // The stored results are always those of a match.
        return true;
    }

    @Override
    protected void onPlayerTapped(String userId) {
        if (userId == null) {
            return;
        }

        // This compares the tapped id with the current user's id from UserManager settings and
        // logs one of two events accordingly.
        final boolean isCurrentPlayer = userId.equals(UserManager.getInstance().getSettings().userDetails.userId);
        if (isCurrentPlayer) {
            Analytics.logEvent("NPA_TOURNAMENT_RESULTS_STATIC_TAPPED_ON_CURRENT_PLAYER");
        } else {
            Analytics.logEvent("NPA_TOURNAMENT_RESULTS_STATIC_TAPPED_ON_OTHER_PLAYER");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View ret = super.onCreateView(inflater, container, savedInstanceState);

        final NPButton buttonPlayAgain = getPlayAgainButton();
        // The base layout may supply no button, in which case no text or listener is set.
        if (buttonPlayAgain != null) {
            buttonPlayAgain.setText(StringLookup.getFormatted(R.string.np__string_service_results_button_challenge_again_key));
            buttonPlayAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent("NPA_TOURNAMENT_RESULTS_STATIC_TAPPED_NEW_CHALLENGE");

                    if (gameResult != null) {
                        QuickPlayLauncher.launch(StaticResultsFragment.this, gameResult);
                    }
                }
            });
        }

        return ret;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are stored, which onCreate reads back as null.
        if (challenge != null) {
            outState.putSerializable("tournament.static.results.match", challenge);
        }
        if (gameResult != null) {
            outState.putSerializable("tournament.static.results.game", gameResult);
        }
    }

    @Override
    protected String getTitle() {
        return StringLookup.getFormatted(R.string.np__string_service_results_static_title_key);
    }

    @Override
    protected void onFirstShow() {
        Analytics.logEvent("NPA_TOURNAMENT_RESULTS_STATIC_DISPLAYED");

        if (challenge != null) {
            final Challenge match = challenge;
            final ResultsAdapter adapter = getResultsAdapter();
            // Rows are added only to an empty adapter, so showing the screen again does not
            // duplicate them. They keep the order that getUsers returns, which becomes the
            // displayed rank.
            if (adapter.getCount() == 0) {
                for (ChallengePlayer player : match.getUsers()) {
                    adapter.addItem(new ResultPlayerItem(player));
                }
            }
        }

        // The base class runs after the rows are added.
        super.onFirstShow();
    }

    @Override
    protected void onFirstHide() {
        Analytics.logEvent("NPA_TOURNAMENT_RESULTS_STATIC_CANCELLED");

        super.onFirstHide();
    }

    @Override
    protected String getSubtitle() {
        return StringLookup.getFormatted(R.string.np__string_service_results_static_subtitle_label_key);
    }

}
