/*
 * Shows a window of consecutive ranks as a row or column of tiles, one tile per avatar url.
 * bindRanks must run first: it builds the tiles and records the window start, the window size and
 * the current player's rank, which updateRanks then compares against. updateRanks reuses the
 * existing tiles and changes their ranks and avatars in place. For a move into or out of first
 * place, or at the window's end, it also swaps two tiles on screen through the subclass.
 * Subclasses supply the orientation, the tile type, the tile spacing and the swap.
 */
package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.widget.LinearLayout;

import com.pelverix.android.R;
import com.pelverix.android.open.NPLog;

import java.util.ArrayList;
import java.util.List;

public abstract class NPRanksListView extends NPRanksView {
    
    /**
     * Window start, window size and the current player's absolute zero-based rank from the last
     * bind or update; updateRanks works out the player's tile index from them.
     */
    private int firstRank;
    private int rankCount;
    private int currentPlayerIndex;
    
    /**
     * One tile per displayed rank, kept in screen order; it stays null until the first bindRanks.
     */
    private ArrayList<NPRankTileView> tiles = null;

    protected NPRanksListView(final Context context) {
        super(context);
    }

    @Override
    public final void bindRanks(final int firstRank, final int rankCount, final List<String> urls, final int currentPlayerIndex, final int totalPlayerCount) {
        // A rebind drops both the old tiles and the child views, so the list and the children stay
        // in step.
        if (tiles != null) {
            tiles.clear();
            this.removeAllViews();
        } else {
            tiles = new ArrayList<NPRankTileView>(urls.size());
        }
        
        this.configureOrientation();
        this.setBackgroundResource(R.drawable.np__notification_background);
        
        this.currentPlayerIndex = currentPlayerIndex;
        this.firstRank = firstRank;
        this.rankCount = rankCount;
        
        final LayoutParams topLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(topLayoutParams);
        
        final LayoutParams tileLayoutParams = this.createTileLayoutParams();
        int i = 0;
        for (final String imageUrl : urls) {
            // Tile i shows rank firstRank + i. For example, firstRank 4 with three urls gives
            // ranks 4, 5 and 6, and the tile whose rank equals currentPlayerIndex is highlighted.
            final int rank = firstRank + i;
            final boolean selected = rank == this.currentPlayerIndex;
            
            final Context context = this.getContext();
            final NPRankTileView tileView = this.createTile(imageUrl, rank, selected);
            tiles.add(tileView);
            // Every tile before index rankCount - 1 gets the subclass's spaced params. The rest
            // get plain wrap-content params, so no gap trails the final tile.
            tileView.setLayoutParams(i < rankCount - 1 ? tileLayoutParams : topLayoutParams);
            this.addView(tileView);
            i++;
        }
    }

