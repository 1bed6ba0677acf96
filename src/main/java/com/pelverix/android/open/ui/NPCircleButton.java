package com.pelverix.android.open.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.pelverix.android.R;

/**
 * A circular button
 *
 */
public class NPCircleButton extends NPButton {
	
	private int diameter;
	private Paint paint;
	private float maxTextSize;

	public NPCircleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);    
	}

	public NPCircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NPCircleButton(Context context) {
		super(context);
	}

	/**
	 * Fields are set here, before calling super, because this method runs from the superclass
	 * constructor. Assigning them in this class's constructors would come too late for that first
	 * call.
	 */
	@Override
	protected final void initAttributes(Context context, AttributeSet attrs) {
		paint = new Paint();
		paint.set(getPaint());
		maxTextSize = getResources().getDimension(R.dimen.np__game_mode_max_text_size);
		super.initAttributes(context, attrs);
	}

	@Override
	protected final LayerDrawable getLayerDrawable() {
		return (LayerDrawable)getResources().getDrawable(R.drawable.np__circle_button);
	}

	/**
	 * Needs layout params to be present already, so call it only once the view has been inflated
	 * or added to a parent.
	 */
	public void setDiameter(int diameter) {
		this.diameter = diameter;
		final ViewGroup.LayoutParams params = getLayoutParams();
		params.height = params.width = this.diameter;
		setLayoutParams(params);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The diameter is taken from the smaller side only while it is still unset. An explicit
		// setDiameter, or the first measured size, stays after that.
		if (diameter == 0) {
			diameter = Math.min(h, w);
		}
	}

	/**
	 * Call this method after setting the button text. Then, the font size will
	 * be adjusted to fit inside the button according to it's drawing size
	 */
	public void adjustTextSize() {
		final int diameter = this.diameter;
		// Side of the square inscribed in the circle, e.g. diameter 200 gives 141 px of room
		// before padding.
		final int H = (int)(diameter / Math.sqrt(2));
		
		final String text = getText().toString();
		if (H <= 0 || text == null || text.length() == 0) {
			return;
		}
		
		final int availableWidth  = H - getPaddingLeft() - getPaddingRight();
		if (availableWidth <= 2) {
			return;
		}

		// Check first whether the maximum text size already fits
		paint.set(getPaint());
		paint.setTextSize(maxTextSize);
		if (paint.measureText(text) <= availableWidth) {
			// No problem, text size is OK
			setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
			return;
		}

		// Binary Search
		float lo = getResources().getDimension(R.dimen.np__game_mode_min_text_size);
		float hi = getResources().getDimension(R.dimen.np__game_mode_max_text_size);
		float come_on = 0.5f;
		// Halves the range until it is at most 0.5 px. A 20 px range takes 6 steps, since 20/64 is
		// about 0.31. If even the minimum size is too wide, lo stays at the minimum.
		while ((hi - lo) > come_on) {
			float size = (hi+lo)/2;
			paint.setTextSize(size);
			// An exact fit counts as too big, so lo always measures strictly narrower than the
			// available width.
			if (paint.measureText(text) >= availableWidth) {
				hi = size; // Too big
			} else {
				lo = size; // Too small
			}
		}

		// Use lo, to make sure we got something that fits
		setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
	}
}
