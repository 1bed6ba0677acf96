package com.pelverix.android.callbacks;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A tournament the game offers, as listed in the user settings (gameDetails.tournaments).
 */
public final class ChallengeInfo implements Serializable {

	/**
	 * The server's numeric id of the tournament.
	 */
	@SerializedName("id")
	private int internalId;

	/**
	 * The id the game knows the tournament by.
	 */
	@SerializedName("tournamentId")
	private String tournamentId;

	@SerializedName("displayName")
	private String displayName;

	/**
	 * The {@link ProtocolMode} value.
	 */
	@SerializedName("protocolMode")
	private int protocolMode;

	/**
	 * @return The server's numeric id of the tournament, sent as tournamentId to the server.
	 */
	public int getInternalId() {
		return internalId;
	}

	/**
	 * @return The id the game knows the tournament by.
	 */
	public String getTournamentId() {
		return tournamentId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public ProtocolMode getProtocolMode() {
		return ProtocolMode.fromValue(protocolMode);
	}

	@Override
	public String toString() {
		return "ChallengeInfo [internalId=" + internalId + ", tournamentId=" + tournamentId + ", displayName=" + displayName
				+ ", protocolMode=" + protocolMode + "]";
	}
}
