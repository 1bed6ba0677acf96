package com.pelverix.android.ui.common;

/**
 * A fragment that can open child dialogs and tell when they close.
 */
public interface DialogHost {

	public static interface DialogCloseListener {
		public void onDialogClosed();
	}

	public boolean openDialog(BaseDialogFragment dialog, String tag, DialogCloseListener listener);
}
