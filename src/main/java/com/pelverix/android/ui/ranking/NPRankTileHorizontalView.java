package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.pelverix.android.R;

/**
 * Tile laid out from np__rank_tile_horizontal. The two id getters tell the base class which
 * child views setAvatarUrl and setRank update.
 */
public final class NPRankTileHorizontalView extends NPRankTileView {

	public NPRankTileHorizontalView(Context context, String avatarUrl, int rank, boolean isHighlighted) {
		super(context, avatarUrl, rank, isHighlighted);

		// If we didn't receive an avatar url, there is no use in doing anything else
		if (TextUtils.isEmpty(avatarUrl)) {
			// Without an url nothing is inflated, so setAvatarUrl and setRank find no views to update.
			return;
		}

		// Inflate the layout
		final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.np__rank_tile_horizontal, this);

		// Apply the avatar at start
		setAvatarUrl(avatarUrl);
		setRank(rank);
	}

	@Override
	public final int getAvatarImageViewId() {
		return R.id.np__rank_tile_horizontal_list_image_view;
	}

	@Override
	public final int getRankTextViewId() {
		return R.id.np__rank_tile_horizontal_list_player_rank;
	}
}
