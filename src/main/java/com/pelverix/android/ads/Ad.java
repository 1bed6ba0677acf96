package com.pelverix.android.ads;

/**
 * An ad whose view can be reported: its object type (see {@link NPAdObjectType}) and id.
 */
public interface Ad {

    public int getObjectType();

    public String getObjectId();
}
