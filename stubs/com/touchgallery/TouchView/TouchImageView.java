/*
 * Stand-in for the TouchImageView of the Android-Touch-Gallery library (not served by Maven
 * Central): a small replacement written for this project, with only what the SDK calls.
 * An ImageView that fits its image, zooms with two fingers and pans the zoomed image with one.
 * pagerCanScroll() tells the gallery pager when it may swipe (the image is not zoomed);
 * onLeftSide/onRightSide tell it that a zoomed image is panned to that edge.
 */
package com.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 3f;

	/** Set when a zoomed image is panned to its left edge. */
	public boolean onLeftSide = false;
	/** Set when a zoomed image is panned to its right edge. */
	public boolean onRightSide = false;

	private final Matrix matrix = new Matrix();
	private final float[] values = new float[9];
	private final ScaleGestureDetector scaleDetector;
	private float scale = 1f;
	private float lastX;
	private float lastY;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
				factor = newScale / scale;
				scale = newScale;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
	}

	/** True while the image is not zoomed, so the pager may swipe. */
	public boolean pagerCanScroll() {
		return scale <= 1f;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor may set an image before this class's fields exist.
		if (scaleDetector != null) {
			fitImage();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && scale > 1f) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				fixTranslation();
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		default:
			break;
		}
		return true;
	}

	/** Scales the image to fit the view, centred, and resets the zoom. */
	private void fitImage() {
		Drawable drawable = getDrawable();
		int vw = getWidth();
		int vh = getHeight();
		scale = 1f;
		matrix.reset();
		if (drawable != null && vw > 0 && vh > 0 && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			float fit = Math.min((float) vw / drawable.getIntrinsicWidth(), (float) vh / drawable.getIntrinsicHeight());
			matrix.postScale(fit, fit);
			matrix.postTranslate((vw - drawable.getIntrinsicWidth() * fit) / 2f, (vh - drawable.getIntrinsicHeight() * fit) / 2f);
		}
		onLeftSide = false;
		onRightSide = false;
		setImageMatrix(matrix);
	}

	/** Keeps the zoomed image over the view and updates the edge flags. */
	private void fixTranslation() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		matrix.getValues(values);
		float imageWidth = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
		float imageHeight = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
		float dx = limit(values[Matrix.MTRANS_X], getWidth(), imageWidth);
		float dy = limit(values[Matrix.MTRANS_Y], getHeight(), imageHeight);
		matrix.postTranslate(dx - values[Matrix.MTRANS_X], dy - values[Matrix.MTRANS_Y]);
		onLeftSide = imageWidth <= getWidth() || dx >= 0f;
		onRightSide = imageWidth <= getWidth() || dx <= getWidth() - imageWidth;
		setImageMatrix(matrix);
	}

	/** The translation that keeps an image of the given size over the view, centred if smaller. */
	private static float limit(float trans, float viewSize, float imageSize) {
		if (imageSize <= viewSize) {
			return (viewSize - imageSize) / 2f;
		}
		return Math.max(viewSize - imageSize, Math.min(0f, trans));
	}
}
