/*
 * Follows push handling through the app's states against a local game server. A challenge while
 * the dashboard is bound shows a toast and badges the challenges tab. A buddy request after
 * returning to the game becomes a system notification. Tapping it relaunches the game's launcher
 * activity and opens the buddies tab. Finally the push service is started with a session the
 * server refuses, and the test waits for the service to stop itself.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelverix.android.open.ui.NPPagerSlidingTabStrip;
import com.pelverix.android.push.PushSettings;
import com.pelverix.example.ExampleGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Test
	public void pushBadgesToastsNotifiesOpensTheTabAndStopsOn401() throws Exception {
		final GameServer server = new GameServer(8765);
		String ann = server.addUser("Ann", "ann@example.org", "secret");
		String me = server.addUser("Me", "me@example.org", "secret");
		final GameRun run = GameRun.start(server);
		try {
			StreamTest.signIn(run, "me@example.org");
			final NextpeerActivity dashboard = run.launch();
			GameRun.idle(500);

			// Ann challenges me while the dashboard is bound: the challenges tab is badged and a toast shows
			JsonObject match = new JsonObject();
			match.addProperty("tournamentId", 11);
			JsonArray invitees = new JsonArray();
			invitees.add(me);
			match.add("invitees", invitees);
			server.actAs(ann, "match/create", match);
			assertTrue(GameRun.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					Toast toast = ShadowToast.getLatestToast();
					return toast != null && ((TextView) toast.getView().findViewById(R.id.np__toast_text)).getText().toString().equals("Ann challenges you");
				}
			}));
			View challengesTab = ((NPPagerSlidingTabStrip) dashboard.findViewById(R.id.np__tabs)).getTabView(2);
			int[] state = challengesTab.getDrawableState();
			boolean badged = false;
			// The tab counts as badged only if the np__isBadged attribute appears among its
			// drawable state values.
			for (int s : state) {
				badged |= s == R.attr.np__isBadged;
			}
			assertTrue(badged);

			// back in the game nothing is bound: a buddy request becomes a system notification, titled with the game's label
			dashboard.onBackPressed();
			GameRun.idle(300);
			// Leaving the dashboard must leave exactly one unbound service connection. The push
			// service is then unbound, so the next message has no bound screen to reach.
			assertEquals(1, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
			run.pushService.unbind();
			JsonObject request = new JsonObject();
			request.addProperty("buddyUserId", me);
			server.actAs(ann, "buddy/add", request);
			final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			assertTrue(GameRun.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return Shadows.shadowOf(notifications).getAllNotifications().size() == 1;
				}
			}));
			Notification notification = Shadows.shadowOf(notifications).getAllNotifications().get(0);
			assertEquals("Ann wants to be your buddy", Shadows.shadowOf(notification).getContentText().toString());
			// The notification's channel id must resolve to a channel registered with the
			// notification manager.
			assertEquals(notification.getChannelId(), notifications.getNotificationChannel(notification.getChannelId()).getId());

			// its tap relaunches the game (its launcher, as the game's manifest declares it), which opens the buddies tab
			ComponentName launcher = new ComponentName(RuntimeEnvironment.getApplication(), ExampleGameActivity.class);
			Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
			IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
			main.addCategory(Intent.CATEGORY_LAUNCHER);
			Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, main);
			// The intent saved in the notification's pending intent is handed straight to the
			// broadcast receiver, which must start the launcher activity.
			Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
			new NextpeerBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), tap);
			assertEquals(ExampleGameActivity.class.getName(), Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
			// The game activity is driven through pause, stop, restart and resume, and the main
			// looper is advanced 600 ms so the dashboard it opens is started.
			run.game.pause().stop().restart().resume();
			Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
			NextpeerActivity opened = run.waitFor(NextpeerActivity.class);
			GameRun.idle(300);
			assertEquals(3, ((ViewPager) opened.findViewById(R.id.np__view_pager)).getCurrentItem());

			// a poll the server refuses with 401 stops the service
			Map<String, Object> session = new HashMap<String, Object>();
			session.put("userId", me);
			session.put("sessionToken", "expired");
			NextpeerPushService.startService(RuntimeEnvironment.getApplication(),
					new PushSettings(Collections.<String, Map<String, Object>>singletonMap("session", session)));
			assertTrue(GameRun.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return Shadows.shadowOf(run.pushService.get()).isStoppedBySelf();
				}
			}));
		} finally {
			run.stop();
		}
	}
}
