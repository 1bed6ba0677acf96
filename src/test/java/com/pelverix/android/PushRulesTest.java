/*
 * Checks that tapping a push message of each type opens the dashboard on that type's tab. For each
 * type, the pending data is set to the type name, the push screen is launched, and the opened
 * activity's pager position is compared with the expected tab. Challenge messages and the
 * test-device message map to tab 2, buddy messages to tab 3.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import com.pelverix.android.common.GLSurfaceScreenshotHandler;
import com.pelverix.android.push.model.PushMessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
	@Test
	public void aTappedMessageOpensTheTabOfItsType() throws Exception {
		GameRun run = GameRun.start();
		try {
			PushMessageType[] types = { PushMessageType.CHALLENGE_INVITE, PushMessageType.CHALLENGE_OVER, PushMessageType.BUDDY_REQUEST,
					PushMessageType.BUDDY_REQUEST_APPROVED, PushMessageType.TEST_DEVICE_TOKEN };
			int[] tabs = { 2, 2, 3, 3, 2 };
			for (int i = 0; i < types.length; i++) {
				GLSurfaceScreenshotHandler.setPendingData(RuntimeEnvironment.getApplication(), types[i].name());
				NextpeerActivity.launchPushMessageScreen(RuntimeEnvironment.getApplication());
				NextpeerActivity opened = run.waitFor(NextpeerActivity.class);
				GameRun.idle(200);
				// The type name is the assertion message, so a failure names the message type that
				// opened the wrong tab.
				assertEquals(types[i].name(), tabs[i], ((ViewPager) opened.findViewById(R.id.np__view_pager)).getCurrentItem());
				// The activity is finished before the next type is tried.
				opened.finish();
			}
		} finally {
			run.stop();
		}
	}
}
