/*
 * Renders each flag option as a full-width Button of fixed height, styled from report-button
 * resources. A tap passes the button and its option to an optional listener. The constructor adds
 * no options itself, so the caller fills the adapter.
 */
package com.pelverix.android.ui.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;

import com.pelverix.android.R;
import com.pelverix.android.session2.UserSettings;
import com.pelverix.android.ui.elements.TileAdapter;

public final class ReportPlayerButtonAdapter extends TileAdapter<UserSettings.FlagOption> {

    private final Activity activity;
    private final OnReportButtonClickListener listener;

    public interface OnReportButtonClickListener {
        void onButtonClicked(Button button, UserSettings.FlagOption flagOption);
    }

    public ReportPlayerButtonAdapter(final Activity activity, final OnReportButtonClickListener listener) {
        super(false, activity);

        this.activity = activity;
        this.listener = listener;
    }

    @SuppressLint("NewApi")
    @Override
    public final View getView(final int i, final View olderView, final ViewGroup parent) {
        final UserSettings.FlagOption flagOption = getItem(i);
        // A new Button is built on every call, and olderView is not reused.
        Button button = new Button(activity);
        button.setText(flagOption.text);

        // setBackground does not exist below Jelly Bean, so older devices use
        // setBackgroundDrawable. The NewApi suppression covers the newer call in the else branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.np__report_user_button_selector));
        } else {
            button.setBackground(activity.getResources().getDrawable(R.drawable.np__report_user_button_selector));
        }
        button.setTextColor(activity.getResources().getColor(R.color.np__report_player_button_inactive_text_color));

        // The dimension comes back as a float in pixels, and the cast truncates it, so 48.7
        // becomes 48.
        final int height = (int) activity.getResources().getDimension(R.dimen.np__report_player_button_height);
        // AbsListView.LayoutParams are used because the button is returned as a list row.
        final ViewGroup.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        button.setLayoutParams(params);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener may be null, and then a tap does nothing.
                if (listener != null) {
                    listener.onButtonClicked(button, flagOption);
                }
            }
        });

        return button;
    }
}
