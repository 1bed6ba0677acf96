/*
 * Handles broadcasts in two ways. When the intent carries the "Extra_Message_Bundle" bundle, its
 * "type" value goes to PushMessageHandler and the host app's launcher activity is brought to the
 * front. Any other broadcast starts the push service instead.
 */
package com.pelverix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.pelverix.android.common.PushMessageHandler;

public class NextpeerBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (context == null || intent == null) {
			return;
		}
		
		final PackageManager pm = context.getPackageManager();
		if (pm == null) {
			return;
		}
		
		// A missing permission is only logged; handling continues either way.
		if(context.getPackageManager().checkPermission(android.Manifest.permission.RECEIVE_BOOT_COMPLETED, context.getPackageName()) != PackageManager.PERMISSION_GRANTED)
			Log.v("Nextpeer", "Nextpeer push service requires internet connection. Your AndroidManifest.xml file should include '" + android.Manifest.permission.RECEIVE_BOOT_COMPLETED + "' permission");
		
		final Bundle messageExtra = intent.getBundleExtra("Extra_Message_Bundle");
		
		//handle the push message
		if(messageExtra != null) {
		    final String type = messageExtra.getSerializable("type").toString();
		    PushMessageHandler.handle(context.getApplicationContext() , type);
		    final Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
		    // NEW_TASK is required when starting from the application context. CLEAR_TOP clears
		    // activities above an existing launcher instance, and NO_ANIMATION suppresses the
		    // transition.
		    launchIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION );
		    context.getApplicationContext().startActivity(launchIntent);
		} else {
		    // Start the push service
		    NextpeerPushService.startService(context , null);
		}
	}
   }
