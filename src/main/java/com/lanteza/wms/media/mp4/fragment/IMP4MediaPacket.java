/*
 * One media packet for MP4 fragment writing, carrying type, timecode, frame type, composition
 * offset and size, with its payload held as a PacketFragmentList.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public interface IMP4MediaPacket
{
	public int getType();

	public void setType(int type);

	public long getTimecode();

	public void setTimecode(long timecode);

	public int getFrameType();

	public void setFrameType(int frameType);

	public int getCTTS();

	public void setCTTS(int ctts);

	public int getSize();

	public PacketFragmentList getFragmentList();

	public void setFragmentList(PacketFragmentList fragmentList);
}
