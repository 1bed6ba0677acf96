/*
 * Wraps AlertDialog.Builder fluently, so every setter must run before show, which creates the
 * dialog from the builder as it stands and keeps it for dismiss. Each button's dialog listener is
 * adapted to hand the View listener the button looked up by its which code; a null listener leaves
 * the button with the dialog's usual dismissal only.
 */
package com.pelverix.android.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Builds and shows an alert with a title, a message and up to two buttons whose listeners get
 * the clicked button's view.
 */
public final class DialogBuilder {

	private final AlertDialog.Builder builder;
	/**
	 * Null until show, so dismiss does nothing before it; after repeated shows only the latest
	 * dialog is held.
	 */
	private AlertDialog dialog = null;

	public DialogBuilder(Context context) {
		builder = new AlertDialog.Builder(context);
	}

	public DialogBuilder setTitle(String title) {
		builder.setTitle(title);
		return this;
	}

	public DialogBuilder setMessage(String message) {
		builder.setMessage(message);
		return this;
	}

	public DialogBuilder setPositiveButton(String label, final View.OnClickListener listener) {
		builder.setPositiveButton(label, wrap(listener));
		return this;
	}

	public DialogBuilder setNegativeButton(String label, final View.OnClickListener listener) {
		builder.setNegativeButton(label, wrap(listener));
		return this;
	}

	public void show() {
		dialog = builder.create();
		dialog.show();
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	private DialogInterface.OnClickListener wrap(final View.OnClickListener listener) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (listener != null) {
					// The which code here is the positive or negative button code that getButton
					// expects.
					listener.onClick(((AlertDialog) d).getButton(which));
				}
			}
		};
	}
}
