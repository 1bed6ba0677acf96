/*
 * Keeps a process-wide cache of a few persisted settings. The private constructor reads each value
 * once from the private "NPPrefrences" SharedPreferences store, getters return the in-memory copy,
 * and each mutator updates the field and then writes it back asynchronously with apply(). init
 * must run before getInstance; otherwise getInstance only logs an error and returns null. Later
 * init calls are ignored, so the first Context wins.
 */
package com.pelverix.android.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelverix.android.open.NPLog;

public final class AppPrefs
{
	private static AppPrefs instance = null;
	/**
	 * Static so that getPrefs can hand it out directly; it stays null until init has run.
	 */
	private static SharedPreferences prefs = null;
	private String lastLoginAuth = null;
	private int newSessionNumber = 0;
	private int gameSessionNumber = 0;
	private int gameSessionMaxEvents = 0;
	private int gameDataSendMaxDay = 0;
	private boolean forceFramebuffer = true; 
	
	
	private AppPrefs(Context context)
	{
		prefs = context.getSharedPreferences("NPPrefrences", Context.MODE_PRIVATE);
		// These defaults apply when a key was never written: "0" for the auth value, 0 for the
		// counters and limits, and true for the framebuffer flag until clearForceFramebuffer
		// stores false.
		lastLoginAuth = prefs.getString("npSLA", "0");
		gameSessionNumber = prefs.getInt("npGSN", 0);
		newSessionNumber = prefs.getInt("npNSN", 0);
		forceFramebuffer = prefs.getBoolean("npKHR", true);
		gameSessionMaxEvents = prefs.getInt("npGSME", 0);
		gameDataSendMaxDay = prefs.getInt("npGDSMD", 0);
	}
	
	public static void init(Context context)
	{
		if (instance != null)
		{
			return;
		}
		
		instance = new AppPrefs(context);
	}
	
	public static AppPrefs getInstance()
	{
		if (null == instance)
		{
			NPLog.sendErrorToConsoleInAnyCase(new StringBuilder("Tried to access ").append(AppPrefs.class.getSimpleName()).append(" without initialize it first").toString());
		}
		
		return instance;
	}
	
	public final int getNewSessionNumber()
	{
		return this.newSessionNumber;
	}
	
	public final int incrementNewSessionNumber()
	{
		// The field is bumped before it is saved, so the returned number is the new value;
		// starting from 0, the first call returns 1.
		this.newSessionNumber++;
		prefs.edit().putInt("npNSN", this.newSessionNumber).apply();
		return this.newSessionNumber;
	}
	
	public final int getGameSessionNumber()
	{
		return this.gameSessionNumber;
	}
	
	public final void incrementGameSessionNumber()
	{
		// The pre-increment stores the new value, but unlike incrementNewSessionNumber the result
		// is not returned.
		prefs.edit().putInt("npGSN", ++this.gameSessionNumber).apply();
	}
	
	public final String getLastLoginAuth()
	{
		return this.lastLoginAuth;
	}
	public final void setLastLoginAuth(String auth)
	{
		this.lastLoginAuth = auth;
		prefs.edit().putString("npSLA", this.lastLoginAuth).apply();
	}
	public final boolean isForceFramebuffer()
	{
		return this.forceFramebuffer;
	}
	public final void clearForceFramebuffer()
	{
		this.forceFramebuffer = false;
		prefs.edit().putBoolean("npKHR", this.forceFramebuffer).apply();
	}
	
	public final int getGameSessionMaxEvents()
	{
		return this.gameSessionMaxEvents;
	}
	public final void setGameSessionMaxEvents(int gameSessionMaxEvents)
	{
		this.gameSessionMaxEvents = gameSessionMaxEvents;
		prefs.edit().putInt("npGSME", this.gameSessionMaxEvents).apply();
	}
	
	public final int getGameDataSendMaxDay()
	{
		return this.gameDataSendMaxDay;
	}
	public final void setGameDataSendMaxDay(int gameDataSendMaxDay)
	{
		this.gameDataSendMaxDay = gameDataSendMaxDay;
		prefs.edit().putInt("npGDSMD", this.gameDataSendMaxDay).apply();
	}
	
	public static SharedPreferences getPrefs()
	{
		return prefs;
	}
}
