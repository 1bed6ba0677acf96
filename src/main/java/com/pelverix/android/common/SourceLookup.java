/*
 * Maps a name to the Gender constant whose name matches it ignoring case, falling back to
 * Gender.UNKNOWN.
 */
package com.pelverix.android.common;

import com.pelverix.android.session2.UserSettings.Gender;

public final class SourceLookup
{
	public static Gender findByName(String findValue)
	{
		for (Gender gender : Gender.values())
		{
			if (findValue.equalsIgnoreCase(gender.name()))
			{
				return gender;
			}
		}
		
		return Gender.UNKNOWN;
	}
}
