/*
 * Builds one equal-width NPTabButton for each page of a ViewPager and paints an indicator bar
 * under them. setViewPager installs this strip's own page listener on the pager and rebuilds the
 * tabs. That listener tracks the scroll position to move the bar, marks the selected tab and
 * forwards every event to the listener given to setOnPageChangeListener. The pager must already
 * have an adapter that is an IconTabProvider, because notifyDataSetChanged casts it and reads it
 * at once.
 */
package com.pelverix.android.open.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pelverix.android.ui.elements.NPTabButton;

/**
 * A row of icon tabs, one {@link NPTabButton} per page of a {@link ViewPager}, with an indicator
 * line under the current tab that follows the pager's scrolling. Tapping a tab selects its page.
 * The pager's adapter must implement {@link IconTabProvider}.
 */
public class NPPagerSlidingTabStrip extends LinearLayout {

	/**
	 * Gives the icon of each page's tab.
	 */
	public interface IconTabProvider {
		public int getPageIconResId(int position);
	}

	private final Paint indicatorPaint = new Paint();
	private final int indicatorHeight;

	private ViewPager pager;
	/**
	 * The pager holds this strip's listener rather than the caller's, so callers must register
	 * here to keep getting page events.
	 */
	private ViewPager.OnPageChangeListener delegateListener;
	/**
	 * The page at the bar's left edge, and how far the bar has moved from it toward the next page,
	 * from 0 up to 1.
	 */
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;

	public NPPagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// LinearLayout skips onDraw by default, and the indicator bar is painted there.
		setWillNotDraw(false);
		// A bar 3 dp high: 6 px on a screen of density 2.
		indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
		indicatorPaint.setAntiAlias(true);
		indicatorPaint.setStyle(Paint.Style.FILL);
		indicatorPaint.setColor(0xFF666666);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// Replaces any listener already set on the pager.
		pager.setOnPageChangeListener(new PageListener());
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegateListener = listener;
	}

	public void setIndicatorColor(int color) {
		indicatorPaint.setColor(color);
		invalidate();
	}

	/**
	 * @return the tab of the given page, an {@link NPTabButton}
	 */
	public View getTabView(int position) {
		return getChildAt(position);
	}

	private void notifyDataSetChanged() {
		removeAllViews();
		final IconTabProvider provider = (IconTabProvider) pager.getAdapter();
		final int count = pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			final NPTabButton tab = new NPTabButton(getContext());
			// Colour 0 is fully transparent, clearing the button's default background.
			tab.setImageResource(provider.getPageIconResId(i));
			tab.setBackgroundColor(0);
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 shares the strip's width equally among the tabs.
			addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		currentPosition = pager.getCurrentItem();
		updateSelection(currentPosition);
	}

	private void updateSelection(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getChildCount() == 0) {
			return;
		}

		// currentPosition comes from the pager, so it is expected to be a valid child index.
		final View current = getChildAt(currentPosition);
		float left = current.getLeft();
		float right = current.getRight();
		// Blends toward the next tab by the offset: at 0.25, between a tab spanning 0 to 100 and
		// one spanning 100 to 200, the bar spans 25 to 125.
		if (currentPositionOffset > 0f && currentPosition < getChildCount() - 1) {
			final View next = getChildAt(currentPosition + 1);
			left = currentPositionOffset * next.getLeft() + (1f - currentPositionOffset) * left;
			right = currentPositionOffset * next.getRight() + (1f - currentPositionOffset) * right;
		}
		canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
	}

	private final class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			invalidate();
			if (delegateListener != null) {
				delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			updateSelection(position);
			if (delegateListener != null) {
				delegateListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Once scrolling stops, the bar snaps onto the current page so that no partial offset
			// remains.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				currentPosition = pager.getCurrentItem();
				currentPositionOffset = 0f;
				invalidate();
			}
			if (delegateListener != null) {
				delegateListener.onPageScrollStateChanged(state);
			}
		}
	}
}
