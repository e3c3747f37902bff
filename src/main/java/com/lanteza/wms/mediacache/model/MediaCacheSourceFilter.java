/*
 * Builds a case-insensitive regular expression from the wildcard filter once, in the constructor,
 * and tests whole names against it.
 */
package com.lanteza.wms.mediacache.model;

import java.util.regex.Pattern;

/**
 * Matches cache source names against a name pattern ('*' any characters, '?' one character).
 */
public class MediaCacheSourceFilter
{
	private String filter = null;
	private Pattern pattern = null;

	/**
	 * A null filter throws NullPointerException at filter.length().
	 */
	public MediaCacheSourceFilter(String filter)
	{
		this.filter = filter;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < filter.length(); i++)
		{
			char c = filter.charAt(i);
			// Every other character is quoted on its own, so regex symbols match literally; "a*b?"
			// becomes \Qa\E.*\Qb\E. and matches "AxxbZ".
			if (c == '*')
				sb.append(".*");
			else if (c == '?')
				sb.append('.');
			else
				sb.append(Pattern.quote(String.valueOf(c)));
		}
		this.pattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
	}

	public String getFilter()
	{
		return filter;
	}

	public boolean isMatch(String name)
	{
		// matches() needs the whole name to fit the pattern, so "ab" does not match the filter
		// "a".
		if (name == null)
			return false;
		return pattern.matcher(name).matches();
	}

	public String toString()
	{
		return filter;
	}
}
