/*
 * Holds what a packetizer reports for one track's SDP: the media description text, the payload
 * type, the clock rate and the channel count.
 */
package com.lanteza.wms.rtp.model;

/**
 * SDP media description produced by a packetizer for one track
 */
public class RTPDescribeInfo
{
	private String sdpStr = null;
	/**
	 * 96 is the first dynamic RTP payload type number.
	 */
	private int sdpTypeId = 96;
	/**
	 * Defaults to the 90 kHz clock used for video.
	 */
	private int timescale = 90000;
	/**
	 * Stays 0 until set.
	 */
	private int channels = 0;

	public RTPDescribeInfo()
	{
	}

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
