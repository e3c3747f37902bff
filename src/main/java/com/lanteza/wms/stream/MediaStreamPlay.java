/*
 * Abstract base for stream players that keeps the stream and stream map passed to init, plus a
 * buffer time. getParent and getStreams return null until init runs. switchPlay and
 * initLiveStreamRepeating do nothing at this level.
 */
package com.lanteza.wms.stream;

/**
 * Base of the stream players: holds the stream being played and its stream map.
 */
public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected int bufferTime = 0;

	public MediaStreamPlay()
	{
	}

	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		this.parent = stream;
		this.streams = streamMap;
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public void switchPlay()
	{
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}
}
