package com.pelverix.android.ui.ads;

import android.view.View;

/**
 * Told when the create-match button of an ad row is tapped; the view is the tapped button.
 */
public interface NativeAdClickListener {
	void onAdClick(View view);
}
