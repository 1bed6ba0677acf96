/*
 * Lays rank tiles side by side in a row and swaps two tiles on screen by exchanging their x
 * positions. Each tile except the last gets a right-hand margin to space the row.
 */
package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.content.res.Resources;
import android.widget.LinearLayout;

import com.pelverix.android.R;

public final class NPRanksListHorizontalView extends NPRanksListView {

    public NPRanksListHorizontalView(final Context context) {
        super(context);
    }

    @Override
    protected final void configureOrientation() {
        this.setOrientation(LinearLayout.HORIZONTAL);
    }
    
    @Override
    protected final NPRankTileView createTile(final String imageUrl, final int rank, final boolean selected) {
        // The tile gets the same url, rank and highlight flag that the base list computed for it.
        return new NPRankTileHorizontalView(this.getContext(), imageUrl, rank, selected);
    }

    @Override
    protected final LinearLayout.LayoutParams createTileLayoutParams() {
        final Resources res = this.getResources();
        
        // Wrap-content params with only a right margin, taken from the avatar margin dimension,
        // which spaces tiles along the row.
        LayoutParams retValue = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        retValue.setMargins(0, 0, (int) res.getDimension(R.dimen.np__ranks_display_list_avatar_margin), 0);
        return retValue;
    }

    @Override
    protected final void swapTilePositions(final NPRankTileView left, final NPRankTileView right) {
        // Only the drawn x positions are exchanged; the order of children inside this layout is
        // not changed.
        final float leftX = left.getX();
        left.setX(right.getX());
        right.setX(leftX);
    }
}
