package com.pelverix.android.push.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.pelverix.android.NextpeerBroadcastReceiver;
import com.pelverix.android.R;
import com.pelverix.android.open.NPLog;

import java.io.File;

/**
 * Holds one push message and its type. The fields extras, context and builder are transient and
 * are filled in only while show runs.
 */
public final class PushNotifier {
	private static final String CHANNEL_ID = "np__push";

	/**
	 * The type of the message
	 */
	private final PushMessageType type;
	
	/**
	 * The message to show
	 */
	public final String message;
	
	/**
	 * Extras bundle passed to the broadcast receiver
	 */
	private transient Bundle extras;

	/**
	 * Context of the notification
	 */
	private transient Context context;
	
	/**
	 * The notification builder for the messaging
	 */
	private transient NotificationCompat.Builder builder;
	
	/**
	 * Creates a notifier for the given message type and text
	 */
	public PushNotifier(final PushMessageType type, final String message) {
		this.type = type;
		this.message = message;
	}
	
	/**
	 * Builds and shows the notification on the main thread.
	 */
	public final void show(final Context context) {
		this.context = context;
		// Building and posting run later on the main looper, so show returns before the
		// notification exists.
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public final void run() {
				// Build the notification
				PushNotifier.buildNotification(PushNotifier.this, context);
				
				// Nothing to show if the notification could not be built
				if(PushNotifier.this.builder == null) {
					// The builder stays null when the type reaches the default branch
					// (TEST_DEVICE_TOKEN or UNSUPPORTED), because the exception is caught before
					// the builder is assigned.
					return;
				}
				
				// Show it
				final NotificationManager notificationManager = (NotificationManager)PushNotifier.this.context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				// Use a random ID for each notification
				final int notificationID = (int)(Math.random() * Integer.MAX_VALUE);
				// Each message gets its own ID, from 0 to Integer.MAX_VALUE - 1, so a new push is
				// added beside earlier ones. Two equal IDs would make the newer notification
				// replace the older one.
				notificationManager.notify(notificationID, PushNotifier.this.builder.build());
			}
		});
	}
	
	/**
	 * Creates the notification builder for the given notifier.
	 */
	private static void buildNotification(final PushNotifier pushNotifier, final Context context) {
		try {
			pushNotifier.context = context;
			final PushMessageType type = pushNotifier.type;
			// Only these four types produce a notification. Any other type throws here, is caught
			// at the end of the method, and leaves builder unset.
			switch(type) {
				case BUDDY_REQUEST:
					break;
				
				case BUDDY_REQUEST_APPROVED:
					break;
				
				case CHALLENGE_INVITE:
					break;
				
				case CHALLENGE_OVER:
					break;
				
				default:
					throw new IllegalArgumentException("Unknown push message type");
			}
			
			// Add the message extras to the notification bundle
			pushNotifier.extras = new Bundle();
			// The type is stored as a Serializable under "type" inside the bundle that the click
			// intent carries as "Extra_Message_Bundle".
			pushNotifier.extras.putSerializable("type", type);
			
			// The title is the host application's label, not text from the message.
			final CharSequence label = pushNotifier.context.getApplicationInfo().loadLabel(pushNotifier.context.getPackageManager());
			// From API 26 a notification shows only in a channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
						new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_DEFAULT));
			}
			// Start building the notification
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(pushNotifier.context, CHANNEL_ID)
            .setSmallIcon(R.drawable.np__ic_push_notification);
			pushNotifier.builder = builder.setContentTitle(label)
            .setContentText(pushNotifier.message)
            .setTicker(pushNotifier.message)
            .setAutoCancel(true); // Cancel the notification when clicked

			// Accent color on Lollipop and newer
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder.setColor(pushNotifier.context.getResources().getColor(R.color.np__palette_orange));
			}
			
			// Custom sound from the raw resources, if available
			final String packageName = context.getPackageName();
			final int soundResId = R.raw.np__incoming_push_message;
			Uri sound = null;
			if(!TextUtils.isEmpty(packageName) && soundResId != 0) {
				sound = Uri.parse("android.resource://" + packageName + File.separator + soundResId);
			}
			if (sound != null) {
				builder.setSound(sound);
			} else {
				builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
			}
			
			// Allow clicking on the notification
			// Add the broadcast receiver to handle click
			final Intent intent = new Intent(pushNotifier.context, NextpeerBroadcastReceiver.class);
			// Pass the message bundle with the intent
			intent.putExtra("Extra_Message_Bundle", pushNotifier.extras);
			// A random request code keeps each PendingIntent distinct. With FLAG_UPDATE_CURRENT, a
			// shared code would let a newer message's extras overwrite an older notification's
			// extras.
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(pushNotifier.context,
					// Random request code for each pending intent
					(int)(Math.random() * Integer.MAX_VALUE),
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);
			
		} catch(final IllegalArgumentException e) {
			// Unknown message type: log and skip
			final String errorMessage = "Push Service - failed to create notification from unknown message type - " + e;
			NPLog.e(errorMessage);
		}
	}
}
