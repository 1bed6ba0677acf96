package com.pelverix.android.ui.tournaments;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Task;
import de.greenrobot.event.EventBus;
import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.callbacks.JoinRequest;
import com.pelverix.android.callbacks.ProtocolMode;
import com.pelverix.android.callbacks.RoomListener;
import com.pelverix.android.callbacks.TournamentService;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.events.HideLoadingEvent;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPGridLayout;
import com.pelverix.android.open.ui.NPProgressWheel;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;
import com.pelverix.android.tournament.PlayerType;
import com.pelverix.android.tournament.TournamentPlayer;
import com.pelverix.android.ui.common.BaseDialogFragment;
import com.pelverix.android.ui.common.UserInfoHelper;
import com.pelverix.android.ui.elements.ToastHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

/** Dialog shown while connecting to a tournament room and waiting for opponents. */
public final class TournamentLoadingFragment extends BaseDialogFragment {

	private TextView footerTextView;
	private FrameLayout currentPlayerContainer;
	private RelativeLayout opponentsGridContainer;
	NPGridLayout opponentsGrid;
	private TextView opponentsIndicatorText;
	private ImageView opponentsIndicatorImage;
	View opponentsIndicatorContainer;
	private LoadingPlayerItemView currentPlayerView;
	private TextView countDownTextView;
	RelativeLayout countDownContainer;
	NPProgressWheel progressWheel;
	private RelativeLayout lengthyWaitLayout;
	private ValueAnimator rotationAnimator;
	private boolean connecting = false;
	private boolean roomLocked = false;
	long countDownSeconds = 0;
	private boolean largeScreen = false;
	private JoinRequest tournamentGame;
	private TextView lengthyWaitMessage;
	private NPButton lengthyWaitCancelButton;
	private NPButton lengthyWaitContinueButton;
	private Timer buddyTimer;
	private Timer lengthyWaitTimer;
	CountDownTimer countDownTimer;
	private TournamentService gameManager;

	/**
	 * Ids of remote players who are in the room but have no grid slot. Index 0 is shown first when
	 * a slot frees up. The list is created in onCreate, before the listener is registered in
	 * onResume.
	 */
	private List<String> pendingPlayerIds;

