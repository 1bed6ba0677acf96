/*
 * Base for one avatar-plus-rank tile in the ranking display. Subclasses inflate a layout and
 * supply the ids of its circular avatar image and its rank text. Each setter here stores its value
 * and then restyles those views, but only when they exist. The highlight flag is fixed at
 * construction and only decides the avatar border.
 */
package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPCircularImageView;

public abstract class NPRankTileView extends RelativeLayout {

    protected String avatarUrl;
    /**
     * Zero-based rank; it is shown to the user as rank + 1.
     */
    protected int rank;
    protected boolean highlighted;
    
    public NPRankTileView(Context context, String avatarUrl, int rank, boolean highlighted) {
        super(context);
        this.rank = rank;
        this.avatarUrl = avatarUrl;
        this.highlighted = highlighted;
    }
    
    public final String getAvatarUrl() {
        return this.avatarUrl;
    }
    
    public final int getRank() {
        return this.rank;
    }
    
    public final void setAvatarUrl(final String url) {
        this.avatarUrl = url;
        final NPCircularImageView avatarImage = (NPCircularImageView) findViewById(this.getAvatarImageViewId());
        // A tile made without an url has no views (see setRank).
        if (avatarImage == null) {
            return;
        }
        // The highlighted tile gets an orange border sized by the avatar border dimension. Any
        // other tile gets a white border of zero width.
        if (this.highlighted) {
            avatarImage.setBorderColor(this.getResources().getColor(R.color.np__palette_orange));
            avatarImage.setBorderWidth((int) this.getResources().getDimension(R.dimen.np__ranks_display_list_avatar_border_size));
        } else {
            avatarImage.setBorderColor(this.getResources().getColor(R.color.np__white));
            avatarImage.setBorderWidth(0);
        }
        // The url goes to the shared ImageLoader, together with the default player profile
        // drawable resource as an argument.
        ImageLoader.getInstance().load(url, avatarImage, ImageLoader.ScaleMode.NONE, R.drawable.np__ic_default_player_profile);
    }
    
    public final void setRank(final int rank) {
        this.rank = rank;
        final Resources res = this.getResources();

        final TextView playerRank = (TextView) findViewById(getRankTextViewId());
        if (playerRank != null) {
            // The stored rank is zero-based, so rank 0 goes into the format string as 1.
            playerRank.setText(res.getString(R.string.np__ranks_display_rank_number, rank + 1));

            final Drawable rankBackground = playerRank.getBackground();
            // The colour changes only when the rank text's background is a GradientDrawable; any
            // other background keeps its look.
            if (rankBackground != null && rankBackground instanceof GradientDrawable) {
                int rankBackgroundColor = 0;
                // Ranks 0, 1 and 2 get orange, blue and purple. Every other rank gets grey; for
                // example rank 4, shown as 5, is grey.
                switch(rank) {
                case 0:
                    rankBackgroundColor = res.getColor(R.color.np__current_matches_ribbon_orange);
                    break;
                case 1:
                    rankBackgroundColor = res.getColor(R.color.np__current_matches_ribbon_blue);
                    break;
                case 2:
                    rankBackgroundColor = res.getColor(R.color.np__current_matches_ribbon_purple);
                    break;
                default:
                    rankBackgroundColor = res.getColor(R.color.np__current_matches_ribbon_grey);
                    break;
                }
                ((GradientDrawable) rankBackground.mutate()).setColor(rankBackgroundColor);
            }
        } else {
            NPLog.e("NPRankTileView - Could not find the player rank, abourt set");
        }

    }
    
    /**
     * These are the ids of the avatar image and the rank text inside the subclass layout. The
     * setters cast the found views to NPCircularImageView and TextView.
     */
    public abstract int getAvatarImageViewId();
    public abstract int getRankTextViewId();
}
