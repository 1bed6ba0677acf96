/*
 * Handles a tap on a native ad's install button: it asks the AdDownloader singleton to download
 * the ad by id, key and click context, and on success opens the primary URI, or the fallback, from
 * the row's context. Failures are ignored, and the optional NativeAdsListener is told through
 * onAdsLoaded right after the download is requested.
 */
package com.pelverix.android.ui.ads;

import android.view.View;

import com.pelverix.android.ads.AdDownloader;
import com.pelverix.android.ads.NPAdClickContext;
import com.pelverix.android.ui.common.ActionLauncher;

final class InstallButtonListener implements View.OnClickListener {
	
	final NativeAdRowHolder holder;
	final int adId;
	final String adKey;
	final NPAdClickContext provider;
	final NativeAdsListener callback;

	/* package */ InstallButtonListener(NativeAdRowHolder holder, int adId, String adKey, NPAdClickContext provider, NativeAdsListener callback) {
		super();
		this.holder = holder;
		this.adId = adId;
		this.adKey = adKey;
		this.provider = provider;
		this.callback = callback;
	}

	@Override
	public final void onClick(View v) {
		AdDownloader.getInstance().download(adId, adKey, provider, new AdDownloader.AdDownloadListener() {

			@Override
			public void onSuccess(String primaryUri, String fallbackUri) {
				ActionLauncher.openUriOrFallback(holder.rowView.getContext(), primaryUri, fallbackUri);
			}

			@Override
			public void onFailure() {
				// Do nothing
			}
		});
		
		if (callback != null) {
			callback.onAdsLoaded();
		}
	}
}
