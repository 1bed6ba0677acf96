/*
 * A progress dialog that keeps immersive mode. During show its window is marked non-focusable, the
 * decor view gets flags hiding the navigation and status bars on KitKat or later, and then the
 * non-focusable flag is cleared again.
 */
package com.pelverix.android.ui.common;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class FullscreenProgressDialog extends ProgressDialog {
	
	public FullscreenProgressDialog(Context context) {
		super(context);
	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	@Override
    public final void show() {
		Window window = getWindow();
    	
    	// The flag must be set before super.show, while the window is being attached.
    	if (window != null) {
    		window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    	}
    	 
        super.show();
        
        if (window != null) {
    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
    			// Immersive mode.
            	View decorView = window.getDecorView();
    	        if (decorView != null) {
    	        	final int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    					| View.SYSTEM_UI_FLAG_FULLSCREEN
    					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    				decorView.setSystemUiVisibility(uiOptions);
    	        }
    		}
	
	        // Cleared only after the system UI flags are applied, so the window can take focus
	        // again from then on.
	        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

}
