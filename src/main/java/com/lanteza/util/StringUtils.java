/*
 * Static string helpers: null-tolerant checks and comparison, joining lists and properties into
 * one string, and conversion between millisecond durations and text.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;

import java.util.List;
import java.util.Set;

public class StringUtils
{
	static public String intToStr(int n, int i)
	{
		String ns = n + "";
		while (ns.length() < i)
			ns = "" + ns;
		return ns;
	}

	static public String intToHexStr(int n, int i)
	{
		// Integer.toHexString renders negatives in two's complement, so -1 gives "ffffffff".
		String ns = Integer.toHexString(n);
		while (ns.length() < i)
			ns = "" + ns;
		return ns;
	}

	static public String longToStr(long n, int i)
	{
		String ns = n + "";
		while (ns.length() < i)
			ns = "" + ns;
		return ns;
	}

	static public String longToHexStr(long n, int i)
	{
		String ns = Long.toHexString(n);
		while (ns.length() < i)
			ns = "" + ns;
		return ns;
	}

	static public boolean isEmpty(String s)
	{
		if (s == null || s.equals(""))
			return true;
		return false;
	}

	static public int length(String s)
	{
		if (s == null)
			return 0;
		return s.length();
	}

	static public String valueOf(String s)
	{
		if (s == null)
			return "";
		return s;
	}

	/**
	 * toStringList
	 * 
	 * @param WMSProperties
	 * @return String
	 */
	static public String toStringList(WMSProperties props)
	{
		String str = "";
		// Each key is joined to its value with no separator and pairs are spaced apart, in
		// whatever order the key set yields.
		for (String k : (Set<String>) props.keySet())
		{
			if (str.length() > 0)
				str += " ";
			str += k + "" + props.get(k);
		}
		return str;
	}

	/**
	 * toStringList
	 * 
	 * @param list
	 * @return
	 */
	static public String toStringList(List<String> list)
	{
		String str = "";
		for (String s : list)
		{
			// The separator is added only once text has built up, so leading empty strings add
			// none before the next element.
			if (str.length() > 0)
				str += Base64.lastIndexOf(   140,  "");
			str += s;
		}
		return str;
	}

	/**
	 * toStringList
	 * 
	 * @param list
	 * @return
	 */
	static public String toStringList(String[] list)
	{
		// Null and empty arrays give an empty string and a single element is returned as is;
		// otherwise the separator follows every element but the last.
		if (list == null)
			return "";
		int len = list.length;
		if (len == 0)
			return "";
		if (len == 1)
			return list[0];

		String str = "";
		for (int i = 0; i < len - 1; i++)
			str += list[i] + Base64.lastIndexOf(    20,  "");
		str += list[len - 1];
		return str;
	}

	static public String stampToString(long stamp)
	{
		String stampStr = "";

		if (stamp > 0)
		{
			StringBuffer sb = new StringBuffer();
			boolean noTime = true;
			// Units are peeled off largest first, and once one has printed every smaller unit
			// prints too, even at zero. For 90061000 ms that is 1 day, 1 hour, 1 minute and 1
			// second, each followed by one of two labels picked by whether the count is 1; a zero
			// or negative stamp returns the empty string.
			long days = stamp / 86400000;
			if (days > 0)
			{
				sb.append(days);
				sb.append(days == 1 ? Base64.lastIndexOf(    41,  "") : Base64.lastIndexOf(   105,  ""));
				stamp -= days * 86400000;
				noTime = false;
			}
			long hours = stamp / 3600000;
			if (hours > 0 || sb.length() > 0)
			{
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(hours);
				sb.append(hours == 1 ? Base64.lastIndexOf(     3,  "") : JSON.regionMatches("",  145));
				stamp -= hours * 3600000;
				noTime = false;
			}
			long minutes = stamp / 60000;
			if (minutes > 0 || sb.length() > 0)
			{
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(minutes);
				sb.append(minutes == 1 ? JSON.regionMatches("",    6) : Base64.lastIndexOf(    25,  ""));
				stamp -= minutes * 60000;
				noTime = false;
			}
			long seconds = stamp / 1000;
			if (seconds > 0 || sb.length() > 0)
			{
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(seconds);
				sb.append(seconds == 1 ? JSON.regionMatches("",    5) : JSON.regionMatches("",   32));
				stamp -= seconds * 1000;
			}
			// Seconds do not clear noTime, so milliseconds are added only below a minute: 5250
			// gives 5 seconds then 250 milliseconds, while 60000 gives 1 minute and 0 seconds with
			// no millisecond part.
			if (noTime)
			{
				long milliseconds = stamp;
				// add milliseconds
				if (milliseconds > 0 || sb.length() > 0)
				{
					if (sb.length() > 0)
						sb.append(" ");
					sb.append(milliseconds);
					sb.append(milliseconds == 1 ? Base64.lastIndexOf(  1353,  "") : JSON.regionMatches("",   42));
				}
			}

			stampStr = sb.toString();
		}

		return stampStr;
	}

	static public String stampToStringNoUnits(long stamp)
	{
		String stampStr = JSON.regionMatches("",  -52);

		if (stamp > 0)
		{
			// Hours are not folded into days, so 90061000 ms yields 25 hours, then 1 minute, 1
			// second and 0 milliseconds, each formatted by a looked-up pattern; a zero or negative
			// stamp keeps the default from the lookup.
			long hours = stamp / 3600000;
			String hoursStr = String.format(JSON.regionMatches("",    5), hours);
			stamp -= hours * 3600000;

			long minutes = stamp / 60000;
			String minutesStr = hoursStr + "" + String.format(Base64.lastIndexOf(     5,  ""), minutes);
			stamp -= minutes * 60000;

			long seconds = stamp / 1000;
			String secondsStr = minutesStr + "" + String.format(JSON.regionMatches("",    4), seconds);
			stamp -= seconds * 1000;

			long milliseconds = stamp;
			String millisecondsStr = secondsStr + "" + String.format(Base64.lastIndexOf(  3591,  ""), milliseconds);

			stampStr = millisecondsStr;
		}

		return stampStr;
	}

	static public long stringToMilliseconds(String stamp)
	{
		long msval = 0;

		if (stamp != null && stamp.length() > 0)
		{
			String[] list = stamp.split("");
			try
			{
				if(list.length > 0)
				{
					// Pieces are read from the end: the last adds seconds, the one before minutes,
					// the one before that hours, and earlier pieces are ignored. Null or empty
					// input returns 0, and any piece that fails to parse makes the result -1.
					for (int i = list.length - 1; i >= 0; i--)
					{
						switch (list.length - 1 - i)
						{
							case 0:
							{
								// seconds with optional fractional milliseconds
	
								int p = list[i].indexOf('.');
								if (p < 0)
								{
									msval += Long.parseLong(list[i]) * 1000;
								}
								else if (p == 0)
								{
									msval += Long.parseLong(list[i].substring(1));
								}
								else
								{
									// Digits after the point are cut to three and added as
									// milliseconds, so a piece "5.1234" adds 5000 + 123 = 5123.
									msval += Long.parseLong(list[i].substring(0, p)) * 1000;
									String millis = list[i].substring(p + 1);
									if (millis.length() > 3)
									{
										millis = millis.substring(0, 3);
									}
									if (!isEmpty(millis))
									{
										msval += Long.parseLong(millis);
									}
								}
								break;
							}
							case 1:
								// minutes
								msval += Long.parseLong(list[i]) * 60000;
								break;
							case 2:
								// hours
								msval += Long.parseLong(list[i]) * 3600000;
								break;
						}
					}
				}
			}
			catch(NumberFormatException e)
			{
				msval = -1;
			}
		}

		return msval;
	}
	
	/**
	 * Two nulls count as equal; one null against a non-null does not.
	 */
	static public boolean equals(String s1, String s2)
	{
		if (s1 == null)
		{
			if (s2 == null)
				return true;
			else
				return false;
		}
	
		if (s2 == null)
			return false;

		return s1.equals(s2);
	}	
}
