package de.evlanor.marathon4you.util;

import android.support.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil
{
	private static final String TAG = DateUtil.class.getSimpleName();
	/**
	 * Parses strings such as "24.12.2016".
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

	/**
	 * Parses String representation of a date
	 * @param date String in format dd.MM.yyyy
	 * @return parsed date or date from 01.01.1970 in case of an error
	 */
	public static Date parse(String date)
	{
		try
		{
			return DATE_FORMAT.parse(date);
		}
		catch(ParseException e)
		{
			e.printStackTrace();
			// Any parse failure returns the epoch, so callers cannot tell a bad string from
			// 01.01.1970.
			return createZeroDate();
		}
	}

	@NonNull
	private static Date createZeroDate()
	{
		Date zeroDate = new Date();
		zeroDate.setTime(0);
		return zeroDate;
	}
}
