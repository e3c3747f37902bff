/*
 * Base application context of an HTTP streamer. init must run first: it fills the properties from
 * the streamer item and the application instance, and reads the origin mode, domain protection and
 * repeater name from them. The remaining methods serve callers with derived data: the repeater
 * definition looked up on the virtual host, query maps filtered by the configured remove list, and
 * header strings turned into maps.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

public abstract class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	public static final String PROP_HTTPORIGINMODE = "httpOriginMode";
	public static final String PROP_STREAMDOMAINPROTECTION = "httpStreamDomainProtection";
	public static final String PROP_REPEATERMEDIACASTER = "httpRepeaterMediaCaster";
	public static final String DEFAULT_REPEATERMEDIACASTER = "liverepeater";

	protected IApplicationInstance appInstance = null;
	protected HTTPStreamerItem httpStreamerItem = null;
	protected WMSProperties properties = null;
	protected Map<String, String> userHTTPHeaders = new LinkedHashMap<String, String>();
	protected List<String> queryStrRemoveList = new ArrayList<String>();
	protected String cacheControlStatus4xx = null;
	protected int responseOnIncompleteChunk = 404;
	protected boolean httpOriginOn = false;
	protected boolean streamDomainProtectionActive = true;
	protected String repeaterMediaCasterName = DEFAULT_REPEATERMEDIACASTER;

	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;

		// A new WMSProperties is filled each time, with the streamer item's properties copied
		// first and the application instance's second.
		this.properties = new WMSProperties();
		if (httpStreamerItem != null && httpStreamerItem.getProperties() != null)
			this.properties.putAll(httpStreamerItem.getProperties());
		if (appInstance != null && appInstance.getProperties() != null)
			this.properties.putAll(appInstance.getProperties());

		String originMode = this.properties.getPropertyStr(PROP_HTTPORIGINMODE, null);
		// Only the value "on" turns origin mode on, ignoring case and surrounding spaces: " ON "
		// counts, while "true" or a missing property leaves it off.
		this.httpOriginOn = originMode != null && originMode.trim().equalsIgnoreCase("on");
		// When the property is absent, the current field value is passed as the default, so
		// protection stays on and the repeater name stays "liverepeater".
		this.streamDomainProtectionActive = this.properties.getPropertyBoolean(PROP_STREAMDOMAINPROTECTION, this.streamDomainProtectionActive);
		this.repeaterMediaCasterName = this.properties.getPropertyStr(PROP_REPEATERMEDIACASTER, this.repeaterMediaCasterName);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public Map<String, String> getUserHTTPHeaders()
	{
		return userHTTPHeaders;
	}

	public String getCacheControlStatus4xx()
	{
		return cacheControlStatus4xx;
	}

	public void setCacheControlStatus4xx(String cacheControlStatus4xx)
	{
		this.cacheControlStatus4xx = cacheControlStatus4xx;
	}

	public int getResponseOnIncompleteChunk()
	{
		return responseOnIncompleteChunk;
	}

	public void setResponseOnIncompleteChunk(int responseOnIncompleteChunk)
	{
		this.responseOnIncompleteChunk = responseOnIncompleteChunk;
	}

	public boolean isHTTPOriginOn()
	{
		return httpOriginOn;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	public String getStreamTypeStr()
	{
		return appInstance == null ? null : appInstance.getStreamType();
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		// Returns null when the application instance, the repeater name, the virtual host or its
		// media caster list is missing.
		if (appInstance == null || repeaterMediaCasterName == null)
			return null;
		IVHost vhost = appInstance.getVHost();
		if (vhost == null || vhost.getMediaCasterList() == null)
			return null;
		return vhost.getMediaCasterList().getMediaCasterDef(repeaterMediaCasterName);
	}

	/**
	 * Adds a comma separated list of query parameter names to strip from outgoing query strings
	 */
	public void addQueryStrRemoveStr(String queryStrRemoveStr)
	{
		if (queryStrRemoveStr == null)
			return;
		// Names are trimmed, and empty ones and names already listed are skipped. For example "a,
		// b,,a" adds a and b once. The duplicate check is case-sensitive, but filterQueryStr
		// matches names ignoring case.
		String[] names = queryStrRemoveStr.split(",");
		for (int i = 0; i < names.length; i++)
		{
			String name = names[i].trim();
			if (name.length() > 0 && !queryStrRemoveList.contains(name))
				queryStrRemoveList.add(name);
		}
	}

	public Map<String, String> filterQueryStr(Map<String, String> queryMap)
	{
		// When the input is null or nothing is set for removal, the same map comes back. Otherwise
		// a copy is filtered, so the caller's map is never changed.
		if (queryMap == null || queryStrRemoveList.isEmpty())
			return queryMap;
		// A LinkedHashMap copy keeps the parameter order. Removing through the iterator is needed,
		// because removing from the map while iterating its keys would fail. For example,
		// {Token=x, id=1} with "token" listed gives {id=1}.
		Map<String, String> ret = new LinkedHashMap<String, String>(queryMap);
		Iterator<String> iter = ret.keySet().iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			for (String removeName : queryStrRemoveList)
			{
				if (removeName.equalsIgnoreCase(key))
				{
					iter.remove();
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Expands a header list of the form "name: value|name: value" into a map
	 */
	public Map<String, String> expandHTTPHeadersStr(String httpHeadersStr)
	{
		Map<String, String> ret = new HashMap<String, String>();
		if (httpHeadersStr == null)
			return ret;
		// The pipe is escaped because split takes a regular expression, where a bare pipe would
		// split between every character.
		String[] headers = httpHeadersStr.split("\\|");
		for (int i = 0; i < headers.length; i++)
		{
			String header = headers[i];
			int pos = header.indexOf(':');
			// Entries with no colon, or with a colon first and so no name, are skipped.
			if (pos <= 0)
				continue;
			String name = header.substring(0, pos).trim();
			// Only the first colon splits, so "X-A: b:c" gives the name X-A and the value b:c. A
			// later entry with the same name replaces an earlier one, and the HashMap keeps no
			// order.
			String value = header.substring(pos + 1).trim();
			if (name.length() > 0)
				ret.put(name, value);
		}
		return ret;
	}
}
