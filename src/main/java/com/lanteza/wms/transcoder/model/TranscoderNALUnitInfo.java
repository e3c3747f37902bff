package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;

/**
 * A NAL unit (for example an SEI message) taken from a source frame.
 */
public class TranscoderNALUnitInfo extends PacketFragment
{
	public TranscoderNALUnitInfo(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
