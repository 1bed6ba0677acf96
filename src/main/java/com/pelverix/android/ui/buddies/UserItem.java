package com.pelverix.android.ui.buddies;

import android.content.res.Resources;

import com.pelverix.android.R;
import com.pelverix.android.buddies.UserSearchResult;

/**
 * Row built from a UserSearchResult. Its fields are read once at construction, so later changes to the
 * profile do not show.
 */
public final class UserItem extends BuddyListItem {

    private final String name;
    private final String avatarUrl;
    private final String id;
    private final String status;

    public UserItem(final UserSearchResult buddy) {
        // No action callback is given. The row shows no button: the text is null and the color is
        // 0.
        super(null);
        this.id = buddy.getId();
        this.avatarUrl = buddy.getAvatarUrl();
        this.name = buddy.getName();
        this.status = buddy.getStatus();
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final String getAvatarUrl() {
        return this.avatarUrl;
    }

    @Override
    public final String getId() {
        return this.id;
    }

    public final String getStatus() {
        return this.status;
    }

    protected final boolean showsIcon() {
        return true;
    }

    @Override
    public final String getCountryCode() {
        // A search result carries no country, and this row shows no flag.
        return null;
    }

    @Override
    protected final boolean isSelectable() {
        return true;
    }

    @Override
    protected final boolean isClickable() {
        // The row can be selected but not clicked, and it always shows its icon.
        return false;
    }

    @Override
    protected final String getButtonText() {
        return null;
    }

    @Override
    protected final int getButtonColor(final Resources res) {
        return 0;
    }

    protected final int getButtonTextColor() {
        return R.color.np__white;
    }
}
