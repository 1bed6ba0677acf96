package com.pelverix.android.ui.common;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.pelverix.android.R;
import com.pelverix.android.events.ScreenshotEvent;

import de.greenrobot.event.EventBus;

/**
 * The background shared by the dashboard and its dialogs. It answers the gate's
 * {@link ScreenshotEvent} when it has the background ready, so the dashboard can open.
 */
public final class BackgroundImage {

	private static BackgroundImage instance = null;

	private final Context context;
	private Drawable background = null;

	public static void init(Context context) {
		if (instance != null) {
			return;
		}

		instance = new BackgroundImage(context.getApplicationContext());
		EventBus.getDefault().register(instance);
	}

	public static BackgroundImage getInstance() {
		return instance;
	}

	private BackgroundImage(Context context) {
		this.context = context;
	}

	/** A drawable of the shared background for one caller, which sizes it for its own view. */
	public Drawable getBackground() {
		if (background == null) {
			background = new ColorDrawable(context.getResources().getColor(R.color.np__palette_dark_blue));
		}
		return background.getConstantState().newDrawable(context.getResources());
	}

	public void onEvent(ScreenshotEvent event) {
		getBackground();
		if (event.getCallback() != null) {
			event.getCallback().onResult();
		}
	}
}
