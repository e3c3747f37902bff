package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a source frame carries that must reach the encoded frame of the same time: SEI NAL
 * units and packet extra data.
 */
public class TranscoderVideoFrameInfo
{
	private TranscoderDecodedFrame decodedFrame = null;
	private List<IPacketFragment> seiNALUnits = null;
	private Map<String, Object> extraData = null;

	public TranscoderVideoFrameInfo(TranscoderDecodedFrame decodedFrame)
	{
		this.decodedFrame = decodedFrame;
	}

	public TranscoderDecodedFrame getDecodedFrame()
	{
		return decodedFrame;
	}

	public List<IPacketFragment> getSEINALUnits()
	{
		return seiNALUnits;
	}

	public void setSEINALUnits(List<TranscoderNALUnitInfo> nalUnits)
	{
		if (nalUnits == null)
			this.seiNALUnits = null;
		else
			this.seiNALUnits = new ArrayList<IPacketFragment>(nalUnits);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, IAMFPacketExtraData> getExtraData()
	{
		return (Map<String, IAMFPacketExtraData>)(Map)extraData;
	}

	public void setExtraData(Map<String, Object> extraData)
	{
		this.extraData = extraData;
	}
}
