/*
 * Shows only the selected player's avatar and rank, together with a total, all from views inflated
 * once in the constructor. setRanks picks the selected bitmap by its offset from firstRank, while
 * updateRanks only changes the rank text.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public final class NPRanksSoloView extends NPRanksView {

	private ImageView avatarView;
	private TextView rankView;
	private TextView totalView;
	/**
	 * Starts at -1 so that the first setRank with a non-negative rank always writes the text.
	 */
	private int rank = -1;

	public NPRanksSoloView(Context context) {
		super(context);

		// Inflate the layout
		final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.np__rank_solo, this);

		avatarView = (ImageView)findViewById(R.id.np__rank_solo_image_view);
		rankView = (TextView)findViewById(R.id.np__rank_solo_player_rank);
		totalView = (TextView)findViewById(R.id.np__rank_solo_total);
	}

	@Override
	public final void setRanks(int firstRank, int rankCount, List<Bitmap> bitmaps, int selectedRank, int totalRank) {
		// The bitmap list starts at firstRank, so selectedRank 7 with firstRank 5 takes index 2.
		avatarView.setImageBitmap(bitmaps.get(selectedRank - firstRank));
		totalView.setText(String.valueOf(totalRank));
		setRank(selectedRank);
	}

	@Override
	public final void updateRanks(int firstRank, int rankCount, List<Bitmap> oldContentBitmaps, int newRank) {
		setRank(newRank);
	}

	private void setRank(int rank) {
		// An unchanged rank skips the string lookup and the text update.
		if (this.rank == rank) {
			return;
		}

		this.rank = rank;
		final Resources resources = getResources();
		// The text is one-based, so rank 0 appears as 1.
		rankView.setText(resources.getString(R.string.np__ranks_display_rank_number, this.rank + 1));
	}
}
