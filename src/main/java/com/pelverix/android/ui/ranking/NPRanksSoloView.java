/*
 * Shows only the current player: an avatar, the player's rank and the total player count, from a
 * layout inflated once in the constructor. The view references are looked up there and kept.
 * updateRanks only refreshes the rank, so the avatar and the total stay as they were bound.
 */
package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.open.ui.NPCircularImageView;

import java.util.List;

public final class NPRanksSoloView extends NPRanksView {

    private final NPCircularImageView avatarImage;
    private final TextView rankText;
    private final TextView totalText;
    
    /**
     * Starts at -1, so the first setRank call with any rank of zero or above writes the text.
     */
    private int rank = -1;
    
    public NPRanksSoloView(final Context context) {
        super(context);
        
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.np__rank_solo, this);

        this.avatarImage = (NPCircularImageView) this.findViewById(R.id.np__rank_solo_image_view);
        this.rankText = (TextView) this.findViewById(R.id.np__rank_solo_player_rank);
        this.totalText = (TextView) this.findViewById(R.id.np__rank_solo_total);
    }

    @Override
    public final void bindRanks(int firstRank, int rankCount, List<String> avatarUrls, int currentPlayerIndex, int totalPlayerCount) {
        // The list holds only the window that starts at firstRank, so the player's url sits at
        // currentPlayerIndex - firstRank. For example, rank 5 in a window starting at 4 is entry
        // 1.
        String avatarUrl = avatarUrls.get(currentPlayerIndex - firstRank);
        ImageLoader.getInstance().load(avatarUrl, this.avatarImage, ImageLoader.ScaleMode.NONE, R.drawable.np__ic_default_player_profile);
        // The total is written only at bind time; updateRanks does not receive it.
        this.totalText.setText(String.valueOf(totalPlayerCount));
        setRank(currentPlayerIndex);
    }

    @Override
    public final void updateRanks(int firstRank, int rankCount, List<String> avatarUrls, int currentPlayerIndex) {
        setRank(currentPlayerIndex);
    }
    
    /**
     * Skips the string lookup and setText when the rank is unchanged; the text shows rank + 1.
     */
    private void setRank(final int rank) {
        if (this.rank == rank) {
            return;
        }
        this.rank = rank;
        Resources res = this.getResources();
        this.rankText.setText(res.getString(R.string.np__ranks_display_rank_number, this.rank + 1));
    }
}
