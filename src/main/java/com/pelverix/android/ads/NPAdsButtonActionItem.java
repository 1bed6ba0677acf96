/*
 * Holds one ad button's action type and text, filled by Gson from the keys type and text, and
 * carries them between components in a Parcel. writeToParcel writes the enum by name and then the
 * text, and CREATOR reads them back in that same order.
 */
package com.pelverix.android.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One button action of a native ad: its type and its button text (markup).
 */
public final class NPAdsButtonActionItem implements Parcelable {

    @SerializedName("type")
    private NPNativeAdsGameActionType actionType;
    @SerializedName("text")
    private String buttonText;

    public NPNativeAdsGameActionType getActionType() {
        return actionType;
    }

    public String getButtonText() {
        return buttonText;
    }

    @Override
    public String toString() {
        return "NPAdsButtonActionItem [type=" + actionType + ", text=" + buttonText + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The enum travels as its name, with null kept as null; on reading, the name must match a
        // constant of NPNativeAdsGameActionType or valueOf throws IllegalArgumentException.
        out.writeString(actionType == null ? null : actionType.name());
        out.writeString(buttonText);
    }

    public static final Parcelable.Creator<NPAdsButtonActionItem> CREATOR = new Parcelable.Creator<NPAdsButtonActionItem>() {
        @Override
        public NPAdsButtonActionItem createFromParcel(Parcel in) {
            NPAdsButtonActionItem item = new NPAdsButtonActionItem();
            String type = in.readString();
            item.actionType = (type == null) ? null : NPNativeAdsGameActionType.valueOf(type);
            item.buttonText = in.readString();
            return item;
        }

        @Override
        public NPAdsButtonActionItem[] newArray(int size) {
            return new NPAdsButtonActionItem[size];
        }
    };
}
