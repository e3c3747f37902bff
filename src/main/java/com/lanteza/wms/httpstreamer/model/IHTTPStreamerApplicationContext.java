/*
 * Per-application HTTP streaming settings, set up by init from an application instance and a
 * streamer item. They cover extra HTTP headers, the cache-control value for 4xx responses, the
 * response on an incomplete chunk, the HTTP origin and domain protection flags, the stream type,
 * the repeater caster definition, and a filter that turns one query map into another.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import java.util.Map;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	public IApplicationInstance getAppInstance();
	public HTTPStreamerItem getHTTPStreamerItem();
	public WMSProperties getProperties();
	public Map<String, String> getUserHTTPHeaders();
	public String getCacheControlStatus4xx();
	public int getResponseOnIncompleteChunk();
	public boolean isHTTPOriginOn();
	public boolean isStreamDomainProtectionActive();
	public String getStreamTypeStr();
	public MediaCasterItem getRepeaterMediaCasterDef();
	public Map<String, String> filterQueryStr(Map<String, String> queryMap);

}
