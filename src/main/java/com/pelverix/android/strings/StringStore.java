package com.pelverix.android.strings;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelverix.android.open.NPLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The raw resource is the baseline, and the local file holds overrides. Reads merge the two, and
 * saves touch only the file.
 */
public final class StringStore implements StringStorage {
	/**
	 * Context for this storage
	 */
	private final Context context;

	/**
	 * The local strings file.
	 */
	private final String stringsFile;

	/**
	 * The raw resource id of the local strings file.
	 */
	private final int stringsRawId;

	/**
	 * Local file to save the local countries version.
	 */
	private final String countriesFile;

	/**
	 * The raw resource id of the raw local countries file.
	 */
	private final int countriesRawId;

	/**
	 * JSON serializer used to write the files.
	 */
	private final Gson gson;

	/**
	 * Storage backed by raw resources and local files.
	 */
	public StringStore(final Context context, final String stringsFile, int stringsRawId, final String countriesFile, int countriesRawId) {
		this.context = context;
		this.stringsFile = stringsFile;
		this.stringsRawId = stringsRawId;
		this.countriesFile = countriesFile;
		this.countriesRawId = countriesRawId;
		this.gson = new Gson();
	}


	/**
	 * The file is applied after the raw resource, so a key present in both takes the file's value.
	 */
	@Override
	public final Map<String, String> getStrings() {
		// Read baseline strings from raw resources
		final Map<String, String> stringsMap = loadRawResource(stringsRawId);

		// Read dynamically updated strings from file
		final Map<String, String> updatesMap = loadFile(stringsFile);

		// Apply updates in map
		stringsMap.putAll(updatesMap);

		return stringsMap;
	}

	@Override
	public final void saveStrings(final Map<String, String> strings) {
		// Save the received map in the file
		Map<String, String> stringsMap = loadFile(stringsFile);
		// The update is merged into the existing file contents, so keys absent from this update
		// keep their saved values. Keys are never removed from the file.
		stringsMap.putAll(strings);
		writeFile(stringsMap, stringsFile);
	}

	@Override
	public final Map<String, String> getCountries() {
		// Read baseline countries from raw resources
		final Map<String, String> stringsMap = loadRawResource(countriesRawId);

		// Read dynamically updated countries from file
		final Map<String, String> updatesMap = loadFile(countriesFile);

		// Apply updates in map
		stringsMap.putAll(updatesMap);

		return stringsMap;
	}

	@Override
	public final void saveCountries(final Map<String, String> countries) {
		// Save the received map in the file
		final Map<String, String> countriesMap = loadFile(countriesFile);
		countriesMap.putAll(countries);
		writeFile(countriesMap, countriesFile);
	}


	/**
	 * Loads a raw resource file
	 */
	private Map<String, String> loadRawResource(int stringsRawId) {
		// Read baseline strings from raw resources
		final Map<String, String> stringsMap = new HashMap<String, String>();
		InputStream inputStream = null;
		try {
			// Only Resources.NotFoundException is caught, and it yields an empty map. Any other
			// exception from reading or parsing propagates to the caller.
			inputStream = context.getResources().openRawResource(stringsRawId);
			final Reader reader = new InputStreamReader(inputStream);
			// Add the json to the map of strings
			stringsMap.putAll(parseJson(new JsonParser().parse(reader).toString()));
		} catch(Resources.NotFoundException e) {
			final String errorMessage = "Failed to read baseline strings from raw reasource " + stringsRawId + ": " + e;
			NPLog.e(errorMessage);
		} finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch(final IOException e) {
					final String errorMessage = "Failed to close raw resource stream: " + e;
					NPLog.e(errorMessage);
				}
			}
		}
		return stringsMap;
	}

	/**
	 * Loads a file
	 */
	private Map<String, String> loadFile(final String file) {
		final Map<String, String> stringsMap = new HashMap<String, String>();
		// A missing file returns an empty map, so before the first save only the raw baseline is
		// used.
		if(!new File(file).exists()) {
			return stringsMap;
		}

		// Read dynamically updated strings from file
		FileReader fileReader = null;
		try {
			fileReader = new FileReader(file);
			stringsMap.putAll(parseJson(new JsonParser().parse(fileReader).toString()));
		} catch (final FileNotFoundException e) {
			final String errorMessage = "Cant find Nextpeer strings file - " + stringsFile + ", Exception - " + e.getMessage();
			NPLog.e(errorMessage);
		} finally {
			if(fileReader != null) {
				try {
					fileReader.close();
				} catch(final IOException e) {
					final String errorMessage = "Failed to close file stream: " + e;
					NPLog.e(errorMessage);
				}	
			}
		}

		return stringsMap;
	}

	/**
	 * Writes a given map of strings to a file
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void writeFile(Map stringsMap, final String fileName) {
		final String json;
		if(stringsMap == null) {
			// A missing map is written as JSON null
			final StringWriter stringWriter = new StringWriter();
			gson.toJson(JsonNull.INSTANCE, stringWriter);
			json = stringWriter.toString();
		} else {
			json = gson.toJson(stringsMap, stringsMap.getClass());
		}
		FileWriter fileWriter = null;
		try {
			// FileWriter truncates the file and rewrites the whole map. An IOException is logged,
			// not rethrown, so callers cannot tell that the save failed.
			fileWriter = new FileWriter(fileName);
			fileWriter.write(json);
			fileWriter.flush();
		} catch(final IOException e) {
			final String errorMessage = "Failed to write Nextpeer strings to file - " + stringsFile + ", Exception - " + e.getMessage();
			NPLog.e(errorMessage);
		} finally {
			if(fileWriter != null) {
				try {
					fileWriter.close();
				} catch(final IOException e) {
					final String errorMessage = "Failed to close Nextpeer strings file, " + e;
					NPLog.e(errorMessage);
				}
			}
		}
	}

	/**
	 * Parses a json string to a hashmap of strings.
	 */
	private static HashMap<String, String> parseJson(final String json) {
		// The top-level JSON must cast to JsonObject; anything else throws ClassCastException, which
		// neither loader catches.
		final JsonObject jsonObject = (JsonObject) new JsonParser().parse(json);
		final Iterator<?> iterator = jsonObject.entrySet().iterator();
		final HashMap<String, String> map = new HashMap<String, String>();
		while(iterator.hasNext()) {
			final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
			map.put((String) entry.getKey(), ((JsonElement) entry.getValue()).getAsString());
		}
		return map;

	}
}
