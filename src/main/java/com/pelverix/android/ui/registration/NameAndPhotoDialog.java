/*
 * Dialog shown during sign-up that lets the user set a display name and a profile picture, then
 * sends both to UserManager.updateProfile. The name comes from the text field, or else from a
 * default cut from the text before "@" in the constructor argument. applyName checks the name and
 * writes it into the UserDetails taken from the user settings. The picture comes from an
 * AvatarPicker that is built lazily when the photo's context menu opens; its callbacks leave at
 * most one of photoFile and selectedSource set. If the default name passes the length check, the
 * profile is updated once when the view is created, and again when Done is pressed.
 */
package com.pelverix.android.ui.registration;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.open.ui.NPEditText;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserManager.ProfileCallback;
import com.pelverix.android.session2.UserSettings.AvatarSettings;
import com.pelverix.android.session2.UserSettings.UserDetails;
import com.pelverix.android.ui.avatar.AvatarPicker;
import com.pelverix.android.ui.avatar.AvatarPicker.ImageSource;
import com.pelverix.android.ui.common.BaseDialogFragment;
import com.pelverix.android.ui.common.UserInfoHelper;

import java.io.File;

/**
 * Collects the user's name and profile photo and updates the user's profile.
 */
public final class NameAndPhotoDialog extends BaseDialogFragment {

    /**
     * Splits the email-like default name; only the text before its first occurrence is kept.
     */
    private static final CharSequence SEPARATOR = "@"; 
    
    /**
     * Null unless the constructor argument contained the separator. Used as the field hint and as
     * the fallback name.
     */
    private String defaultName;
    private TextView titleView;
    private NPEditText nameField;
    /**
     * Local image chosen in the picker. It is cleared when a hosted avatar is chosen instead, so
     * updateProfile receives at most one picture source.
     */
    private File photoFile;
    private Button doneButton;
    private NPCircularImageView photoView;
    private ImageButton cancelButton;
    /**
     * Hosted avatar chosen in the picker; cleared when a local image is chosen.
     */
    private AvatarChoice selectedSource;
    
    public NameAndPhotoDialog() {
        this(null);
    }
    
    public NameAndPhotoDialog(String defaultName) {
        super();
        /*
         * Default emails have this format: DisplayName@domain.suffix
         * We want to extract the entire full DisplayName when converting 
         * into the user's display name.  
         */
        if (defaultName != null && defaultName.contains(SEPARATOR)) {
            this.defaultName = defaultName.substring(0, defaultName.indexOf(SEPARATOR.toString()));
        }
    }
    
