/*
 * Stacks rank tiles in a column and swaps two tiles on screen by exchanging their y positions.
 * Each tile except the last gets a bottom margin to space the column.
 */
package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.content.res.Resources;
import android.widget.LinearLayout;

import com.pelverix.android.R;

public final class NPRanksListVerticalView extends NPRanksListView {

    public NPRanksListVerticalView(final Context context) {
        super(context);
    }

    @Override
    protected final void configureOrientation() {
        this.setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    protected final NPRankTileView createTile(final String imageUrl, final int rank, final boolean selected) {
        // The tile gets the same url, rank and highlight flag that the base list computed for it.
        return new NPRankTileVerticalView(this.getContext(), imageUrl, rank, selected);
    }

    @Override
    protected final LinearLayout.LayoutParams createTileLayoutParams() {
        final Resources res = this.getResources();
        
        // Wrap-content params with only a bottom margin, taken from the avatar margin dimension,
        // which spaces tiles down the column.
        LayoutParams retValue = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        retValue.setMargins(0, 0, 0, (int) res.getDimension(R.dimen.np__ranks_display_list_avatar_margin));
        return retValue;
    }

    @Override
    protected final void swapTilePositions(final NPRankTileView up, final NPRankTileView down) {
        // Only the drawn y positions are exchanged; the order of children inside this layout is
        // not changed.
        final float upY = up.getY();
        up.setY(down.getY());
        down.setY(upY);
    }
}
