/*
 * Holds the views of one results row and fills them from a ResultPlayerItem in bind. It remembers
 * the last picture URL it loaded, so a rebind with the same URL, ignoring case, does not start a
 * new load. An empty URL shows the default picture and clears that memory. The score goes into one
 * of two text views, chosen by whether the player is in play, and both views receive the same
 * text.
 */
package com.pelverix.android.ui.tournaments;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.tournament.PlayerState;
import com.pelverix.android.ui.common.CountryFlags;

final class ResultItemViewHolder {
	/**
	 * Null until a non-empty URL is loaded, and reset to null whenever a row without a picture is
	 * bound.
	 */
	private String lastPictureUrl = null;
	
	private final NPCircularImageView picture;
	private final TextView name;
	private final TextView position;
	private final ImageView flag;
	private final TextView _scoreDefault;
	private final TextView scoreInPlay;

	public ResultItemViewHolder(View v) {
		picture = (NPCircularImageView) v.findViewById(R.id.np__tournament_results_list_item_picture);
		name = (TextView) v.findViewById(R.id.np__tournament_results_list_item_name);
		position = (TextView) v.findViewById(R.id.np__tournament_results_list_item_position);
		flag = (ImageView) v.findViewById(R.id.np__tournament_results_list_item_flag);
		_scoreDefault = (TextView) v.findViewById(R.id.np__tournament_results_list_item_score_default);
		scoreInPlay = (TextView) v.findViewById(R.id.np__tournament_results_list_item_score_in_play);
	}

	/**
	 * position is the rank to display, which the adapter passes one-based.
	 */
	public void bind(ResultPlayerItem item, boolean isRandomPlay, Context context, int position) {
		Resources resources = context.getResources();

		// set picture
		String currentPictureUrl = item.pictureUrl;
		if (TextUtils.isEmpty(currentPictureUrl)) {
			picture.setImageResource(R.drawable.np__ic_default_player_profile);
			lastPictureUrl = null;
		} else if (TextUtils.isEmpty(lastPictureUrl)
				|| (!lastPictureUrl.equalsIgnoreCase(currentPictureUrl))) {
			lastPictureUrl = currentPictureUrl;
			ImageLoader.getInstance().load(currentPictureUrl, picture, ImageLoader.ScaleMode.NONE);
		}

		// set position
		this.position.setText(resources.getString(R.string.np__results_position, position));

		// Set name
		String playerName = item.name;
		// An empty or null name leaves whatever text the view already holds.
		if (!TextUtils.isEmpty(playerName)) {
			this.name.setText(playerName);
		}
		
		final boolean isInPlay = (item.state == PlayerState.InPlay);
		if (isInPlay) {
			_scoreDefault.setVisibility(View.GONE);
			scoreInPlay.setVisibility(View.VISIBLE);
		} else {
			scoreInPlay.setVisibility(View.GONE);
			_scoreDefault.setVisibility(View.VISIBLE);
		}

		// Set score:
		Float scoreValue = null;
		// Only InPlay and Finished show a number. Every other state shows the not-available text,
		// even when a score is present.
		if (isInPlay || item.state == PlayerState.Finished) {
			scoreValue = item.score;
		}

		String labelScore = "";
		if (scoreValue != null) {
			// The float is truncated toward zero, so a score of 12.9 is shown as "12".
			labelScore = String.valueOf((int)(double)(item.score));
		} else {
			// The not-available text is different for random play and for a match.
			if (isRandomPlay) {
				labelScore = StringLookup.getFormatted(R.string.np__string_service_results_random_score_not_available_text_key);
			} else {
				labelScore = StringLookup.getFormatted(R.string.np__string_service_results_match_score_not_available_text_key);
			}
		}
		
		scoreInPlay.setText(labelScore);
		_scoreDefault.setText(labelScore);
		
		int avatarResourceId = CountryFlags.getFlagResource(context, item.countryCode);

		flag.setImageResource(avatarResourceId);
	}

}
