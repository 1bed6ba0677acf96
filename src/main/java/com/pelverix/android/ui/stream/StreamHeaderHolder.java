package com.pelverix.android.ui.stream;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.feed.PostItem;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.ui.common.UiHelper;
import com.pelverix.android.ui.elements.MarkupParser;

/**
 * Contains the header view of the stream item.
 * 
 */
final class StreamHeaderHolder {

	private final View container;
	private final TextView title;
	private final TextView time;
	private final NPCircularImageView avatar;

	/**
	 * Constructor.
	 */
	public StreamHeaderHolder(final View view) {
		container = view
				.findViewById(R.id.np__game_stream_item_header_container);
		title = (TextView) view
				.findViewById(R.id.np__game_stream_item_header_title);
		avatar = (NPCircularImageView) view
				.findViewById(R.id.np__game_stream_item_header_picture);
		time = (TextView) view
				.findViewById(R.id.np__game_stream_item_header_story_time);
	}

	/**
	 * Binds the given post to this header view.
	 * 
	 * @param post
	 *            The post to bind with.
	 * @param context
	 *            The current context.
	 * @param actionsHandler
	 *            The handler handles the post actions.
	 * @param selectListener
	 *            The listener to register to this holder.
	 */
	public void bind(final PostItem post, final Context context, final StreamActionsHandler<?> actionsHandler,
			final StreamItemHolder.PostSelectListener selectListener) {
		if (null == actionsHandler) {
			NPLog.e("actionsHandler is null");
			return;
		}

		// A null post hides the header and skips all binding.
		if (null == post) {
			container.setVisibility(View.GONE);
			return;
		}

		// make sure that views are visible
		container.setVisibility(View.VISIBLE);

		// formating and binding data to views
		final Resources res = context.getResources();
		String userName;
		userName = post.getUserName();
		// Falls back to the application name when the post has no user name.
		if (TextUtils.isEmpty(userName)) {
			userName = res.getString(R.string.np__application_name);
		}
		title.setText(MarkupParser.parse(userName));
		// A title tap runs the image actions, the same list as a tap on the content picture.
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_STREAM_TAP_HEADER");
				Analytics.logEvent("NPA_STREAM_TAP_HEADER_TITLE");
				actionsHandler.handleActions(post, post.getImageActions(),
						selectListener);
			}
		});

		// The creation timestamp is parsed from the post. A non-numeric value throws
		// NumberFormatException.
		long timestamp = Long.valueOf(post.getCreationTimestamp());
		time.setText(UiHelper.formatTimestamp(timestamp));

		// The userName variable is reused here to hold the avatar image URL.
		userName = post.getUserImageUrl();
		if (TextUtils.isEmpty(userName)) {
			avatar.setImageResource(R.drawable.np__ic_default_player_profile);
		} else {
			ImageLoader.getInstance().load(userName, avatar,
					ImageLoader.ScaleMode.NONE);
		}

		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_STREAM_TAP_HEADER_ICON");
				actionsHandler.openProfile(post);
			}
		});
	}

}
