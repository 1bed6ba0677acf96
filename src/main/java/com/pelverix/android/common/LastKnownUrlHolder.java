package com.pelverix.android.common;

/**
 * A view that remembers the URL last loaded into it.
 */
public interface LastKnownUrlHolder
{
	public String getLastKnownLoadedUrl();

	public void setLastKnownLoadedUrl(String url);
}
