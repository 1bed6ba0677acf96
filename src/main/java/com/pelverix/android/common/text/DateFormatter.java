package com.pelverix.android.common.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes and reads dates as "yyyy-MM-dd", the form the server uses.
 */
public final class DateFormatter
{

	private static final String PATTERN = "yyyy-MM-dd";

	public static String format(Date date)
	{
		return new SimpleDateFormat(PATTERN, Locale.US).format(date);
	}

	/**
	 * @return the date, or null when the text is not a date in this form
	 */
	public static Date parse(String text)
	{
		try
		{
			return new SimpleDateFormat(PATTERN, Locale.US).parse(text);
		}
		catch (ParseException e)
		{
			return null;
		}
	}

	private DateFormatter()
	{
	}
}
