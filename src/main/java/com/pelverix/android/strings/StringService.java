package com.pelverix.android.strings;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.pelverix.android.R;
import com.pelverix.android.common.AppPrefs;
import com.pelverix.android.network.ResponseParseException;
import com.pelverix.android.network.WebResponse;
import com.pelverix.android.network.WebServiceCallback;
import com.pelverix.android.network.WebServiceClient;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.CancellableRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This is a process-wide singleton. Strings and countries are loaded from storage when it is
 * constructed, then refreshed by one network request.
 */
public final class StringService {
	/**
	 * Instance of this class
	 */
	private static StringService instance = null;

	/**
	 * The used resources
	 */
	private final Resources resources;

	/**
	 * The storage used to store the string and country data
	 */
	private final StringStorage storage;

	/**
	 * The map of strings in the system
	 */
	private final Map<String, String> strings;


	/**
	 * The countries
	 */
	private final Map<String, Country> entries;

	/**
	 * Cancellable request saved to allow canceling it
	 */
	private CancellableRequest pendingRequest = null;

	public interface CitiesCallback {
		public void onCitiesLoaded(final List<String> cities);
	}

	/**
	 * Initialize this singleton
	 */
	public static void init(final Context context) {
		// Don't initialize twice
		if(instance != null) {
			return;
		}

		// Later calls are ignored, so the context from the first call is the one kept.
		instance = new StringService(context);
	}

	/**
	 * @return The instance of this class
	 */
	public static StringService getInstance() {
		if(instance == null) {
			final String errorMessage = "Tried to access " + StringService.class.getSimpleName() + " without initialize it first";
			NPLog.sendErrorToConsoleInAnyCase(errorMessage);
		}

		// This returns null when init was never called; the error is only logged.
		return instance;
	}


	/**
	 * The constructor is simple and sets the singleton data and initiates a call
	 * to download strings updates from the cloud.
	 */
	private StringService (final Context context) {
		// Read the strings from the storage
		this.strings = new HashMap<String, String>();
		this.entries = new HashMap<String, Country>();
		this.storage = new StringStore(context,
				context.getFilesDir() + "/np__strings.json",
				R.raw.nplocalstrings,
				context.getFilesDir() + "/np__countries.json",
				R.raw.npcountries);
		// Both maps and storage must be assigned before these reloads, because the reloads fill
		// the maps from storage.
		reloadStrings();
		reloadEntries();

		// Save used resources
		this.resources = context.getResources();

		// Initiate a request to download more strings if needed
		this.initiateDownloadStringsUpdatesRequest();
	}

	/**
	 * This method will initiate a network call to download strings
	 */
	private void initiateDownloadStringsUpdatesRequest() {
		// This is the "currentTime" saved from the last successful response below.
		final String lastUpdate = AppPrefs.getInstance().getLastLoginAuth();

		// Two-letter language code of the default locale, legacy codes mapped to current ones
		final Locale locale = Locale.getDefault();
		final String language = locale.getLanguage();
		final String currentLangCode;
		// Anything not exactly two letters falls back to English; for example, "fil" becomes "en".
		// Otherwise, "iw" becomes "he", "in" becomes "id" and "ji" becomes "yi".
		if(TextUtils.isEmpty(language) || language.length() != 2) {
			currentLangCode = "en";
		} else if(language.equalsIgnoreCase("IW")) {
			currentLangCode = "he";
		} else if(language.equalsIgnoreCase("IN")) {
			currentLangCode = "id";
		} else if(language.equalsIgnoreCase("JI")) {
			currentLangCode = "yi";
		} else {
			currentLangCode = language.toLowerCase(locale);
		}

		WebServiceClient.getInstance().getClientStrings(lastUpdate, currentLangCode, new WebServiceCallback() {
			@Override
			public final void onSuccess(final WebResponse webResponse) {
				NPLog.d("Get client strings ended successfully.");

				// Extract the constant strings from the map
				try {
					// Each section is parsed in its own try block, so a failure in strings still
					// lets countries and the time be processed.
					final Map<String, Object> stringsMap = webResponse.getMap("strings");
					if(stringsMap != null) {
						final Map<String, String> copyMap = copyStrings(stringsMap);
						storage.saveStrings(copyMap);
						// The save comes before the reload, so the reload picks up the merged
						// baseline and file contents.
						reloadStrings();
					}
				} catch(final ResponseParseException e) {
					final String errorMessage = "Get strings failed to parse string response with error: " + e.getMessage();
					NPLog.e(errorMessage);
				}

				// Extract the country strings from the map
				try {
					final Map<String, Object> entriesMap = webResponse.getMap("countries");
					if(entriesMap != null) {
						final Map<String, String> copyMap = copyStrings(entriesMap);
						storage.saveCountries(copyMap);
						// Entries are not cleared first. Existing ids are overwritten, and none
						// are removed.
						reloadEntries();
					}
				} catch(final ResponseParseException e) {
					final String errorMessage = "Get countries failed to parse response with error: " + e.getMessage();
					NPLog.e(errorMessage);
				}

				// Set the current time of fetching the last response strings
				try {
					final String cacheTime = webResponse.getString("currentTime");
					// The time is stored only if it parses, and this happens regardless of whether
					// strings or countries parsed.
					AppPrefs.getInstance().setLastLoginAuth(cacheTime);
				} catch (final ResponseParseException e) {
					final String errorMessage = "Get Strings failed to parse cacheTime response with error: " + e.getMessage();
					NPLog.e(errorMessage);
				}
			}

			@Override
			public final void onFailure(Throwable error, String content, Integer statusCode) {
				// On failure, the cached strings, countries and last update time all stay
				// unchanged.
				NPLog.d("Failed to fetch strings.");
			}
		});
	}

