/*
 * Stores one media sample as a timecode, a frame type, a type code, a composition time offset
 * (CTTS) and a fragment list holding its payload. Each accessor reads or replaces one field with
 * no checks.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public class MP4MediaPacket implements IMP4MediaPacket
{
	private long timecode = 0;
	private int frameType = 2;
	private int type = 0;
	/**
	 * A fresh empty list is created here so getSize works before setFragmentList is ever called.
	 */
	private PacketFragmentList fragmentList = new PacketFragmentList();
	private int ctts = 0;

	@Override
	public long getTimecode()
	{
		return timecode;
	}
	
	@Override
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	@Override
	public int getFrameType()
	{
		return frameType;
	}
	
	@Override
	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	@Override
	public int getSize()
	{
		// The size is taken from whatever list is current, so replacing it with setFragmentList
		// changes what this returns.
		return fragmentList.size();
	}

	@Override
	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	@Override
	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}
	
	
	@Override
	public int getType()
	{
		return type;
	}
	
	@Override
	public void setType(int type)
	{
		this.type = type;
	}

	@Override
	public int getCTTS()
	{
		return ctts;
	}

	@Override
	public void setCTTS(int ctts)
	{
		this.ctts = ctts;
	}
}
