/*
 * Receives push service callbacks and reaches the manager's context and badge listener through the
 * connection that created it.
 */
package com.pelverix.android.push;

import android.content.Context;

import bolts.Task;

import com.pelverix.android.NextpeerPushService;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.push.model.PushMessageType;
import com.pelverix.android.ui.elements.ToastHelper;

import java.util.concurrent.Callable;

/**
 * Turns push service callbacks into toasts and badges. Both callbacks pass their work to
 * Task.call on the UI thread executor.
 */
final class PushServiceListenerImpl implements NextpeerPushService.PushServiceListener {
	final PushServiceConnection connection;

	PushServiceListenerImpl(PushServiceConnection connection) {
		this.connection = connection;
	}

	@Override
	public void onPushRecieved(final Context context, final PushMessageType type, final String message) {
		// The callback's arguments are copied into fields of the Callable, which runs later on the
		// UI thread.
		Task.call(new Callable<Object>() {
			private final PushMessageType pushType = type;
            private final String messageText = message;

            @Override
            public Object call() {
                Analytics.logEvent("NPA_PUSH_NOTIFICATION_IN_GAME_NOTICE_DISPLAY");
                int tab;
                // Buddy requests and approvals map to the buddies toast type, challenge invites
                // and results map to challenges, and any other type maps to OTHER.
                switch (pushType) {
				case BUDDY_REQUEST:
				case BUDDY_REQUEST_APPROVED:
					tab = ToastHelper.ToastType.BUDDIES;
					break;
				case CHALLENGE_INVITE:
				case CHALLENGE_OVER:
					tab = ToastHelper.ToastType.CHALLENGES;
					break;
				default:
					tab = ToastHelper.ToastType.OTHER;
					break;
				}
                // The toast uses the context held by the manager, not the context passed to the
                // callback.
                ToastHelper.showToast(connection.manager.context, tab, messageText);

				return null;
			}
        }, Task.UI_THREAD_EXECUTOR);
	}

	@Override
	public void onBadgeReceived(final NextpeerPushService.NPPushServiceBadgeType type) {
		Task.call(new Callable<Object>() {
			private final NextpeerPushService.NPPushServiceBadgeType badgeType = type;
			@Override
			public Object call() {
				final PushNotificationManager manager = connection.manager;
				// Each known badge type calls its matching method on the manager's badge listener;
				// any other type is logged as unsupported and shows nothing.
				switch (badgeType) {
				case Buddies:
					manager.badgeListener.showBuddiesBadge();
					break;
				case Messages:
					manager.badgeListener.showMessagesBadge();
					break;
				case Match:
					manager.badgeListener.showMatchBadge();
					break;
				case More:
					manager.badgeListener.showMoreBadge();
					break;
				default:
					NPLog.e("NPBadgeService - Unsupported badge type");
				}

				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}
}
