/*
 * Holds one native ad or profile game as Gson fills it from a server reply, and implements Ad so
 * AdDownloader can report its view by object type and id. It is Parcelable: writeToParcel writes
 * the eight fields in a fixed order and CREATOR reads them back in that same order, rebuilding the
 * button actions through NPAdsButtonActionItem.CREATOR.
 */
package com.pelverix.android.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A native ad (or a game on a profile): picture, title, text, the game it stands for and its
 * button actions. It is reported to the server by its object type and id.
 */
public final class NPNativeAdItem implements Ad, Parcelable {

    /**
     * An int, so Gson leaves 0 here when the key is missing.
     */
    @SerializedName("objectType")
    private int objectType;
    @SerializedName("objectId")
    private String objectId;
    @SerializedName("gameId")
    private String gameId;
    @SerializedName("gameName")
    private String gameName;
    @SerializedName("title")
    private String title;
    @SerializedName("text")
    private String text;
    @SerializedName("imageUrl")
    private String imageUrl;
    /**
     * Null when the reply has no buttonActions key; the getter returns this list itself.
     */
    @SerializedName("buttonActions")
    private List<NPAdsButtonActionItem> buttonActionItems;

    @Override
    public int getObjectType() {
        return objectType;
    }

    @Override
    public String getObjectId() {
        return objectId;
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameName() {
        return gameName;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<NPAdsButtonActionItem> getButtonActionItems() {
        return buttonActionItems;
    }

    @Override
    public String toString() {
        return "NPNativeAdItem [objectType=" + objectType + ", objectId=" + objectId + ", gameId=" + gameId + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match createFromParcel exactly; a new field has to go at the
        // same position in both.
        out.writeInt(objectType);
        out.writeString(objectId);
        out.writeString(gameId);
        out.writeString(gameName);
        out.writeString(title);
        out.writeString(text);
        out.writeString(imageUrl);
        // writeTypedList also records a null list, and createTypedArrayList then gives back null,
        // so a missing list survives the round trip as null.
        out.writeTypedList(buttonActionItems);
    }

    public static final Parcelable.Creator<NPNativeAdItem> CREATOR = new Parcelable.Creator<NPNativeAdItem>() {
        @Override
        public NPNativeAdItem createFromParcel(Parcel in) {
            NPNativeAdItem item = new NPNativeAdItem();
            item.objectType = in.readInt();
            item.objectId = in.readString();
            item.gameId = in.readString();
            item.gameName = in.readString();
            item.title = in.readString();
            item.text = in.readString();
            item.imageUrl = in.readString();
            item.buttonActionItems = in.createTypedArrayList(NPAdsButtonActionItem.CREATOR);
            return item;
        }

        @Override
        public NPNativeAdItem[] newArray(int size) {
            return new NPNativeAdItem[size];
        }
    };
}
