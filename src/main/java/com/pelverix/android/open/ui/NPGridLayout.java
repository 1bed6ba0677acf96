/*
 * A GridLayout with nothing added; its two constructors pass straight through, so it can be built
 * in code or inflated.
 */
package com.pelverix.android.open.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridLayout;

/**
 * The SDK's grid layout.
 */
public class NPGridLayout extends GridLayout {

	public NPGridLayout(Context context) {
		super(context);
	}

	public NPGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
