/*
 * An ArrayAdapter of ad items whose rows it builds itself: setInstalledGames swaps the whole list,
 * getItems copies it out in order, and getView inflates the row layout only for a fresh row, keeps
 * a NativeAdRowHolder in its tag and rebinds that holder on every call with the item at the
 * position, the click context, both listeners and the resources.
 */
package com.pelverix.android.ui.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelverix.android.R;
import com.pelverix.android.ads.NPAdClickContext;
import com.pelverix.android.ads.NPNativeAdItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of native ads (or a user's games), each bound by a {@link NativeAdRowHolder}.
 */
public final class NativeAdsAdapter extends ArrayAdapter<NPNativeAdItem> {

	private final NPAdClickContext provider;
	private final NativeAdClickListener clickListener;
	private final NativeAdsListener adsListener;
	private final LayoutInflater inflater;

	public NativeAdsAdapter(Context context, NPAdClickContext provider, NativeAdClickListener clickListener, NativeAdsListener adsListener) {
		// Resource id 0 is fine because getView is overridden and inflates rows itself.
		super(context, 0);
		this.provider = provider;
		this.clickListener = clickListener;
		this.adsListener = adsListener;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the rows with the given games; null leaves no rows.
	 */
	public void setInstalledGames(ArrayList<NPNativeAdItem> installedGames) {
		clear();
		if (installedGames != null) {
			addAll(installedGames);
		}
	}

	public List<NPNativeAdItem> getItems() {
		List<NPNativeAdItem> items = new ArrayList<NPNativeAdItem>();
		// A snapshot by index: the returned list does not follow later changes to the adapter.
		for (int i = 0; i < getCount(); i++) {
			items.add(getItem(i));
		}
		return items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(R.layout.np__layout_game_list_item, parent, false);
			// Only fresh rows get a holder; recycled rows keep theirs, which the cast below relies
			// on.
			row.setTag(new NativeAdRowHolder(row));
		}
		((NativeAdRowHolder) row.getTag()).bind(getItem(position), provider, clickListener, adsListener, getContext().getResources());
		return row;
	}
}
