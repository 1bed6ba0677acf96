/*
 * Publish button handler for ShareMomentsDialog. With a valid session it posts at once; otherwise
 * it opens sign-up tagged with the SHARE_MOMENTS origin and posts only after that flow reports a
 * confirmed result.
 */
package com.pelverix.android.ui.moments;

import android.view.View;

import com.pelverix.android.session.Backend;
import com.pelverix.android.ui.common.ConfirmResults;
import com.pelverix.android.ui.registration.RegistrationLauncher;

final class PublishClickListener implements View.OnClickListener {
   final ShareMomentsDialog dialog;
   
   PublishClickListener(ShareMomentsDialog dialog) {
      this.dialog = dialog;
   }
   
   @Override
   public final void onClick(View v) {
      if (Backend.getInstance().getFacade().isSessionValid()) {
         dialog.publishPost();
      } else {
         RegistrationLauncher.openSignUp(RegistrationLauncher.Origin.SHARE_MOMENTS, dialog, new RegistrationLauncher.ResultCallback() {
            @Override
            public final void onResult(int result) {
               // Any other result leaves the dialog open and nothing is posted.
               if (result == ConfirmResults.CONFIRMED) {
                  dialog.publishPost();
               }
            }
         });
      }
   }
}
