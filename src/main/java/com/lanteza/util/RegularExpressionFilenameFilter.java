/*
 * Accepts a file name only when the whole name matches the stored regular expression; the
 * directory argument is ignored.
 */
package com.lanteza.util;

import java.io.File;
import java.io.FilenameFilter;

public class RegularExpressionFilenameFilter implements FilenameFilter
{
	private String pattern;

	public RegularExpressionFilenameFilter(String pattern)
	{
		this.pattern = pattern;
	}

	@Override
	public boolean accept(File f, String s)
	{
		if (s.matches(pattern))
			return true;
		else
			return false;
	}

}
