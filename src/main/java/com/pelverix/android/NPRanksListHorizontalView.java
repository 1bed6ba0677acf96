/*
 * Lays rank tiles out in a row for NPRanksListView. It creates horizontal tiles with a right
 * margin between them, and it swaps two tiles by exchanging their x positions.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.nineoldandroids.view.ViewHelper;

public final class NPRanksListHorizontalView extends NPRanksListView {

	public NPRanksListHorizontalView(Context context) {
		super(context);
	}

	@Override
	protected final void applyOrientation() {
		setOrientation(HORIZONTAL);
	}

	@Override
	protected final NPRankTileView createTile(Bitmap bitmap, int rank, boolean showBorder) {
		return new NPRankTileHorizontalView(getContext(), bitmap, rank, showBorder);
	}

	@Override
	protected final LayoutParams createLayoutParams() {
		final Resources res = getResources();
		final LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Only the right margin is set, which spaces each tile from the next one; the base list
		// gives the last tile params without this margin.
		layoutParams.setMargins(
			0,
			0,
			(int)res.getDimension(R.dimen.np__ranks_display_list_avatar_margin),
			0);

		return layoutParams;
	}

	@Override
	protected final void swapTiles(NPRankTileView tile1, NPRankTileView tile2) {
		// Only the drawn x positions are exchanged; the order of the child views stays as they
		// were added.
		final float x = ViewHelper.getX(tile1);
		ViewHelper.setX(tile1, ViewHelper.getX(tile2));
		ViewHelper.setX(tile2, x);
	}

}
