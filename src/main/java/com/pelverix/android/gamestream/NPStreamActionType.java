/*
 * Action types for stream items. Gson maps each constant to its annotated digit string, from
 * INSTALL as "0" to OPEN_POST_DETAILS as "4".
 */
package com.pelverix.android.gamestream;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.open.NPGsonSerializable;

public enum NPStreamActionType implements NPGsonSerializable {
    @SerializedName("0") INSTALL(0),
    @SerializedName("1") OPEN_WEB_VIEW(1),
    @SerializedName("2") CREATE_MATCH(2),
    @SerializedName("3") SHARE(3),
	@SerializedName("4") OPEN_POST_DETAILS(4);

    private int value;

    NPStreamActionType(int value) {
        this.value = value;
    }
}
