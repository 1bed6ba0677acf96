package com.pelverix.android.ui.stream;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.feed.PostItem;
import com.pelverix.android.open.NPLog;

/**
 * Contains the text item view of the stream.
 * 
 */
final class StreamTextHolder {

	private final TextView text;

	/**
	 * Constructor.
	 */
	public StreamTextHolder(final View root) {
		this.text = (TextView) root
				.findViewById(R.id.np__game_stream_item_text);
	}

	/**
	 * Binds data to this text view.
	 * 
	 * @param post
	 *            The post to bind with.
	 * @param expanded
	 *            True for expanded view, which is full story.
	 * @param actionsHandler
	 *            The handler handles the post actions.
	 * @param selectListener
	 *            The listener to register to this holder.
	 */
	public void bind(final PostItem post, final boolean expanded,
			final StreamActionsHandler<?> actionsHandler,
			final StreamItemHolder.PostSelectListener selectListener) {
		if (null == actionsHandler) {
			NPLog.e("actionsHandler is null");
			return;
		}

		String postText = post.getText();
		// Empty text hides the view and attaches no click listener.
		if (!TextUtils.isEmpty(postText)) {
			text.setText(postText);
			text.setVisibility(View.VISIBLE);
		} else {
			text.setVisibility(View.GONE);
			return;
		}
		
		// Expanded removes the line limit. Otherwise the view's current max lines are left as they
		// are, not reset.
		if(expanded) {
			text.setMaxLines(Integer.MAX_VALUE);
		}
		
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_STREAM_TAP_EVENT");
				// A tap runs the post's text actions, and the first handled action wins.
				actionsHandler.handleActions(post, post.getTextActions(),
						selectListener);
			}
		});
	}

}
