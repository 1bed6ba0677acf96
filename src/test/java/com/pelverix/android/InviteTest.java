/*
 * Checks the invite-friends screen on a device given a mail app, a messages app and WhatsApp
 * through Robolectric's package manager. The buttons listed depend on those apps. Each press is
 * expected to start a chooser that wraps a share intent carrying the same invitation text, and the
 * Copy row puts that text on the clipboard. ShareManager's invite share does the same but without
 * a subject. The helpers app, press and chosen build resolve entries and unwrap the chooser
 * intent.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.ui.buddies.BuddiesFragment;
import com.pelverix.android.ui.invite.InviteFriendsFragment;
import com.pelverix.android.ui.invite.ShareManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {
	@Test
	public void eachInviteActionHandsOnTheInvitation() throws Exception {
		// this device has a mail app, a messages app and WhatsApp
		ShadowPackageManager packages = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// WhatsApp only needs to be installed, while mail and messages are found by intent
		// resolution and so get ResolveInfo entries instead.
		PackageInfo whatsApp = new PackageInfo();
		whatsApp.packageName = "com.whatsapp";
		packages.installPackage(whatsApp);
		packages.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), app("com.mail"));
		packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms"), app("com.messages"));
		GameRun run = GameRun.start();
		try {
			NextpeerActivity dashboard = run.launch();
			TablerRun.tab(dashboard, 3);
			TablerRun.find(dashboard, BuddiesFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.np__buddies_action_bar_invite_friends_button));
			View invite = AccountTest.shown(dashboard, InviteFriendsFragment.class);
			ListView buttons = (ListView) invite.findViewById(R.id.np__invite_friends_buttons_list);
			List<String> labels = new ArrayList<String>();
			for (int i = 0; i < buttons.getCount(); i++) {
				labels.add(((TextView) BuddiesTest.row(buttons, i)).getText().toString());
			}
			// The order is WhatsApp, Email, Messages, Copy, and the indices pressed below rely on
			// it.
			assertEquals("[WhatsApp, Email, Messages, Copy]", labels.toString());
			// Every action below is expected to carry exactly this text.
			String text = "Play Example Game with me! market://details?id=com.pelverix.example";

			Intent whatsAppShare = press(buttons, 0);
			assertEquals("com.whatsapp", whatsAppShare.getPackage());
			assertEquals(text, whatsAppShare.getStringExtra(Intent.EXTRA_TEXT));
			Intent mail = press(buttons, 1);
			assertEquals("message/rfc822", mail.getType());
			assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
			// The messages intent carries the text in the sms_body extra rather than in
			// EXTRA_TEXT.
			assertEquals(text, press(buttons, 2).getStringExtra("sms_body"));
			// Copy starts no activity, so it is clicked directly instead of through press.
			BuddiesTest.row(buttons, 3).performClick();
			ClipboardManager clipboard = (ClipboardManager) dashboard.getSystemService(Context.CLIPBOARD_SERVICE);
			assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

			// the share API's invitation carries no subject
			ShareManager.getInstance().share(null, ShareManager.ShareKind.INVITE);
			Intent shared = chosen();
			assertEquals(text, shared.getStringExtra(Intent.EXTRA_TEXT));
			assertNull(shared.getStringExtra(Intent.EXTRA_SUBJECT));
		} finally {
			run.stop();
		}
	}

	/**
	 * Builds a resolve entry whose activity name is the package name plus ".Share", which is what
	 * the package manager returns for the matching intent.
	 */
	static ResolveInfo app(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Share";
		return info;
	}

	/** Presses the button and returns the intent the chooser was started with. */
	static Intent press(ListView buttons, int index) {
		// Each press first moves the system clock forward one second, so consecutive presses are
		// spaced apart in time.
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
		BuddiesTest.row(buttons, index).performClick();
		return chosen();
	}

	/**
	 * Takes the next started activity, which must be a chooser with FLAG_ACTIVITY_NEW_TASK set,
	 * and returns the share intent wrapped in its EXTRA_INTENT. If nothing was started, chooser is
	 * null and the next line throws.
	 */
	static Intent chosen() {
		Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}
}
