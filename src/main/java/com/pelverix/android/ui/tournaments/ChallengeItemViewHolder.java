/*
 * Fills one row of the challenges list from a Challenge: the constructor looks up the row's child
 * views, and bind chooses which other player to show and how the row looks.
 * ChallengeRules.isPendingPlay splits rows into two layouts: a play button with the expiry time,
 * or a rank badge with the creation time and an on-going icon. Each step that tells the session
 * user apart reads the user id from UserManager's current settings. With no settings there is no
 * opponent, so the row's player details are cleared.
 */
package com.pelverix.android.ui.tournaments;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.match.Challenge;
import com.pelverix.android.match.ChallengePlayer;
import com.pelverix.android.match.MatchStatus;
import com.pelverix.android.match.MatchUserStatus;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;
import com.pelverix.android.ui.common.UiHelper;

/**
 * Holds direct references to one list item's views; ChallengesAdapter builds a new holder on each
 * getView call and calls bind once on it.
 */
final class ChallengeItemViewHolder {

    private final NPCircularImageView picture;
    private final TextView name;
    private final TextView numOfPlayers;
    private final View buttonContainer;
    private final NPButton button;
    private final View completedBadgeContainer;
    private final ImageView badge;
    private final TextView position;
    private final TextView timestamp;
    private final ImageView onGoingIcon;

    /**
     * Returns the first player, in the challenge's user order, whose id differs from the session
     * user's id. It returns null when there are no settings or when every player is the session
     * user.
     */
    private static ChallengePlayer findOpponent(final Challenge challenge) {
        final UserSettings session = UserManager.getInstance().getSettings();
        if (session != null) {
            final String sessionUser = session.userDetails.userId;
            for (final ChallengePlayer challengePlayer : challenge.getUsers()) {
                if (!challengePlayer.getUserId().equals(sessionUser)) {
                    return challengePlayer;
                }
            }
        }

        return null;
    }

    /**
     * The casts assume the view was inflated from np__layout_challenges_list_item, with each id
     * mapping to the widget type it is cast to.
     */
    public ChallengeItemViewHolder(View view) {
        this.picture = (NPCircularImageView) view.findViewById(R.id.np__challenges_list_item_picture);
        this.name = (TextView) view.findViewById(R.id.np__challenges_list_item_name);
        this.timestamp = (TextView) view.findViewById(R.id.np__challenges_list_item_timestamp);
        this.numOfPlayers = (TextView) view.findViewById(R.id.np__challenges_list_item_num_of_players);
        this.buttonContainer = view.findViewById(R.id.np__challenges_list_item_button_container);
        this.button = (NPButton) view.findViewById(R.id.np__challenges_list_item_button);
        this.completedBadgeContainer = view.findViewById(R.id.np__challenges_list_item_completed_badge_container);
        this.badge = (ImageView) view.findViewById(R.id.np__challenges_list_item_badge);
        this.onGoingIcon = (ImageView) view.findViewById(R.id.np__challenges_list_item_on_going_icon);
        this.position = (TextView) view.findViewById(R.id.np__challenges_list_item_position);
    }

