/*
 * Base for rank displays: setRanks builds the view from a window of ranks and its bitmaps, and
 * updateRanks then refreshes that view in place.
 */
package com.pelverix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import java.util.List;

public abstract class NPRanksView extends LinearLayout {

	protected NPRanksView(Context context) {
		super(context);
	}

	public abstract void setRanks(final int firstRank, final int rankCount, final List<Bitmap> bitmaps, final int selectedRank, final int maxRank);

	public abstract void updateRanks(int firstRank, int rankCount, List<Bitmap> bitmaps, int newRank);
}
