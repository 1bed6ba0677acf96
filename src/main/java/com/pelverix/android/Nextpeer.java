package com.pelverix.android;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelverix.android.ads.AdDownloader;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddies.BuddyService;
import com.pelverix.android.callbacks.ChallengeInfo;
import com.pelverix.android.callbacks.RoomListener;
import com.pelverix.android.callbacks.TournamentService;
import com.pelverix.android.common.BuildInfo;
import com.pelverix.android.common.AppPrefs;
import com.pelverix.android.common.ContextHolder;
import com.pelverix.android.common.DeviceInfo;
import com.pelverix.android.common.GLSurfaceScreenshotHandler;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.common.NPGameLifeCycleTracker;
import com.pelverix.android.events.AppearEvent;
import com.pelverix.android.events.CloseReasons;
import com.pelverix.android.events.DataChangedEvent;
import com.pelverix.android.events.ShutdownEvent;
import com.pelverix.android.leaderboard.LeaderboardCache;
import com.pelverix.android.match.MatchManager;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.push.PushNotificationManager;
import com.pelverix.android.screenshot.ScreenshotTaker;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session.BackendException;
import com.pelverix.android.session.SessionFacade;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;
import com.pelverix.android.strings.StringService;
import com.pelverix.android.tournament.PlayerState;
import com.pelverix.android.tournament.SyncEventReason;
import com.pelverix.android.tournament.TournamentPlayer;
import com.pelverix.android.ui.DisplayGate;
import com.pelverix.android.ui.common.BackgroundImage;
import com.pelverix.android.ui.elements.LoadingIndicator;
import com.pelverix.android.ui.moments.ScreenshotManager;
import com.pelverix.android.ui.ranking.RankingNotifier;
import com.pelverix.android.ui.invite.ShareManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * All Nextpeer functionality is available via this class. You should call its
 * methods from your Activity class.
 * </p>
 * 
 * <br>
 * <p>
 * <b>Documentation:</b> See {@link #initialize(NextpeerConfiguration)}.
 * </p>
 * 
 */
public final class Nextpeer {
    /**
     * Only instance of {@link Nextpeer}.
     */
    private static Nextpeer instance = null;

    /**
     * Application's context.
     */
    private Context appContext = null;
    
    /**
     * Nextpeer associated key.
     */
    private final String gameKey;
    
	/**
	 * The game's Nextpeer callbacks.
	 */
	private final NextpeerListener listener;
	
	/**
	 * Nextpeer settings.
	 */
	private NextpeerSettings settings = null;
    
    /**
     * Whether a tournament is active at the moment or not
     */
    private boolean tournamentActive = false;

    /**
     * True once the services initialization has started.
     */
    private boolean initialized = false;

    /**
     * True if the services are up
     */
    private boolean servicesInitialized = false;

    /**
     * True if a new ui launch is in progress. This is to prevent double
     * invokation due to async behavior.
     */
    private boolean launching = false;
    
    /**
     * If true, the next foreground event might be the first ever to occur during runtime / after last close
     */
    private boolean foregroundPending = true;

    /**
     * Used for delaying the handling of pending data on start
     */
    private Handler mainHandler = null;

    /**
     * Used for monitoring life cycle events of the game.
     */
    private NPGameLifeCycleTracker lifeCycleTracker = null;

	/**
	 * Handler used for screenshots related request.
	 */
	private final NextpeerScreenshotTaker screenshotTaker;
    
    /**
     *  Denotes any facebook actions that are currently taking place
     */
     private volatile boolean facebookRequestPending = false;

    /**
     * Callback for tournament events.
     */
    private final RoomListener tournamentEventListener = new RoomListener() {
         /**
          * {@inheritDoc}
          */
        @Override
        public void onEncounterTablerError() {
            // The disconnected screen is shown only while this class considers a tournament
            // active. An error outside a tournament is ignored.
            if(!tournamentActive) {
                return;
            }

            NextpeerActivity.launchDisconnectedScreen(instance.getContext());
        }

        /**
		 * {@inheritDoc}
		 */
		@Override
		public void onTournamentStart(int seed) {
            // The flag is set before the null checks, so the tournament counts as active even when
            // the start data cannot be built and the game is not notified.
            tournamentActive = true;
            TournamentService tournamentService = TournamentService.getInstance();
            if (tournamentService == null) {
                return;
            }

            ChallengeInfo tournament = tournamentService.getTournamentInfo();
            if (tournament == null) {
                return;
            }

            UserManager userManager = UserManager.getInstance();
            if (userManager == null) {
                return;
            }

            UserSettings userSettings = userManager.getSettings();
            if (userSettings == null) {
                return;
            }

            // maxPlayers counts every player including the current user, while opponents leaves
            // out the user whose id matches. For example, 4 players give maxPlayers 4 and 3
            // opponents.
            int maxPlayers = tournamentService.getPlayersCopy().size();
            NextpeerTournamentPlayer me = getCurrentPlayerDetails();
            List<NextpeerTournamentPlayer> opponents = new ArrayList<NextpeerTournamentPlayer>();
            for (TournamentPlayer player : tournamentService.getPlayersCopy()) {
                // TextUtils.equals treats two null ids as equal, so a player with a null id is
                // dropped when the current user's id is also null.
                if (!TextUtils.equals(player.userId, me.playerId)) {
                    opponents.add(new NextpeerTournamentPlayer(player.userId, player.name, player.imageUrl, player.isAi()));
                }
            }
            NextpeerTournamentStartData tournamentStartData = new NextpeerTournamentStartData(tournament.getTournamentId(), tournament.getDisplayName(), seed, me, opponents, maxPlayers);
            // Cached leaderboard data is cleared before the game is told the tournament started.
            LeaderboardCache.getInstance().clear();
            EventBus.getDefault().post(new ShutdownEvent());
            Nextpeer.getNextpeerListener().onTournamentStart(tournamentStartData);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onTounamentEnd() {
            // The flag is cleared before the null checks, so the tournament counts as ended even
            // when the game is not notified.
            tournamentActive = false;
            // The match the user played is done, so the cached challenges are fetched again.
            EventBus.getDefault().post(new DataChangedEvent());

            TournamentService tournamentService = TournamentService.getInstance();
            if (tournamentService == null) {
                return;
            }

            ChallengeInfo tournament = tournamentService.getTournamentInfo();
            if (tournament == null) {
                return;
            }

            UserManager userManager = UserManager.getInstance();
            if (userManager == null) {
                return;
            }

            UserSettings userSettings = userManager.getSettings();
            if (userSettings == null) {
                return;
            }

            int maxPlayers = tournamentService.getPlayersCopy().size();
            NextpeerTournamentPlayer me = getCurrentPlayerDetails();
            List<NextpeerTournamentPlayer> opponents = new ArrayList<NextpeerTournamentPlayer>();
            for (TournamentPlayer player : tournamentService.getPlayersCopy()) {
                if (!TextUtils.equals(player.userId, me.playerId)) {
                    opponents.add(new NextpeerTournamentPlayer(player.userId, player.name, player.imageUrl, player.isAi()));
                }
            }
            NextpeerTournamentEndData tournamentEndData = new NextpeerTournamentEndData(tournament.getTournamentId(), me, opponents, maxPlayers);
            Nextpeer.getNextpeerListener().onTournamentEnd(tournamentEndData);
            // The profile is fetched again only after the game has received the end data.
            UserManager.getInstance().fetchProfile();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReceiveTournamentPulse() {
            TournamentService tournamentService = TournamentService.getInstance();
            if (tournamentService == null) {
                return;
            }

            List<TournamentPlayer> players = tournamentService.getPlayersCopy();

            List<NextpeerTournamentPlayerResult> playerResults = new ArrayList<NextpeerTournamentPlayerResult>();
            for (TournamentPlayer player : players) {
                NextpeerTournamentPlayer npPlayer = new NextpeerTournamentPlayer(player.userId, player.name, player.imageUrl, player.isAi());
                // Only InPlay sets isPlaying and only Forfeit sets hasForfeited. Any other state
                // leaves both false.
                boolean isPlaying = player.getState().equals(PlayerState.InPlay);
                boolean hasForfeited = player.getState().equals(PlayerState.Forfeit);
                int score = 0;
                // A player without a score is reported with score 0.
                if (player.getScore() != null) {
                    score = player.getScore().intValue();
                }
                playerResults.add(new NextpeerTournamentPlayerResult(npPlayer, isPlaying, hasForfeited, score));
            }
            NextpeerTournamentStatusInfo statusInfo = new NextpeerTournamentStatusInfo(playerResults);
            Nextpeer.getNextpeerListener().onReceiveTournamentStatus(statusInfo);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReceiveReliableCustomMessage(byte[] data, TournamentPlayer sender) {
			// Reliable and unreliable messages reach the game through separate listener callbacks.
			Nextpeer.getNextpeerListener().onReceiveTournamentCustomMessage(new NextpeerTournamentCustomMessage(sender.userId, sender.name, sender.imageUrl, data, sender.isAi()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReceiveUnreliableCustomMessage(byte[] data, TournamentPlayer sender) {
			Nextpeer.getNextpeerListener().onReceiveUnreliableTournamentCustomMessage(new NextpeerTournamentCustomMessage(sender.userId, sender.name, sender.imageUrl, data, sender.isAi()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onFireSyncEvent(String eventId, SyncEventReason reason) {
			// ALL_REACHED is the value passed on for any reason not listed in the switch.
			NextpeerSynchronizedEventFire nextpeerReason = NextpeerSynchronizedEventFire.ALL_REACHED;
			switch (reason) {
			case ALL_REACHED:
				nextpeerReason = NextpeerSynchronizedEventFire.ALL_REACHED;
				break;
                case ALREADY_FIRED:
                    nextpeerReason = NextpeerSynchronizedEventFire.ALREADY_FIRED;
                    break;
			case TIMEOUT:
				nextpeerReason = NextpeerSynchronizedEventFire.TIMEOUT;
				break;
			}
			Nextpeer.getNextpeerListener().onReceiveSynchronizedEvent(eventId, nextpeerReason);
		}
	};
    
    /**
     * Initialize the {@link Nextpeer} singleton object.<br>
     * 
     * You should call this method before any other {@link Nextpeer} method.
     * 
     * @param context
     *            {@link Context}, linked to the context of the
     *            {@link android.app.Application} or an {@link Activity}.
     * @param gameKey
     *            {@link String} key used by Nextpeer servers to identify your
     *            game.
     * @param listener
     *            The {@link NextpeerListener} you want to handle Nextpeer
     *            events with.
     *            
     * @see #initialize(NextpeerConfiguration)
     *            
     * @deprecated use {@link #initialize(NextpeerConfiguration)}
     */
    @Deprecated
    public static final void initialize(final Context context, final String gameKey, final NextpeerListener listener) {
    	initialize(new NextpeerConfiguration(context, gameKey, listener));
    }
    
    /**
     * Initialize the {@link Nextpeer} singleton object.<br>
     * 
     * You should call this method before any other {@link Nextpeer} method.
     * 
     * @param context
     *            {@link Context}, linked to the context of the
     *            {@link android.app.Application} or an {@link Activity}.
     * @param gameKey
     *            {@link String} key used by Nextpeer servers to identify your
     *            game.
     * @param listener
     *            The {@link NextpeerListener} you want to handle Nextpeer
     *            events with.
     * @param settings
     *            The the instance holding the desired settings for Nextpeer. Should be not null.

     *            
     * @see #initialize(NextpeerConfiguration)
     * @deprecated use {@link #initialize(NextpeerConfiguration)}
     */
    @Deprecated
    public static final void initialize(final Context context, final String gameKey, final NextpeerListener listener, final NextpeerSettings settings) {
    	initialize(new NextpeerConfiguration(context, gameKey, listener).setSettings(settings));
    }

	/**
	 * Initialize the {@link Nextpeer} singleton object.<br>
	 * 
	 * You should call this method before any other {@link Nextpeer} method.<br><br>
	 * <b>Documentation:</b><br>
	 * {@link #initialize} method requires three objects:<br><br>
	 * <ul>
	 *  <li><b>Context:</b> Linked to the context of the {@link android.app.Application} or an {@link Activity}.<br></li><br>
	 *  <li><b>Game Key:</b> A string used by Nextpeer servers to identify your game.<br></li><br>
	 *  <li><b>Listener:</b> {@link NextpeerListener} interface contains the Nextpeer callbacks. For detailed explanation, see the NextpeerListener documentation.<br></li>
	 * </ul>
	 * 
	 * @param configuration
	 *            A configuration object for initializing the Nextpeer Service
	 */
    public static final void initialize(final NextpeerConfiguration configuration) {
    	// A second initialize keeps the first instance, and the new configuration is ignored.
    	if (instance != null) {
    		Log.w("Nextpeer", "Warning: Nextpeer already initialized");
    		return;
    	}
    	instance = new Nextpeer(configuration);
    }
    
    /**
     * Returns the Nextpeer SDK version name as a string, for example
     * "1.0.1".<br>
     * 
     * @return {@link String} for the Nextpeer SDK version.
     */
    public static final String getNextpeerVersion() {
        return "2.0.13";
    }
    
    /**
     * Inquire whether Nextpeer has been initialized via a call to the
     * {@link #initialize(NextpeerConfiguration)} method.<br>
     * 
     * @return True if Nextpeer has been previously initialized via a call to
     *         the {@link #initialize(NextpeerConfiguration)}
     *         method, false otherwise.
     */
    public static final boolean isNextpeerInitialized() {
    	if (instance == null) {
    		return false;
    	}
    	return true;
    }

    /**
     * Notifies the Nextpeer subsystem that the game has started an {@link Activity}.
     * Initializes the Nextpeer services if needed and handles any pending data.
     */
    public static final void onStart() {
        if (!isNextpeerInitialized()) {
            Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
            return;
        }

        initializeServices();

        // initializeServices returns early after the first call, so calling onStart on every
        // Activity start is harmless.
        Nextpeer nextpeer = instance;

        String pendingData = GLSurfaceScreenshotHandler.getPendingData(nextpeer.getContext());

        if (pendingData != null) {
            // The main-thread handler is created lazily on the first start that finds pending
            // data, and is reused after that.
            if (nextpeer.mainHandler == null) {
                nextpeer.mainHandler = new Handler(Looper.getMainLooper());
            }

            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    // Pending data is read again when the delayed task runs. takePendingData or
                    // launchUi may have cleared it during the 500 ms wait, and in that case
                    // nothing is launched.
                    String pendingData = GLSurfaceScreenshotHandler.getPendingData(instance.getContext());
                    if (pendingData != null) {
                        TournamentService tournamentService = TournamentService.getInstance();
                        // A running tournament is disconnected before the push message screen is
                        // opened over it.
                        if (tournamentService.isTournamentStarted()) {
                            // Disconnect
                            tournamentService.disconnect();
                        }

                        // Launch the push screen
                        NextpeerActivity.launchPushMessageScreen(instance.getContext());
                    }
                }
            };

            // Handle the pending data after a short delay
            nextpeer.mainHandler.postDelayed(runner, 500);
        }
    }

    /**
     * Performs an internal initialization for all Nextpeer business logic services
     * @return True if services have been initialized, false otherwise
     */
    private static boolean initializeServices() {
        // Double-checked start-up. The unsynchronized read skips the lock once start-up has begun.
        // The second read inside the lock makes sure only one caller runs the setup. initialized
        // is set before the services exist, so a racing caller returns false without waiting for
        // them.
        if (!instance.initialized) {
            synchronized (instance) {
                if (instance.initialized) {
                    return false;
                }
                instance.initialized = true;

                DisplayGate.init(instance.appContext);
                ContextHolder.init(instance.appContext);
                ImageLoader.init(instance.appContext);
                UserManager.init();
                TournamentService.initialize();
                LeaderboardCache.initialize();

                MatchManager.initialize();
                BackgroundImage.init(instance.appContext);
                PushNotificationManager.initialize(instance.appContext);
                AdDownloader.initialize();
                ShareManager.initialize(instance.appContext);

                // The listener is added only after TournamentService.initialize() has run, because
                // getInstance() is used to reach the service it creates.
                TournamentService.getInstance().addListener(instance.tournamentEventListener);

                RankingNotifier.initialize(instance.appContext);

                BuddyService.init();

                ScreenshotManager.initialize(instance.appContext);

                // Intialize analytics
                Analytics.setAppPackage(instance.appContext.getPackageName());

                // The constructor has already incremented the game session number before this
                // runs, so a value of 1 marks the first recorded session and selects the
                // first-time init event.
                boolean isFirstTime = AppPrefs.getInstance().getGameSessionNumber() == 1;
                if (!isFirstTime) {
                    Analytics.logEvent("NPA_NEXTPEER_INIT");
                } else {
                    Analytics.logEvent("NPA_NEXTPEER_FIRST_TIME_INIT");
                }

                // servicesInitialized is set only after every service above has been set up,
                // unlike initialized, which is set at entry. isNextpeerServicesInitialized
                // therefore reports false while setup is still running.
                instance.servicesInitialized = true;
            }
            return true;
        }
        return false;
    }

    /**
	 * Open the Nextpeer UI.<br>
	 */
    public static final void launch() {
        launchUi(true, null);
    }

    /**
     * Prepares the Nextpeer session and, when allowed, either opens the Nextpeer UI or
     * notifies completionListener (when not null) instead.
     */
    protected static final void launchUi(final boolean startUi, final OnNextpeerLaunchCompletedListener completionListener) {
        if (!isNextpeerInitialized()) {
            Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
            return;
        }

        // On unsupported versions only a message is shown. launching is not set and no service is
        // touched.
        if (!isNextpeerSupported()) {
            Log.w("Nextpeer", "Nextpeer is available from Android API level 13");
            Runnable runnable = new Runnable() {
                public final void run() {
                    Toast.makeText(instance.appContext, "Nextpeer is available for Android versions 3.2 and up only", Toast.LENGTH_LONG)
                            .show();
                }
            };
            Backend.getInstance().getThreads().postUi(runnable);
            return;
        }

        // Guards against a second launch while one is still in progress. The flag is cleared on
        // every completion path: settings loaded, settings failed and session error.
        if (instance.launching) {
            return;
        }
        instance.launching = true;

        Runnable runnable = new Runnable() {
            public final void run() {
                final LoadingIndicator loadingIndicator = new LoadingIndicator(instance.getContext());
                loadingIndicator.show();

                // A true result means this call did the service setup, which shows onStart was not
                // called before launch.
                if (initializeServices()) {
                    Log.w("Nextpeer", "Warning: You should place a call to Nextpeer.onStart in your Activity.onStart method");
                }

                // incrementNewSessionNumber returns the updated count, so 1 marks the first launch
                // ever recorded.
                boolean isFirstTime = (AppPrefs.getInstance().incrementNewSessionNumber() == 1);
                if (isFirstTime) {
                    Analytics.logEvent("NPA_NEXTPEER_FIRST_TIME_LAUNCHED", "isSignedIn", String.valueOf(Backend.getInstance().getFacade().isSessionValid()));
                } else {
                    Analytics.logEvent("NPA_NEXTPEER_LAUNCHED", "isSignedIn", String.valueOf(Backend.getInstance().getFacade().isSessionValid()));
                }

                // Stop the tournament if any
                TournamentService service = TournamentService.getInstance();
                // Any running tournament is disconnected before a new session is fetched.
                if (service != null) {
                    if (service.isTournamentStarted()) {
                        service.disconnect();
                    }
                }

                // Clear any previous screenshot pending
                GLSurfaceScreenshotHandler.setPendingData(instance.getContext(), null);

                // Explicitly ask to reconnect
                Backend.getInstance().getFacade().reconnect();

                // First to fetch the Nextpeer session. Just to make sure that it is opened:
                Backend.getInstance().getFacade().fetchSession(new Backend.VoidCallback() {
                    @Override
                    public void onSuccess(Void v) {
                      // Load the settings:
                      UserManager.getInstance().loadSettings(false, new UserManager.SettingsCallback() {
                          @Override
                          public void onSuccess() {
                              DisplayGate.getInstance().start(new DisplayGate.StartCallback() {
                                  @Override
                                  public void allowToStartApplication() {
                                      // startUi false is the path for callers that prepare the
                                      // session without opening NextpeerActivity. In that case
                                      // only completionListener is told, and only when it is not
                                      // null.
                                      if (startUi) {
                                          // Lunch the Dashboard UI using the context
                                          NextpeerActivity.startNextpeerUI(instance.getContext());
                                      } else {
                                          if(completionListener != null)
                                              completionListener.onNextpeerLaunchedWithoutStartActivity();
                                      }
                                  }
                              });
                              // launching is cleared as soon as start has been called,
                              // whether or not the start has been allowed yet.
                              instance.launching = false;
                              loadingIndicator.hide();
                          }

                          @Override
                          public void onFailure() {
                              instance.launching = false;
                              loadingIndicator.hide();
                              NextpeerActivity.showDashboardLaunchFailedDialog(instance.getContext());
                          }
                      });
                    }

                    @Override
                    public void onError(BackendException exception) {
                          instance.launching = false;
                          loadingIndicator.hide();
                          NextpeerActivity.showDashboardLaunchFailedDialog(instance.getContext());
                    }
                });
            }
        };

        Backend.getInstance().getThreads().postUi(runnable);
	}
	
	/**
	 * True if Nextpeer is supported on the device Android version.
	 */
	public static final boolean isNextpeerSupported() {
		// HONEYCOMB_MR2 is API level 13 (Android 3.2), the lowest version accepted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			return true;
		}
		return false;
	}
	
	/**
	 * Report score for the current tournament.<br> 
	 * 
	 * If you wish to manage the game yourself and report the score, please use {@link #reportControlledTournamentOverWithScore(int)}
	 * 
	 * @param score
	 *            The score obtained by the player. Must not be negative,
	 *            otherwise an {@link IllegalArgumentException} is thrown.
	 */
	public static final void reportScoreForCurrentTournament(final int score) {
		// Validate input
		if (score < 0) {
			Log.e("Nextpeer", "ERROR: [Nextpeer reportScoreForCurrentTournament] score must be a positive number");
			throw new IllegalArgumentException("score cannot be negative");
		}
		
		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		
		TournamentService tournamentService = TournamentService.getInstance();
		if (tournamentService == null) {
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return;
		}
		
		tournamentService.reportScore(score);
	}
    
    /**
     * Report the final score for a tournament whose length is controlled by the game.<br><br>
     * 
     * Reports the score, marks the player as finished and opens the results screen.
     *
     * @param score
     *         The final score achieved by the player during the tournament. Must not be negative,
     *         otherwise an {@link IllegalArgumentException} is thrown.
     *
     * @see #reportScoreForCurrentTournament(int)
     */
     public static final void reportControlledTournamentOverWithScore(int score) {

        NPLog.d("reportControlledTournamentOverWithScore(), score - " + score);

        // Validate input
        if (score < 0) {
            Log.e("Nextpeer", "ERROR: [Nextpeer reportControlledTournamentOverWithScore] score must be a positive number");
            throw new IllegalArgumentException("score cannot be negative");
        }

        if (!Nextpeer.isNextpeerInitialized()) {
            Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
            return;
        }

        TournamentService tournamentService = TournamentService.getInstance();
        if (tournamentService == null) {
            Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
            return;
        }

        // The order is: clear the active flag, send the score, mark the player Finished, then open
        // the results screen.
        instance.tournamentActive = false;

        tournamentService.reportScore(score);
        tournamentService.reportFinish(PlayerState.Finished);

        NextpeerActivity.launchResultsScreen(instance.appContext);
    }

    /**
     * Report a forfeit for the current tournament.<br><br>
     * 
     * Does nothing if the tournament has already ended for the player or is not active.
     * Hides the ranking display if it is showing.
     */
    public static final void reportForfeitForCurrentTournament() {

        NPLog.d("reportForfeitForCurrentTournament()");

        if(!Nextpeer.isNextpeerInitialized()) {
            Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
            return;
        }

        TournamentService tournamentService = TournamentService.getInstance();
        if(tournamentService == null) {
            Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
            return;
        }
        
        // Check if the tournament already ended for this player
        if (tournamentService.isTournamentFinished()) {
        	NPLog.i("Tournament reported already on end, cannot forfeit ended tournament");
            return;
        }

        // Reset the ranking notifier if needed.
        RankingNotifier rankingNotifier = RankingNotifier.getInstance();
        // The ranking display is hidden even when no tournament is active, which is checked next.
        if(rankingNotifier != null) {
            rankingNotifier.hideIfShowing();
        }
        
        if(!tournamentService.isTournamentActive()) {
            return;
        }
        
        instance.tournamentActive = false;
        // Disconnecting from the tournament service is what reports the forfeit.
        tournamentService.disconnect();
    }

	/**
	 * Push data to other players in the same tournament.<br><br>
	 * 
	 * Data can be pushed to all players in the current tournament. Data will be
	 * sent <b>reliably</b> - means, guaranteed in-order delivery.
	 * 
	 * @param data
	 *            Byte array to be pushed to other players. Must not be null or empty.
	 */
	public static final void pushDataToOtherPlayers(byte[] data) {
		// Validate data
		if (data == null || data.length == 0) {
			Log.e("Nextpeer", "ERROR: [Nextpeer pushDataToOtherPlayers] data must have content");
			throw new IllegalArgumentException("data cannot be empty");
		}
		
		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		
		TournamentService tournamentService = TournamentService.getInstance();
		if (tournamentService == null) {
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return;
		}
		
		tournamentService.sendReliableData(data);
	}
	
	/**
	 * Push data to other players in the same tournament.<br><br>
	 * 
	 * Data can be pushed to all players in the current tournament. Data will be
	 * sent <b>unreliably</b> - means, there is no guarantee for data delivery.
	 * 
	 * @param data
	 *            Byte array to be pushed to other players. Must not be null or empty.
	 */
	public static final void unreliablePushDataToOtherPlayers(byte[] data) {
		// Validate data
		if (data == null || data.length == 0) {
			Log.e("Nextpeer", "ERROR: [Nextpeer unreliablePushDataToOtherPlayers] data must have content");
			throw new IllegalArgumentException("data cannot be empty");
		}
		
		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		
		TournamentService tournamentService = TournamentService.getInstance();
		if (tournamentService == null) {
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return;
		}
		
		tournamentService.sendUnreliableData(data);
	}
    
    /**
     * Throws for a null or empty userId. Returns false without throwing when Nextpeer or the
     * tournament service is not ready, so the recording calls then do nothing.
     */
    private static final boolean validateUserId(final String userId) {
		// Validate input
    	if (TextUtils.isEmpty(userId)) {
			throw new IllegalArgumentException("userId cannot be empty or null");
		}
		
		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return false;
		}
		
		TournamentService tournamentService = TournamentService.getInstance();
		if (tournamentService == null) {
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return false;
		}
		return true;
    }
    
	/**
	 * Notifies Nextpeer of the recording control score modifier for a particular user.
	 * 
	 * @param userId User's id for who to change gain.
	 * @param gain The modifier to apply to the user's recording.
	 */
	public static final void requestRecordingControlScoreModifier(final String userId, int gain) {
		if (validateUserId(userId)) {
			// The integer gain is passed on as a float.
			TournamentService.getInstance().setRecordingGain((float)gain, userId);
		}
	}
    
	/**
	 * Requests Nextpeer to pause the recording for particular user.
	 * 
	 * @param userId The userid of the user.
	 */
	public static final void requestRecordingControlPauseRecording(final String userId) {
		if (validateUserId(userId)) {
			TournamentService tournamentService = TournamentService.getInstance();
			tournamentService.pauseRecording(userId);
		}
	}
    
	/**
	 * Requests Nextpeer to resume recording for particular user.
	 * 
	 * @param userId The user id of the user.
	 */
	public static final void requestRecordingControlResumeRecording(final String userId) {
		if (validateUserId(userId)) {
			TournamentService tournamentService = TournamentService.getInstance();
			tournamentService.resumeRecording(userId);
		}
	}
    
	/**
	 * Requests Nextpeer to stop the recording for particular user.
	 * 
	 * @param userId The user id of the user.
	 */
	public static final void requestRecordingControlStopRecording(final String userId) {
		if (validateUserId(userId)) {
			TournamentService tournamentService = TournamentService.getInstance();
			tournamentService.stopRecording(userId);
		}
	}
	
    
	/**
	 * Requests Nextpeer to rewind the recording by timeDelta.
	 * 
	 * @param userId The user id of the user.
	 * @param timeDelta The amount to rewind by. Must not be negative.
	 */
	public static final void requestRecordingControlRewindRecording(final String userId, final int timeDelta) {
		// timeDelta is checked before userId, so a negative value throws even when Nextpeer is not
		// ready.
		if (timeDelta < 0) {
			throw new IllegalArgumentException("timeDelta cannot be negative");
		}
		if (validateUserId(userId)) {
			TournamentService tournamentService = TournamentService.getInstance();
			tournamentService.setRecordingLevel(timeDelta, userId);
		}
	}

	/**
	 * Requests Nextpeer to fast forward the recording by timeDelta.
	 * 
	 * @param userId The user id of the user.
	 * @param timeDelta The amount to fast forward by. Must not be negative.
	 */
	public static final void requestRecordingControlFastForwardRecording(final String userId, final int timeDelta) {
		// timeDelta is checked before userId, so a negative value throws even when Nextpeer is not
		// ready.
		if (timeDelta < 0) {
			throw new IllegalArgumentException("timeDelta cannot be negative");
		}
		if (validateUserId(userId)) {
			TournamentService tournamentService = TournamentService.getInstance();
			tournamentService.setRecordingOffset(timeDelta, userId);
		}
	}
    
    /**
     * Returns whether a tournament has started for the player and is currently running.
     */
    public static final boolean isCurrentlyInTournament() {
        if (!Nextpeer.isNextpeerInitialized()) {
            Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
            return false;
        }

        TournamentService tournamentService = TournamentService.getInstance();
        if (tournamentService == null) {
            Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
            return false;
        }

        return tournamentService.isTournamentStarted();
    }

    /**
     * Returns an {@link NextpeerTournamentPlayer} object representing information about the currently running user.
     * @return
     *         A object representing the user details, null if the user details are not available
     */
    public static final NextpeerTournamentPlayer getCurrentPlayerDetails() {
        if (!Nextpeer.isNextpeerInitialized()) {
            Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
            return null;
        }

        UserManager userManager = UserManager.getInstance();
        if (userManager == null) {
            Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
            return null;
        }

        UserSettings userSettings = userManager.getSettings();
        if (userSettings == null) {
            Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
            return null;
        }

        // The current user is always reported with the AI flag false.
        return new NextpeerTournamentPlayer(userSettings.userDetails.userId, userSettings.userDetails.name, userSettings.userDetails.imageUrl, false);
    }

    /**
     * Enable or disable the ranking display
     * @param enabled
     *        True if the ranking should be displayed
     *        False otherwise
     */
    public static final void enableRankingDisplay(boolean enabled) {
        if (!Nextpeer.isNextpeerInitialized()) {
            Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
            return;
        }

        RankingNotifier rankingNotifier = RankingNotifier.getInstance();
        if (rankingNotifier == null) {
            Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
            return;
        }

        rankingNotifier.setEnabled(enabled);
    }


    /**
     * Deprecated, has no effect.
     * @param playerName
     *        Ignored
     */
    @Deprecated
    public static final void changeCurrentPlayerName(final String playerName) {
        // Log that this method is deprecated
        NPLog.i("Nextpeer.changeCurrentPlayerName is deprecated");
    }

    /**
     * Deprecated, has no effect.
     * @param avatarUrl
     *        Ignored
     */
    @Deprecated
    public static final void changeCurrentPlayerAvatarUrl(final String avatarUrl) {
       // Log that this method is deprecated
       NPLog.i("Nextpeer.changeCurrentPlayerAvatarUrl is deprecated");
    }

    /**
     * Registers the participating player to the requested sync event. The outcome is delivered via
     * {@link NextpeerListener#onReceiveSynchronizedEvent}.
     * @param eventId
     *        Identifier of the event, must not be null or empty.
     * @param timeoutInSeconds
     *        Timeout for the event, between 1 and 600 seconds.
     */
    public static final void registerToSynchronizedEvent(final String eventId, final int timeoutInSeconds) {
        // Validate eventId
       if(TextUtils.isEmpty(eventId)) {
           // Argument checks run before the initialization check. Accepted timeouts are 1 to 600
           // inclusive, so 600 passes and 601 throws.
           throw new IllegalArgumentException("Illegal event name. eventName cannot be null or empty");
       }

       // Validate timeoutInSeconds
       if (timeoutInSeconds <= 0) {
           throw new IllegalArgumentException("timeoutInSeconds cannot be zero or negative");
       }

       // Validate timeoutInSeconds
       if (timeoutInSeconds > 600) {
           throw new IllegalArgumentException("timeoutInSeconds cannot be more than ten minutes");
       }

       if (!Nextpeer.isNextpeerInitialized()) {
           Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
           return;
       }

       TournamentService tournamentService = TournamentService.getInstance();
       if (tournamentService == null) {
           Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
           return;
       }

       // Registration before the tournament starts only logs a warning. No synchronized event
       // callback follows.
       if (!tournamentService.isTournamentStarted()) {
           Log.w("Nextpeer", "Warning: Cannot register the sync event, the tournament has not started yet");
           return;
       }

       // Register the sync event
       tournamentService.registerSyncEvent(eventId, timeoutInSeconds);
    }

	/**
	 * Set Nextpeer Settings.<br>
	 *  
	 * Use this method to change the default Nextpeer settings.<br>
	 * 
	 * @param settings
	 *            The settings to set for Nextpeer. Should be not null.
	 */
    public static final void setNextpeerSettings(final NextpeerSettings settings) {
    	// A null settings object throws even when Nextpeer is not initialized.
    	if (settings == null) {
    		throw new IllegalArgumentException("settings cannot be null");
    	}
    	if (!Nextpeer.isNextpeerInitialized()) {
    		Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
    		return;
    	}
    	Nextpeer.instance.settings = settings;
    }
    
    /**
	 * Returns the currently set {@link NextpeerSettings} instance.<br>
	 *  
	 * @return The currently set {@link NextpeerSettings} instance.
	 * @see NextpeerSettings
	 */
    public static final NextpeerSettings getNextpeerSettings() {
    	if (!Nextpeer.isNextpeerInitialized()) {
    		Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
    		return null;
    	}
    	return Nextpeer.instance.settings;
    }
    
    /**
	 * Returns the instance of the set {@link NextpeerListener} instance.<br>
	 *  
	 * @return The instance of {@link NextpeerListener} instance.
	 * @see NextpeerListener
	 */
    public static final NextpeerListener getNextpeerListener() {
    	if (!Nextpeer.isNextpeerInitialized()) {
    		Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
    		return null;
    	}
    	return Nextpeer.instance.listener;
    }
    
    /**
	 * Returns the Nextpeer {@link NextpeerScreenshotTaker} instance.<br>
	 * 
	 * This is the one set in the {@link NextpeerConfiguration}, or a default one
	 * if none was set.
	 * 
	 * @return The Nextpeer {@link NextpeerScreenshotTaker} instance.
	 */
	public static final NextpeerScreenshotTaker getScreenshotTaker() {
		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return null;
		}
		return Nextpeer.instance.screenshotTaker;
	}
    
    /**
     * Logs the user in with Facebook, asynchronously.
     *
     * <br><br>
     * <b>Note: nothing is done (a warning is logged) during a tournament, while the Nextpeer UI is visible
     * or while a previous Facebook request is pending.</b>
     */
	public static final void loginWithFacebook() {
        if(!Nextpeer.isNextpeerInitialized()) {
            Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
            return;
        }
        
        if(!Backend.getInstance().getFacade().isFacebookSupported()) {
            Log.e("Nextpeer", "Error: Facebook is not supported. Make sure you followed the integration docs");
        	return;
        }
        
        // The state checks and the request run on the UI thread, not on the caller's thread.
        Runnable task = new Runnable() {
			public final void run() {
		        // Check valid state, exit if not valid:
		        String faceBookRequestError = facebookRequestError();
		        // The first failing check from facebookRequestError blocks the request. The
		        // pending flag is set only after all checks pass.
		        if(faceBookRequestError != null) {
		        	Log.w("Nextpeer", faceBookRequestError);
		            return;
		        }
		
		        // Set that a request is pending:
		        instance.facebookRequestPending = true;
		
		        Backend.getInstance().getFacade().loginWithFacebook(new SessionFacade.SessionCallback() {
					@Override
					public void onSuccess(Void result) {
						 // The pending flag is cleared on success and on error, so a later login
						 // or logout is allowed again.
						 instance.facebookRequestPending = false;
						 NPLog.i("Login with Facebook completed successfully");
					}
					
					@Override
					public void onError(BackendException exception) {
						instance.facebookRequestPending = false;
                        NPLog.e("Failed to login with Facebook");
					}
				});
		
			}
        };
        
        Backend.getInstance().getThreads().postUi(task);
    }

    /**
     * Logs the user out from Facebook, asynchronously, and then asks to close the host Activity.
     *
     * <br><br>
     * <b>Note: nothing is done (a warning is logged) during a tournament, while the Nextpeer UI is visible
     * or while a previous Facebook request is pending.</b>
     */
	public static final void logoutFromFacebook() {
		if(!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
	        return;
		}
		
		if(!Backend.getInstance().getFacade().isFacebookSupported()) {
			Log.e("Nextpeer", "Error: No facebook bridge provide during intialization");
			return;
		}
		
        Runnable task = new Runnable() {
			public final void run() {
		
				// Check that the request is valid:
		        String faceBookRequestError = facebookRequestError();
		        if(faceBookRequestError != null) {
		        	Log.w("Nextpeer", faceBookRequestError);
		            return;
		        }
		
		        // Set that a request is pending:
		        instance.facebookRequestPending = true;
		
		        // Logout goes through checkFacebookLogin. Only on success is the close with the
		        // SignOut reason requested from DisplayGate.
		        Backend.getInstance().getFacade().checkFacebookLogin(new SessionFacade.SessionCallback() {
					@Override
					public void onSuccess(Void result) {
						instance.facebookRequestPending = false;
						
						// The host Activity is finished only when DisplayGate allows the close.
						DisplayGate.getInstance().close(CloseReasons.CloseReason.SignOut, new DisplayGate.CloseCallback() {
		                    @Override
		                    public void allowToCloseApplication() {
		                        // Finish the host Activity, when the kept context is one
		                        if (Nextpeer.getInstance().getContext() instanceof Activity)
		                        	((Activity) Nextpeer.getInstance().getContext()).finish();
		                    }
		                });
					}
					
					@Override
					public void onError(BackendException exception) {
						instance.facebookRequestPending = false;
						Log.e("Nextpeer", "Error: Failed to log out user using facebook due to " + exception);
					}
				});
			}
        };
        
        Backend.getInstance().getThreads().postUi(task);
	}
    
    /**
     * Deprecated.
     * @return Always 0.
     */
	@Deprecated
    public static final int timeLeftForTournament() {
    	return 0;
    }
    
    /**
     * Asks the in-game moments service to capture the current moment.
     *
     * Only works during a tournament.
     */
    public static final void captureMoment() {
    	if (!Nextpeer.isNextpeerInitialized()) {
    		Log.w("Nextpeer", "Nextpeer is not initialized");
    		return;
    	}
    	
    	// Capturing is allowed only while a tournament has started.
    	if (!Nextpeer.isCurrentlyInTournament()) {
        	Log.w("Nextpeer", "captureMoment() called outside of tournament scope");
        	return;
    	}

        ScreenshotManager screenshotManager = ScreenshotManager.getInstance();
        if (screenshotManager == null) {
        	Log.e("Nextpeer", "inGameMomentsService is null");
        	return;
        }
        screenshotManager.startCapturing();
    }
  
   /**
    * Method used for accessing the singleton instance from other packages.
    */
    protected static Nextpeer getInstance() {
    	return instance;
    }
    
    protected final Context getContext() {
    	return this.appContext;
    }
    
    /**
     * Submit an {@link AppearEvent} on the event bus and notify the listener.
     *
     * Also hides the ranking display if it is showing
     */
    protected static void notifyNextpeerAppear() {
    	// Reset the ranking notifier if needed.
        RankingNotifier rankingNotifier = RankingNotifier.getInstance();
        // The ranking display is hidden before the appear event is posted and the game is told.
        if(rankingNotifier != null) {
            rankingNotifier.hideIfShowing();
        }
        
        EventBus.getDefault().post(new AppearEvent());
               
        // Push the message to the listener:
        Nextpeer.getNextpeerListener().onNextpeerAppear();
    }

    /**
     * Notify the listener that Nextpeer has disappeared.
     */
    protected static void notifyNextpeerDisappear() {
        // Push the message to the listener:
    	Nextpeer.getNextpeerListener().onNextpeerDisappear();
    }
    
    /**
     * Disconnects from the current tournament, if any, and notifies the listener of the return to the game
     */
    protected static void notifyReturnToGame() {
    	// Disconnect from the service:
    	TournamentService tournamentService = TournamentService.getInstance();
    	// Any tournament is disconnected before the game hears it is back in control.
    	if (null != tournamentService)
    		tournamentService.disconnect();

        Analytics.logEvent("NPA_NEXTPEER_BACK_TO_GAME", "isSignedIn", String.valueOf(Backend.getInstance().getFacade().isSessionValid()));
        
        // Push the message to the listener:
        Nextpeer.getNextpeerListener().onNextpeerReturnToGame();
    }
    
    /**
     * Takes the pending data and clears it.
     * @return 
     *        The pending data, if any was set
     */
    protected static String takePendingData() {
        // Take the data
        String data = GLSurfaceScreenshotHandler.getPendingData(instance.appContext);

        // Clear the pending data
        GLSurfaceScreenshotHandler.setPendingData(instance.appContext, null);

        return data;
    }

	/**
	 * Constructor from {@link NextpeerConfiguration}.
	 * 
	 * @param configuration Configuration object for the service
	 */
	private Nextpeer(final NextpeerConfiguration configuration) {
        // Validate INTERNET permission
        if (configuration.getContext().getPackageManager().checkPermission(permission.INTERNET, configuration.getContext().getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            // A missing INTERNET permission is only logged. Construction continues.
            Log.e("Nextpeer", "Nextpeer requires internet connection. Your AndroidManifest.xml file should include 'android.permission.INTERNET' permission");
        }

        Context gameContext = configuration.getContext();

        // A RenamingDelegatingContext from the Android test framework is kept as given rather than
        // swapped for the application context. Any other context is replaced by its application
        // context on SDK 8 and up, so the singleton never holds on to an Activity.
        if (!gameContext.getClass().getName().equals("android.test.RenamingDelegatingContext")
                && BuildInfo.sdkVersion >= 8) {
			gameContext = configuration.getContext().getApplicationContext();
		}

        // If the context is neither an Application nor an Activity (for example the test context
        // kept above), application stays null and the life cycle tracker is built with null.
        Application application = null;
        if (gameContext instanceof Application) {
            application = (Application)gameContext;
        } else if (gameContext instanceof Activity) {
            Activity activity = ((Activity)gameContext);
            application = activity.getApplication();
        }

        this.lifeCycleTracker = new NPGameLifeCycleTracker(application);
        this.lifeCycleTracker.registerListener(new NPGameLifeCycleTracker.LifeCycleListener() {
            @Override
            public void onBecameForeground(boolean fromBackground, Activity activity) {
                // The game session number is incremented on the first foreground after start-up or
                // after each background. The flag is cleared only when AppPrefs exists, so a
                // missed increment is retried on the next foreground event.
                if (foregroundPending) {
                    AppPrefs prefs = AppPrefs.getInstance();
                    if (prefs != null) {
                        prefs.incrementGameSessionNumber();
                        foregroundPending = false;
                    }
                }

                // The remaining steps (analytics, session counting, DisplayGate) run only when
                // returning from background, not on the first appearance.
                if (!fromBackground) {
                    return;
                }

                AppPrefs prefs = AppPrefs.getInstance();
                if (prefs == null) {
                    return;
                }

                // Coming back to the foreground inside NextpeerActivity also counts as a new
                // Nextpeer session. This is the same counter launchUi uses to detect the first
                // launch.
                if (activity != null && (activity instanceof NextpeerActivity)) {
                    prefs.incrementNewSessionNumber();
                }
                Analytics.logEvent("NPA_NEXTPEER_BACK_TO_FOREGROUND", "isSignedIn", String.valueOf(Backend.getInstance().getFacade().isSessionValid()));
                
                // Now we notify the display gate
                if (null != DisplayGate.getInstance())
                	DisplayGate.notifyStartEvent();
            }

            @Override
            public void onBecameBackground() {
                Analytics.logEvent("NPA_NEXTPEER_SESSION_ENDED", "isSignedIn", String.valueOf(Backend.getInstance().getFacade().isSessionValid()));
                
                // Make sure Analytics is flushed
                Analytics.flush();

                // Re-armed so that the next foreground event counts as a new game session.
                foregroundPending = true;
                
                // Now we notify the display gate
                if (null != DisplayGate.getInstance())
                	DisplayGate.notifyCloseEvent();
            }
        });

        // appContext is assigned before the service initializations below, which all receive it.
        this.appContext = gameContext.getApplicationContext();
		this.gameKey = configuration.getGameKey();
		this.listener = configuration.getListener();
		// Without configured settings, a default NextpeerSettings is used, so settings is not null
		// after construction.
		this.settings = (null != configuration.getSettings() ? configuration.getSettings() : new NextpeerSettings());
		this.screenshotTaker = (configuration.getScreenshotTaker() != null
				? configuration.getScreenshotTaker() : new ScreenshotTaker(this.appContext));
		NextpeerFacebookBridge facebookBridge = configuration.getFacebookBridge();
        
        // Initialize the device info
		DeviceInfo.initialize(appContext, gameKey);
        NPLog.initialize(appContext);
        // AppPrefs must be initialized before its instance is used on the next line and before
        // Backend receives its prefs.
        AppPrefs.init(appContext);

        // This counts the session in which Nextpeer is constructed. initializeServices relies on
        // it to detect the first session.
        AppPrefs.getInstance().incrementGameSessionNumber();

        // Backend is initialized after DeviceInfo and AppPrefs because it is handed both.
        Backend.initialize(appContext, DeviceInfo.getInstance(), facebookBridge, AppPrefs.getPrefs());

        // Initialize the string service
        StringService.init(appContext);

		Log.v("Nextpeer", "Using Nextpeer version " + getNextpeerVersion());
    }

    /**
     * Check whether background initialized.
     * @return True if it is, false otherwise.
     */
    public final boolean isNextpeerServicesInitialized() {
        // Stays false until the first initializeServices call has finished all setup.
        return servicesInitialized;
    }
    
    /**
     * Returns the first reason a Facebook request cannot be made, in this order: not initialized,
     * services not started, tournament running, Nextpeer UI visible, request pending. Returns null
     * when the request may proceed.
     */
    private static String facebookRequestError() {
    	if (!Nextpeer.isNextpeerInitialized()) {
    		return "Error: Nextpeer is not initialized";
    	}
    	
        TournamentService tournamentService = TournamentService.getInstance();
        DisplayGate displayGate = DisplayGate.getInstance();
        if(tournamentService == null || displayGate == null) {
            return "Error: Nextpeer.onStart was not called";
        }

        if(tournamentService.isTournamentStarted()) {
            return "Error: Cannot manipulate Facebook credentilas during an on-going tournament";
        }

        if(displayGate.isStarted()) {
            return "Error: Cannot manipulate Facebook credentilas when the Nextpeer platform is visible to the user";
        }

        // The flag is volatile because it is written from backend callbacks and read on the thread
        // that runs the next request.
        if(instance.facebookRequestPending) {
            return "Error: Attempted to login/logout to Facebook while previous request has not yet been completed";
        }
        return null;
    }
    
    /**
     * Told by launchUi when it was asked not to open NextpeerActivity and the start was allowed.
     */
    protected interface OnNextpeerLaunchCompletedListener {
    	public void onNextpeerLaunchedWithoutStartActivity();
    }
}
