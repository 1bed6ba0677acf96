package com.pelverix.android.ads;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.open.NPGsonSerializable;

/**
 * Allowed values for ad click context.
 */
public enum NPAdClickContext implements NPGsonSerializable {
    /**
     * Gson writes and reads these constants as the strings "0" to "8" given in SerializedName, not
     * as the enum names.
     */
    @SerializedName("0") GAME_RESULTS(0),
    @SerializedName("1") MY_PROFILE(1),
    @SerializedName("2") USER_PROFILE(2),
    @SerializedName("3") MORE_SIDEBAR(3),
    @SerializedName("4") USER_CHALLENGE(4),
    @SerializedName("5") STREAM_GENERAL(5),
    @SerializedName("6") STREAM_USER(6),
    @SerializedName("7") MESSAGES_USER_THREAD(7),
    @SerializedName("8") STREAM_POST_DETAILS(8);

    private int value;

    NPAdClickContext(int value) {
        this.value = value;
    }

    /**
     * The number sent as an ad request's "context", e.g. 0 for GAME_RESULTS.
     */
    public final int getValue() {
        return value;
    }
}
