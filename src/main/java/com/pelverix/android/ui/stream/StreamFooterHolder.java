/*
 * Binds a stream post to its footer: a likes button showing the count and a liked icon, and one
 * action button. bind stores the post in a field that is read at click time and draws the like
 * state. It then picks the first footer action of type SHARE, OPEN_WEB_VIEW, INSTALL or
 * CREATE_MATCH for the action button. Like clicks go to StreamActionsHandler.toggleLike, and
 * action clicks go to performAction with the item's select listener.
 */
package com.pelverix.android.ui.stream;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.feed.FeedAction;
import com.pelverix.android.feed.PostItem;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.ui.elements.MarkupParser;

import java.util.List;

/**
 * Contains the footer view of the stream.
 * 
 */
final class StreamFooterHolder {

	private final View container;
	private final RelativeLayout likesButton;
	private final TextView likesText;
	private final ImageView likesIcon;
	private final RelativeLayout actionButton;
	private final TextView actionText;
	private final ImageView actionIcon;
	/**
	 * Replaced on each bind. The click listeners read this field when clicked rather than
	 * capturing the bind argument, so they act on the post from the latest bind.
	 */
	private PostItem post;

	/**
	 * Constructor.
	 */
	public StreamFooterHolder(View root) {
		container = root
				.findViewById(R.id.np__game_stream_item_footer_container);
		likesButton = (RelativeLayout) root
				.findViewById(R.id.np__game_stream_item_footer_likes_button);
		likesIcon = (ImageView) likesButton
				.findViewById(R.id.np__game_stream_item_footer_likes_icon);
		likesText = (TextView) likesButton
				.findViewById(R.id.np__game_stream_item_footer_likes_text);
		actionButton = (RelativeLayout) root
				.findViewById(R.id.np__game_stream_item_footer_action_button);
		actionIcon = (ImageView) actionButton
				.findViewById(R.id.np__game_stream_item_footer_action_icon);
		actionText = (TextView) actionButton
				.findViewById(R.id.np__game_stream_item_footer_action_text);
	}

	/**
	 * Binds data to this footer view.
	 * 
	 * @param post
	 *            The post to bind with.
	 * @param actionsHandler
	 *            The handler handles the post actions.
	 * @param selectListener
	 *            The listener to register to this holder.
	 */
	public void bind(PostItem post, final StreamActionsHandler<?> actionsHandler,
			final StreamItemHolder.PostSelectListener selectListener) {
		if (null == actionsHandler) {
			NPLog.e("actionsHandler is null");
			return;
		}

		this.post = post;
		container.setVisibility(View.VISIBLE);
		// getLiked is an int flag, and any non-zero value counts as liked.
		updateLikes(this.post.getLiked() != 0, this.post.getLikesCount());
		likesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The requested state is the opposite of the stored one: a flag of 0 asks for a
				// like, and any other value asks to remove it.
				actionsHandler.toggleLike(StreamFooterHolder.this.post,
						StreamFooterHolder.this.post.getLiked() == 0,
						new StreamActionsHandler.LikeResultListener() {
							@Override
							public void onResult(boolean isLiked,
									int numberOfLikes) {
								// Only the liked flag is stored back on the post; the returned
								// count is passed straight to updateLikes.
								StreamFooterHolder.this.post
										.setLiked(isLiked ? 1 : 0);
								updateLikes(isLiked, numberOfLikes);
							}
						});
			}
		});

		List<FeedAction> footerActions = post.getButtonActions();
		// Clears the listener, text and icon left by an earlier bind of this reused view, so a
		// post with no recognized action shows an empty button that does nothing.
		actionButton.setOnClickListener(null);
		actionText.setText(null);
		actionIcon.setImageDrawable(null);
		if (null != footerActions) {
			// If the list is null or has no recognized type, the action button is left with no
			// text, icon or listener.
			for (FeedAction action : footerActions) {
				final FeedAction buttonActionItem = action;
				boolean handled = true;
				// Types outside the four cases fall to default and change nothing, so the scan
				// moves on. For example, a list with such a type followed by SHARE ends up showing
				// SHARE.
				switch (buttonActionItem.getActionType()) {
				case SHARE:
					actionText.setText(MarkupParser.parse(buttonActionItem
							.getText()));
					actionIcon
							.setImageResource(R.drawable.np__ic_gamestream_item_share);
					break;

				// OPEN_WEB_VIEW counts as handled and sets the text but no icon. A click
				// still goes to performAction.
				case OPEN_WEB_VIEW:
					actionText.setText(MarkupParser.parse(buttonActionItem
							.getText()));
					break;

				case INSTALL:
					actionText.setText(MarkupParser.parse(buttonActionItem
							.getText()));
					actionIcon
							.setImageResource(R.drawable.np__ic_gamestream_item_install);
					break;
				case CREATE_MATCH:
					actionText.setText(MarkupParser.parse(buttonActionItem
							.getText()));
					actionIcon
							.setImageResource(R.drawable.np__ic_gamestream_item_challenge);
					break;
				default:
					handled = false;
				}

				if (handled) {
					actionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							actionsHandler.performAction(
									StreamFooterHolder.this.post,
									buttonActionItem, selectListener);
						}
					});
					// Stops at the first handled action, so no later action replaces its text,
					// icon or listener.
					break;
				}
			}
		}

	}

	private void updateLikes(boolean isLiked, int likes) {
		// A count of zero shows no number; a count of 3 shows "3".
		if (likes == 0) {
			likesText.setText(null);
		} else {
			likesText.setText(String.valueOf(likes));
		}

		if (isLiked) {
			likesIcon.setImageResource(R.drawable.np__ic_gamestream_item_like_on);
		} else {
			likesIcon.setImageResource(R.drawable.np__ic_gamestream_item_like_off);
		}
	}

}