    public void bind(final Challenge challenge, Resources resources) {

        ChallengePlayer opponent;

        // Computed once and reused at the end to choose the timestamp text, so the top and bottom
        // halves of bind agree on the row type.
        final boolean awaitingAction = ChallengeRules.isPendingPlay(challenge);
        if (awaitingAction) {
            opponent = findOpponent(challenge);

            this.buttonContainer.setVisibility(View.VISIBLE);
            this.completedBadgeContainer.setVisibility(View.GONE);
            this.button.setText(StringLookup.getFormatted(com.pelverix.android.R.string.np__string_service_challenges_button_play_key, new Object[0]));
            // INVISIBLE rather than GONE keeps the icon's space in the layout.
            this.onGoingIcon.setVisibility(View.INVISIBLE);
        } else {
            // With exactly two users, the opponent is simply the other one.
            if (challenge.getUsers().size() == 2) {
                opponent = findOpponent(challenge);
            } else {

                // For group challenges the starting pick is the first other player, even if they
                // haven't played. Any other player who has PLAYED and has a higher play time
                // replaces it. Example: others A (first, not played, time 0), B (played, 40) and C
                // (played, 70) give C, because B beats A and then C beats B.
                final ChallengePlayer firstOpponent = findOpponent(challenge);
                ChallengePlayer topPlayer = firstOpponent;
                if (firstOpponent != null) {
                    // Pick the other player with the highest play time who has already played
                    for (final ChallengePlayer challengePlayer : challenge.getUsers()) {
                        if ((challengePlayer.getPlayTime() > topPlayer.getPlayTime()) && (challengePlayer.getStatus().equals(MatchUserStatus.PLAYED))) {
                            // The session user is excluded even when they hold the top time.
                            if (!challengePlayer.getUserId().equals(UserManager.getInstance().getSettings() == null ? null : UserManager.getInstance().getSettings().userDetails.userId)) {
                                topPlayer = challengePlayer;
                            }
                        }
                    }

                    opponent = topPlayer;
                } else {
                    opponent = null;
                }
            }

            completedBadgeContainer.setVisibility(View.VISIBLE);
            buttonContainer.setVisibility(View.GONE);

            ChallengePlayer me = null;
            final String sessionUser = UserManager.getInstance().getSettings() == null ? null : UserManager.getInstance().getSettings().userDetails.userId;
            if (sessionUser != null) {
                for (ChallengePlayer challengePlayer : challenge.getUsers()) {
                    if (challengePlayer.getUserId().equals(sessionUser)) {
                        me = challengePlayer;
                        break;
                    }
                }
            }

            // Rank is 1 plus the number of users whose play time is greater than the session
            // user's, whatever their status; a session user who hasn't played is placed last.
            // Example: my time 50 against others at 80, 30 and 60 gives 3, while not having played
            // in a four-player challenge gives 4. A challenge without the session user shows -1.
            int rank;
            if (me == null) {
                NPLog.e("Challenges screen - None of the users is mine. match - " + challenge);
                rank = -1;
            } else {
                rank = 1;
                if (!me.getStatus().equals(MatchUserStatus.PLAYED)) {
                    rank = challenge.getUsers().size();
                } else {
                    for (ChallengePlayer challengePlayer : challenge.getUsers()) {
                        if (challengePlayer.getPlayTime() > me.getPlayTime()) {
                            rank += 1;
                        }
                    }
                }
            }

            position.setText(String.valueOf(rank));
            // Only first place gets the gold badge; every other rank, including -1, gets silver.
            if (rank == 1) {
                this.badge.setImageDrawable(resources.getDrawable(R.drawable.np__ic_badge_gold));
            } else {
                this.badge.setImageDrawable(resources.getDrawable(R.drawable.np__ic_badge_silver));
            }

            // The icon shows only while the match status is ONGOING and the expiry time hasn't
            // passed.
            final boolean isOnGoing = (challenge.getStatus().equals(MatchStatus.ONGOING) && !ChallengeRules.isExpired(challenge));
            if (isOnGoing) {
                this.onGoingIcon.setVisibility(View.VISIBLE);
            } else {
                this.onGoingIcon.setVisibility(View.INVISIBLE);
            }

        }

        // No player to show, so the picture, name, timestamp and player count are cleared.
        if (opponent == null) {
            NPLog.e("Challenges screen - No user to display from match - " + challenge);
            picture.setImageResource(R.drawable.np__ic_default_player_profile);
            name.setText("");
            timestamp.setText("");
            numOfPlayers.setVisibility(View.GONE);
            return;
        }

        // A null or empty URL falls back to the default picture instead of starting a load.
        final String pictureUrl = opponent.getImageUrl();
        if (TextUtils.isEmpty(pictureUrl)) {
            picture.setImageResource(R.drawable.np__ic_default_player_profile);
        } else {
            ImageLoader.getInstance().load(pictureUrl, picture, ImageLoader.ScaleMode.NONE);
        }

        name.setText(opponent.getName());
        // Pending rows show when the challenge expires; all other rows show when it was created.
        if (awaitingAction) {
            long expiryTime = Long.valueOf(challenge.getExpirationTime());
            timestamp.setText(StringLookup.getFormatted(R.string.np__string_service_challenges_expired_text_key, new Object[0]) + " " + UiHelper.formatTimestamp(expiryTime));
        } else {
            long createdTime = Long.valueOf(challenge.getTimeCreated());
            timestamp.setText(resources.getString(R.string.np__challenges_created, UiHelper.formatTimestamp(createdTime)));
        }

        // Counts everyone but the session user, and the label appears only for two or more
        // opponents. For example, four users show 3, while a one-on-one hides the label.
        int numOfOpponents = challenge.getUsers().size() - 1;
        if (numOfOpponents > 1) {
            numOfPlayers.setVisibility(View.VISIBLE);
            numOfPlayers.setText(resources.getString(R.string.np__challenges_players, numOfOpponents,
                    StringLookup.getFormatted(com.pelverix.android.R.string.np__string_service_challenges_cells_more_players_label_key, new Object[0])));
        } else {
            numOfPlayers.setVisibility(View.GONE);
        }
    }
}
