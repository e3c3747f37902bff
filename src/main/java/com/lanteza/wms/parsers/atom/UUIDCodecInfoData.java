/*
 * Decoded uuid codec box: version, timescale, composition time offset and optional codec info
 * model.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int version = 0;
	public int timescale = 0;
	public int compositionTimeOffset = 0;
	public int type = -1;
	public int codec = -1;
	public IMediaCodecInfo codecInfo = null;

	/**
	 * type and codec are copied from codecInfo and stay -1 when no codec info was decoded.
	 */
	public UUIDCodecInfoData(int version, int timescale, int compositionTimeOffset, IMediaCodecInfo codecInfo)
	{
		this.version = version;
		this.timescale = timescale;
		this.compositionTimeOffset = compositionTimeOffset;
		this.codecInfo = codecInfo;
		if (codecInfo != null)
		{
			this.type = codecInfo.getType();
			this.codec = codecInfo.getCodecId();
		}
	}

	public String toString()
	{
		return "{version:" + version + ", timescale:" + timescale + ", compositionTimeOffset:" + compositionTimeOffset + ", type:" + type + ", codec:" + codec
				+ ", codecInfo:" + codecInfo + "}";
	}
}
