/*
 * Share action that sends the share text through an email app. Availability is tested by resolving
 * a send intent of type message/rfc822. share builds the same kind of intent with the text as both
 * subject and body and opens it in a chooser, showing a long toast when no activity can take it.
 */
package com.pelverix.android.ui.share.action;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.pelverix.android.R;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.ui.invite.ShareContent;
import com.pelverix.android.ui.invite.ShareManager;

public final class EmailShareAction extends ShareAction {
   @Override
   public final boolean isAvailable(Context context) {
      Intent tempIntent =  new Intent(Intent.ACTION_SEND);
      tempIntent.setType("message/rfc822");

      // Available only when some activity accepts this intent as a default-category match.
      if(context.getPackageManager().resolveActivity(tempIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
          return true;
      } else {
          return false;
      }
   }

   @Override
   public final void share(Activity activity, ShareContent content) {
      // Subject and body carry the same text; String.valueOf turns a null text into the string
      // "null" rather than passing null.
      final String title = String.valueOf(content.getText());
      final String text = String.valueOf(content.getText());
      
      final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
      // The message/rfc822 type makes the chooser list apps registered for email messages.
      emailIntent.setType("message/rfc822");
      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
      emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
      
      // If the start throws ActivityNotFoundException, the user gets an error toast instead of a
      // crash.
      try {
         startChooser(activity, emailIntent);
      } catch (ActivityNotFoundException e) {
         Toast.makeText(activity, 
            activity.getResources().getString(R.string.np__error_message_no_mail_applications_available), 
            Toast.LENGTH_LONG).show();
      }
   }

   @Override
   public final int getColor(Resources res) {
      return res.getColor(R.color.np__share_kit_email_red);
   }

   @Override
   public final String getLabel() {
      return StringLookup.getFormatted(R.string.np__string_service_share_kit_email_button_key);
   }

   @Override
   public final Drawable getIcon(Resources res) {
      return res.getDrawable(R.drawable.np__ic_share_kit_email);
   }

   @Override
   public final ShareManager.ShareTarget getTarget() {
      return ShareManager.ShareTarget.EMAIL;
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
