/*
 * Declares the operations of a live-stream player. These cover setup with a stream and stream map,
 * play calls, pause and raw pause with a timecode, seek and buffer time, and close and shutdown.
 * Stop, switch and set calls take a name, item name, path, extension, start time, play time and
 * transition, and length and size queries complete the set. The play overloads that take an output
 * stream, AMF objects for audio, video and data, and a packet-count array return an int; the
 * stream-only overloads return a boolean.
 */
package com.lanteza.wms.stream.live;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streamMap);
	public int play(IMediaStream stream, OutputStream out, AMFObj audio, AMFObj video, AMFObj data, long[] pktCounts);
	public int play(OutputStream out, AMFObj audio, AMFObj video, AMFObj data, long[] pktCounts);
	public boolean play(IMediaStream stream);
	public boolean play();
	public void resetNoLookup();
	public void reset(boolean testArg);
	public void pause(int paused, long tc);
	public void pauseRaw(int paused, long tc);
	public void close();
	public void seek(int position);
	public void setBufferTime(int bufferTime);
	public void shutdown();
	public void startPlay();
	public void stopName(String name, String itemName, String path, String srcExtension, double startTime, double playTime, int transition);
	public void switchName(String name, String itemName, String path, String srcExtension, double startTime, double playTime, int transition);
	public void setName(String name, String itemName, String path, String srcExtension, double startTime, double playTime, int transition);
	public void interruptPlay();
	public void switchPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
}
