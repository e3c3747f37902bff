/*
 * Belongs to the live index passed at construction, which has no setter. The stream name and
 * bitrate start unset, as null and 0, and are filled in through setters.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

// One rendition (stream name and bitrate) of a San Jose live index.
public class HTTPStreamerSanJoseLiveIndexItem
{
	private HTTPStreamerSanJoseLiveIndex liveIndex = null;
	private String streamName = null;
	private long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex liveIndex)
	{
		this.liveIndex = liveIndex;
	}

	public HTTPStreamerSanJoseLiveIndex getLiveIndex()
	{
		return liveIndex;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
