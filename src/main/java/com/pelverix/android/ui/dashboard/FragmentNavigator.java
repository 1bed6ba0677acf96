package com.pelverix.android.ui.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;

import com.pelverix.android.R;
import com.pelverix.android.events.CloseReasons;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.ui.common.PageFragment;
import com.pelverix.android.ui.common.TabHostFragment;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Singleton that tracks each tab's root PageFragment, the current tab and per-tab arguments. It
 * drives onActivate and onDeactivate and pushes or pops pages inside a tab.
 */
public final class FragmentNavigator {

	/**
	 * References are weak so destroyed tab fragments are not kept alive. Every lookup has to
	 * handle a cleared reference.
	 */
	private final SparseArray<WeakReference<PageFragment>> fragmentRefs;
	
	private final SparseArray<Bundle> argumentsByTab;
	
	private int currentTab = 0;
	
	private static FragmentNavigator instance = null;
	
	/**
	 * A second call keeps the existing instance, including currentTab and its registrations.
	 */
	public static void initialize() {
		if (instance != null) {
			// Already initialized
			return;
		}
		
		instance = new FragmentNavigator();
	}
	
	/**
	 * Returns null before initialize.
	 */
	public static FragmentNavigator getInstance() {
		if (instance == null) {
			NPLog.sendErrorToConsoleInAnyCase("Tried to access " + FragmentNavigator.class.getSimpleName() + " without initialize it first");
			return null;
		}
		
		return  instance;
	}	

	private FragmentNavigator() {	
		this.fragmentRefs = new SparseArray<WeakReference<PageFragment>>();
		this.argumentsByTab = new SparseArray<Bundle>();
		// Subscribe to bus events delivered to onEvent
		EventBus.getDefault().register(this);
	}	
	
	/**
	 * Returns true only when a page inside the current tab was popped and the tab stays on screen.
	 */
	public boolean popFragment() {
		PageFragment currentFragment = getRegisteredFragment(this.currentTab);
		if (currentFragment == null) {
			return false;
		}
		
		final FragmentManager fragmentManager = currentFragment.getChildFragmentManager();
		if (fragmentManager == null) {
			return false;
		}
		
		final int backStackEntries = fragmentManager.getBackStackEntryCount();
		if (backStackEntries == 0) {
			// No pages to pop from stack, let caller handle this
			return false;
		}
		
		final List<Fragment> fragments = fragmentManager.getFragments();
		if (fragments != null) {
			// The top page is the last fragment the child manager holds added.
			if (fragments.size() > 0) {
				final PageFragment fragment = (PageFragment) fragments.get(fragments.size() - 1);
				if (fragment != null) {
					fragment.onPageReady();
					fragment.onDeactivate();
					// The pop is done immediately so the count read next already reflects it.
					fragmentManager.popBackStackImmediate();
				}
			}			
		}
		
		final int newBackStackCount = fragmentManager.getBackStackEntryCount();
		if (currentFragment instanceof TabHostFragment && newBackStackCount == 0) {
			return false; // last item in the back stack, remove also TabHost
		}
		// The page now visible on the tab becomes active again once the page above it is gone.
		final PageFragment topFragment = getTopFragment(this.currentTab);
		if (topFragment != null) {
			topFragment.onActivate();
		}
		return true;
	}
	
	/**
	 * A tab with no registered or live fragment is skipped on either side.
	 */
	public void selectTab(int index) {
		final PageFragment currentFragment = getTopFragment(this.currentTab);
		if (currentFragment != null) {
			currentFragment.onDeactivate();
		}
		
		this.currentTab = index;
		
		final PageFragment newFragment = getTopFragment(this.currentTab);
		if (newFragment != null) {
			newFragment.onActivate();
		}
	}
	
	/**
	 * append replaces any existing entry for the same index, so a re-instantiated tab is bound
	 * again.
	 */
	public void registerFragment(int index, PageFragment fragment) {		
		fragment.setPageListener(this.pageListener);
		this.fragmentRefs.append(index, new WeakReference<PageFragment>(fragment));	
		
		Bundle arguments = this.argumentsByTab.get(index);
		if (arguments != null) {
			fragment.setArguments(arguments);
		}
		
		if (this.currentTab == index) {
			// This is the current active tab, make it active
			fragment.onActivate();
		}		
	}
	
	public void unregisterFragment(int index) {
		this.fragmentRefs.remove(index);
	}
	
	public void setTabArguments(int index, Bundle arguments) {
		// Arguments are kept per tab until replaced. A null Bundle is stored as null.
		this.argumentsByTab.append(index, arguments);
	}
	
	/**
	 * Returns the page visible on the tab. That is the root when its child back stack is empty,
	 * otherwise the last added child page.
	 */
	private PageFragment getTopFragment(int tabType) {
		final PageFragment rootFragment = getRegisteredFragment(tabType);
		if (rootFragment == null) {
			return null;
		}
		
		final FragmentManager fragmentManager = rootFragment.getChildFragmentManager();
		if (fragmentManager == null) {
			return null;
		}
		
		final int backStackEntries = fragmentManager.getBackStackEntryCount();
		if (backStackEntries == 0) {
			// Only one fragment on the navigator 
			return rootFragment;
		}
		
		final List<Fragment> fragments = fragmentManager.getFragments();
		return (PageFragment) fragments.get(fragments.size() - 1);
	}
	
	private PageFragment getRegisteredFragment(int index) {
		final WeakReference<PageFragment> fragmentRef = this.fragmentRefs.get(index);
		if (fragmentRef == null) {
			return null;
		}
		
		// A fragment of a dashboard that was destroyed is no longer added, and counts as none.
		final PageFragment fragment = fragmentRef.get();
		return fragment != null && fragment.isAdded() ? fragment : null;
	}
	
	/**
	 * Logout only resets the selection to tab 0; registrations and arguments stay. The callback
	 * tells the sender the event was handled.
	 */
	public void onEvent(CloseReasons logoutEvent){
		this.currentTab = 0;
		logoutEvent.getCallback().onResult();
	}
	
	/**
	 * Pages open sub-pages through this listener. The new page gets the same listener so it can
	 * open further pages.
	 */
	private final PageFragment.PageListener pageListener = new PageFragment.PageListener() {	
		
		@Override
		public void onPageSelected(PageFragment pageFragment) {			
			pageFragment.setPageListener(FragmentNavigator.this.pageListener);
			
			final PageFragment parentFragment = getTopFragment(currentTab);
			if (parentFragment == null) {
				return;
			}
			
			parentFragment.onDeactivate();
			
			final PageFragment currentFragment = getRegisteredFragment(currentTab);
			if (currentFragment == null) {
				return;
			}
			
			// The page is pushed on the root's child manager with a back stack entry so
			// popFragment can undo it.
			FragmentTransaction transaction = currentFragment.getChildFragmentManager().beginTransaction();
			transaction.setCustomAnimations(
					R.anim.np__slide_in_left,
					R.anim.np__slide_out_left,
					R.anim.np__slide_in_right,
					R.anim.np__slide_out_right);
				
			transaction.replace(R.id.np__page_container, pageFragment);
			transaction.addToBackStack(null);
			// commit is asynchronous, so onActivate below can run before the new page is attached.
			transaction.commit();
			
			
			pageFragment.onActivate();
		}
	};
}
