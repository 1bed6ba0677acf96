/*
 * Static helpers for the app's dialogs. Progress dialogs are built non-cancelable and already
 * showing. Alerts go from resource ids (showAlertById) to strings and then to showAlert, which
 * normalizes the button set before building a DialogBuilder. Immersive mode sets the window
 * fullscreen and hides the system bars again each time their visibility changes.
 */
package com.pelverix.android.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.pelverix.android.R;
import com.pelverix.android.common.text.StringLookup;

@SuppressWarnings("deprecation")
public final class DialogUtils {

	/**
	 * A resource id of 0 or less gives a dialog with no message.
	 */
	public static FullscreenProgressDialog showProgressDialogRes(Activity activity, int progressStringResId) {
    	String progressMessage = null;
    	if (progressStringResId > 0) {
    		progressMessage = StringLookup.getFormatted(progressStringResId);
    	}
    	return showProgressDialog(activity, progressMessage);
    }
    
    @SuppressLint({ "NewApi", "InlinedApi" })
	public static FullscreenProgressDialog showProgressDialog(Activity activity, String progressMessage) {
		FullscreenProgressDialog progressDialog = new FullscreenProgressDialog(activity);
    	if (progressMessage != null) {
    		progressDialog.setMessage(progressMessage);
    	}
    	
    	// Back cannot dismiss it, so the caller must keep the returned dialog and dismiss it.
    	// BaseDialogFragment and ProgressFragment do this in hideProgress.
    	progressDialog.setCancelable(false);
    	progressDialog.show();
    	
    	return progressDialog;
    }
    
    public static void showAlertById(Context context, int titleResId, int messageResId, int positiveBtnStringId, int negativeBtnStringId,
    		View.OnClickListener positiveBtnListener, View.OnClickListener negativeBtnListener) {
    	// A null context, such as getActivity after detach, makes this return silently without
    	// showing anything.
    	if (context == null) {
    		return;
    	}
    	
    	String titleString = null;
    	// Ids of 0 or less leave the title or message null, and that null is passed on to the
    	// builder.
    	if (titleResId > 0) {
    		titleString = StringLookup.getFormatted(titleResId);
    	}
    	
    	String messageString = null;
    	if (messageResId > 0) {
    		messageString = StringLookup.getFormatted(messageResId);
    	}
    	
    	showAlert(context, titleString, messageString, positiveBtnStringId, negativeBtnStringId, positiveBtnListener, negativeBtnListener);
    }
    
    public static void showAlert(Context context, String title, String message, int positiveBtnStringId, int negativeBtnStringId,
    		final View.OnClickListener positiveBtnListener, final View.OnClickListener negativeBtnListener) {
    	if (context == null) {
    		return;
    	}
    	
    	final DialogBuilder builder = new DialogBuilder(context);
    	builder.setTitle(title);
		builder.setMessage(message);
		
		View.OnClickListener positiveClickListener = positiveBtnListener;
		// Buttons are normalized. With both ids 0, a single OK button with positiveBtnListener is
		// shown. With only a negative id, it moves into the positive slot with negativeBtnListener
		// and the negative button is dropped. Example: (0, X) gives one positive button labeled X
		// that calls negativeBtnListener.
		if (positiveBtnStringId == 0 && negativeBtnStringId == 0) {
			positiveBtnStringId = R.string.np__string_service_general_button_ok_key;
		} else if (positiveBtnStringId == 0 && negativeBtnStringId != 0) {
			positiveBtnStringId = negativeBtnStringId;
			positiveClickListener = negativeBtnListener;
			negativeBtnStringId = 0;
		}
		// A final copy is made so the anonymous listener below can capture the chosen listener.
		final View.OnClickListener positiveListener = positiveClickListener;
		
	    builder.setPositiveButton(StringLookup.getFormatted(positiveBtnStringId), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each button dismisses the alert first, then calls its own listener if one was
				// given.
				if (builder != null) {
					builder.dismiss();
				}
				
				if (positiveListener != null) {
					positiveListener.onClick(v);
				}
			}
		});
	    
	    // The negative button is added only for an id above 0, so a one-button alert keeps only
	    // the positive slot.
	    if (negativeBtnStringId > 0) {
	    	builder.setNegativeButton(StringLookup.getFormatted(negativeBtnStringId), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (builder != null) {
						builder.dismiss();
					}
					
					if (negativeBtnListener != null) {
						negativeBtnListener.onClick(v);
					}
				}
			});
	    }
    	
	    builder.show();
    }
    
	@SuppressLint("NewApi")
	public static void applyImmersiveModeToDialog(Dialog dialog) {
		if (dialog != null) {
			applyImmersiveMode(dialog.getWindow());
		}
    }
    
	@SuppressLint("NewApi")
	public static void applyImmersiveMode(Window window) {
		if (window != null) {
			window.setFlags(
		            WindowManager.LayoutParams.FLAG_FULLSCREEN,
		            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		if (window != null) {
			final View decorView = window.getDecorView();
			setSystemUiHidden(decorView);
			
			// Whenever the system bars change visibility, for example after a swipe reveals them,
			// the hiding flags are set again.
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			        @Override
			        public void onSystemUiVisibilityChange(int visibility) {
			        	setSystemUiHidden(decorView);
			        }
				});
		}
	}
	
	@SuppressLint({ "NewApi", "InlinedApi" })
	private static void setSystemUiHidden(View view) {
		// Below KitKat (API 19) this does nothing, since IMMERSIVE_STICKY only exists from that
		// level.
		if (view != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			final int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			
			view.setSystemUiVisibility(uiOptions);
		}
	}

}
