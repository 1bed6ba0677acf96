package com.pelverix.android.feed;

import com.c.a.a.ac;

/**
 * The title and title image are exposed as the poster's name and image.
 */
public final class FeedPost extends PostItem {
    @ac(a = "title")
    private String title;
    @ac(a = "titleImageUrl")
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
