/*
 * Thin wrappers over the StringService singleton that log an error and return null when it does
 * not exist, plus a helper that substitutes %NAME% placeholders keyed by the NetworkName
 * constants.
 */
package com.pelverix.android.common.text;

import com.pelverix.android.open.NPLog;
import com.pelverix.android.strings.StringService;

public final class StringLookup
{
	public static String getFormatted(int keyResource, Object ... args)
	{
		StringService stringService = StringService.getInstance();
		if (null == stringService)
		{
			NPLog.e("String Service is null");
			return null;
		}
		
		return stringService.getFormattedString(keyResource, args);
	}
	
	public static String getByName(String key)
	{
		StringService stringService = StringService.getInstance();
		if (null == stringService)
		{
			NPLog.e("String Service is null");
			return null;
		}
		
		return stringService.getString(key);
	}
	
	/**
	 * Replaces %NAME% (the enum constant's name) in the source with the given value, if it is not null.
	 */
	public static String replacePlaceholder(String source, NetworkName networkName, String valueToReplace)
	{
		// For GAME_NAME the key is "%GAME_NAME%" and every occurrence is replaced. The source
		// comes back unchanged when the key is absent or the value is null.
		String placeholderKey = new StringBuilder("%").append(networkName.name()).append("%").toString();
		if (source.contains(placeholderKey) && null != valueToReplace)
		{
			return source.replace(placeholderKey, valueToReplace);
		}
		
		return source;
	}
	
	public enum NetworkName
	{
		USER_NAME,
		GAME_NAME,
		TARGET_URL,
		NEXTPEER_ID,
		EXTERNAL_NETWORK_NAME;
	}
}
