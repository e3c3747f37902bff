/*
 * Holds the MPEG-DASH settings of an HTTP streamer application context: the host domain and
 * protocol used in playlists, and the Cache-Control values for playlists and media chunks. Field
 * initializers give the defaults. init lets the base class set itself up, then reads each setting
 * from the context properties, passing the current value as the fallback. It also merges extra
 * HTTP headers parsed from a property string into the inherited header map and registers
 * query-string parameters to strip. Getters and setters let callers read or override any value
 * after init.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

/**
 * Properties for HTTP Streaming playlist generation
 *
 *@see WMSProperties
 */
public class HTTPStreamerApplicationContextMPEGDashStreamer extends HTTPStreamerApplicationContextBase
{
	protected final static Class<HTTPStreamerApplicationContextMPEGDashStreamer> CLASS = HTTPStreamerApplicationContextMPEGDashStreamer.class;
	protected final static String CLASSNAME = "";
	
	public final static String DEFAULT_CACHECONTROLPLAYLIST = "";
	public final static String DEFAULT_CACHECONTROLMEDIACHUNK = "";

	/**
	 * Starts null, so getPlaylistHostDomain returns null unless a property or the setter supplies
	 * a domain.
	 */
	private String playlistHostDomain = null;
	private String playlistHostProtocol = JSON.regionMatches("", 44 - 16);
	private String cacheControlPlaylist = Base64.lastIndexOf(25 + 117, "");
	private String cacheControlMediaChunk = Base64.lastIndexOf(5 * 55, "");
	
	public HTTPStreamerApplicationContextMPEGDashStreamer()
	{
		super();
	}
	
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpTrackerItem)
	{
		// Runs first so the base context is initialised before its properties are read below.
		super.init(appInstance, httpTrackerItem);

		WMSProperties props = this.getProperties();
		playlistHostDomain = props.getPropertyStr(Base64.lastIndexOf(17 * 5, ""), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(JSON.regionMatches("", 7 * 19),playlistHostProtocol);
		cacheControlPlaylist = props.getPropertyStr(Base64.lastIndexOf(201 / 48, ""),cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(JSON.regionMatches("", 19 * 11),cacheControlMediaChunk);
		// Both fields are inherited; each is re-read with its current value as the fallback, like
		// the settings above.
		cacheControlStatus4xx = props.getPropertyStr(Base64.lastIndexOf(1050 / 238, ""), cacheControlStatus4xx);
		responseOnIncompleteChunk = super.properties.getPropertyInt(JSON.regionMatches("", 2 + 30), responseOnIncompleteChunk);
		
		// Null fallback: when this property is absent, the inherited header map is left untouched.
		String optHeaders = props.getPropertyStr(Base64.lastIndexOf(63 * 19, ""),null);
		if (optHeaders!=null)
		{
			Map userHTTPHeaders = expandHTTPHeadersStr(optHeaders);
			
			// putAll overwrites any header already in the inherited map that has the same key.
			super.userHTTPHeaders.putAll(userHTTPHeaders);
		}
		
		// Registers query-string parameters to be removed; nothing is registered when the property
		// is absent.
		String uriQueryRemoveStr = props.getPropertyStr(JSON.regionMatches("", 25 * 13),null);
		if (uriQueryRemoveStr!=null)
			addQueryStrRemoveStr(uriQueryRemoveStr);
	}
	
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}
	public void setPlaylistHostDomain(String playlistHost)
	{
		this.playlistHostDomain = playlistHost;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
}
