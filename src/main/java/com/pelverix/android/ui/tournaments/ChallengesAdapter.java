/*
 * Lists challenges as tiles: getView inflates or reuses a row view, fills it through a fresh
 * ChallengeItemViewHolder and hands it to TileAdapter.getView, and compareItems gives the sort
 * order. Rows fall into three groups, in this order: waiting for the session user to play, then
 * finished, then the rest. Within each group, rows are sorted newest created first.
 */
package com.pelverix.android.ui.tournaments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.match.Challenge;
import com.pelverix.android.match.MatchStatus;
import com.pelverix.android.ui.elements.TileAdapter;

final class ChallengesAdapter extends TileAdapter {

    public ChallengesAdapter(final Context context) {
        super(true, context);
    }

    @Override
    public final View getView(final int position, View view, final ViewGroup parent) {
        final Challenge challenge = (Challenge) getItem(position);
        if (view == null) {
            final LayoutInflater inflater = getInflater(parent);
            view = inflater.inflate(R.layout.np__layout_challenges_list_item, parent, false);
        }

        // No holder is stored on the view, so a recycled row has its child views looked up again
        // on every call.
        final ChallengeItemViewHolder holder = new ChallengeItemViewHolder(view);
        holder.bind(challenge, parent.getResources());
        return super.getView(position, view, parent);
    }

    /**
     * Completed, or past its expiry time, counts as finished.
     */
    private static boolean isFinished(final Challenge challenge) {
        return ((challenge.getStatus().equals(MatchStatus.COMPLETED)) || (ChallengeRules.isExpired(challenge)));
    }

    @Override
    protected final int compareItems(final Object lhs, final Object rhs) {
        final int result;
        final Challenge challengeA = (Challenge) lhs;
        final Challenge challengeB = (Challenge) rhs;

        // Groups are tested in turn, so a pending challenge always sorts before a non-pending one.
        // For example, a pending challenge created at 100 comes before a finished one created at
        // 500.
        if ((ChallengeRules.isPendingPlay(challengeA)) && (ChallengeRules.isPendingPlay(challengeB))) {
            // Newest created first
            result = Long.valueOf(challengeB.getTimeCreated()).compareTo(Long.valueOf(challengeA.getTimeCreated()));
        } else if (ChallengeRules.isPendingPlay(challengeA)) {
            result = -1;
        } else if (ChallengeRules.isPendingPlay(challengeB)) {
            result = 1;
        } else {
            if ((isFinished(challengeA)) && (isFinished(challengeB))) {
                // Newest created first
                result = Long.valueOf(challengeB.getTimeCreated()).compareTo(Long.valueOf(challengeA.getTimeCreated()));
            } else {
                // Between a finished and an unfinished challenge, the finished one comes first.
                if (isFinished(challengeA)) {
                    result = -1;
                } else if (isFinished(challengeB)) {
                    result = 1;
                } else {
                    // This section will get the newest created date
                    result = Long.valueOf(challengeB.getTimeCreated()).compareTo(Long.valueOf(challengeA.getTimeCreated()));
                }
            }
        }

        return result;
    }
}
