/*
 * Holds server name constants under four names, all the same string, and an empty immutable map.
 */
package com.lanteza.wms.stream;

import java.util.Collections;
import java.util.Map;

public class MediaStreamBase
{
	public static final String SERVER_NAME = "Lanteza Media Server";
	public static final String serverName = SERVER_NAME;
	public static final String productName = SERVER_NAME;
	public static final String p = SERVER_NAME;

	// licence information: holds nothing
	public static final Map<String, Object> sinfo = Collections.emptyMap();
}
