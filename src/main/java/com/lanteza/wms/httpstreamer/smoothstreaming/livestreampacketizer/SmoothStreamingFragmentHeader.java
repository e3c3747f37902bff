package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

// The box header data (moof) written in front of a fragment's samples.
public class SmoothStreamingFragmentHeader
{
	/**
	 * Null until set; the repeater writes a null header as a zero length field.
	 */
	private PacketFragment headerData = null;

	public PacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
