/*
 * Shows the signed-in user's own profile. Details come from UserManager settings at construction,
 * the header gains an edit button and an id line, the action bar gains a post button, and the
 * stream below is MyStream.liveObservers. Editing, whether started from the edit button or a
 * picture tap, needs a valid session and otherwise goes through sign-up first. A saved edit comes
 * back through setDetails, which redraws the header through the showDetails override.
 */
package com.pelverix.android.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.feed.FeedStream;
import com.pelverix.android.feed.MyStream;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;
import com.pelverix.android.ui.common.ConfirmResults;
import com.pelverix.android.ui.registration.RegistrationLauncher;
import com.pelverix.android.ui.stream.GamestreamPostDialog;

public final class ProfileDialog extends BaseProfileDialog {

    private ImageButton editButton;
    private ImageButton postButton;
    private TextView idText;
    private View separator2;

    @Override
    protected String getScreenName() {
        return "MyProfile";
    }

    public ProfileDialog() {
        // Reads the current user's details, so UserManager and its settings must exist when this
        // dialog is constructed.
        super(UserManager.getInstance().getSettings().userDetails);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base inflates the layouts, finds its views and sets profileView, and the lookups
        // below depend on that.
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // The picture's right-hand button becomes the edit button.
        editButton = (ImageButton) profileView.findViewById(R.id.np__user_profile_picture_right_button);
        editButton.setImageResource(R.drawable.np__ic_user_profile_edit);
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Analytics.logEvent("NPA_PROFILE_EDIT_PROFILE_PRESSED");
                ProfileDialog.this.showEditOrLogin();
            }

        });

        // Found in the view the base returned rather than in the header, since it sits in the
        // action bar.
        postButton = (ImageButton) view.findViewById(R.id.np__dialog_action_bar_right_button);
        postButton.setVisibility(View.VISIBLE);
        postButton.setImageResource(R.drawable.np__ic_gamestream_action_bar_post);
        postButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Analytics.logEvent("NPA_PROFILE_POST_PRESSED");

                final GamestreamPostDialog dialog = new GamestreamPostDialog();
                ProfileDialog.this.openChildDialog(dialog, "GamestreamPost");
            }
        });

        idText = (TextView) profileView.findViewById(R.id.np__user_profile_details_id);
        separator2 = profileView.findViewById(R.id.np__user_profile_details_second_separator);

        // Details are drawn only here, after idText and separator2 are found, because the override
        // uses them; the base onCreateView never calls showDetails.
        showDetails(getDetails());

        return view;
    }

    @Override
    protected void showDetails(UserSettings.UserDetails details) {
        super.showDetails(details);

        // With a search code, the id label's placeholder is replaced by that code and the line and
        // its separator appear; without one, both are hidden.
        if (details.searchCode != null) {
            String idLabel = StringLookup.getFormatted(R.string.np__string_service_profile_label_nextpeer_id_key);
            idLabel = StringLookup.replacePlaceholder(idLabel, StringLookup.NetworkName.NEXTPEER_ID, details.searchCode);
            idText.setText(idLabel);
            idText.setVisibility(View.VISIBLE);
            separator2.setVisibility(View.VISIBLE);
        } else {
            idText.setVisibility(View.GONE);
            separator2.setVisibility(View.GONE);
        }
    }

    @Override
    protected FeedStream createDataSource() {
        // Supplies the user's own stream as the list's data.
        return MyStream.liveObservers();
    }

    protected void openEditProfile() {
        EditUserProfileFragment f = new EditUserProfileFragment();
        f.setProfileSavedListener(new EditUserProfileFragment.OnProfileSavedListener() {

            @Override
            public void onProfileSaved(UserSettings.UserDetails response) {
                // The saved details replace the current ones and redraw the header.
                ProfileDialog.this.setDetails(response);
            }
        });

        openChildDialog(f, "EditUserProfile");
    }

    @Override
    protected String getProfileTitle() {
        return StringLookup.getFormatted(R.string.np__string_service_profile_title_mine_key);
    }

    @Override
    protected String getBuddiesLabel() {
        return StringLookup.getFormatted(R.string.np__string_service_profile_button_buddies_key);
    }

    @Override
    protected int getBuddyCount() {
        // Zero stops the base buddies button from opening the buddies list.
        return getDetails().buddiesCount;
    }

    @Override
    protected String getGamesLabel() {
        return StringLookup.getFormatted(R.string.np__string_service_profile_button_games_key);
    }

    @Override
    protected String getStreamTitle() {
        return StringLookup.getFormatted(R.string.np__string_service_profile_label_my_stream_key);
    }

    @Override
    protected void onPictureClicked() {
        // A picture tap takes the same edit-or-sign-up path as the edit button.
        showEditOrLogin();
    }

    @Override
    protected String getDisplayEvent() {
        return "NPA_PROFILE_DISPLAYED";
    }

    @Override
    protected String getCancelEvent() {
        return "NPA_PROFILE_CANCELLED";
    }

    @Override
    protected void onBuddiesPressed() {
        Analytics.logEvent("NPA_PROFILE_BUDDIES_PRESSED");
    }

    @Override
    protected void onGamesPressed() {
        Analytics.logEvent("NPA_PROFILE_GAMES_PRESSED");
    }

    @Override
    protected String getImageEvent() {
        return "NPA_PROFILE_PROFILE_IMAGE_TAPPED";
    }

    private void showEditOrLogin() {
        // With a valid session the editor opens at once; otherwise sign-up opens first, with the
        // edit-profile origin.
        boolean isLoggedIn = Backend.getInstance().getFacade().isSessionValid();
        if (isLoggedIn) {
            openEditProfile();
        } else {
            RegistrationLauncher.openSignUp(RegistrationLauncher.Origin.EDIT_PROFILE, ProfileDialog.this, new RegistrationLauncher.ResultCallback() {

                @Override
                public void onResult(int confirmResult) {
                    // Any result other than confirmed leaves the profile as it is.
                    if (confirmResult == ConfirmResults.CONFIRMED) {
                        openEditProfile();
                    }
                }
            });
        }
    }

    @Override
    protected String getGamesTitle() {
        return StringLookup.getFormatted(R.string.np__string_service_games_title_label_key);
    }

    @Override
    protected UserGamesDialog createGamesDialog() {
        // Returns a new MyGamesDialog for each games tap; the base then fills it with setParams.
        return new MyGamesDialog();
    }

}
