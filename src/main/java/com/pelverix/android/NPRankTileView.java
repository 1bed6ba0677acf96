/*
 * Holds one tile's bitmap, zero-based rank and border flag, and pushes them into child views found
 * through the three abstract id getters. The constructor only stores the values, so a subclass
 * must inflate its layout before setBitmap or setRank can show them. setRank displays the rank
 * one-based and tints the rank label's background by rank.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Base for one avatar tile with a rank label. A subclass inflates a layout holding the three
 * views whose ids it returns; on a tile without them, setBitmap and setRank only store the value.
 */
public abstract class NPRankTileView extends RelativeLayout {

	protected Bitmap bitmap;
	protected int rank;
	protected boolean showBorder;

	public NPRankTileView(Context context, Bitmap bitmap, int rank, boolean showBorder) {
		super(context);
		this.rank = rank;
		this.bitmap = bitmap;
		this.showBorder = showBorder;
	}

	public final Bitmap getBitmap() {
		return this.bitmap;
	}

	public final int getRank() {
		return this.rank;
	}

	public final void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;

		final ImageView imageView = (ImageView)findViewById(getImageViewId());
		if (imageView == null) {
			return;
		}
		imageView.setImageBitmap(bitmap);
		// The border view is looked up without a null check, so a layout that holds the image view
		// must also hold the border view.
		findViewById(getBorderViewId()).setVisibility(showBorder ? VISIBLE : GONE);
	}

	public final void setRank(int rank) {
		this.rank = rank;
		final Resources res = getResources();

		TextView rankTextView = (TextView) findViewById(getRankViewId());
		if (rankTextView == null) {
			return;
		}

		// The stored rank is zero-based, so rank 0 shows as 1.
		rankTextView.setText(res.getString(R.string.np__ranks_display_rank_number, this.rank + 1));

		Drawable drawable;

		// Only a GradientDrawable background is tinted; any other background, or none, is left as
		// it is.
		if (((drawable = rankTextView.getBackground()) != null) &&
				(drawable instanceof GradientDrawable)) {
			int color;

			// Ranks 0, 1 and 2 get orange, blue and purple; any other rank gets grey.
			switch (this.rank) {
			case 0:
				color = res.getColor(R.color.np__current_matches_ribbon_orange);
				break;
			case 1:
				color = res.getColor(R.color.np__current_matches_ribbon_blue);
				break;
			case 2:
				color = res.getColor(R.color.np__current_matches_ribbon_purple);
				break;
			default:
				color = res.getColor(R.color.np__current_matches_ribbon_grey);
			}

			((GradientDrawable) rankTextView.getBackground()).setColor(color);
		}
	}

	/**
	 * Always returns false; it reads no tile state.
	 */
	public static boolean shouldShowRibbon() {
		return false;
	}

	public abstract int getImageViewId();
	public abstract int getRankViewId();
	public abstract int getBorderViewId();
}
