package com.pelverix.android.ui.common;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.NextpeerActivity;
import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;

public abstract class TabFragment extends PageFragment implements DialogHost {

	private boolean visible = false;
    private Menu menu;
    private boolean started = false;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Visibility comes from saved state, then from arguments, which win when both hold the
    	// flag. The flag is removed from each bundle so it is used only once.
    	if (savedInstanceState != null && savedInstanceState.containsKey("BUNDLE_VISIBLITY_KEY")) {
    		visible = savedInstanceState.getBoolean("BUNDLE_VISIBLITY_KEY");
    		savedInstanceState.remove("BUNDLE_VISIBLITY_KEY");
    	}
    	
    	Bundle existingArgs = getArguments();
    	if (existingArgs != null && existingArgs.containsKey("BUNDLE_VISIBLITY_KEY")) {
    		visible = existingArgs.getBoolean("BUNDLE_VISIBLITY_KEY");
    		existingArgs.remove("BUNDLE_VISIBLITY_KEY");
    	}
    	
    	// A tab created as already visible activates itself here.
    	if (visible) {
    		onActivate();
    	}
    	
    	return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("BUNDLE_VISIBLITY_KEY", visible);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Returns whether this tab should maintain the action bar options or not.
     */
    protected boolean shouldHaveOptionsMenu() {
    	return false;
    }
    
    /**
     * Return whether this tab should show the home-as-up section of the actionbar or not
     */
    protected boolean shouldShowHomeAsUp() {
    	return false;
    }
    
    /**
     * Gets the title to show for this tab.
     */
    protected String getTitle() {
    	return "";
    }
    
    /**
     * Gets the icon resource to show for this tab.
     */
    @SuppressWarnings("static-method")
	protected int getIconResource() {
    	return R.drawable.np__ic_nextpeer_logo;
    }
    
    /**
     * Called when the content is shown to the user.
     */
    protected abstract void onFirstShow();
    
    @Override
    public final void onActivate() {
    	// Recorded before the isAdded check, so a tab that is not added yet still activates when
    	// its view is created.
    	visible = true;
    	
    	if (!isAdded()) {
    		return;
    	}
    	
    	// Set the actionbar
		NextpeerActivity activity = (NextpeerActivity) getActivity();
		if (activity != null) {
			setHasOptionsMenu(shouldHaveOptionsMenu());
			// The platform action bar exists from API 11.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar actionBar = activity.getActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(shouldShowHomeAsUp());
					actionBar.setTitle(getTitle());
					actionBar.setIcon(getIconResource());
				}
			}
		}
		
		if (menu != null) {
    		onMenuVisibilityChanged(menu, true);
    	}
    	
    	// started pairs each onFirstShow and screen view with one onFirstHide; repeated
    	// activations in between only refresh the action bar and menu.
    	if (started) {
    		return;
    	}
    	
    	started = true;
    	
    	Analytics.trackScreenView(getScreenName());
    	
    	onFirstShow();
    }
    
    /**
     * Called when the content is hidden from the user
     */
    protected abstract void onFirstHide();
    
    @Override
    public final void onDeactivate() {
    	visible = false;
    	
    	// Menu items are hidden only while attached and after a menu exists.
    	if (!isDetached() && menu != null) {
    		onMenuVisibilityChanged(menu, false);
    	}
    	
    	if (!started) {
    		return;
    	}
    	
    	started = false;
    	
    	onFirstHide();
    }
    
    protected abstract String getScreenName();
    
    public final void openChildDialog(BaseDialogFragment dialog, String tag) {
    	openDialog(dialog, tag, null);
    }
    
    @Override
    public boolean openDialog(BaseDialogFragment dialog, String tag, final DialogCloseListener listener) {
    	if (dialog == null || dialog.isDetached()) {
			return false;
		}
		
    	// The tab is deactivated while a child dialog is open and activated again on close, before
    	// the caller's listener runs.
    	onDeactivate();
    	
		dialog.showFragment(getChildFragmentManager(), tag, new DialogCloseListener() {
			@Override
			public final void onDialogClosed() {
				onActivate();
				
				if (listener != null) {
					listener.onDialogClosed();
				}
			}
		});
		
		return true;
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu = menu;

		// A menu built while the tab is hidden has its items hidden at once.
		if (!visible) {
			onMenuVisibilityChanged(menu, false);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Should set the menu items to be shown or hidden based on the visibility of this page fragment.
	 */
	protected void onMenuVisibilityChanged(Menu menu, boolean visible) {
		// Do nothing by default
	}

}
