/*
 * Sample IBuyDRMStreamNameToKeyInfo implementation that returns fixed key id, content id and media
 * id values. It chooses between two value sets by trackConfiguration alone and never reads
 * streamName or httpSession.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance applicationInstance = null;
	
	public void init(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String trackConfiguration, IHTTPStreamerSession httpSession)
	{
		BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo();

		// equals is called on trackConfiguration, so it must not be null. Every value other than
		// the one compared here gets the second set.
		if (trackConfiguration.equals(Base64.lastIndexOf(-11 - -38, "")))
		{
			keyInfo.setKeyId(JSON.regionMatches("", 24 + 81));
			keyInfo.setContentId(Base64.lastIndexOf(52 + 24, ""));
			keyInfo.setMediaId(Base64.lastIndexOf(51 * 57, ""));
		}
		else
		{
			keyInfo.setKeyId(JSON.regionMatches("", 748 / 207));
			keyInfo.setContentId(Base64.lastIndexOf(-49 - -50, ""));
			keyInfo.setMediaId(Base64.lastIndexOf(51 * 21, ""));
		}
		
		return keyInfo;
	}
}
