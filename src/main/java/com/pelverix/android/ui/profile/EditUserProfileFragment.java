/*
 * Builds and runs the profile editor dialog. onCreateView fills every field from the user details
 * held in UserManager settings, and wires listeners that log analytics events and keep
 * selectedCountry, the city list and the chosen image or avatar current. hasUnsavedChanges
 * compares the widgets with that same details object. acceptChanges leads, possibly through a
 * confirmation, to saveProfile, which writes the widget values into that object and sends it, with
 * any chosen image file or avatar, to UserManager. Helper classes in the package read and write
 * the package-private fields, so those fields are shared state.
 */
package com.pelverix.android.ui.profile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.ui.avatar.AvatarPicker;
import com.pelverix.android.ui.registration.AvatarChoice;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.common.text.DateFormatter;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.strings.Country;
import com.pelverix.android.strings.StringService;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.open.ui.NPEditText;
import com.pelverix.android.open.ui.datetimepicker.date.DatePickerDialog;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;
import com.pelverix.android.ui.common.BaseDialogFragment;
import com.pelverix.android.ui.common.UiHelper;
import com.pelverix.android.ui.common.UserInfoHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Dialog fragment for editing the user's profile.
 */
public final class EditUserProfileFragment extends BaseDialogFragment {
	private TextView descriptionView;
	private NPCircularImageView avatarView;
	private NPEditText usernameEdit;
	/**
	 * Each of these tracked flags is set true when its field gains focus and cleared after the
	 * first edit logs a filled event, so at most one filled event is sent per focus.
	 */
	private boolean usernameTracked = true;
	private NPEditText mottoEdit;
	private boolean mottoTracked = true;
	private boolean countryTracked = true;
	private AutoCompleteTextView cityView;
	boolean cityTracked = true;
	Spinner genderSpinner;
	/**
	 * Works the other way round: a touch logs the focus event and sets it, and the selection
	 * listener added by GenderSpinnerSetup clears it.
	 */
	boolean genderTracked = false;
	private Button birthdayButton;
	private TextView titleView;
	private ImageButton doneButton;
	private ImageButton backButton;
	private MappedArrayAdapter<Country> countryAdapter = null;
	/**
	 * Filled by CityTextWatcher and cleared when a country is picked.
	 */
	MappedArrayAdapter<String> cityAdapter = null;
	private AutoCompleteTextView countryView;
	/**
	 * Null while no country is chosen or after the country text is emptied; saveProfile then
	 * stores "??" as the country code.
	 */
	Country selectedCountry = null;
	/**
	 * The same details object held by UserManager settings, assigned here without copying;
	 * saveProfile writes straight into it.
	 */
	UserSettings.UserDetails profile;
	private AvatarChoice selectedAvatar = null;
	private OnProfileSavedListener profileSavedListener;
	private File selectedImageFile;
	/**
	 * Created on the first context menu; once non-null, hasUnsavedChanges reports a change even if
	 * no image was picked.
	 */
	private AvatarPicker<EditUserProfileFragment> avatarPicker = null;

	/**
	 * Listener for listening to an event where a user profile was saved.
	 */
	public static interface OnProfileSavedListener {
		/**
		 * Called when the edit profile dialog was closed after saving the profile.
		 * @param updatedProfile The updated user profile object.
		 */
		public void onProfileSaved(UserSettings.UserDetails updatedProfile);
	}

