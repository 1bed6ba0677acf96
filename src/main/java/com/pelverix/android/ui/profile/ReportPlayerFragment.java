/*
 * Lets the user report a player by picking one flag reason from a list and tapping report. The
 * user id arrives in the arguments under the key the opponent profile writes, and it is saved and
 * restored when the fragment is re-created. An adapter builds the reason buttons from user
 * settings, and its click callback keeps at most one selected. The report button's selected state,
 * set there and cleared by deselectItem, decides whether a tap sends a report.
 */
package com.pelverix.android.ui.profile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddies.BuddyService;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings.FlagOption;
import com.pelverix.android.ui.common.BaseDialogFragment;

import java.util.List;

/**
 * ReportPlayer pop-up dialog. Shown when tapping on the flag button on the opponent profile.
 *
 */
public final class ReportPlayerFragment extends BaseDialogFragment {

	private ListView buttonsList;
	String userId;
	private ReportPlayerButtonAdapter adapter;
	private ImageButton closeButton;
	private TextView titleView;
	private TextView descriptionView;
	NPButton reportButton;
	/**
	 * The last reason tapped; a report is sent with it only while reportButton is selected.
	 */
	FlagOption selectedReason;
	private Button selectedButton;

	@Override
	protected String getScreenName() {
		return "ReportPlayer";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_FRAME, R.style.NP___ReportPlayer_Dialog);
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	final Bundle args = getArguments();
    	if (null != args) {
	    	if (args.containsKey("BUNDLE_KEY_USER_ID")) {
	    		userId = args.getString("BUNDLE_KEY_USER_ID");
	    	}
    	}
    	// Saved state is read after the arguments, so a restored id wins over the one in the
    	// arguments.
    	if (null != savedInstanceState) {
    		userId = savedInstanceState.getString("user-id");
    	}

		final View view = inflater.inflate(R.layout.np__dialog_report_user, container, false);
		titleView = (TextView) view.findViewById(R.id.np__report_player_action_bar_title);
		titleView.setText(StringLookup.getFormatted(R.string.np__string_service_report_player_title_key));
		descriptionView = (TextView) view.findViewById(R.id.np__report_player_description);
		descriptionView.setText(StringLookup.getFormatted(R.string.np__string_service_report_player_description_key));

		closeButton = (ImageButton) view.findViewById(R.id.np__report_player_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_REPORT_PLAYER_CANCELLED");
				dismissDialog();
			}
		});

		buttonsList = (ListView) view.findViewById(R.id.np__report_player_buttons_list);

		final LinearLayout buttonLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.np__layout_report_player_button, null);
		reportButton = (NPButton) buttonLayout.findViewById(R.id.np__report_player_report_button);
		reportButton.setText(StringLookup.getFormatted(R.string.np__string_service_report_player_button_report_key));
		reportButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps while no reason is selected do nothing. The reason key is parsed as a
				// decimal integer for the flag request, so a non-numeric key throws. On success
				// the dialog closes; on failure a message shows and the selection stays for a
				// retry.
				if (reportButton.isSelected()) {
					Analytics.logEvent("NPA_REPORT_PLAYER_APPROVED");
					showProgress(R.string.np__string_service_report_player_report_process_label_key);
					BuddyService.getInstance().flagUser(userId, Integer.parseInt(selectedReason.key), new BuddyService.ResultCallback() {

						@Override
						public void onComplete(boolean success) {
							hideProgress();
							if (success) {
								dismissDialog();
							} else {
								showOkMessage(R.string.np__string_service_report_player_report_process_failed_label_key);
							}
						}
					});
				}
			}
		});
		// The report button sits in the list footer, below the reason buttons.
		buttonsList.addFooterView(buttonLayout);
		adapter = new ReportPlayerButtonAdapter(getActivity(), new ReportPlayerButtonAdapter.OnReportButtonClickListener() {

			@Override
			public void onButtonClicked(Button button, FlagOption reason) {
				// Tapping the selected reason clears it, which also greys the report button.
				// Tapping another reason first clears the old button, then selects the new one and
				// turns the report button red with white text.
				if (button.isSelected()) {
					deselectItem(button);
				} else {
					Analytics.logEvent("NPA_REPORT_PLAYER_TAPPED_ITEM");
					deselectItem(selectedButton);
					button.setSelected(true);
					button.setTextColor(getResources().getColor(R.color.np__report_player_button_active_text_color));
					selectedButton = button;
					reportButton.setTextColor(getResources().getColor(R.color.np__white));
					reportButton.setColor(getResources().getColor(R.color.np__palette_red));
					reportButton.setSelected(true);
				}
				selectedReason = reason;
			}
		});
		buttonsList.setAdapter(adapter);

		final List<FlagOption> reportOptions = UserManager.getInstance().getSettings().screenSettings.flagOpponent.flagOptions;
		adapter.setItems(reportOptions);

		int width = getResources().getDimensionPixelSize(R.dimen.np__report_player_dialog_width);
		int height = getResources().getDimensionPixelSize(R.dimen.np__report_player_dialog_height);
		// Fixes the dialog window to the width and height from dimension resources.
		getDialog().getWindow().setLayout(width, height);

		return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("user-id", userId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * With a non-null button it unselects it, greys its text and clears selectedButton. Whenever
	 * selectedButton ends up null, the report button goes back to grey with red text and
	 * unselected. Called with null, as on the first pick, only that reset runs.
	 */
	private void deselectItem(Button button) {
		if (button != null) {
			button.setSelected(false);
			button.setTextColor(getResources().getColor(R.color.np__report_player_button_inactive_text_color));
			selectedButton = null;
		}
		if (selectedButton == null) {
			reportButton.setTextColor(getResources().getColor(R.color.np__palette_red));
			reportButton.setColor(getResources().getColor(R.color.np__grey_super_light));
			reportButton.setSelected(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The displayed event is logged on every resume, not only the first time the dialog shows.
		Analytics.logEvent("NPA_REPORT_PLAYER_DISPLAYED");
	};

	@Override
	protected void applyBackground(View view) {
		// Intentionally empty.
	}
}
