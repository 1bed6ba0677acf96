/*
 * Builds a button whose background is its own copy of a layered drawable, in which layers found by
 * id carry the fill, the border stroke and the shadow. Constructors read styled attributes through
 * initAttributes, and setters and press changes rewrite those same layers and reinstall the copy
 * as background. Pressing darkens the fill and border and hides the shadow, and release restores
 * the stored values. Clicks that come within one second of the last delivered click are dropped.
 */
package com.pelverix.android.open.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.open.NPAssert;

/**
 * A button component that displays a color of choice, with a border and with or without shadow.
 */
public class NPButton extends NPDrawableAlignedButton {

	/**
	 * Stored unpressed fill color; the pressed shade is derived from this value.
	 */
	private int color;
	private int textColor;
	private int borderColor;
	/**
	 * Requested shadow state, reapplied on release after a press has hidden the shadow.
	 */
	private boolean shadow = true;
	private LayerDrawable ownLayerDrawable;
	
	public NPButton(Context context) {
        super(context);
        initAttributes(context, null);
	}
	
	public NPButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public NPButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	protected void initAttributes(Context context, AttributeSet attrs) {
		// XXX Derived classes must call initAttributes (and proceed with their specific job afterwards)
		color = Color.BLACK;
		textColor = Color.WHITE;
		borderColor = Color.BLACK;
		
		if (attrs != null) {
			TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.NPButton);
			color = arr.getColor(R.styleable.NPButton_np__button_color, color);
			textColor = arr.getColor(R.styleable.NPButton_np__button_text_color, textColor);
			// With no border attribute the border takes the fill color just read, not the black
			// set above.
			borderColor = arr.getColor(R.styleable.NPButton_np__button_border_color, color);
			shadow = arr.getBoolean(R.styleable.NPButton_np__button_shadow, true);
			arr.recycle();
		}
        
        applyColor(color);
        setTextColor(textColor);
        setShadow(shadow);
	}
	
	public void setColor(int color) {
		this.color = color;
		this.borderColor = color;
		applyColor(this.color);
	}
	
	/**
	 * Set the button color and border color
	 * @param color buttons color
	 * @param borderColor border color
	 */
	public void setColorWithBorder(int color, int borderColor) {
		this.color = color;
		this.borderColor = borderColor;
		applyColor(this.color);
	}
	
	/**
	 * Fills the color layer and strokes the border layer with the stored borderColor, then
	 * reinstalls the background. Both layers must exist as gradient drawables in the resource.
	 */
	@SuppressLint("NewApi")
	private void applyColor(int color) {
		final LayerDrawable layer = getOwnLayerDrawable();
		final GradientDrawable buttonColor = (GradientDrawable)layer.findDrawableByLayerId(R.id.np__button_color);
		buttonColor.setColor(color);
		
		// Set border color with border width
		final GradientDrawable buttonBorderColor = (GradientDrawable)layer.findDrawableByLayerId(R.id.np__button_border_color);
		final int borderWidth = (int) getResources().getDimension(R.dimen.np__widget_button_border_width);
		buttonBorderColor.setStroke(borderWidth, borderColor);
		
		// Apply changes
		applyBackground(layer);
	}
	
	/**
	 * Shows or hides the shadow layer by alpha; without a shadow layer nothing changes, not even
	 * the background.
	 */
	private void applyShadow(boolean shadow) {
		final LayerDrawable layer = getOwnLayerDrawable();
		final GradientDrawable buttonShadow = (GradientDrawable)layer.findDrawableByLayerId(R.id.np__button_shadow);
		if (buttonShadow != null) {
			if (shadow) {
				buttonShadow.setAlpha(255); // Full opacity
			} else {
				buttonShadow.setAlpha(0); // Transparent
			}
			applyBackground(layer);
		}
	}
	
	/**
	 * Overridable source of the layers; any replacement resource must contain the same layer ids
	 * for the casts in applyColor.
	 */
	protected LayerDrawable getLayerDrawable() {
		return (LayerDrawable)getResources().getDrawable(R.drawable.np__button);
	}
	
	/**
	 * This button's own mutated copy of the layers, so colors set here do not change other buttons.
	 */
	private LayerDrawable getOwnLayerDrawable() {
		if (ownLayerDrawable == null) {
			// Created once on first use and reused by every later color and shadow change.
			ownLayerDrawable = (LayerDrawable)getLayerDrawable().mutate();
		}
		return ownLayerDrawable;
	}
	
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		if (pressed) {
			// Darken the color by lowering its HSV value
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			// Scaling the HSV value by 0.75 darkens without changing hue, e.g. a value of 0.8
			// becomes 0.6.
			hsv[2] *= 0.75f;
			int darkerColor = Color.HSVToColor(hsv);
			applyColor(darkerColor);
			
			// Set border color with border width
			final LayerDrawable layer = getOwnLayerDrawable();
			final GradientDrawable buttonBorderColor = (GradientDrawable)layer.findDrawableByLayerId(R.id.np__button_border_color);
			final int borderWidth = (int) getResources().getDimension(R.dimen.np__widget_button_border_width);
			// Replaces the stroke that applyColor just set from borderColor, so the pressed border
			// matches the darkened fill.
			buttonBorderColor.setStroke(borderWidth, darkerColor);
			
			// Apply changes
			applyBackground(layer);
			
			applyShadow(false);
		} else {
			applyColor(color);
			applyShadow(shadow);
		}
	}

	
	@SuppressLint("NewApi")
	private void applyBackground(LayerDrawable layer) {
		// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			setBackgroundDrawable(layer);
		} else {
			setBackground(layer);
		}
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Every listener is wrapped, including null, whose wrapper swallows the click.
		super.setOnClickListener(new SingleOnClickListener(l));
	}
	
	private class SingleOnClickListener implements OnClickListener {
		private final OnClickListener listener;
		private long lastClickTime = 0;
		
		public SingleOnClickListener(OnClickListener listener) {
			this.listener = listener;
		}
		
		@Override
		public void onClick(View v) {
			final long time = SystemClock.elapsedRealtime();
			// After a click delivered at time T, one at T+600 ms is dropped and one at T+1200 ms
			// is delivered, since dropped clicks leave lastClickTime unchanged.
			if (time - lastClickTime < 1000) {
				return;
			}
			this.lastClickTime = SystemClock.elapsedRealtime();
			if (listener != null) {
				listener.onClick(v);
			}
		}
	}
	
	public void setShadow(boolean shadow) {
		this.shadow = shadow;
		applyShadow(this.shadow);
	}
	
	/**
	 * Enlarges the touch area by padding pixels on each side; wrapperView is null-checked and used
	 * to post the work, while the delegate goes to the button's own parent.
	 */
	public void delegateTouchToWrapperView(final int padding, final View wrapperView) {
		
		NPAssert.isNotNull(wrapperView, "Can't delegate touch without parent wrapper view");
		
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The hit rect is in parent coordinates, hence the parent gets the delegate; e.g.
				// (10, 10, 50, 40) with padding 8 becomes (2, 2, 58, 48).
				Rect r = new Rect();
				getHitRect(r);
				r.right += padding;
				r.bottom += padding;
				r.left -= padding;
				r.top -= padding;
				TouchDelegate touchDelegate = new TouchDelegate(r, NPButton.this);
				if (View.class.isInstance(getParent())) {
					((View) getParent()).setTouchDelegate(touchDelegate);
				}
			}
		};
		// Runs the work later on the UI thread rather than inside this call, so the bounds are
		// read after the current pass completes.
		wrapperView.post(runnable);
	}
}
