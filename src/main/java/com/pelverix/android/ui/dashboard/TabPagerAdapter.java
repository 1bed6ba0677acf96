/*
 * Supplies the dashboard's five tabs to the ViewPager; each page is a ClassTabHostFragment around
 * one page class, with its title from TabType and its icon chosen by position. Each page that is
 * instantiated is kept by a weak reference and registered with FragmentNavigator under its
 * position. destroyItem unregisters a page before the base adapter releases it, so the navigator
 * only tracks pages that are live. The 0 to 4 order must stay in step with TabType.toIndex and
 * MainFragment.updateIndicatorColor.
 */
package com.pelverix.android.ui.dashboard;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.open.ui.NPPagerSlidingTabStrip;
import com.pelverix.android.ui.buddies.BuddiesFragment;
import com.pelverix.android.ui.common.ClassTabHostFragment;
import com.pelverix.android.ui.common.PageFragment;
import com.pelverix.android.ui.leaderboards.LeaderboardFragment;
import com.pelverix.android.ui.menu.MoreFragment;
import com.pelverix.android.ui.stream.GamestreamFragment;
import com.pelverix.android.ui.tournaments.ChallengesFragment;

import java.lang.ref.WeakReference;

public final class TabPagerAdapter extends FragmentStatePagerAdapter implements NPPagerSlidingTabStrip.IconTabProvider {

    /**
     * Weak references, so this map does not keep pages alive after the state adapter lets them go.
     */
    private final SparseArray<WeakReference<PageFragment>> fragmentRefs;

    private final Resources resources;

    public TabPagerAdapter(Resources resources, FragmentManager supportFragmentManager) {
        super(supportFragmentManager);
        this.fragmentRefs = new SparseArray<WeakReference<PageFragment>>();
        this.resources = resources;
    }

    @Override
    public int getCount() {
        // Fixed at five, one per TabType constant and per case in getItem.
        return 5;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TabType.fromIndex(position).getTitle(resources);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base adapter may return a fragment it already holds instead of calling getItem, and
        // either way the page is registered. registerFragment applies any stored tab arguments and
        // activates the page if its position is the navigator's current tab.
        final PageFragment fragment = (PageFragment) super.instantiateItem(container, position);
        this.fragmentRefs.put(position, new WeakReference<PageFragment>(fragment));
        FragmentNavigator.getInstance().registerFragment(position, fragment);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Unregistered before the base class removes the fragment, so the navigator never looks up
        // a page that is being torn down.
        this.fragmentRefs.remove(position);
        FragmentNavigator.getInstance().unregisterFragment(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getPageIconResId(int position) {

        switch (position) {
            case 0:
                return R.drawable.np__ic_tab_bar_selector_stream;
            case 1:
                return R.drawable.np__ic_tab_bar_selector_leaderboard;
            case 2:
                return R.drawable.np__ic_tab_bar_selector_challenges;
            case 3:
                return R.drawable.np__ic_tab_bar_selector_buddies;
            case 4:
                return R.drawable.np__ic_tab_bar_selector_more;
            // Out-of-range positions use the More icon, the same as position 4.
            default:
                return R.drawable.np__ic_tab_bar_selector_more;
        }
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return new ClassTabHostFragment<GamestreamFragment>(GamestreamFragment.class);
            case 1:
                return new ClassTabHostFragment<LeaderboardFragment>(LeaderboardFragment.class);
            case 2:
                return new ClassTabHostFragment<ChallengesFragment>(ChallengesFragment.class);
            case 3:
                return new ClassTabHostFragment<BuddiesFragment>(BuddiesFragment.class);
            case 4:
                return new ClassTabHostFragment<MoreFragment>(MoreFragment.class);
        }

        // Reached only for positions outside 0 to 4, which getCount keeps the pager from
        // requesting.
        return null;
    }
}
