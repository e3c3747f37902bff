/*
 * Maps a stream name, together with its application instance, track configuration and HTTP
 * session, to BuyDRM key info; init takes the application instance.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IBuyDRMStreamNameToKeyInfo
{
	public void init(IApplicationInstance applicationInstance);
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String trackConfiguration, IHTTPStreamerSession httpSession);
}
