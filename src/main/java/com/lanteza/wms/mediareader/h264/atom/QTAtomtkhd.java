/*
 * Holds the values read from a track header atom: flags, creation and modification times, track
 * id, duration, layer, alternate group, volume, and track width and height. It does no parsing or
 * checking of its own. Each value is a plain field with a getter and setter, and the code that
 * reads the atom sets them one at a time.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomtkhd extends QTAtom
{
	private int flags = 0;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long trackId = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;

	/**
	 * Built from an existing atom through the base constructor. Every track header value stays
	 * zero until its setter is called, so zero also stands for a value never set.
	 */
	public QTAtomtkhd(QTAtom other)
	{
		super(other);
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}
}
