package com.pelverix.android.push;

import android.content.Context;

import com.pelverix.android.NextpeerPushService;
import com.pelverix.android.push.model.PushMessageType;
import com.pelverix.android.push.model.PushNotifier;

/**
 * The push service's listener while nothing is bound to it: badges are dropped, and a message
 * becomes a system notification.
 */
public final class NullPushServiceListener implements NextpeerPushService.PushServiceListener {

    @Override
    public void onBadgeReceived(NextpeerPushService.NPPushServiceBadgeType badgeType) {
    }

    @Override
    public void onPushRecieved(Context context, PushMessageType messageType, String message) {
        new PushNotifier(messageType, message).show(context);
    }
}
