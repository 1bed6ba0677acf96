/*
 * Keeps the push service running while the session is valid, and binds to it once the user is
 * ready so push callbacks can reach the badge listener. Three volatile flags track the state:
 * serviceReady after the service is started with settings built from the web client's request
 * parameters, userReady between a UserReadyEvent and a close event, and bound while a binding
 * holds. Start and user-ready can happen in either order, and whichever comes second does the
 * binding. A single instance is created by initialize and reached through getInstance.
 */
package com.pelverix.android.push;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.pelverix.android.NextpeerPushService;
import com.pelverix.android.events.CloseReasons;
import com.pelverix.android.events.SessionChangedEvent;
import com.pelverix.android.events.UserReadyEvent;
import com.pelverix.android.network.WebServiceClient;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.Backend;

import java.util.Map;

import de.greenrobot.event.EventBus;

public class PushNotificationManager {
	BadgeListener badgeListener;
	final Context context;
	private volatile boolean userReady = false;
	private volatile boolean serviceReady = false;
	private volatile boolean bound = false;
	private final ServiceConnection serviceConnection = new PushServiceConnection(this);

    public interface BadgeListener {
        void showBuddiesBadge();
        void showMessagesBadge();
        void showMatchBadge();
        void showMoreBadge();
        void reset();
    }

    private static PushNotificationManager instance = null;

    /**
     * Later calls keep the first instance and ignore their context.
     */
    public static void initialize(Context context) {
        if (instance != null) {
            return;
        }

        instance = new PushNotificationManager(context);
    }

    /**
     * Before initialize, this logs an error and returns null.
     */
    public static PushNotificationManager getInstance() {
        if (instance == null) {
            NPLog.sendErrorToConsoleInAnyCase(String.format("Tried to access %s without initialize it first", PushNotificationManager.class.getSimpleName()));
        }

        return instance;
    }

    private PushNotificationManager(Context context) {
		this.context = context;
		// EventBus calls onEvent only on a public class, so the manager itself subscribes.
		EventBus.getDefault().register(this);

        Backend.getInstance().getThreads().postBackground(new Runnable() {
            @Override
            public void run() {
                // Starts the service at construction when a session is already valid, without
                // waiting for a session change.
                if (Backend.getInstance().getFacade().isSessionValid()) {
                    Backend.getInstance().getThreads().postBackground(new Runnable() {
                        @Override
                        public void run() {
                            final Map<String, Map<String, Object>> requestParameters = WebServiceClient.getInstance().getRequestParameters();
                            final PushSettings pushSettings = new PushSettings(requestParameters);
                            NextpeerPushService.startService(context, pushSettings);
                            serviceReady = true;
                            bindAfterStart();
                        }
                    });
                }
            }
        });
	}

	@SuppressWarnings("unused")
	public void onEvent(SessionChangedEvent event) {
        if (Backend.getInstance().getFacade().isSessionValid()) {
            Backend.getInstance().getThreads().postBackground(new Runnable() {
				@Override
				public void run() {
					final Map<String, Map<String, Object>> requestParameters = WebServiceClient.getInstance().getRequestParameters();
					final PushSettings pushSettings = new PushSettings(requestParameters);
					NextpeerPushService.startService(context, pushSettings);
					serviceReady = true;
					bindAfterStart();
				}
			});

            if (userReady) {
				final Intent intent = new Intent(context,
						NextpeerPushService.class);
				bound = context.bindService(intent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			}
		} else { // The session changed and the session is not open --
					// stop the push service if running
			NextpeerPushService.stopService(context);
			// Clearing serviceReady keeps a later UserReadyEvent from binding to a stopped
			// service; unbind is called only while bound.
			serviceReady = false;
			if (bound) {
				context.unbindService(serviceConnection);
			}
			bound = false;
		}
	}

	@SuppressWarnings("unused")
	public synchronized void onEvent(UserReadyEvent event) {
		userReady = true;
		// Binds only if the service was already started. Otherwise the session handler
		// or the background start binds, because it sees userReady.
		if (serviceReady) {
			final Intent intent = new Intent(context,
					NextpeerPushService.class);
			bound = context.bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	@SuppressWarnings("unused")
	public void onEvent(CloseReasons event) {
		if (bound) {
			context.unbindService(serviceConnection);
			bound = false;
		}
		userReady = false;
        // The event's callback runs only after the binding is released and userReady is cleared.
        event.getCallback().onResult();
	}

    /**
     * Synchronized with onEvent(UserReadyEvent), so the check of userReady and bound and the bind
     * happen as one step against that handler; the bound check keeps this path from binding a
     * second time.
     */
    private synchronized void bindAfterStart() {
        if (userReady && !bound) {
            final Intent intent = new Intent(context, NextpeerPushService.class);
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void setBadgeListener(BadgeListener listener) {
        badgeListener = listener;
    }

    /**
     * Does nothing until a badge listener is set.
     */
    public void resetBadges() {
        if (badgeListener != null) {
            badgeListener.reset();
        }
    }
}
