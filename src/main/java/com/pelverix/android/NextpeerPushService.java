/*
 * Runs a push client in the background and passes each message it delivers to a registered
 * listener, logging analytics events on the way. Callers start or stop it through the static
 * startService and stopService helpers, which send an intent whose action name onStartCommand maps
 * to Action and handles on a background executor. Settings given at start are stored as JSON in
 * private shared preferences, so a later start without settings (a redelivered intent or a
 * reconnect) reloads them; a stop with shouldClearSettings wipes them. A bound client registers
 * its listener through NPPushServiceBinder, and request or connection failures are counted per
 * request type until either count reaches the configured maximum.
 */
package com.pelverix.android;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import bolts.Task;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.text.ConnectivityUtils;
import com.pelverix.android.common.text.SupportUtils;
import com.pelverix.android.push.JsonParamGenerator;
import com.pelverix.android.push.NullPushServiceListener;
import com.pelverix.android.push.PushClient;
import com.pelverix.android.push.PushManager;
import com.pelverix.android.push.PushSettings;
import com.pelverix.android.push.model.PushMessageType;
import com.pelverix.android.open.NPLog;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@SuppressLint("Registered")
public final class NextpeerPushService extends Service {
	
	// Push Client
	
	private final PushClient.PushListener pushClientListener = new PushClient.PushListener() {
		
		// Parses details into a map of top-level JSON fields and branches on the integer "type": 0
		// is a badge and any other value takes the push path. The fields type, badgeType, push,
		// messageType and message are read without presence checks, so each must exist in the
		// payload. For example, {"type":1,"push":{"messageType":m,"message":"hi"}} logs
		// NPA_PUSH_NOTIFICATION_RECEIVED and the event for m, then passes "hi" to the listener.
		@Override
		public void onPushMessageReceived(String details) {
			NPLog.d("onPushMessageReceived with details: " + details);
			
			// With no listener the message is dropped, a feedback email is sent and the client
			// stops with its stored settings cleared, so a later start without settings finds
			// nothing to load.
			if (listener == null) {
				NPLog.e("Push service has no listener, ignoring message");
				SupportUtils.sendFeedbackEmail(NextpeerPushService.this);
				stopPushService(true);
				return;
			}
			
			Map<String, JsonElement> message = new Gson().fromJson(details, new TypeToken<Map<String, JsonElement>>(){}.getType());
			JsonElement type = message.get("type");
	 		// getByValue turns unknown values into Unsupported rather than null, and the switch
	 		// below sends Unsupported down its default, push-notification branch.
	 		NPPushMessageReceivedType receivedType = NPPushMessageReceivedType.getByValue(type.getAsInt()); 			
			if (receivedType == null) {
				return;
			}
			switch (receivedType) {
				case Badge:	{
					JsonElement badgeType = message.get("badgeType");
					// badgeType 0 to 3 gives Match, Buddies, Messages or More; any other value
					// gives null, and that null is passed to the listener unchanged.
					NPPushServiceBadgeType badge = NPPushServiceBadgeType.valueOf(badgeType.getAsInt());
					listener.onBadgeReceived(badge);
					break;
				}	
				default: {
					Analytics.logEvent("NPA_PUSH_NOTIFICATION_RECEIVED");
					JsonObject pushObject = message.get("push").getAsJsonObject();
					JsonElement messageTypeValue = pushObject.get("messageType");
					PushMessageType messageType = PushMessageType.fromCode(messageTypeValue.getAsInt());
					// This switch only adds a type-specific analytics event; every message type,
					// listed or not, still reaches the listener below.
					switch (messageType) {
						case BUDDY_REQUEST:
							Analytics.logEvent("NPA_PUSH_NOTIFICATION_RECEIVED_BUDDY_REQUEST");
							break;
						case BUDDY_REQUEST_APPROVED:
							Analytics.logEvent("NPA_PUSH_NOTIFICATION_RECEIVED_BUDDY_REQUEST_APPROVED");
							break;
						case CHALLENGE_INVITE:
							Analytics.logEvent("NPA_PUSH_NOTIFICATION_RECEIVED_CHALLENGE_INVITE");
							break;
						case CHALLENGE_OVER:
							Analytics.logEvent("NPA_PUSH_NOTIFICATION_RECEIVED_CHALLENGE_OVER");
							break;
						case TEST_DEVICE_TOKEN:
							Analytics.logEvent("NPA_PUSH_NOTIFICATION_RECEIVED_TEST_DEVICE_TOKEN");
							break;
						default:
							break;
					}
					JsonElement messageValue = pushObject.get("message");
					String notificationMessage = messageValue.getAsString();
					listener.onPushRecieved(NextpeerPushService.this, messageType, notificationMessage);
					break;
				}
			}
		}

		@Override
		public void onAuthorizationFailed() {
			NPLog.e("Push service authorization failed");
			
			// Wiping the stored settings means that a later start with no explicit settings
			// returns early instead of reusing them.
			preferences.edit().clear().apply();
			
			stopPushService(true); 
		}

		@Override
		public void onRequestFailed(PushClient.ErrorType errorType, PushClient.RequestType type) {
			NPLog.e("Push service request failed, error type - " + errorType.name());
			
			// Failures are counted separately per request type, and each count is checked against
			// the same maximum. With a maximum of 3, two GAME and two USER failures do not stop
			// the client, but a third GAME failure does. The counts are reset only in
			// startPushService.
			if (type.equals(PushClient.RequestType.GAME)) {
				gameErrorCount += 1;
			} else if (type.equals(PushClient.RequestType.USER)) {
				userErrorCount += 1;
			}
			
			if (gameErrorCount >= settings.getMaxErrorCount() || 
				userErrorCount >= settings.getMaxErrorCount()) {
				stopPushService(true);
			}
		}

		@Override
		public void onConnectionFailed(PushClient.RequestType type) {
			NPLog.e("Push service connection failed");
			
			if (type.equals(PushClient.RequestType.GAME)) {
				gameErrorCount += 1;
			} else if (type.equals(PushClient.RequestType.USER)) {
				userErrorCount += 1;
			}

			boolean reachedMaxErrorCount = ((gameErrorCount >= settings.getMaxErrorCount()) || (userErrorCount >= settings.getMaxErrorCount()));
			// The client is torn down when the device is offline or either count has reached the
			// maximum. If it is online and the limit is reached, the loop below is skipped and the
			// client restarts at once with fresh counts.
			if (!ConnectivityUtils.isOnline(NextpeerPushService.this) || reachedMaxErrorCount) {
				// Passing false keeps the stored settings so that startPushService(null) below can
				// reload them.
				stopPushService(false); // Stop the push client, meanwhile poll for connection before restarting it
				// Wait until there is an internet connection, then re-create the push client
				while (!ConnectivityUtils.isOnline(NextpeerPushService.this)) {
					try {
						Thread.sleep(TimeUnit.SECONDS.toMillis(settings.getRetryDelaySeconds()));
					} catch (InterruptedException e) {
						NPLog.e("onConnectionFailed - interrupted during thread sleep while polling connection state");
					}
				}
				startPushService(null); // we have internet connection again, re-create the client
			}
		}
		
	};
	
