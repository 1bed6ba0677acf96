/*
 * Holds the player profile and game configuration that Gson fills from JSON, one inner class per
 * nested object, with each field bound to the key in its annotation. Most members are plain data.
 * GameDetails filters its tournament list through the app's NextpeerListener and caches the
 * result. The screenshot and avatar settings turn the received image format into a
 * Bitmap.CompressFormat.
 */
package com.pelverix.android.profile;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.Nextpeer;
import com.pelverix.android.NextpeerListener;
import com.pelverix.android.open.NPGsonSerializable;
import com.pelverix.android.callbacks.ChallengeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Model object describing the player's profile for the authenticated game used
 * internally by the Nextpeer SDK.
 * 
 */
public final class NPUserProfile {

	public final class FlagOption {
		@SerializedName("key")
		public String key;

		@SerializedName("text")
		public String text;
	}

	public final class FlagOpponentSettings {
		@SerializedName("flagOptions")
		public List<FlagOption> flagOptions;
	}
	
	public final class GlobalSettings {
		@SerializedName("showXPIndicator")
		public int showXPIndicator; 
		
		@SerializedName("emailValidationPattern")
		public String emailValidationPattern; 
	}
	
	public final class LeaderboardSettings {
		@SerializedName("maxTopPlayers")
		public int maxTopPlayers;
		@SerializedName("maxSurroundingPlayers")
		public int maxSurroundingPlayers;
	}
	
	public final class InGameMomentsSettings {
		@SerializedName("enabled")
		public int enabled;
		@SerializedName("firstScreenshotTime")
		public int firstScreenshotTime ;
		@SerializedName("intervalBetweenScreenshots")
		public int intervalBetweenScreenshots;
		@SerializedName("maxScreenshots")
		public int maxScreenshots;
		@SerializedName("signedInShowNFirstGames")
		public int signedInShowNFirstGames;
		@SerializedName("guestShowInEveryNthGame")
		public int guestShowInEveryNthGame;
		@SerializedName("guestShowNFirstGames")
		public int guestShowNFirstGames;

	}

	public final class ScreenSettings {
		@SerializedName("flagOpponent")
		public FlagOpponentSettings flagOpponent;
		
		@SerializedName("global")
		public GlobalSettings global;
		
		@SerializedName("leaderboard")
		public LeaderboardSettings leaderboard;
	
		@SerializedName("inGameMoments")
		public InGameMomentsSettings inGameMoments;
	
	}

	public final class TcpSettings {
		@SerializedName("tcpConnectionTimeout")
		public float tcpConnectionTimeout;

		@SerializedName("tcpReadTimeout")
		public float tcpReadTimeout;

		@SerializedName("tcpHeartbeatInterval")
		public float tcpHeartbeatInterval;
	}

	/**
	 * This enum has no SerializedName annotations, so Gson matches the JSON strings "PNG" and
	 * "JPEG" by constant name.
	 */
	enum NPImageFormat implements NPGsonSerializable {
		PNG, JPEG
	}

	public final class ScreenshotSettings {
		@SerializedName("format")
		private NPImageFormat format;

		/**
		 * Any format other than PNG yields JPEG, including null when the JSON has no "format" key.
		 */
		public final Bitmap.CompressFormat getCompressFormat() {
			if (format == NPImageFormat.PNG) {
				return Bitmap.CompressFormat.PNG;
			}

			return Bitmap.CompressFormat.JPEG;
		}

		/**
		 * The compression quality of the screenshot.
		 */
		@SerializedName("quality")
		public float quality;
		
		@SerializedName("forceKHR")
		public int forceKHR;
	}

	public final class AvatarSettings {
		@SerializedName("format")
		private NPImageFormat format;

		/**
		 * Same mapping as the screenshot settings: only PNG gives PNG, and everything else, null
		 * included, gives JPEG.
		 */
		public final Bitmap.CompressFormat getCompressFormat() {
			if (format == NPImageFormat.PNG) {
				return Bitmap.CompressFormat.PNG;
			}

			return Bitmap.CompressFormat.JPEG;
		}

		/**
		 * The compression quality of the avatar.
		 */
		@SerializedName("quality")
		public float quality;
	}

	public final class GameDetails {
		@SerializedName("gameId")
		public String gameId;

		@SerializedName("name")
		public String name;

