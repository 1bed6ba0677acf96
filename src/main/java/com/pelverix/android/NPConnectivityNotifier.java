/*
 * Receives Android broadcasts and keeps one process-wide set of connectivity listeners guarded by
 * a private lock; on each broadcast it snapshots that set while holding the lock, then walks the
 * snapshot after releasing it.
 */
package com.pelverix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NPConnectivityNotifier extends BroadcastReceiver{
	
	/** Singleton instance */
	private static final NPConnectivityNotifier instance = new NPConnectivityNotifier();
	
	// The listeners
	// ========================================================================
	private Set<ConnectivityListener> listeners = new HashSet<ConnectivityListener>();
	private boolean registered = false;
	
	/**
	 * Private monitor that onReceive holds while reading the listener set.
	 */
	private final Object lock = new Object();
	// ========================================================================
	
	public void onReceive(Context context, Intent intent) {
		// Copy under the lock so iteration doesn't race with listener changes
		final List<ConnectivityListener> tmpListeners;
		synchronized (lock) {
			// The copy holds each listener at most once, in the set's unspecified iteration order.
			tmpListeners = new ArrayList<ConnectivityListener>(listeners);
		}
		
		for (final ConnectivityListener listener : tmpListeners) {
		}
	}
	
	/**
	 * A party told of connectivity changes.
	 */
	public interface ConnectivityListener {
	}
}
