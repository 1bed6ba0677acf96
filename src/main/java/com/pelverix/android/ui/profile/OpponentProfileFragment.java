/*
 * Shows another player's profile as a dialog on top of the base profile screen, adding message,
 * flag, add-buddy and challenge actions. Building the view looks up this player's buddy status
 * once and stores the answer in the shared buddyStatus field. styleButtonForStatus turns that
 * field into the add-buddy button's label, colours and listener. Adding, cancelling and removing a
 * buddy all change the field and restyle the same button; the nested listeners and
 * RemoveBuddyConfirmListener hold this fragment explicitly to do so. The challenge listener is
 * attached only when native ads arrive through setNativeAds, and a signed-out user is offered
 * sign-up before flagging, adding or challenging.
 */
package com.pelverix.android.ui.profile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.ads.NPAdClickContext;
import com.pelverix.android.ads.NPAdsButtonActionItem;
import com.pelverix.android.ads.NPNativeAdItem;
import com.pelverix.android.ads.NPNativeAdsGameActionType;
import com.pelverix.android.buddies.BuddyService;
import com.pelverix.android.buddies.BuddyService.BuddyStatus;
import com.pelverix.android.buddies.BuddyService.ResultCallback;
import com.pelverix.android.buddies.BuddyService.StatusesCallback;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.feed.FeedStream;
import com.pelverix.android.feed.UrlFeedStream;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session2.UserSettings.UserDetails;
import com.pelverix.android.ui.common.ConfirmResults;
import com.pelverix.android.ui.elements.ToastHelper;
import com.pelverix.android.ui.elements.ToastHelper.ToastType;
import com.pelverix.android.ui.registration.RegistrationLauncher;
import com.pelverix.android.ui.registration.RegistrationLauncher.Origin;
import com.pelverix.android.ui.tournament.QuickPlayLauncher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import bolts.Task;

/**
 * OpponentProfile pop-up dialog.
 *
 */
@SuppressLint("ValidFragment")
public final class OpponentProfileFragment extends BaseProfileDialog {

	private ImageButton messageButton;
	private ImageButton flagButton;
	private NPButton addBuddyButton;
	private NPButton challengeButton;

	/**
	 * Package-private so RemoveBuddyConfirmListener can reset it. It starts as UNAVAILABLE, so
	 * until the status lookup answers, and whenever the answer leaves this user out, the button
	 * acts as add-buddy.
	 */
	BuddyStatus buddyStatus = BuddyStatus.UNAVAILABLE;

	@Override
	protected String getScreenName() {
		return "OpponentProfile";
	}

	/**
	 * The platform re-creates fragments through the public no-argument constructor; this one hands
	 * a null user to the base dialog.
	 */
	public OpponentProfileFragment() {
		this(null);
	}

