/*
 * Plays a quick-play game against a ghost of the rival on the tabler server. It checks that each
 * recording-control call reaches the server as its own RecordingControl message, in call order,
 * with its target and delta.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordingControlTest {
	@Test
	public void eachRecordingControlReachesTheServerAsItsOwnAction() throws Exception {
		TablerRun t = new TablerRun();
		t.tabler.addBot(t.rival, 2, 30f); // a ghost: a recording of the rival
		NextpeerActivity dashboard = t.start();
		try {
			assertTrue(t.quickPlay(dashboard));
			// The server adds a ScoreModifier delta only to a type-2 player's score: 30 + 5 = 35.
			// It then pulses the room, so the game's status shows 35.
			Nextpeer.requestRecordingControlScoreModifier(t.rival, 5);
			assertTrue(TablerRun.heard("onReceiveTournamentStatus " + t.rival + "=35 "));
			Nextpeer.requestRecordingControlPauseRecording(t.rival);
			Nextpeer.requestRecordingControlResumeRecording(t.rival);
			Nextpeer.requestRecordingControlRewindRecording(t.rival, 3);
			Nextpeer.requestRecordingControlFastForwardRecording(t.rival, 4);
			Nextpeer.requestRecordingControlStopRecording(t.rival);
			// No reply is awaited for the other five controls, so the looper idles to let them
			// arrive at the server.
			GameRun.idle(500);
			String r = "RecordingControl ";
			// Heard entries 0 and 1 are the Connect and Seed notes from joining and locking the
			// room, which puts the six controls at 2 to 7. Controls without a delta log null, and
			// deltas log as floats.
			assertEquals(Arrays.asList(r + "ScoreModifier " + t.rival + " 5.0", r + "Pause " + t.rival + " null", r + "Resume " + t.rival + " null",
					r + "Rewind " + t.rival + " 3.0", r + "FastForward " + t.rival + " 4.0", r + "Stop " + t.rival + " null"),
					t.tabler.getHeard().subList(2, 8));
		} finally {
			t.stop();
		}
	}
}
