/*
 * Shows a spinning loading icon as a separate non-focusable, non-touchable toast-type window added
 * through the application WindowManager. show and hide toggle the showing flag. hide removes the
 * window 500 ms later on the main thread, and a show during that delay cancels the pending removal
 * and updates the still-attached view instead of adding it again. A direct show registers the
 * instance on the greenrobot EventBus so that posted ShowLoadingEvent and HideLoadingEvent drive
 * it. A direct hide unregisters it.
 */
package com.pelverix.android.ui.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelverix.android.R;
import com.pelverix.android.events.HideLoadingEvent;
import com.pelverix.android.events.ShowLoadingEvent;

public final class LoadingIndicator {
	
	/**
	 * gravity and the two offsets are copied into fresh layout parameters on each show.
	 */
	private int gravity = Gravity.CENTER;
	
	private int offsetX = 0;
	
	private int offsetY = 0;

	private final View indicatorView;
	
	private final View backgroundView;
	
	private final WindowManager windowManager;
	
	private WindowManager.LayoutParams layoutParams;
	
	private final Animation rotationAnimation;
	
	/**
	 * The delayed removal runs on the main thread, which owns the overlay window.
	 */
	private final Handler hideHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * showing follows what callers asked for, while attached follows whether the view is really in
	 * the window manager; they differ during the 500 ms after a hide.
	 */
	private boolean showing = false;
	
	private boolean attached = false;
	
	/**
	 * EventBus finds subscriber methods named onEvent by their parameter type. Passing true keeps
	 * the bus registration, so a bus-driven hide does not unsubscribe.
	 */
	public final void onEvent(HideLoadingEvent event) {
		hideView(true);
	}
	
	public final void onEvent(ShowLoadingEvent event) {
		showView(true);
	}

	@SuppressLint("InflateParams")
	public LoadingIndicator(Context context) {
		
		if (null == context) {
			throw new IllegalArgumentException("NPLoadingIndicator - You cannot use a null context.");
		}

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		indicatorView = inflater.inflate(R.layout.np__widget_icon_loading_indicator, null);
		backgroundView = indicatorView.findViewById(R.id.np__nextpeer_icon_loading_indicator_image_background);
		rotationAnimation = AnimationUtils.loadAnimation(context, R.anim.np__icon_loading_indicator_rotation);
		// The window manager comes from the application context, so the overlay is added outside
		// any activity's window.
		windowManager = (WindowManager) indicatorView.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		
	}
	
	public final void show() {
		showView(false);
	}
	
	private void hideView(boolean receivedWide) {
		
		// Unregister from the event bus
		if (!receivedWide) {
			de.greenrobot.event.EventBus.getDefault().unregister(this);
		}
		
		// If the view is still shown
		if (showing) {
			
			// Clearing the flag at once lets a show inside the delay take the show branch again.
			showing = false;
			
			final Runnable removeViewRunnable = new Runnable() {
				
				@Override
				public void run() {
					windowManager.removeView(indicatorView);
					attached = false;
				}
			};
			
			// Remove the view after a short delay
			hideHandler.postDelayed(removeViewRunnable, 500);
		}
	}
	
	private void showView(boolean receivedWide) {
		
		// Without a window manager the show is ignored and showing stays false.
		if (null == windowManager) {
			return;
		}
	
		// If the view was not shown yet
		if (!showing) {
			
			showing = true;

			// Prepare the layout parameters
			layoutParams = new WindowManager.LayoutParams();
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			layoutParams.format = PixelFormat.TRANSLUCENT;
			layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
			layoutParams.gravity = gravity;
			layoutParams.x = offsetX;
			layoutParams.y = offsetY;
			layoutParams.windowAnimations = android.R.style.Animation_Toast;
			
			backgroundView.startAnimation(rotationAnimation);			
			// Passing null cancels every pending removal on this handler. For example, a hide at 0
			// ms followed by a show at 200 ms keeps the view attached, and the next lines only
			// update its layout.
			hideHandler.removeCallbacksAndMessages(null);
			// Adding a view that is still attached would fail, so the attached flag decides
			// between updating and adding.
			if (attached) {
				windowManager.updateViewLayout(indicatorView, layoutParams);
			} else {
				windowManager.addView(indicatorView, layoutParams);
				attached = true;
			}
			
			// Register on the event bus for the show and hide events
			if (!receivedWide && !de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
				// Registration happens only when the view is shown and not yet registered; a second
				// show while it is showing skips this.
				de.greenrobot.event.EventBus.getDefault().register(this);
			}
		}
	}
	
	public final void hide() {
		hideView(false);
	}
	
}
