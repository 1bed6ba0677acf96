/*
 * Stand-in for the FilePagerAdapter of the Android-Touch-Gallery library (not served by Maven
 * Central): a small replacement written for this project, with only what the SDK calls.
 * A pager adapter that shows each image file in a TouchImageView and hands the current page's
 * view to the NPGalleryViewPager.
 */
package com.touchgallery.GalleryWidget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.open.NPGalleryViewPager;
import com.touchgallery.TouchView.TouchImageView;

import java.util.List;

public class FilePagerAdapter extends PagerAdapter {

	private final Context context;
	private final List<String> paths;

	public FilePagerAdapter(Context context, List<String> paths) {
		this.context = context;
		this.paths = paths;
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TouchImageView view = new TouchImageView(context);
		view.setImageBitmap(BitmapFactory.decodeFile(paths.get(position)));
		container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		((NPGalleryViewPager) container).setCurrentView((TouchImageView) object);
	}
}
