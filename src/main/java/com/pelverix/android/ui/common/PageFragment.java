/*
 * Base for pages shown inside a host. It adds activate and deactivate hooks and a PageListener,
 * through which a page asks to switch to another page.
 */
package com.pelverix.android.ui.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class PageFragment extends ProgressFragment {
	
	public static interface PageListener {
		public void onPageSelected(PageFragment fragment);
	}
	
	/**
	 * Set by the host. TabHostFragment.addPage passes its own listener down to each page it
	 * creates.
	 */
	private PageListener mPageListener;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    /**
     * Empty by default. TabHostFragment forwards it to its active tab.
     */
    public void onPageReady() {
    }
    
    /**
     * Called when the content is shown to the user.
     */
    public abstract void onActivate();
    
    /**
     * Called when the content is hidden to the user.
     */
    public abstract void onDeactivate();
    
    public final PageListener getPageListener() {
    	return mPageListener;
    }
    
    public final void setPageListener(PageListener listener) {
    	mPageListener = listener;
    }
    
    /**
     * Goes through the listener from setPageListener, so call it only after one has been set.
     */
    protected final void switchPage(PageFragment newPage) {
    	mPageListener.onPageSelected(newPage);
    }
}
