package com.pelverix.android.open.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelverix.android.common.LastKnownUrlHolder;

/**
 * An image view that remembers the URL last loaded into it.
 */
public class NPImageView extends ImageView implements LastKnownUrlHolder {

	private String lastKnownLoadedUrl;

	public NPImageView(Context context) {
		super(context);
	}

	public NPImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NPImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public String getLastKnownLoadedUrl() {
		return this.lastKnownLoadedUrl;
	}

	@Override
	public void setLastKnownLoadedUrl(String url) {
		this.lastKnownLoadedUrl = url;
	}
}
