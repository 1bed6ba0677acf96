/*
 * Handles a tap on a game row in a UserGamesDialog. It finds the tapped item through the dialog's
 * list and adapter, reports the click, and starts a quick-play match against the dialog's user. A
 * signed-out player goes through sign-up first.
 */
package com.pelverix.android.ui.profile;

import android.view.View;

import com.pelverix.android.ads.NPNativeAdItem;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.Backend;
import com.pelverix.android.ui.ads.NativeAdClickListener;
import com.pelverix.android.ui.common.ConfirmResults;
import com.pelverix.android.ui.registration.RegistrationLauncher;
import com.pelverix.android.ui.tournament.QuickPlayLauncher;

import java.util.ArrayList;

final class GamesAdClickListener implements NativeAdClickListener {

    final UserGamesDialog dialog;

    GamesAdClickListener(final UserGamesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onAdClick(View view) {

        // The view's list position indexes the adapter; a null item is logged and nothing is
        // launched.
        int pos = dialog.gamesList.getPositionForView(view);
        final NPNativeAdItem nativeAdItem = (NPNativeAdItem) dialog.adapter.getItem(pos);
        if (nativeAdItem == null) {
            NPLog.e("nativeAdItem is null");
            return;
        }

        // Reported before the session check, so the click counts even if sign-up is later
        // declined.
        dialog.onAdClicked();

        if (Backend.getInstance().getFacade().isSessionValid()) {
            ArrayList<String> userIds = new ArrayList<String>();
            userIds.add(dialog.userId);
            // The opponent list holds only the user whose games are listed.
            QuickPlayLauncher.launch(dialog, userIds, Integer.valueOf(nativeAdItem.getGameId()), nativeAdItem.getGameName());
        } else {
            RegistrationLauncher.openSignUp(RegistrationLauncher.Origin.CHALLENGE_BUDDY, dialog, new RegistrationLauncher.ResultCallback() {

                @Override
                public void onResult(int confirmResult) {
                    // Only a confirmed sign-up launches the match, and it uses the same final item
                    // that was captured at tap time.
                    if (confirmResult == ConfirmResults.CONFIRMED) {
                        ArrayList<String> userIds = new ArrayList<String>();
                        userIds.add(dialog.userId);
                        QuickPlayLauncher.launch(dialog, userIds, Integer.valueOf(nativeAdItem.getGameId()), nativeAdItem.getGameName());
                    }
                }
            });
        }
    }

}