		@SerializedName("storeUrl")
		public String storeUrl;

		@SerializedName("tournaments")
		public List<ChallengeInfo> tournaments;

		/**
		 * Hold the last filtered list and the time it was built. They carry no SerializedName, so
		 * they keep state between calls on this GameDetails object.
		 */
		private long cacheTimestamp;
		private ArrayList<ChallengeInfo> cachedTournaments;

		/**
		 * Returns the tournaments supported by the game listener, cached for ten seconds.
		 */
		public final List<ChallengeInfo> getSupportedTournaments() {
			final long now = System.currentTimeMillis();

			// Integer division floors the age to whole seconds, so the cache is rebuilt only once
			// it is at least 11 seconds old. An age of 10999 ms gives 10 and the cache is kept,
			// while 11000 ms gives 11 and the list is rebuilt.
			if (cachedTournaments == null || (((now - cacheTimestamp) / 1000L) > 10L)) {
				final NextpeerListener nextpeerListener = Nextpeer.getNextpeerListener();
				// Without a listener, null is returned and the cache is left untouched, so a stale
				// cached list is not handed out.
				if (nextpeerListener == null)
					return null;

				// Filters a copy so the tournaments list from the JSON keeps every entry for later
				// rebuilds.
				cachedTournaments = new ArrayList<ChallengeInfo>(tournaments);
				final Iterator<ChallengeInfo> iterator = cachedTournaments.iterator();

				// Iterator.remove deletes entries during iteration without triggering a
				// ConcurrentModificationException.
				while (iterator.hasNext()) {
					final ChallengeInfo tournament = iterator.next();
					if (nextpeerListener.onSupportsTournament(tournament.getTournamentId()) == false) {
						iterator.remove();
					}
				}

				// An empty result is stored as null. The next call therefore rebuilds whatever the
				// timestamp, and callers get null both when no listener is set and when no
				// tournament is supported.
				if (cachedTournaments.size() == 0) {
					cachedTournaments = null;
				}

				cacheTimestamp = now; 						
			}

			// Returns the cached list itself, so every caller within the cache window gets the
			// same instance.
			return cachedTournaments;
		}
	}

	public final class UserDetails implements Serializable {

		@SerializedName("userId")
		public String userId;

		@SerializedName("name")
		public String name;

		@SerializedName("motto")
		public String motto;

		@SerializedName("birthday")
		public Date birthday;

		@SerializedName("gender")
		public NPUserGender gender;

		@SerializedName("city")
		public String city;

		@SerializedName("countryCode")
		public String countryCode;

		@SerializedName("imageUrl")
		public String imageUrl;

		@SerializedName("searchCode")
		public String searchCode;

		@SerializedName("level")
		public int level;

		@SerializedName("gameExperience")
		public int gameExperience;

		@SerializedName("totalExperience")
		public int totalExperience;

		@SerializedName("buddiesCount")
		public int buddiesCount;
		
		@SerializedName("syncNetworkName")
		private String syncNetworkName;
		
		public final String getSyncNetworkName(){
			return syncNetworkName;
		}
		
		/**
		 * After this call, getSyncNetworkName returns null.
		 */
		public final void clearSyncNetworkName(){
			syncNetworkName = null;
		}

	}

	/**
	 * Gender codes exchanged with Gson as digit strings. getValue gives the int form, e.g. 2 for
	 * FEMALE.
	 */
	public enum NPUserGender implements NPGsonSerializable {
		@SerializedName("0") UNKNOWN(0),
	    @SerializedName("1") MALE(1),
	    @SerializedName("2") FEMALE(2),
	    @SerializedName("3") UNSPECIFIED(3);
		
		private final int value;
		
		public final int getValue() {
			return value;
		}

		NPUserGender(int value) {
			this.value = value;
		}
	}

	@SerializedName("userDetails")
	public UserDetails userDetails;

	@SerializedName("gameDetails")
	public GameDetails gameDetails;

	@SerializedName("screenshot")
	public ScreenshotSettings screenshot;

	@SerializedName("avatar")
	public AvatarSettings avatar;

	/**
	 * Gson fills this field from the JSON key "tabler".
	 */
	@SerializedName("tabler")
	public TcpSettings tabler;

	@SerializedName("screenSettings")
	public ScreenSettings screenSettings;
}
