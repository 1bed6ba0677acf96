package com.pelverix.android.strings;

/**
 * A country: its code as key and its name as value.
 */
@SuppressWarnings("rawtypes")
public interface Country extends Comparable {
	public String getKey();

	public String getValue();
}
