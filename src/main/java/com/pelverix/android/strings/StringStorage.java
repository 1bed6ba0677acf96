package com.pelverix.android.strings;

import java.util.Map;

/**
 * This class is responsible for storing strings in local storage or in other storage means.
 */
public interface StringStorage {
	/**
	 * Gets strings from the storage.
	 */
	public Map<String, String> getStrings();

	/**
	 * Gets countries from the storage.
	 */
	public Map<String, String> getCountries();

	/**
	 * Saves the strings in the storage.
	 */
	public void saveStrings(final Map<String, String> strings);

	/**
	 * Saves the countries in the storage.
	 */
	public void saveCountries(final Map<String, String> strings);
}
