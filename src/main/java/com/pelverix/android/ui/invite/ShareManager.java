/*
 * Holds one process-wide list of share actions. At construction, twelve candidate actions are
 * offered in a fixed order, and only those whose isAvailable passes for the given context are
 * kept. initialize must be called before getInstance, and later initialize calls are ignored, so
 * the list and stored context come from the first call. share builds a localized message picked by
 * sign-in state and ShareKind, then sends it through the Android system chooser instead of a
 * single action.
 */
package com.pelverix.android.ui.invite;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelverix.android.R;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session2.UserManager;
import com.pelverix.android.ui.share.action.CopyToClipboardAction;
import com.pelverix.android.ui.share.action.EmailShareAction;
import com.pelverix.android.ui.invite.action.FacebookShareAction;
import com.pelverix.android.ui.invite.action.HangoutShareAction;
import com.pelverix.android.ui.invite.action.LineShareAction;
import com.pelverix.android.ui.invite.action.SinaWeiboShareAction;
import com.pelverix.android.ui.share.action.ShareAction;
import com.pelverix.android.ui.share.action.SmsShareAction;
import com.pelverix.android.ui.invite.action.TencentWeiboShareAction;
import com.pelverix.android.ui.invite.action.TwitterShareAction;
import com.pelverix.android.ui.invite.action.ViberShareAction;
import com.pelverix.android.ui.invite.action.WeChatShareAction;
import com.pelverix.android.ui.invite.action.WhatsAppShareAction;

import java.util.ArrayList;
import java.util.List;

/**
 * A singleton class that holds all the standard sharing options for the user.
 */
public class ShareManager {

    // *********************************
    // ** singleton handling code
    // *********************************

    /** Holds the instance */
    private static ShareManager instance = null;

    /**
     * Initializes the instance of the service.
     *
     * @param context - the context to work upon
     */
    public static void initialize(final Context context)
    {
        //Not thread safe
        if (instance != null) {
            // A second call keeps the first instance, so a context passed later is not used.
            return;
        }

        instance = new ShareManager(context);
    }

    /**
     * Singleton implementation
     *
     * @return the singleton instance of the ShareManager
     */
    public static ShareManager getInstance() {
        if (instance == null) {
            // This only logs; null is still returned to the caller, so a dereference such as
            // getItems() will then throw.
            NPLog.sendErrorToConsoleInAnyCase("Tried to access " + ShareManager.class.getSimpleName() + " without initialize it first");
        }
        return instance;
    }

    // *********************************
    // ** data members
    // *********************************

    /** Holds all the share buttons */
    private final List<ShareAction> items;

    /** Holds the context */
    private final Context context;

    // *********************************
    // ** ShareKind code
    // *********************************
    public static final class ShareKind {
        /** A share option in the invite dialog */
        public static final int INVITE = 1;

        /** A share option from the stream */
        public static final int STREAM = 2;

        /** A loose list with all the ShareKinds */
        private final static int[] VALUES = {INVITE, STREAM};

        /** Gets a copy of the VALUES field */
        public static int[] copyValues() {
            // The array is cloned so callers cannot change the shared array.
            return VALUES.clone();
        }
    }

    // *********************************
    // ** ShareTarget
    // *********************************
    public enum ShareTarget {
        /**
         * Each target carries a decimal string code instead of relying on its ordinal.
         */
        UNDEFINED("0"),
        FB("1"),
        TWITTER("2"),
        SINA_WEIBO("3"),
        TENCENT_WEIBO("4"),
        WHATS_APP("5"),
        COPY_TO_CLIP_BOARD("6"),
        EMAIL("7"),
        SMS("8"),
        LINE("9"),
        HANGOUT("10"),
        WE_CHAT("11"),
        VIBER("12");

        private String code;

        ShareTarget(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            // Returns the code, not the constant name, so FB.toString() gives "1".
            return code;
        }
    }

    // *********************************
    // ** methods
    // *********************************

