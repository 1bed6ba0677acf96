/*
 * Base fragment that owns at most one progress dialog, tied to the attach state and dropped on
 * stop. Its onCreateView returns the container it is given, so a subclass such as TabHostFragment
 * supplies its own inflated layout as that container.
 */
package com.pelverix.android.ui.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.common.text.StringLookup;

public class ProgressFragment extends Fragment {
	
    /**
     * Reused while open. Set to null by hideProgress, which onStop always calls.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * True between onAttach and onDetach. showProgress does nothing while false.
     */
    private boolean attached = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return container;
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	attached = true;
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	attached = false;
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	hideProgress();
    }

    /**
     * An id of 0 or less means no message. An open dialog has its message replaced rather than a
     * second dialog being created.
     */
    public final void showProgress(int progressStringResId) {
    	if (!attached) {
    		return;
    	}
    	
    	if (getActivity() == null) {
    		return;
    	}

    	String progressMessage = null;
    	if (progressStringResId > 0) {
    		progressMessage = StringLookup.getFormatted(progressStringResId);
    	}
    	
    	// Secondary prevention after getting the activity pointer
    	if (!attached || getActivity() == null) {
    		return;
    	}
    	
    	if (mProgressDialog != null) {
    		mProgressDialog.setMessage(progressMessage);
    	} else {
    		mProgressDialog = DialogUtils.showProgressDialog(getActivity(), progressMessage);
    	}
    	
    	// A new dialog from showProgressDialog is already showing, so this only re-shows a reused
    	// one.
    	if (!mProgressDialog.isShowing()) {
    		mProgressDialog.show();
    	}
    }
    
    public final void hideProgress() {
    	if (mProgressDialog != null) {
	    	mProgressDialog.dismiss();
	    	mProgressDialog = null;
    	}
    }
    
    public final void showOkMessage(int messageResource) {
    	// Shows a one-button OK alert with no title. With no activity attached, showAlertById
    	// returns without showing anything.
    	DialogUtils.showAlertById(getActivity(), 0, messageResource, R.string.np__string_service_general_button_ok_key, 0, null, null);
    }
}
