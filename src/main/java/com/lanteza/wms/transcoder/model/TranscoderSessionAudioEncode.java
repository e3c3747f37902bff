/*
 * Keeps one audio encode's setup flag, codec info, private data, channel count and sample rate;
 * the setters store values without checks.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * State of one audio encode of a transcoder session.
 */
public class TranscoderSessionAudioEncode
{
	private String name = null;
	private Object lock = new Object();
	private boolean setup = false;
	private MediaCodecInfoAudio codecInfo = null;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;

	public TranscoderSessionAudioEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replacing the lock means code already synchronized on the old object does not exclude code
	 * that takes the new one. Swap it before the encode is shared between threads.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public boolean isSetup()
	{
		return setup;
	}

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public byte[] getAudioPrivateData()
	{
		return audioPrivateData;
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		this.audioPrivateData = audioPrivateData;
	}

	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		this.encoderChannels = channels;
		this.encoderSampleRate = sampleRate;
	}

	public int getEncoderChannels()
	{
		return encoderChannels;
	}

	public int getEncoderSampleRate()
	{
		return encoderSampleRate;
	}
}
