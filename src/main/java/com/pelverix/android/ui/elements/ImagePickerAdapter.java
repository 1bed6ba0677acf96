/*
 * Shows image files, given as path strings, in a grid by decoding each file to a bitmap scaled to
 * the gallery item size, and tracks one picked image through NPImageView's selected state. getView
 * reuses rows through a holder in the view tag. Paths that are null or fail to decode are removed
 * from the adapter, which triggers a refresh. The click listener stores the tapped view and its
 * position, which getSelectedPath reads.
 */
package com.pelverix.android.ui.elements;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.open.ui.NPImageView;
import com.pelverix.android.ui.common.ImageBlur;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ImagePickerAdapter extends ArrayAdapter<String> {

	private Context context;

	private List<String> paths = new ArrayList<String>();

	private int layoutResId;

	private NPImageView selectedView = null;

	private int selectedPosition;

	static final class ImageViewHolder {
		NPImageView imageView;
	}

	public ImagePickerAdapter(final Context context, final int layoutResourceId,
			final List<String> items) {
		super(context, layoutResourceId, items);

		this.layoutResId = layoutResourceId;
		this.context = context;
		this.paths = items;

	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {

		View view = convertView;
		final ImageViewHolder holder;

		if (view == null) {
			final LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
			view = layoutInflater.inflate(layoutResId, parent, false);

			holder = new ImageViewHolder();
			holder.imageView = (NPImageView) view.findViewById(R.id.np__grid_raw_image);
			view.setTag(holder);

		} else {
			holder = (ImageViewHolder) view.getTag();
		}
		
		
		// The listener captures this bind's position, so setting it again on every bind keeps a
		// recycled view reporting the item it currently shows.
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Analytics.logEvent("NPA_POST_MOMENT_PICKER_IMAGE_PICKED");

				if (null != selectedView) {
					selectedView.setSelected(false);
				}

				// A tap on a view that is not an NPImageView still clears the old selection but
				// leaves selectedPosition unchanged.
				if (v instanceof NPImageView) {
					selectedView = (NPImageView) v;
					selectedView.setSelected(true);
					selectedPosition = position;
				}

			}
		});

		final String path = paths.get(position);
		
		if (path == null) {
			removeItem(path);
		} else {
			// The dimension is a float in pixels and the cast truncates it, for example 120.7
			// becomes 120.
			final Bitmap b = ImageBlur.decodeScaled(new File(path), (int) context.getResources()
					.getDimension(R.dimen.np__widget_gallery_item_size));
			if (null == b) {
				removeItem(path);
			} else {
				holder.imageView.setImageBitmap(b);
			}
		}

		return view;
	}

	/**
	 * Before any pick, selectedPosition is 0, so this returns the first path.
	 */
	public final String getSelectedPath() {
		return paths.get(selectedPosition);
	}
	
	private void removeItem(final String path) {
		// ArrayAdapter.remove drops the first entry equal to path, which can be null.
		remove(path);
		notifyDataSetChanged();
	}
}
