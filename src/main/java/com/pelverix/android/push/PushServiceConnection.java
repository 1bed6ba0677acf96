/*
 * Connects the manager to the push service. When the binding is made, it casts the binder to the
 * service's binder type and registers a listener that reaches the manager through this connection;
 * a disconnect does nothing.
 */
package com.pelverix.android.push;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelverix.android.NextpeerPushService;

final class PushServiceConnection implements ServiceConnection {
	final PushNotificationManager manager;
	PushServiceConnection(PushNotificationManager manager) {
		this.manager = manager;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		final NextpeerPushService.NPPushServiceBinder binder = (NextpeerPushService.NPPushServiceBinder) service;
		binder.registerPushServiceListener(new PushServiceListenerImpl(this));
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {}
}
