/*
 * Game action types for native ads, mapped by Gson to the digit strings in the annotations:
 * INSTALL is "0" and CREATE_MATCH is "2".
 */
package com.pelverix.android.ads;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.open.NPGsonSerializable;

public enum NPNativeAdsGameActionType implements NPGsonSerializable {
    @SerializedName("0") INSTALL(0),
    @SerializedName("2") CREATE_MATCH(2);

    private int value;

    NPNativeAdsGameActionType(int value) {
        this.value = value;
    }
}
