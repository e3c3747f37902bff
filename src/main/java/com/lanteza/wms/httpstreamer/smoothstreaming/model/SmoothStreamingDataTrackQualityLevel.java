package com.lanteza.wms.httpstreamer.smoothstreaming.model;

// A quality level of a Smooth Streaming data (text) track.
public class SmoothStreamingDataTrackQualityLevel
{
	/**
	 * Both values are kept as strings and stay null until set.
	 */
	private String bitrate = null;
	private String fourCC = null;

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getFourCC()
	{
		return fourCC;
	}

	public void setFourCC(String fourCC)
	{
		this.fourCC = fourCC;
	}
}
