package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

// PlayReady protection system header of a file: system id and its data.
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public byte[] getSystemId()
	{
		return systemId;
	}

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	// system id in GUID form (8-4-4-4-12 hex digits)
	public String getSystemIdAsString()
	{
		// Only a 16 byte id is formatted. Its 32 hex digits are split 8-4-4-4-12.
		if (systemId == null || systemId.length != 16)
			return null;
		String hex = BufferUtils.encodeHexString(systemId);
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
