/*
 * Base for the app's dialog fragments: it applies the no-title dialog theme and the shared
 * background, records a screen view and re-applies immersive mode on each resume, and owns at most
 * one progress dialog, which is dropped when the fragment stops. Alert helpers turn resource ids
 * into calls to DialogUtils. Child dialogs are opened through openDialog, which shows them on the
 * child fragment manager through showFragment. That stores a close listener, and both
 * dismissDialog and onCancel notify it. The wrapping listener re-tracks this dialog's screen
 * before calling the caller's own listener.
 */
package com.pelverix.android.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.open.NPAssert;

@SuppressLint("InlinedApi")
public abstract class BaseDialogFragment extends DialogFragment implements DialogHost  {
	
	/**
	 * Listens for the sizing of a specific view.
	 */
	public static interface SizeListener {
		public void onSizeChanged(int width, int height);
	}
	
    /**
     * The one progress dialog in use, or null when none is shown. showProgress reuses it across
     * calls, and hideProgress dismisses and clears it.
     */
    private FullscreenProgressDialog mProgressDialog = null;
    /**
     * Set by showFragment before showing. Notified on both ways this dialog closes: dismissDialog
     * and cancel.
     */
    private DialogCloseListener mDialogListener;
    /**
     * True between onAttach and onDetach. Guards showProgress and focusAndShowKeyboard, which need
     * a live activity.
     */
    private boolean attached = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setStyle(STYLE_NO_TITLE, R.style.NP__Theme_Dialog);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	applyBackground(container);
        return container;
    }
    
    @Override
    public void onResume() {
    	// Each resume re-applies immersive mode to the dialog window and records a screen view
    	// under getScreenName.
    	trackScreen();
    	super.onResume();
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
    	// Stopping always drops the progress dialog, so a later showProgress builds a new one.
    	hideProgress();
    }
    
    protected abstract String getScreenName();
    
    public void dismissDialog() {
    	if (mDialogListener != null) {
    		// The listener is told before dismiss runs, so it sees the close even though the
    		// fragment is still showing.
    		mDialogListener.onDialogClosed();
    	}
    	dismiss();
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
    	// Cancel (back key or outside touch) reports the same close event as dismissDialog, so the
    	// opener learns of either path.
    	if (mDialogListener != null) {
    		mDialogListener.onDialogClosed();
    	}
    	super.onCancel(dialog);
    }
    
    protected final void trackScreen() {
    	DialogUtils.applyImmersiveModeToDialog(getDialog());
    	Analytics.trackScreenView(getScreenName());
    }
    
    /**
     * A resource id of 0 or less means no message. Example: showProgress(0) while a dialog is open
     * sets that dialog's message to null.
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
    	
    	// showProgressDialog already shows a new dialog, so this only matters for a reused one
    	// that is no longer showing.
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
    
    public final void showDialog(String message, int positiveLabelId, int negativeLabelId, View.OnClickListener positiveClickListener) {
		DialogUtils.showAlert(getActivity(), null, message, positiveLabelId, negativeLabelId, positiveClickListener, null);
	}
    
    public final void showOkMessage(int messageResource) {
    	showOkDialog(messageResource, null);
    }
    
    public final void showOkDialog(int messageResource, View.OnClickListener okClickListener) {
    	// Title 0 and negative label 0 give an untitled alert with a single OK button.
    	showDialogWithButtons(0, messageResource, R.string.np__string_service_general_button_ok_key, 0, okClickListener, null);
    }
    
    public final void showDialogWithButtons(int titleResource, int messageResource, int positiveLabelId, int negativeLabelId,
    		View.OnClickListener positiveClickListener, View.OnClickListener negativeClickListener) {
    	DialogUtils.showAlertById(getActivity(), titleResource, messageResource, positiveLabelId, negativeLabelId, positiveClickListener, negativeClickListener);
    }
    
    public final void openChildDialog(BaseDialogFragment dialog, String tag) {
    	openDialog(dialog, tag, null);
    }
    
    @Override
    public boolean openDialog(BaseDialogFragment dialog, String tag, final DialogCloseListener listener) {
    	// Returns false and shows nothing when the dialog is null or detached. Otherwise it
    	// returns true.
    	if (dialog == null || dialog.isDetached()) {
			return false;
		}
		
		// The dialog is nested under this one's child fragment manager. On close, trackScreen runs
		// again before the caller's listener.
		dialog.showFragment(getChildFragmentManager(), tag, new DialogCloseListener() {
			@Override
			public final void onDialogClosed() {
				trackScreen();
				
				if (listener != null) {
					listener.onDialogClosed();
				}
			}
		});
		
		return true;
    }
    
    @SuppressLint("NewApi")
	protected final void showFragment(FragmentManager manager, String tag, DialogCloseListener listener) {
    	// With a destroyed manager, neither the listener is stored nor the dialog shown.
    	if (manager.isDestroyed()) {
    		return;
    	}
    	
    	mDialogListener = listener;
    	show(manager, tag);
    }
    
    protected final void focusAndShowKeyboard(final EditText view) {
    	// getActivity is used right after, so the fragment must be attached.
    	NPAssert.isTrue(attached, "cannot be called if fragment is detached");
    	
    	final InputMethodManager imm =
    			(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

    	// Focus and the keyboard request are posted to the view's queue, so they run later rather
    	// than during the caller's work.
    	view.post(new Runnable() {
    		@Override
            public void run() {
                view.requestFocusFromTouch();
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }
    
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    protected void applyBackground(View view) {
		Drawable background = BackgroundImage.getInstance().getBackground();
		// View.setBackground exists only from Jelly Bean (API 16). Older devices use the
		// deprecated setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(background);
		} else {
			view.setBackground(background);
		}
	}
    
    /**
     * Reports the size of a specific view once, after its next layout pass.
     */
    @SuppressLint("NewApi")
	protected final void awaitLayoutSize(final View view, final SizeListener listener) {
    	view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        	@Override
			public void onGlobalLayout() {
        		// The size is read inside the layout callback, so it reflects the finished pass
        		// rather than the 0 a view has before layout.
        		listener.onSizeChanged(view.getWidth(), view.getHeight());
        		
        		// Report once, then stop listening
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        			view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
    }
    
}
