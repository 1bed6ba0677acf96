package com.pelverix.android.challenges;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.open.NPGsonSerializable;

/**
 * A player's state within a match, exchanged through Gson as the digit strings "0" to "4", from
 * NOT_PLAYED to PLAYING.
 */
public enum NPMatchUserStatus implements NPGsonSerializable {
    @SerializedName("0") NOT_PLAYED(0),
    @SerializedName("1") PLAYED(1),
    @SerializedName("2") DID_NOT_FINISH(2),
    @SerializedName("3") FORFEITED(3),
	@SerializedName("4") PLAYING(4);

    private int value;

    NPMatchUserStatus(int value) {
        this.value = value;
    }
}
