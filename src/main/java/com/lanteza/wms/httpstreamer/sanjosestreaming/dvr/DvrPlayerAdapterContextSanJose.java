/*
 * Holds the DVR settings for this streaming path: playlist, manifest and index names, stream
 * prefix, storage path, and paging limits. Each field starts at a built-in default, and the
 * constructor replaces a default only when the supplied properties hold a value for that key.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose {

	//DEFAULTS
	final static public String DEFAULT_F4MVERSIONTARGET = "";
	
	//PROPERTIES
	String playlistName = JSON.regionMatches("", 31 * 53);
	/**
	 * The string defaults come from the JSON and Base64 helper calls, so they are fixed when the
	 * object is built and do not depend on the properties.
	 */
	String manifestName = Base64.lastIndexOf(643 / 111, "");
	String indexName = Base64.lastIndexOf(-14 - 23, "");
	String streamPrefix = Base64.lastIndexOf(45 * 17, "");
	String storagePath = JSON.regionMatches("", -22 - 26);
	/**
	 * Paging limits: at most 1000 entries overall and 50 per page unless the properties override
	 * them.
	 */
	int maxEntries = 1000;
	int entriesPerPage = 50;
	
	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext appContext)
	{
		// A null or empty property set skips every lookup and keeps all defaults; appContext is
		// accepted but not read here.
		if (props != null && !props.isEmpty())
		{
			// Each getPropertyStr/getPropertyInt call gets the current field as its fallback, so a
			// missing key leaves that field at its default.
			streamPrefix = props.getPropertyStr(JSON.regionMatches("", 211 / 61),streamPrefix);
			playlistName = props.getPropertyStr(JSON.regionMatches("", 517 / 168),playlistName);
			manifestName = props.getPropertyStr(Base64.lastIndexOf(30 + 19, ""),manifestName);
			indexName = props.getPropertyStr(Base64.lastIndexOf(88 + 12, ""),indexName);
			storagePath = props.getPropertyStr(JSON.regionMatches("", 57 * 7),storagePath);
			entriesPerPage = props.getPropertyInt(Base64.lastIndexOf(-61 - -36, ""), entriesPerPage);
			maxEntries = props.getPropertyInt(Base64.lastIndexOf(1115 / 241, ""), maxEntries);
		}
	}
}
