package com.pelverix.android.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the pending data (the type of the push message the player tapped) in the preferences,
 * so that it survives the relaunch of the game that the tap causes.
 */
public final class GLSurfaceScreenshotHandler
{

	private static final String PREFS_NAME = "NPPendingData";
	private static final String KEY_PENDING_DATA = "npPendingData";

	public static String getPendingData(Context context)
	{
		return prefs(context).getString(KEY_PENDING_DATA, null);
	}

	/**
	 * @param data the pending data, or null to clear it
	 */
	public static void setPendingData(Context context, String data)
	{
		if (data == null)
		{
			prefs(context).edit().remove(KEY_PENDING_DATA).commit();
		}
		else
		{
			prefs(context).edit().putString(KEY_PENDING_DATA, data).commit();
		}
	}

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private GLSurfaceScreenshotHandler()
	{
	}
}
