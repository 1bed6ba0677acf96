/*
 * A Gson data model of the settings response. SerializedName annotations map JSON keys onto the
 * fields of nested classes covering the user, the game, image upload, TCP timing and screen
 * options. UserDetails is Serializable and copyable, with a private syncNetworkName that is
 * exposed through a getter and a clear method. ImageFormat and Gender map integer codes to
 * constants, falling back to UNSUPPORTED and UNKNOWN for codes that match none. GameDetails
 * filters its tournament list through the app's listener and caches the result briefly.
 */
package com.pelverix.android.session2;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.Nextpeer;
import com.pelverix.android.NextpeerListener;
import com.pelverix.android.callbacks.ChallengeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * User settings (as received from remote server)
 * 
 */
public final class UserSettings
{
	/**
	 * Gson leaves a field null when its key is absent from the response, so each section may be
	 * null.
	 */
	public @SerializedName("userDetails") UserDetails userDetails;
	public @SerializedName("gameDetails") GameDetails gameDetails;
	public @SerializedName("screenshot") ScreenshotSettings screenshot;
	public @SerializedName("avatar") AvatarSettings avatar;
	public @SerializedName("tabler") TcpSettings tabler;
	public @SerializedName("screenSettings") ScreenSettings screenSettings;


	/**
	 * The final fields are filled by deserialization or by the private constructor, which only
	 * copy uses here; the non-final ones are those updateProfile edits.
	 */
	public static final class UserDetails implements Serializable {
		public @SerializedName("userId") final String userId;
		public @SerializedName("name") String name;
		public @SerializedName("motto") String motto;
		public @SerializedName("birthday") Date birthday;
		/**
		 * Stored as a raw integer code; Gender below defines codes 0 to 3.
		 */
		public @SerializedName("gender") int gender;
		public @SerializedName("city") String city;
		public @SerializedName("countryCode") String countryCode;
		public @SerializedName("imageUrl") String imageUrl;
		public @SerializedName("searchCode") final String searchCode;
		public @SerializedName("rank") final String rank;
		public @SerializedName("level") final int level;
		public @SerializedName("gameExperience") final int gameExperience;
		public @SerializedName("totalExperience") final int totalExperience;
		public @SerializedName("buddiesCount") final int buddiesCount;
		@SerializedName("syncNetworkName")
		private String syncNetworkName;

		private UserDetails(String userId,
							String name,
							String motto,
							Date birthday,
							int gender,
							String city,
							String countryCode,
							String imageUrl,
							String searchCode,
							String rank,
							int level,
							int gameExperience,
							int totalExperience,
							int buddiesCount,
							String syncNetworkName) {
			this.userId = userId;
			this.name = name;
			this.motto = motto;
			this.birthday = birthday;
			this.gender = gender;
			this.city = city;
			this.countryCode = countryCode;
			this.imageUrl = imageUrl;
			this.searchCode = searchCode;
			this.rank = rank;
			this.level = level;
			this.gameExperience = gameExperience;
			this.totalExperience = totalExperience;
			this.buddiesCount = buddiesCount;
			this.syncNetworkName = syncNetworkName;
		}

		/**
		 * Shallow: the copy shares the same mutable Date for birthday, so changing that Date
		 * changes both objects.
		 */
		public final UserDetails copy() {
			return new UserDetails(
					this.userId,
					this.name,
					this.motto,
					this.birthday,
					this.gender,
					this.city,
					this.countryCode,
					this.imageUrl,
					this.searchCode,
					this.rank,
					this.level,
					this.gameExperience,
					this.totalExperience,
					this.buddiesCount,
					this.syncNetworkName
			);
		}

		public final String getSyncNetworkName() {
			return syncNetworkName;
		}

		public final void clearSyncNetworkName() {
			syncNetworkName = null;
		}
	}

	enum ImageFormat {
		PNG(0),
		JPEG(1),
		UNSUPPORTED(Integer.MAX_VALUE);

		private final int value;

		/**
		 * A linear scan over the constants; for example 1 gives JPEG, and any code matching none
		 * gives UNSUPPORTED.
		 */
		public static ImageFormat fromValue(int value) {
			for (ImageFormat format : ImageFormat.values()) {
				if (format.value == value) {
					return format;
				}
			}
			return UNSUPPORTED;
		}

		private ImageFormat(int value) {
			this.value = value;
		}
	}

	public final class AvatarSettings {
		@SerializedName("quality") public float quality;
		@SerializedName("format") private int format;
		/**
		 * Only code 0 yields PNG; JPEG, UNSUPPORTED and unknown codes all map to JPEG, e.g. format
		 * 7 becomes UNSUPPORTED and then JPEG.
		 */
		public final Bitmap.CompressFormat getCompressFormat() {
			return ImageFormat.fromValue(format).equals(ImageFormat.PNG) ?
					Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		}
	}

