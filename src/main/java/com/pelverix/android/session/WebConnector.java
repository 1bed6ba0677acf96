/*
 * Creates and tracks the backend POST requests. The constructor fills the default payload sections
 * from DeviceInfo, and buildPayload copies them for each call and adds the ad id, arguments,
 * device token and session. post wraps that payload in a WebRequest and queues it on Volley. Each
 * live request stays in the requests list until its wrapper callback removes it, and when the list
 * empties, the waiting idle callbacks run once. The public entry points assert they run on the
 * BackendThreads background thread, because both lists have no locking.
 */
package com.pelverix.android.session;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pelverix.android.common.DeviceInfo;
import com.pelverix.android.common.text.SupportUtils;
import com.pelverix.android.network.JsonWebResponse;
import com.pelverix.android.network.WebResponse;
import com.pelverix.android.open.NPAssert;
import com.pelverix.android.open.NPLogPrefixWrapper;
import com.pelverix.android.open.NPVoidCallback;
import com.pelverix.android.session.WebRequest.RequestCallback;
import com.pelverix.android.session.WebRequest.RequestHandle;
import com.pelverix.android.b.api.RequestHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Class which creates all of the web requests required by the backend service.
 */
public final class WebConnector {
	
	/**
	 * Default sections "device", "sdk", "app" and "ads" are filled once in the constructor and
	 * copied one level deep into each payload, so additions made per request never reach these
	 * maps.
	 */
	private final Map<String, Map<String, Object>> defaults = new HashMap<String, Map<String, Object>>();
	
	/**
	 * Type that callers pass to post; it receives a WebResponse through onSuccess or a
	 * WebException through onError.
	 */
	public interface ResponseCallback extends Callback<WebResponse, WebException> {}
	
	private final Context context;
	private final String baseUrl;
	private final RequestHandler sessionManager;
	private final BackendThreads executor;
	private final RequestQueue requestQueue;
	/**
	 * Requests that were posted and have not yet completed or been cancelled; an empty list is the
	 * idle condition.
	 */
	private final List<WebRequest> requests = new ArrayList<WebRequest>();
	/**
	 * Callbacks waiting for the requests list to become empty; each is run once and then dropped.
	 */
	private final List<IdleCallback> idleCallbacks = new ArrayList<IdleCallback>();
	
	private final NPLogPrefixWrapper logger;
	
	WebConnector(Context applicationContext, BackendThreads executor, RequestHandler sessionHandler, String baseUrl, DeviceInfo deviceInfo) {
		super();
		
		this.sessionManager = sessionHandler;
		
		this.logger = new NPLogPrefixWrapper("web-connector");
		
		this.context = applicationContext;
		
		// Each connector owns its own Volley queue, which cancelAll later empties completely.
		this.requestQueue = Volley.newRequestQueue(this.context);
		
		this.executor = executor;
		
		this.baseUrl = baseUrl;
		
		// All four sections must exist before the puts below and before buildPayload, which calls
		// get on "ads" and "device" without a null check.
		defaults.put("device", new HashMap<String, Object>());
		defaults.put("sdk", new HashMap<String, Object>());
		defaults.put("app", new HashMap<String, Object>());
		defaults.put("ads", new HashMap<String, Object>());
		
		String temp;
		
		defaults.get("device").put("platform", DeviceInfo.getPlatform());
		
		// Each optional value is added only when it is non-empty, so missing data leaves the key
		// out instead of sending an empty string.
		temp = deviceInfo.getLocale();
		if (!TextUtils.isEmpty(temp)) {
			defaults.get("device").put("locale", String.valueOf(temp));
		}
		
		defaults.get("sdk").put("build", deviceInfo.getSdkVersion());
		defaults.get("sdk").put("sdkType", DeviceInfo.getSdkType());
		defaults.get("sdk").put("pluginType", deviceInfo.getPluginType());
		
		// Hash the api key together with a random id
		final String randomId = UUID.randomUUID().toString();
		String hashedAppId = null;
		// The token has the form "<uuid>/<sha1 hex of game key followed by uuid>", with a fresh
		// uuid for each connector, so the random part travels alongside its hash.
		try {
			hashedAppId = randomId + "/" + SupportUtils.sha1Hex(deviceInfo.getGameKey() + randomId);
		} catch (final Exception exception) {
			this.logger.e("failed to hash api key");
		}
		// If hashing throws, hashedAppId stays null and apiToken is left out, but construction
		// continues.
		if (!TextUtils.isEmpty(hashedAppId)) {
			defaults.get("app").put("apiToken", hashedAppId);
		}
		
		temp = deviceInfo.getAppVersion();
		if (!TextUtils.isEmpty(temp)) {
			defaults.get("app").put("version", temp);
		}
		
		temp = deviceInfo.getAppIdentifier();
		if (!TextUtils.isEmpty(temp)) {
			defaults.get("app").put("identifier", temp);
		}
		
		// The environment is put without a check, so getEnvironment() returning null would throw
		// here.
		defaults.get("app").put("environment", deviceInfo.getEnvironment().getName());
		
		temp = deviceInfo.getStore();
		if (!TextUtils.isEmpty(temp)) {
			defaults.get("app").put("store", temp);
		}
		
		temp = deviceInfo.getCarrierName();
		if (!TextUtils.isEmpty(temp)) {
			defaults.get("ads").put("carrierName", temp);
		}
		
		temp = deviceInfo.getMobileCountryCode();
		if (!TextUtils.isEmpty(temp)) {
			defaults.get("ads").put("mobileCountryCode", temp);
		}
		
		temp = deviceInfo.getMobileNetworkCode();
		if (!TextUtils.isEmpty(temp)) {
			defaults.get("ads").put("mobileNetworkCode", temp);
		}
		
		this.logger.i("Created on " + this.baseUrl + " defaults:" +  this.defaults);
	}
	
