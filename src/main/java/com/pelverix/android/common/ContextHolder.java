package com.pelverix.android.common;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own.
 */
public final class ContextHolder
{

	private static Context context = null;

	public static void init(Context ctx)
	{
		context = ctx.getApplicationContext();
	}

	public static Context getContext()
	{
		return context;
	}

	private ContextHolder()
	{
	}
}
