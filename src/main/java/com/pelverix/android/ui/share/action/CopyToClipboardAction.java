/*
 * Share action that copies the share text to the system clipboard and confirms with a short toast.
 * It needs no other app, so isAvailable always returns true.
 */
package com.pelverix.android.ui.share.action;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.Toast;

import com.pelverix.android.R;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.ui.invite.ShareContent;
import com.pelverix.android.ui.invite.ShareManager;

public final class CopyToClipboardAction extends ShareAction {
   /**
    * NewApi is suppressed because the ClipData classes are reached only on the Honeycomb-and-later
    * branch.
    */
   @SuppressLint("NewApi")
   @Override
   public final void share(Activity activity, ShareContent content) {
      // Before Honeycomb only the legacy text clipboard exists. Later versions store a plain-text
      // ClipData labelled "Copied Text" as the primary clip.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { 
         ((android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
            .setText(content.getText());
      } else {
         android.content.ClipboardManager clipboard = 
            (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
         ClipData clip = ClipData.newPlainText("Copied Text", content.getText());
         clipboard.setPrimaryClip(clip);          
      }
      
      Toast.makeText(activity, 
         StringLookup.getFormatted(R.string.np__string_service_buddies_sharers_copy_action_complited_label_key), 
         Toast.LENGTH_SHORT).show();
   }
   
   @Override
   public final int getColor(Resources res) {
      return res.getColor(R.color.np__share_kit_copy_gray);
   }

   @Override
   public final String getLabel() {
      return StringLookup.getFormatted(R.string.np__string_service_share_kit_copy_button_key);
   }

   @Override
   public final Drawable getIcon(Resources res) {
      return res.getDrawable(R.drawable.np__ic_share_kit_clipboard);
   }

   @Override
   public final ShareManager.ShareTarget getTarget() {
      return ShareManager.ShareTarget.COPY_TO_CLIP_BOARD;
   }

   @Override
   public final boolean isAvailable(Context context) {
      return true;
   }

   /**
    * There is no target package. share and isAvailable are both overridden here, so the base class
    * never uses this value.
    */
   @Override
   protected final String getPackageName() {
      return null;
   }
}