	// Binding
	
	public class NPPushServiceBinder extends Binder {
		
		/**
		 * Replaces any earlier listener, so the most recent registration wins.
		 */
		public void registerPushServiceListener(PushServiceListener listener) {
			NextpeerPushService.this.listener = listener;
		}
	}
	
	// Listener
	
	public interface PushServiceListener {
		public void onBadgeReceived(NPPushServiceBadgeType badleType);
		public void onPushRecieved(Context context, PushMessageType messageType, String message);
	}
	
	public enum NPPushServiceBadgeType {
		@SerializedName("0") Match,
		@SerializedName("1") Buddies,
		@SerializedName("2") Messages,
		@SerializedName("3") More;
		
		/**
		 * Returns null for any value outside 0 to 3; the SerializedName strings let Gson map the
		 * same numbers when it parses the enum.
		 */
		public static NPPushServiceBadgeType valueOf(int messageType) {
			switch (messageType) {
				case 0:
					return Match;
				case 1:
					return Buddies;
				case 2:
					return Messages;
				case 3:
					return More;
				default:
					return null;
			}
		}
	}
	
	// Types
	
	private enum NPPushMessageReceivedType {
		Badge(0),
		PushNotification(1),
		Unsupported(Integer.MAX_VALUE);
		
		private int value;
		
