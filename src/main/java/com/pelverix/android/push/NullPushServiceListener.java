package com.pelverix.android.push;

import android.content.Context;

import com.pelverix.android.NextpeerPushService;
import com.pelverix.android.push.model.PushMessageType;

/**
 * The push service's listener while nothing is bound to it: badges and messages are dropped.
 */
public final class NullPushServiceListener implements NextpeerPushService.PushServiceListener {

    @Override
    public void onBadgeReceived(NextpeerPushService.NPPushServiceBadgeType badgeType) {
    }

    @Override
    public void onPushRecieved(Context context, PushMessageType messageType, String message) {
    }
}
