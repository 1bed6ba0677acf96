/*
 * Shows the results page after a game and keeps the player rows live while the tournament service
 * sends pulses. The caller sets the game and the share flag through setPageListener and
 * enableShareMoments. onCreate reads the flag, restores saved state and may open the share-moments
 * dialog. It throttles that dialog with two counters loaded from AppPrefs and written back in
 * onDestroyView. onFirstShow fills the rows and registers a RoomListener that refills them on each
 * pulse. stopPulse disconnects from the service and unregisters that listener, and runs when the
 * page is ready or when play again is tapped. The play-again button relaunches through
 * QuickPlayLauncher with the same request.
 */
package com.pelverix.android.ui.tournaments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.callbacks.JoinRequest;
import com.pelverix.android.callbacks.ProtocolMode;
import com.pelverix.android.callbacks.RoomListener;
import com.pelverix.android.callbacks.TournamentService;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.common.AppPrefs;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;
import com.pelverix.android.tournament.TournamentPlayer;
import com.pelverix.android.ui.common.UserInfoHelper;
import com.pelverix.android.ui.moments.ScreenshotManager;
import com.pelverix.android.ui.moments.ShareMomentsDialog;
import com.pelverix.android.ui.tournament.QuickPlayLauncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public final class ResultsActiveFragment extends ResultsBaseFragment {
	
    //region Private members
    private static final String BUNDLE_KEY_ORIGINAL_USER_ID = "BUNDLE_KEY_ORIGINAL_USER_ID";

    /**
     * Registered with TournamentService once, in onFirstShow. stopPulse does not clear it, so the
     * null check there never lets a second listener be added later.
     */
    private RoomListener tournamentListener = null;
    private JoinRequest game = null;
    private boolean isChallenge = false;
    private boolean shouldShowShareMoments = false;
    /**
     * Share-moment throttling counters, loaded from AppPrefs in onCreate and written back in
     * onDestroyView. sharesShown counts dialogs shown; gamesSinceShare counts skipped result
     * screens since the last dialog.
     */
    private int sharesShown = 0;
    private int gamesSinceShare = 0;
    /**
     * User id captured when the fragment is first created and carried through saved state.
     * populatePlayers uses it to recognise the local player's row.
     */
    private String originalUserId;
    //endregion

    //region Public methods
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.logEvent("NPA_TOURNAMENT_RESULTS_ACTIVE_APPEARED");

        // A restored fragment takes its game, share flag and original user id from saved state,
        // not from setPageListener, enableShareMoments or the current settings.
        if (savedInstanceState != null) {
            game = (JoinRequest)savedInstanceState.getSerializable("tournament.active.results.game");
            
            if (savedInstanceState.containsKey("BUNDLE_KEY_SHOULD_SHOW_SHARE_MOMENTS")) {
            	shouldShowShareMoments = savedInstanceState.getBoolean("BUNDLE_KEY_SHOULD_SHOW_SHARE_MOMENTS");
            }
            
            originalUserId = savedInstanceState.getString(BUNDLE_KEY_ORIGINAL_USER_ID);
        } else {
            originalUserId = UserManager.getInstance().getSettings().userDetails.userId;
        }

        final AppPrefs userPersistedSettings = AppPrefs.getInstance();
        if (userPersistedSettings != null) {
        	sharesShown = userPersistedSettings.getGameSessionMaxEvents();
        	gamesSinceShare = userPersistedSettings.getGameDataSendMaxDay();
        } else {
        	NPLog.e("Result screen - could not find userPersistedSettings service.");
        }
        
        //handle if should show share moments and do so if neeeded
    	if (shouldShowShareMoments) {
    		ScreenshotManager sharedScreenshotManager = ScreenshotManager.getInstance();
        	if (sharedScreenshotManager == null || sharedScreenshotManager.getCount() == 0) {
        		return;
        	}
        	final Queue<String> screenshotPaths = sharedScreenshotManager.getScreenshotPaths();
	    	if (!screenshotPaths.isEmpty()) {
	    		// Build bundle
	    		ArrayList<String> list = new ArrayList<String>(screenshotPaths);
	    		
	    		// Cleared before the policy check, so neither outcome offers the dialog again
	    		// after recreation.
	    		shouldShowShareMoments = false;
	    		
	    		// Validate if needed to show share moments
	    		if (!shouldShowShareMomentsDolog()) {
	    			// Do not show share moments:
	    			NPLog.d("Wont show share moment in the following game due to server policy. "
	    					+ "Share moments has not showed for the last" + gamesSinceShare
	    					+ " games, after showing it for " + sharesShown
	    					+ " games in total."
	    					);
	    			// A skipped game only adds to gamesSinceShare; the change is persisted when
	    			// onDestroyView runs.
	    			gamesSinceShare++;
	    			return;
	    		}
	    		
    			// Bring share moments dialog:
    			final ShareMomentsDialog shareMomentsDialog = new ShareMomentsDialog(list);
    			openChildDialog(shareMomentsDialog, "ShareMoments");
    			// Showing the dialog adds to the total shown and restarts the gap count at 0.
    			sharesShown++;
    			gamesSinceShare = 0;
	    	}   			
    	}
    }

    /**
     * Returns false when UserManager is missing or settings disable in-game moments (enabled ==
     * 0). Otherwise it is true while sharesShown is below the first-games limit, or once
     * gamesSinceShare + 1 reaches the every-nth value. For a guest with limits 3 and 5 and
     * sharesShown 3, gamesSinceShare 4 gives 4 + 1 >= 5, so true. gamesSinceShare 2 gives false.
     */
    private boolean shouldShowShareMomentsDolog() {

		boolean retVal = false;
		
        UserManager userProfileService = UserManager.getInstance();
        if (userProfileService == null) {
        	NPLog.e("Result screen  - could not find userProfileService service.");
        	return retVal;
        }
        
        final UserSettings userSettings = userProfileService.getSettings();
		
		UserSettings.InGameMomentsSettings inGameMomentsSettings = userSettings.screenSettings.inGameMoments;
		if (inGameMomentsSettings.enabled == 0)	{
        	NPLog.d("Result screen  is disabeled by server order");
			return retVal;			
		}
		
		int nMax = 0;
		int nEv = 0;
		// A valid backend session selects the signed-in settings, which supply both nMax and nEv
		// from signedInShowNFirstGames. Otherwise both limits come from the guest settings.
		if (Backend.getInstance().getFacade().isSessionValid()) {
			// Registered user:
			nMax = inGameMomentsSettings.signedInShowNFirstGames;
			nEv = inGameMomentsSettings.signedInShowNFirstGames;
		}
		else {
			// Guest user:
			nMax = inGameMomentsSettings.guestShowNFirstGames;
			nEv = inGameMomentsSettings.guestShowInEveryNthGame;
		}
		
		// show during the first n games, and after that only once every nth game
		retVal  =  sharesShown < nMax || gamesSinceShare + 1 >= nEv; 
		
		return retVal;
	} 
    
    
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        final NPButton playAgainButton = getPlayAgainButton();
        if (playAgainButton != null) {
            // set the button title
            isChallenge = game != null && game.type == JoinRequest.RequestType.Buddies;
            if (isChallenge) {
                playAgainButton.setText(StringLookup.getFormatted(R.string.np__string_service_results_button_challenge_again_key, new Object[0]));
            } else {
                playAgainButton.setText(StringLookup.getFormatted(R.string.np__string_service_results_button_play_again_key, new Object[0]));
            }
            // set the button on tap listener
            playAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (isChallenge) {
                        Analytics.logEvent("NPA_TOURNAMENT_RESULTS_ACTIVE_TAPPED_NEW_CHALLENGE");
                    } else {
                        Analytics.logEvent("NPA_TOURNAMENT_RESULTS_ACTIVE_TAPPED_PLAY_AGAIN");
                    }
                    // Stopping the pulse first means the old tournament's listener no longer
                    // refills this screen once the next game launches.
                    stopPulse();
                    QuickPlayLauncher.launch(ResultsActiveFragment.this, game);
                }
            });
        }

        return view;
    }

    @Override
    public final void onDestroyView() {
    	// Counter changes made in onCreate reach AppPrefs only here.
    	final AppPrefs userPersistedSettings = AppPrefs.getInstance();
        if (userPersistedSettings != null) {
        	userPersistedSettings.setGameSessionMaxEvents(sharesShown);
			userPersistedSettings.setGameDataSendMaxDay(gamesSinceShare);
        } else {
        	NPLog.e("Result screen - could not find userPersistedSettings service.");
        }
    	
        Analytics.logEvent("NPA_TOURNAMENT_RESULTS_ACTIVE_DISMISSED");
    	super.onDestroyView();
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones onCreate reads back.
        if (game != null) {
            outState.putSerializable("tournament.active.results.game", game);
        }
        
        outState.putBoolean("BUNDLE_KEY_SHOULD_SHOW_SHARE_MOMENTS", shouldShowShareMoments);
        outState.putString(BUNDLE_KEY_ORIGINAL_USER_ID, originalUserId);
    }

    @Override
    protected final void onFirstShow() {
        Analytics.logEvent("NPA_TOURNAMENT_RESULTS_ACTIVE_DISPLAYED");

        // populatePlayers runs once to show the current snapshot, then again on every pulse. The
        // null check keeps repeated first-shows from adding more listeners.
        if (tournamentListener == null) {
            populatePlayers();
            tournamentListener = new RoomListener() {
                @Override
                public void onReceiveTournamentPulse() {
                    populatePlayers();
                }
            };
            TournamentService.getInstance().addListener(tournamentListener);
        }
        
        super.onFirstShow();
    }
    
    @Override
    protected final void onFirstHide() {
        Analytics.logEvent("NPA_TOURNAMENT_RESULTS_ACTIVE_CANCELLED");
        
        super.onFirstHide();
    }

    @Override
    public final void onPageReady() {
        super.onPageReady();
        // Once the page is ready the live updates stop, so the rows keep the last populated
        // players.
        stopPulse();
    }

    @Override
    protected final void onPlayerTapped(String playerId) {
        if (playerId == null) {
            return;
        }

        final UserSettings userSettings = UserManager.getInstance().getSettings();
        if (playerId.equals(userSettings.userDetails.userId)) {
            // self tapped
            Analytics.logEvent("NPA_TOURNAMENT_RESULTS_ACTIVE_TAPPED_ON_CURRENT_PLAYER");
        } else {
            // other player tapped
            Analytics.logEvent("NPA_TOURNAMENT_RESULTS_ACTIVE_TAPPED_ON_OTHER_PLAYER");
        }
    }

    @Override
	protected final String getScreenName() {
		return "TournamentActiveResults";
	}

	/**
	 * Call this before onCreateView, which reads game to label the button; ChallengesFragment
	 * calls it before switchPage.
	 */
	public final void setPageListener(final JoinRequest game) {
        this.game = game;
    }
	
	/**
	 * Takes effect only if called before onCreate, where the flag is read.
	 */
	public final void enableShareMoments() {
		shouldShowShareMoments = true;
	}
	
    //endregion

    @Override
    protected final boolean isResultValid() {
        // Feeds ResultsAdapter's ModeProvider.isRandom through the base class. A missing game
        // fails, and Buddies requests always pass. Other types pass only with a challenge in
        // ProtocolMode.NPAsyncMode.
        if (game == null) {
            return false;
        }

        if (game.type != JoinRequest.RequestType.Buddies) {
            // we have tournament
            return game.challenge != null && game.challenge.getProtocolMode() == ProtocolMode.NPAsyncMode;
        }

        return true;
    }

    //region Private methods
    private void stopPulse() {
        // Does nothing when TournamentService is unavailable. Otherwise it disconnects, then
        // unregisters this screen's listener if one was added.
        final TournamentService tournamentService = TournamentService.getInstance();
        if (tournamentService == null) {
            return;
        }

        // disconnect from service
        tournamentService.disconnect();
        if (tournamentListener != null) {
            tournamentService.removeListener(tournamentListener);
        }
    }

    /**
     * Rebuilds the adapter items on each call from a copy of the service's players. The entry
     * whose id equals originalUserId takes its name, image and country from the current user
     * details, with a default name filled by UserInfoHelper. It keeps the tournament's type, state
     * and score. Other players are wrapped as they are.
     */
    private void populatePlayers() {
        final List<TournamentPlayer> players = TournamentService.getInstance().getPlayersCopy();
        ArrayList<ResultPlayerItem> items = new ArrayList<ResultPlayerItem>(players.size());
        for (final TournamentPlayer player : players) {
            ResultPlayerItem item;
            if (originalUserId.equals(player.userId)) {
                // current player
                final UserSettings.UserDetails userDetails = UserInfoHelper.withDefaultName(UserManager.getInstance().getSettings().userDetails);
                item = new ResultPlayerItem(userDetails.userId, userDetails.name, userDetails.imageUrl, userDetails.countryCode, player.getType(), player.getState(), player.getScore());
            } else {
                // another player
                item = new ResultPlayerItem(player);
            }
            items.add(item);
        }
        getResultsAdapter().setItems(items);
    }

    @Override
    protected final String getSubtitle() {
        return StringLookup.getFormatted(R.string.np__string_service_results_active_subtitle_label_key, new Object[0]);
    }

    @Override
    protected final String getTitle() {
        return StringLookup.getFormatted(R.string.np__string_service_results_active_title_key, new Object[0]);
    }
    //endregion
}
