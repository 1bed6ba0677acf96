package com.pelverix.android.ui.invite.action;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.pelverix.android.R;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.ui.invite.ShareManager;
import com.pelverix.android.ui.share.action.ShareAction;

/**
 * Shares the text through the Tencent Weibo app; offered only when that app is installed.
 */
public final class TencentWeiboShareAction extends ShareAction {

   @Override
   public final int getColor(Resources res) {
      return res.getColor(R.color.np__share_kit_tencent_weibo_blue);
   }

   @Override
   public final String getLabel() {
      return StringLookup.getFormatted(R.string.np__string_service_share_kit_tencent_weibo_button_key);
   }

   /**
    * The general share icon: no art of this app's own is shipped.
    */
   @Override
   public final Drawable getIcon(Resources res) {
      return res.getDrawable(R.drawable.np__ic_gamestream_item_share);
   }

   @Override
   public final ShareManager.ShareTarget getTarget() {
      return ShareManager.ShareTarget.TENCENT_WEIBO;
   }

   @Override
   protected final String getPackageName() {
      return "com.tencent.WBlog";
   }
}
