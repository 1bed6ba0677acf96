/*
 * Builds one player row for the tournament loading screen. The constructor inflates a layout,
 * finds the picture, flag, name and level views, and then applies a size. bindPlayer fills those
 * views from a TournamentPlayer and keeps the player for getPlayer. The size is an enum whose
 * number indexes three resource arrays, and setSize reapplies it only when it differs from the
 * current one. Whether the level line appears depends on a global user setting read on each bind.
 */
package com.pelverix.android.ui.tournaments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;
import com.pelverix.android.tournament.TournamentPlayer;
import com.pelverix.android.ui.common.CountryFlags;

final class LoadingPlayerItemView extends LinearLayout  {

	public enum PlayerItemSize {
		/**
		 * The constructor argument is not a pixel count but the index into the resource arrays
		 * read by applySize: L selects entry 0, M entry 1 and S entry 2.
		 */
		L(0), M(1), S(2);
		private int pixelSize;

		private PlayerItemSize(int pixelSize) {
			this.pixelSize = pixelSize;
		}

		public int getPixelSize() {
			return pixelSize;
		}
	}

	private TournamentPlayer player;

	// UI Elements
	private NPCircularImageView profileImage;
	private ImageView countryFlag;
	private TextView nameText;
	private TextView levelText;

	private PlayerItemSize size;

	/**
	 * headerSize is applied at once, so the row never exists without a size, and setSize can
	 * compare against it.
	 */
	public LoadingPlayerItemView(Context context, PlayerItemSize headerSize) {
		super(context, null);

		inflate(context, R.layout.np__layout_loading_tournament_player_item, this);

		profileImage = (NPCircularImageView)findViewById(R.id.np__loading_tournament_player_item_profile_image);
		countryFlag = (ImageView)findViewById(R.id.np__loading_tournament_player_item_player_country_code);
		nameText = (TextView)findViewById(R.id.np__loading_tournament_player_item_player_name);
		levelText = (TextView)findViewById(R.id.np__loading_tournament_player_item_player_level);

		// This must come after the findViewById calls, because applySize changes the layout params
		// and text sizes of those fields.
		applySize(headerSize);
	}

	// Public methods:

	public void bindPlayer(TournamentPlayer player) {
		this.player = player;

		// Load Photo:
		ImageLoader.getInstance().load(player.imageUrl, profileImage, ImageLoader.ScaleMode.NONE, R.drawable.np__ic_default_player_profile, true);

		nameText.setText(player.name);

		// Set Country Flag:
		String countryCode = player.countryCode;
		int flagResourceId = CountryFlags.getFlagResource(getContext(), countryCode);
		Drawable flagDrawable = getResources().getDrawable(flagResourceId);
		countryFlag.setImageDrawable(flagDrawable);

		//Set Level:
		
		UserSettings settings = null;
		boolean shouldShowScreenSettings = false;
		UserManager userManager = UserManager.getInstance();
		if (userManager != null) {
			settings = userManager.getSettings();

			// The level line is shown only when the XP indicator setting equals 1. With no
			// manager, no settings or any other value it is hidden.
			if (settings != null && settings.screenSettings.global.showXPIndicator == 1) {
				shouldShowScreenSettings = true;
			}
		}

		// Once the level view has been set to GONE, nothing in this class makes it visible again.
		if (shouldShowScreenSettings) {
			String textLevel = StringLookup.getFormatted(R.string.np__string_service_loading_level_text_key);
			// The looked-up label and the player's level are joined with a single space.
			levelText.setText(textLevel + " " + player.level);
		} else {
			levelText.setVisibility(View.GONE);
		}
	}

	public TournamentPlayer getPlayer() {
		return player;
	}

	public void setSize(PlayerItemSize size) {
		// Repeating the current size skips three resource array lookups and a layout params
		// change.
		if (this.size == size) {
			return;
		}

		applySize(size);
	}

	private void applySize(PlayerItemSize size) {
		this.size = size;

		// Retrieve and set size:
		int pictureSize = (int)(getResources().getDisplayMetrics().density * getResources().getIntArray(R.array.np__tournament_loading_player_picture_size)[this.size.getPixelSize()]);
		// The name and level sizes are passed unscaled, so TextView.setTextSize treats them as
		// scaled pixels (sp).
		int nameSize = getResources().getIntArray(R.array.np__tournament_loading_player_name_size)[this.size.getPixelSize()];
		int levelSize = getResources().getIntArray(R.array.np__tournament_loading_player_level_size)[this.size.getPixelSize()];

		// Apply profile picture size:
		LayoutParams params = new LayoutParams(pictureSize, pictureSize);
		profileImage.setLayoutParams(params);

		// Apply name size:
		nameText.setTextSize(nameSize);

		// Apply level size:
		levelText.setTextSize(levelSize);
	}
}
