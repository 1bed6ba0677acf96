/*
 * Turns app actions into calls to named web service paths, each built as a parameter map and
 * handed to one private sendRequest. A single instance is created by init and reached through
 * getInstance; it keeps the web connector, the backend thread handler and the credentials source
 * for its lifetime. sendRequest returns a CancellableRequest at once and posts the real connector
 * call to the backend thread, where the current session is read and the request handle is attached
 * to the cancellable. Results reach the caller's WebServiceCallback as onSuccess with a
 * WebResponse, or as onFailure with the exception, its display message and its error code.
 */
package com.pelverix.android.network;

import android.text.TextUtils;

import com.pelverix.android.ads.Ad;
import com.pelverix.android.ads.NPAdClickContext;
import com.pelverix.android.common.BuildInfo;
import com.pelverix.android.common.DeviceInfo;
import com.pelverix.android.common.text.DateFormatter;
import com.pelverix.android.feed.FeedRequest;
import com.pelverix.android.feed.FetchWindow;
import com.pelverix.android.leaderboard.LeaderboardCache;
import com.pelverix.android.open.NPAssert;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.BackendThreads;
import com.pelverix.android.session.CancellableRequest;
import com.pelverix.android.session.WebConnector;
import com.pelverix.android.session.WebException;
import com.pelverix.android.session.WebRequest;
import com.pelverix.android.b.api.RequestHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Nextpeer web service client */
public final class WebServiceClient {

	/** The web connector */
	private final WebConnector connector;

	/** The handler */
	private final BackendThreads handler;

	/** The credentials provider */
	private final RequestHandler credentials;

	/** The single allowed instance */
	private static WebServiceClient instance = null;

	/**
	 * Initialize a new instance if it wasn't already initialized
	 *
	 * @param connector
	 *            the web connector
	 * @param handler
	 *            the backend thread handler
	 * @param credentials
	 *            the main credentials source for the service
	 */
	public static void init(final WebConnector connector,
			final BackendThreads handler,
			final RequestHandler credentials) {
		// Only the first call creates the instance; later calls return without effect, so the
		// connector, handler and credentials passed first stay in use.
		if (WebServiceClient.instance != null) {
			return;
		}
		WebServiceClient.instance = new WebServiceClient(connector, handler,
				credentials);
	}

	/**
	 * Gets the single allowed instance
	 *
	 * @return the single allowed instance (or null if not initialized)
	 */
	public static WebServiceClient getInstance() {
		if (WebServiceClient.instance == null) {
			// The error is logged but null is still returned, so callers must check the result
			// before calling into it.
			NPLog.sendErrorToConsoleInAnyCase(new StringBuilder("Tried to access ")
					.append(WebServiceClient.class.getSimpleName())
					.append(" without initialize it first").toString());
		}
		return WebServiceClient.instance;
	}

	public Map<String, Map<String, Object>> getRequestParameters()
	{
		// Must run on the backend thread; the assertion reports a call from any other thread.
		NPAssert.isTrue(handler.isOnBackgroundThread(), "cannot extract request parameters on non backend thread");
		// A null parameter map asks the connector for only the common payload built around the
		// current session.
		final Map<String, Map<String, Object>> payload = connector.buildPayload(null, credentials.getSession());
		// Only the outer map is copied; the inner maps are the ones the connector built.
		return new HashMap<String, Map<String, Object>>(payload);
	}

	/**
	 * Constructor
	 *
	 * @param connector
	 *            the web connector
	 * @param handler
	 *            the backend thread handler
	 * @param credentials
	 *            the main credentials source for the service (non-null)
	 */
	private WebServiceClient(final WebConnector connector,
			final BackendThreads handler,
			final RequestHandler credentials) {
		// Each dependency is checked here, so a missing one is reported when the instance is built
		// rather than at the first request.
		NPAssert.isNotNull(connector, "service can't run without a connector");
		NPAssert.isNotNull(handler, "service can't run without a handler");
		NPAssert.isNotNull(credentials, "service can't run without a credentials provider");

		this.connector = connector;
		this.handler = handler;
		this.credentials = credentials;
	}