    private ShareManager(final Context context) {
        // The context is kept for startActivity in share. It may not be an Activity, which is why
        // the chooser below sets FLAG_ACTIVITY_NEW_TASK.
        this.context = context;

        // The order of the add calls below is the order of the buttons in the invite list. An
        // action that is not available is left out, so the list may be empty.
        items = new ArrayList<ShareAction>();

        final FacebookShareAction fbShareAction = new FacebookShareAction();
        if (fbShareAction.isAvailable(context)) {
            items.add(fbShareAction);
        }

        final TwitterShareAction twitterShareAction = new TwitterShareAction();
        if (twitterShareAction.isAvailable(context)) {
            items.add(twitterShareAction);
        }

        final SinaWeiboShareAction sinaWeiboShareAction = new SinaWeiboShareAction();
        if (sinaWeiboShareAction.isAvailable(context)) {
            items.add(sinaWeiboShareAction);
        }

        final WhatsAppShareAction whatsAppShareAction = new WhatsAppShareAction();
        if (whatsAppShareAction.isAvailable(context)) {
            items.add(whatsAppShareAction);
        }

        final EmailShareAction emailShareAction = new EmailShareAction();
        if (emailShareAction.isAvailable(context)) {
            items.add(emailShareAction);
        }

        final SmsShareAction smsShareAction = new SmsShareAction();
        if (smsShareAction.isAvailable(context)) {
            items.add(smsShareAction);
        }

        final TencentWeiboShareAction tencentWeiboShareAction = new TencentWeiboShareAction();
        if (tencentWeiboShareAction.isAvailable(context)) {
            items.add(tencentWeiboShareAction);
        }

        final LineShareAction lineShareAction = new LineShareAction();
        if (lineShareAction.isAvailable(context)) {
            items.add(lineShareAction);
        }

        final HangoutShareAction hangoutShareAction = new HangoutShareAction();
        if (hangoutShareAction.isAvailable(context)) {
            items.add(hangoutShareAction);
        }

        final WeChatShareAction weChatShareAction = new WeChatShareAction();
        if (weChatShareAction.isAvailable(context)) {
            items.add(weChatShareAction);
        }

        final ViberShareAction viberShareAction = new ViberShareAction();
        if (viberShareAction.isAvailable(context)) {
            items.add(viberShareAction);
        }

        // Copy to clipboard is checked last, so when available it is always the final item.
        final CopyToClipboardAction copyToClipboardAction = new CopyToClipboardAction();
        if (copyToClipboardAction.isAvailable(context)) {
            items.add(copyToClipboardAction);
        }
    }

    /**
     * Gets the items of this share manager
     *
     * @return the items that can be shared with
     */
    public final List<ShareAction> getItems() {
        // Returns the internal list itself, not a copy, so a change made by a caller is seen by
        // every later reader.
        return items;
    }

    // *********************************
    // ** Easy Share methods
    // *********************************

    /**
     * Share information using android built in share.
     * @param imagePath image to be shown with the share.
     * @param shareKind The kind of share (from invite or stream)
     */
    public void share(final String imagePath, final int shareKind) {

        String messageFormat;
        // The template depends on sign-in state and shareKind. Any kind other than INVITE, such as
        // 0 or 3, falls through default to the STREAM template. Only the signed-in branch fills
        // NEXTPEER_ID with the user's search code.
        if (Backend.getInstance().getFacade().isSessionValid()) {
            switch (shareKind) {
                case ShareKind.INVITE:
                    messageFormat = StringLookup.getFormatted(
                            R.string.np__string_service_buddies_invite_share_message_signed_in_key
                    );
                    break;
                case ShareKind.STREAM:
                default:
                    messageFormat = StringLookup.getFormatted(
                            R.string.np__string_service_stream_share_message_signed_in_key
                    );
                    break;
            }
            final String myNextPeerId = UserManager.getInstance().getSettings().userDetails.searchCode;
            messageFormat = StringLookup.replacePlaceholder(messageFormat, StringLookup.NetworkName.NEXTPEER_ID, myNextPeerId);
        } else {
            switch (shareKind) {
                case ShareKind.INVITE:
                    messageFormat = StringLookup.getFormatted(
                            R.string.np__string_service_buddies_invite_share_message_not_signed_in_key
                    );
                    break;
                case ShareKind.STREAM:
                default:
                    messageFormat = StringLookup.getFormatted(
                            R.string.np__string_service_stream_share_message_not_signed_in_key
                    );
                    break;
            }
        }

        final String gameName = UserManager.getInstance().getSettings().gameDetails.name;
        // GAME_NAME is filled before TARGET_URL, whichever template was chosen.
        String shareText = StringLookup.replacePlaceholder(messageFormat, StringLookup.NetworkName.GAME_NAME, gameName);
        final String targetUrl = UserManager.getInstance().getSettings().gameDetails.storeUrl;
        shareText = StringLookup.replacePlaceholder(shareText, StringLookup.NetworkName.TARGET_URL, targetUrl);



        String message_subject;
        // Only STREAM and unknown kinds get a subject. INVITE leaves it null, so EXTRA_SUBJECT is
        // put with a null value.
        switch (shareKind) {
            case ShareKind.INVITE:
                message_subject = null;
                break;
            case ShareKind.STREAM:
            default:
                message_subject = StringLookup.getFormatted(
                        R.string.np__string_service_stream_share_message_subject_key);
        }

        // The null check keeps the INVITE case from reaching replacePlaceholder; that null passes
        // through unchanged.
        String message_subject_final = message_subject == null ? null : StringLookup.replacePlaceholder(message_subject, StringLookup.NetworkName.GAME_NAME, UserManager.getInstance().getSettings().gameDetails.name);

        // create the intent and attach it to the share dialog
        Intent subjectIntent = new Intent(Intent.ACTION_SEND);
        subjectIntent.setType("text/plain");
        subjectIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        subjectIntent.putExtra(Intent.EXTRA_SUBJECT, message_subject_final);
        if (imagePath != null) {
            Uri uri = Uri.parse(imagePath);
            if (uri != null) {
                subjectIntent.putExtra(Intent.EXTRA_STREAM, uri);
                subjectIntent.setType("image/*");
            }
        }

        Intent subjectChooser = Intent.createChooser(subjectIntent, "Share with");
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK; without it, startActivity throws.
        subjectChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(subjectChooser);
    }
}
