package com.pelverix.android.common;

import android.content.Context;

/**
 * Handles the tap on a push notification: the message type becomes the pending data, which the
 * SDK reads when the game starts again and opens the matching screen.
 */
public final class PushMessageHandler
{

	/**
	 * @param typeName the name of the tapped message's PushMessageType
	 */
	public static void handle(Context context, String typeName)
	{
		GLSurfaceScreenshotHandler.setPendingData(context, typeName);
	}

	private PushMessageHandler()
	{
	}
}
