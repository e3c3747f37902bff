package com.lanteza.wms.mediacaster;

/**
 * A MediaCaster id string split into stream name, live stream packetizer and live stream repeater
 */
public class MediaCasterStreamId extends MediaCasterItem
{
	/**
	 * Null when the id had no packetizer part or an empty one.
	 */
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;

	public MediaCasterStreamId()
	{
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Rebuilds the id, so empty parts are lost: "live||" parses and prints back as "live".
	 */
	public String toString()
	{
		return getIdString(name, liveStreamPacketizer, liveStreamRepeater);
	}
}