	private final RoomListener roomListener = new RoomListener() {

		@Override
		public final void onEnterRoom(final String description, List<TournamentPlayer> players) {

			// Reuse the existing opponents grid, otherwise create it
			if (opponentsGrid != null) {
				opponentsGrid.removeAllViews();
				// The entered room's player list replaces any earlier state, so the pending queue
				// is emptied along with the grid.
				pendingPlayerIds.clear();
				updateFooterText();
			} else {
				final FragmentActivity context = getActivity();
				
				opponentsGrid = new NPGridLayout(context);
				opponentsGrid.setColumnCount(3);
				opponentsGrid.setRowCount(1);
				opponentsGrid.setUseDefaultMargins(false);
				opponentsGrid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
				opponentsGrid.setRowOrderPreserved(false);

				final RelativeLayout.LayoutParams opponentsGridParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				opponentsGridParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				opponentsGridContainer.addView(opponentsGrid, opponentsGridParams);
			}

			// A null or empty player list leaves the grid empty and the indicators unchanged.
			if (players != null && players.size() != 0) {
				// Remove the local user from the opponents
				final List<TournamentPlayer> remotePlayers = new ArrayList<TournamentPlayer>(players.size());
				for (final TournamentPlayer player : players) {
					// The local user is excluded here because it is shown on its own in
					// currentPlayerContainer.
					if (!player.isLocalUser()) {
						remotePlayers.add(player);
					}
				}

				// Initiate the room with the players already in
				if (remotePlayers.size() > 0) {

					// If players are already pending, queue these as well and update the footer
					if (pendingPlayerIds.size() > 0) {
						// Make sure all remote players are pending
						for (final TournamentPlayer player : remotePlayers) {
							pendingPlayerIds.add(player.userId);
						}
						updateFooterText();

					} else {

						// Hide the opponents indicator after first successful connection
						if (opponentsIndicatorContainer.getVisibility() == View.VISIBLE) {
							if (rotationAnimator != null) {
								rotationAnimator.end();
							}
							rotationAnimator = null;
							opponentsIndicatorText.setVisibility(View.INVISIBLE);
							opponentsIndicatorContainer.setVisibility(View.GONE);
							showCountDown();
						}

						// Hide the lengthy wait dialog if currently displayed
						hideLengthyWait();

						// The grid is created with 3 columns and 1 row, so totalItems is 3. With 5
						// remote players, 3 are shown and the other 2 stay in remotePlayers and
						// become pending.
						final int totalItems = opponentsGrid.getColumnCount() * opponentsGrid.getRowCount();
						final Iterator<TournamentPlayer> playersIterator = remotePlayers.iterator();
						while (playersIterator.hasNext() && opponentsGrid.getChildCount() < totalItems) {
							addOpponent(playersIterator.next());
							// Each player that gets a slot is removed from remotePlayers, so
							// whatever is left after the loop is exactly the overflow.
							playersIterator.remove();
						}

						// Some remained, add them as pending
						if (remotePlayers.size() > 0) {
							// Add the remaining remote players into the pending opponents list and update the footer
							for (final TournamentPlayer player : remotePlayers) {
								pendingPlayerIds.add(player.userId);
							}
							updateFooterText();
						}
					}
				}
			}
		}

		@Override
		public final void onReceivePlayerEnteredRoom(TournamentPlayer player) {

			// A null player is ignored.
			if (player == null) {
				return;
			}

			// Ignore if the player is a MatchStub (only in non-async games)
			if (!tournamentGame.challenge.getProtocolMode().equals(ProtocolMode.NPAsyncMode)
					&& player.getType() == PlayerType.MatchStub) {
				return;
			}

			// Wrap the player in a list
			final List<TournamentPlayer> remotePlayers = new ArrayList<TournamentPlayer>();
			TournamentPlayer remotePlayer = player;
			remotePlayers.add(remotePlayer);

			// If there are already more players to display from the past, they should take place first
			if (pendingPlayerIds.size() > 0) {
				// Make sure all remote players are pending
				for (final TournamentPlayer rPlayer : remotePlayers) {
					pendingPlayerIds.add(rPlayer.userId);
				}
				updateFooterText();

			} else {

				// Hide the opponents indicator after first successful connection
				if (opponentsIndicatorContainer.getVisibility() == View.VISIBLE) {
					if (rotationAnimator != null) {
						rotationAnimator.end();
					}
					rotationAnimator = null;
					opponentsIndicatorText.setVisibility(View.INVISIBLE);
					opponentsIndicatorContainer.setVisibility(View.GONE);
					showCountDown();
				}

				// Hide the lengthy wait dialog if currently displayed
				hideLengthyWait();

				final int totalItems = opponentsGrid.getColumnCount() * opponentsGrid.getRowCount();
				final Iterator<TournamentPlayer> playersIterator = remotePlayers.iterator();
				while (playersIterator.hasNext() && opponentsGrid.getChildCount() < totalItems) {
					addOpponent(playersIterator.next());
					playersIterator.remove();
				}

				// Some remained, add them as pending
				if (remotePlayers.size() > 0) {
					// Add the remaining remote players into the pending opponents list and update the footer
					for (final TournamentPlayer rPlayer : remotePlayers) {
						pendingPlayerIds.add(rPlayer.userId);
					}
					updateFooterText();
				}
			}
		}

		@Override
		public final void onReceivePlayerTypeUpdate(final TournamentPlayer oldPlayer,
				final TournamentPlayer newPlayer) {
			// Async rooms ignore type changes, since stubs were already shown when they entered.
			if (tournamentGame.challenge.getProtocolMode().equals(ProtocolMode.NPAsyncMode)) {
				return;
			}

			// Remove a player registered as MatchStub
			if (newPlayer.getType() == PlayerType.MatchStub) {
				removeOpponent(newPlayer.userId);

			} else if (oldPlayer.getType() == PlayerType.MatchStub) {
				// Wrap the player in a list
				final List<TournamentPlayer> remotePlayers = new ArrayList<TournamentPlayer>();
				TournamentPlayer remotePlayer = newPlayer;
				remotePlayers.add(remotePlayer);

				// If there are already more players to display from the past, they should take place first
				if (pendingPlayerIds.size() > 0) {
					// Make sure all remote players are pending
					for (final TournamentPlayer rPlayer : remotePlayers) {
						pendingPlayerIds.add(rPlayer.userId);
					}
					updateFooterText();

				} else {

					// Hide the opponents indicator after first successful connection
					if (opponentsIndicatorContainer.getVisibility() == View.VISIBLE) {
						if (rotationAnimator != null) {
							rotationAnimator.end();
						}
						rotationAnimator = null;
						opponentsIndicatorText.setVisibility(View.INVISIBLE);
						opponentsIndicatorContainer.setVisibility(View.GONE);
						showCountDown();
					}

					// Hide the lengthy wait dialog if currently displayed
					hideLengthyWait();

					final int totalItems = opponentsGrid.getColumnCount() * opponentsGrid.getRowCount();
					final Iterator<TournamentPlayer> playersIterator = remotePlayers.iterator();
					while (playersIterator.hasNext() && opponentsGrid.getChildCount() < totalItems) {
						addOpponent(playersIterator.next());
						playersIterator.remove();
					}

					// Some remained, add them as pending
					if (remotePlayers.size() > 0) {
						// Add the remaining remote players into the pending opponents list and update the footer
						for (final TournamentPlayer rPlayer : remotePlayers) {
							pendingPlayerIds.add(rPlayer.userId);
						}
						updateFooterText();
					}
				}
			}
		}

		@Override
		public final void onReceivePlayerLeftRoom(final TournamentPlayer player) {
			// A player left the room, remove his opponent view and show a pending opponent in his place
			removeOpponent(player.userId);
		}

		@Override
		public final void onReceiveRoomLocked(final int countDownMilliseconds) {
			roomLocked = true;
			// A lock with 1000 ms or less sets roomLocked but starts no countdown. showCountDown
			// also refuses to run while roomLocked, so the spinner is left as it was. Otherwise
			// whole seconds are shown: 4500 ms displays 4.
			if (countDownMilliseconds > 1000) {
				// Cancel any earlier countdown timer before replacing it.
				resetCountDown();
				countDownSeconds = countDownMilliseconds / 1000;
				updateCountDownText();
				
				final Animation fadeOutAnimation = new AlphaAnimation(progressWheel.getAlpha(), 0.0f);
				fadeOutAnimation.setDuration(200);
				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The countdown timer starts only after the 200 ms fade-out ends. The
						// seconds text is already set before the fade begins.
						progressWheel.stopSpinning();						
						countDownTimer = new ResultsCountdownTimer(new CountdownOwner(TournamentLoadingFragment.this), countDownMilliseconds).start();
					}
					
				});
				progressWheel.startAnimation(fadeOutAnimation);
						
			}
		}

		@Override
		public final void onReceiveRoomLockCanceled() {
			// Clear roomLocked before showCountDown, because showCountDown returns early while the
			// room is locked.
			roomLocked = false;
			resetCountDown();
			// showCountDown does nothing while the count down area is already visible, so the
			// stopped spinner is restarted here in that case.
			if (countDownContainer.getVisibility() == View.VISIBLE) {
				progressWheel.spin();
			}
			showCountDown();
		}

		@Override
		public final void onEncounterWebServicesError(final Throwable exception) {
			// A web-service failure and a tabler failure both end with the same no-network dialog.
			// Its OK button closes the dialog and disconnects.
			Analytics.logEvent("NPA_TOURNAMENT_LOADING_FAILED_NO_NETWORK");

			final View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public final void onClick(View v) {
					dismissDialog();
				}
			};
			showOkDialog(R.string.np__string_service_general_no_network_dialog_text_key, listener);
		}

		@Override
		public final void onEncounterTablerError() {
			Analytics.logEvent("NPA_TOURNAMENT_LOADING_FAILED_NO_NETWORK");

			final View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public final void onClick(View v) {
					dismissDialog();
				}
			};
			showOkDialog(R.string.np__string_service_general_no_network_dialog_text_key, listener);
		}

		@Override
		public final void onTournamentStart(final int roomCapacity) {
			
			// Set dismissed first so that the following onStop neither disconnects nor dismisses.
			// cleanUp(false) keeps the connection open for the starting game.
			dismissed = true;
			resetCountDown();
			// Detach from the room listeners without disconnecting from the room
			cleanUp(false);
		}
	};

	/**
	 * Becomes true once the dialog is closed by the user, an error or the tournament start. After
	 * that, onStop skips its own cleanup and dismissal.
	 */
	private boolean dismissed = false;

	@Override
	protected final String getScreenName() {
		return "TournamentLoading";
	}

	/**
	 * Throws for a null game. The key must match the one onCreate reads. The same bundle is
	 * returned.
	 */
	public static Bundle putTournamentGameInBundle(final JoinRequest game,
			final Bundle bundle) {
		if (game == null) {
			throw new IllegalArgumentException(
					"putTournamentGameInBundle has to accept tournamentGame, not null");
		}
		bundle.putSerializable("selectedTournamentGame", game);
		return bundle;
	}

	/**
	 * Currently it is possible to create the dialog only via a given serialized tournament game.
	 */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		if (args == null) {
			throw new IllegalArgumentException("No arguments were given.");
		}

		// Unpack the tournament game
		tournamentGame = (args != null && args.containsKey("selectedTournamentGame")) ? (JoinRequest) args.getSerializable("selectedTournamentGame") : null;

		// Make sure a tournament game has been given
		if (tournamentGame == null) {
			throw new IllegalArgumentException("No given serialized tournament game was given.");
		}

		// Grab the tournament service
		gameManager = TournamentService.getInstance();
		pendingPlayerIds = new ArrayList<String>();
	}

	@Override
	public final void onStart() {
		super.onStart();

		// Register the event listeners
		EventBus.getDefault().register(this);

		// Check the screen size
		final Context c = getActivity();
		final Configuration configuration = c.getResources().getConfiguration();
		// Because of the >= comparison, xlarge screens count as large too.
		final int screenSize = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		largeScreen = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
		Analytics.logEvent("NPA_TOURNAMENT_LOADING_DISPLAYED");
		
		// Create the local player view only once
		if (currentPlayerView == null) {
			final UserSettings.UserDetails userDetails = UserInfoHelper.withDefaultName(UserManager.getInstance().getSettings().userDetails);
			final TournamentPlayer localUser = new TournamentPlayer(userDetails.userId, PlayerType.Human,
					userDetails.name, userDetails.imageUrl, userDetails.countryCode, userDetails.gameExperience,
					userDetails.level);

			// According to the screen size, set the player item size
			LoadingPlayerItemView.PlayerItemSize playerItemSize = LoadingPlayerItemView.PlayerItemSize.M;
			if (largeScreen) {
				playerItemSize = LoadingPlayerItemView.PlayerItemSize.L;
			}

			currentPlayerView = createPlayerView(localUser, playerItemSize);
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			currentPlayerContainer.addView(currentPlayerView, params);
		}
		
		// Connect only once
		if (connecting) {
			NPLog.d("connectToTournament called more than once, ignoring this call.");
			return;
		}
		connecting = true;		
		
		// Listen to connection data & listeners
		gameManager.addListener(roomListener);
		resetCountDown();
		
		// Show the indicator matching the game mode
		if (tournamentGame != null && tournamentGame.challenge != null) {
			switch (tournamentGame.challenge.getProtocolMode()) {
			case NPSyncMode:
				startLengthyWait();
				break;
			case NPHybridMode:
				// Five seconds after connecting, a toast is shown if the grid exists but is still
				// empty. If no room has been entered yet, the grid is null and no toast appears.
				if (tournamentGame.type == JoinRequest.RequestType.Buddies) {
					// Show the user if his buddy has not arrived
					cancelBuddyTimer();
					buddyTimer = new Timer();
					buddyTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							cancelBuddyTimer();
							// Runs on the Timer's thread. The toast itself is shown inside the
							// Callable.
							if (opponentsGrid != null && opponentsGrid.getChildCount() == 0) {
								// Notify the user that no buddy has arrived
								Task.call(new Callable<Void>() {
									@Override
									public Void call() {
										ToastHelper.showToast(getActivity(), ToastHelper.ToastType.CHALLENGES, StringLookup.getFormatted(R.string.np__string_service_loading_no_buddy_arrived_notification_key));
										return null;
									}
								}, Task.UI_THREAD_EXECUTOR);
							}
						}
					}, 5000);
				}
				showConnectingIndicator();
				break;
			case NPAsyncMode:
				// Async rooms go straight to the countdown spinner without the connecting
				// indicator.
				showCountDown();
				break;
			default:
				NPLog.e("Unknown game mode " + tournamentGame.challenge.getProtocolMode() + " for tournament " + tournamentGame.challenge.getTournamentId());
				break;
			}
		} else {
			NPLog.e("Could not show the connecting to room indicator as there is not any tournament game.");
		}
		
		// Connect to the tournament room
		gameManager.connect(tournamentGame);
	}	

	@Override
	public final void onStop() {
		super.onStop();

		EventBus.getDefault().unregister(this);

		// Leaving the screen without an explicit close disconnects from the room. The state-loss
		// variant is needed because a normal dismiss after state has been saved would throw.
		if (!dismissed) {
			dismissed = true;
			cleanUp(true);
			dismissAllowingStateLoss();
		}
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		Analytics.logEvent("NPA_TOURNAMENT_LOADING_CANCELLED");
		// Cancelling disconnects but leaves dismissed false, so onStop repeats the cleanup.
		cleanUp(true);
		super.onCancel(dialog);
	}


	@Override
	public final void dismissDialog() {
		// Set before cleanUp so that the onStop which follows does not clean up and dismiss a
		// second time.
		dismissed = true;
		cleanUp(true);
		super.dismissDialog();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View dialogView = inflater.inflate(R.layout.np__dialog_loading_tournament, container, false);

		// Cache elements in order to access them
		currentPlayerContainer = (FrameLayout) dialogView.findViewById(R.id.np__tournament_loading_current_player_container);
		footerTextView = (TextView) dialogView.findViewById(R.id.np__tournament_loading_footer_text_view);
		opponentsGridContainer = (RelativeLayout) dialogView.findViewById(R.id.np__tournament_loading_opponents_grid_container);

		// Bind the lengthy wait layout
		lengthyWaitLayout = (RelativeLayout) dialogView.findViewById(R.id.np__loading_sync_lengthy_wait_layout);
		lengthyWaitMessage = (TextView) dialogView
				.findViewById(R.id.np__loading_sync_lengthy_wait_message);
		lengthyWaitMessage.setText(StringLookup.getFormatted(R.string.np__string_service_loading_sync_lengthy_wait_text_key));
		lengthyWaitCancelButton = (NPButton) dialogView
				.findViewById(R.id.np__loading_sync_lengthy_wait_cancel_button);
		lengthyWaitCancelButton.setText(StringLookup.getFormatted(R.string.np__string_service_loading_sync_lengthy_wait_cancel_button_key));
		lengthyWaitCancelButton.setTextColor(getResources().getColor(R.color.np__black));
		lengthyWaitCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(final View v) {
				Analytics.logEvent("NPA_TOURNAMENT_LOADING_SYNC_MATCH_CANCEL_BUTTON_PRESSED");
				hideLengthyWait();
				dismissDialog();
			}
		});
		lengthyWaitContinueButton = (NPButton) dialogView.findViewById(R.id.np__loading_sync_lengthy_wait_continue_button);
		lengthyWaitContinueButton
				.setText(StringLookup.getFormatted(R.string.np__string_service_loading_sync_lengthy_wait_continue_button_key));
		lengthyWaitContinueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				Analytics.logEvent("NPA_TOURNAMENT_LOADING_SYNC_MATCH_CONTINUE_WAITING_BUTTON_PRESSED");
				// Animate the lengthy wait out
				final Animation fadeOutAnimation = new AlphaAnimation(lengthyWaitLayout.getAlpha(), 0.0f);
				fadeOutAnimation.setDuration(200);
				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						lengthyWaitLayout.setVisibility(View.GONE);
						startLengthyWait();
						showConnectingIndicator();
					}
					
				});
				lengthyWaitLayout.startAnimation(fadeOutAnimation);
			}
		});

		// Count down views
		countDownContainer = (RelativeLayout) dialogView.findViewById(R.id.np__loading_tournament_count_down_container);
		countDownTextView = (TextView) dialogView.findViewById(R.id.np__loading_tournament_count_down_text_view);
		progressWheel = (NPProgressWheel) dialogView.findViewById(R.id.progress_wheel);

		opponentsIndicatorText = (TextView) dialogView.findViewById(R.id.np__tournament_loading_opponents_indicator_text_view);
		opponentsIndicatorImage = (ImageView) dialogView.findViewById(R.id.np__tournament_loading_opponents_indicator_image_view);
		opponentsIndicatorContainer = dialogView.findViewById(R.id.np__tournament_loading_opponents_indicator_container);
		// The indicator starts hidden. The room callbacks test for VISIBLE to detect the first
		// arrival.
		opponentsIndicatorContainer.setVisibility(View.GONE);

		// Keep the screen on while loading
		dialogView.setKeepScreenOn(true);

		return super.onCreateView(inflater, (ViewGroup) dialogView, savedInstanceState);
	}

	public final void onEvent(final HideLoadingEvent event) {
		Analytics.logEvent("NPA_TOURNAMENT_LOADING_CANCELLED");
		dismissDialog();
	}

	private LoadingPlayerItemView createPlayerView(final TournamentPlayer player, final LoadingPlayerItemView.PlayerItemSize size) {
		final LoadingPlayerItemView playerView = new LoadingPlayerItemView(getActivity(), size);
		playerView.bindPlayer(player);
		return playerView;
	}

	/**
	 * Pass false only when the room connection must survive the dialog, as on tournament start.
	 */
	private void cleanUp(final boolean disconnect) {
		// Make sure the listener of the tournament manager is removed
		gameManager.removeListener(roomListener);

		// Force the disconnection of the connection to the game manager
		if (disconnect) {
			gameManager.disconnect();
		}
		
		cancelBuddyTimer();
		cancelLengthyWaitTimer();
		resetCountDown();
	}

	final void cancelLengthyWaitTimer() {
		if (lengthyWaitTimer != null) {
			lengthyWaitTimer.cancel();
			lengthyWaitTimer = null;
		}
	}

	final void cancelBuddyTimer() {
		// Cancel the timer of a waiting buddy
		if (buddyTimer != null) {
			buddyTimer.cancel();
			buddyTimer = null;
		}
	}

	private void showConnectingIndicator() {
		
		// If already an animation is in progress - do nothing
		if (rotationAnimator != null) {
			return;
		}
		
		// Hide the count down if visible
		if (countDownContainer.getVisibility() != View.GONE) {
			final AlphaAnimation fadeOutAnimation = new AlphaAnimation(countDownContainer.getAlpha(), 0.0f);
			fadeOutAnimation.setDuration(200);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					countDownContainer.setVisibility(View.GONE);
				}
				
			});
			countDownContainer.startAnimation(fadeOutAnimation);
		}

		String connectingText = null;

		// Pick the connecting text according to the kind of match
		if (tournamentGame.type == JoinRequest.RequestType.Buddies) {
			// More than one invited buddy selects the plural text. For a match type other than
			// Buddies or Random, the text stays null.
			final boolean moreOpponentsToInvite = tournamentGame.buddyIds != null && tournamentGame.buddyIds.size() > 1;
			if (moreOpponentsToInvite) {
				connectingText = StringLookup.getFormatted(R.string.np__string_service_loading_buddies_connecting_text_key);

			} else {
				connectingText = StringLookup.getFormatted(R.string.np__string_service_loading_buddy_connecting_text_key);
			}

		} else if (tournamentGame.type == JoinRequest.RequestType.Random) {
			connectingText = StringLookup.getFormatted(R.string.np__string_service_loading_random_connecting_text_key);
		}

		rotationAnimator = ObjectAnimator.ofFloat(opponentsIndicatorImage, "rotation", new float[] { 0.0f, 360.0f });
		rotationAnimator.setDuration(1500);
		// -1 repeats forever, one full turn every 1500 ms.
		rotationAnimator.setRepeatCount(-1);
		rotationAnimator.setRepeatMode(ValueAnimator.RESTART);
		rotationAnimator.setInterpolator(new LinearInterpolator());
		rotationAnimator.start();

		opponentsIndicatorText.setText(connectingText);
		opponentsIndicatorText.setVisibility(View.VISIBLE);
		
		// Ensure the indicator is fully opaque
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			opponentsIndicatorContainer.setAlpha(1.0f);
		}
		opponentsIndicatorContainer.setVisibility(View.VISIBLE);
	}

	private void showCountDown() {
		
		// Already visible - do nothing
		if (countDownContainer.getVisibility() == View.VISIBLE) {
			return;
		}
		
		// While the room is locked, the lock's countdown owns this area.
		if (roomLocked) {
			return; // The room is locked, the count down is already running
		}

		// Start the spinner
		progressWheel.spin();
		countDownContainer.setVisibility(View.VISIBLE);
		
		// Ensure the count down is fully opaque
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			countDownContainer.setAlpha(1.0f);
		}
	}	

	private void hideLengthyWait() {
		// Already hidden - do nothing
		if (lengthyWaitLayout.getVisibility() == View.GONE) {
			return;
		}

		// Logged only when the prompt was actually visible.
		Analytics.logEvent("NPA_TOURNAMENT_SYNC_MATCH_LOADING_CANCELLED");
		// No point to waste time, hide it
		lengthyWaitLayout.setVisibility(View.GONE);
		showCountDown();
	}

	final void resetCountDown() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		countDownSeconds = 0;
		updateCountDownText();
	}

	/**
	 * The lengthy-wait prompt replaces the connecting indicator after 5000 ms, and only if no
	 * opponent has appeared by then.
	 */
	private void startLengthyWait() {
		showConnectingIndicator();

		// After five seconds replace the connecting indicator by the lengthy wait layout if no opponent arrived
		cancelLengthyWaitTimer();
		lengthyWaitTimer = new Timer();
		lengthyWaitTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Task.call(new Callable<Void>() {
					@Override
					public Void call() {
						// Mark the lengthy wait timer is no longer active
						cancelLengthyWaitTimer();
						// An opponent's arrival hides the indicator, so a hidden indicator here
						// means there is nothing to replace.
						if (opponentsIndicatorContainer.getVisibility() == View.VISIBLE) {
							final AlphaAnimation fadeOutAnimation = new AlphaAnimation(opponentsIndicatorContainer.getAlpha(), 0.0f);
							fadeOutAnimation.setDuration(200);
							fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {}

								@Override
								public void onAnimationRepeat(Animation animation) {}

								@Override
								public void onAnimationEnd(Animation animation) {
									// Hide the opponents indicator container
									if (rotationAnimator != null) {
										rotationAnimator.end();
									}
									rotationAnimator = null;

									opponentsIndicatorContainer.setVisibility(View.GONE);
									
									// If no opponents, show the lengthy wait dialog
									if (lengthyWaitLayout.getVisibility() != View.VISIBLE
											&& (opponentsGrid == null || opponentsGrid.getChildCount() <= 0)) {
										Analytics.logEvent("NPA_TOURNAMENT_SYNC_MATCH_LOADING_DISPLAYED");
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
											lengthyWaitLayout.setAlpha(1.0f);
										}
										lengthyWaitLayout.setVisibility(View.VISIBLE);
								
										final Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
										fadeInAnimation.setDuration(200);
										fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
											@Override
											public void onAnimationStart(Animation animation) {}

											@Override
											public void onAnimationRepeat(Animation animation) {}

											@Override
											public void onAnimationEnd(Animation animation) {
												// Opponents arrived during the animation - hide the lengthy wait layout
												if (opponentsGrid != null && opponentsGrid.getChildCount() > 0) {
													lengthyWaitLayout.setVisibility(View.GONE);
													if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
														lengthyWaitLayout.setAlpha(0.0f);
													}
												} else {
													lengthyWaitLayout.setVisibility(View.VISIBLE);
												}
											}
										});
										lengthyWaitLayout.startAnimation(fadeInAnimation);
									}
								}
							});
							opponentsIndicatorContainer.startAnimation(fadeOutAnimation);
						}
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR);
			}
		}, 5000);
	}

	final void updateCountDownText() {
		// Zero or a negative value shows empty text rather than "0".
		if (countDownSeconds <= 0) {
			countDownTextView.setText("");
		} else {
			countDownTextView.setText(String.format("%d", countDownSeconds));
		}
	}

	private void updateFooterText() {
		final int opponentsLeft = pendingPlayerIds.size();
		if (opponentsLeft <= 0) {
			// Hide the footer when nothing is pending
			footerTextView.setVisibility(View.GONE);

		} else {
			// Make sure the footer is displayed
			if (footerTextView.getVisibility() == View.GONE) {
				footerTextView.setVisibility(View.VISIBLE);
			}

			// Load the footer string according to the number of opponents left to show
			if (opponentsLeft == 1) {
				final String text = getResources().getString(R.string.np__tournament_loading_footer_text_one_player,
						StringLookup.getFormatted(R.string.np__string_service_loading_footer_more_one_player_label_key));
				footerTextView.setText(text);

			} else {
				final String text = getResources().getString(R.string.np__tournament_loading_footer_text_more_then_one_player,
						opponentsLeft, StringLookup.getFormatted(R.string.np__string_service_loading_footer_more_players_label_key));
				footerTextView.setText(text);
			}
		}
	}

	/**
	 * The first opponent gets the larger size: L on large screens, M otherwise. Any later opponent
	 * shrinks every shown opponent to M or S. Removing opponents does not grow them back.
	 */
	private void addOpponent(final TournamentPlayer remotePlayer) {
		// According to the opponents count, set the opponents grid item size
		LoadingPlayerItemView.PlayerItemSize playerItemSize = LoadingPlayerItemView.PlayerItemSize.M;
		final int childCount = opponentsGrid.getChildCount();
		if (childCount == 0) {
			// Modify the item size according to the screen-size
			if (largeScreen) {
				playerItemSize = LoadingPlayerItemView.PlayerItemSize.L;
			}

		} else {
			// Modify the item size according to the screen-size
			if (largeScreen) {
				playerItemSize = LoadingPlayerItemView.PlayerItemSize.M;
			} else {
				playerItemSize = LoadingPlayerItemView.PlayerItemSize.S;
			}

			// Re-apply all items
			LoadingPlayerItemView playerView;
			for (int i=0; i < childCount; i++) {
				// Assumes every child of the grid is a LoadingPlayerItemView, which holds as long
				// as only addOpponent adds to it.
				playerView = ((LoadingPlayerItemView) opponentsGrid.getChildAt(i));
				if (playerView != null) {
					playerView.setSize(playerItemSize);
				}
			}
		}

		final LoadingPlayerItemView playerView = createPlayerView(remotePlayer, playerItemSize);
		opponentsGrid.addView(playerView);
	}

	/**
	 * Pending players are checked first. A pending player never has a view, so removing the id is
	 * enough. An id found neither pending nor shown changes nothing.
	 */
	private void removeOpponent(final String userId) {
		// Remove the player from the pending players if possible
		if (pendingPlayerIds.remove(userId)) {
			updateFooterText();
			return;
		}

		LoadingPlayerItemView toRemove = null;
		final int childCount = opponentsGrid.getChildCount();
		LoadingPlayerItemView playerView;
		TournamentPlayer childPlayerData;
		for (int i=0; i < childCount; i++) {
			// Ignore null
			playerView = ((LoadingPlayerItemView) opponentsGrid.getChildAt(i));
			if (playerView != null) {
				// Compare with the userId
				childPlayerData = playerView.getPlayer();
				// Ids are compared case-insensitively. If several views match, the last one wins.
				if (childPlayerData != null && childPlayerData.userId.equalsIgnoreCase(userId)) {
					toRemove = playerView;
				}
			}
		}

		if (toRemove != null) {
			opponentsGrid.removeView(toRemove);
			
			// See if we have pending players to show
			if (pendingPlayerIds.size() > 0) {
				// There are more players inside the room, present them
				TournamentPlayer player;
				// Only the head of the queue is promoted. If gameManager.getPlayer returns null
				// for it, the id stays pending and the freed slot stays empty.
				final String userIdToShow = pendingPlayerIds.get(0);
				if ((player = gameManager.getPlayer(userIdToShow)) != null) {
					pendingPlayerIds.remove(0);
					addOpponent(player);
					updateFooterText();
				}
				
			} else if (opponentsGrid.getChildCount() == 0) {
				// No one's left in the room, show the connecting indicators again
				switch (tournamentGame.challenge.getProtocolMode()) {
				case NPSyncMode:
					startLengthyWait();
					break;
				case NPHybridMode:
					showConnectingIndicator();
					break;
				case NPAsyncMode:
					// This should not happen for an async room
					NPLog.e("During tournament loading - an asynch opponent managed unexpectedly to leave the room");
					break;
				default:
					NPLog.e("Unknown game mode " + tournamentGame.challenge.getProtocolMode() + " for tournament " + tournamentGame.challenge.getTournamentId());
					break;
				}
			}
		}
	}
}
