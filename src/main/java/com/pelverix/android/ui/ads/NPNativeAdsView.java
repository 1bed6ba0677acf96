package com.pelverix.android.ui.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.ads.NPAdClickContext;
import com.pelverix.android.ads.NPNativeAdItem;

import java.util.List;

/**
 * A vertical layout with a title over a list of ads; the list's height is set to fit all its rows.
 */
public final class NPNativeAdsView extends LinearLayout {

	private TextView titleView;
	private ListView listView;
	private NativeAdsAdapter adapter;

	public NPNativeAdsView(Context context) {
		super(context);
		
		inflate(context, R.layout.np__layout_native_ads, this);
		titleView = (TextView) findViewById(R.id.np__native_ads_list_title);
		listView = (ListView) findViewById(R.id.np__native_ads_list);
		adapter = new NativeAdsAdapter(context, NPAdClickContext.GAME_RESULTS, null, null);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Sets the items for this native ad view.
	 * @param items
	 */
	public final void setAds(List<NPNativeAdItem> items) {
		// Clearing first means a null or empty list leaves no rows and hides the title.
		adapter.clear();
		if ((items != null) && (!items.isEmpty())) {
			adapter.addAll(items);
			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.GONE);
		}
		// invalidate() is overridden below to resize the list, so this call applies the new row
		// count.
		invalidate();
	}
	
	/**
	 * Returns all the items currently in the view.
	 */
	public final List<NPNativeAdItem> getAds() {
		return adapter.getItems();
	}
	
	/**
	 * Defines the title of the native ads list.
	 * @param title
	 */
	public final void setTitle(String title) {
		titleView.setText(title);
	}
	
	@Override
	public final void invalidate() {
		// Change the height of the list to fit the number of rows in it
		ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
		
		final int itemHeightInPx = (int) getResources().getDimension(R.dimen.np__game_list_item_height) +
								   (int) getResources().getDimension(R.dimen.np__games_list_divider_size);
		// Each row counts its height plus one divider. For example, three 72px rows with 1px
		// dividers give 3 × 73 = 219px.
		final int listHeightInPx = itemHeightInPx * listView.getCount();
		
		layoutParams.height = listHeightInPx;
		
		listView.setLayoutParams(layoutParams);
		super.invalidate();
	}
	
}
