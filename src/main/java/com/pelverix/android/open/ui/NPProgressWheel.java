/*
 * Draws a turning quarter arc only while spinning. spin sets the flag and asks for a redraw, and
 * each onDraw advances the angle and asks for the next draw 16 ms later. The animation therefore
 * lasts as long as drawing goes on. stopSpinning clears the flag and resets the angle, so the next
 * draw shows nothing.
 */
package com.pelverix.android.open.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spinning arc: {@link #spin()} starts it turning and {@link #stopSpinning()} stops it.
 */
public class NPProgressWheel extends View {

	private static final int ARC_LENGTH = 90;
	private static final int DEGREES_PER_FRAME = 8;

	private final Paint paint = new Paint();
	private final RectF bounds = new RectF();
	private boolean spinning = false;
	private int angle = 0;

	public NPProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		paint.setColor(0xFFFFFFFF);
	}

	public void spin() {
		spinning = true;
		invalidate();
	}

	public void stopSpinning() {
		spinning = false;
		angle = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!spinning) {
			return;
		}

		final float inset = paint.getStrokeWidth() / 2f;
		// Fits the arc inside the padding, inset by half the stroke width so that the stroke is
		// not clipped.
		bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
				getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
		canvas.drawArc(bounds, angle - 90, ARC_LENGTH, false, paint);
		angle = (angle + DEGREES_PER_FRAME) % 360;
		postInvalidateDelayed(16);
	}
}
