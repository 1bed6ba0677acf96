/*
 * Fills a game list item with the game image, the game name, optional promo text and one action
 * button. bindPost walks the post's game actions in order and hands each one to parseButtonAction,
 * which labels and styles the button and attaches a click listener. The first action of type
 * INSTALL or CREATE_MATCH stops the walk. A click passes that action to
 * StreamActionsHandler.handleAction, which runs performAction with no select listener.
 */
package com.pelverix.android.ui.stream;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.feed.FeedAction;
import com.pelverix.android.feed.GamePostItem;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPImageView;
import com.pelverix.android.ui.elements.MarkupParser;

import java.util.List;

/**
 * Contains the button item view.
 * 
 */
public final class StreamButtonHolder {

	private final NPImageView picture;
	private final TextView title;
	private final TextView text;
	private final NPButton button;

	/**
	 * Constructor.
	 */
	public StreamButtonHolder(View v) {
		picture = (NPImageView) v.findViewById(R.id.np__game_list_item_picture);
		title = (TextView) v.findViewById(R.id.np__game_list_item_title);
		text = (TextView) v.findViewById(R.id.np__game_list_item_text);
		button = (NPButton) v.findViewById(R.id.np__game_list_item_button);
	}

	/**
	 * Binds data to this button item view.
	 * 
	 * @param post
	 *            The post to bind with.
	 * @param actionsHandler
	 *            The handler handles the post actions.
	 * @param res
	 *            The resources.
	 */
	public void bindPost(final GamePostItem post,
			final StreamActionsHandler<?> actionsHandler, final Resources res) {
		String url = post.getGameImageUrl();
		if (!TextUtils.isEmpty(url)) {
			// Game images are scaled with FIT_CENTER. With no URL, the view keeps whatever it
			// showed before, and only an error is logged.
			ImageLoader.getInstance().load(url, picture,
					ImageLoader.ScaleMode.FIT_CENTER, 0, false);
		} else {
			NPLog.e("Post game- " + post + ", has no image url");
		}
		title.setText(post.getGameName());
		String promoText = post.getGameText();
		// An empty promo text hides the text view.
		if (!TextUtils.isEmpty(promoText)) {
			text.setText(promoText);
			text.setVisibility(View.VISIBLE);
		} else {
			text.setVisibility(View.GONE);
		}
		List<FeedAction> buttonActions = post.getGameActions();
		if (null != buttonActions && !buttonActions.isEmpty()) {
			button.setVisibility(View.VISIBLE);
			// Clears the listener from an earlier bind, so a click does nothing if no action in
			// the list is handled.
			button.setOnClickListener(null);
			// With actions [SHARE, INSTALL], SHARE only sets the text and returns false. INSTALL
			// then replaces the text, styles the button, sets the listener and ends the loop.
			for (FeedAction action : buttonActions) {
				boolean actionHandled = parseButtonAction(post, action,
						actionsHandler, res);
				if (actionHandled) {
					break;
				}
			}
		} else {
			// The button is hidden only when there are no actions. A post with actions makes it
			// visible again.
			button.setVisibility(View.GONE);
		}
	}

	private boolean parseButtonAction(final GamePostItem post,
			final FeedAction buttonActionItem,
			final StreamActionsHandler<?> actionsHandler, final Resources res) {
		boolean handled = true;
		String actionText = buttonActionItem.getText();
		// The text is set before the type is checked, so an unhandled action still leaves its
		// label on the button until a later action overwrites it.
		button.setText(MarkupParser.parse(actionText));
		switch (buttonActionItem.getActionType()) {
		case INSTALL:
			button.setColor(res.getColor(R.color.np__white));
			button.setColorWithBorder(res.getColor(R.color.np__white),
					res.getColor(R.color.np__palette_dark_blue));
			button.setShadow(false);
			// INSTALL puts its icon at the left; CREATE_MATCH below puts its icon at the right.
			button.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.np__ic_gamestream_item_install, 0, 0, 0);
			break;
		case CREATE_MATCH:
			button.setColor(res.getColor(R.color.np__palette_red));
			button.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.np__ic_gamestream_start_game, 0);
			break;
		default:
			handled = false;
			NPLog.e("buttonActionItem - " + buttonActionItem
					+ ", has wrong action type "
					+ buttonActionItem.getActionType());
		}

		if (handled) {
			// The listener captures this action, so clicks go to the action that ended the loop in
			// bindPost.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actionsHandler.handleAction(post, buttonActionItem);
				}
			});
		}

		return handled;
	}

}
