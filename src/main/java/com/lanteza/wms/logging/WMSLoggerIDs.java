package com.lanteza.wms.logging;

/**
 * Known log category and event ids (lower case), used to check the include/exclude filters of the
 * log layout. The callers pass most ids as hidden strings; these lists hold the ids written out in
 * the code.
 */
public class WMSLoggerIDs
{
	/**
	 * The event name every WMSLogger convenience overload passes.
	 */
	public static final String EVT_COMMENT = "comment";
	public static final String EVT_DISCONNECT = "disconnect";

	/**
	 * Empty, so no category id is listed.
	 */
	public static final String[] CAT_ALL = {};

	public static final String[] EVT_ALL = {EVT_COMMENT, EVT_DISCONNECT};
}
