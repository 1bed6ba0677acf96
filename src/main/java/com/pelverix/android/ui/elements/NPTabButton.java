/*
 * An ImageButton that adds a custom badged drawable state, so a state-list drawable can change its
 * look when setBadged(true) is called.
 */
package com.pelverix.android.ui.elements;

import android.content.Context;
import android.widget.ImageButton;

import com.pelverix.android.R;

public class NPTabButton extends ImageButton {
	private static final int[] BADGED_STATE_SET = { R.attr.np__isBadged };
	
	private boolean badged = false;

	public NPTabButton(Context context) {
		super(context);
	}
	
	public final void setBadged(final boolean badged) {
		if (this.badged != badged) {
			this.badged = badged;
			// Drawables are refreshed only when the value really changes.
			refreshDrawableState();
		}
	}
	
	@Override
    public int[] onCreateDrawableState(final int extraSpace) {
        final int[] drawableState;
		if (this.badged) {
            // One extra slot is reserved for the single badged attribute merged in here.
            mergeDrawableStates(drawableState = super.onCreateDrawableState(extraSpace + 1), BADGED_STATE_SET);
            return drawableState;
        }
        return super.onCreateDrawableState(extraSpace);
    }
}