		private NPPushMessageReceivedType(int value) {
			this.value = value;
		}
		
		public int getType() {
			return value;
		}
		
		/**
		 * Linear search over the constants. A value that matches none falls back to Unsupported,
		 * so this method never returns null.
		 */
		public static NPPushMessageReceivedType getByValue(int typeValue) {
			NPPushMessageReceivedType[] definedTypes = NPPushMessageReceivedType.values();
			for (NPPushMessageReceivedType definedType : definedTypes) {
				if (definedType.getType() == typeValue) {
					return definedType;
				}
			}
			return NPPushMessageReceivedType.Unsupported;
		}
		
	}
	
	private enum Action {
		START,
		STOP,
		UNKNOWN;
		
		/**
		 * A null name gives null, and any name that matches no constant exactly (case included)
		 * gives UNKNOWN.
		 */
		public static Action getByName(String action) {
			if (action == null) {
				return null;
			}
			try {
				return Action.valueOf(action);
			} catch (IllegalArgumentException e) {
				return Action.UNKNOWN;
			}
		}
	}
	
	// Constants
	
	private static final String BUNDLE_KEY_SETTINGS = "BUNDLE_KEY_SETTINGS";
	
	private static final String PREFERENCES = "NP_PUSH_SERVICE_PREFERENCES";
	
	private static final String PREFERENCES_KEY_SETTINGS = "PREFERENCES_KEY_SETTINGS";
	
	// Members
	
	private final IBinder binder = new NPPushServiceBinder();
	
	private SharedPreferences preferences;
	
	/**
	 * Read by the failure handlers for the error limit and retry delay; set only after
	 * startPushService has obtained settings.
	 */
	private PushSettings settings;
	
	/**
	 * Created once, on the first successful start, and reused by later starts.
	 */
	private PushClient pushClient;
	
	private PushServiceListener listener;
	
	/**
	 * Volatile because the failure callbacks update these counts while startPushService resets
	 * them.
	 */
	private volatile int gameErrorCount;
	
	private volatile int userErrorCount;
	
	// Service
	