	public final RequestHandle post(String endpoint, Map<String, Object> parameters, Session session, ResponseCallback callback) {
		// Passes null for both the file and the part name, which makes WebRequest build a plain
		// JSON request instead of a multipart one.
		return this.post(endpoint, null, null, parameters, session, callback);
	}
	
	public final RequestHandle post(String endPoint, File file, String filePartName, Map<String, Object> parameters, Session session, final ResponseCallback callback) {
		NPAssert.isNotNull(endPoint, "Cannot post without endpoint");
		// The requests list touched below is only kept consistent on the background thread.
		NPAssert.isTrue(this.executor.isOnBackgroundThread(), "All requests must be processed on backgorund thread");
		
		// The URL is plain concatenation with no separator added: baseUrl "x/v1" with endpoint
		// "/login" gives "x/v1/login", but with endpoint "login" it gives "x/v1login".
		final String url = this.baseUrl + endPoint;
		
		final Map<String, Map<String, Object>> payload = this.buildPayload(parameters, session);
		
		// WebRequest builds its Volley request in its constructor, but nothing is sent until that
		// request is added to the queue below.
		final WebRequest request = new WebRequest(this.executor, url, file, filePartName, payload);
		
		// On success, error and cancel, the wrapper first removes the request and fires any idle
		// callbacks, then forwards the outcome to the caller; cancel forwards nothing.
		request.setCallback(new RequestCallback() {
			
			@Override
			public void onSuccess(JsonWebResponse response) {
				NPAssert.isTrue(executor.isOnBackgroundThread(), "handling completed requests on BG thread only");
				NPAssert.isNotNull(request, "cannot handle null request");
				// The listeners set FINISHED before calling back and cancel sets CANCELLED first,
				// so this holds on every path.
				NPAssert.isTrue(!request.isInProcess(), "request must be in completed state(canceled/finished)");
				
				requests.remove(request);
				
				// Notify all of the idle callbacks
				if (requests.size() == 0 && idleCallbacks.size() > 0) {
					// The callbacks are copied and the list cleared before any run, so a callback
					// that registers a new idle callback does not disturb the loop; the new one
					// waits for the next idle point.
					final List<IdleCallback> idleCallbacksCopy = new ArrayList<IdleCallback>(idleCallbacks);
					idleCallbacks.clear();
					
					for (final IdleCallback idleCallback : idleCallbacksCopy) {
						idleCallback.onFinish();
					}
				}
				
				// Idle callbacks have already run by the time the caller's onSuccess is called.
				callback.onSuccess(response);
			}
			
			@Override
			public void onError(WebException error) {
				NPAssert.isTrue(executor.isOnBackgroundThread(), "All requests must be processed on backgorund thread");
				NPAssert.isTrue(executor.isOnBackgroundThread(), "handling completed requests on BG thread only");
				NPAssert.isNotNull(request, "cannot handle null request");
				NPAssert.isTrue(!request.isInProcess(), "request must be in completed state(canceled/finished)");
				
				requests.remove(request);
				
				// Notify all of the idle callbacks
				if (requests.size() == 0 && idleCallbacks.size() > 0) {
					final List<IdleCallback> idleCallbacksCopy = new ArrayList<IdleCallback>(idleCallbacks);
					idleCallbacks.clear();
					
					for (final IdleCallback idleCallback : idleCallbacksCopy) {
						idleCallback.onFinish();
					}
				}
				
				// Check if the error was caused by unauthorized session
				if (error.getHttpStatusCode() != null && error.getHttpStatusCode() == 401) {
					// On 401 the caller hears of the error only when handleError returns
					// true.
					if (sessionManager.handleError(url, payload, error)) {
						// When handleError returns false, the 401 is absorbed and the caller's
						// callback is never called.
						callback.onError(error);
					}
				} else {
					// Every error other than 401 goes straight to the caller, including errors
					// with no status code (unknown host, no network response).
					callback.onError(error);
				}
			}
			
			@Override
			public void onFinished() {
				NPAssert.isTrue(executor.isOnBackgroundThread(), "handling completed requests on BG thread only");
				NPAssert.isNotNull(request, "cannot handle null request");
				NPAssert.isTrue(!request.isInProcess(), "request must be in completed state(canceled/finished)");
				
				// A cancel does only bookkeeping and idle notification; the caller's
				// ResponseCallback hears nothing.
				requests.remove(request);
				
				// Notify all of the idle callbacks
				if (requests.size() == 0 && idleCallbacks.size() > 0) {
					final List<IdleCallback> idleCallbacksCopy = new ArrayList<IdleCallback>(idleCallbacks);
					idleCallbacks.clear();
					
					for (final IdleCallback idleCallback : idleCallbacksCopy) {
						idleCallback.onFinish();
					}
				}
			}
		});
		
		// The request is registered before it is queued, so runWhenIdle counts it as busy as soon
		// as post returns.
		this.requests.add(request);
		
		this.requestQueue.add(request.getVolleyRequest());
		
		// Cancelling through this handle runs the onFinished path above, which removes the request
		// from the list.
		return request.getHandle();
	}
	
