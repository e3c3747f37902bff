/*
 * init resets the counters and starts a measurement. handlePacket then adds each audio (type 8)
 * and video (type 9) packet until enough source time or wall time has passed. The bitrate getters
 * turn the bytes and time span into bits per second. Every method except init is synchronized on
 * this object.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Measures the audio and video bitrates of the source stream over its first packets.
 */
public class TranscoderSessionBitrateCalculator
{
	/**
	 * Milliseconds of source time. Measuring stops after this much of either track, or after twice
	 * this much wall time since the first packet.
	 */
	public static final long CALCULATION_WINDOW = 5000;

	private boolean calculating = false;
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private TranscoderStream transcoderStream = null;

	private long videoBytes = 0;
	private long videoStartTimecode = -1;
	private long videoLastTimecode = -1;
	private long audioBytes = 0;
	private long audioStartTimecode = -1;
	private long audioLastTimecode = -1;
	private long startSystime = -1;

	public TranscoderSessionBitrateCalculator()
	{
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		this.videoBytes = 0;
		this.videoStartTimecode = -1;
		this.videoLastTimecode = -1;
		this.audioBytes = 0;
		this.audioStartTimecode = -1;
		this.audioLastTimecode = -1;
		this.startSystime = -1;
		this.calculating = true;
	}

	public synchronized boolean isCalculating()
	{
		return calculating;
	}

	public synchronized void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}

	public synchronized void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (!calculating || packet == null)
			return;

		long timecode = packet.getAbsTimecode();
		if (startSystime < 0)
			startSystime = System.currentTimeMillis();

		switch (packet.getType())
		{
		case 9:
			// The first packet of a track only marks where the span starts, and its bytes are not
			// counted.
			if (videoStartTimecode < 0)
				videoStartTimecode = timecode;
			else
				videoBytes += packet.getSize();
			videoLastTimecode = timecode;
			break;
		case 8:
			if (audioStartTimecode < 0)
				audioStartTimecode = timecode;
			else
				audioBytes += packet.getSize();
			audioLastTimecode = timecode;
			break;
		default:
			break;
		}

		long videoSpan = (videoStartTimecode < 0) ? 0 : videoLastTimecode - videoStartTimecode;
		long audioSpan = (audioStartTimecode < 0) ? 0 : audioLastTimecode - audioStartTimecode;
		if (Math.max(videoSpan, audioSpan) >= CALCULATION_WINDOW || (System.currentTimeMillis() - startSystime) >= 2 * CALCULATION_WINDOW)
			calculating = false;
	}

	private static long toBitrate(long bytes, long startTimecode, long lastTimecode)
	{
		long span = lastTimecode - startTimecode;
		if (startTimecode < 0 || span <= 0)
			return -1;
		// Gives bits per second. For example, 2000 counted bytes over 2000 ms of timecodes gives
		// 2000 * 8 * 1000 / 2000 = 8000. Returns -1 when the track has not started or its span is
		// not positive.
		return (bytes * 8 * 1000) / span;
	}

	public synchronized long getVideoBitrate()
	{
		return toBitrate(videoBytes, videoStartTimecode, videoLastTimecode);
	}

	public synchronized long getAudioBitrate()
	{
		return toBitrate(audioBytes, audioStartTimecode, audioLastTimecode);
	}
}
