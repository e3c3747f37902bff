package com.lanteza.wms.stats.utils;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Times of the stats database: UTC, cut down to whole seconds, minutes, hours or days.
 */
public class StatsUtilsDateTime
{
	public static DateTime getNow()
	{
		// Every time here is in UTC, so rows line up whatever the host's time zone.
		return new DateTime(DateTimeZone.UTC);
	}

	public static DateTime getNormalizedToSeconds()
	{
		return getNormalizedToSeconds(getNow());
	}

	public static DateTime getNormalizedToSeconds(DateTime dt)
	{
		return dt.withMillisOfSecond(0);
	}

	public static DateTime getNormalizedToMinutes()
	{
		return getNormalizedToMinutes(getNow());
	}

	public static DateTime getNormalizedToMinutes(DateTime dt)
	{
		return dt.withMillisOfSecond(0).withSecondOfMinute(0);
	}

	public static DateTime getNormalizedToHours()
	{
		return getNormalizedToHours(getNow());
	}

	public static DateTime getNormalizedToHours(DateTime dt)
	{
		return dt.withMillisOfSecond(0).withSecondOfMinute(0).withMinuteOfHour(0);
	}

	public static DateTime getNormalizedToDays()
	{
		return getNormalizedToDays(getNow());
	}

	public static DateTime getNormalizedToDays(DateTime dt)
	{
		// withMillisOfDay(0) clears the whole time of day: 13:45:12.500 becomes 00:00:00.000 of
		// the same UTC day.
		return dt.withMillisOfDay(0);
	}

	/**
	 * Hours from local time to UTC, so a UTC day start moved by it falls on local midnight.
	 */
	public static int getHoursOffsetFromUTC()
	{
		int offsetMillis = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		// Negated offset in whole hours: UTC+2 gives -2, and UTC+5:30 gives -5 because the integer
		// division drops the half hour.
		return -(offsetMillis / (60 * 60 * 1000));
	}

	/**
	 * Orders by instant; a null time sorts before any other time.
	 */
	public static int compare(DateTime dt1, DateTime dt2)
	{
		if (dt1 == null && dt2 == null)
			return 0;
		if (dt1 == null)
			return -1;
		if (dt2 == null)
			return 1;
		long m1 = dt1.getMillis();
		long m2 = dt2.getMillis();
		return (m1 < m2) ? -1 : ((m1 > m2) ? 1 : 0);
	}
}