	/**
	 * @return The string corresponding to the given key, or the key itself if it doesn't exist
	 */
	public final String getString(final String key) {
		// A key mapped to null returns null. A missing key returns the key itself; for example,
		// getString("np__ok") returns "np__ok".
		if(strings.containsKey(key)) {
			return strings.get(key);
		} else {
			final String errorMessage = "String service - the key - " + key + " doesn't exist";
			NPLog.e(errorMessage);
		}

		// We failed to retrieve the actual value - return the key
		return key;
	}

	/**
	 * @param resId The resource ID.
	 * @param formatArgs The format arguments that will be used for substitution.
	 * @return The string data associated with the resource, stripped of styled
	 *         text information.
	 */
	public final String getFormattedString(final int resId, final Object... formatArgs) {
		// The resource is resolved and formatted first. The formatted text is then the lookup key,
		// and it is also the fallback result.
		final String string = resources.getString(resId, formatArgs);
		return getString(string);
	}

	/**
	 * Gets a map of <id - country name> values
	 */
	public final Map<String, Country> getEntries() {
		// This returns the internal map itself, so later reloads change what callers see.
		return entries;
	}

	/**
	 * Fetches a list of cities given a country 
	 */
	public final void fetchCities(final String countryId, final String languageId, final CitiesCallback callback) {
		// Cancel any outstanding request
		if(pendingRequest != null) {
			// Only the latest cities request is tracked, and starting a new one cancels the
			// previous one.
			pendingRequest.cancel();
			pendingRequest = null;
		}

		pendingRequest = WebServiceClient.getInstance().getCities(countryId, languageId, new WebServiceCallback() {
			@Override
			public final void onSuccess(final WebResponse webResponse) {
				NPLog.d("Get Cities ended successfully.");
				// The callback is never invoked on a parse error or on failure, so the caller gets
				// no call at all in those cases.
				pendingRequest = null;

				// Extract the cities list from the response
				List<String> cities = null;
				try {
					cities = webResponse.getStringList("cities");
				} catch(final ResponseParseException e) {
					final String errorMessage = "Get countries failed to parse response with error: " + e.getMessage();
					NPLog.e(errorMessage);
					return;
				}
				
				if (callback != null) {
					callback.onCitiesLoaded(cities);
				}
			}

			@Override
			public final void onFailure(Throwable error, String content, Integer statusCode) {
				NPLog.d("Failed to fetch cities list.");
				pendingRequest = null;
			}
		});
	}

	/**
	 * Reloads this service's strings from the storage.
	 */
	private void reloadStrings() {
		strings.clear();
		strings.putAll(storage.getStrings());
	}

	/**
	 * Reloads this service's countries from the storage.
	 */
	private void reloadEntries() {
		final Map<String, String> stringEntryMap = storage.getCountries();
		for(final Map.Entry<String, String> entry : stringEntryMap.entrySet()) {
			// A null value here throws NullPointerException.
			entries.put(entry.getKey(), new StringEntry(entry.getKey(), entry.getValue().toString()));
		}
	}

	/**
	 * Helper function that makes a copy of an object of type Map<String,Object> into Map<String, String>
	 * @param stringsMap The map to copy
	 * @return A map<String, String> copy of map
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Map copyStrings(final Map stringsMap) {
		final Map<String, String> copyMap = new HashMap<String, String>();
		Iterator<Map.Entry<String, Object>> it = stringsMap.entrySet().iterator();
		while(it.hasNext()) {
			final Map.Entry<String, Object> pairs = it.next();
			// A non-String value throws ClassCastException. The ResponseParseException handlers in
			// the caller do not catch it.
			copyMap.put(pairs.getKey(), (String) pairs.getValue());
		}
		return copyMap;
	}
}