	public NextpeerPushService() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any command is handled, because every settings load, save and clear goes
		// through this preferences object.
		preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final Action action = Action.getByName(intent.getAction());
		// The work runs on the Bolts background executor, so onStartCommand returns at once;
		// startPushService and stopPushService are synchronized, so overlapping commands run one
		// at a time.
		Task.call(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				switch (action) {
					case START: {
						PushSettings newSettings = null;
						// A START without the extra calls startPushService(null), which falls back
						// to the settings stored in preferences.
						if (intent != null && intent.hasExtra(BUNDLE_KEY_SETTINGS)) {
							newSettings = deserializeSettings(intent.getStringExtra(BUNDLE_KEY_SETTINGS));
						}
						startPushService(newSettings);
						break;
					}						
					case STOP:
						stopPushService(true);
						break;
					default:
						NPLog.i("Starting PushService with no action\n Probably from a crash");
						break;
				}
				return null;
			}
			
		}, Task.BACKGROUND_EXECUTOR);
		
		// If the process is killed, the system restarts the service and redelivers the last
		// intent, so a START that carried settings is replayed.
		return START_REDELIVER_INTENT; // restart the service if stops
	}
	
	// INTERNAL
	
	public static void startService(Context context, PushSettings settings) {
		Intent intent = new Intent(context, NextpeerPushService.class);
		intent.setAction(Action.START.name());
		if (settings != null) {
			// Settings travel as a JSON string extra and are parsed again by deserializeSettings
			// in onStartCommand.
			intent.putExtra(BUNDLE_KEY_SETTINGS, serializeSettings(settings));
		}
		context.startService(intent);		
	}
	
	public static void stopService(Context context) {
		Intent intent = new Intent(context, NextpeerPushService.class);
		intent.setAction(Action.STOP.name());
		// Stopping also goes through startService, so STOP is handled in onStartCommand on the
		// background executor like START.
		context.startService(intent);
	}
	
	/**
	 * Clears the stored settings first when asked. It returns without calling stopSelf when there
	 * is no client or the client is not running, and in that case the service keeps running.
	 */
	private synchronized void stopPushService(boolean shouldClearSettings) {
		NPLog.d("stop push service");
		if (shouldClearSettings) {
			preferences.edit().clear().apply();
		}
		
		if (pushClient == null || 
			!pushClient.isRunning()) {
			return;
		}
		
		pushClient.stop();

		stopSelf();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Messages arriving while unbound become system notifications instead of taking the
		// null-listener stop path.
		listener = new NullPushServiceListener();
		return super.onUnbind(intent);
	}
	
	/**
	 * Explicit settings are stored first; otherwise the stored copy is loaded, and with neither
	 * the method returns. It then creates the client if needed, resets both error counts and
	 * builds a param generator from the stored settings.
	 */
	private synchronized void startPushService(PushSettings settingsParam)  {		
		NPLog.d("start push service");
		
		PushSettings currentSettings = settingsParam;
		if (currentSettings != null) {
			preferences.edit().putString(PREFERENCES_KEY_SETTINGS, serializeSettings(currentSettings)).apply();
		} else {
			currentSettings = loadSettings();
		}
		
		if (currentSettings == null) {
			NPLog.i("Can't start push service - no settings");
			return;
		}
		
		this.settings = currentSettings;
		
		if (pushClient == null) {
			// The base URL and timeouts are taken only when the client is first built; later
			// starts keep that client and refresh only its param generator.
			pushClient = new PushManager(currentSettings.getBaseUrl(), currentSettings.getConnectTimeout(), currentSettings.getReadTimeout(), pushClientListener);
		}
		
		if (pushClient == null) {
			NPLog.e("Can't start push service - Can't create push client.");	
		}

		if (listener == null) {
			listener = new NullPushServiceListener();
		}

		// A restart gets a fresh error budget for both request types.
		gameErrorCount = 0;
		userErrorCount = 0;
		
		// Reads the settings back from preferences, so the params come from the stored JSON rather
		// than from settingsParam directly.
		currentSettings = loadSettings();
		JsonParamGenerator paramGenerator = (currentSettings != null ? new JsonParamGenerator(currentSettings.getParams()) : null);		
		if (paramGenerator == null) {
			NPLog.e("Push service - Can't generate web request parametes");
			return;
		}
		pushClient.setParamGenerator(paramGenerator);
	}
	
	/**
	 * Returns null when no settings have been stored or after they were cleared.
	 */
	private PushSettings loadSettings() {
		String serializedSettings = preferences.getString(PREFERENCES_KEY_SETTINGS, null);
		return (serializedSettings != null ? deserializeSettings(serializedSettings) : null);
	}
	
	/**
	 * Gson JSON form used both in intent extras and in preferences; null in gives null out.
	 */
	private static String serializeSettings(PushSettings settings) {
		return (settings != null ? (new Gson()).toJson(settings, new TypeToken<PushSettings>(){}.getType()) : null);
	}
	
	/**
	 * Reverses serializeSettings, and null in gives null out.
	 */
	private static PushSettings deserializeSettings(String settings) {
		return (settings != null ? (PushSettings)(new Gson()).fromJson(settings, new TypeToken<PushSettings>(){}.getType()) : null);
	}

}