	public final class ScreenshotSettings {
		@SerializedName("quality") public float quality;
		@SerializedName("forceKHR") public int forceKHR;
		@SerializedName("format") private int format;
		/**
		 * Same mapping as in AvatarSettings: only code 0 yields PNG, and everything else yields
		 * JPEG.
		 */
		public final Bitmap.CompressFormat getCompressFormat() {
			return ImageFormat.fromValue(format).equals(ImageFormat.PNG) ?
					Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		}
	}

	/**
	 * The values are floats taken as received; no unit conversion happens in this class.
	 */
	public final class TcpSettings {
		public @SerializedName("tcpConnectionTimeout") float tcpConnectionTimeout;
		public @SerializedName("tcpReadTimeout") float tcpReadTimeout;
		public @SerializedName("tcpHeartbeatInterval") float tcpHeartbeatInterval;
	}

	public final class ScreenSettings {
		public @SerializedName("flagOpponent") FlagOpponentSettings flagOpponent;
		public @SerializedName("inGameMoments") InGameMomentsSettings inGameMoments;
		public @SerializedName("leaderboard") LeaderboardSettings leaderboard;
		public @SerializedName("global") GlobalSettings global;
		public @SerializedName("nameRule") NameRule nameRule;
	}

	public final class NameRule {
		@SerializedName("pattern") public String pattern;
	}

	public final class GameDetails {
		@SerializedName("gameId") public String gameId;
		@SerializedName("name") public String name;
		@SerializedName("storeUrl") public String storeUrl;
		@SerializedName("tournaments") public List<ChallengeInfo> tournaments;
		private ArrayList<ChallengeInfo> supportedTournaments;
		private long supportedTournamentsTime;

		// Tournaments the listener supports, cached for 10 seconds
		public final List<ChallengeInfo> getSupportedTournaments() {
			final long now = System.currentTimeMillis();
			// Integer division means the list is rebuilt only after more than 10 whole seconds: an
			// age of 10999 ms gives 10 and reuses the list, while 11000 ms gives 11 and rebuilds
			// it.
			if (this.supportedTournaments == null || (now - this.supportedTournamentsTime) / 1000 > 10) {
				NextpeerListener listener = Nextpeer.getNextpeerListener();
				// Without a listener, null is returned and the old list and timestamp are left as
				// they were, so the next call tries again.
				if (listener == null) {
					return null;
				}

				// Filters a copy, so removals never touch the deserialized tournaments list.
				this.supportedTournaments = new ArrayList<ChallengeInfo>(this.tournaments);
				Iterator<ChallengeInfo> iterator = this.supportedTournaments.iterator();
				while (iterator.hasNext()) {
					ChallengeInfo info = iterator.next();
					if (!listener.onSupportsTournament(info.getTournamentId())) {
						iterator.remove();
					}
				}

				// An empty result is stored as null, and null fails the first check, so an empty
				// result is recomputed on every call rather than cached; callers see null both for
				// no listener and for nothing supported.
				if (this.supportedTournaments.size() == 0) {
					this.supportedTournaments = null;
				}

				// The timestamp is set only after a rebuild, so the window counts from the last
				// filtering.
				this.supportedTournamentsTime = now;
			}

			return this.supportedTournaments;
		}
	}

	public final class GlobalSettings {
		@SerializedName("showXPIndicator") public int showXPIndicator;
		@SerializedName("emailValidationPattern") public String emailValidationPattern;
	}

	public final class LeaderboardSettings {
		@SerializedName("maxTopPlayers") public int maxTopPlayers;
		@SerializedName("maxSurroundingPlayers") public int maxSurroundingPlayers;
	}

	public final class InGameMomentsSettings {
		@SerializedName("enabled") public int enabled;
		@SerializedName("maxScreenshots") public int maxScreenshots;
		@SerializedName("intervalBetweenScreenshots") public int intervalBetweenScreenshots;
		@SerializedName("firstScreenshotTime") public int firstScreenshotTime;
		@SerializedName("signedInShowNFirstGames") public int signedInShowNFirstGames;
		@SerializedName("guestShowNFirstGames") public int guestShowNFirstGames;
		@SerializedName("guestShowInEveryNthGame") public int guestShowInEveryNthGame;
	}

	public final class FlagOpponentSettings {
		@SerializedName("flagOptions") public List<FlagOption> flagOptions;
	}

	public final class FlagOption {
		@SerializedName("key") public String key;
		@SerializedName("text") public String text;
	}

	public static enum Gender {
		UNKNOWN(0),
		MALE(1),
		FEMALE(2),
		UNSPECIFIED(3);

		private final int value;

		private Gender(int value) {
			this.value = value;
		}

		public final int getValue() {
			return this.value;
		}

		/**
		 * An unmatched code such as 5 gives UNKNOWN, so getValue returns 0 for it rather than the
		 * original code.
		 */
		public static Gender fromValue(int value) {
			for (Gender gender : Gender.values()) {
				if (gender.value == value) {
					return gender;
				}
			}
			return UNKNOWN;
		}
	}
}
