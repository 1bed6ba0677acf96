package com.pelverix.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * List of rank tiles where tiles index i holds rank firstRank + i. The fields keep the values from
 * the last setRanks or updateRanks call.
 */
public abstract class NPRanksListView extends NPRanksView {

	private ArrayList<NPRankTileView> tiles = null;

	private int selectedRank;
	private int firstRank;
	private int rankCount;
	private int pendingUpdates = 0;

	protected NPRanksListView(Context context) {
		super(context);
	}

	protected void applyOrientation() {}
	protected abstract NPRankTileView createTile(Bitmap bitmap, int rank, boolean showBorder);
	protected abstract LayoutParams createLayoutParams();
	protected abstract void swapTiles(NPRankTileView tile1, NPRankTileView tile2);

	@Override
	public final void setRanks(final int firstRank, final int rankCount, final List<Bitmap> bitmaps, final int selectedRank, final int maxRank) {
		// Reset the views data
		if (tiles != null) {
			tiles.clear();
			removeAllViews();
		} else {
			tiles = new ArrayList<NPRankTileView>(bitmaps.size());
		}

		applyOrientation();

		// Make sure we don't have other background
		setBackgroundResource(R.drawable.np__notification_background);

		// Remember who is the selected
		this.selectedRank = selectedRank;
		this.firstRank = firstRank;
		this.rankCount = rankCount;

		final Context context = getContext();
		final Resources res = getResources();
		final LayoutParams selfLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		NPRankTileView tile;

		// Add margins for the tile
		LayoutParams layoutParams = createLayoutParams();

		int padding = (int)res.getDimension(R.dimen.np__ranks_display_list_border_padding);
		setPadding(padding, padding, padding, padding);
		setLayoutParams(selfLayoutParams);

		// Create a tile for each bitmap
		int rank = firstRank;

		for (Bitmap bitmap : bitmaps) {
			// Create a tile for the view
			tile = createTile(bitmap, rank, rank == selectedRank);
			tiles.add(tile);

			// Adjust the layout to display properly in the list
			tile.setLayoutParams(rank < (firstRank + (rankCount - 1)) ? layoutParams : selfLayoutParams);
			addView(tile);

			rank++;
		}
	}


	@Override
	public final void updateRanks(int firstRank, int rankCount, List<Bitmap> bitmaps, int selectedRank) {
		// If there are pending updates we do not allow re-arranging
		if (pendingUpdates > 0) {
			// While updates are pending, this call is dropped, not queued.
			return;
		}

		for (NPRankTileView tile : tiles) {
			NPRankTileView.shouldShowRibbon();
		}

		// Figure out the tile index of the old selection
		final int oldSelectedTileIndex = this.selectedRank - this.firstRank;

		// Build the indices list - way easier to manipulate indices
		final List<Integer> leftOverRanksIndices = new ArrayList<Integer>(rankCount - 1);

		// Every index except the old selection's is refreshed in the loop below.
		for (int i = 0; i < rankCount; i++) {
			if (i != oldSelectedTileIndex) {
				leftOverRanksIndices.add(i);
			}
		}

		// Check if the selection index is changed
		if (selectedRank != this.selectedRank) {
			final NPRankTileView oldSelectionTile = tiles.get(oldSelectedTileIndex);
			final int newTileId;

			// Find the tile we are swapping from
			if (selectedRank == 0) {
				newTileId = 0;
			} else if (selectedRank == firstRank + rankCount - 1) {
				newTileId = rankCount - 1;
			} else {
				newTileId = (selectedRank > this.selectedRank) ? oldSelectedTileIndex + 1 : oldSelectedTileIndex - 1;
			}

			final NPRankTileView newTile = tiles.get(newTileId);

			// Neither the old nor the new selection is at the ends of the list: update the tiles in place
			if (selectedRank != 0 &&
				selectedRank != firstRank + rankCount - 1 &&
				this.selectedRank != 0 &&
				this.selectedRank != this.firstRank + this.rankCount - 1) {
				updateTile(oldSelectionTile, newTile, selectedRank, firstRank + newTileId, bitmaps.get(newTileId));
			} else {
				// Otherwise swap the two tiles
				updateTile(oldSelectionTile, newTile, selectedRank, firstRank + oldSelectedTileIndex, bitmaps.get(oldSelectedTileIndex));

				// After the swap the two tiles also trade list slots, so later lookups by index
				// find each tile in its new slot.
				swapTiles(oldSelectionTile, newTile);

				tiles.remove(oldSelectedTileIndex);
				tiles.add(oldSelectedTileIndex, newTile);

				tiles.remove(newTileId);
				tiles.add(newTileId, oldSelectionTile);
			}

			// This tile was already updated above, so the loop below skips it.
			leftOverRanksIndices.remove(Integer.valueOf(newTileId));
		}

		// Update each tile
		for (Integer leftOverRankIndex : leftOverRanksIndices) {
			final NPRankTileView tile = tiles.get(leftOverRankIndex);
			final int tileRank = firstRank + leftOverRankIndex;

			// Update the tile only if the rank is truly different
			if (tileRank != tile.getRank()) {
				tile.setRank(tileRank);
			}

			// Bitmaps are always applied again, because bitmaps index i belongs to tile index i.
			tile.setBitmap(bitmaps.get(leftOverRankIndex));
		}

		// Stored last, because the steps above compare against the previous values.
		this.selectedRank = selectedRank;
		this.firstRank = firstRank;
		this.rankCount = rankCount;
	}

	/**
	 * oldTile gets the new selected rank and newTile the rank for its slot. The bitmap is reset
	 * only when it is a different instance.
	 */
	private static void updateTile(NPRankTileView oldTile, NPRankTileView newTile, int oldRank, int newTileRank, Bitmap newBitmap) {
		// Update the rank of the tile
		oldTile.setRank(oldRank);
		newTile.setRank(newTileRank);

		if (newTile.getBitmap() != newBitmap) {
			newTile.setBitmap(newBitmap);
		}
	}
}
