/*
 * Immutable row model for the results list, built from a tournament player, from a challenge
 * player, or from explicit values. Both converting constructors turn a null player into empty
 * strings, the Quit state and a null score. The fields are read directly by ResultItemViewHolder.
 */
package com.pelverix.android.ui.tournaments;

import com.pelverix.android.match.ChallengePlayer;
import com.pelverix.android.tournament.PlayerState;
import com.pelverix.android.tournament.PlayerType;
import com.pelverix.android.tournament.TournamentPlayer;

final class ResultPlayerItem {

	public final String userId;
	public final String name;
	public final String pictureUrl;
	public final String countryCode;
	public final Float score;
	public final PlayerType type;
	public final PlayerState state;

	/**
	 * A null tournament player becomes a Bot. A non-null one takes its type, state and score from
	 * the player's getters.
	 */
	public ResultPlayerItem(TournamentPlayer player) {
		if (player == null) {
			this.userId = "";
			this.name = "";
			this.pictureUrl = "";
			this.countryCode = "";
			this.type = PlayerType.Bot;
			this.state = PlayerState.Quit;
			this.score = null;
		} else {
			this.userId = player.userId;
			this.name = player.name;
			this.pictureUrl = player.imageUrl;
			this.countryCode = player.countryCode;
			this.type = player.getType();
			this.state = player.getState();
			this.score = player.getScore();
		}
	}

	public ResultPlayerItem(ChallengePlayer player) {
		// Challenge players are always Human, including when the player is null.
		this.type = PlayerType.Human;

		if (player == null) {
			this.userId = "";
			this.name = "";
			this.pictureUrl = "";
			this.countryCode = "";
			this.state = PlayerState.Quit;
			this.score = null;
		} else {
			// Quit is the fallback for any status the switch does not list.
			PlayerState resultState = PlayerState.Quit;

			switch (player.getStatus()) {
				case FORFEITED: {
					resultState = PlayerState.Forfeit;
					break;
				}
				case NOT_PLAYED: {
					resultState = PlayerState.NotStarted;
					break;
				}
				case PLAYING: {
					resultState = PlayerState.InPlay;
					break;
				}
				case PLAYED: {
					resultState = PlayerState.Finished;
					break;
				}
                case DID_NOT_FINISH: {
					resultState = PlayerState.Quit;
                    break;
                }
			}

			this.userId = player.getUserId();
			this.name = player.getName();
			this.pictureUrl = player.getImageUrl();
			this.countryCode = player.getCountryCode();
			this.state = resultState;
			// The final score is kept for every state, but the row shows it only for InPlay or
			// Finished.
			this.score = player.getFinalScore();
		}
	}

	public ResultPlayerItem(String userId, String name, String pictureUrl,
			String countryCode, PlayerType type, PlayerState state, Float score) {
		this.userId = userId;
		this.name = name;
		this.pictureUrl = pictureUrl;
		this.countryCode = countryCode;
		this.type = type;
		this.state = state;
		this.score = score;
	}

	@Override
	public String toString() {
		// The picture URL and country code are left out of this text.
		return "NPTournamentResultPlayerItem [userId=" + userId + ", name=" + name
				+ ", score=" + score + ", type=" + type + ", state=" + state
				+ "]";
	}

}
