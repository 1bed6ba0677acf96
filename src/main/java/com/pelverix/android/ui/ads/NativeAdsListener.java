package com.pelverix.android.ui.ads;

/**
 * Told when the install button of an ad row is tapped, right after the install started.
 */
public interface NativeAdsListener {
	void onAdsLoaded();
}
