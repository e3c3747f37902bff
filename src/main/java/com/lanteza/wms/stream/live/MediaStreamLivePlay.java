/*
 * Wraps a live player and forwards its play, naming, seek, pause, reset, buffer and lifecycle
 * calls to it. The player starts as a LivePlayer built in the constructor. initLiveStreamRepeating
 * can replace it with an instance of the repeater player class named in the virtual host's
 * packetizer definition. Every forwarding call goes through the livePlayer field, so a swap takes
 * effect for all calls made after it.
 */
package com.lanteza.wms.stream.live;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

/**
 * Player of a live stream: hands the work to a live player (the repeater player of the packetizer
 * when the stream is repeated, else a LivePlayer).
 */
public class MediaStreamLivePlay extends MediaStreamPlay
{
	/**
	 * Replaced only by initLiveStreamRepeating, and only after the new player is built and
	 * initialized; never null after construction.
	 */
	protected ILivePlayer livePlayer = null;

	public MediaStreamLivePlay()
	{
		super();
		livePlayer = new LivePlayer(this);
	}

	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		// The initial LivePlayer is initialized here with the given stream and map; a repeater
		// player made later is initialized inside initLiveStreamRepeating instead.
		livePlayer.init(stream, streamMap);
	}

	public ILivePlayer getLivePlayer()
	{
		return livePlayer;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		// Needs init() first: while streams is still null, nothing is swapped.
		if (liveStreamRepeater == null || streams == null)
			return;

		try
		{
			IApplicationInstance appInstance = streams.getAppInstance();
			if (appInstance == null)
				return;

			// The repeater name selects the packetizer definition; a missing definition or an
			// empty player class name leaves the current player in place.
			LiveStreamPacketizerItem item = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(liveStreamRepeater);
			if (item == null)
				return;

			String playerClass = item.getLiveRepeaterPlayerClass();
			if (playerClass == null || playerClass.length() == 0)
				return;

			// Any failure here (class not found, wrong type, no public no-argument constructor, or
			// an exception from init) is logged and the current player is kept, because livePlayer
			// is assigned last.
			ILivePlayer newPlayer = (ILivePlayer)Class.forName(playerClass).newInstance();
			newPlayer.init(parent, streams);
			// Copies the buffer time already set on this stream, so the new player starts with the
			// same value as the one it replaces.
			newPlayer.setBufferTime(bufferTime);
			livePlayer = newPlayer;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).error("MediaStreamLivePlay.initLiveStreamRepeating: " + e.toString());
		}
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audio, AMFObj video, AMFObj data, long[] pktCounts)
	{
		return livePlayer.play(stream, out, audio, video, data, pktCounts);
	}

	public int play(OutputStream out, AMFObj audio, AMFObj video, AMFObj data, long[] pktCounts)
	{
		return livePlayer.play(out, audio, video, data, pktCounts);
	}

	public boolean play(IMediaStream stream)
	{
		return livePlayer.play(stream);
	}

	public boolean play()
	{
		return livePlayer.play();
	}

	public void setName(String name, String changeListName, String streamExt, String qstr, double playStart, double playLen, int playReset)
	{
		livePlayer.setName(name, changeListName, streamExt, qstr, playStart, playLen, playReset);
	}

	public void switchName(String name, String changeListName, String streamExt, String qstr, double playStart, double playLen, int playReset)
	{
		livePlayer.switchName(name, changeListName, streamExt, qstr, playStart, playLen, playReset);
	}

	public void stopName(String name, String changeListName, String streamExt, String qstr, double playStart, double playLen, int playReset)
	{
		livePlayer.stopName(name, changeListName, streamExt, qstr, playStart, playLen, playReset);
	}

	public void seek(int timecode)
	{
		livePlayer.seek(timecode);
	}

	public void pause(int doPause, long timecode)
	{
		livePlayer.pause(doPause, timecode);
	}

	public void pauseRaw(int doPause, long timecode)
	{
		livePlayer.pauseRaw(doPause, timecode);
	}

	public void reset(boolean reset)
	{
		livePlayer.reset(reset);
	}

	public void resetNoLookup()
	{
		livePlayer.resetNoLookup();
	}

	public void shutdown()
	{
		livePlayer.shutdown();
	}

	public void close()
	{
		livePlayer.close();
	}

	public void interruptPlay()
	{
		livePlayer.interruptPlay();
	}

	public void startPlay()
	{
		livePlayer.startPlay();
	}

	public void switchPlay()
	{
		livePlayer.switchPlay();
	}

	public void setBufferTime(int bufferTime)
	{
		// Stored on both, so a player swapped in later by initLiveStreamRepeating can be given the
		// same value.
		super.setBufferTime(bufferTime);
		livePlayer.setBufferTime(bufferTime);
	}

	public void updateLoggingValues()
	{
		livePlayer.updateLoggingValues();
	}

	public double length()
	{
		return livePlayer.length();
	}

	public long size()
	{
		return livePlayer.size();
	}
}
