/*
 * Base for share targets. Each subclass supplies a label, icon, color, target id and package name,
 * and may override share and isAvailable. The default share sends plain text to one package
 * through a chooser. The default availability check asks PackageManager whether that package is
 * installed.
 */
package com.pelverix.android.ui.share.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.pelverix.android.ui.invite.ShareContent;
import com.pelverix.android.ui.invite.ShareManager;

public abstract class ShareAction {
   
   public void share(Activity parent, ShareContent shareContent) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      
      intent.setPackage(getPackageName());
      intent.putExtra(Intent.EXTRA_TEXT, shareContent.getText());
      startChooser(parent, intent);
   }
   
   protected static void startChooser(Activity activity, Intent shareIntent){
      final String title = "Share with";
      final Intent chooser = Intent.createChooser(shareIntent, title);
      // The chooser intent gets FLAG_ACTIVITY_NEW_TASK before startActivity. startActivity can
      // throw ActivityNotFoundException, which callers such as EmailShareAction catch.
      chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(chooser);
   }
   
   public abstract int getColor(Resources res);
   public abstract String getLabel();
   public abstract Drawable getIcon(Resources res);
   protected abstract String getPackageName();
   public abstract ShareManager.ShareTarget getTarget();
   
   public boolean isAvailable(Context context) {
      try {
         // A missing package raises NameNotFoundException, which is reported as unavailable.
         return context.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA) != null;
      } catch (PackageManager.NameNotFoundException e) {
         return false;
      }
   }
}
