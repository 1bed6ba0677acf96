package com.pelverix.android.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.pelverix.android.open.NPAssert;

/**
 * Posts tasks to the backend's background thread and to the UI thread, reporting any unhandled exception.
 */
public final class BackendThreads {
	
	/**
	 * the backend's worker thread, on which its requests are handled.
	 */
	private final HandlerThread backgroundThread;
	
	/**
	 * the dispatcher for the above background thread
	 */
	private final Handler backgroundHandler;
	
	/**
	 * the UI thread handler.
	 */
	private final Handler uiHandler;
	
	/**
	 * The thread must be started before getLooper, which returns null for a thread that is not
	 * running.
	 */
	BackendThreads() {
		this.backgroundThread = new HandlerThread("NextpeerBackend");
		this.backgroundThread.start();
		this.backgroundHandler = new Handler(this.backgroundThread.getLooper());
		this.uiHandler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * @param task a task to execute on a background thread
	 */
	public final void postBackground(final Runnable task) {
		// With a single worker thread, background tasks run one at a time in the order posted.
		// Throwables are caught so a failing task is reported through NPAssert and does not end
		// the looper.
		this.backgroundHandler.post(new Runnable() {
            public final void run() {
				try {
                    task.run();
                } catch(Throwable ex) {
                    NPAssert.fail("Unhandled exception on background thread: " + NPAssert.printException(ex));
                }
            }
        });
	}
	
	/**
	 * @param task a task to execute on the UI thread immediately
	 */
	public final void postUi(final Runnable task) {
		this.uiHandler.post(new Runnable() {
            public final void run() {
				try {
                    task.run();
                } catch(Throwable ex) {
                    NPAssert.fail("Unhandled exception on UI thread: " + NPAssert.printException(ex));
                }
            }
        });
	}
	
	/**
	 * @param task a task to execute in the background with a 1000ms delay
	 */
	public final void postBackgroundDelayed(final Runnable task) {
		// The delay is fixed at one second; no variant takes another delay.
		this.backgroundHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
				try {
                    task.run();
                } catch(Throwable ex) {
                    NPAssert.fail("Unhandled exception on BG thread during delayed request: \n" + NPAssert.printException(ex));
                }
            }
        }, 1000L);
	}
	
	/**
	 * @return true if the current thread is the background thread (a thread where network communications are performed)
	 */
	public final boolean isOnBackgroundThread() {
		// Compared by thread id, so this is true only inside tasks run by backgroundHandler.
		return (Thread.currentThread().getId() == this.backgroundThread.getId());
	}
	
}
