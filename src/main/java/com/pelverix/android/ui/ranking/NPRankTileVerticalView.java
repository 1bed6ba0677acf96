/*
 * Vertical rank tile. It inflates its own layout into itself, then shows the avatar and rank
 * through the base class setters, which find the child views by the two ids this class returns.
 */
package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.pelverix.android.R;

public final class NPRankTileVerticalView extends NPRankTileView {
    public NPRankTileVerticalView(final Context context, final String avatarUrl, final int rank, final boolean isHighlighted) {
        super(context, avatarUrl, rank, isHighlighted);
        // TextUtils.isEmpty is true for null or an empty url. In that case nothing is inflated, so
        // later setAvatarUrl and setRank calls find no child views.
        if (TextUtils.isEmpty(avatarUrl)) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.np__rank_tile_vertical, this);
        this.setAvatarUrl(avatarUrl);
        this.setRank(rank);
    }
    
    @Override
    public final int getAvatarImageViewId() {
        return R.id.np__rank_tile_vertical_list_image_view;
    }

    @Override
    public final int getRankTextViewId() {
        return R.id.np__rank_tile_vertical_list_player_rank;
    }
}
