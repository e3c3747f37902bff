/*
 * Builds the per-application context for this streamer: after base setup, properties may override
 * the 4xx cache-control value and the incomplete-chunk response setting.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDirectStreamer extends HTTPStreamerApplicationContextBase
{
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem adapterItem)
	{
		// Both overrides below use the values left by super.init as defaults, so this call must
		// come first.
		super.init(appInstance, adapterItem);

		// configure default header values
		super.cacheControlStatus4xx = getProperties().getPropertyStr(JSON.regionMatches("", 49 * 27), super.cacheControlStatus4xx);

		// configure http streaming default properties for http streaming
		super.responseOnIncompleteChunk = super.properties.getPropertyInt(Base64.lastIndexOf(-59 - -44, ""), super.responseOnIncompleteChunk);
	}

}
