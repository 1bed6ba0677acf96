/*
 * Static checks on a Challenge's state, shared by the list rows and the adapter's sort order.
 */
package com.pelverix.android.ui.tournaments;

import com.pelverix.android.match.Challenge;
import com.pelverix.android.match.ChallengePlayer;
import com.pelverix.android.match.MatchUserStatus;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;

import java.util.concurrent.TimeUnit;

final class ChallengeRules {

    /**
     * True only when the session user is among the challenge's users, has status NOT_PLAYED and
     * the challenge isn't expired. With no settings or no matching user, it logs an error and
     * returns false.
     */
    public static boolean isPendingPlay(final Challenge challenge) {
        final boolean result;

        ChallengePlayer me = null;
        final UserSettings session = UserManager.getInstance().getSettings();
        if (session != null) {
            final String node = session.userDetails.userId;
            for (final ChallengePlayer challengePlayer : challenge.getUsers()) {
                if (challengePlayer.getUserId().equals(node)) {
                    me = challengePlayer;
                    break;
                }
            }
        }

        if (me == null) {
            NPLog.e("Challenges screen - None of the users is mine. match - " + challenge);
            result = false;
        } else {
            result = ((me.getStatus().equals(MatchUserStatus.NOT_PLAYED)) && (!isExpired(challenge)));
        }

        return result;
    }

    /**
     * The expiration time is read as seconds since the epoch and compared with the current time in
     * seconds. A challenge counts as expired only after that second: with expiry 1000, a current
     * time of 1000 is not expired but 1001 is.
     */
    public static boolean isExpired(final Challenge challenge) {
        final long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        long expiryTime = Long.valueOf(challenge.getExpirationTime());
        return (currentTime > expiryTime);
    }
}
