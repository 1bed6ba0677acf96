/*
 * Reads a map entry as a number and narrows it to an Integer. Number values are used as they are,
 * and String values are parsed with the default-locale NumberFormat. A null map, a missing key or
 * an unparsable value gives null.
 */
package com.pelverix.android.common.text;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Map;

public final class MapNumbers
{
	private static int counter = 0;
	private static Number parseNumber(Map<?,?> map, Object key)
	{
		
		if (null == map)
		{
			return null;
		}
		
		Object value = map.get(key);
		
		if (null == value)
		{
			return null;
		}
		else if (value instanceof Number)
		{
			return (Number)value;
		}
		else if (value instanceof String)
		{
			try
			{
				return NumberFormat.getInstance().parse((String)value);	
			}
			catch (ParseException ex)
			{
				System.out.println(new StringBuilder("INFO: Exception: ").append(ex).toString());
			}
		}
		
		return null;
	}
	
	public static Integer getInteger(Map<?,?> map, Object key) {
		Number val = parseNumber(map, key);
		if (null == val)
		{
			return null;
		}
		
		if (val instanceof Integer) {
			return (Integer)val;
		} else {
			// intValue truncates, so a Double of 3.9 yields 3.
			return val.intValue();
		}
		
	}
}
