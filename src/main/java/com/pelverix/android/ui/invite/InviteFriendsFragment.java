/*
 * Builds the invite-friends dialog. It inflates the layout and fills the title from a looked-up
 * string. The back button logs a cancel event and dismisses the dialog. The list shows one share
 * button for each action that ShareManager collected, through InviteShareButtonAdapter. A display
 * event is logged each time the fragment resumes.
 */
package com.pelverix.android.ui.invite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.ui.common.BaseDialogFragment;

public final class InviteFriendsFragment extends BaseDialogFragment {

    private TextView titleView;
    private ImageButton backButton;
    private ListView buttonList;
    private InviteShareButtonAdapter adapter;

    @Override
    protected final String getScreenName() {
        return "InviteFriends";
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false, so the view is not added to container here; it goes to the base
        // class at the end of this method.
        final View view = inflater.inflate(R.layout.np__dialog_invite_friends, container, false);

        titleView = (TextView) view.findViewById(R.id.np__invite_friends_action_bar_title);
        titleView.setText(StringLookup.getFormatted(R.string.np__string_service_buddies_invite_title_key));

        backButton = (ImageButton) view.findViewById(R.id.np__invite_friends_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                Analytics.logEvent("NPA_INVITE_BUDDIES_CANCELLED");
                dismissDialog();
            }
        });

        buttonList = (ListView) view.findViewById(R.id.np__invite_friends_buttons_list);
        adapter = new InviteShareButtonAdapter(getActivity());
        buttonList.setAdapter(adapter);

        // The inflated view is passed to the base class as its container argument, and whatever
        // the base class returns is the dialog's view.
        return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // This is logged after super.onResume on every resume, so each return to the foreground
        // logs another display event.
        Analytics.logEvent("NPA_INVITE_BUDDIES_DISPLAYED");
    }
}
