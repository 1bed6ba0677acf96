/*
 * A tab host whose single page is built by reflection from a TabFragment class. The class name is
 * the page tag. The class is written to saved state and read back in onCreateView, before the base
 * host builds its view, so a re-created fragment still knows which page to create.
 */
package com.pelverix.android.ui.common;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.open.NPLog;

@SuppressLint("ValidFragment")
public final class ClassTabHostFragment<T extends TabFragment> extends TabHostFragment {
	
    private Class<T> pageClass;
    
    /**
     * Used when the framework re-creates the fragment. pageClass stays null until onCreateView
     * restores it from saved state.
     */
    public ClassTabHostFragment() { }
	
	public ClassTabHostFragment(Class<T> tabClass) {
		pageClass = tabClass;
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey("BUNDLE_CLASS_KEY")) {
    		pageClass = (Class<T>) savedInstanceState.getSerializable("BUNDLE_CLASS_KEY");
    		// The whole bundle is cleared, so the base class receives an empty saved state.
    		savedInstanceState.clear();
    	}
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected final String getPageTag() {
		return pageClass.getName();
	}
	
	private TabFragment instantiatePage() {
		try {
			// Needs an accessible no-argument constructor. On failure the error is logged and null
			// returned, and addPage then adds nothing.
			return pageClass.newInstance();
		} catch (java.lang.InstantiationException e) {
			NPLog.e("Could not initialize the root fragment with error: " + e);
		} catch (IllegalAccessException e) {
			NPLog.e("Could not initialize the root fragment with error: " + e);
		}
		return null;
	}
	
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("BUNDLE_CLASS_KEY", pageClass);
        super.onSaveInstanceState(outState);
    }
	
	@Override
	protected final PageFragment createPage() {
		return instantiatePage();
	}

}
