package com.pelverix.android.ui.invite;

/**
 * The text a share action hands to the app the user picks.
 */
public final class ShareContent {

    private final String text;

    public ShareContent(final String text) {
        this.text = text;
    }

    public final String getText() {
        return text;
    }
}
