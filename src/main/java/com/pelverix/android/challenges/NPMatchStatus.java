/*
 * Match states that Gson maps to and from digit strings: ONGOING is "0", COMPLETED "1", LOCKED
 * "2".
 */
package com.pelverix.android.challenges;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.open.NPGsonSerializable;

public enum NPMatchStatus implements NPGsonSerializable {
	@SerializedName("0") ONGOING(0),
    @SerializedName("1") COMPLETED(1),
    @SerializedName("2") LOCKED(2);

    private int value;

    NPMatchStatus(int value) {
        this.value = value;
    }
}
