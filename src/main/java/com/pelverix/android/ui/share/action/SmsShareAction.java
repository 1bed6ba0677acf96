/*
 * Share action that opens a messaging app with the share text prefilled. Both the availability
 * check and share use an ACTION_VIEW intent of type vnd.android-dir/mms-sms, so the action is
 * offered only when some activity resolves that intent by default.
 */
package com.pelverix.android.ui.share.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.pelverix.android.R;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.ui.invite.ShareContent;
import com.pelverix.android.ui.invite.ShareManager;

public final class SmsShareAction extends ShareAction {
   @Override
   public final boolean isAvailable(Context context) {
      Intent sendIntent = new Intent(Intent.ACTION_VIEW);
      sendIntent.setType("vnd.android-dir/mms-sms");
      if(context.getPackageManager().resolveActivity(sendIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
          return true;
      } else {
          return false;
      }
   }

   @Override
   public final void share(Activity activity, ShareContent content) {
      final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
      sendIntent.setType("vnd.android-dir/mms-sms");
      
      // sms_body is the extra key that carries the prefilled message body.
      sendIntent.putExtra("sms_body", content.getText());

      // Opened through the shared chooser helper, which sets FLAG_ACTIVITY_NEW_TASK.
      startChooser(activity, sendIntent);
   }

   @Override
   public final int getColor(Resources res) {
      return res.getColor(R.color.np__share_kit_messages_green);
   }

   @Override
   public final String getLabel() {
      return StringLookup.getFormatted(R.string.np__string_service_share_kit_messages_button_key);
   }

   @Override
   public final Drawable getIcon(Resources res) {
      return res.getDrawable(R.drawable.np__ic_share_kit_sms);
   }

   @Override
   public final ShareManager.ShareTarget getTarget() {
      return ShareManager.ShareTarget.SMS;
   }

   /**
    * There is no target package. share and isAvailable are both overridden here, so the base class
    * never reads this value.
    */
   @Override
   protected final String getPackageName() {
      return null;
   }
}
