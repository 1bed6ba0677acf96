/*
 * Walks through the More tab's entries. About turns on developer mode after five taps on its
 * version label, privacy opens the policy web page, feedback starts a mail intent carrying the
 * user id, and messages only shows a toast. Dialogs are opened and closed with AccountTest's
 * click, shown and gone helpers. The About check also confirms that the dashboard background keeps
 * its bounds after the dialog draws.
 */
package com.pelverix.android;

import static com.pelverix.android.AccountTest.click;
import static com.pelverix.android.AccountTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import com.pelverix.android.session.Backend;
import com.pelverix.android.ui.menu.AboutDialog;
import com.pelverix.android.ui.menu.MoreFragment;
import com.pelverix.android.ui.menu.PrivacyPolicyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	@Test
	public void moreTabOpensAboutPrivacyAndFeedback() throws Exception {
		GameRun run = GameRun.start();
		try {
			NextpeerActivity dashboard = run.launch();
			TablerRun.tab(dashboard, 4);
			View more = TablerRun.find(dashboard, MoreFragment.class).getView();

			click(more, R.id.np__more_list_item_about);
			View about = shown(dashboard, AboutDialog.class);
			// the dialog sizes its own copy of the background as it draws, the dashboard's keeps its size
			View background = dashboard.findViewById(R.id.np__app_background_view);
			// Both views draw on a 480 by 800 bitmap so the dialog sizes its own copy of the
			// background. The bounds check after closing shows the dashboard's drawable was not
			// resized along with it.
			Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
			background.draw(canvas);
			about.draw(canvas);
			// Five taps on the version label are expected to turn developer mode on and show a
			// toast.
			for (int i = 0; i < 5; i++) {
				about.findViewById(R.id.np__about_version).performClick();
			}
			assertEquals("Developer mode is on!", ShadowToast.getTextOfLatestToast());
			click(about, R.id.np__dialog_action_bar_back_button);
			assertTrue(GameRun.until(AccountTest.gone(dashboard, AboutDialog.class)));
			assertEquals(new Rect(0, 0, background.getWidth(), background.getHeight()), background.getBackground().getBounds());

			click(more, R.id.np__more_list_item_privacy);
			View privacy = shown(dashboard, PrivacyPolicyDialog.class);
			WebView page = (WebView) privacy.findViewById(R.id.np__privacy_web_view_content);
			// The shadow records the last URL loaded, which the dialog set when it opened.
			assertEquals("https://www.privacy-policy.example/legal/privacy/", Shadows.shadowOf(page).getLastLoadedUrl());
			click(privacy, R.id.np__privacy_web_view_back_button);
			assertTrue(GameRun.until(AccountTest.gone(dashboard, PrivacyPolicyDialog.class)));

			click(more, R.id.np__more_list_item_send_feedback);
			// Feedback starts a SENDTO intent to the feedback address, and its body includes the
			// session's user id.
			Intent mail = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_SENDTO, mail.getAction());
			assertEquals("mailto:feedback@mail.example", mail.getDataString());
			assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Here is my User Id: " + Backend.getInstance().getFacade().getSession().getUserId()));

			click(more, R.id.np__more_list_item_messages);
			// The messages entry opens nothing and only shows this toast.
			assertEquals("Coming soon!", ShadowToast.getTextOfLatestToast());
		} finally {
			run.stop();
		}
	}
}
