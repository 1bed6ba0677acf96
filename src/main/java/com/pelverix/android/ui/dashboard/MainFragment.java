/*
 * Hosts the dashboard's tab pager. onCreateView inflates the pager and tab strip and creates the
 * shared FragmentNavigator, and onActivityCreated then attaches a TabPagerAdapter whose pages
 * register with that navigator as they are built. Page selections from the strip go to the
 * navigator, which deactivates the old tab's top page and activates the new one, and badge
 * callbacks from the push service mark tab buttons. The static badgeOwner field stops a replaced
 * dashboard from clearing a newer dashboard's badge listener. setSelectedTab only takes effect if
 * it is called before onActivityCreated, because that is where selectedTab is read.
 */
package com.pelverix.android.ui.dashboard;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddies.BuddyService;
import com.pelverix.android.match.MatchManager;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPPagerSlidingTabStrip;
import com.pelverix.android.push.PushNotificationManager;
import com.pelverix.android.ui.common.ProgressFragment;
import com.pelverix.android.ui.elements.NPTabButton;

public final class MainFragment extends ProgressFragment implements ViewPager.OnPageChangeListener {

	protected ViewPager viewPager;
	
	protected NPPagerSlidingTabStrip tabStrip;
	
	private TabPagerAdapter pagerAdapter;
	
	/**
	 * Holds one of the LaunchTarget values, not a pager position; onActivityCreated maps it to a
	 * position.
	 */
	private int selectedTab = LaunchTarget.FIRST;
	
	/**
	 * Arguments given to setSelectedTab. They are handed to the navigator for whichever position
	 * is selected, on every selection.
	 */
	private Bundle arguments;
	
	/**
	 * The dashboard whose listener the badge service holds; a newer dashboard may replace it
	 * before an older one is destroyed.
	 */
	private static MainFragment badgeOwner;
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View baseView = inflater.inflate(R.layout.np__main_fragment, container, false);
		this.viewPager = (ViewPager) baseView.findViewById(R.id.np__view_pager);
		this.tabStrip = (NPPagerSlidingTabStrip) baseView.findViewById(R.id.np__tabs);

		// initialize does nothing after its first call, so a re-created dashboard keeps the same
		// navigator and its current tab. This must run before onActivityCreated, because the
		// adapter's instantiateItem calls getInstance().registerFragment.
		FragmentNavigator.initialize();
		
		return super.onCreateView(inflater, (ViewGroup) baseView, savedInstanceState);
	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.pagerAdapter = new TabPagerAdapter(getResources(), getChildFragmentManager());		
		
		this.viewPager.setAdapter(this.pagerAdapter);
		this.tabStrip.setViewPager(this.viewPager);
		this.tabStrip.setOnPageChangeListener(this);
		
		updateIndicatorColor(this.viewPager.getCurrentItem());
		
		// Example: THIRD (3) selects TabType.toIndex(TAB_BUDDIES) = 3. FIRST and SECOND both
		// select position 2, the challenges tab. FOURTH matches no case, so the pager keeps its
		// current item.
		switch(this.selectedTab) {
			case LaunchTarget.FIRST:
				this.viewPager.setCurrentItem(TabType.toIndex(TabType.TAB_CHALLENGES));
				break;
			case LaunchTarget.SECOND:
				this.viewPager.setCurrentItem(TabType.toIndex(TabType.TAB_CHALLENGES));
				break;
			case LaunchTarget.THIRD:
				this.viewPager.setCurrentItem(TabType.toIndex(TabType.TAB_BUDDIES));
				break;
		}
		
		PushNotificationManager badgeService = PushNotificationManager.getInstance();
		// Returning here skips both the listener and the badgeOwner assignment, so this instance's
		// onDestroyView will not clear any listener.
		if (badgeService == null) {
			NPLog.e("badgeService is null!");
			return;
		}
		
