/*
 * Wraps one Gson JsonObject and reads typed values out of it by key. Each keyed read first rejects
 * a null key through checkKey, then looks the key up. The strict readers log every problem through
 * NPLog and throw ResponseParseException, while the two-argument getString, getInt and getLong
 * test hasKey first and turn any failure into a default or zero. getObject wraps a nested object
 * in a new JsonWebResponse so reads can go further down the tree, and getAs maps the whole object
 * onto a class with Gson.
 */
package com.pelverix.android.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.Primitives;
import com.google.gson.internal.bind.JsonTreeReader;
import com.google.gson.reflect.TypeToken;
import com.pelverix.android.open.NPLog;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WebResponse implemented through a JSON object
 */
public final class JsonWebResponse implements WebResponse {
	/**
	 * The parsed response body; every read in this class looks keys up in it and none of them
	 * changes it.
	 */
	private final JsonObject json;

	/**
	 * The object is kept as given with no null check, so a null here only shows up as a
	 * NullPointerException at the first keyed read.
	 */
	public JsonWebResponse(final JsonObject json) {
		this.json = json;
	}

	@Override
	public String getString(final String key) throws ResponseParseException {
		checkKey(key);

		String value = null;
		// get returns null only when the key is absent; an explicit JSON null comes back as
		// JsonNull, passes this test and then fails in getAsString with
		// UnsupportedOperationException.
		final JsonElement jsonElement = json.get(key);
		if (jsonElement != null) {
			try {
				// Non-string primitives are turned to text, so a number 5 gives "5" and true gives
				// "true"; an array with exactly one element yields that element's text.
				value = jsonElement.getAsString();
			} catch (final ClassCastException e) {
				final String errorMessage = new StringBuilder(
						"The web response value with key - ").append(key)
						.append(", can not be cast to String").toString();
				NPLog.e(errorMessage);
				throw new ResponseParseException(errorMessage, e);
			} catch (final IllegalArgumentException | IllegalStateException e) {
				final String errorMessage = new StringBuilder(
						"The web response value  with key - ").append(key)
						.append(", contains more than a single element.")
						.toString();
				NPLog.e(errorMessage);
				throw new ResponseParseException(errorMessage, e);
			} catch (final UnsupportedOperationException e) {
				final String errorMessage = new StringBuilder(
						"The jsonElement which wrap the web response value  with key - ")
						.append(key)
						.append(", doesn't support getAsString() operation.")
						.toString();
				NPLog.e(errorMessage);
				throw new ResponseParseException(errorMessage, e);
			}
		} else {
			final String errorMessage = new StringBuilder("The key - ")
					.append(key).append(", is not exist").toString();
			NPLog.e(errorMessage);
			throw new ResponseParseException(errorMessage);
		}

		return value;
	}

	@Override
	public Map getMap(final String key) throws ResponseParseException {
		// Raw Map result with the same contents and the same errors as readMap.
		return readMap(key);
	}

