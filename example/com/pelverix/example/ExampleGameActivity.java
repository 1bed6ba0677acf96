/*
 * Hosts the example game: onCreate hands the SDK a configuration built from this activity, the
 * game key, a listener and an ExampleFacebookBridge, then shows one button whose click calls
 * Nextpeer.launch, and onStart forwards to Nextpeer.onStart. Every listener callback goes through
 * hear, which prints a line and appends the same text to the static heard list, so a test can read
 * back what the game was told, in order.
 */
package com.pelverix.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.pelverix.android.Nextpeer;
import com.pelverix.android.NextpeerConfiguration;
import com.pelverix.android.NextpeerListener;
import com.pelverix.android.NextpeerSynchronizedEventFire;
import com.pelverix.android.NextpeerTournamentCustomMessage;
import com.pelverix.android.NextpeerTournamentEndData;
import com.pelverix.android.NextpeerTournamentStartData;
import com.pelverix.android.NextpeerTournamentStatusInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The example game: the host's part and no more. It hands the SDK a configuration with its game key and a
 * listener that prints each callback, starts the SDK in onStart, and opens the dashboard from its button.
 */
public class ExampleGameActivity extends Activity {
	public static final String GAME_KEY = "example-game-key";

	/** What the game was told, in order. */
	public static final List<String> heard = new ArrayList<String>();

	/**
	 * The console line and the heard entry carry the same text; heard is static, so it keeps the
	 * lines of every activity instance in the process.
	 */
	private static void hear(String what) {
		System.out.println("game heard: " + what);
		heard.add(what);
	}

	/**
	 * Joins the player ids with commas and no trailing separator: players a and b give "a,b", and
	 * an empty list gives an empty string.
	 */
	private static String ids(List<com.pelverix.android.NextpeerTournamentPlayer> players) {
		StringBuilder ids = new StringBuilder();
		for (com.pelverix.android.NextpeerTournamentPlayer player : players) {
			ids.append(ids.length() == 0 ? "" : ",").append(player.playerId);
		}
		return ids.toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Facebook bridge is set on the configuration before initialize receives it.
		Nextpeer.initialize(new NextpeerConfiguration(this, GAME_KEY, new NextpeerListener() {
			@Override
			public void onNextpeerAppear() {
				hear("onNextpeerAppear");
			}

			@Override
			public void onNextpeerDisappear() {
				hear("onNextpeerDisappear");
			}

			@Override
			public void onNextpeerReturnToGame() {
				hear("onNextpeerReturnToGame");
			}

			@Override
			public void onTournamentStart(NextpeerTournamentStartData data) {
				hear("onTournamentStart " + data.tournamentRandomSeed + " " + ids(data.opponents));
			}

			@Override
			public void onTournamentEnd(NextpeerTournamentEndData data) {
				hear("onTournamentEnd");
			}

			@Override
			public void onReceiveTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
				// The payload bytes are decoded with the platform's default charset before they
				// are logged.
				hear("onReceiveTournamentCustomMessage " + message.playerId + " " + new String(message.customMessage));
			}

			@Override
			public void onReceiveUnreliableTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
				hear("onReceiveUnreliableTournamentCustomMessage " + message.playerId + " " + new String(message.customMessage));
			}

			@Override
			public void onReceiveTournamentStatus(NextpeerTournamentStatusInfo status) {
				// Builds one line from the results in the order the status gives them: players a
				// with 10 and b with 5 give "onReceiveTournamentStatus a=10 b=5".
				StringBuilder ranking = new StringBuilder("onReceiveTournamentStatus");
				for (com.pelverix.android.NextpeerTournamentPlayerResult result : status.sortedResults) {
					ranking.append(' ').append(result.player.playerId).append('=').append(result.score);
				}
				hear(ranking.toString());
			}

			@Override
			public void onReceiveSynchronizedEvent(String eventName, NextpeerSynchronizedEventFire fire) {
				hear("onReceiveSynchronizedEvent " + eventName);
			}
		}).setFacebookBridge(new ExampleFacebookBridge()));
		Button play = new Button(this);
		play.setText("Play with friends");
		play.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				Nextpeer.launch();
			}
		});
		setContentView(play);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs after super.onStart, so the activity has started before the SDK is told.
		Nextpeer.onStart();
	}
}
