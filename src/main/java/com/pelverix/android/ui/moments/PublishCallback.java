/*
 * Receives the result of a stream post started by ShareMomentsDialog.publishPost. On success it
 * hides the progress, resets push badges, queues a just-posted toast on the UI thread and
 * dismisses the dialog. On failure it hides the progress and shows a no-network message, leaving
 * the dialog open so the user can try again.
 */
package com.pelverix.android.ui.moments;

import com.pelverix.android.R;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.feed.MyStream;
import com.pelverix.android.push.PushNotificationManager;
import com.pelverix.android.ui.elements.ToastHelper;

import java.util.concurrent.Callable;

import bolts.Task;

final class PublishCallback implements MyStream.CreatePostCallback {
   final ShareMomentsDialog dialog;
   
   PublishCallback(ShareMomentsDialog dialog) {
      this.dialog = dialog;
   }
   
   @Override
   public final void onSuccess() {
      dialog.hideProgress();
      PushNotificationManager.getInstance().resetBadges();
      // Task.call with UI_THREAD_EXECUTOR queues the toast on the main thread, so dismissDialog
      // below runs without waiting for the toast to appear.
      Task.call(new Callable<Void>() {
         @Override
         public final Void call() throws Exception {
            ToastHelper.showToast(dialog.getActivity(), ToastHelper.ToastType.OTHER, 
               null, 
               StringLookup.getFormatted(R.string.np__string_service_share_moments_just_posted_label_key));
            return null;
         }
      }, Task.UI_THREAD_EXECUTOR);
      dialog.dismissDialog();
   }
   
   @Override
   public final void onFailure() {
      dialog.hideProgress();
      dialog.showOkMessage(R.string.np__string_service_general_no_network_dialog_text_key);
   }
}
