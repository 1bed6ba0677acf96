/*
 * An EditText with only the inflation constructor, so code can not build it from a Context alone.
 */
package com.pelverix.android.open.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The SDK's text field.
 */
public class NPEditText extends EditText {

	public NPEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
