package com.pelverix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.pelverix.example.ExampleGameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import standin.GameServer;

/** Test helper: the example game started against the stand-in game server on this machine. */
public final class GameRun {
	public final GameServer server;
	public final ActivityController<ExampleGameActivity> game;

	/** The SDK's push service, run as Android would run it: started intents reach it, and a bind gets its binder. */
	public final org.robolectric.android.controller.ServiceController<NextpeerPushService> pushService;
	private static int startId;

	private GameRun(GameServer server) {
		this.server = server;
		ExampleGameActivity.heard.clear();
		pushService = Robolectric.buildService(NextpeerPushService.class).create();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new android.content.ComponentName(RuntimeEnvironment.getApplication(), NextpeerPushService.class), pushService.get().onBind(null));
		game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
	}

	/** Starts the stand-in (which the base URL setting points at) and the example game. */
	public static GameRun start() throws Exception {
		return start(new GameServer(8765));
	}

	/** Starts the given stand-in, set up beforehand, and the example game. */
	public static GameRun start(GameServer server) {
		server.start();
		return run = new GameRun(server);
	}

	/** The run in progress, whose services idle() runs. */
	private static GameRun run;

	/** Activities that waitFor showed; idle() pauses, stops and destroys each one that finished, as Android does. */
	private static final java.util.List<ActivityController<?>> shown = new java.util.ArrayList<ActivityController<?>>();

	/** Presses the game's button, which calls Nextpeer.launch(), and returns the dashboard that opens. */
	public NextpeerActivity launch() throws InterruptedException {
		((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
		return waitFor(NextpeerActivity.class);
	}

	/** Runs the main looper until an activity of the type is started, then creates and shows it. */
	public <T extends Activity> T waitFor(Class<T> type) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
				ActivityController<T> started = Robolectric.buildActivity(type, next).setup();
				shown.add(started);
				return started.get();
			}
			idle(20);
		}
		return null;
	}

	/** Recreates the activity that waitFor showed last, as a screen rotation does, and returns the new one. */
	public static Activity recreateLast() {
		return shown.get(shown.size() - 1).recreate().get();
	}

	/** Runs the main looper while background work and the stand-in answer. */
	public static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(NextpeerPushService.class.getName()) && run != null) {
					run.pushService.withIntent(i).startCommand(0, ++startId);
				}
			}
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			for (java.util.Iterator<ActivityController<?>> i = shown.iterator(); i.hasNext();) {
				ActivityController<?> activity = i.next();
				if (activity.get().isFinishing()) {
					i.remove();
					activity.pause().stop().destroy();
				}
			}
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until the condition holds or 10 seconds pass. */
	public static boolean until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			idle(20);
		}
		return condition.call();
	}

	public void stop() {
		server.stop();
	}
}
