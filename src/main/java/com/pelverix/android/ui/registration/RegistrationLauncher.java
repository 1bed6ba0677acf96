/*
 * Holds the Origin values that describe what led the user to registration. Also offers a helper
 * that opens the sign-up dialog on a host fragment and forwards its result code to the caller.
 */
package com.pelverix.android.ui.registration;

import android.support.v4.app.Fragment;

import com.pelverix.android.ui.common.DialogHost;
import com.pelverix.android.ui.registration.SignUpDialog.SignUpListener;

/**
 * Helpers for the registration-related dialogs.
 */
public final class RegistrationLauncher {

  /**
   * Where are we coming from? This will influence ui behavior in some cases. 
   */
  public static enum Origin {
      DEFAULT,
      ADD_BUDDY,
      MESSAGE_BUDDY,
      CHALLENGE_BUDDY,
      LIKE,
      FLAG,
      EDIT_PROFILE,
      SHARE_MOMENTS,
      POST,
      CHANGE_SETTINGS,
      ASYNC_CHALLENGE;
  }
  
  /**
   * Callback for signUp's result.
   */
  public interface ResultCallback {
      
      void onResult(int resultCode);
  }
  
  /**
   * The fragment must also be a DialogHost, which opens the dialog under the tag "SignUp". The
   * listener checks for null, so callers may pass no callback.
   */
  public static <T extends Fragment & DialogHost> void openSignUp(Origin sourceParam, T fragment, final ResultCallback callback) {
      final SignUpDialog signUp = new SignUpDialog(sourceParam, new SignUpListener() {

          @Override
          public void onResult(int resultCode) {
              if (callback != null) {
                  callback.onResult(resultCode);
              }
          }
      });
      
      fragment.openDialog(signUp, "SignUp", null);
  }
}
