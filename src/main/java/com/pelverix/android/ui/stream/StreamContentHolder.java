package com.pelverix.android.ui.stream;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.feed.PostItem;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPImageView;

/**
 * Contains the image item view of the stream.
 * 
 */
final class StreamContentHolder {

	private final View container;
	private final NPImageView picture;

	/**
	 * Constructor.
	 */
	public StreamContentHolder(final View root) {
		this.container = root
				.findViewById(R.id.np__game_stream_content_container);
		this.picture = (NPImageView) root
				.findViewById(R.id.np__game_stream_item_content_picture);
	}

	/**
	 * Binds data to this image view.
	 * 
	 * @param post
	 *            The post to bind with.
	 * @param fitImage
	 *            True to scale the image to fit.
	 * @param actionsHandler
	 *            The handler handles the post actions.
	 * @param selectListener
	 *            The listener to register to this holder.
	 */
	public void bind(final PostItem post, final boolean fitImage,
			final StreamActionsHandler<?> actionsHandler,
			final StreamItemHolder.PostSelectListener selectListener) {
		// The post is not null-checked here. The header holder is the only one that hides itself
		// for a null post.
		if (null == actionsHandler) {
			NPLog.e("actionsHandler is null");
			return;
		}

		// Made visible first because the same views are rebound. It is hidden again below when
		// there is no image URL.
		container.setVisibility(View.VISIBLE);
		String imageUrl = post.getImageUrl();
		if (!TextUtils.isEmpty(imageUrl)) {
			// Only the fit case changes the layout params and scale type. When fitImage is false,
			// earlier settings stay in place.
			if (fitImage) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				picture.setLayoutParams(params);
				picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}

			ImageLoader.getInstance().load(imageUrl, picture,
					ImageLoader.ScaleMode.NONE);

			picture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.logEvent("NPA_STREAM_TAP_EVENT");
					// A tap runs the post's image actions, and the first handled action wins.
					actionsHandler.handleActions(post, post.getImageActions(),
							selectListener);
				}
			});
		} else {
			container.setVisibility(View.GONE);
		}
	}

}
