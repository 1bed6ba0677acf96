package com.pelverix.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.tournament.tabler.TablerServer;

import standin.GameServer;

/** Test helper: the example game against the stand-in game server and the stand-in tabler server. */
final class TablerRun {
	final GameServer server;
	final TablerServer tabler;
	final String rival;
	GameRun run;

	TablerRun() throws Exception {
		server = new GameServer(8765);
		tabler = new TablerServer(server);
		rival = server.addUser("Rival", "rival@example.com", "secret");
	}

	/** Starts both stand-ins and the game, and opens the dashboard. */
	NextpeerActivity start() throws Exception {
		tabler.start();
		run = GameRun.start(server);
		return run.launch();
	}

	void stop() {
		tabler.stop();
		run.stop();
	}

	/** Quick play from the Stream tab, in the first tournament, until the game hears onTournamentStart. */
	boolean quickPlay(NextpeerActivity dashboard) throws Exception {
		tab(dashboard, 0);
		find(dashboard, com.pelverix.android.ui.stream.GamestreamFragment.class).getView().findViewById(R.id.np__quick_play_button).performClick();
		GameRun.idle(300);
		clickFirst(find(dashboard, com.pelverix.android.ui.tournament.TournamentSelectorDialog.class).getView(), com.pelverix.android.open.ui.NPCircleButton.class);
		return heard("onTournamentStart ");
	}

	/** Runs the main looper until the game has heard something that starts with the text. */
	static boolean heard(final String what) throws Exception {
		return GameRun.until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				for (String heard : com.pelverix.example.ExampleGameActivity.heard) {
					if (heard.startsWith(what)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** Shows a tab of the dashboard. */
	static void tab(NextpeerActivity dashboard, int index) throws InterruptedException {
		((ViewPager) dashboard.findViewById(R.id.np__view_pager)).setCurrentItem(index);
		GameRun.idle(300);
	}

	/** The shown fragment of the type, looked for in the activity and its fragments, or null. */
	@SuppressWarnings("unchecked")
	static <T> T find(FragmentActivity activity, Class<T> type) {
		return (T) find(activity.getSupportFragmentManager(), type);
	}

	private static Object find(FragmentManager manager, Class<?> type) {
		for (Fragment f : manager.getFragments()) {
			if (f != null && type.isInstance(f) && f.isAdded()) {
				return f;
			}
			Object inner = f == null || !f.isAdded() ? null : find(f.getChildFragmentManager(), type);
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	/** Clicks the first view under root that has a click listener and the given class. */
	static boolean clickFirst(View root, Class<?> type) {
		if (type.isInstance(root) && root.hasOnClickListeners()) {
			return root.performClick();
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (clickFirst(((ViewGroup) root).getChildAt(i), type)) {
					return true;
				}
			}
		}
		return false;
	}
}
