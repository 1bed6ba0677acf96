/*
 * A page that hosts one child page, tagged getPageTag, in np__page_container through its child
 * fragment manager. onStart adds the page if it is absent, otherwise it reconnects the page
 * listener. onActivate, onDeactivate and onPageReady are forwarded to the child when it is a
 * TabFragment. If there is no such child, onActivate adds the page with a visibility flag, or
 * stores the flag in its own arguments until onStart adds the page. TabFragment reads that flag
 * when its view is created.
 */
package com.pelverix.android.ui.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.open.NPLog;

public abstract class TabHostFragment extends PageFragment {
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The inflated layout is passed as the container, and ProgressFragment returns it as this
    	// fragment's view.
    	ViewGroup inflated = (ViewGroup) inflater.inflate(R.layout.np__fragment_tab_host, container, false);
    	return super.onCreateView(inflater, inflated, savedInstanceState);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	String tag = getPageTag();
    	
    	FragmentManager manager = getChildFragmentManager();
    	if (manager == null) {
    		NPLog.e("Could not add the main host fragment as there is not any fragment manager");
    		return;
    	}
    	
    	Fragment fragmentInstance = manager.findFragmentByTag(tag);
		// A fragment under the tag that is not a TabFragment does not count, and a new page is
		// added under the same tag.
		if (fragmentInstance == null || !(fragmentInstance instanceof TabFragment)) {
			// The host's own arguments are passed on, including a visibility flag that onActivate
			// may have stored.
			Bundle args = getArguments();
			addPage(tag, manager, args);
			return;
		}
		
		((TabFragment)fragmentInstance).setPageListener(getPageListener());
    }
    
    @Override
    public final void onActivate() {
    	TabFragment existing = findActiveTab();
    	if (existing != null) {
    		existing.onActivate();
    	} else {
    		Bundle args = new Bundle();
    		// The new page activates itself in onCreateView when it finds this flag set to true.
    		args.putBoolean("BUNDLE_VISIBLITY_KEY", true);
    		
    		// A host that is not added cannot use its child manager. The flag is kept in its
    		// arguments and reaches the page through onStart.
    		if (isAdded()) {
    			String tag = getPageTag();
    			FragmentManager manager = getChildFragmentManager();
    			
    			addPage(tag, manager, args);
    		} else {
    			Bundle existingArgs = getArguments();
        		if (existingArgs != null) {
        			existingArgs.putAll(args);
        		} else if (!isDetached()) {
        			setArguments(args);
        		}
    		}
    	}
    }
    
    @Override
    public final void onPageReady() {
    	super.onPageReady();
    	
    	TabFragment existing = findActiveTab();
    	if (existing != null) {
    		existing.onPageReady();
    	}
    }
    
    @Override
    public final void onDeactivate() {
    	TabFragment existing = findActiveTab();
    	if (existing != null) {
    		existing.onDeactivate();
    	}
    }
    
    protected abstract PageFragment createPage();
    
	protected abstract String getPageTag();
    
    private void addPage(String tag, FragmentManager manager, Bundle args) {
		// Null from createPage, for example after a reflection failure in ClassTabHostFragment,
		// means nothing is added.
		PageFragment fragment = createPage();
		if (fragment != null) {
	    	fragment.setPageListener(getPageListener());
	    	fragment.setArguments(args);
	    	
	    	FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(R.id.np__page_container, fragment, tag);
			// Each added page is put on the back stack with no name.
			transaction.addToBackStack(null);
			transaction.commit();
		}
    }
	
	private TabFragment findActiveTab() {
		// Not added means null, so the forwarding methods do nothing.
		if (!isAdded()) {
			NPLog.d("Fragment is not added to activity, can't use child fragment manager");
			return null;
		}
		
    	FragmentManager manager = getChildFragmentManager();
    	if (manager == null) {
    		NPLog.e("Could not add the main host fragment as there is not any fragment manager");
    		return null;
    	}
		
		String tag = getPageTag();
    	Fragment fragmentInstance = manager.findFragmentByTag(tag);
    	
		return (fragmentInstance != null && fragmentInstance instanceof TabFragment) ? (TabFragment) fragmentInstance : null;
	}

}
