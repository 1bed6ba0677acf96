/*
 * Ad object types for an ad impression's adObjectType parameter. Gson reads and writes each
 * constant as the digit string in its annotation, and getValue returns the same code as an int.
 */
package com.pelverix.android.ads;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.open.NPGsonSerializable;

/**
 * Allowed values for ad impression's adObjectType parameter.
 *
 */
public enum NPAdObjectType implements NPGsonSerializable {
    @SerializedName("0") STREAM_USER_POST(0),
    @SerializedName("1") STREAM_DIRECT_AD(1),
    @SerializedName("2") PROFILE_GAME(2),
    @SerializedName("3") NATIVE_AD(3),
    @SerializedName("4") CROSS_PROMOTION(4),
    @SerializedName("5") CONVERSATION_MESSAGE(5);

    private int value;

    NPAdObjectType(int value)
    {
        this.value = value;
    }

    /**
     * Returns the numeric code, e.g. 3 for NATIVE_AD, which matches the annotated string "3".
     */
    public final int getValue() {
        return value;
    }
}