	public CancellableRequest getSettings(
			final WebServiceCallback callback) {
		// No parameters and no file are sent; the path and the session added in sendRequest are
		// all the request carries.
		return this.sendRequest("user/settings", null, null, null, callback);
	}

	public CancellableRequest searchUsers(final String query, final WebServiceCallback callback) {
		// The query is put as given, even when null or empty.
		final Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("query", query);
		return sendRequest("user/search", null, null, parameters, callback);
	}

	public void flagUser(final String userId, final int reason, final WebServiceCallback callback) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("flagUserId", userId);
		parameters.put("flagReason", reason);
		// The handle from sendRequest is dropped, so this call, like every other void method here,
		// cannot be cancelled by its caller.
		sendRequest("user/flag", null, null, parameters, callback);
	}

	public CancellableRequest connectToRoom(final Integer originTournamentId, final WebServiceCallback callback) {
		// A null tournament id is reported by the assertion before any parameters are built.
		NPAssert.isNotNull(originTournamentId, "Cant connect to room without tournament key");
		final Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("tournamentId", originTournamentId);
		return sendRequest("multiplayer/connect", null, null, parameters, callback);
	}

	public CancellableRequest connectToMatch(final Integer originTournamentId, final Integer matchId, final WebServiceCallback callback) {
		NPAssert.isNotNull(originTournamentId, "In order to connect to match tournament key is needed");
		final Map<String, Object> parameters = new HashMap<String, Object>();
		// Same path as connectToRoom; the extra matchId entry, put even when null, is what sets
		// the two requests apart.
		parameters.put("matchId", matchId);
		parameters.put("tournamentId", originTournamentId);
		return sendRequest("multiplayer/connect", null, null, parameters, callback);
	}

	public void listAvatars(final WebServiceCallback callback) {
		sendRequest("user/list-avatars", null, null, null, callback);
	}

	public void updateUser(final String name, final String motto, final Date birthday,
			final int gender, final String city, final String countryCode, final File customAvatar, final String avatarId, final WebServiceCallback callback) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("name", name);
		parameters.put("motto", motto);
		// The birthday is sent only when given, as text from DateFormatter, while name, motto and
		// countryCode are put as they are, even when null.
		if (birthday != null) {
			parameters.put("birthday", DateFormatter.format(birthday));
		}
		parameters.put("gender", gender);
		// If the city is empty then set it as empty string
		if (TextUtils.isEmpty(city)) {
			parameters.put("city", "");
		} else {
			parameters.put("city", city);
		}
		parameters.put("countryCode", countryCode);

		// Without a non-empty avatar id the key is left out altogether rather than sent blank.
		if (!TextUtils.isEmpty(avatarId)) {
			parameters.put("nextpeerAvatarId", avatarId);
		}

		// With a custom avatar file the request becomes an upload with the file under the part
		// name "customAvatar"; otherwise it carries parameters only.
		if (customAvatar != null) {
			sendRequest("user/update", customAvatar, "customAvatar", parameters, callback);
		} else {
			sendRequest("user/update", null, null, parameters, callback);
		}
	}
	public CancellableRequest getMe(
			final WebServiceCallback callback) {
		return sendRequest("user/me", null, null, null, callback);
	}

	public void queryUser(final String userId, final WebServiceCallback callback) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("queryUserId", userId);
		sendRequest("user/query", null, null, parameters, callback);
	}

	public CancellableRequest fetchStream(final FeedRequest request, final FetchWindow window,
			final String startingPosition, final WebServiceCallback callback) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		// Both enum inputs are sent as their getValue results; position is added only when
		// non-empty, so an empty or null startingPosition sends the request with no position at
		// all.
		parameters.put("fetchMode", request.getValue());
		parameters.put("section", window.getValue());
		if (!TextUtils.isEmpty(startingPosition)) {
			parameters.put("position", startingPosition);
		}
		return sendRequest("stream/fetch", null, null, parameters, callback);
	}

	public CancellableRequest fetchMyStream(final FeedRequest request, final FetchWindow window,
			final String startingPosition, final WebServiceCallback callback) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		// Built exactly as in fetchStream; only the path differs.
		parameters.put("fetchMode", request.getValue());
		parameters.put("section", window.getValue());
		if (!TextUtils.isEmpty(startingPosition)) {
			parameters.put("position", startingPosition);
		}
		return sendRequest("stream/me", null, null, parameters, callback);
	}

	public CancellableRequest fetchUserStream(final String queryUserId, final FeedRequest request,
			final FetchWindow window, final String startingPosition,
			final WebServiceCallback callback) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		// Like fetchStream plus the queried user's id, which is put even when null or empty.
		parameters.put("queryUserId", queryUserId);
		parameters.put("fetchMode", request.getValue());
		parameters.put("section", window.getValue());
		if (!TextUtils.isEmpty(startingPosition)) {
			parameters.put("position", startingPosition);
		}
		return sendRequest("stream/user", null, null, parameters, callback);
	}

	public void addStreamPost(final String text, final File screenshot, final WebServiceCallback callback) {
		// parameters stays null when text is empty, so a post with only a screenshot sends no
		// parameter map, and a post with neither sends both file and parameters as null.
		Map<String, Object> parameters = null;
		if (!TextUtils.isEmpty(text)) {
			parameters = new HashMap<String, Object>();
			parameters.put("text", text);
		}
		if (screenshot != null) {
			sendRequest("stream/post/add", screenshot, "screenshot", parameters, callback);
		} else {
			sendRequest("stream/post/add", null, null, parameters, callback);
		}
	}

	public CancellableRequest likePost(final String postId, final boolean like, final WebServiceCallback callback) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		// The boolean goes out as an integer, 1 for true and 0 for false.
		parameters.put("isLiked", like ? 1 : 0);
		parameters.put("postId", postId);
		return sendRequest("stream/post/like", null, null, parameters, callback);
	}

	public CancellableRequest getPost(final String postId, final WebServiceCallback callback) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("postId", postId);
		return sendRequest("stream/post/get", null, null, parameters, callback);
	}

	public void addBuddy(final String buddyId, final WebServiceCallback callback) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		// An empty or null id leaves the map empty but non-null, so the request is still sent,
		// just without buddyUserId.
		if (!TextUtils.isEmpty(buddyId)) {
			parameters.put("buddyUserId", buddyId);
		}
		sendRequest("buddy/add", null, null, parameters, callback);
	}

	public void approveBuddy(final String buddyId, final WebServiceCallback callback) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		// Same rule as in addBuddy: an empty or null id sends an empty map.
		if (!TextUtils.isEmpty(buddyId)) {
			parameters.put("buddyUserId", buddyId);
		}
		sendRequest("buddy/approve", null, null, parameters, callback);
	}

	public void removeBuddy(final String removedBuddyId, final WebServiceCallback callback) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		// Same rule again: an empty or null id leaves buddyUserId out.
		if (!TextUtils.isEmpty(removedBuddyId)) {
			parameters.put("buddyUserId", removedBuddyId);
		}
		sendRequest("buddy/remove", null, null, parameters, callback);
	}

	public void listBuddies(
			final WebServiceCallback callback) {
		sendRequest("buddy/list-buddies", null, null, null, callback);
	}

	public void listBuddiesOfUser(final String userId, final WebServiceCallback callback) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		// An empty or null userId sends the request with no queryUserId.
		if (!TextUtils.isEmpty(userId)) {
			parameters.put("queryUserId", userId);
		}
		sendRequest("buddy/list-buddies-user", null, null, parameters, callback);
	}

	public void listIncomingRequests(
			final WebServiceCallback callback) {
		sendRequest("buddy/list-incoming-requests", null, null, null, callback);
	}

	public void listSentRequests(
			final WebServiceCallback callback) {
		sendRequest("buddy/list-sent-requests", null, null, null, callback);
	}

	public void getClientStrings(final String cacheTime, final String language,
			final WebServiceCallback callback) {
		// Both inputs are logged at debug level before the request is built.
		NPLog.d(new StringBuilder("getClientStrings. cacheTime: ").append(cacheTime).append(", language: ").append(language).toString());
		final Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("cacheTime", cacheTime);
		parameters.put("lang", language);
		sendRequest("misc/get-client-strings", null, null, parameters, callback);
	}

	public CancellableRequest getCities(final String countryCode, final String perfix,
			final WebServiceCallback callback) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		// countryCode and the city prefix are both put as given, even when null.
		parameters.put("countryCode", countryCode);
		parameters.put("cityPrefix", perfix);
		return sendRequest("misc/get-city", null, null, parameters, callback);
	}

	public CancellableRequest fetchLeaderboard(final int tournamentId, final LeaderboardCache.LeaderboardPeriod leaderboardPeriod,
			final LeaderboardCache.LeaderboardRange leaderboardRange, final int amount, final WebServiceCallback callback) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("tournamentId", tournamentId);
		// Period and range are sent as their getValue results; amount is passed through as given.
		parameters.put("timeRange", leaderboardPeriod.getValue());
		parameters.put("section", leaderboardRange.getValue());
		parameters.put("amount", amount);
		return sendRequest("leaderboard/fetch", null, null, parameters, callback);
	}

	public void createMatch(final List<String> invitees, final int tournamentId,
			final Integer objectType, final String objectId,
			final WebServiceCallback callback) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		// The invitee list itself becomes the parameter value and objectType is put even when
		// null, while objectId is left out only when null, so an empty string is still sent.
		parameters.put("invitees", invitees);
		parameters.put("tournamentId", tournamentId);
		parameters.put("objectType", objectType);
		if (objectId != null) {
			parameters.put("objectId", objectId);
		}
		sendRequest("match/create", null, null, parameters, callback);
	}

	public void findRandomMatch(final int tournamentId, final WebServiceCallback callback) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("tournamentId", tournamentId);
		sendRequest("match/random", null, null, parameters, callback);
	}

	public void archiveMatch(final int matchId, final WebServiceCallback callback) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("matchId", matchId);
		sendRequest("match/archive", null, null, parameters, callback);
	}

	public void fetchMatches(
			final WebServiceCallback callback) {
		sendRequest("match/fetch", null, null, null, callback);
	}

	public void logFailedScreenshot(final String openGLVersion, final String openGLVendor, final String openGLRenderer,
			final String openGLExtensions, final String errorMessage, final WebServiceCallback callback) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		final DeviceInfo deviceInfo = DeviceInfo.getInstance();

		String model = deviceInfo.getModel();
		// An empty or null model or OS version is replaced by "[UNKNOWN]", so those keys always
		// carry text; the pixel values and API level are sent as reported.
		if (TextUtils.isEmpty(model)) {
			model = "[UNKNOWN]";
		}
		parameters.put("model", model);

		String osVersion = deviceInfo.getOsVersion();
		if (TextUtils.isEmpty(osVersion)) {
			osVersion = "[UNKNOWN]";
		}
		parameters.put("osVersion", osVersion);

		parameters.put("pixelDensity", deviceInfo.getPixelDensity());
		parameters.put("pixelWidth", deviceInfo.getPixelWidth());
		parameters.put("pixelHeight", deviceInfo.getPixelHeight());

		parameters.put("androidApiLevel", BuildInfo.sdkVersion);

		parameters.put("openGLVersion", openGLVersion);
		parameters.put("openGLVendor", openGLVendor);
		parameters.put("openGLRenderer", openGLRenderer);
		parameters.put("openGLExtensions", openGLExtensions);
		parameters.put("errorMessage", errorMessage);

		sendRequest("log/failed-screenshot", null, null, parameters, callback);
	}

	public void logLaunch(final WebServiceCallback callback) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		// The screen value goes out as the string "0", not as a number.
		parameters.put("screen", "0");
		sendRequest("log/launch-nextpeer", null, null, parameters, callback);
	}

	public void sendAdViews(final List<Ad> ads, final NPAdClickContext clickContext,
			final WebServiceCallback callback) {
		final List<Map<String, Object>> adMaps = new ArrayList<Map<String, Object>>();
		// Each ad becomes its own map of objectType and objectId, kept in list order; an empty ad
		// list still sends an empty "ads" list together with the context.
		for (final Ad ad : ads) {
			final Map<String, Object> map = new HashMap<String, Object>();
			map.put("objectType", ad.getObjectType());
			map.put("objectId", ad.getObjectId());
			adMaps.add(map);
		}

		final Map<String, Object> post = new HashMap<String, Object>();
		post.put("ads", adMaps);
		post.put("context", clickContext.getValue());

		sendRequest("ads/view", null, null, post, callback);
	}

	public void getAdInstallDetails(final int objectType, final String objectId, final NPAdClickContext clickContext,
			final WebServiceCallback callback) {
		final Map<String, Object> post = new HashMap<String, Object>();
		post.put("objectType", objectType);
		post.put("objectId", objectId);
		// The click context is sent as its getValue result, next to the raw object type and id.
		post.put("context", clickContext.getValue());

		sendRequest("ads/get-install-details", null, null, post, callback);
	}

	public void fetchNativeAds(
			final WebServiceCallback callback) {
		sendRequest("ads/native/fetch", null, null, null, callback);
	}

	public CancellableRequest getAdProfile(final String queryUserId, final WebServiceCallback callback) {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("queryUserId", queryUserId);
		return sendRequest("ads/profile/fetch", null, null, map, callback);
	}

	/**
	 * Sends a request to Nextpeer web services from the backend thread
	 *
	 * @param url
	 *            the request path
	 * @param file
	 *            the file to upload, can be null
	 * @param filePartName
	 *            the part name of the uploaded file, can be null
	 * @param parameters
	 *            the request parameters, can be null
	 * @param callback
	 *            the request callback
	 * @return the request handle
	 */
	private CancellableRequest sendRequest(final String url, final File file, final String filePartName, final Map<String, Object> parameters,
			final WebServiceCallback callback) {
		// The wrapper hands connector results on to the caller's callback.
		final CancellableRequest cancellable = new CancellableRequest(this.handler,
				new WebConnector.ResponseCallback() {
					@Override
					public void onSuccess(final WebResponse webResponse) {

						// The parsed response is handed to the caller's callback unchanged.
						callback.onSuccess(webResponse);

					}

					// The exception is passed together with its display message and error code, so
					// the caller gets all three in one onFailure call.
					@Override
					public void onError(final WebException exception) {
						// Send complete error message to callback
						callback.onFailure(exception, exception.getNextpeerDisplayMessage(),
								exception.getErrorCode());
					}
				});
		// The connector call runs later on the backend thread, so this method returns before the
		// request has been sent.
		this.handler.postBackground(new Runnable() {
			@Override
			public void run() {
				// The callback is taken from the cancellable rather than built here, so results
				// pass through the wrapper created above; the session is read at run time on the
				// backend thread, and setRequest links the handle only after post returns.
				final WebConnector.ResponseCallback internalCallback = cancellable.getCallback();

				// Send the request
				final WebRequest.RequestHandle requestHandle = WebServiceClient.this.connector.post(
						url, file, filePartName, parameters,
						WebServiceClient.this.credentials.getSession(),
						internalCallback);

				// Connect the request to cancellable request
				cancellable.setRequest(requestHandle);
			}
		});

		// Returned at once; its request handle is set only later, after the posted task has run.
		return cancellable;
	}
}
