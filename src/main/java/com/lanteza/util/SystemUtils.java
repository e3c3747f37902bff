package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * System level helpers: default locale / time zones, variable expansion, NTP time.
 */
public class SystemUtils
{
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	/** seconds between 1900-01-01 (NTP epoch) and 1970-01-01 */
	public static final long NTP_EPOCH_OFFSET = 2208988800L;

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, (Map)null);
	}

	/**
	 * Replace each ${name} by the value from the map, else the Java system property, else the
	 * environment variable. Unknown names are left as they are.
	 */
	public static String expandEnvironmentVariables(String str, Map vars)
	{
		if (str == null || str.indexOf("${") < 0)
			return str;
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			if (start < 0)
				break;
			// An unterminated "${" ends the scan, and the rest is copied unchanged.
			int end = str.indexOf('}', start + 2);
			if (end < 0)
				break;
			sb.append(str, pos, start);
			// The name runs to the first '}', so nested references are not supported. Replaced
			// text is not scanned again.
			String name = str.substring(start + 2, end);
			String value = null;
			if (vars != null)
			{
				Object obj = vars.get(name);
				if (obj != null)
					value = obj.toString();
			}
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			// Unknown names are kept as written, braces included.
			if (value == null)
				sb.append(str, start, end + 1);
			else
				sb.append(value);
			pos = end + 1;
		}
		sb.append(str.substring(pos));
		return sb.toString();
	}

	/**
	 * Milliseconds since 1970 to a 64 bit NTP timestamp (32.32 fixed point seconds since 1900).
	 */
	public static long toNTPTime(long millis)
	{
		long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
		// The remainder is scaled by 2^32 / 1000 to give the 32 bit fraction. For example, 1500 ms
		// gives 1 second plus the offset and a fraction of 0x80000000, which is half a second.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | (fraction & 0xffffffffL);
	}

	/**
	 * Register the Bouncy Castle security provider when it is on the class path.
	 */
	public static synchronized void addBouncyCastleSecurityProvider()
	{
		try
		{
			// Nothing is done when a provider named "BC" is already present. Loading the class by
			// name keeps the library optional, and any failure leaves the provider unregistered.
			if (Security.getProvider("BC") != null)
				return;
			Class<?> cls = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
			Security.addProvider((Provider)cls.getDeclaredConstructor().newInstance());
		}
		catch (Throwable e)
		{
			// provider not available
		}
	}
}