    @Override
    public final void updateRanks(final int newFirstRank, final int newRankCount, final List<String> newUrls, final int newCurrentPlayerIndex) {
        
        // Tiles are reused rather than rebuilt, so the url count must match the bound tile count,
        // or the whole update is dropped. This needs bindRanks to have run first, since tiles is
        // null before it.
        if (newUrls.size() != tiles.size()) {
            NPLog.e("Could not update the ranking display, the avatarUrls size [" + newUrls.size() + "] is different then the rank tiles size [" + tiles.size() + "]");
            return;
        }
        
        for (NPRankTileView view : tiles) {
        }
        
        // The player's tile index comes from the old window. For example, with firstRank 3 and
        // currentPlayerIndex 4 the index is 1.
        int indexOfCurrentPlayer = this.currentPlayerIndex - this.firstRank;
        if (indexOfCurrentPlayer >= tiles.size()) {
            NPLog.e("Could not update the ranking display, the indexOfCurrentPlayer [" + indexOfCurrentPlayer + "] is different then the rank tiles size [" + tiles.size() + "]");
            return;
        }
        
        // Every tile index except the player's starts out marked for a rank and avatar refresh;
        // the swap target is taken out of the list later.
        List<Integer> indexesToAdjust = new ArrayList<Integer>(newRankCount - 1);
        for (int i = 0; i < newRankCount; i++) {
            if (i != indexOfCurrentPlayer) {
                indexesToAdjust.add(i);
            }
        }
        
        if (newCurrentPlayerIndex != this.currentPlayerIndex) {
                
            NPRankTileView currentPlayerTile = tiles.get(indexOfCurrentPlayer);
            int swapTargetIndex = 0;
            
            // The target is tile 0 when the player reaches overall rank 0, and the last tile when
            // the new rank ends the new window. Otherwise it is the neighbour on the side of the
            // move. For example, index 1 moving from rank 4 to rank 5 in a window of 4 to 6
            // targets index 2.
            if (newCurrentPlayerIndex == 0) {
                // Swap with top
                swapTargetIndex = 0;
            } else if (newCurrentPlayerIndex == newFirstRank + newRankCount - 1) {
                // Swap with bottom
                swapTargetIndex = newRankCount - 1;
            } else {
                if (newCurrentPlayerIndex > this.currentPlayerIndex) {
                    swapTargetIndex = indexOfCurrentPlayer + 1;
                } else {
                    swapTargetIndex = indexOfCurrentPlayer - 1;
                }
            }
            
            NPRankTileView swapTarget = tiles.get(swapTargetIndex);
            
            // This branch applies when neither the old rank nor the new rank is overall rank 0 or
            // the last rank of its own window.
            if (newCurrentPlayerIndex != 0 && newCurrentPlayerIndex != newFirstRank + newRankCount - 1 &&
                this.currentPlayerIndex != 0 && this.currentPlayerIndex != this.firstRank + this.rankCount - 1) {
                // delta change, we'll just swap the avatars but not the tiles themselves
                int swapTargetRank = newFirstRank + swapTargetIndex;
                // The target takes the rank and url of its own index in the new window; the
                // player's tile only gets the new rank.
                String avatarUrl = newUrls.get(swapTargetIndex);
                updateTilePair(currentPlayerTile, swapTarget, newCurrentPlayerIndex, swapTargetRank, avatarUrl);
            } else {
                // First/last place change, can swap tiles themselves instead
                int swapTargetRank = newFirstRank + indexOfCurrentPlayer;
                // Here the target takes the rank and url of the player's old index, because the
                // two tiles then trade places on screen.
                String avatarUrl = newUrls.get(indexOfCurrentPlayer);
                updateTilePair(currentPlayerTile, swapTarget, newCurrentPlayerIndex, swapTargetRank, avatarUrl); 
                this.swapTilePositions(currentPlayerTile, swapTarget);
                // The two list entries are swapped by remove-then-add at each index, so the list
                // keeps matching screen order after the positions are swapped.
                tiles.remove(indexOfCurrentPlayer);
                tiles.add(indexOfCurrentPlayer, swapTarget);
                tiles.remove(swapTargetIndex);
                tiles.add(swapTargetIndex, currentPlayerTile);
            }
            
            // Integer.valueOf makes this remove the element by value, not by position. The
            // player's own index was never in the list.
            indexesToAdjust.remove(Integer.valueOf(swapTargetIndex));
        }
        
        // Now update the rank (and images) of all tiles except for the current user and swap target
        for (final Integer indexToAdjust : indexesToAdjust) {
            NPRankTileView tile = tiles.get(indexToAdjust);
            final int rank = newFirstRank + indexToAdjust;
            // setRank restyles the rank badge, so it is skipped when the rank is unchanged; the
            // avatar url is set every time.
            if (rank != tile.getRank()) {
                tile.setRank(rank);
            }
            tile.setAvatarUrl(newUrls.get(indexToAdjust));
        }

        // These are stored last, because the steps above read the old values to find the player's
        // tile.
        this.currentPlayerIndex = newCurrentPlayerIndex;
        this.firstRank = newFirstRank;
        this.rankCount = newRankCount;
        
    }

    /**
     * Does nothing by default. Both list subclasses override it to set the LinearLayout
     * orientation, which bindRanks applies before it adds tiles.
     */
    protected void configureOrientation() { }
    
    protected abstract NPRankTileView createTile(final String imageUrl, final int rank, final boolean selected);
    protected abstract LinearLayout.LayoutParams createTileLayoutParams();
    /**
     * Exchanges the on-screen positions of two tiles along the layout axis.
     */
    protected abstract void swapTilePositions(final NPRankTileView left, final NPRankTileView right);
    
    /**
     * Gives the player's tile its new rank and the other tile swapTargetRank. The other tile's
     * avatar is set only when the url reference differs from the one it already holds.
     */
    private static void updateTilePair(final NPRankTileView playerTile, final NPRankTileView prevPlayerTile, final int newCurrentPlayerIndex, final int swapTargetRank, final String url) {
        playerTile.setRank(newCurrentPlayerIndex);
        prevPlayerTile.setRank(swapTargetRank);
        if (prevPlayerTile.getAvatarUrl() != url) {
            prevPlayerTile.setAvatarUrl(url);
        }
    }
    
}
