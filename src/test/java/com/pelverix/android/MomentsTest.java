/*
 * Follows moments through a tournament with native graphics. A signed-in player quick-plays
 * against a bot, waits for an automatic capture and then a manual one to be written as cache
 * files, and finishes with a score. The results screen's share dialog publishes a moment as a
 * stream post, which is checked through the server. The stream tab's post dialog then attaches a
 * moment chosen in the picker. Each UI step is awaited with GameRun.until because dialogs and
 * posts appear asynchronously.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.pelverix.android.ui.ads.NPNativeAdsView;
import com.pelverix.android.ui.moments.ShareMomentsDialog;
import com.pelverix.android.ui.stream.GamestreamFragment;
import com.pelverix.android.ui.stream.GamestreamPostDialog;
import com.pelverix.android.ui.stream.MomentPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MomentsTest {
	@Test
	public void tournamentCapturesMomentsAndTheResultsScreenPublishesOne() throws Exception {
		final TablerRun t = new TablerRun();
		String me = t.server.addUser("Me", "me@example.org", "secret");
		t.tabler.addBot(t.rival, 0, 30f);
		NextpeerActivity dashboard = t.start();
		try {
			StreamTest.signIn(t.run, "me@example.org");
			assertTrue(t.quickPlay(dashboard));

			// settings: the first moment after 1 s, through the View path (the game has no GL surface)
			final File cache = RuntimeEnvironment.getApplication().getCacheDir();
			// exists polls the file's length, so the wait ends only once the capture has written
			// data, not when the file is merely created.
			assertTrue(GameRun.until(exists(new File(cache, "npaI0"))));
			Nextpeer.captureMoment();
			// The manual capture is written to a different cache file from the automatic one.
			assertTrue(GameRun.until(exists(new File(cache, "npaE0"))));
			Nextpeer.reportControlledTournamentOverWithScore(60);

			// the results screen offers the moment (the encounter one), and publishing it makes a post with its picture
			final NextpeerActivity results = t.run.waitFor(NextpeerActivity.class);
			// The dialog must be both found and resumed before its views are used.
			assertTrue(GameRun.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					ShareMomentsDialog dialog = StreamTest.find(results.getSupportFragmentManager(), ShareMomentsDialog.class);
					return dialog != null && dialog.isResumed();
				}
			}));
			ShareMomentsDialog dialog = StreamTest.find(results.getSupportFragmentManager(), ShareMomentsDialog.class);
			((EditText) dialog.getView().findViewById(R.id.np__share_moments_post_text)).setText("look at this");
			dialog.getView().findViewById(R.id.np__share_moments_publish_button).performClick();
			// with the moment posted the results show, and their native ads
			assertTrue(GameRun.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Waits for two things: the post request has reached the server, and the
					// results list's last adapter row, its footer, is a native ads view holding
					// exactly one ad. The list is null until the results layout exists.
					ListView list = (ListView) results.findViewById(R.id.np__tournament_results_list);
					HeaderViewListAdapter footer = list == null ? null : (HeaderViewListAdapter) list.getAdapter();
					return t.server.getPaths().contains("stream/post/add") && footer != null
							&& ((NPNativeAdsView) footer.getView(footer.getCount() - 1, null, list)).getAds().size() == 1;
				}
			}));
			// Reads the user's own stream from the server as that user; the first post should be
			// the one just published, with its text and an image URL.
			JsonObject post = t.server.actAs(me, "stream/me", new JsonObject()).getAsJsonArray("posts").get(0).getAsJsonObject();
			assertEquals("look at this", post.get("text").getAsString());
			assertTrue(post.has("imageUrl"));

			// a post written on the stream tab takes a moment picked in the moment picker
			((ViewPager) results.findViewById(R.id.np__view_pager)).setCurrentItem(0);
			GameRun.idle(200);
			GamestreamFragment stream = StreamTest.find(results.getSupportFragmentManager(), GamestreamFragment.class);
			// Simulates the action bar's post button with a fake menu item.
			stream.onOptionsItemSelected(new RoboMenuItem(R.id.np__gamestream_action_bar_post_button));
			assertTrue(GameRun.until(StreamTest.shown(stream, GamestreamPostDialog.class)));
			GamestreamPostDialog write = StreamTest.find(stream.getChildFragmentManager(), GamestreamPostDialog.class);
			write.getView().findViewById(R.id.np__game_stream_post_dialog_upload_image_button).performClick();
			assertTrue(GameRun.until(StreamTest.shown(write, MomentPickerDialog.class)));
			// The picker's right action bar button confirms the pick and attaches the moment to
			// the post being written.
			StreamTest.find(write.getChildFragmentManager(), MomentPickerDialog.class).getView().findViewById(R.id.np__dialog_action_bar_right_button).performClick();
			((EditText) write.getView().findViewById(R.id.np__game_stream_post_dialog_text)).setText("and this");
			write.getView().findViewById(R.id.np__game_stream_post_dialog_done_button).performClick();
			final ListView list = (ListView) stream.getView().findViewById(R.id.np__game_stream_list);
			// The condition requires more than two rows and a first post with the new text and an
			// image URL.
			assertTrue(GameRun.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return list.getAdapter().getCount() > 2 && "and this".equals(StreamTest.post(list, 0).getText())
							&& StreamTest.post(list, 0).getImageUrl() != null;
				}
			}));
		} finally {
			t.stop();
		}
	}

	/**
	 * Returns a condition for until that holds once the file has content. File.length is 0 for a
	 * missing file, so no existence check is needed.
	 */
	static Callable<Boolean> exists(final File file) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return file.length() > 0;
			}
		};
	}
}