	final void cancelAll() {
		NPAssert.isTrue(this.executor.isOnBackgroundThread(), "changing this state needs BG thread");
		
		// The list is copied and cleared first, so the onFinished that each cancel triggers
		// removes nothing; because the list is already empty, the first cancel fires any waiting
		// idle callbacks.
		final List<WebRequest> requestsCopy = new ArrayList<WebRequest>(this.requests);
		this.requests.clear();
		for (final WebRequest request : requestsCopy) {
			request.getHandle().cancel();
		}
		// A filter that accepts every request also cancels queue entries that are not tracked in
		// the list.
		this.requestQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
	}
	
	final void runWhenIdle(IdleCallback callback) {
		NPAssert.isTrue(this.executor.isOnBackgroundThread(), "changing this state needs BG thread");
		
		// Even when nothing is pending, the callback is posted instead of run inline, so it never
		// runs before runWhenIdle returns; otherwise it waits until the last pending request
		// completes or is cancelled.
		if (this.requests.size() == 0) {
			this.executor.postBackground(new Runnable() {
				
				@Override
				public void run() {
					callback.onFinish();
				}
			});
		} else {
			this.idleCallbacks.add(callback);
		}
	}
	
	public interface IdleCallback extends NPVoidCallback {}
	
	/**
	 * Builds a fresh payload for each request. For example, parameters {"score":10} with a
	 * non-null session give the keys device, sdk, app, ads, arguments and session, and the device
	 * section also gains deviceId when the session handler has a token.
	 */
	public Map<String, Map<String, Object>> buildPayload(Map<String, Object> parameters, Session session) {
		NPAssert.isTrue(this.executor.isOnBackgroundThread(), "must be ran on BG thread");
		
		String temp;
		
		final Map<String, Map<String, Object>> payload = new HashMap<String, Map<String, Object>>();
		for (final Map.Entry<String, Map<String, Object>> entry : this.defaults.entrySet()) {
			// Copying each section keeps the additions below out of the defaults; the values
			// inside the sections are shared.
			payload.put(entry.getKey(), new HashMap<String, Object>(entry.getValue()));
		}
		
		// The advertising id is looked up for every payload instead of being stored in the
		// defaults.
		temp = SupportUtils.getAdvertisingId(this.context);
		if (!TextUtils.isEmpty(temp)) {
			payload.get("ads").put("googleAdId", temp);
		}
		
		if (parameters != null) {
			// The caller's map is stored by reference, not copied.
			payload.put("arguments", parameters);
		}
		
		temp = this.sessionManager.getToken();
		if (!TextUtils.isEmpty(temp)) {
			payload.get("device").put("deviceId", temp);
		}
		
		// With a null session no "session" key is sent at all.
		if (session != null) {
			payload.put("session", new HashMap<String, Object>());
			payload.get("session").put("userId", session.getUserId());
			payload.get("session").put("sessionToken", session.getSessionToken());
		}
		
		return payload;
	}
}
