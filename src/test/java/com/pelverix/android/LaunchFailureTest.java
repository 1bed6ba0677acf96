/*
 * Checks that when the server refuses the user settings request, launching shows the no-network
 * alert instead of the dashboard pages, and that the game hears no callbacks.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.pelverix.android.common.text.StringLookup;
import com.pelverix.example.ExampleGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchFailureTest {
	@Test
	public void launchWhoseSettingsFailShowsTheFailureDialog() throws Exception {
		GameRun run = GameRun.start();
		try {
			// The refusal is set before launch so that the settings fetch made during launch
			// fails.
			run.server.refuse("user/settings");
			NextpeerActivity activity = run.launch();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals(StringLookup.getFormatted(R.string.np__string_service_launch_no_network_error_key),
					((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			// With no view pager, the dashboard's tab content was never inflated.
			assertNull(activity.findViewById(R.id.np__view_pager));
			// heard is cleared when GameRun starts, so any callback would show up here.
			assertTrue(ExampleGameActivity.heard.isEmpty());
		} finally {
			run.stop();
		}
	}
}