	public OpponentProfileFragment(UserDetails user) {
		super(user);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Reveals the header container that holds the add-buddy and challenge buttons.
		createHeaderView().findViewById(R.id.np__user_profile_action_buttons_container).setVisibility(View.VISIBLE);

		// Message button is visible on action bar
		messageButton = (ImageButton) view.findViewById(R.id.np__dialog_action_bar_right_button);
		messageButton.setVisibility(View.VISIBLE);
		messageButton.setImageResource(R.drawable.np__ic_message_action);
		// The message button only logs the tap; no messaging screen opens from here.
		messageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_OPPONENT_MESSAGES_PRESSED");
			}
		});

		// Flag button is on the user's portrait
		flagButton = (ImageButton) profileView.findViewById(R.id.np__user_profile_picture_right_button);
		flagButton.setImageResource(R.drawable.np__ic_flag_action);
		// Signed in, the report dialog opens at once. Signed out, sign-up is offered first and the
		// report dialog opens only if the result is CONFIRMED; any other result does nothing.
		flagButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Backend.getInstance().getFacade().isSessionValid()) {
					Analytics.logEvent("NPA_OPPONENT_REPORT_PLAYER_PRESSED", "isSignedIn", "true");
					final ReportPlayerFragment reportPlayerDialog = new ReportPlayerFragment();
					final String userId = getDetails().userId;
					// The report dialog reads the id back from its arguments under this key, so a
					// null id is rejected with an exception rather than opening a dialog with no
					// user to report.
					if (null == userId) {
						throw new IllegalArgumentException("putUriInBundle has to accept userId, not null");
					}
					final Bundle bundle = new Bundle();
					bundle.putString("BUNDLE_KEY_USER_ID", userId);
					reportPlayerDialog.setArguments(bundle);
					openChildDialog(reportPlayerDialog, "ReportPlayer");
				} else {
					Analytics.logEvent("NPA_OPPONENT_REPORT_PLAYER_PRESSED", "isSignedIn", "false");
					RegistrationLauncher.openSignUp(Origin.FLAG, OpponentProfileFragment.this, new RegistrationLauncher.ResultCallback() {

						@Override
						public void onResult(int which) {
							if (which == ConfirmResults.CONFIRMED) {
								final ReportPlayerFragment reportPlayerDialog = new ReportPlayerFragment();
								final String userId = getDetails().userId;
								if (null == userId) {
									throw new IllegalArgumentException("putUriInBundle has to accept userId, not null");
								}
								final Bundle bundle = new Bundle();
								bundle.putString("BUNDLE_KEY_USER_ID", userId);
								reportPlayerDialog.setArguments(bundle);
								openChildDialog(reportPlayerDialog, "ReportPlayer");
							}
						}
					});
				}
			}
		});

		// Add buddy button stays disabled until the buddy status of this user is known
		addBuddyButton = (NPButton) createHeaderView().findViewById(R.id.np__user_profile_add_buddy_button);
		// Gives the button the add-buddy look and listener straight away, so it has a defined
		// state while disabled.
		styleAddBuddyButton(addBuddyButton);
		addBuddyButton.setEnabled(false);

		final ArrayList<String> potentialBuddyUserIds = new ArrayList<String>();
		final String userId = getDetails().userId;
		potentialBuddyUserIds.add(userId);
		// The lookup takes a list, here holding only this user's id, and answers with a map keyed
		// by user id. A null map, or one without the id, leaves buddyStatus as it was. The button
		// is restyled and enabled in every case, so a failed lookup still ends with a working
		// add-buddy button.
		BuddyService.getInstance().getStatuses(potentialBuddyUserIds, new StatusesCallback() {

			@Override
			public void onStatuses(Map<String, BuddyStatus> statuses) {
				if (null != statuses && statuses.containsKey(userId)) {
					buddyStatus = statuses.get(userId);
				}
				styleButtonForStatus(addBuddyButton);
				addBuddyButton.setEnabled(true);
			}
		});

		// No click listener is set here; setNativeAds attaches it once the ad lists are known.
		challengeButton = (NPButton) createHeaderView().findViewById(R.id.np__user_profile_challenge_button);
		challengeButton.setText(StringLookup.getFormatted(R.string.np__string_service_oponent_profile_button_challenge_key));

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Refills the profile from the user details on every start, not only when the view is
		// first built.
		showDetails(getDetails());
	}

	/**
	 * Styles the button for buddyStatus: unbuddy when approved, cancel-request while a request is
	 * out, and the add-buddy state otherwise.
	 */
	void styleButtonForStatus(final NPButton button) {
		if (buddyStatus == BuddyStatus.APPROVED) {
			button.setText(StringLookup.getFormatted(R.string.np__string_service_oponent_profile_button_unbuddy_key));
			button.setColor(getResources().getColor(R.color.np__white));
			button.setTextColor(getResources().getColor(R.color.np__black));
			// Each branch replaces the listener as well as the look, so the next tap acts on the
			// new state.
			button.setOnClickListener(new RemoveBuddyClickListener(OpponentProfileFragment.this, button));
		} else if (buddyStatus == BuddyStatus.PENDING_OUTGOING_REQUEST) {
			button.setText(StringLookup.getFormatted(R.string.np__string_service_opponent_profile_button_cancel_outgoing_add_buddy_key));
			button.setColor(getResources().getColor(R.color.np__white));
			button.setTextColor(getResources().getColor(R.color.np__black));
			button.setOnClickListener(new CancelBuddyRequestClickListener(OpponentProfileFragment.this, button));
		} else {
			styleAddBuddyButton(button);
		}
	}

	/**
	 * Resets the button to add-buddy: light blue with white text and a listener that sends a buddy
	 * request. It does not touch buddyStatus, so callers that remove a buddy reset the field
	 * themselves.
	 */
	void styleAddBuddyButton(final NPButton button) {
		button.setText(StringLookup.getFormatted(R.string.np__string_service_oponent_profile_button_add_buddy_key));
		button.setColor(getResources().getColor(R.color.np__palette_light_blue));
		button.setTextColor(getResources().getColor(R.color.np__white));
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The event records as a string whether the session was valid at the moment of the
				// tap.
				Analytics.logEvent("NPA_OPPONENT_ADD_BUDDY_PRESSED", "isSignedIn", String.valueOf(Backend.getInstance().getFacade().isSessionValid()));
				if (Backend.getInstance().getFacade().isSessionValid()) {
					// A progress indicator covers the request, and hideProgress runs first in the
					// callback on both success and failure.
					showProgress(R.string.np__string_service_status_loading_label_key);
					BuddyService.getInstance().requestBuddy(getDetails().userId, new ResultCallback() {

						@Override
						public void onComplete(boolean success) {
							hideProgress();
							if (success) {
								// Incoming becomes APPROVED and UNAVAILABLE becomes outgoing
								// pending. Other statuses stay as they are. The button switches to
								// unbuddy when APPROVED, otherwise to cancel-request.
								if (buddyStatus == BuddyStatus.PENDING_INCOMING_REQUEST) {
									buddyStatus = BuddyStatus.APPROVED;
								} else if (buddyStatus == BuddyStatus.UNAVAILABLE) {
									buddyStatus = BuddyStatus.PENDING_OUTGOING_REQUEST;
								}
								styleButtonForStatus(button);

								// Show a toast to notify the user
								Task.call(new Callable<Void>() {

									@Override
									public Void call() throws Exception {
										ToastHelper.showToast(getActivity(), ToastType.BUDDIES, StringLookup.getFormatted(R.string.np__string_service_oponent_profile_button_add_buddy_notification_title_key),
												StringLookup.getFormatted(R.string.np__string_service_oponent_profile_button_add_buddy_notification_text_key));
										return null;
									}
								}, Task.UI_THREAD_EXECUTOR);
							} else {
								// On failure buddyStatus and the button stay unchanged, so the
								// user can tap again.
								showOkMessage(R.string.np__string_service_oponent_profile_status_failed_to_add_buddy_label_key);
							}
						}
					});
				} else {
					// Signed-out path: after a CONFIRMED sign-up it repeats the same request,
					// status change, restyle and toast as the signed-in path; any other result
					// does nothing.
					RegistrationLauncher.openSignUp(Origin.ADD_BUDDY, OpponentProfileFragment.this, new RegistrationLauncher.ResultCallback() {

						@Override
						public void onResult(int which) {
							if (which == ConfirmResults.CONFIRMED) {
								showProgress(R.string.np__string_service_status_loading_label_key);
								BuddyService.getInstance().requestBuddy(getDetails().userId, new ResultCallback() {

									@Override
									public void onComplete(boolean success) {
										hideProgress();
										if (success) {
											if (buddyStatus == BuddyStatus.PENDING_INCOMING_REQUEST) {
												buddyStatus = BuddyStatus.APPROVED;
											} else if (buddyStatus == BuddyStatus.UNAVAILABLE) {
												buddyStatus = BuddyStatus.PENDING_OUTGOING_REQUEST;
											}
											styleButtonForStatus(button);

											// Show a toast to notify the user
											Task.call(new Callable<Void>() {

												@Override
												public Void call() throws Exception {
													ToastHelper.showToast(getActivity(), ToastType.BUDDIES, StringLookup.getFormatted(R.string.np__string_service_oponent_profile_button_add_buddy_notification_title_key),
															StringLookup.getFormatted(R.string.np__string_service_oponent_profile_button_add_buddy_notification_text_key));
													return null;
												}
											}, Task.UI_THREAD_EXECUTOR);
										} else {
											showOkMessage(R.string.np__string_service_oponent_profile_status_failed_to_add_buddy_label_key);
										}
									}
								});
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Static, so the fragment and the button to restyle are held explicitly. The confirm step is
	 * delegated to the top-level RemoveBuddyClickListener.
	 */
	static final class CancelBuddyRequestClickListener implements View.OnClickListener {

		/**
		 * The fragment whose dialog helpers show the confirm step, and the button it restyles.
		 */
		final OpponentProfileFragment owner;
		final NPButton button;

		CancelBuddyRequestClickListener(final OpponentProfileFragment owner, final NPButton button) {
			this.owner = owner;
			this.button = button;
		}

		@Override
		public void onClick(View v) {
			// Shows a confirm dialog with the cancel-request message, action and cancel labels;
			// choosing cancel has no listener, so nothing is logged or changed.
			owner.showDialogWithButtons(0, R.string.np__string_service_opponent_profile_cancel_outgoing_add_buddy_request_alert_message_key,
					R.string.np__string_service_opponent_profile_cancel_outgoing_add_buddy_request_alert_action_key, R.string.np__string_service_general_button_cancel_key,
					new com.pelverix.android.ui.profile.RemoveBuddyClickListener(this), null);
		}
	}

	/**
	 * Handles taps on the unbuddy button. Nothing is removed here; it asks for confirmation and
	 * keeps owner and button for RemoveBuddyConfirmListener to use.
	 */
	static final class RemoveBuddyClickListener implements View.OnClickListener {

		final OpponentProfileFragment owner;
		final NPButton button;

		RemoveBuddyClickListener(OpponentProfileFragment owner, NPButton button) {
			this.owner = owner;
			this.button = button;
		}

		@Override
		public void onClick(View v) {
			Analytics.logEvent("NPA_OPPONENT_REMOVE_BUDDY_PRESSED");
			// Both events are logged on every tap: the press itself and the alert about to be
			// shown.
			Analytics.logEvent("NPA_OPPONENT_ABOUT_TO_UNBUDDY_ALERT_DISPLAYED");
			owner.showDialogWithButtons(0, R.string.np__string_service_opponent_profile_remove_buddy_alert_message_key, R.string.np__string_service_opponent_profile_remove_buddy_alert_action_key,
					R.string.np__string_service_general_button_cancel_key, new RemoveBuddyConfirmListener(this), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Cancelling only logs; buddyStatus and the button are left as they
							// were.
							Analytics.logEvent("NPA_OPPONENT_ABOUT_TO_UNBUDDY_ALERT_CANCELLED");
						}
					});
		}
	}

	@Override
	protected int getBuddyCount() {
		// Taken from the opponent's user details, not counted locally.
		return getDetails().buddiesCount;
	}

	@Override
	protected FeedStream createDataSource() {
		// The profile feed stream is built for this opponent's user id.
		return new UrlFeedStream(getDetails().userId);
	}

	@Override
	protected String getProfileTitle() {
		return StringLookup.getFormatted(R.string.np__string_service_oponent_profile_title_key);
	}

	@Override
	protected String getBuddiesLabel() {
		return StringLookup.getFormatted(R.string.np__string_service_oponent_profile_button_buddies_key);
	}

	@Override
	protected String getGamesLabel() {
		return StringLookup.getFormatted(R.string.np__string_service_oponent_profile_button_games_key);
	}

	@Override
	protected String getStreamTitle() {
		// Fills the USER_NAME placeholder of the stream title with the opponent's name;
		// getGamesTitle does the same for the games title.
		return StringLookup.replacePlaceholder(StringLookup.getFormatted(R.string.np__string_service_oponent_profile_label_stream_key), StringLookup.NetworkName.USER_NAME, getDetails().name);
	}

	@Override
	protected void onPictureClicked() {
		// Intentionally empty.
	}

	@Override
	protected String getDisplayEvent() {
		return "NPA_OPPONENT_DISPLAYED";
	}

	@Override
	protected String getCancelEvent() {
		return "NPA_OPPONENT_CANCELLED";
	}

	@Override
	protected void onBuddiesPressed() {
		// As with add-buddy, the sign-in state at tap time is sent as a string parameter.
		Analytics.logEvent("NPA_OPPONENT_BUDDIES_PRESSED", "isSignedIn", String.valueOf(Backend.getInstance().getFacade().isSessionValid()));
	}

	@Override
	protected void onGamesPressed() {
		Analytics.logEvent("NPA_OPPONENT_GAMES_PRESSED", "isSignedIn", String.valueOf(Backend.getInstance().getFacade().isSessionValid()));
	}

	@Override
	protected String getImageEvent() {
		return "NPA_OPPONENT_PROFILE_IMAGE_TAPPED";
	}

	@Override
	protected String getGamesTitle() {
		return StringLookup.replacePlaceholder(StringLookup.getFormatted(R.string.np__string_service_opponent_games_title_label_key), StringLookup.NetworkName.USER_NAME, getDetails().name);
	}

	@Override
	protected UserGamesDialog createGamesDialog() {
		// The games dialog for an opponent is a UserGamesFragment, which logs opponent-specific
		// games events.
		return new UserGamesFragment();
	}

	@Override
	protected void setNativeAds(ArrayList<NPNativeAdItem> nativeAds, ArrayList<NPNativeAdItem> installedGames) {
		super.setNativeAds(nativeAds, installedGames);

		// Challenge button
		challengeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_OPPONENT_CHALLENGE_PRESSED");
				// The ad lists are read at tap time through getInstalledGames and getNativeAds,
				// not from this method's parameters. Challenge counts as available once any
				// installed game offers a CREATE_MATCH button action; an empty installed list
				// leaves it unavailable.
				boolean challengeNotAvailable = true;
				final ArrayList<NPNativeAdItem> installedGames = getInstalledGames();
				final ArrayList<NPNativeAdItem> nativeAds = getNativeAds();
				// Check if we have a game that we can challenge
				Iterator<NPNativeAdItem> iterator = installedGames.iterator();
				while (iterator.hasNext()) {
					final NPNativeAdItem game = iterator.next();
					for (final NPAdsButtonActionItem item : game.getButtonActionItems()) {
						if (item.getActionType().equals(NPNativeAdsGameActionType.CREATE_MATCH)) {
							// We have a game that we can challenge
							challengeNotAvailable = false;
							break;
						}
					}
				}
				// Example: if the installed games offer only other actions, or there are none, the
				// user games dialog opens with the USER_CHALLENGE context and a title naming the
				// opponent. If a CREATE_MATCH game exists and the session is valid, quick play
				// launches with a one-entry list holding this user's id.
				if (challengeNotAvailable) {
					// No installed game can create a match, show user games dialog
					final UserGamesFragment usersGamesDialog = new UserGamesFragment();
					final String userId = getDetails().userId;
					final String userName = getDetails().name;
					usersGamesDialog.setParams(nativeAds, installedGames, userId, NPAdClickContext.USER_CHALLENGE, false,
							StringLookup.replacePlaceholder(StringLookup.getFormatted(R.string.np__string_service_opponent_games_challenge_title_label_key), StringLookup.NetworkName.USER_NAME, userName));
					openChildDialog(usersGamesDialog, "UserGames");
				} else {
					if (Backend.getInstance().getFacade().isSessionValid()) {
						final ArrayList<String> userIds = new ArrayList<String>();
						userIds.add(getDetails().userId);
						QuickPlayLauncher.launch(OpponentProfileFragment.this, userIds);
					} else {
						// Signed out, quick play launches only after a CONFIRMED sign-up; any
						// other result does nothing.
						RegistrationLauncher.openSignUp(Origin.CHALLENGE_BUDDY, OpponentProfileFragment.this, new RegistrationLauncher.ResultCallback() {

							@Override
							public void onResult(int which) {
								if (which == ConfirmResults.CONFIRMED) {
									final ArrayList<String> userIds = new ArrayList<String>();
									userIds.add(getDetails().userId);
									QuickPlayLauncher.launch(OpponentProfileFragment.this, userIds);
								}
							}
						});
					}
				}
			}
		});
	}
}
