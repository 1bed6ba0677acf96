package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.pelverix.android.callbacks.TournamentService;
import com.pelverix.android.tournament.TournamentListener;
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
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MomentsTest {
	@Test
	public void tournamentCapturesMomentsAndTheResultsScreenPublishesOne() throws Throwable {
		openJavaIo();
		final GameServer server = new GameServer(8765);
		String me = server.addUser("Me", "me@example.org", "secret");
		GameRun run = GameRun.start(server);
		try {
			StreamTest.signIn(run, "me@example.org");
			run.launch().onBackPressed();
			GameRun.idle(200);

			// the tabler stand-in's part: a locked room with its seed starts the game
			TournamentService service = TournamentService.getInstance();
			set(service, "randomSeed", 7);
			Field state = TournamentService.class.getDeclaredField("state");
			state.setAccessible(true);
			state.set(service, Enum.valueOf(state.getType().asSubclass(Enum.class), "RoomLocked"));
			TournamentListener tabler = (TournamentListener) get(service, "tablerListener");
			tabler.onGameStarted();

			// settings: the first moment after 1 s, through the View path (the game has no GL surface)
			final File cache = RuntimeEnvironment.getApplication().getCacheDir();
			assertTrue(GameRun.until(exists(new File(cache, "npaI0"))));
			Nextpeer.captureMoment();
			assertTrue(GameRun.until(exists(new File(cache, "npaE0"))));
			tabler.onLocalFinished();

			// the results screen offers the moment (the encounter one), and publishing it makes a post with its picture
			NextpeerActivity.launchResultsScreen(RuntimeEnvironment.getApplication());
			final NextpeerActivity results = run.waitFor(NextpeerActivity.class);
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
					ListView list = (ListView) results.findViewById(R.id.np__tournament_results_list);
					HeaderViewListAdapter footer = list == null ? null : (HeaderViewListAdapter) list.getAdapter();
					return server.getPaths().contains("stream/post/add") && footer != null
							&& ((NPNativeAdsView) footer.getView(footer.getCount() - 1, null, list)).getAds().size() == 1;
				}
			}));
			JsonObject post = server.actAs(me, "stream/me", new JsonObject()).getAsJsonArray("posts").get(0).getAsJsonObject();
			assertEquals("look at this", post.get("text").getAsString());
			assertTrue(post.has("imageUrl"));

			// a post written on the stream tab takes a moment picked in the moment picker
			((ViewPager) results.findViewById(R.id.np__view_pager)).setCurrentItem(0);
			GameRun.idle(200);
			GamestreamFragment stream = StreamTest.find(results.getSupportFragmentManager(), GamestreamFragment.class);
			stream.onOptionsItemSelected(new RoboMenuItem(R.id.np__gamestream_action_bar_post_button));
			assertTrue(GameRun.until(StreamTest.shown(stream, GamestreamPostDialog.class)));
			GamestreamPostDialog write = StreamTest.find(stream.getChildFragmentManager(), GamestreamPostDialog.class);
			write.getView().findViewById(R.id.np__game_stream_post_dialog_upload_image_button).performClick();
			assertTrue(GameRun.until(StreamTest.shown(write, MomentPickerDialog.class)));
			StreamTest.find(write.getChildFragmentManager(), MomentPickerDialog.class).getView().findViewById(R.id.np__dialog_action_bar_right_button).performClick();
			((EditText) write.getView().findViewById(R.id.np__game_stream_post_dialog_text)).setText("and this");
			write.getView().findViewById(R.id.np__game_stream_post_dialog_done_button).performClick();
			final ListView list = (ListView) stream.getView().findViewById(R.id.np__game_stream_list);
			assertTrue(GameRun.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return list.getAdapter().getCount() > 2 && "and this".equals(StreamTest.post(list, 0).getText())
							&& StreamTest.post(list, 0).getImageUrl() != null;
				}
			}));
		} finally {
			run.stop();
		}
	}

	/**
	 * Native graphics decode files through a JDK field (java.io.FileDescriptor.fd) that the test JVM keeps closed,
	 * as surefire's argLine has no --add-opens java.base/java.io=ALL-UNNAMED: the test opens it as that flag would.
	 */
	static void openJavaIo() throws Throwable {
		Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Object unsafe = theUnsafe.get(null);
		Class<?> u = unsafe.getClass();
		Field implLookup = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
		MethodHandles.Lookup lookup = (MethodHandles.Lookup) u.getMethod("getObject", Object.class, long.class).invoke(unsafe,
				u.getMethod("staticFieldBase", Field.class).invoke(unsafe, implLookup), u.getMethod("staticFieldOffset", Field.class).invoke(unsafe, implLookup));
		Object javaBase = Class.class.getMethod("getModule").invoke(Object.class);
		lookup.findVirtual(Class.forName("java.lang.Module"), "implAddOpens", MethodType.methodType(void.class, String.class)).invoke(javaBase, "java.io");
	}

	static Callable<Boolean> exists(final File file) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return file.length() > 0;
			}
		};
	}

	static Object get(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
