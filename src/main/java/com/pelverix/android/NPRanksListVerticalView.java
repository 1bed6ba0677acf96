/*
 * Stacks rank tiles in a column for NPRanksListView. It creates vertical tiles with a bottom
 * margin between them, and it swaps two tiles by exchanging their y positions.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.nineoldandroids.view.ViewHelper;

public final class NPRanksListVerticalView extends NPRanksListView {

	public NPRanksListVerticalView(Context context) {
		super(context);
	}

	@Override
	protected final void applyOrientation() {
		setOrientation(VERTICAL);
	}

	@Override
	protected final NPRankTileView createTile(Bitmap bitmap, int rank, boolean showBorder) {
		return new NPRankTileVerticalView(getContext(), bitmap, rank, showBorder);
	}

	@Override
	protected final LayoutParams createLayoutParams() {
		final Resources res = getResources();
		final LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Only the bottom margin is set, which spaces each tile from the one below; the base list
		// gives the last tile params without this margin.
		layoutParams.setMargins(
			0,
			0,
			0,
			(int)res.getDimension(R.dimen.np__ranks_display_list_avatar_margin));

		return layoutParams;
	}

	@Override
	protected final void swapTiles(NPRankTileView tile1, NPRankTileView tile2) {
		// Only the drawn y positions are exchanged; the order of the child views stays as they
		// were added.
		final float y = ViewHelper.getY(tile1);
		ViewHelper.setY(tile1, ViewHelper.getY(tile2));
		ViewHelper.setY(tile2, y);
	}
}
