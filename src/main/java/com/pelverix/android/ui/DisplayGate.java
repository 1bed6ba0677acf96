package com.pelverix.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import de.greenrobot.event.EventBus;

import com.pelverix.android.common.BuildInfo;
import com.pelverix.android.events.CloseReasons;
import com.pelverix.android.events.HideLoadingEvent;
import com.pelverix.android.events.ScreenshotEvent;
import com.pelverix.android.events.ShowLoadingEvent;
import com.pelverix.android.open.NPLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * Represents a visible "gate" when displaying any nextpeer content. Everytime 
 * when something will be displayed (or hidden) event will be post to all subscribers.
 * <p>In addition {@link #start(StartCallback)} and {@link #close(CloseReasons.CloseReason, CloseCallback)} will
 * wait for response from all subscribers before invoking their callback. 
 * 
* <p>By posting the {@link ShowLoadingEvent} or {@link HideLoadingEvent} no response
* is expected. 
* 
 */
public final class DisplayGate {
	
	//! Holds the singleton instance.
	private static DisplayGate instance = null;
	
	/**
	 * Holds the screen width.
	 */
	private int screenWidth;
	
	/**
	 * Holds the screen height.
	 */
	private int screenHeight;
	
	/**
	 * Holds whether the gate was started before or not.
	 */
	private boolean started;
	
	//! Holds the context object
	private final Context context;
	
	/**
	 * Holds the number of subscriber replies still pending.
	 */
	private int pendingCount;
	
	/**
	 * Holds the number of the current start or close round.
	 */
	private int round;
	
	/**
	 * Initialize the loading display.
	 */
	public static void init(Context context) {
		// A second init call is ignored, so the context and screen size captured by the first call
		// stay in use.
		if (instance != null) {
			return;
		}
		
		instance = new DisplayGate(context);
	}
	
	/**
	 * @return The singleton instance of this class. Before accessing, first {@link #init(Context)} must be
	 * called.
	 */
	public static DisplayGate getInstance() {
		// This only logs; callers still get null when init was never called.
		if (instance == null) {
			NPLog.sendErrorToConsoleInAnyCase("Tried to access " + DisplayGate.class.getSimpleName() + " without initialize it first");
		}
		return instance;
	}
	
	/**
     * Initializes this instance.
     */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private DisplayGate(Context context) {
		this.context = context;
    	final Display display = ((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	
    	// From SDK 13 the size comes from Display.getSize; older versions fall back to the
    	// deprecated getWidth and getHeight.
    	if (BuildInfo.sdkVersion >= 13) {
    		final Point size = new Point(); 
    		display.getSize(size);
    		screenWidth = size.x;
    		screenHeight = size.y;
    	} else {
	    	screenWidth = display.getWidth();
	    	screenHeight = display.getHeight();
    	}
	}
	
	/**
	 * @return whether the gate was started
	 */
	public boolean isStarted() {
        return started;
	}
	
	/**
	 * Opens the gate and posts a {@link ScreenshotEvent}. The callback is invoked once all
	 * subscribers replied.
	 */
	public void start(final StartCallback startCallback) {		
		// started is set at once, before any subscriber has replied.
		started = true;
        // pendingCount is shared with close, so each round is numbered and replies from an
        // earlier round are ignored.
        pendingCount = countSubscribers(ScreenshotEvent.class);
        final int startRound = ++round;
        // With no subscriber no reply is expected, so the start goes on at once.
        if (pendingCount == 0) {
        	if (startCallback != null) {
        		startCallback.allowToStartApplication();
        	}
        	return;
        }
		EventBus.getDefault().post(new ScreenshotEvent(new ScreenshotEvent.ResultCallback() {
            @Override
            public void onResult() {
            	if (startRound != round) {
            		return;
            	}
            	// This guard keeps the count from going below zero when more replies arrive than
            	// were counted; for example, a count of 2 and three replies leaves it at 0.
            	if (pendingCount > 0) {
            		--pendingCount;
            	}
            	
            	// The callback runs on every reply that finds the count at zero, so with 2
            	// expected replies it first runs on the second one.
            	if (pendingCount == 0 && startCallback != null) {
            		startCallback.allowToStartApplication();
            	}
            }
		}));
	}
	
	/**
	 * Closes the gate and posts a {@link CloseReasons} event. The callback is invoked once all
	 * subscribers replied.
	 */
	public void close(CloseReasons.CloseReason closeReason, final CloseCallback closeCallback) {
		// started is cleared before any subscriber has replied.
		started = false;
        // This counts the same way as start and also resets the shared pendingCount.
        pendingCount = countSubscribers(CloseReasons.class);
        final int closeRound = ++round;
        // With no subscriber no reply is expected, so the close goes on at once.
        if (pendingCount == 0) {
        	if (closeCallback != null) {
        		closeCallback.allowToCloseApplication();
        	}
        	return;
        }
		EventBus.getDefault().post(new CloseReasons(closeReason, new CloseReasons.ResultCallback() {
            @Override
            public void onResult() {
            	if (closeRound != round) {
            		return;
            	}
            	if (pendingCount > 0) {
            		--pendingCount;
            	}
            	
            	if (pendingCount == 0 && closeCallback != null) {
            		closeCallback.allowToCloseApplication();
            	}
            }
		}));
	}
	
	/**
	 * @return the number of subscribers registered on the default bus for the event type. EventBus
	 * 2.4 has no public count, so its subscription table is read.
	 */
	@SuppressWarnings("unchecked")
	private static int countSubscribers(Class<?> eventType) {
		try {
			final Field field = EventBus.class.getDeclaredField("subscriptionsByEventType");
			field.setAccessible(true);
			synchronized (EventBus.getDefault()) {
				final List<?> subscriptions = ((Map<Class<?>, List<?>>) field.get(EventBus.getDefault())).get(eventType);
				return subscriptions == null ? 0 : subscriptions.size();
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Notify the opening event by posting a {@link ShowLoadingEvent}.
	 */
    public static void notifyStartEvent() {
    	EventBus.getDefault().post(new ShowLoadingEvent());	
	}
    
	/**
	 * Notify the closing event by posting a {@link HideLoadingEvent}.
	 */
    public static void notifyCloseEvent() {
    	EventBus.getDefault().post(new HideLoadingEvent());	
	}
	
    /**
     * A callback interface invoked once all subscribers replied to the close event.
     */
    public interface CloseCallback {
    	
    	/**
    	 * Called when the application can safely close
    	 */
    	public void allowToCloseApplication();
    }
    
    /**
     * A callback interface invoked once all subscribers replied to the start event.
     */
    public interface StartCallback {
    	
    	/**
    	 * Called when the application can safely continue open
    	 */
    	public void allowToStartApplication();
    }
}
