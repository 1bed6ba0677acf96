package com.pelverix.android;

import android.content.Context;
import android.text.TextUtils;

/**
 * Context, game key and listener are fixed at construction. Settings, screenshot taker and
 * Facebook bridge are optional and stay null until set.
 */
public final class NextpeerConfiguration {
	private final Context context;
	private final String gameKey;
	private final NextpeerListener listener;
	
	private NextpeerSettings settings;
	private NextpeerScreenshotTaker screenshotTaker;
	private NextpeerFacebookBridge facebookBridge;
	
	/**
	 * Initializes a new instance of NextpeerConfiguration
	 * @param context The running context
	 * @param gameKey The game's key 
	 * @param listener The Nextpeer callback listener
	 * @throws IllegalArgumentException in case one of the given parameters are <code>null</code>
	 */
	public NextpeerConfiguration(final Context context, final String gameKey, final NextpeerListener listener) {
		// These checks ensure getContext, getGameKey and getListener never return null, and the
		// game key is never empty.
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}
		
		if (TextUtils.isEmpty(gameKey)) {
			throw new IllegalArgumentException("gameKey cannot be null or empty");
		}
		
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null");
		}
		
		// The context is kept exactly as given. An Activity passed here stays referenced for as
		// long as this configuration lives.
		this.context = context;
		this.gameKey = gameKey;
		this.listener = listener;
	}
	
	/**
	 * Returns the Nextpeer callback listener 
	 */
	public final NextpeerListener getListener() {
		return listener;
	}
	
	/**
	 * Returns the game's key
	 */
	public final String getGameKey() {
		return gameKey;
	}
	
	/**
	 * Returns the running context 
	 */
	public final Context getContext() {
		return context;
	}
	
	/**
	 * Returns the Screenshot taker instance
	 * @see NextpeerScreenshotTaker
	 */
	public final NextpeerScreenshotTaker getScreenshotTaker() {
		return screenshotTaker;
	}
	
	/**
	 * Returns the settings instance for Nextpeer's initialization
	 * @see NextpeerSettings
	 */
	public final NextpeerSettings getSettings() {
		return settings;
	}
	
	/**
	 * Returns the Facebook instance
	 * @see NextpeerFacebookBridge
	 */
	public final NextpeerFacebookBridge getFacebookBridge() {
		return facebookBridge;
	}
	
	/**
	 * Set the Nextpeer settings
	 * @param settings The settings to apply
	 * @see NextpeerConfiguration
	 */
	public final NextpeerConfiguration setSettings(final NextpeerSettings settings) {
		// Null is accepted and clears the value. Each setter returns this, so calls can be
		// chained.
		this.settings= settings;
		return this;
	}
	
	/**
	 * Set the Nextpeer screenshot taker
	 * @param screenshotTaker The screenshot taker implementation 
	 * @see NextpeerScreenshotTaker
	 */
	public final NextpeerConfiguration setScreenshotTaker(final NextpeerScreenshotTaker screenshotTaker) {
		this.screenshotTaker = screenshotTaker;
		return this;
	}
	
	/**
	 * Set Nextpeer's Facebook bridge implementation
	 * @param facebookBridge The Facebook bridge implementation
	 * @see NextpeerConfiguration
	 */
	public final NextpeerConfiguration setFacebookBridge(final NextpeerFacebookBridge facebookBridge) {
		this.facebookBridge = facebookBridge;
		return this;
	}
}
