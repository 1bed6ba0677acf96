/*
 * Tests FeedStream's paging rules without a network. The Feed subclass records each fetch instead
 * of sending it and injects JSON replies through onResponse, while Result keeps the last callback
 * as text. The first test walks the present, future and past windows and then a reset. The second
 * checks that MarkupParser strips the markup but colors only text whose color parses.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelverix.android.feed.FeedPost;
import com.pelverix.android.feed.FeedRequest;
import com.pelverix.android.feed.FeedStream;
import com.pelverix.android.feed.FetchWindow;
import com.pelverix.android.network.JsonWebResponse;
import com.pelverix.android.session.CancellableRequest;
import com.pelverix.android.ui.elements.MarkupParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {
	/** A feed whose fetches are answered by the test: it records the windows and cursors asked for. */
	static final class Feed extends FeedStream {
		/**
		 * Each entry is the window and cursor passed to startFetch, for example "FUTURE c1".
		 */
		final List<String> asked = new ArrayList<String>();

		@Override
		protected CancellableRequest startFetch(FeedRequest request, FetchWindow window, String cursor) {
			asked.add(window + " " + cursor);
			// No request object is returned, so replies arrive only when a test calls answer.
			return null;
		}

		/**
		 * Builds a reply with one post per id, the given autoRefreshInterval and position cursor,
		 * and hands it to onResponse as the answer for that window.
		 */
		void answer(FetchWindow window, int interval, String position, String... ids) {
			JsonObject reply = new JsonObject();
			JsonArray posts = new JsonArray();
			for (String id : ids) {
				JsonObject post = new JsonObject();
				post.addProperty("id", id);
				posts.add(post);
			}
			reply.add("posts", posts);
			JsonObject settings = new JsonObject();
			settings.addProperty("autoRefreshInterval", interval);
			reply.add("settings", settings);
			reply.addProperty("position", position);
			onResponse(window, new JsonWebResponse(reply));
		}

		/**
		 * Joins the post ids in list order, so "abcde" shows where prepended and appended posts
		 * landed.
		 */
		String ids() {
			StringBuilder b = new StringBuilder();
			for (FeedPost p : getItems()) {
				b.append(p.getId());
			}
			return b.toString();
		}
	}

	static final class Result implements FeedStream.FetchCallback {
		String got;

		@Override
		public void onLoaded(int newItems) {
			got = "loaded " + newItems;
		}

		@Override
		public void onError(Throwable error) {
			got = "error " + error;
		}
	}

	@Test
	public void presentReplacesFuturePrependsPastAppendsAndTheIntervalFollowsTheSettings() {
		Feed feed = new Feed();
		Result present = new Result(), future = new Result(), past = new Result();
		feed.loadPresent(FeedRequest.USER_INITIATED, present);
		// while the present window loads, the others are refused at once
		feed.loadFuture(FeedRequest.AUTOMATIC, future);
		// The refusal calls onError with a null error, so got reads "error null".
		assertEquals("error null", future.got);
		feed.answer(FetchWindow.PRESENT, 40, "c1", "b", "c");
		assertEquals("loaded 2", present.got);
		assertEquals("bc", feed.ids());
		// The asserted count tracks the autoRefreshInterval of the latest reply: 40 here, and 15
		// after the next replies.
		assertEquals(40, feed.getTotalCount());

		feed.loadFuture(FeedRequest.AUTOMATIC, future);
		feed.loadPast(FeedRequest.USER_INITIATED, past);
		// The future and past fetches both carry c1, the position from the present reply; the
		// first present load had no cursor.
		assertEquals("[PRESENT null, FUTURE c1, PAST c1]", feed.asked.toString());
		feed.answer(FetchWindow.FUTURE, 15, "c2", "a");
		feed.answer(FetchWindow.PAST, 15, "c3", "d", "e");
		assertEquals("loaded 1", future.got);
		assertEquals("loaded 2", past.got);
		// The future post a is placed before b and c, and the past posts d and e after them.
		assertEquals("abcde", feed.ids());
		assertEquals(15, feed.getTotalCount());

		// a new present load restarts from no cursor after a reset, and replaces the list
		feed.reset();
		assertNull(feed.getItems());
		feed.loadPresent(FeedRequest.AUTOMATIC, null);
		feed.answer(FetchWindow.PRESENT, 15, "c4", "z");
		// Index 3 is the fourth fetch. After the reset its cursor is null again, even though c3
		// was the last position received.
		assertEquals("PRESENT null", feed.asked.get(3));
		assertEquals("z", feed.ids());
	}

	@Test
	public void aMarkupColorThatIsNoColorLeavesItsTextPlain() {
		CharSequence text = MarkupParser.parse("****Go**** {{{{#ff0000|now}}}} {{{{shiny|later}}}}");
		assertEquals("Go now later", text.toString());
		// Only #ff0000 yields a color span. The word shiny parses as no color, so "later" stays
		// plain, and the bold markers leave no text behind.
		assertEquals(1, ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class).length);
	}
}