	/**
	 * Retrieves a value as string, returns a default value in case the value is missing or an error occurred
	 * @param key the key of the value
	 * @param defaultValue value to return in case of error
	 * @return the string value
	 */
	@Override
	public String getString(final String key, final String defaultValue) {
		// Testing hasKey first means a missing key returns the default without logging, while a
		// present but unreadable value is still logged by getString before the default comes back;
		// for example {"n":null} with default "x" gives "x".
		if (hasKey(key)) {
			try {
				return getString(key);
			} catch (final ResponseParseException t) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	@Override
	public int getInt(final String key, final int defaultValue) {
		// Same pattern for int: a JsonNull value counts as missing in readInt and a string such as
		// "abc" fails number parsing, so both give the default, while the string "7" parses to 7.
		if (hasKey(key)) {
			try {
				return readInt(key);
			} catch (final ResponseParseException t) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	@Override
	public long getLong(final String key) {
		// No default can be passed, so 0 comes back for a missing key, an explicit null and an
		// unparsable value alike, and the caller cannot tell these apart from a stored 0.
		if (hasKey(key)) {
			try {
				return readLong(key);
			} catch (final ResponseParseException t) {
				return 0;
			}
		} else {
			return 0;
		}
	}

	private int readInt(final String key) throws ResponseParseException {
		checkKey(key);

		Integer value = null;
		final JsonElement jsonElement = json.get(key);
		// Unlike readLong, an element that is a JsonNull counts as absent and is reported as a missing
		// key.
		if (jsonElement != null && !(jsonElement instanceof JsonNull)) {
			try {
				value = jsonElement.getAsInt();
			} catch (final ClassCastException e) {
				final String errorMessage = new StringBuilder(
						"The web response value with key - ").append(key)
						.append(", can not be cast to int").toString();
				NPLog.e(errorMessage);
				throw new ResponseParseException(errorMessage, e);
			} catch (final IllegalArgumentException | IllegalStateException e) {
				final String errorMessage = new StringBuilder(
						"The web response value  with key - ").append(key)
						.append(", contains more than a single element.")
						.toString();
				NPLog.e(errorMessage);
				throw new ResponseParseException(errorMessage, e);
			} catch (final UnsupportedOperationException e) {
				final String errorMessage = new StringBuilder(
						"The jsonElement which wrap the web response value  with key - ")
						.append(key)
						.append(", doesn't support getAsInt() operation.")
						.toString();
				NPLog.e(errorMessage);
				throw new ResponseParseException(errorMessage, e);
			}
		} else {
			final String errorMessage = new StringBuilder("The key - ")
					.append(key).append(", is not exist").toString();
			NPLog.e(errorMessage);
			throw new ResponseParseException(errorMessage);
		}

		// Unboxing cannot meet null here because every path that leaves value unset throws first.
		return value;
	}
	private long readLong(final String key) throws ResponseParseException {
		checkKey(key);

		Long value = null;
		final JsonElement jsonElement = json.get(key);
		// Only a truly absent key is refused here; a JsonNull value goes on to getAsLong and fails
		// with UnsupportedOperationException, which getLong then turns into 0.
		if (jsonElement != null) {
			try {
				value = jsonElement.getAsLong();
			} catch (final ClassCastException e) {
				final String errorMessage = new StringBuilder(
						"The web response value with key - ").append(key)
						.append(", can not be cast to long").toString();
				NPLog.e(errorMessage);
				throw new ResponseParseException(errorMessage, e);
			} catch (final IllegalArgumentException | IllegalStateException e) {
				final String errorMessage = new StringBuilder(
						"The web response value with key - ").append(key)
						.append(", contains more than a single element.")
						.toString();
				NPLog.e(errorMessage);
				throw new ResponseParseException(errorMessage, e);
			} catch (final UnsupportedOperationException e) {
				final String errorMessage = new StringBuilder(
						"The jsonElement which wrap the web response value  with key - ")
						.append(key)
						.append(", doesn't support getAsLong() operation.")
						.toString();
				NPLog.e(errorMessage);
				throw new ResponseParseException(errorMessage, e);
			}
		} else {
			final String errorMessage = new StringBuilder("The key - ")
					.append(key).append(", is not exist").toString();
			NPLog.e(errorMessage);
			throw new ResponseParseException(errorMessage);
		}

		return value;
	}

	@Override
	public WebResponse getObject(final String key) throws ResponseParseException {
		checkKey(key);

		JsonWebResponse value = null;
		final JsonElement jsonElement = json.get(key);
		if (jsonElement != null) {
			try {
				// getAsJsonObject throws IllegalStateException for any value that is not an
				// object, such as "x" or [1]; the nested object becomes its own JsonWebResponse so
				// callers can read its keys the same way.
				value = new JsonWebResponse(jsonElement.getAsJsonObject());
			} catch (final IllegalArgumentException | IllegalStateException e) {
				final String errorMessage = new StringBuilder(
						"The web response value with key - ").append(key)
						.append(", can not be cast to JsonObject").toString();
				NPLog.e(errorMessage);
				throw new ResponseParseException(errorMessage, e);
			}
		} else {
			final String errorMessage = new StringBuilder("The key - ")
					.append(key).append(", is not exist").toString();
			NPLog.e(errorMessage);
			throw new ResponseParseException(errorMessage);
		}

		return value;
	}

	private boolean hasKey(final String key) {
		// True also for a key whose value is an explicit JSON null.
		return json.has(key);
	}
	/**
	 * Gson's Object type turns JSON numbers into Double, nested objects into maps and arrays into
	 * lists, so {"m":{"a":1}} read with key "m" yields a map holding a=1.0.
	 */
	private HashMap<String, Object> readMap(final String key) throws ResponseParseException {
		checkKey(key);

		final Type objectType = new TypeToken<HashMap<String, Object>>() {
		}.getType();

		// An explicit JSON null passes this test, and Gson then reads it as a null map.
		if (json.get(key) != null) {
			try {
				final Gson gson = new Gson();
				final JsonElement object = json.get(key);
				// The element is read straight from the tree through JsonTreeReader rather than
				// being written back to text first.
				return object == null ? null : (HashMap<String, Object>) gson.fromJson(
						new JsonTreeReader(object), objectType);

			} catch (final JsonSyntaxException e) {
				// Gson raises JsonSyntaxException when the value is not an object, for example a
				// string or an array.
				final String error = new StringBuilder("The web response value with key - ").append(key)
						.append(", can not be cast to HashMap<String, Object>").toString();
				NPLog.e(error);
				throw new ResponseParseException(error, e);
			}
		} else {
			final String errorMessage = new StringBuilder("The key - ").append(key).append(", is not exist").toString();
			NPLog.e(errorMessage);
			throw new ResponseParseException(errorMessage);
		}
	}

	@Override
	public List<String> getStringList(final String key) throws ResponseParseException {
		checkKey(key);

		// The anonymous TypeToken subclass keeps the List<String> type argument that erasure would
		// otherwise drop.
		final Type objectType = new TypeToken<List<String>>() {
		}.getType();

		if (json.get(key) != null) {
			try {
				final Gson gson = new Gson();
				// Unlike readMap, the element is written back to JSON text and parsed again;
				// numbers and booleans in the array are read as strings, so [1,true] gives "1" and
				// "true", and an explicit null value gives a null list.
				return gson.fromJson(json.get(key).toString(), objectType);
			} catch (final JsonSyntaxException e) {
				// A value that is not an array, such as an object, fails with JsonSyntaxException
				// and ends up here.
				final String error = new StringBuilder("The web response value with key - ").append(key)
						.append(", can not be cast to List<String>").toString();
				NPLog.e(error);
				throw new ResponseParseException(error, e);
			}
		} else {
			final String errorMessage = new StringBuilder("The key - ").append(key).append(", is not exist").toString();
			NPLog.e(errorMessage);
			throw new ResponseParseException(errorMessage);
		}
	}

	@Override
	public <T> T getAs(final Class<T> classOfT) throws ResponseParseException {
		try {
			final GsonBuilder builder = new GsonBuilder();
			// Date fields in the target class are expected as year-month-day text in this pattern.
			builder.setDateFormat("yyyy-MM-dd");
			final Gson gson = builder.create();
			// The whole object is written to text and parsed again as classOfT; Primitives.wrap
			// maps a primitive class such as int.class to Integer, because Class.cast on a
			// primitive class rejects every non-null value.
			return Primitives.wrap(classOfT).cast(gson.fromJson(json.toString(), classOfT));
		} catch (final JsonSyntaxException e) {
			// Only JsonSyntaxException is turned into ResponseParseException; other exceptions
			// from Gson are not caught here.
			final String errorMessage = new StringBuilder(
					"The web response content can not be cast to - ").append(
							classOfT.getName()).toString();
			NPLog.e(errorMessage);
			throw new ResponseParseException(errorMessage, e);
		}
	}

	private static void checkKey(final String key) throws ResponseParseException {
		// Every keyed read calls this first, so a null key is logged and thrown as
		// ResponseParseException before the map is touched.
		if (key == null) {
			final String errorMessage = "The web response key is null";
			NPLog.e(errorMessage);
			throw new ResponseParseException(errorMessage);
		}
	}
}
