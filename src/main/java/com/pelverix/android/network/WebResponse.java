package com.pelverix.android.network;

import java.util.List;
import java.util.Map;

/** Defines an interface for getting values out of responses from Nextpeer web services */
public interface WebResponse {

	/**
	 * Retrieves a value as string
	 * @param key the key of the value
     * @return the string value
     * @throws ResponseParseException
	 */
	public String getString(String key) throws ResponseParseException;

	/**
	 * Retrieves a value as string, returns a default value in case the value is missing or an error occurred
	 * @param key the key of the value
	 * @param defaultValue value to return in case of error
	 * @return the string value
     */
	public String getString(String key, String defaultValue);

	/**
	 * Retrieves a value as int, returns a default value in case the value is missing or an error occurred
	 * @param key the key of the value
	 * @param defaultValue value to return in case of error
	 * @return the int value
     */
	public int getInt(String key, int defaultValue);

	/**
	 * Retrieves a value of maping from string into objects
	 *
	 * @param key
	 *            the key for the set of objects that need to be parsed.
     * @return Hashmap that holds string as key and Object as value
     * @throws ResponseParseException
     */
	public Map<String, Object> getMap(String key) throws ResponseParseException;

	/**
	 * Parses a specific value from the response as a list of strings
	 *
	 * @param key
	 * @return List of string
	 */
	public List<String> getStringList(String key) throws ResponseParseException;

	/**
	 * Parses a specific value as a WebResponse object
	 * @param key the key of the value
     * @return the translated WebResponse
     * @throws ResponseParseException
     */
	public WebResponse getObject(String key) throws ResponseParseException;

	/**
	 * Parses a long value from the response
	 * @param key the key of the value
     * @return the parsed long
     */
	public long getLong(String key);

	/**
	 * Retrieves a value as object of T type
	 * @param classOfT the class of the wanted object
	 * @return the object of that class
     * @throws ResponseParseException
     */
	public <T> T getAs(Class<T> classOfT) throws ResponseParseException;
}
