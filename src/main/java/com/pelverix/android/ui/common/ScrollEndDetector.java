/*
 * Forwards every scroll event to an optional wrapped listener. Once armed, it calls back the first
 * time the first visible child's top edge moves, then disarms.
 */
package com.pelverix.android.ui.common;

import android.view.View;
import android.widget.AbsListView;

public final class ScrollEndDetector implements AbsListView.OnScrollListener {
	
	public static interface ScrollEndListener {
		public void onScrollEnd();
	}
	
	private ScrollEndListener callback;
	private AbsListView.OnScrollListener wrappedListener;
	
	private int lastTop;
	private boolean scrolling = false;
	
	public ScrollEndDetector(ScrollEndListener scrollListener, AbsListView.OnScrollListener wrapped) {
		callback = scrollListener;
		wrappedListener = wrapped;
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		if (wrappedListener != null) {
			wrappedListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (wrappedListener != null) {
			wrappedListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		
		View firstChild = view.getChildAt(0);
		// An empty list reports a top of 0.
		int top = firstChild == null ? 0 : firstChild.getTop();
		boolean currentScroll = top != lastTop;
		
		// lastTop is updated on every call, armed or not. Example: with lastTop -20, armed, and a
		// new top of -60, the callback fires once and scrolling becomes false.
		lastTop = top;
		if (currentScroll && scrolling) {
			if (callback != null) {
				callback.onScrollEnd();
			}
			scrolling = false;
		}
	}
	
	/**
	 * Call this before the movement that should trigger the callback.
	 */
	public final void armScrollEnd() {
		scrolling = true;
	}

}
