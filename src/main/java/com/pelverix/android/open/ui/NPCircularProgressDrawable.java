/*
 * Draws a quarter-circle stroke that turns while running. start queues the frame runnable through
 * the drawable's callback; each frame advances the angle, asks for a redraw and queues itself
 * again until stop clears the flag and removes it. draw only reads the current angle, so after
 * stop the arc stays where it was.
 */
package com.pelverix.android.open.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * An indeterminate progress drawable: an arc turning round the centre of its bounds between
 * {@link #start()} and {@link #stop()}. Made by its {@link Builder}.
 */
public class NPCircularProgressDrawable extends Drawable implements Animatable {

	/**
	 * About 60 frames a second; at 8 degrees a frame a full turn takes 45 frames, about 720 ms.
	 */
	private static final long FRAME_DELAY = 16;
	private static final int ARC_LENGTH = 90;
	private static final int DEGREES_PER_FRAME = 8;

	/**
	 * Builds the drawable with the default look.
	 */
	public static class Builder {

		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public NPCircularProgressDrawable build() {
			// A stroke 4 density-independent pixels wide: on a screen of density 2 that is 8 px.
			return new NPCircularProgressDrawable(4 * context.getResources().getDisplayMetrics().density);
		}
	}

	private final Paint paint = new Paint();
	private final RectF arcBounds = new RectF();
	private boolean running = false;
	private int angle = 0;

	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			// The modulo keeps the angle within 0 to 352; 8 divides 360, so each turn ends exactly
			// where it began.
			angle = (angle + DEGREES_PER_FRAME) % 360;
			invalidateSelf();
			// Checked on every frame so that the chain ends once stop has cleared the flag.
			if (running) {
				scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
			}
		}
	};

	private NPCircularProgressDrawable(float strokeWidth) {
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(0xFFFFFFFF);
	}

	@Override
	public void start() {
		// Without this guard a second frame chain would start and the arc would turn twice as
		// fast.
		if (running) {
			return;
		}
		running = true;
		scheduleSelf(frame, SystemClock.uptimeMillis() + FRAME_DELAY);
		invalidateSelf();
	}

	@Override
	public void stop() {
		running = false;
		unscheduleSelf(frame);
		invalidateSelf();
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void draw(Canvas canvas) {
		// The stroke is centred on the arc path, so insetting by half its width keeps it inside
		// the bounds; with an 8 px stroke the path lies 4 px in.
		final float inset = paint.getStrokeWidth() / 2f;
		arcBounds.set(getBounds());
		arcBounds.inset(inset, inset);
		// drawArc measures from 3 o'clock, so subtracting 90 puts angle 0 at 12 o'clock.
		canvas.drawArc(arcBounds, angle - 90, ARC_LENGTH, false, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
