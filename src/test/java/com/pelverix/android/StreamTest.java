/*
 * Drives the dashboard's game stream against a GameServer seeded with twelve posts by another
 * user. It checks the first page of ten, pull to refresh, paging in older posts on scroll, liking,
 * sharing, opening a story, posting, both profile screens and the purge of the feeds on sign-out.
 * Static helpers find fragments through nested managers, read posts past header rows, and build
 * the conditions that GameRun.until polls.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelverix.android.feed.FeedPost;
import com.pelverix.android.feed.GeneralStream;
import com.pelverix.android.feed.MyStream;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session.BackendException;
import com.pelverix.android.session.SessionFacade;
import com.pelverix.android.ui.profile.OpponentProfileFragment;
import com.pelverix.android.ui.profile.ProfileDialog;
import com.pelverix.android.ui.profile.ProfileDialogs;
import com.pelverix.android.ui.stream.FullPageStoryDialog;
import com.pelverix.android.ui.stream.GamestreamFragment;
import com.pelverix.android.ui.stream.GamestreamPostDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.Callable;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
	/** Signs the example game's player in as a registered user of the stand-in. */
	static void signIn(GameRun run, String email) throws Exception {
		// The callbacks do nothing; success is seen by polling the facade until its session is
		// valid, and the test fails if it never is.
		Backend.getInstance().getFacade().loginWithPassword(email, "secret", new SessionFacade.SessionCallback() {
			@Override
			public void onSuccess(Void response) {
			}

			@Override
			public void onError(BackendException exception) {
			}
		});
		assertTrue(GameRun.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Backend.getInstance().getFacade().isSessionValid();
			}
		}));
	}

	/** The first fragment of the type under the manager, searching child managers too. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
		// Depth-first: each fragment is tested before its children, and a match is returned
		// whether or not it is added. Only the child managers of non-null, added fragments are
		// searched.
		for (Fragment f : manager.getFragments()) {
			if (type.isInstance(f)) {
				return (T) f;
			}
			T inner = f == null || !f.isAdded() ? null : find(f.getChildFragmentManager(), type);
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	@Test
	public void feedLoadsRefreshesPagesLikesOpensAndPosts() throws Exception {
		final GameServer server = new GameServer(8765);
		String ann = server.addUser("Ann", "ann@example.org", "secret");
		server.addUser("Me", "me@example.org", "secret");
		// Posts go in oldest first, so "post 12" is the newest and a first page of ten runs from
		// post 12 down to post 3.
		for (int i = 1; i <= 12; i++) {
			post(server, ann, "post " + i);
		}
		GameRun run = GameRun.start(server);
		try {
			signIn(run, "me@example.org");
			final NextpeerActivity dashboard = run.launch();
			((ViewPager) dashboard.findViewById(R.id.np__view_pager)).setCurrentItem(0);
			GameRun.idle(200);
			final GamestreamFragment stream = find(dashboard.getSupportFragmentManager(), GamestreamFragment.class);
			final ListView list = (ListView) stream.getView().findViewById(R.id.np__game_stream_list);
			// Counts leave out header and footer rows, so 10 means exactly one page of posts.
			assertTrue(GameRun.until(count(list, 10)));
			assertEquals("post 12", post(list, 0).getText());

			// pull to refresh brings the newer post to the top
			post(server, ann, "fresh");
			stream.onRefresh();
			// The fresh post plus the ten already shown makes 11.
			assertTrue(GameRun.until(count(list, 11)));
			assertEquals("fresh", post(list, 0).getText());

			// scrolling to the end pages in the older posts
			stream.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
			// A fling followed by a scroll with row 8 first and 4 rows visible pages in the two
			// older posts, post 2 and post 1. That gives 13 in all, with post 1 last at index 12.
			stream.onScroll(list, 8, 4, list.getCount());
			assertTrue(GameRun.until(count(list, 13)));
			assertEquals("post 1", post(list, 12).getText());

			// like and unlike, share, then open the post
			final View row = list.getAdapter().getView(1, null, list);
			// The row at adapter position 1 is expected to show the top post. Clicking like twice
			// should show the likes text "1", then empty, and the string's length is compared with
			// the top post's count: 1, then 0.
			for (final String likes : new String[] { "1", "" }) {
				row.findViewById(R.id.np__game_stream_item_footer_likes_button).performClick();
				assertTrue(GameRun.until(new Callable<Boolean>() {
					@Override
					public Boolean call() {
						return likes.equals(((TextView) row.findViewById(R.id.np__game_stream_item_footer_likes_text)).getText().toString());
					}
				}));
				assertEquals(likes.length(), post(list, 0).getLikesCount());
			}
			// share: the stream's text goes out, with no picture
			row.findViewById(R.id.np__game_stream_item_footer_action_button).performClick();
			// The click starts a chooser whose EXTRA_INTENT holds the share intent itself.
			Intent share = (Intent) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("text/plain", share.getType());
			assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
			assertNotNull(share.getStringExtra(Intent.EXTRA_SUBJECT));
			row.findViewById(R.id.np__game_stream_item_text).performClick();
			// Clicking the post's text opens the full-page story dialog.
			assertTrue(GameRun.until(shown(stream, FullPageStoryDialog.class)));

			// write a post: it appears at the top of the stream
			stream.onOptionsItemSelected(new RoboMenuItem(R.id.np__gamestream_action_bar_post_button));
			assertTrue(GameRun.until(shown(stream, GamestreamPostDialog.class)));
			View postDialog = find(stream.getChildFragmentManager(), GamestreamPostDialog.class).getView();
			((EditText) postDialog.findViewById(R.id.np__game_stream_post_dialog_text)).setText("my own words");
			postDialog.findViewById(R.id.np__game_stream_post_dialog_done_button).performClick();
			assertTrue(GameRun.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// The count check guards the read of the top row until the list has been
					// filled again.
					return list.getAdapter().getCount() > 2 && "my own words".equals(post(list, 0).getText());
				}
			}));

			// the profile screens list my posts, and another player's
			ProfileDialogs.showMyProfile(stream);
			assertTrue(GameRun.until(shown(stream, ProfileDialog.class)));
			ProfileDialog mine = find(stream.getChildFragmentManager(), ProfileDialog.class);
			// My profile lists one post, the one just written.
			assertTrue(GameRun.until(count((ListView) mine.getView().findViewById(R.id.np__game_stream_list), 1)));
			mine.dismissDialog();
			// My post now sits at the top, so the row at adapter position 2 holds Ann's "fresh".
			// Tapping its header picture opens her profile, whose first page is her ten newest
			// posts.
			list.getAdapter().getView(2, null, list).findViewById(R.id.np__game_stream_item_header_picture).performClick();
			assertTrue(GameRun.until(shown(stream, OpponentProfileFragment.class)));
			ListView anns = (ListView) find(stream.getChildFragmentManager(), OpponentProfileFragment.class).getView().findViewById(R.id.np__game_stream_list);
			assertTrue(GameRun.until(count(anns, 10)));
			assertEquals("fresh", post(anns, 0).getText());

			// signing out purges the feeds
			Backend.getInstance().getFacade().signOut(new SessionFacade.SignOutCallback() {
				@Override
				public void onComplete() {
				}
			});
			assertTrue(GameRun.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// After sign-out, both feeds' live observers must hold no items.
					return GeneralStream.liveObservers().getItems() == null && MyStream.liveObservers().getItems() == null;
				}
			}));
		} finally {
			run.stop();
		}
	}

	/**
	 * Adds a post on the server as the given user, through the same stream/post/add action a
	 * client would send.
	 */
	static void post(GameServer server, String userId, String text) {
		JsonObject args = new JsonObject();
		args.addProperty("text", text);
		server.actAs(userId, "stream/post/add", args);
	}

	/**
	 * The adapter's positions include header rows, so index 0 is the first post after them.
	 */
	static FeedPost post(ListView list, int index) {
		return (FeedPost) list.getAdapter().getItem(index + list.getHeaderViewsCount());
	}

	static Callable<Boolean> count(final ListView list, final int posts) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Posts only: header and footer rows are taken off the adapter's count.
				return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == posts;
			}
		};
	}

	static Callable<Boolean> shown(final Fragment host, final Class<? extends Fragment> type) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The fragment must be resumed, not only present, to count as shown.
				Fragment f = find(host.getChildFragmentManager(), type);
				return f != null && f.isResumed();
			}
		};
	}
}
