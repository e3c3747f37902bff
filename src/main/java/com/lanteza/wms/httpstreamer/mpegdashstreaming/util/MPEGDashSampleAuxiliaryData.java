package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.List;

// Common encryption auxiliary information for one sample: its IV and the clear/encrypted sub-sample ranges.
public class MPEGDashSampleAuxiliaryData
{
	public class MPEGDashSubSample
	{
		public int clearDataSize = 0;
		public int encryptedDataSize = 0;
	}

	public byte[] iv = null;
	public List<MPEGDashSubSample> subSamples = new ArrayList<MPEGDashSubSample>();

	// size of this entry in the senc box (and in saiz): IV, then sub-sample count (2 bytes) and 6 bytes per sub-sample
	public int getSize()
	{
		// Example: an 8-byte IV with 3 sub-samples gives 8 + 2 + 3*6 = 28 bytes; with no
		// sub-samples the count field is left out and only the IV counts.
		int size = iv == null ? 0 : iv.length;
		if (subSamples.size() > 0)
			size += 2 + (subSamples.size() * 6);
		return size;
	}
}
