package com.pelverix.android.ui.profile;

import android.support.v4.app.Fragment;

import com.pelverix.android.session.Backend;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.session2.UserSettings;
import com.pelverix.android.ui.common.ConfirmResults;
import com.pelverix.android.ui.common.DialogHost;
import com.pelverix.android.ui.registration.RegistrationLauncher;

/**
 * A class that holds helper methods to open various profile dialogs.
 */
public final class ProfileDialogs {

    /**
     * The listener is optional everywhere in this class, and every branch checks it for null.
     */
    public interface OnProfileResultListener {
        /**
         * Called whenever an result from showProfileFor is available.
         * @param result - result code as described in {@link com.pelverix.android.ui.common.ConfirmResults}
         */
        void onProfileResult(final int result);
    }

    /**
     * Method that shows the profile of any user - opponent or current user.
     * If there is no user details we will try to fetch it. If no user details returns - nothing will show.
     * If the current user is not signed in - the sign in dialog will be shown.
     * @param userID - the user id. Can be null. When null - current user profile will be shown
     * @param fragment - the fragment that called this method
     * @param listener - an option callback that will be called to report against the result of this method
     * @param <T> - a fragment type that is also a {@link DialogHost}.
     */
    public static <T extends Fragment & DialogHost> void showProfileFor(final String userID, final T fragment,
                                                                        final OnProfileResultListener listener) {
        //If we search for the current user id - we follow like we got null
        if (userID == null || userID.equals(UserManager.getInstance().getSettings().userDetails.userId)) {
            if (Backend.getInstance().getFacade().isSessionValid()) {
                // A detached fragment cannot host the dialog, so the listener gets DETACHED
                // instead of CONFIRMED.
                if (!fragment.isDetached()) {
                    ProfileDialog profile = new ProfileDialog();
                    fragment.openDialog(profile, "MyProfile", null);
                    if (listener != null) {
                        listener.onProfileResult(ConfirmResults.CONFIRMED);
                    }
                } else {
                    if (listener != null) {
                        listener.onProfileResult(ConfirmResults.DETACHED);
                    }
                }
            } else {
                // The profile opens only if sign-up reports CONFIRMED. Any other result reaches the
                // listener unchanged.
                RegistrationLauncher.openSignUp(RegistrationLauncher.Origin.EDIT_PROFILE, fragment, new RegistrationLauncher.ResultCallback() {
                    @Override
                    public void onResult(int confirmResult) {
                        if (confirmResult == ConfirmResults.CONFIRMED) {
                            if (!fragment.isDetached()) {
                                ProfileDialog profile = new ProfileDialog();
                                fragment.openDialog(profile, "MyProfile", null);
                            } else {
                                // Sign-up finished, but the fragment detached in the meantime.
                                confirmResult = ConfirmResults.DETACHED;
                            }
                        }
                        if (listener != null) {
                            listener.onProfileResult(confirmResult);
                        }
                    }
                });
            }
        } else {
            // Opponent details are always fetched here, and the dialog opens only once they
            // arrive.
            UserManager.getInstance().fetchOpponentDetails(userID, new UserManager.OpponentCallback() {
                @Override
                public void onOpponentLoaded(UserSettings.UserDetails opponent) {
                    if (!fragment.isDetached()) {
                        OpponentProfileFragment profile = new OpponentProfileFragment(opponent);
                        // Both the opponent profile and the user's own profile open under the tag
                        // "MyProfile".
                        fragment.openDialog(profile, "MyProfile", null);
                        if (listener != null) {
                            listener.onProfileResult(ConfirmResults.CONFIRMED);
                        }
                    } else {
                        if (listener != null) {
                            listener.onProfileResult(ConfirmResults.DETACHED);
                        }
                    }
                }

                @Override
                public void onOpponentError() {
                    if (listener != null) {
                        // When the fetch fails, no dialog is shown and only the listener hears
                        // about it.
                        listener.onProfileResult(ConfirmResults.FAILED);
                    }
                }
            });
        }

    }

    /**
     * A wrapper for showProfileFor for current user only without a result callback
     * @param fragment - the fragment that called this method
     * @param <T> - a fragment type that is also a {@link DialogHost}.
     */
    public static <T extends Fragment & DialogHost> void showMyProfile(final T fragment) {
        showProfileFor(null, fragment, null);
    }
}
