/*
 * Holds the raw parameter sets of an H.264 stream: three profile and level bytes, the NAL length
 * field size, one SPS and any number of PPS. It renders them as the profile-level-id hex string
 * and the comma-separated Base64 sprop-parameter-sets string used in SDP.
 */
package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.List;

public class H264CodecConfigParts
{
	public byte[] profileLevel = null;
	public int nalUnitLen = 4;
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	public H264CodecConfigParts()
	{
	}

	public String getProfileLevelIdStr()
	{
		byte[] pl = profileLevel;
		// Without stored bytes it takes SPS bytes 1 to 3, skipping the NAL header. For example,
		// 0x64 0x00 0x1f gives "64001f".
		if (pl == null && sps != null && sps.length >= 4)
			pl = new byte[]{sps[1], sps[2], sps[3]};
		if (pl == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pl.length; i++)
		{
			String hex = Integer.toHexString(pl[i] & 0xff);
			if (hex.length() < 2)
				sb.append('0');
			sb.append(hex);
		}
		return sb.toString();
	}

	public String getSpropParameterSetsStr()
	{
		StringBuilder sb = new StringBuilder();
		if (sps != null)
			sb.append(java.util.Base64.getEncoder().encodeToString(sps));
		if (ppss != null)
		{
			for (byte[] pps : ppss)
			{
				// The comma goes only between entries, so a null SPS adds no leading comma. With
				// no SPS and no PPS the result is an empty string.
				if (sb.length() > 0)
					sb.append(',');
				sb.append(java.util.Base64.getEncoder().encodeToString(pps));
			}
		}
		return sb.toString();
	}
}
