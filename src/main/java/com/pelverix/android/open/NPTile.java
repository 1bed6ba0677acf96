/*
 * RelativeLayout tile that handles its own touches and consumes every event. DOWN calls press,
 * which swaps in the pressed background, shifts the children by a shadow padding and schedules a
 * long-press check for 1000 ms later. UP and CANCEL call unpress, which reverses that and cancels
 * the check. It then fires the click listener unless a long press consumed the gesture or the
 * gesture was cancelled. clickPending carries that decision from the handler callback to unpress
 * and is reset to true after each unpress.
 */
package com.pelverix.android.open;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelverix.android.R;

public class NPTile extends RelativeLayout {

	private View.OnClickListener clickListener;
	private View.OnLongClickListener longClickListener;
	private boolean clickPending = true;
	private boolean pressable = true;

	final Handler handler = new Handler();

	/**
	 * Runs on the handler's looper one second after press. If the long click is consumed,
	 * clickPending becomes false and the following unpress skips the click.
	 */
	Runnable longPressRunnable = new Runnable() {
		public void run() {
			synchronized (NPTile.this) {
				if (longClickListener == null) {
					clickPending = true;
					return;
				}

				boolean consumed = longClickListener.onLongClick(NPTile.this);
				if (consumed) {
					clickPending = false;
				} else {
					clickPending = true;
				}
			}
		}
	};

	public NPTile(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public NPTile(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NPTile(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NPTile(Context context) {
		super(context);
	}

	public void press() {
		// When the tile is not pressable, no long press is scheduled, so UP always fires the
		// click.
		if (!pressable) {
			return;
		}
		// If they hold it long enough, then it's a long click completely.
		handler.postDelayed(longPressRunnable, 1000);

		setBackgroundResource(R.drawable.np__tile_background_pressed);
		int padding = this.getResources().getDimensionPixelSize(
				R.dimen.np__widget_button_shadow_seen_padding);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);

			// Translations are added to the current values, so each press must be paired with an
			// unpress that subtracts the same padding.
			child.setTranslationX(child.getTranslationX() + padding);
			child.setTranslationY(child.getTranslationY() + padding);

			child.invalidate();

		}
	}

	public void unpress() {
		if (pressable) {
			handler.removeCallbacks(longPressRunnable);

			setBackgroundResource(R.drawable.np__tile_background_unpressed);
			int padding = this.getResources().getDimensionPixelSize(
					R.dimen.np__widget_button_shadow_seen_padding);
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);

				child.setTranslationX(child.getTranslationX() - padding);
				child.setTranslationY(child.getTranslationY() - padding);

				child.invalidate();
			}
		}
		// This click check runs even when the tile is not pressable.
		if (clickListener != null && clickPending) {
			clickListener.onClick(this);
		}
		clickPending = true;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// getAction is not masked, so secondary-pointer actions match no case and are ignored.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			press();
			break;

		case MotionEvent.ACTION_UP:
			unpress();
			break;

		case MotionEvent.ACTION_CANCEL:
			// Clears the pending click before unpress so that a cancelled gesture fires no click.
			clickPending = false;
			unpress();
			break;
		}
		return true;
	}

	/**
	 * onTouchEvent does not call super, so touches reach only the listeners stored by this setter
	 * and setOnLongClickListener.
	 */
	public void setOnItemClickListener(OnClickListener listener) {
		clickListener = listener;
	}

	public void setOnLongClickListener(OnLongClickListener listener) {
		longClickListener = listener;
	}

	public void setPressable(boolean pressable) {
		this.pressable = pressable;
	}

}
