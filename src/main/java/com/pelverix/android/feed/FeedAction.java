/*
 * Holds one action read by Gson from the JSON fields type, text and webViewUrl, exposing the raw
 * numeric type through PostActionType.fromCode; equality and hashing depend on text alone.
 */
package com.pelverix.android.feed;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class FeedAction implements Serializable {
    @SerializedName("type")
    private int type;
    @SerializedName("text")
    private String text;
    @SerializedName("webViewUrl")
    private String webViewUrl;
    
    public PostActionType getActionType() {
        return PostActionType.fromCode(type);
    }
    
    public String getText() {
        return text;
    }
    
    public String getWebViewUrl() {
        return webViewUrl;
    }

    /**
     * Only text contributes, matching equals, so two actions with the same text but a different
     * type or URL are equal and hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((text == null) ? 0 : text.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FeedAction other = (FeedAction) obj;
        if (text == null) {
            if (other.text != null)
                return false;
        } else if (!text.equals(other.text))
            return false;
        return true;
    }
}
