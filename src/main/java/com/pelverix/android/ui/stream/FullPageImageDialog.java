/*
 * Shows one image, loaded from a URL, full screen with a back button that closes the dialog.
 * setImageUrl must be called before the view is created, because onCreateView reads the URL only
 * once. Display and dismissal are each logged as analytics events.
 */
package com.pelverix.android.ui.stream;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.open.ui.NPImageView;
import com.pelverix.android.ui.common.BaseDialogFragment;

/**
 * This dialog is displaying a full screen image.
 * 
 */
public final class FullPageImageDialog extends BaseDialogFragment {
	private NPImageView image;
	/**
	 * Read once in onCreateView, so setting it later does not reload the image.
	 */
	private String imageUrl;
	private ImageView backButton;
	
	public void setImageUrl(String url) {
		this.imageUrl = url;
	}
	
	@Override
	protected String getScreenName() {
		return "StreamFullPageImage";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.np__dialog_full_size_image, container, false);
		
		image = (NPImageView) root.findViewById(R.id.np__full_size_image);
		// With a null URL nothing is loaded and the image view keeps what the layout gives it.
		if (imageUrl!= null) {
			ImageLoader.getInstance().load(imageUrl, image, ImageLoader.ScaleMode.FIT_CENTER);
		}
		
		
		backButton = (ImageView) root.findViewById(R.id.np__full_size_image_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_STREAM_INFO_DIALOG_DISMISSED");
				dismissDialog();
			}
		});

		return super.onCreateView(inflater, (ViewGroup) root, savedInstanceState);
	}

	/**
	 * Overrides the base class hook with a no-op, so the full-screen image layout keeps its own
	 * background.
	 */
	@Override
	protected void applyBackground(View v) {
		// Intentionally empty.
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.logEvent("NPA_STREAM_INFO_DIALOG_DISPLAYED");
	}
}
