/*
 * LinearLayout base for the ranking displays: bindRanks fills it once, and then updateRanks
 * refreshes it with a new rank window, new avatar urls and the local player's zero-based rank.
 */
package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

public abstract class NPRanksView extends LinearLayout {

    protected NPRanksView(Context context) {
        super(context);
    }

    public abstract void bindRanks(final int firstRank, final int rankCount, final List<String> avatarUrls, final int currentPlayerIndex, final int totalPlayerCount);
    public abstract void updateRanks(int newFirstRank, int newRankCount, List<String> newAvatarUrls, int newCurrentPlayerIndex);
}
