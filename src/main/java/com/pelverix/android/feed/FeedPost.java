/*
 * A feed post whose JSON title and title image are returned as the user name and user image that
 * PostItem declares.
 */
package com.pelverix.android.feed;

import com.google.gson.annotations.SerializedName;

public final class FeedPost extends PostItem {
    @SerializedName("title")
    private String title;
    @SerializedName("titleImageUrl")
    private String titleImageUrl;

    @Override
    public String getUserName() {
        return title;
    }

    @Override
    public String getUserImageUrl() {
        return titleImageUrl;
    }
}
