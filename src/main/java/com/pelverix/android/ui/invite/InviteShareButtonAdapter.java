/*
 * Turns the share actions held by ShareManager into one tappable button per list position. The
 * constructor reads the manager's list once, so ShareManager.initialize must have run before any
 * adapter is built. A tap logs the action's target, picks the signed-in or signed-out invite
 * template, fills in its placeholders and passes the finished text to that action's share method.
 */
package com.pelverix.android.ui.invite;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.ui.elements.TileAdapter;
import com.pelverix.android.ui.share.action.ShareAction;

/**
 * An adapter to show all the available sharing types to the user.
 */
public final class InviteShareButtonAdapter extends TileAdapter<ShareAction> {

    private final Activity activity;

    public InviteShareButtonAdapter(final Activity activity) {
        super(false, activity);

        this.activity = activity;
        // getInstance returns null when initialize has not run, so initialize must come before
        // this constructor.
        addAll(ShareManager.getInstance().getItems());
    }

    @Override
    public final View getView(final int i, final View olderView, final ViewGroup parent) {
        final ShareAction action = getItem(i);

        //Set color
        NPButton button = new NPButton(activity);
        button.setColor(action.getColor(activity.getResources()));
        button.setText(action.getLabel());
        button.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(activity.getResources()), null, null, null);
        button.setCompoundDrawablePadding((int) activity.getResources().getDimension(R.dimen.np__share_kit_button_image_padding));

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Analytics.logEvent("NPA_INVITE_BUDDIES_SHARE_ITEM_SHARE_PRESSED",
                        "NPA_INVITE_BUDDIES_SHARE_ITEM_SHARE_PRESSED", action.getTarget().toString());

                String messageFormat;
                // When signed in, the template also gets the user's search code in place of
                // NEXTPEER_ID. The signed-out template skips that step.
                if (Backend.getInstance().getFacade().isSessionValid()) {
                    messageFormat = StringLookup.getFormatted(
                            R.string.np__string_service_buddies_invite_share_message_signed_in_key
                    );
                    final String myNextPeerId = UserManager.getInstance().getSettings().userDetails.searchCode;
                    messageFormat = StringLookup.replacePlaceholder(messageFormat, StringLookup.NetworkName.NEXTPEER_ID, myNextPeerId);
                } else {
                    messageFormat = StringLookup.getFormatted(
                            R.string.np__string_service_buddies_invite_share_message_not_signed_in_key
                    );
                }

                // GAME_NAME and then TARGET_URL are filled in, in the same order as
                // ShareManager.share uses for INVITE. This path sends the text through one chosen
                // action, not through the system chooser.
                final String gameName = UserManager.getInstance().getSettings().gameDetails.name;
                String shareText = StringLookup.replacePlaceholder(messageFormat, StringLookup.NetworkName.GAME_NAME, gameName);
                final String targetUrl = UserManager.getInstance().getSettings().gameDetails.storeUrl;
                shareText = StringLookup.replacePlaceholder(shareText, StringLookup.NetworkName.TARGET_URL, targetUrl);
                action.share(activity, new ShareContent(shareText));
            }
        });

        return button;
    }
}
