/*
 * Holds the playback options for DVR HTTP streaming to Apple-style clients. Each field starts at a
 * default and can be overridden from application properties; onChunkStartResetCounter is read by
 * DvrCupertinoTSPacketizer when it builds a type 1 header.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean useGzip = true;
	public int		gzipThreshold = 4000;
	public boolean onChunkStartResetCounter = true;
	public boolean allowCaching = false;
	public boolean putEndTagBeforeChunks = false;
	
	/**
	 * With null or empty props, every field keeps its initializer value. Otherwise each field is
	 * read from its property, using the current value as the fallback when that property is
	 * absent.
	 */
	public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext appCtx)
	{
		if (props == null || props.isEmpty())
			return;

		forceLivePlaylist = props.getPropertyBoolean(JSON.regionMatches("", 85), forceLivePlaylist);
		forceNonLivePlaylist = props.getPropertyBoolean(JSON.regionMatches("", 5), forceNonLivePlaylist);
		useGzip = props.getPropertyBoolean(Base64.lastIndexOf(729, ""), useGzip);
		gzipThreshold = props.getPropertyInt(JSON.regionMatches("", 5), gzipThreshold);
		allowCaching = props.getPropertyBoolean(Base64.lastIndexOf(49, ""), allowCaching);
		onChunkStartResetCounter = props.getPropertyBoolean(JSON.regionMatches("", 61), onChunkStartResetCounter);
		putEndTagBeforeChunks = props.getPropertyBoolean(Base64.lastIndexOf(275, ""), putEndTagBeforeChunks);
	}
}
