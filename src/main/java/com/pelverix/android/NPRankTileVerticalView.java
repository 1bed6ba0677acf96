package com.pelverix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;

/**
 * Tile laid out from np__rank_tile_vertical. The three id getters tell the base class which child
 * views setBitmap and setRank update.
 */
public final class NPRankTileVerticalView extends NPRankTileView {

	public NPRankTileVerticalView(Context context, Bitmap bitmap, int rank, boolean showBorder) {
		super(context, bitmap, rank, showBorder);

		// If we didn't receive a bitmap, there is no use in doing anything else
		if (bitmap == null) {
			// Without a bitmap nothing is inflated, so setBitmap and setRank only store their
			// values on this tile.
			return;
		}

		// Inflate the layout
		final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.np__rank_tile_vertical, this);

		// Apply the bitmap at start
		setBitmap(bitmap);
		setRank(rank);
	}

	@Override
	public final int getImageViewId() {
		return R.id.np__rank_tile_vertical_list_image_view;
	}

	@Override
	public final int getRankViewId() {
		return R.id.np__rank_tile_vertical_list_player_rank;
	}

	@Override
	public final int getBorderViewId() {
		return R.id.np__rank_tile_vertical_list_image_view_border;
	}
}
