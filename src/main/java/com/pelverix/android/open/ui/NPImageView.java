/*
 * An ImageView that stores whatever URL is passed to setLastKnownLoadedUrl and returns it from
 * getLastKnownLoadedUrl; it does no loading of its own.
 */
package com.pelverix.android.open.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelverix.android.common.LastKnownUrlHolder;

public class NPImageView extends ImageView implements LastKnownUrlHolder {

	/**
	 * Null until the first set call; each later call replaces it, null included, without any
	 * check.
	 */
	private String lastKnownLoadedUrl;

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
