package com.pelverix.android.strings;

/**
 * This class represents an entry in a runtime downloadable set of strings
 */
public final class StringEntry implements Country {
	/**
	 * The key in this entry
	 */
	private final String key;

	/**
	 * The value in this entry
	 */
	private final String value;


	/**
	 * Constructor
	 */
	public StringEntry(final String key, final String value) {
		this.key = key;
		this.value = value;
	}


	@Override
	public final String getKey() {
		return key;
	}

	@Override
	public final String getValue() {
		return value;
	}

	@Override
	public final String toString() {
		// This throws NullPointerException if the entry was built with a null value.
		return value.toString();
	}

	@Override
	public final int compareTo(Object o) {
		final Country another = (Country)o;
		// Entries sort by value, the displayed text, not by key. The argument must be a Country,
		// or a ClassCastException is thrown.
		return value.compareTo(another.getValue());
	}

}
