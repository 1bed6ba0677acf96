package com.pelverix.android.common;

import android.os.Build;

import com.pelverix.android.R;

/**
 * Build-time values: the platform's API level and the game server's base URL, which is the
 * string setting np__base_url.
 */
public final class BuildInfo
{

	/** The platform's API level, Build.VERSION.SDK_INT. */
	public static final int sdkVersion = Build.VERSION.SDK_INT;

	public static String getBaseUrl()
	{
		return ContextHolder.getContext().getString(R.string.np__base_url);
	}

	private BuildInfo()
	{
	}
}