		// Listen to changes in the tabs badges
		badgeService.setBadgeListener(new PushNotificationManager.BadgeListener() {
			
			@Override
			public void showMoreBadge() {
				NPTabButton button = (NPTabButton) MainFragment.this.tabStrip.getTabView(TabType.toIndex(TabType.TAB_MORE));
				button.setBadged(true);		
			}
			
			@Override
			public void showMessagesBadge() {
				// The messages badge is shown on the More tab (position 4), the same button
				// showMoreBadge marks.
				NPTabButton button = (NPTabButton) MainFragment.this.tabStrip.getTabView(TabType.toIndex(TabType.TAB_MORE));
				button.setBadged(true);
			}
			
			@Override
			public void showMatchBadge() {
				NPTabButton button = (NPTabButton) MainFragment.this.tabStrip.getTabView(TabType.toIndex(TabType.TAB_CHALLENGES));
				button.setBadged(true);	
				
				Analytics.logEvent("NPA_CHALLENGES_BADGE_UPDATE");
				
				MatchManager.getInstance().invalidate();
			}
			
			@Override
			public void showBuddiesBadge() {
				NPTabButton button = (NPTabButton) MainFragment.this.tabStrip.getTabView(TabType.toIndex(TabType.TAB_BUDDIES));
				button.setBadged(true);	
				
				Analytics.logEvent("NPA_BUDDIES_BADGE_UPDATE");
				
				BuddyService.getInstance().markStale();
			}

			@Override
			public void reset() {				
				// Returns early when viewPager is null. Otherwise the stream tab (position 0) is
				// badged only when it is not the current item.
				final ViewPager viewPager = MainFragment.this.viewPager; 
				if (viewPager == null) {
					return;
				}
				
				if (viewPager.getCurrentItem() == TabType.toIndex(TabType.TAB_MAIN)) {
					// No need to show the badge as it's the selected tab
					return;
				}
				
				NPTabButton button = (NPTabButton) MainFragment.this.tabStrip.getTabView(TabType.toIndex(TabType.TAB_MAIN));
				button.setBadged(true);	
				
				Analytics.logEvent("NPA_STREAM_BADGE_UPDATE");
			}			
		});
		// Set after the listener is installed. Example: dashboard A registers, then dashboard B
		// registers and becomes owner. When A is destroyed later, badgeOwner is B, so A leaves B's
		// listener in place.
		badgeOwner = this;
	}
	
	@Override
	public void onDestroyView() {
		PushNotificationManager badgeService = PushNotificationManager.getInstance();
		if (badgeService != null && badgeOwner == this) {
			badgeService.setBadgeListener(null);
			badgeOwner = null;
		}
		super.onDestroyView();
	}
	
	/**
	 * Returns true only when the navigator popped a child page on the current tab. It returns
	 * false when that tab has no live registered page, when its child back stack is empty, or when
	 * the pop emptied a TabHostFragment's stack; the caller then handles the back press itself.
	 */
	public static boolean handleBackPress() {
		if (FragmentNavigator.getInstance().popFragment()) {
			// The back press was handled by a child fragment
			return true;
		}			
		
		// The back press was not handled
		return false;
	}
	
	public final void setSelectedTab(int selectedTab, Bundle arguments) {
		this.selectedTab = selectedTab;
		this.arguments = arguments;
	}	
	
	/**
	 * Cases 0 to 4 follow the TabType.toIndex order; any other position gets the More colour.
	 */
	private void updateIndicatorColor(int position) {
		switch (position) {
			case 0:
				this.tabStrip.setIndicatorColor(getResources().getColor(R.color.np__tab_stream_underline_color));
				break;
			case 1:
				this.tabStrip.setIndicatorColor(getResources().getColor(R.color.np__tab_leaderboard_underline_color));
				break;
			case 2:
				this.tabStrip.setIndicatorColor(getResources().getColor(R.color.np__tab_challenges_underline_color));
				break;
			case 3:
				this.tabStrip.setIndicatorColor(getResources().getColor(R.color.np__tab_buddies_underline_color));
				break;
			case 4:
				this.tabStrip.setIndicatorColor(getResources().getColor(R.color.np__tab_more_underline_color));
				break;
			default:
				this.tabStrip.setIndicatorColor(getResources().getColor(R.color.np__tab_more_underline_color));
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// selectTab must run first so the previous tab's top page is deactivated before currentTab
		// changes. The stored arguments are then applied by registerFragment when a page at this
		// position is next registered.
		FragmentNavigator.getInstance().selectTab(position);
		FragmentNavigator.getInstance().setTabArguments(position, this.arguments);
		
		updateIndicatorColor(position);
		
		// Selecting a tab clears its own badge.
		NPTabButton button = (NPTabButton) this.tabStrip.getTabView(position);
		button.setBadged(false);
	}

	@Override
	public void onPageScrollStateChanged(int state) {		
	}
	
	/**
	 * Launch choices that onActivityCreated maps to tab positions.
	 */
	public static final class LaunchTarget {
		public static final int FIRST = 1;
		public static final int SECOND = 2;
		public static final int THIRD = 3;
		public static final int FOURTH = 4;
		
		private static final int[] ALL = new int[]{ FIRST, SECOND, THIRD, FOURTH };
		
		/**
		 * Returns a copy, so callers that change the array do not alter ALL.
		 */
		public static int[] values() {
			return ALL.clone();
		}
	}
}
