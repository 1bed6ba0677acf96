/*
 * Edits the signed-in user's profile through the editor, covering name, motto, country and city
 * lookups, gender, birthday and avatar. It then checks that both the profile screen and the
 * server's stored user details carry the changes. Country and city fields are autocomplete views
 * whose adapters fill asynchronously, so each step polls with GameRun.until before reading or
 * choosing an entry. The last part waits until the profile's games button gets a click listener
 * and opens the games dialog.
 */
package com.pelverix.android;

import static com.pelverix.android.AccountTest.click;
import static com.pelverix.android.AccountTest.shown;
import static com.pelverix.android.AccountTest.text;
import static com.pelverix.android.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.pelverix.android.open.ui.datetimepicker.date.DatePickerDialog;
import com.pelverix.android.strings.Country;
import com.pelverix.android.ui.avatar.AvatarDialog;
import com.pelverix.android.ui.menu.MoreFragment;
import com.pelverix.android.ui.profile.EditUserProfileFragment;
import com.pelverix.android.ui.profile.MyGamesDialog;
import com.pelverix.android.ui.profile.ProfileDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	@Test
	public void myProfileIsEditedAndTheChangeShows() throws Exception {
		final GameServer server = new GameServer(8765);
		final String me = server.addUser("Me", "me@example.org", "secret");
		GameRun run = GameRun.start(server);
		try {
			StreamTest.signIn(run, "me@example.org");
			final NextpeerActivity dashboard = run.launch();
			TablerRun.tab(dashboard, 4);
			click(TablerRun.find(dashboard, MoreFragment.class).getView(), R.id.np__more_list_item_profile);
			final View profile = shown(dashboard, ProfileDialog.class);
			assertEquals("Me", text(profile, R.id.np__user_profile_name));

			click(profile, R.id.np__user_profile_picture_right_button);
			final View edit = shown(dashboard, EditUserProfileFragment.class);
			type(edit, R.id.np__user_profile_edit_username, "Mia");
			type(edit, R.id.np__user_profile_edit_motto, "Fast and kind");
			// country from its list, then the city lookup offers that country's cities
			final AutoCompleteTextView country = (AutoCompleteTextView) edit.findViewById(R.id.np__user_profile_edit_country);
			// Typing Fra must narrow the country adapter to exactly one entry whose value is
			// France.
			country.setText("Fra");
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					return country.getAdapter().getCount() == 1 && "France".equals(((Country) country.getAdapter().getItem(0)).getValue());
				}
			}));
			// The item click listener is invoked directly with a ListView wrapping the country
			// adapter, selecting position 0 without a drop-down on screen.
			ListView list = new ListView(dashboard);
			list.setAdapter(country.getAdapter());
			country.getOnItemClickListener().onItemClick(list, null, 0, 0);
			final AutoCompleteTextView city = (AutoCompleteTextView) edit.findViewById(R.id.np__user_profile_edit_city);
			// Two letters are enough to trigger the server's city lookup, seen as a request on
			// misc/get-city.
			city.setText("Pa");
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					return server.getPaths().contains("misc/get-city");
				}
			}));
			// the next letter filters the drop-down, which then holds what the lookup brought
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					// While the adapter is still empty, typing one more letter refilters it. Each
					// poll retries this until Paris is the single entry.
					if (city.getAdapter().getCount() == 0) {
						city.setText("Par");
					}
					return city.getAdapter().getCount() == 1 && "Paris".equals(city.getAdapter().getItem(0));
				}
			}));
			city.setText("Paris");
			((Spinner) edit.findViewById(R.id.np__user_profile_edit_gender)).setSelection(2);
			click(edit, R.id.np__user_profile_edit_birthday);
			GameRun.idle(200);
			EditUserProfileFragment editor = TablerRun.find(dashboard, EditUserProfileFragment.class);
			AlertDialog picker = (AlertDialog) StreamTest.find(editor.getChildFragmentManager(), DatePickerDialog.class).getDialog();
			((android.app.DatePickerDialog) picker).updateDate(1990, 4, 17);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			GameRun.idle(200);
			assertEquals("1990-05-17", text(edit, R.id.np__user_profile_edit_birthday));
			// an avatar from the list
			click(edit, R.id.np__user_profile_edit_picture);
			View avatars = shown(dashboard, AvatarDialog.class);
			final GridView grid = (GridView) avatars.findViewById(R.id.np__credentials_select_avatar_gridView);
			// The avatar grid loads asynchronously and is expected to hold four avatars.
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					return grid.getAdapter().getCount() == 4;
				}
			}));
			// The row view for grid position 1 is built from the adapter and its picture clicked,
			// which picks the avatar whose stored URL ends with avatar2.png.
			grid.getAdapter().getView(1, null, grid).findViewById(R.id.np__credentials_signup_select_avatar_picture).performClick();
			click(avatars, R.id.np__credentials_select_avatar_profile_done_button);
			GameRun.idle(200);

			click(edit, R.id.np__user_profile_edit_done_button);
			// Saving closes the editor, and only after that are the profile header and the server
			// checked.
			assertTrue(GameRun.until(AccountTest.gone(dashboard, EditUserProfileFragment.class)));
			assertEquals("Mia", text(profile, R.id.np__user_profile_name));
			assertEquals("Fast and kind", text(profile, R.id.np__user_profile_motto));
			JsonObject saved = server.userDetails(me);
			assertEquals("Mia", saved.get("name").getAsString());
			// Choosing France stores its country code FR.
			assertEquals("FR", saved.get("countryCode").getAsString());
			assertEquals("Paris", saved.get("city").getAsString());
			assertEquals(3, saved.get("gender").getAsInt());
			assertEquals("1990-05-17", saved.get("birthday").getAsString());
			assertTrue(saved.get("imageUrl").getAsString().endsWith("avatar2.png"));

			// my games, once the profile's games are loaded
			assertTrue(GameRun.until(new Callable<Boolean>() {
				public Boolean call() {
					return profile.findViewById(R.id.np__user_profile_games_button).hasOnClickListeners();
				}
			}));
			click(profile, R.id.np__user_profile_games_button);
			shown(dashboard, MyGamesDialog.class);
		} finally {
			run.stop();
		}
	}
}
