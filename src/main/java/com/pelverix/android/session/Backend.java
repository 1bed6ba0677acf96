package com.pelverix.android.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelverix.android.NextpeerFacebookBridge;
import com.pelverix.android.common.BuildInfo;
import com.pelverix.android.common.DeviceInfo;
import com.pelverix.android.network.WebServiceClient;
import com.pelverix.android.open.NPAssert;

/**
 * Entry point to the backend: a singleton that wires together the backend threads, the session manager,
 * the web connector and the facade.
 * 
 * The class is initialized once by calling {@link #initialize(Context, DeviceInfo, NextpeerFacebookBridge, SharedPreferences)}.
 * 
 */
public final class Backend {
	
	/**
	 * The singleton instance.
	 */
	private static Backend	instance;
	
	
	/**
	 * The application context.
	 */
	private final Context context;
	
	/**
	 * Posts work to the UI and background threads.
	 */
	private final BackendThreads threads;
	
	/**
	 * The web client in charge of posting the requests to the backend.
	 */
	private final WebConnector requester;
	
	/**
	 * Entry point to perform operations that change the user credentials (sign in / up, sign out, sign as guest)
	 */
	private final SessionManager credentials;
	
	/**
	 * Information about the host app, such as the game key.
	 */
	private final DeviceInfo dataModel;
	
	/**
	 * Store backed by the shared preferences.
	 */
	private final EncryptedSessionStore preferenceStore;
	
	/**
	 * The current session info.
	 */
	private volatile SessionInfo session;
	
	
	/**
	 * The Backend-Game facade.
	 */
	private final SessionFacade facade;
	
	
	/**
	 * Fails the assertion if initialize has not run yet.
	 */
	public static Backend getInstance() {
		NPAssert.isNotNull(instance, "backend must be initialized before usage");
		return instance;
	}
	
	/**
	 * Synchronized so two racing first calls cannot both find instance null; any second call fails
	 * the assertion instead of replacing the backend.
	 */
	public static synchronized void initialize(final Context context, final DeviceInfo dataModel, final NextpeerFacebookBridge bridge, final SharedPreferences preferences) {
		NPAssert.isNull(instance, "Cant initialize more than once");
		instance = new Backend(context, dataModel, bridge, preferences);
	}
	
	private Backend(final Context context, final DeviceInfo dataModel, final NextpeerFacebookBridge bridge, final SharedPreferences preferences) {
		NPAssert.isNotNull(context, "cant start backend without context");
		NPAssert.isNotNull(dataModel, "Must have a valid data model");
		// An empty game key is rejected with the other required inputs before any component is
		// built.
		NPAssert.isStringNotEmpty(dataModel.getGameKey(), "Must have a valid game key");
		NPAssert.isNotNull(preferences, "cannot have empty shared preferences");
		
		this.context = context;
		this.dataModel = dataModel;
		
		this.preferenceStore = new EncryptedSessionStore(preferences, this.dataModel);
		this.threads = new BackendThreads();
		
		this.credentials = new SessionManager(this.context, dataModel, threads, preferenceStore, bridge);
		
		// SessionManager and WebConnector depend on each other. The connector is built with the
		// manager, so the manager only receives the connector afterwards, through initialize.
		this.requester = new WebConnector(context, threads, this.credentials, BuildInfo.getBaseUrl(), this.dataModel);
		this.credentials.initialize(this.requester);
		this.facade = new SessionFacade(threads, this.credentials, this.requester, this.context);
		
		// Runs last so WebServiceClient gets a connector and a manager that are already wired to
		// each other.
		WebServiceClient.init(this.requester, this.threads, this.credentials);
	}

	public final BackendThreads getThreads() {
		return this.threads;
	}
	
	public final SessionInfo getSession() {
		return this.session;
	}
	
	/**
	 * session is volatile, so a value set here on one thread is seen by getSession on another.
	 */
	final void setSession(final SessionInfo sessionInfo) {
		this.session = sessionInfo;
	}
	
	public final SessionFacade getFacade() {
		return this.facade;
	}
	
	public interface VoidCallback extends Callback<Void, BackendException> {} 
	
}