	@Override
	protected final String getScreenName() {
		return "EditUserProfile";
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View dialogue = inflater.inflate(R.layout.np__dialog_user_profile_edit, container, false);
		
		// Setup title
		titleView = (TextView)dialogue.findViewById(R.id.np__user_profile_edit_action_bar_title);
		titleView.setText(StringLookup.getFormatted(R.string.np__string_service_profile_edit_title_key));

		// Setup description
		descriptionView = (TextView)dialogue.findViewById(R.id.np__user_profile_edit_description);
		descriptionView.setText(StringLookup.getFormatted(R.string.np__string_service_profile_edit_description_key));

		// Must come before the avatar and field setup below, which all read from profile.
		profile = UserManager.getInstance().getSettings().userDetails;

		// Setup user avatar
		avatarView = (NPCircularImageView)dialogue.findViewById(R.id.np__user_profile_edit_picture);
		// With a valid session the current image is loaded and a white border is used; otherwise
		// only an orange border is set.
		if (Backend.getInstance().getFacade().isSessionValid()) {
			ImageLoader.getInstance().load(profile.imageUrl, avatarView, ImageLoader.ScaleMode.NONE);
			avatarView.setBorderColor(getResources().getColor(R.color.np__white));
		} else {
			avatarView.setBorderColor(getResources().getColor(R.color.np__palette_orange));
		}

		avatarView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Registering before opening lets onCreateContextMenu build the avatar picker's
				// menu for this view.
				registerForContextMenu(v);
				Activity activity = getActivity();
				if (activity != null) {
					// Display the context menu
					activity.openContextMenu(v);
				}
			}

		});
		
		// Setup Username
		usernameEdit = (NPEditText)dialogue.findViewById(R.id.np__user_profile_edit_username);
		UiHelper.setFocusableOnTouch(usernameEdit);
		// The text is set before the watcher is attached, so the initial fill does not log a
		// filled event.
		usernameEdit.setText(null);
		if (!TextUtils.isEmpty(profile.name)) {
			usernameEdit.setText(profile.name);			
		} else {
			usernameEdit.setHint(StringLookup.getFormatted(R.string.np__string_service_profile_edit_text_name_key));
		}
		usernameEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (usernameTracked) {
					Analytics.logEvent("NPA_EDIT_USER_PROFILE_FILLED_DISPLAY_NAME");
					usernameTracked = false;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		usernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Analytics.logEvent("NPA_EDIT_USER_PROFILE_FOCUS_ON_DISPLAY_NAME");
					usernameTracked = true;
				}
			}
		});

		// Setup Motto
		mottoEdit = (NPEditText)dialogue.findViewById(R.id.np__user_profile_edit_motto);
		mottoEdit.setText(null);
		String motto = profile.motto;
		if (TextUtils.isEmpty(motto)) {
			mottoEdit.setHint(StringLookup.getFormatted(R.string.np__string_service_profile_edit_title_key));
		} else {
			mottoEdit.setText(motto);
		}
		mottoEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mottoTracked) {
					Analytics.logEvent("NPA_EDIT_USER_PROFILE_FILLED_MOTTO");
					mottoTracked = false;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		UiHelper.setFocusableOnTouch(mottoEdit);
		mottoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Analytics.logEvent("NPA_EDIT_USER_PROFILE_FOCUS_ON_MOTTO");
					mottoTracked = true;
				}
			}
		});

		// Setup Country
		countryView = (AutoCompleteTextView) dialogue.findViewById(R.id.np__user_profile_edit_country);
		UiHelper.setFocusableOnTouch(countryView);
		// Create a simple dropdown-list adapter
		List<Country> countries = new ArrayList<Country>(StringService.getInstance().getEntries().values());
		countryAdapter = new MappedArrayAdapter<Country>(getActivity(),
				R.layout.np__layout_user_profile_country_raw, countries, new CountryItemProvider(this));
		countryView.setAdapter(countryAdapter);
		countryView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Analytics.logEvent("NPA_EDIT_USER_PROFILE_FOCUS_ON_COUNTRY");
					countryTracked = true;
				}
			}
		});
		
		countryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (countryTracked) {
					Analytics.logEvent("NPA_EDIT_USER_PROFILE_FILLED_COUNTRY");
					countryTracked = false;
				}
				// Besides the initial setup, picking from the list is the only way a country gets
				// set; typed text alone leaves selectedCountry unchanged unless it becomes empty.
				selectedCountry = (Country)parent.getItemAtPosition(position);
				if (null != cityAdapter) {
					// Drop the cities of the previously selected country
					cityAdapter.clear();
					// Clearing the city text also fires CityTextWatcher. If the old text had two
					// or more characters, the watcher bumps its counter, so pending replies for
					// the old country are ignored.
					cityView.setText(null);
				}
			}
		});
		
		countryView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Emptying the field drops the country, which also stops CityTextWatcher from
				// fetching.
				if (TextUtils.isEmpty(s)) {
					selectedCountry = null;
				}
			}
		});
		
		String countryCode = profile.countryCode;
		if (!TextUtils.isEmpty(countryCode)) {
			// Entries are keyed by country code; an unknown code shows no text and leaves
			// selectedCountry null.
			Country country = (Country)StringService.getInstance().getEntries().get(countryCode);
			countryView.setText(country == null ? null : country.getValue());
			selectedCountry = country;
		}
		String hint = StringLookup.getFormatted(R.string.np__string_service_profile_edit_text_county_key);
		countryView.setHint(hint);
		
		// Setup City
		cityView = (AutoCompleteTextView) dialogue.findViewById(R.id.np__user_profile_edit_city);
		UiHelper.setFocusableOnTouch(cityView);
		// Create a simple dropdown-list adapter for the cities
		cityAdapter = new MappedArrayAdapter<String>(getActivity(),
				R.layout.np__layout_user_profile_drop_down_raw, new ArrayList<String>(), null);
		cityView.setAdapter(cityAdapter);
		String city = profile.city;
		if (!TextUtils.isEmpty(city)) {
			cityView.setText(city);
		}

		hint = StringLookup.getFormatted(R.string.np__string_service_profile_edit_text_city_key);
		cityView.setHint(hint);

		cityView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Analytics.logEvent("NPA_EDIT_USER_PROFILE_FOCUS_ON_CITY");
					cityTracked = true;
				}
			}
		});
		
		// Attached after the stored city is written, so that text triggers neither a fetch nor a
		// filled event.
		cityView.addTextChangedListener(new CityTextWatcher(this));
		
		// Setup Gender
		setupGenderSpinner(dialogue);
		
		// Setup Birthday
		// The latest selectable year is 13 years back
		Calendar now = Calendar.getInstance();
		// Caps the picker at the current year minus 13. Dates later in that year can still be
		// picked, so onDateSet checks the exact age.
		final int latestYear = (int)(now.get(Calendar.YEAR) - 13.0);
		final DatePickerDialog datePicker = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear,
					int dayOfMonth) {
				Analytics.logEvent("NPA_EDIT_USER_PROFILE_FILLED_BIRTHDAY");
				// An under-age date only shows a message and leaves the button text unchanged;
				// saveProfile reads the birthday from that text.
				boolean underAge = isUnderAge(year, monthOfYear, dayOfMonth);
				if (underAge) {
					showOkMessage(R.string.np__string_service_profile_edit_birthday_under_age_label_key);
				} else {
					setBirthday(new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime());
				}
			}
		}, latestYear, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), false);
		
		birthdayButton = (Button)dialogue.findViewById(R.id.np__user_profile_edit_birthday);
		UiHelper.setFocusableOnTouch(birthdayButton);
		birthdayButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_EDIT_USER_PROFILE_FOCUS_ON_BIRTHDAY");
				// The range is reset on every open, keeping the picker's own minimum year and
				// ending at latestYear.
				datePicker.setYearRange(datePicker.getMinYear(), latestYear);
				datePicker.setCloseOnSingleTapDay(false);
				datePicker.show(getChildFragmentManager(), datePicker.getTag());
			}
		});
		// A null birthday leaves the hint. Otherwise the formatted date becomes the button text,
		// which hasUnsavedChanges and saveProfile later parse back.
		setBirthday(profile.birthday);
		
		// Setup Done button
		{
			doneButton = (ImageButton)dialogue.findViewById(R.id.np__user_profile_edit_done_button);
			doneButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					acceptChanges();
				}

			});
		}
		// Setup back button
		{
			backButton = (ImageButton)dialogue.findViewById(R.id.np__user_profile_edit_back_button);
			backButton.setOnClickListener(new BackButtonListener(this));
		}

		return super.onCreateView(inflater, (ViewGroup) dialogue, savedInstanceState);
	}
	
	/**
	 * Saves the profile, asking for confirmation first when a linked external network would lose sync.
	 */
	void acceptChanges() {
		Analytics.logEvent("NPA_EDIT_USER_PROFILE_ACCEPT_CHANGES");
		
		// A non-null sync network name leads to a confirmation dialog, and only its OK listener
		// saves; without one the save starts at once.
		String networkName = UserManager.getInstance().getSettings().userDetails.getSyncNetworkName();
		if (networkName != null) {
			// The resource holds a key that StringService resolves to the message, and the network
			// name then fills its placeholder.
			String fullMessage = StringService.getInstance().getString(getResources().getString(R.string.np__string_service_profile_about_to_lose_sync_message));
			fullMessage = StringLookup.replacePlaceholder(fullMessage, StringLookup.NetworkName.EXTERNAL_NETWORK_NAME, networkName);
			// If we have network name, it means that the network is currently linked to the user account.
			showDialog(fullMessage, R.string.np__string_service_general_button_ok_key,
					R.string.np__string_service_general_button_cancel_key,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							saveProfile(profile);
						}
					});
		} else {
			saveProfile(profile);
		}
	}
	
	/**
	 * Used by BackButtonListener; forwards to the base dialog helper with 0 as the leading
	 * argument.
	 */
	void showChoiceDialog(int messageId, int positiveButtonId, int negativeButtonId,
			View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
		showDialogWithButtons(0, messageId, positiveButtonId, negativeButtonId, positiveListener, negativeListener);
	}
	
	/**
	 * Checks avatar, name, motto, country, city, birthday and gender in that order and returns
	 * true at the first difference. Text comparisons ignore case, so a change of letter case alone
	 * is not reported. With no country selected, a stored code counts as changed unless it is
	 * empty or "??". Any exception while reading the widgets is logged and the result is false.
	 */
	final boolean hasUnsavedChanges() {
		boolean ret = false;
		
		try {
			if (avatarPicker != null || selectedImageFile != null) {
				// avatar was set. 
				return true;
				
			} else if (!usernameEdit.getText().toString().equalsIgnoreCase(profile.name)) {
				// username changed.
				return true;
				
			} else if (!mottoEdit.getText().toString().equalsIgnoreCase(profile.motto)) {
				// motto changed.
				return true;
				
			} else if (selectedCountry == null
					? !TextUtils.isEmpty(profile.countryCode) && !"??".equals(profile.countryCode)
					: !selectedCountry.getKey().equalsIgnoreCase(profile.countryCode)) {
				// Country changed.
				return true;
				
			} else if (!cityView.getText().toString().equalsIgnoreCase(profile.city)) {
				// City changed.
				return true;
			}
			
			// Birthday changed
			Date birthday = DateFormatter.parse(birthdayButton.getText().toString());
			// The birthday is parsed from the button text; a change between set and unset counts
			// as a difference before any dates are compared.
			if ((birthday == null && profile.birthday != null)
				|| (profile.birthday == null && birthday != null)) {
				return true;
			}
				
			// profile.birthday is non-null here, since the mismatched null cases returned just
			// above.
			if (birthday != null && birthday.compareTo(profile.birthday) != 0) {
				return true;
			}
			
			// Gender changed
			String selectedGenderString = ((TextView)genderSpinner
                    .findViewById(R.id.np__user_profile_spinner_text))
                    .getText().toString();
			
			// Empty spinner text means the hint row is showing, which matches only a stored gender
			// that maps to UNKNOWN.
			if (TextUtils.isEmpty(selectedGenderString)) {
				// Check the original value of the gender.
				if (UserSettings.Gender.fromValue(profile.gender) != UserSettings.Gender.UNKNOWN) {
					return true;
				}
			} else {
				// Spinner position p maps to the Gender constant at ordinal p + 1, for example
				// position 0 to values()[1]; saveProfile uses the same mapping.
				UserSettings.Gender selectedGender = UserSettings.Gender.values()[genderSpinner.getSelectedItemPosition() + 1];
				if (selectedGender.compareTo(UserSettings.Gender.fromValue(profile.gender)) != 0) {
					return true;
				}
			}

		} catch (Exception e) {
			NPLog.e("Failed while extracing the form fields with exception: " + e);
		}
		
		return ret;
	}
	
	
	@Override
	public final void onResume() {
		super.onResume();
		
		// Logged on every resume, not only when the dialog first shows.
		Analytics.logEvent("NPA_EDIT_USER_PROFILE_DISPLAYED");
	}
	
	/**
	 * Builds a spinner whose last array entry is a hint. getCount hides that entry from the
	 * dropdown, yet setSelection can still point at it, so the closed spinner then shows the hint
	 * with empty text.
	 */
	private void setupGenderSpinner(View dialogue) {
		// Localize strings
		String[] strings = getResources().getStringArray(R.array.np__user_profile_edit_gender);
		for (int i = 0; i < strings.length; i++) {
			// Array entries are names that StringLookup resolves to localized text.
			strings[i] = StringLookup.getByName(strings[i]);
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(),
				R.layout.np__layout_user_profile_drop_down_raw, strings) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// First let the adapter create the default view...
                final View view = super.getView(position, convertView, parent);

                // Now customize the view to make it look like a hint
                final TextView textView = (TextView)view.findViewById(R.id.np__user_profile_spinner_text);
                // Position equals getCount() only for the hidden last entry, reached through
                // setSelection; its text is blanked and shown as a hint instead.
                if (position == getCount()) {
                    // Position the *end* of the adapter holds the hint text...
                	textView.setText("");
                    textView.setHint(getItem(getCount()));
                } else {
                	textView.setTextColor(getResources().getColor(R.color.np__palette_dark_blue));
                }
                
                return view;
			}
			
			// For example, an array of four entries gives three selectable rows.
			@Override
            public int getCount() {
                // Exclude the hint text
                return super.getCount() - 1;
            }
		};

		genderSpinner = (Spinner)dialogue.findViewById(R.id.np__user_profile_edit_gender);
		genderSpinner.setAdapter(adapter);
		genderSpinner.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!genderTracked) {
					Analytics.logEvent("NPA_EDIT_USER_PROFILE_FOCUS_ON_GENDER");
					genderTracked = true;
				}
				// Returning false lets the spinner handle the touch as usual.
				return false;
			}
		});
		
		// Setup a listener after the first onCreate, to prevent automatic analytics report
		genderSpinner.post(new GenderSpinnerSetup(this));
		
		
		// Set the selection to whatever previously set by the user
		UserSettings.Gender gender = UserSettings.Gender.fromValue(profile.gender);
		final String defaultText;
		String[] localizedValues = getActivity().getResources().getStringArray(R.array.np__user_profile_edit_gender);
		// Indexes 0 to 2 hold MALE, FEMALE and UNSPECIFIED, and index 3 is the hint entry used for
		// UNKNOWN or any other value.
		switch (gender) {
		case MALE:
			defaultText = StringLookup.getByName(localizedValues[0]);
			break;
		case FEMALE:
			defaultText = StringLookup.getByName(localizedValues[1]);
			break;
		case UNSPECIFIED:
			defaultText = StringLookup.getByName(localizedValues[2]);
			break;

		case UNKNOWN:
		default:
			// The label
			defaultText = StringLookup.getByName(localizedValues[3]);
			break;
		}

		// getPosition searches the full list, so UNKNOWN gives index 3, the hidden hint row.
		int pos = adapter.getPosition(defaultText);
		genderSpinner.setSelection(pos);
	}

	/**
	 * Age is approximated as whole days elapsed divided by 365.25. For example, 4748 days gives
	 * about 12.9993 years, which is under age, while 4749 days gives about 13.0021, which is not.
	 * monthOfYear is zero-based, as GregorianCalendar expects.
	 */
	protected static boolean isUnderAge(int year, int monthOfYear, int dayOfMonth) {
		Calendar now = Calendar.getInstance();
		Date date = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
		// Milliseconds from midnight of that date, in the default time zone, to now; toDays then
		// truncates to whole days.
		long branch = now.getTimeInMillis() - date.getTime();
		long daysBetween = TimeUnit.MILLISECONDS.toDays(branch);
		double yearsBetween = daysBetween / 365.25d;
		if (yearsBetween < 13.0) {
			return true;
		}
		return false;
	}
	
	private void setBirthday(Date birthday) {
		if (birthday == null) {
			String hint = StringLookup.getFormatted(R.string.np__string_service_profile_edit_text_birthday_key);
			birthdayButton.setHint(hint);
		} else {
			String formatted = DateFormatter.format(birthday);
			birthdayButton.setText(formatted);
		}
	}
	
	/**
	 * Runs only when the name passes UserInfoHelper.hasMinimumLength; otherwise it shows the name
	 * error and changes nothing. It writes the widget values into the passed details object, then
	 * calls UserManager.updateProfile with the selected image file or avatar. On success the
	 * listener, if any, receives the returned profile and the dialog closes. On error a message is
	 * shown and the dialog stays.
	 */
	private void saveProfile(final UserSettings.UserDetails profile) {
		final String name = usernameEdit.getText().toString();
		boolean shouldFailOnError = UserInfoHelper.hasMinimumLength(name);
		if (shouldFailOnError) {
			
			// An empty name keeps the stored name.
			if (!TextUtils.isEmpty(name)) {
				profile.name = name;
			}
	
			String motto = mottoEdit.getText().toString();
			if (motto != null) {
				profile.motto = motto;
			}
	
			if (selectedCountry != null) {
				profile.countryCode = selectedCountry.getKey();
			} else {
				// hasUnsavedChanges treats "??" like an empty code.
				profile.countryCode = "??";
			}
			
			profile.city = cityView.getText().toString();
			String selectedGenderString = ((TextView)genderSpinner
                    .findViewById(R.id.np__user_profile_spinner_text))
                    .getText().toString();
			// While the hint row shows, the stored gender is left as it was.
			if (!TextUtils.isEmpty(selectedGenderString)) {
				profile.gender = UserSettings.Gender.values()[genderSpinner.getSelectedItemPosition() + 1].getValue();
			}
			
			profile.birthday = DateFormatter.parse(birthdayButton.getText().toString());
			
			// The progress indicator is hidden again in both callbacks.
			showProgress(R.string.np__string_service_profile_edit_updating_label_key);
			UserManager.getInstance().updateProfile(profile, selectedImageFile, selectedAvatar, new UserManager.ProfileCallback() {
				
				@Override
				public void onProfileLoaded(UserSettings.UserDetails updatedProfile) {
					hideProgress();
					if (profileSavedListener != null) {
						profileSavedListener.onProfileSaved(updatedProfile);
					}
					dismissDialog();
				}
				
				@Override
				public void onProfileError() {
					hideProgress();
					showOkMessage(R.string.np__string_service_profile_edit_updating_failed_label_key);
				}
			});
		} else {
			// The name field fails validation.
			showOkMessage(R.string.np__string_service_signup_error_name_is_too_long_key);
		}
	}
	
	
	/**
	 * Should be set before showing the dialog fragment, so the listener will receive update when the user's
	 * profile is saved.
	 * @param profileSavedListener the listener to notify
	 */
	public final void setProfileSavedListener(OnProfileSavedListener profileSavedListener) {
		this.profileSavedListener = profileSavedListener;
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The picker is built once and reused for later menus; each time it adds its items to the
		// menu.
		if (avatarPicker == null) {
 			UserSettings.AvatarSettings settings = UserManager.getInstance().getSettings().avatar;
 			Analytics.logEvent("NPA_EDIT_USER_PROFILE_PROFILE_IMAGE_DISPLAYED");
 			avatarPicker = new AvatarPicker<EditUserProfileFragment>(this, settings, new AvatarPicker.PickerListener() {
				
				@Override
				public void onImageReady(File file, Bitmap bitmap, AvatarPicker.ImageSource source) {
					Analytics.logEvent("NPA_EDIT_USER_PROFILE_PROFILE_IMAGE_SELECT_PERSONAL_IMAGE", "sourceType", source.toString());
					BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
					avatarView.setImageDrawable(drawable);
					// A personal image clears any chosen avatar, and onImageCropped does the
					// reverse, so at most one of the two reaches saveProfile.
					selectedImageFile = file;
					selectedAvatar = null;
				}
				
				@Override
				public void onImageCropped(AvatarChoice selectedAvatar) {
					Analytics.logEvent("NPA_EDIT_USER_PROFILE_PROFILE_IMAGE_SELECT_AVATAR");
					ImageLoader.getInstance().load(selectedAvatar.getImageUrl(), avatarView, ImageLoader.ScaleMode.NONE);
					selectedImageFile = null;
					EditUserProfileFragment.this.selectedAvatar = selectedAvatar;
					
				}
				
				@Override
				public void onCancel() {
					Analytics.logEvent("NPA_EDIT_USER_PROFILE_PROFILE_IMAGE_CANCELLED");
				}
			});
		}
		avatarPicker.populateContextMenu(menu);
	}

}
