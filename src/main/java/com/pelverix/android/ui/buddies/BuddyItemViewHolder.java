/*
 * Binds one BuddyListItem into a buddy list row: background, avatar (loaded by URL or a default
 * image), name, action button, country flag and a new-friend label. The item's overridable flags
 * decide which parts show. isSelectable hides the button, isButtonEnabled enables it and attaches
 * a tap handler, isClickable shows the flag, and an approved PlayBuddyItem shows the label. A tap
 * passes the bound item's id to the item's BuddyActionCallback, if it has one.
 */
package com.pelverix.android.ui.buddies;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.open.NPTile;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.ui.common.CountryFlags;

/* package */ final class BuddyItemViewHolder {

	/**
	 * The row view.
	 */
	private final View rowView;

	private final NPCircularImageView avatarView;

	private final TextView nameView;

	private final NPButton actionButton;
	
	private final TextView newFriendLabel;
	
	private final View buttonWrapper;

	private final ImageView flagView;
	
	/**
	 * Set from the item on each bind and read when the button is tapped, so the callback gets the
	 * id of the item last bound through this holder.
	 */
	private String buddyId;

	/**
	 * Constructor
	 */
	public BuddyItemViewHolder(final View view) {
		rowView = view;
		avatarView = (NPCircularImageView) view.findViewById(R.id.np__buddies_list_item_picture);
		nameView = (TextView) view.findViewById(R.id.np__buddies_list_item_name);
		buttonWrapper = view.findViewById(R.id.np__buddies_list_item_button_wrapper);
		actionButton = (NPButton) view.findViewById(R.id.np__buddies_list_item_button);
		flagView = (ImageView) view.findViewById(R.id.np__buddies_list_item_flag);
		newFriendLabel = (TextView) view.findViewById(R.id.np__buddies_list_item_new_friend_lable);
	}
	
	/**
	 * Binds the given item's data to the row view.
	 */
	public final void bind(final BuddyListItem item, Resources resources) {
		buddyId = item.getId();
		
		rowView.setBackgroundResource(item.getBackgroundResource());
		
		// setPressable exists only on NPTile, so rows of other view types skip this step.
		if (rowView instanceof NPTile) {
			if (!item.isPressable()) {
				((NPTile) rowView).setPressable(false);
			}
		}
		
		// Bind the avatar
		String avatarUrl;
		// An empty or null URL falls back to the bundled default profile picture.
		if (TextUtils.isEmpty(avatarUrl = item.getAvatarUrl())) {
			final int defaultAvatarResourceId = R.drawable.np__ic_default_player_profile;
			avatarView.setImageResource(defaultAvatarResourceId);
		} else {
			ImageLoader.getInstance().load(avatarUrl, avatarView, ImageLoader.ScaleMode.NONE);
		}
		
		// Bind the name, if available
		String name;
		if (!TextUtils.isEmpty(name = item.getName())) {
			nameView.setText(name);
		}
		
		// Bind the action button
		actionButton.setColor(item.getButtonColor(resources));
		actionButton.setText(item.getButtonText());
		actionButton.setShadow(false);
		
		// Selectable items show no button at all, so the enabled check and the listener are
		// skipped for them.
		if (item.isSelectable()) {
			actionButton.setVisibility(View.GONE);
		} else {
			actionButton.setVisibility(View.VISIBLE);
			
			if (item.isButtonEnabled()) {
				actionButton.setEnabled(true);
				
				actionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Notify the buddy action's listener (if defined)
						final BuddyActionCallback actionListener;
						// The listener is read from the item at tap time, and with none set the
						// tap does nothing.
						if ((actionListener = item.getActionListener()) != null) {
							actionListener.onBuddyAction(buddyId);
						}
					}
				});
			} else {
				// A disabled button stays visible but gets no new click listener.
				actionButton.setEnabled(false);
			}
		}
		
		// Enlarge the touchable area
		
		final Context context = rowView.getContext();
        // The dimension resource is truncated to whole pixels before it is handed to the button
        // together with its wrapper view.
        final int touchDelegateSizeInPx = (int) context.getResources().getDimension(R.dimen.np__buddies_list_button_touch_delegate_area_size);
		actionButton.delegateTouchToWrapperView(touchDelegateSizeInPx, buttonWrapper);
		
		// Bind the user's flag
		if (item.isClickable()) {
			int resourceId = CountryFlags.getFlagResource(rowView.getContext(), item.getCountryCode()); 
			flagView.setImageResource(resourceId);
			flagView.setVisibility(View.VISIBLE);
		} else {
			flagView.setVisibility(View.GONE);
		}
		
		// The label is shown only on a newly approved buddy and hidden again when the row is reused.
		if (item instanceof PlayBuddyItem &&
			((PlayBuddyItem) item).isApprovedRequest()) {
			newFriendLabel.setText(StringLookup.getFormatted(R.string.np__string_service_buddies_buddy_approved_request_label_key));
			newFriendLabel.setVisibility(View.VISIBLE);
		} else {
			newFriendLabel.setVisibility(View.GONE);
		}
	}
}
