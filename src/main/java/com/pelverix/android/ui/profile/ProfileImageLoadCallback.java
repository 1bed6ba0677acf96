/*
 * Finishes a profile picture load. On success it stops the spinner and hides the progress bar. On
 * failure it loads the same URL again with the default player picture as fallback, and hides the
 * spinner only when that second attempt reports back, whatever its result.
 */
package com.pelverix.android.ui.profile;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.open.ui.NPCircularProgressDrawable;

final class ProfileImageLoadCallback implements ImageLoader.ResultCallback {

    /**
     * The dialog's package-private picture view and progress bar are reached through this
     * reference.
     */
    final BaseProfileDialog dialog;
    final String imageUrl;
    final NPCircularProgressDrawable drawable;

    ProfileImageLoadCallback(BaseProfileDialog dialog, String imageUrl, NPCircularProgressDrawable drawable) {
        this.dialog = dialog;
        this.imageUrl = imageUrl;
        this.drawable = drawable;
    }

    @Override
    public void onResult(boolean success) {
        if (!success) {
            // Use default image
            ImageLoader.getInstance().loadImage(imageUrl, dialog.pictureView, ImageLoader.ScaleMode.NONE, 0, R.drawable.np__ic_default_player_profile, false, new ImageLoader.ResultCallback() {

                @Override
                public void onResult(boolean success) {
                    // Hide progress bar
                    drawable.stop();
                    // INVISIBLE keeps the bar's space in the layout, unlike GONE.
                    dialog.progressBar.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            // Hide progress bar
            drawable.stop();
            dialog.progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
