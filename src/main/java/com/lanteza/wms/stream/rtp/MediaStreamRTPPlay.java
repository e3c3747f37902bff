/*
 * Adapts MediaStreamPlay to RTP playback by handing the real work to an RTPPlayer built in init.
 * setName and switchName open the file on that player. seek, buffer time and pause are forwarded
 * to it, and length and size are read from it. The stream-writing play method returns 0 without
 * writing, so packets are fetched from getInternalPlayer instead.
 */
package com.lanteza.wms.stream.rtp;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

/**
 * Player of a file played over RTP (RTSP): the reading is done by an RTPPlayer.
 */
public class MediaStreamRTPPlay extends MediaStreamPlay
{
	protected RTPPlayer internalPlayer = null;
	protected boolean playing = false;

	public MediaStreamRTPPlay()
	{
		super();
	}

	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		// The player is created only here and cleared by shutdown, so every forwarding method
		// checks for null.
		internalPlayer = new RTPPlayer(stream);
	}

	public RTPPlayer getInternalPlayer()
	{
		return internalPlayer;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		if (internalPlayer != null)
			internalPlayer.setTargetAudioPacketSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		if (internalPlayer != null)
			internalPlayer.setTargetVideoPacketSeq(seq);
	}

	/**
	 * Only the name, the extension and the start in seconds are used; changeListName, qstr,
	 * playLen and playReset are not read.
	 */
	public void setName(String name, String changeListName, String streamExt, String qstr, double playStart, double playLen, int playReset)
	{
		if (internalPlayer != null)
			internalPlayer.open(name, streamExt, playStart);
	}

	public void switchName(String name, String changeListName, String streamExt, String qstr, double playStart, double playLen, int playReset)
	{
		setName(name, changeListName, streamExt, qstr, playStart, playLen, playReset);
	}

	public void stopName(String name, String changeListName, String streamExt, String qstr, double playStart, double playLen, int playReset)
	{
	}

	public int play(OutputStream outStream, AMFObj item, AMFObj nextItem, AMFObj prevItem, long[] seekRange)
	{
		return 0;
	}

	public boolean play()
	{
		// True only while the parent stream and the player's reader are both open; this method
		// starts nothing.
		return parent != null && parent.isOpen() && internalPlayer != null && internalPlayer.isOpen();
	}

	public void seek(int timecode)
	{
		if (internalPlayer != null)
			internalPlayer.seek(timecode);
	}

	public void pause(int doPause, long timecode)
	{
		// A doPause of 0 means resume. On resume the throttle clock restarts at the given
		// timecode, so the paused time does not count as elapsed time and packets do not come out
		// in a burst.
		playing = doPause == 0;
		if (playing && internalPlayer != null)
			internalPlayer.resetVODThrottling(timecode);
	}

	public void pauseRaw(int doPause, long timecode)
	{
		pause(doPause, timecode);
	}

	public void reset(boolean reset)
	{
		playing = false;
	}

	public void resetNoLookup()
	{
		reset(true);
	}

	public void shutdown()
	{
		if (internalPlayer != null)
			internalPlayer.close();
		// Unlike close, this also drops the player, so later forwarding calls do nothing and
		// length and size return 0.
		internalPlayer = null;
	}

	public void close()
	{
		if (internalPlayer != null)
			internalPlayer.close();
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
		playing = true;
	}

	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
		if (internalPlayer != null)
			internalPlayer.setBufferTime(bufferTime);
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		// Divides the reader's milliseconds by 1000.0 to get seconds; for example, 90500 becomes
		// 90.5.
		return internalPlayer == null ? 0 : internalPlayer.getDuration() / 1000.0;
	}

	public long size()
	{
		return internalPlayer == null ? 0 : internalPlayer.getLength();
	}
}