    @Override
    protected String getScreenName() {
        return "NameAndPhoto";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The settings object is read once and captured by the Done listener. The name that
        // applyName writes therefore travels in the same UserDetails that updateProfile receives.
        final UserDetails userDetails = UserManager.getInstance().getSettings().userDetails;
        final View root = inflater.inflate(R.layout.np__dialog_registration_name_and_photo, container, false);
        
        titleView = (TextView) root.findViewById(R.id.np__credentials_email_form_title);
        titleView.setText(StringLookup.getFormatted(R.string.np__string_service_signup_profile_description_key));
        
        nameField = (NPEditText) root.findViewById(R.id.np__credentials_email_form_email_text_box);
        nameField.setHint(defaultName);
        // The maximum length comes from an integer resource. The filter stops typing past that
        // length instead of reporting an error.
        nameField.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(
                getResources().getInteger(R.integer.np__user_profile_edit_name_max_length))
        });
        
        doneButton = (Button) root.findViewById(R.id.np__credentials_email_form_action_button);
        doneButton.setText(StringLookup.getFormatted(R.string.np__string_service_signup_profile_button_done_key));
        doneButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Analytics.logEvent("NPA_REPORT_NAME_AND_PHOTO_DONE_PRESSED");
                
                // When the check fails, applyName has already shown a message, so nothing is sent
                // and no progress indicator appears.
                if (!applyName(userDetails)) {
                    return;
                }
                
                // Kept so the anonymous callback can reach the dialog's progress and dismiss
                // methods.
                final NameAndPhotoDialog dialog = NameAndPhotoDialog.this;
                showProgress(R.string.np__string_service_signup_status_updating_user_label_key);
                
                // Progress is hidden in both outcomes. On success the dialog closes; on error it
                // stays open with a message so the user can retry.
                UserManager.getInstance().updateProfile(userDetails, photoFile, selectedSource, new ProfileCallback() {
                    
                    @Override
                    public void onProfileLoaded(UserDetails userDetails) {
                        dialog.hideProgress();
                        dialog.dismissDialog();
                    }
                    
                    @Override
                    public void onProfileError() {
                        dialog.hideProgress();
                        dialog.showOkMessage(R.string.np__string_service_signup_status_updating_user_failed_label_key);
                    }
                });
            }
        });

        photoView = (NPCircularImageView) root.findViewById(R.id.np__credentials_email_form_profile_picture);
        photoView.setVisibility(View.VISIBLE);
        photoView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The view is registered right before the menu opens, so the menu contents come
                // from onCreateContextMenu below.
                registerForContextMenu(v);
                getActivity().openContextMenu(v);
            }
        });
        
        cancelButton = (ImageButton) root.findViewById(R.id.np__credentials_signup_profile_cancel_button);
        cancelButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Analytics.logEvent("NPA_REPORT_NAME_AND_PHOTO_CHANGE_PHOTO_CANCELLED");
                dismissDialog();
            }
        });
        
        focusAndShowKeyboard(nameField);
        // The default name is sent at once, so a user who skips this step keeps it. The field is
        // still empty here, so the default name is what applyName takes.
        if (UserInfoHelper.hasMinimumLength(defaultName)) {
            applyName(userDetails);
            // No callback is passed, so this early update shows no progress and no error in the
            // dialog.
            UserManager.getInstance().updateProfile(userDetails, photoFile, selectedSource, null);
        }
        
        return super.onCreateView(inflater, (ViewGroup) root, savedInstanceState);
    }

    /**
     * Built on the first context menu and reused afterwards, so later menus skip construction and
     * its analytics event.
     */
    private AvatarPicker<NameAndPhotoDialog> photoPicker = null;
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
       super.onCreateContextMenu(menu, v, menuInfo);

       NameAndPhotoDialog dialog = this;
       if (photoPicker == null) {
           Analytics.logEvent("NPA_REPORT_NAME_AND_PHOTO_CHANGE_PHOTO");
           final AvatarSettings avatarSettings = UserManager.getInstance().getSettings().avatar;
           dialog.photoPicker = new AvatarPicker<NameAndPhotoDialog>(dialog, avatarSettings, new AvatarPicker.PickerListener() {
               
               @Override
               public void onImageReady(File photoFile, Bitmap bitmap, ImageSource sourceType) {
                   Analytics.logEvent("NPA_REPORT_NAME_AND_PHOTO_CHANGE_PHOTO_UPLOAD_IMAGE", "sourceType", sourceType.toString());
                   
                   photoView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                   NameAndPhotoDialog.this.photoFile = photoFile;
                   // A local image replaces any hosted avatar chosen earlier.
                   selectedSource = null;
               }
               
               @Override
               public void onImageCropped(AvatarChoice selectedChoice) {
                   Analytics.logEvent("NPA_REPORT_NAME_AND_PHOTO_CHANGE_PHOTO_SET_AVATAR");
                   
                   ImageLoader.getInstance().load(selectedChoice.getImageUrl(), photoView, ImageLoader.ScaleMode.NONE);
                   selectedSource = selectedChoice;
                   // The avatar is loaded from its URL into the photo view and replaces any local
                   // image chosen earlier.
                   photoFile = null;
               }
               
               @Override
               public void onCancel() {
               }
           });
       }
       // Runs on every menu opening, so the picker fills each new menu with its choices.
       dialog.photoPicker.populateContextMenu(menu);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        Analytics.logEvent("NPA_REPORT_NAME_AND_PHOTO_DISPLAYED");
    }
    
   

    /**
     * Text that is empty or only whitespace falls back to defaultName. If the length check fails,
     * a message is shown, userDetails.name keeps its previous value and false is returned.
     */
    private boolean applyName(UserDetails userDetails) {
        // The typed text is trimmed, so a name made only of spaces counts as empty.
        String name = nameField.getText().toString().trim();
        if(TextUtils.isEmpty(name)) {
            name = defaultName;
        }
        if(!UserInfoHelper.hasMinimumLength(name)) {
            showOkMessage(R.string.np__string_service_signup_error_name_is_too_long_key);
            return false;
        }
        // The name is written only after the check passes, into the object the caller then sends
        // to updateProfile.
        userDetails.name = name;
        return true;
    }

}
