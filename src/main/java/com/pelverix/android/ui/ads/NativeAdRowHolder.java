/*
 * Holds the views of one native ad row, found once by id, and binds an NPNativeAdItem into them.
 * The picture is loaded through ImageLoader, and the title and text are set. The action button is
 * styled and wired from the first action item whose type is INSTALL or CREATE_MATCH. INSTALL taps
 * go to an InstallButtonListener that receives this holder, whose rowView supplies the context for
 * opening the downloaded URI, and CREATE_MATCH taps go to the optional NativeAdClickListener.
 */
package com.pelverix.android.ui.ads;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.ads.NPAdClickContext;
import com.pelverix.android.ads.NPAdsButtonActionItem;
import com.pelverix.android.ads.NPNativeAdItem;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPImageView;
import com.pelverix.android.ui.elements.MarkupParser;

import java.util.List;

/* package */ final class NativeAdRowHolder {

	/* package */ final View rowView;
	
	private final NPImageView pictureView;

	private final TextView titleView;

	private final TextView textView;

	private final NPButton actionButton;

	public NativeAdRowHolder(View rowView) {
		this.rowView = rowView;
		
		pictureView = (NPImageView) rowView.findViewById(R.id.np__game_list_item_picture);
		titleView = (TextView) rowView.findViewById(R.id.np__game_list_item_title);
		textView = (TextView) rowView.findViewById(R.id.np__game_list_item_text);
		actionButton = (NPButton) rowView.findViewById(R.id.np__game_list_item_button);
	}

	/**
	 * Binds one ad into the row, and adItem must be non-null. The text view is shown or hidden
	 * here according to whether the ad has text.
	 */
	public final void bind(NPNativeAdItem adItem, final NPAdClickContext provider, final NativeAdClickListener createMatchCallback, final NativeAdsListener adActionCallback, Resources resources) {
		// Bind the picture
		String imageUrl;
		// With no image URL the error is only logged, so the picture view keeps whatever it showed
		// before.
		if (!TextUtils.isEmpty(imageUrl = adItem.getImageUrl())) {
			ImageLoader.getInstance().load(imageUrl, pictureView, ImageLoader.ScaleMode.FIT_CENTER, 0, false);
		} else {
			NPLog.e("Native ad - " + adItem + ", has no image url");
		}
		
		// Bind the title
		titleView.setText(adItem.getTitle());
		
		// Bind the contents
		String contents;
		if (!TextUtils.isEmpty(contents = adItem.getText())) {
			textView.setText(contents);
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
		
		// Bind the action button
		List<NPAdsButtonActionItem> buttonActionItems;
		// With no action items the button is hidden. Otherwise it is made visible.
		if ((buttonActionItems = adItem.getButtonActionItems()) != null && !buttonActionItems.isEmpty()) {
			actionButton.setVisibility(View.VISIBLE);
			
			// Use the first action item with a supported action type
			for (NPAdsButtonActionItem buttonActionItem : buttonActionItems) {
				// The ad's object type and object id serve as the download id and key for
				// InstallButtonListener, and they are the same for every item in the loop.
				final int adId = adItem.getObjectType();
				final String adKey = adItem.getObjectId();
				
				// Stays true only for the two supported types, and a false value makes the loop
				// try the next action item. For example, with items [unknown, INSTALL] the first
				// logs an error and the second styles the button and ends the loop.
				boolean actionButtonHandled = true;
				final String buttonText = buttonActionItem.getButtonText();
				actionButton.setText(MarkupParser.parse(buttonText));
				switch (buttonActionItem.getActionType()) {
				case INSTALL:
					actionButton.setColor(resources.getColor(R.color.np__palette_dark_blue));
					actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.np__ic_native_ads_item_install, 0, 0, 0);
					actionButton.setOnClickListener(new InstallButtonListener(this, adId, adKey, provider, adActionCallback));
					
					break;
					
				case CREATE_MATCH:
					actionButton.setColor(resources.getColor(R.color.np__palette_red));
					actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.np__ic_gamestream_start_game, 0);
					// The callback is checked at tap time, so a null createMatchCallback leaves
					// the button visible but without effect.
					actionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (createMatchCallback != null) {
								createMatchCallback.onAdClick(v);
							}
						}
					});
					
					break;

				default:
					NPLog.e("buttonActionItem - " + buttonActionItem + ", has wrong action type " + buttonActionItem.getActionType());
					actionButtonHandled = false;
					break;
				}
				
				if (actionButtonHandled) {
					break;
				}
			}
			
		} else {
			// Hiding the button when there are no action items also keeps a reused row from
			// showing an earlier ad's button.
			actionButton.setVisibility(View.GONE);
		}
	}
}
