/*
 * Keeps one process-wide cached copy of the signed-in user's settings from the web service and
 * coordinates the requests that refresh it. loadSettings and fetchProfile start a tracked request,
 * recorded in pendingRequest alongside a state value, while callers that arrive during a fetch are
 * queued in pendingCallbacks. completeFetch drains that queue, resets the state to IDLE and posts
 * the profile and user-ready events on success. updateProfile and fetchOpponentDetails issue their
 * own untracked requests and report through their own callbacks. init must run before getInstance
 * returns a non-null instance.
 */
package com.pelverix.android.session2;

import com.pelverix.android.events.CloseReasons;
import com.pelverix.android.events.PlayerProfileEvent;
import com.pelverix.android.events.UserReadyEvent;
import com.pelverix.android.network.ResponseParseException;
import com.pelverix.android.network.WebResponse;
import com.pelverix.android.network.WebServiceCallback;
import com.pelverix.android.network.WebServiceClient;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.CancellableRequest;
import com.pelverix.android.session2.UserSettings.UserDetails;
import com.pelverix.android.ui.registration.AvatarChoice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public final class UserManager {
	
	/**
	 * Queued by loadSettings and told once, by completeFetch, whether the next tracked fetch to
	 * finish succeeded; a forced reload cancels the running request but keeps the queue, so
	 * earlier callers stay queued for the new fetch.
	 */
	public interface SettingsCallback {
		
		void onSuccess();
		
		void onFailure();
		
	}
	
	/**
	 * Receives the outcome of fetchOpponentDetails: the parsed details, or an error for both a
	 * transport failure and a response that cannot be parsed.
	 */
	public interface OpponentCallback {
		
		void onOpponentLoaded(UserDetails opponent);
		
		void onOpponentError();
	}
	
	/**
	 * Used only by updateProfile; onProfileLoaded gets the caller's own details object with
	 * imageUrl already resolved.
	 */
	public interface ProfileCallback {
		
		void onProfileLoaded(UserDetails profile);
		
		void onProfileError();
	}
	
	private UserManager() {

		// On sign-out the pending request is cancelled and the cached settings are dropped, so the
		// next loadSettings fetches again. EventBus calls onEvent only on a public class.
		EventBus.getDefault().register(this);
	}

	public final void onEvent(CloseReasons sessionClosed) {
		// Only SignOut clears the cache; other close reasons leave the cached settings and any
		// running fetch untouched.
		if (sessionClosed.getReason().equals(CloseReasons.CloseReason.SignOut)) {
			synchronized (UserManager.this) {
				if (pendingRequest != null) {
					pendingRequest.cancel();
					pendingRequest = null;
				}
			}

			state = ServiceState.IDLE;
			settings = null;
		}
		// onResult is called for every close reason, not only sign-out.
		sessionClosed.getCallback().onResult();
	}
	
	/**
	 * Ensures there is an up to date session in place
	 * @param force Set to true to make sure we are fetching up to date information
	 * @param callback Optional callback
	 */
	public final void loadSettings(boolean force, SettingsCallback callback) {
		
		// State, pendingRequest and the queue are checked and changed under one lock, so two
		// threads cannot both see IDLE and start two fetches.
		synchronized (this) {
			// Forcing drops any running request and resets the state, so the IDLE check below
			// always lets a new settings fetch start.
			if (force) {
				if (pendingRequest != null) {
					pendingRequest.cancel();
					pendingRequest = null;
				}

				state = ServiceState.IDLE;
			}
			
			// A settings or profile fetch is already running, so the caller waits for its result;
			// for example two non-forced calls during startup cause one request, and both
			// callbacks fire from completeFetch.
			if (state != ServiceState.IDLE) {
				addCallback(callback);
				return;
			}
			if (force || settings == null) {
				addCallback(callback);
				fetchSettings();
				return;
			}
		}
		// Cache hit: answered at once on the calling thread, outside the lock, posting
		// UserReadyEvent but not PlayerProfileEvent, unlike completeFetch.
		NPLog.d("Fetching user settings - not forced and have local copy, not fetching");
		EventBus.getDefault().post(new UserReadyEvent());
		if (callback != null) {
			callback.onSuccess();
		}
	}

	/**
	 * Refreshes only userDetails through getMe when settings are cached and no settings fetch was
	 * running; otherwise it falls back to a full settings fetch. Any running request is cancelled
	 * first.
	 */
	public final void fetchProfile() {
		synchronized (this) {
			if (pendingRequest != null) {
				pendingRequest.cancel();
				pendingRequest = null;
			}

			addCallback(null);
			// The state is still FETCHING_SETTINGS when the cancel above just dropped a settings
			// fetch, so that fetch is restarted rather than lost.
			if (state == ServiceState.FETCHING_SETTINGS || settings == null) {
				fetchSettings();
			} else {
				NPLog.d("Fetching user profile");
				state = ServiceState.FETCHING_PROFILE;
				// Stored so that sign-out, a forced load or the next fetchProfile can cancel it.
				pendingRequest = WebServiceClient.getInstance().getMe(new WebServiceCallback() {
					@Override
					public void onSuccess(WebResponse response) {
						// Cleared before completeFetch so later cancels never target a request
						// that already finished.
						pendingRequest = null;
						
						try {
							UserDetails profile = response.getObject("userDetails").getAs(UserDetails.class);
							NPLog.d("User profile fetched successfully");
							// Replaces only userDetails; the other sections stay as the last
							// settings fetch left them.
							settings.userDetails = profile;
							completeFetch(true);
						} catch (ResponseParseException e) {
							NPLog.e("Failed to parse user profile: " + e.getMessage());
							completeFetch(false);
						}
					}
					
					@Override
					public void onFailure(Throwable error, String content, Integer statusCode) {
						pendingRequest = null;
						NPLog.e("Failed to fetch user profile: " + error);
						completeFetch(false);
					}
				});
			}
		}
	}

	/**
	 * Sends the edited fields plus either an uploaded image file or a chosen avatar, then rebuilds
	 * imageUrl locally and stores info in the cache. It bypasses the tracked state, so it is
	 * neither queued nor cancelled on sign-out.
	 */
	public final void updateProfile(final UserDetails info, final File imageFile, final AvatarChoice avatar, final ProfileCallback callback) {
		NPLog.d("Updating user profile");
		final String oldImageUrl;
		{
			String url = null;
			UserSettings settings;
			if (null != (settings = getSettings()) && settings.userDetails != null) {
				url = settings.userDetails.imageUrl;
			}
			oldImageUrl = url;
		}
		final String avatarId = (avatar == null) ? null : avatar.getAvatarId();
		WebServiceClient.getInstance().updateUser(info.name, info.motto, info.birthday, info.gender, info.city, info.countryCode, imageFile, avatarId, new WebServiceCallback() {
			@Override public void onSuccess(WebResponse response) {
				NPLog.d("User profile updated successfully");
				// imageUrl is not among the values sent, so it is rebuilt here. An avatar wins and
				// its known URL is used; for a file, the server's imageUrl from the response is
				// taken, falling back to the old URL; with neither, the old URL is kept.
				if (avatar == null && imageFile == null) {
					info.imageUrl = oldImageUrl;
				} else {
					if (avatar != null) {
						info.imageUrl = avatar.getImageUrl();
					} else if (imageFile != null && response != null) {
						info.imageUrl = response.getString("imageUrl", oldImageUrl);
					} else {
						info.imageUrl = oldImageUrl;
					}
				}
				// Stores the caller's object itself, not a copy, so later changes the caller makes
				// to info also show in the cache.
				if (settings != null) {
					settings.userDetails = info;
				}
				if (info.getSyncNetworkName() != null) {
					info.clearSyncNetworkName();
				}
				if (callback != null) {
					callback.onProfileLoaded(info);
				}

				// Only the profile event is posted here, not UserReadyEvent.
				EventBus.getDefault().post(new PlayerProfileEvent());
			}

			@Override public void onFailure(Throwable error, String content, Integer statusCode) {
				NPLog.e("User profile update failed");
				if (callback != null) {
					callback.onProfileError();
				}
			}
		});
	}

	/**
	 * Returns user profile
	 * @return
	 * User profile instance or null if not fetched yet
	 */
	public final UserSettings getSettings() {
		
		// The checks only log; the cached value, possibly stale or null, is returned in every
		// case.
		if (state != ServiceState.IDLE) {
			NPLog.w("Get user profile while service is in progress, data might be not up to date.");
		}
		
		if (settings == null) {
			NPLog.e("Get user profile while there is no profile.");
		}
		
		return settings;
	}

	/**
	 * Independent of the cache and the state; the opponent id is passed through as given, and
	 * callback may be null.
	 */
	public final void fetchOpponentDetails(String opponentId, final OpponentCallback callback) {
		NPLog.d("Fetching details for opponent " + opponentId);
		
		WebServiceClient.getInstance().queryUser(opponentId, new WebServiceCallback() {
			
			@Override
			public void onSuccess(WebResponse response) {
				try {
					UserDetails user = response.getObject("userDetails").getAs(UserDetails.class);
					NPLog.d("Opponent details fetched successfully");
					if (callback != null) {
						callback.onOpponentLoaded(user);
					}
				} catch (ResponseParseException e) {
					NPLog.e("Failed to parse opponent profile: " + e.getMessage());
					if (callback != null) {
						callback.onOpponentError();
					}
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content, Integer statusCode) {
				NPLog.e("Failed to fetch opponent details: " + error);
				if (callback != null) {
					callback.onOpponentError();
				}
			}
		});
	}
	
	/**
	 * Callers hold the lock. Setting FETCHING_SETTINGS before the request makes concurrent
	 * loadSettings calls queue, and makes fetchProfile restart this fetch if it cancels it.
	 */
	private void fetchSettings() {
		
		NPLog.d("Fetching user settings");
		state = ServiceState.FETCHING_SETTINGS;
		pendingRequest = WebServiceClient.getInstance().getSettings(new WebServiceCallback() {
			@Override
			public void onSuccess(WebResponse response) {
				pendingRequest = null;
				
				try {
					UserSettings session = response.getAs(UserSettings.class);
					NPLog.d("User settings fetched successfully");
					// Replaces the whole cache, userDetails included.
					settings = session;
					completeFetch(true);
				} catch (ResponseParseException e) {
					// On a parse or transport failure the previous cache is kept.
					NPLog.e("Failed to parse user settings: " + e.getMessage());
					completeFetch(false);
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content, Integer statusCode) {
				pendingRequest = null;
				NPLog.e("Failed to fetch user settings: " + error);
				completeFetch(false);
			}
		});
	}
	
	/**
	 * Called under the lock. Null callbacks are ignored, and the list is created lazily;
	 * duplicates are not filtered, so a callback added twice is called twice.
	 */
	private void addCallback(SettingsCallback callback) {
		
		if (callback != null) {
			if (pendingCallbacks == null) {
				pendingCallbacks = new ArrayList<UserManager.SettingsCallback>();
			}
			pendingCallbacks.add(callback);
		}
	}
	
	/**
	 * The queue is swapped out under the lock and the callbacks run after it is released, so a
	 * callback that calls loadSettings again starts with a fresh queue and IDLE state.
	 */
	private void completeFetch(boolean success) {
		
		List<SettingsCallback> callbacks;
		
		synchronized (this) {
			
			callbacks = pendingCallbacks;
			pendingCallbacks = null;
			// Reset on failure too, so a later non-forced loadSettings with no cache fetches again
			// instead of waiting forever.
			state = ServiceState.IDLE;
		}
		
		if (callbacks != null) {
			for (SettingsCallback callback : callbacks) {
				if (success) {
					callback.onSuccess();
				} else {
					callback.onFailure();
				}
			}
		}

		// The profile and user ready events are posted only after a successful settings or profile
		// fetch; the push service binds on the user ready event.
		if (success) {
			EventBus.getDefault().post(new PlayerProfileEvent());
			EventBus.getDefault().post(new UserReadyEvent());
		}
	}
	
	/**
	 * IDLE means no tracked fetch is running; the two fetching values also tell fetchProfile
	 * whether a settings fetch was in progress.
	 */
	private static final class ServiceState {
		public static final int IDLE = 1;
		public static final int FETCHING_SETTINGS = 2;
		public static final int FETCHING_PROFILE = 3;

		private static final int[] states = new int[] {
				IDLE,
				FETCHING_SETTINGS,
				FETCHING_PROFILE
		};
	}
	
	// ///////////////////////////////////////////////////////////////
	// Data members
	// ///////////////////////////////////////////////////////////////
	private int state = ServiceState.IDLE;
	/**
	 * Null until the first successful settings fetch, and null again after sign-out.
	 */
	private UserSettings settings = null;
	
	private CancellableRequest pendingRequest = null;
	/**
	 * Null rather than empty when no callers are waiting.
	 */
	private List<SettingsCallback> pendingCallbacks = null;

	private static UserManager instance = null;

	/**
	 * Repeated calls keep the first instance, so the EventBus registration happens once.
	 */
	public static void init() {
		if (instance != null) {
			return;
		}
		instance = new UserManager();
	}

	/**
	 * Only logs when init has not run, and then returns null.
	 */
	public static UserManager getInstance() {
		if (instance == null) {
			NPLog.sendErrorToConsoleInAnyCase("Tried to access " + UserManager.class.getSimpleName() + " without initialize it first");
		}
		return instance;
	}
}
