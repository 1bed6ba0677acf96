/*
 * Draws a TextView's text turned a quarter turn. It measures with width and height swapped, then
 * rotates the canvas before drawing the text layout. Bottom gravity selects counter-clockwise
 * text; any other gravity selects clockwise text.
 */
package com.pelverix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public final class NextpeerUIVerticalTextView extends TextView {

	final boolean rotated;

	public NextpeerUIVerticalTextView(final Context context, final AttributeSet attributeSet) {
		super(context, attributeSet);

		final int gravity = getGravity();

		if (Gravity.isVertical(gravity) &&
			(gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
			setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
			rotated = false;
		} else {
			rotated = true;
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure with swapped dimensions, then report them swapped back
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);

		// The measured size is swapped back, so the view takes the rotated size that fits the
		// sideways text.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		final TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        canvas.save();

        if (rotated) {
        	// For clockwise text, the canvas is shifted right by the width so the rotated text
        	// lands inside the view.
        	canvas.translate(getWidth(), 0);
            canvas.rotate(90);
	   	} else {
	        // For counter-clockwise text, the canvas is shifted down by the height so the text,
	        // reading bottom to top, stays within the view's bounds.
	        canvas.translate(0, getHeight());          
	        canvas.rotate(-90);
	   	}             

        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        // Only the text layout is drawn here, in the rotated frame, because super.onDraw is not
        // called.
        getLayout().draw(canvas);
        canvas.restore();
	}
}
