/*
 * Adds nothing to Button: each of its three constructors passes straight to the matching Button
 * constructor, so it can be built in code or inflated from XML.
 */
package com.pelverix.android.open.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The base of the SDK's buttons.
 */
public class NPDrawableAlignedButton extends Button {

	public NPDrawableAlignedButton(Context context) {
		super(context);
	}

	public NPDrawableAlignedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NPDrawableAlignedButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
