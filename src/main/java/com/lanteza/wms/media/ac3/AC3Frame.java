/*
 * Holds the header fields of one AC-3 or E-AC-3 sync frame as filled by AC3Utils.decodeAC3Frame.
 * Raw bit stream fields sit in public ints. Derived values use accessors: the codec kind, the
 * channel count, the sample rate, the samples per frame and the frame size in bytes.
 */
package com.lanteza.wms.media.ac3;

public class AC3Frame
{
	public int bsid = 0;
	public int bsmod = 0;
	public int acmod = 0;
	public int lfeon = 0;
	public int fscod = 0;
	public int frmsizecod = 0;
	public int strmtyp = 0;
	public int substreamid = 0;
	/**
	 * Audio blocks per frame. AC-3 keeps 6, while E-AC-3 sets it from the stream, so
	 * samplesPerFrame is numblks times 256.
	 */
	public int numblks = 6;
	/**
	 * In bits per second, e.g. 384000 for a 384 kbps frame.
	 */
	public int bitrate = 0;
	/**
	 * Channel bit mask from ACMOD_CHANNEL_LAYOUT, with bit 0x0001 added when lfeon is set.
	 */
	public int channelLayout = 0;
	/**
	 * The frame's first bytes, at most 16, kept as the stream's codec config.
	 */
	public byte[] header = null;

	private boolean eac3 = false;
	private int channels = 0;
	private int sampleRate = 0;
	private int samplesPerFrame = 1536;
	private int frameSize = 0;

	public AC3Frame()
	{
	}

	public boolean isEAC3()
	{
		return eac3;
	}

	public void setEAC3(boolean eac3)
	{
		this.eac3 = eac3;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public int getFrameSize()
	{
		return frameSize;
	}

	public void setFrameSize(int frameSize)
	{
		this.frameSize = frameSize;
	}

	public String toString()
	{
		return "{AC3Frame: codec:" + (eac3 ? "E-AC3" : "AC3") + ", sampleRate:" + sampleRate + ", channels:" + channels + ", samplesPerFrame:" + samplesPerFrame
				+ ", frameSize:" + frameSize + ", bsid:" + bsid + ", bsmod:" + bsmod + ", acmod:" + acmod + ", lfeon:" + lfeon + "}";
	}
}
