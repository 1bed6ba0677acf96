/*
 * A ViewPager that decides, event by event, whether paging or the current TouchImageView gets a
 * gesture, and that reports taps as item clicks. onTouchEvent and onInterceptTouchEvent use the
 * same logic. On DOWN they record the start point in downX/downY, and computeSwipeDelta records it
 * in touchDown. On UP, a movement of at most 5 px on each axis fires the click listener. ViewPager
 * then gets the event only if the image allows scrolling or the drag points away from the edge the
 * image sits on. currentView must be set before touches arrive, because both handlers dereference
 * it.
 */
package com.pelverix.android.open;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.touchgallery.TouchView.TouchImageView;

public class NPGalleryViewPager extends ViewPager {

	/**
	 * Its pagerCanScroll, onLeftSide and onRightSide flags decide whether paging happens, and it
	 * is the view passed to the click listener.
	 */
	private TouchImageView currentView;

	/**
	 * Position of the last ACTION_DOWN, which isTapMovement compares with the UP position.
	 */
	private float downX;

	private float downY;

	PointF touchDown;

	public void setCurrentView(TouchImageView view) {
		this.currentView = view;
	}

	public TouchImageView getCurrentView() {
		return currentView;
	}

	public NPGalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NPGalleryViewPager(Context context) {
		super(context);
	}

	// return differences as x,y values from the touch-down point, or null
	@TargetApi(5)
	private float[] computeSwipeDelta(MotionEvent ev) {
		// ACTION_MASK strips the pointer-index bits, so multi-touch actions match their base case.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchDown = new PointF(ev.getX(0), ev.getY(0));
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_UP:
		// Deltas use pointer 0 relative to touchDown. For example, down at x=300 and a move to
		// x=240 give dx=-60, a leftward drag. Any action not listed here, such as CANCEL, returns
		// null.
		case MotionEvent.ACTION_MOVE:
			PointF point = new PointF(ev.getX(0), ev.getY(0));
			return new float[] { (point.x - touchDown.x),
					(point.y - touchDown.y) };
		case MotionEvent.ACTION_POINTER_UP:
			break;
		}
		return null;
	}

	public interface OnItemClickListener {
		public void onItemClicked(View view, int position);
	}

	protected OnItemClickListener onItemClickListener;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		// The UP check runs before the DOWN bookkeeping, so it compares against the start point of
		// the same gesture.
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			float upX = ev.getX();
			float upY = ev.getY();
			// Calculate the distance moved
			if (isTapMovement(downX, upX, downY, upY)) {
				if (onItemClickListener != null) {
					onItemClickListener.onItemClicked(currentView,
							getCurrentItem());
				}
			} else {
				super.onTouchEvent(ev);
			}
		}
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
		float[] diff = computeSwipeDelta(ev);
		// If currentView.pagerCanScroll() is true, the pager always handles the event. Otherwise it handles
		// leftward deltas with onRightSide set, rightward deltas with onLeftSide set, and delta-less actions with
		// either set.
		if (currentView.pagerCanScroll()) {
			return super.onTouchEvent(ev);
		} else if (diff != null && currentView.onRightSide && diff[0] < 0) {
			return super.onTouchEvent(ev);
		} else if (diff != null && currentView.onLeftSide && diff[0] > 0) {
			return super.onTouchEvent(ev);
		} else if (diff == null && (currentView.onLeftSide || currentView.onRightSide)) {
			return super.onTouchEvent(ev);
		}
		// Returning false leaves the gesture to the image.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			float upX = ev.getX();
			float upY = ev.getY();
			// Calcula a distance moved
			if (isTapMovement(downX, upX, downY, upY)) {
				if (onItemClickListener != null) {
					onItemClickListener.onItemClicked(currentView,
							getCurrentItem());
				}
			}else{
				super.onInterceptTouchEvent(ev);
			}
		}
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
		
		float[] diff = computeSwipeDelta(ev);
		if (currentView.pagerCanScroll()) {
			// Uses the same gating as onTouchEvent, but here a true result means the pager takes
			// the gesture away from the image child.
			return super.onInterceptTouchEvent(ev);
		} else if (diff != null && currentView.onRightSide && diff[0] < 0) {
			return super.onInterceptTouchEvent(ev);
		} else if (diff != null && currentView.onLeftSide && diff[0] > 0) {
			return super.onInterceptTouchEvent(ev);
		} else if (diff == null && (currentView.onLeftSide || currentView.onRightSide)) {
			return super.onInterceptTouchEvent(ev);
		}
		return false;
	}

	/**
	 * Counts as a tap when both axes moved at most 5 raw pixels. For example, dx=5 and dy=3 is a
	 * tap, but dx=6 is not.
	 */
	private static boolean isTapMovement(float x1, float x2, float y1, float y2) {

		boolean result;
		float x = Math.abs(x1 - x2);
		float y = Math.abs(y1 - y2);

		if (x > 5 || y > 5) {
			result = false;
		} else {
			result = true;
		}

		return result;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
}
