/*
 * Shows a tab listing leaderboard rows. onCreateView inflates the layout and attaches a fresh
 * adapter to the list. On the tab's first show, the supported tournaments are read from the user
 * settings, and the cache is asked for the all-time top range of the first tournament, capped by
 * the configured maximum of top players. The cache's callback hands the entries to the adapter,
 * which fills each row with rank, name, score and a picture. The callback writes through the
 * adapter field set in onCreateView.
 */
package com.pelverix.android.ui.leaderboards;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.callbacks.ChallengeInfo;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.leaderboard.LeaderboardCache;
import com.pelverix.android.leaderboard.LeaderboardEntry;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;
import com.pelverix.android.ui.common.TabFragment;
import com.pelverix.android.ui.elements.TileAdapter;

import java.util.List;

/**
 * Leaderboard tab: the all-time top players of the game's first supported tournament, as
 * {@link LeaderboardCache} returns them.
 */
public final class LeaderboardFragment extends TabFragment {

    /**
     * Both fields are assigned in onCreateView, and the fetch callback in onFirstShow uses the
     * adapter.
     */
    ListView listView;
    LeaderboardAdapter adapter;

    @Override
    protected final String getScreenName() {
        return "Leaderboard";
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.np__fragment_tab_leaderboard, container, false);
        listView = (ListView) view.findViewById(R.id.np__leaderboard_list);

        adapter = new LeaderboardAdapter(getActivity());
        listView.setAdapter(adapter);

        return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
    }

    @Override
    protected final void onFirstShow() {
        final UserSettings settings = UserManager.getInstance().getSettings();
        final List<ChallengeInfo> tournaments = settings.gameDetails.getSupportedTournaments();
        // Without a supported tournament there is no leaderboard to show.
        if (tournaments == null || tournaments.isEmpty()) {
            return;
        }

        // Only element 0 is used, so with several supported tournaments only the first one is
        // shown. The false first argument is passed to the cache as it stands.
        LeaderboardCache.getInstance().fetch(false, tournaments.get(0).getInternalId(), LeaderboardCache.LeaderboardPeriod.ALL_TIME,
                LeaderboardCache.LeaderboardRange.TOP, settings.screenSettings.leaderboard.maxTopPlayers,
                new LeaderboardCache.LeaderboardCallback() {
                    @Override
                    public void onLeaderboard(final List<LeaderboardEntry> entries) {
                        // Hands the fetched entries to the adapter, which becomes the list's data.
                        adapter.setItems(entries);
                    }
                });
    }

    @Override
    protected final void onFirstHide() {
        // nothing
    }

    @Override
    protected final String getTitle() {
        return StringLookup.getFormatted(R.string.np__string_service_tab_bar_leaderboards_button_key);
    }

    @Override
    protected final int getIconResource() {
        return R.drawable.np__ic_action_bar_logo;
    }

    /**
     * One row per entry, in the server's order.
     */
    static final class LeaderboardAdapter extends TileAdapter<LeaderboardEntry> {

        LeaderboardAdapter(final Context context) {
            super(false, context);
        }

        @Override
        public final View getView(final int position, View view, final ViewGroup parent) {
            final LeaderboardEntry entry = getItem(position);
            // A row is inflated only when the list offers no recycled one. Every field below is
            // overwritten, so a reused row keeps no stale text. The score is cast to int, so a
            // score of 12.7 shows as 12.
            if (view == null) {
                view = getInflater(parent).inflate(R.layout.np__layout_leaderboard_list_item, parent, false);
            }

            ((TextView) view.findViewById(R.id.np__leaderboard_list_item_rank)).setText(String.valueOf(entry.getRank()));
            ((TextView) view.findViewById(R.id.np__leaderboard_list_item_name)).setText(entry.getName());
            ((TextView) view.findViewById(R.id.np__leaderboard_list_item_score)).setText(String.valueOf((int) entry.getScore()));

            final NPCircularImageView picture = (NPCircularImageView) view.findViewById(R.id.np__leaderboard_list_item_picture);
            // A null or empty url sets the default profile image explicitly. This also replaces
            // any picture that a recycled row still holds.
            if (TextUtils.isEmpty(entry.getImageUrl())) {
                picture.setImageResource(R.drawable.np__ic_default_player_profile);
            } else {
                // Otherwise the loader puts the remote image into the view with no scaling.
                ImageLoader.getInstance().load(entry.getImageUrl(), picture, ImageLoader.ScaleMode.NONE);
            }

            // The filled row is passed through TileAdapter's getView, whose result is the view
            // returned.
            return super.getView(position, view, parent);
        }
    }
}
