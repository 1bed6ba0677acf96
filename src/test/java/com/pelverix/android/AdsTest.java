/*
 * Before the app starts, the server records a match in tournament 11 created by another user. The
 * test then signs in as a second user and opens that user's profile from the dashboard's tab. The
 * profile's games button opens the games dialog, where the game row and the native ads footer are
 * checked. Tapping an ad's install button must start a view intent for the store address.
 * Dismissing the dialog must make the ads view report reach the server.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelverix.android.ui.ads.NPNativeAdsView;
import com.pelverix.android.ui.common.TabFragment;
import com.pelverix.android.ui.profile.OpponentProfileFragment;
import com.pelverix.android.ui.profile.ProfileDialogs;
import com.pelverix.android.ui.profile.UserGamesDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	@Test
	public void profileGamesListAdsReportViewsAndInstallOpensTheStore() throws Exception {
		final GameServer server = new GameServer(8765);
		String ann = server.addUser("Ann", "ann@example.org", "secret");
		server.addUser("Me", "me@example.org", "secret");
		JsonObject match = new JsonObject();
		match.addProperty("tournamentId", 11);
		// actAs sends the request as that user, so the match belongs to them before the app runs.
		server.actAs(ann, "match/create", match);
		GameRun run = GameRun.start(server);
		try {
			StreamTest.signIn(run, "me@example.org");
			NextpeerActivity dashboard = run.launch();
			TabFragment tab = StreamTest.find(dashboard.getSupportFragmentManager(), TabFragment.class);
			ProfileDialogs.showProfileFor(ann, tab, null);
			assertTrue(GameRun.until(StreamTest.shown(tab, OpponentProfileFragment.class)));
			final OpponentProfileFragment profile = StreamTest.find(tab.getChildFragmentManager(), OpponentProfileFragment.class);
			final TextView games = (TextView) profile.getView().findViewById(R.id.np__user_profile_games_button);
			// Ann played the example game: it is her one installed game
			assertTrue(GameRun.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// The button text starts with the count. The trailing space keeps a count such
					// as 10 from matching.
					return games.getText().toString().startsWith("1 ");
				}
			}));
			games.performClick();
			assertTrue(GameRun.until(StreamTest.shown(profile, UserGamesDialog.class)));
			UserGamesDialog dialog = StreamTest.find(profile.getChildFragmentManager(), UserGamesDialog.class);
			ListView list = (ListView) dialog.getView().findViewById(R.id.np__native_ads_list);
			// Position 0 is the first game row.
			assertEquals("Example Game", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.np__game_list_item_title)).getText().toString());
			HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
			// The list adapter is a HeaderViewListAdapter, and its last position is the footer,
			// which is the native ads view.
			NPNativeAdsView ads = (NPNativeAdsView) adapter.getView(adapter.getCount() - 1, null, list);
			assertEquals(1, ads.getAds().size());
			assertEquals("Another Game", ads.getAds().get(0).getTitle());

			// install: the store address the server gives for the ad is opened
			ListView adList = (ListView) ads.findViewById(R.id.np__native_ads_list);
			// Row 0 of the ads view's own inner list, found under the same id inside that view.
			View row = adList.getAdapter().getView(0, null, adList);
			row.findViewById(R.id.np__game_list_item_button).performClick();
			assertTrue(GameRun.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// peek leaves the intent queued, so getNextStartedActivity below reads the
					// same intent.
					Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
					return next != null && Intent.ACTION_VIEW.equals(next.getAction());
				}
			}));
			assertEquals("market://details?id=com.pelverix.another",
					Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

			// leaving the list reports the ads shown
			dialog.dismissDialog();
			assertTrue(GameRun.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Polled because the report reaches the server asynchronously after the
					// dismissal.
					return server.getPaths().contains("ads/view");
				}
			}));
		} finally {
			run.stop();
		}
	}
}
