/*
 * Checks that a profile picture picked from a gallery is cropped, saved to the cache and uploaded,
 * and that the server then serves the same bytes. The test registers a gallery app and read
 * permission for the game, walks from the More tab to the profile editor, and answers the pick
 * intent with a generated PNG. It then confirms the crop dialog and waits for a non-empty cache
 * file starting with npa. After Done it waits for the server's imageUrl to change, downloads it,
 * and compares it byte for byte with that file.
 */
package com.pelverix.android;

import static com.pelverix.android.AccountTest.click;
import static com.pelverix.android.AccountTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelverix.android.open.ui.crop.NPDialogFragmentCropImage;
import com.pelverix.android.ui.menu.MoreFragment;
import com.pelverix.android.ui.profile.EditUserProfileFragment;
import com.pelverix.android.ui.profile.ProfileDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoTest {
	@Test
	public void aPhotoFromTheGalleryIsCroppedAndUploaded() throws Exception {
		final GameServer server = new GameServer(8765);
		final String me = server.addUser("Meg", "me@example.org", "secret");
		// the device has a gallery the game may read
		android.content.pm.PackageInfo game = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				RuntimeEnvironment.getApplication().getPackageName());
		// The package's requested permissions are copied into a list, extended with
		// READ_EXTERNAL_STORAGE and written back, so the game sees the permission as declared.
		java.util.List<String> permissions = new java.util.ArrayList<String>(java.util.Arrays.asList(game.requestedPermissions));
		permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		game.requestedPermissions = permissions.toArray(new String[0]);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"), InviteTest.app("com.gallery"));
		GameRun run = GameRun.start(server);
		try {
			StreamTest.signIn(run, "me@example.org");
			final NextpeerActivity dashboard = run.launch();
			TablerRun.tab(dashboard, 4);
			click(TablerRun.find(dashboard, MoreFragment.class).getView(), R.id.np__more_list_item_profile);
			click(shown(dashboard, ProfileDialog.class), R.id.np__user_profile_picture_right_button);
			View edit = shown(dashboard, EditUserProfileFragment.class);

			// with no camera the picture offers select photo, then select avatar; the gallery hands back a picture
			click(edit, R.id.np__user_profile_edit_picture);
			GameRun.idle(200);
			Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			GameRun.idle(200);
			// The pick intent the game started for a result is captured, so its result can be
			// delivered back to it.
			Intent pick = Shadows.shadowOf(dashboard).getNextStartedActivityForResult().intent;
			// A 64 by 64 ARGB image is compressed to PNG in the cache directory and returned as a
			// file URI, giving the crop step real image data.
			File picture = new File(dashboard.getCacheDir(), "picked.png");
			FileOutputStream out = new FileOutputStream(picture);
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			Shadows.shadowOf(dashboard).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
			final EditUserProfileFragment editor = TablerRun.find(dashboard, EditUserProfileFragment.class);
			// The crop dialog is a child fragment of the editor and appears asynchronously after
			// the result arrives.
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					return StreamTest.find(editor.getChildFragmentManager(), NPDialogFragmentCropImage.class) != null;
				}
			}));
			DialogFragment crop = StreamTest.find(editor.getChildFragmentManager(), NPDialogFragmentCropImage.class);
			// The crop dialog's root holds its buttons in its second child, and the second of
			// those buttons is clicked.
			ViewGroup buttons = (ViewGroup) ((ViewGroup) crop.getView()).getChildAt(1);
			((Button) buttons.getChildAt(1)).performClick();
			// the crop is saved in the background, then handed to the editor
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					// The loop succeeds as soon as any cache file named with the npa prefix has
					// content, which marks the crop as written.
					for (File saved : dashboard.getCacheDir().listFiles()) {
						if (saved.getName().startsWith("npa") && saved.length() > 0) {
							return true;
						}
					}
					return false;
				}
			}));
			GameRun.idle(200);

			click(edit, R.id.np__user_profile_edit_done_button);
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					// The stored imageUrl is serialized and searched for the path /images/avatar-
					// followed by this user's id and a dash.
					return server.userDetails(me).get("imageUrl").toString().contains("/images/avatar-" + me + "-");
				}
			}));
			// the address serves the bytes of the uploaded crop
			File sent = null;
			for (File saved : dashboard.getCacheDir().listFiles()) {
				// Keeps the last npa file in listing order as the one uploaded.
				sent = saved.getName().startsWith("npa") ? saved : sent;
			}
			java.io.InputStream in = new java.net.URL(server.userDetails(me).get("imageUrl").getAsString()).openStream();
			java.io.ByteArrayOutputStream served = new java.io.ByteArrayOutputStream();
			// The served image is read one byte at a time until read returns -1.
			for (int b; (b = in.read()) >= 0;) {
				served.write(b);
			}
			assertArrayEquals(java.nio.file.Files.readAllBytes(sent.toPath()), served.toByteArray());
		} finally {
			run.stop();
		}
	}
}
