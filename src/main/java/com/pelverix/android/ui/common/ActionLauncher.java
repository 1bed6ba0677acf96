package com.pelverix.android.ui.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pelverix.android.open.NPLog;

/**
 * Opens links in other apps.
 */
public final class ActionLauncher {

	/**
	 * Views the primary uri, or the fallback uri when the primary is missing or no app can view
	 * it.
	 */
	public static void openUriOrFallback(Context context, String primaryUri, String fallbackUri) {
		if (!TextUtils.isEmpty(primaryUri) && view(context, primaryUri)) {
			return;
		}
		if (!TextUtils.isEmpty(fallbackUri) && view(context, fallbackUri)) {
			return;
		}
		NPLog.e("No application can open " + primaryUri + " or " + fallbackUri);
	}

	private static boolean view(Context context, String uri) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	private ActionLauncher() {
	}
}
