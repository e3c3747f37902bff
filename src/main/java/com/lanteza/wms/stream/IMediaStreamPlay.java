/*
 * Contract for the play side of a media stream. MediaStreamFactory creates it from the stream
 * type's play class, sets it on the stream, and then calls init with the stream and the stream
 * map. It sets, switches and stops stream names with play start, length and reset values, and
 * plays into an output stream item by item within a seek range. It also seeks, pauses and takes a
 * buffer time, and reports length and size.
 */
package com.lanteza.wms.stream;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFObj;

public interface IMediaStreamPlay
{
	public void init(IMediaStream stream, MediaStreamMap streamMap);
	public IMediaStream getParent();
	public void setName(String name, String changeListName, String streamExt, String qstr, double playStart, double playLen, int playReset);
	public void switchName(String name, String changeListName, String streamExt, String qstr, double playStart, double playLen, int playReset);
	public void stopName(String name, String changeListName, String streamExt, String qstr, double playStart, double playLen, int playReset);
	public int play(OutputStream outStream, AMFObj item, AMFObj nextItem, AMFObj prevItem, long[] seekRange);
	public boolean play();
	public void seek(int timecode);
	public void pause(int doPause, long timecode);
	public void pauseRaw(int doPause, long timecode);
	public void reset(boolean reset);
	public void resetNoLookup();
	public void shutdown();
	public void close();
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void setBufferTime(int bufferTime);
	public void updateLoggingValues();
	public double length();
	public long size();
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
}
