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

	private static void hear(String what) {
		System.out.println("game heard: " + what);
		heard.add(what);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
				hear("onTournamentStart");
			}

			@Override
			public void onTournamentEnd(NextpeerTournamentEndData data) {
				hear("onTournamentEnd");
			}

			@Override
			public void onReceiveTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
				hear("onReceiveTournamentCustomMessage");
			}

			@Override
			public void onReceiveUnreliableTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
				hear("onReceiveUnreliableTournamentCustomMessage");
			}

			@Override
			public void onReceiveTournamentStatus(NextpeerTournamentStatusInfo status) {
				hear("onReceiveTournamentStatus");
			}

			@Override
			public void onReceiveSynchronizedEvent(String eventName, NextpeerSynchronizedEventFire fire) {
				hear("onReceiveSynchronizedEvent " + eventName);
			}
		}));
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
		Nextpeer.onStart();
	}
}
