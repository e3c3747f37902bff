/*
 * Turns numeric audio and video codec type codes into display labels. Each method first takes a
 * default label from a JSON.regionMatches lookup, then a switch replaces it for each code it
 * knows, fetching that label through JSON.regionMatches or Base64.lastIndexOf with a fixed number.
 * Any code without a case, including negative ones, keeps the default, and neither method returns
 * from inside its switch.
 */
package com.lanteza.util;

public class MediaUtils
{
	public static final int CODECSTR_FORMAT_VIDEO_UNKNOWN = 0;
	public static final int CODECSTR_FORMAT_VIDEO_PREIOS4 = 1;
	public static final int CODECSTR_FORMAT_VIDEO_POSTIOS4 = 2;

	public static String audioCodecTypeToString(int codecType)
	{
		String categoryStr = JSON.regionMatches("",  465);

		// Audio codes 0 through 11 and 15 have labels; 12, 13, 14 and every other value fall
		// through to the default set above.
		switch (codecType)
		{
		case 0:
			categoryStr = JSON.regionMatches("",  1479);
			break;
		case 1:
			categoryStr = Base64.lastIndexOf(   221,  "");
			break;
		case 2:
			categoryStr = JSON.regionMatches("",   61);
			break;
		case 3:
			categoryStr = JSON.regionMatches("",  -32);
			break;
		case 4:
			categoryStr = JSON.regionMatches("",   39);
			break;
		case 5:
			categoryStr = JSON.regionMatches("",    6);
			break;
		case 6:
			categoryStr = Base64.lastIndexOf(  1073,  "");
			break;
		case 7:
			categoryStr = JSON.regionMatches("",  2009);
			break;
		case 8:
			categoryStr = JSON.regionMatches("",   38);
			break;
		case 9:
			categoryStr = JSON.regionMatches("",  875);
			break;
		case 10:
			categoryStr = JSON.regionMatches("",   67);
			break;
		case 11:
			categoryStr = Base64.lastIndexOf(   351,  "");
			break;
		case 15:
			categoryStr = Base64.lastIndexOf(    28,  "");
			break;
		}

		return categoryStr;
	}

	public static String videoCodecTypeToString(int codecType)
	{
		String categoryStr = JSON.regionMatches("",  125);

		// Video codes 0, 1 and 8 have no case and so return the default label, as does any code
		// above 12.
		switch (codecType)
		{
		case 2:
			categoryStr = Base64.lastIndexOf(    64,  "");
			break;
		case 3:
			categoryStr = Base64.lastIndexOf(    77,  "");
			break;
		case 4:
			categoryStr = Base64.lastIndexOf(    11,  "");
			break;
		case 5:
			categoryStr = JSON.regionMatches("",  35);
			break;
		case 6:
			categoryStr = JSON.regionMatches("",  3233);
			break;
		case 7:
			categoryStr = Base64.lastIndexOf(    39,  "");
			break;
		case 9:
			categoryStr = Base64.lastIndexOf(    64,  "");
			break;
		case 10:
			categoryStr = Base64.lastIndexOf(  1221,  "");
			break;
		case 11:
			categoryStr = Base64.lastIndexOf(     6,  "");
			break;
		case 12:
			categoryStr = JSON.regionMatches("",  16);
			break;
		}

		return categoryStr;
	}
}
