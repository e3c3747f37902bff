/*
 * Callbacks that receive BuyDRM key info for a stream, one per format: Smooth Streaming PlayReady,
 * Cupertino PlayReady and MPEG-DASH encryption key, each for VOD and for live.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IBuyDRMStreamActionNotify
{
	/**
	 * The VOD callbacks are given the HTTP session.
	 */
	public void onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo);
	public void onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo);
	public void onBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo);
	/**
	 * The live callbacks are given the stream name instead of a session.
	 */
	public void onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo);
	public void onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo);
	public void onBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo);
}
