package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one video encode of a transcoder session.
 */
public class TranscoderSessionVideoEncode
{
	/**
	 * Told before and after each frame is encoded.
	 */
	public interface IFrameNotify
	{
		public void onBeforeEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, long frameCount);
		public void onAfterEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, long frameCount);
	}

	private String name = null;
	private Object lock = new Object();
	private boolean setup = false;
	private MediaCodecInfoVideo codecInfo = null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0.0;
	private int skipFrameCount = 0;
	private int framesSkipped = 0;
	private boolean keyFramesOnly = false;
	private List<IFrameNotify> frameListeners = new ArrayList<IFrameNotify>();

	public TranscoderSessionVideoEncode(String name)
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

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public int getEncoderWidth()
	{
		return encoderWidth;
	}

	public void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}

	public int getEncoderHeight()
	{
		return encoderHeight;
	}

	public void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}

	public double getEncoderFrameRate()
	{
		return encoderFrameRate;
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getFramesSkipped()
	{
		return framesSkipped;
	}

	public void setFramesSkipped(int framesSkipped)
	{
		this.framesSkipped = framesSkipped;
	}

	public boolean isKeyFramesOnly()
	{
		return keyFramesOnly;
	}

	public void setKeyFramesOnly(boolean keyFramesOnly)
	{
		this.keyFramesOnly = keyFramesOnly;
	}

	public void addFrameListener(IFrameNotify listener)
	{
		synchronized (frameListeners)
		{
			frameListeners.add(listener);
		}
	}

	public boolean removeFrameListener(IFrameNotify listener)
	{
		synchronized (frameListeners)
		{
			return frameListeners.remove(listener);
		}
	}

	private final List<IFrameNotify> copyFrameListeners()
	{
		synchronized (frameListeners)
		{
			return frameListeners.isEmpty() ? null : new ArrayList<IFrameNotify>(frameListeners);
		}
	}

	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
		List<IFrameNotify> listeners = copyFrameListeners();
		if (listeners != null)
		{
			for (IFrameNotify listener : listeners)
				listener.onBeforeEncodeFrame(this, destinationVideo, frameCount);
		}
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
		List<IFrameNotify> listeners = copyFrameListeners();
		if (listeners != null)
		{
			for (IFrameNotify listener : listeners)
				listener.onAfterEncodeFrame(this, destinationVideo, frameCount);
		}
	}
}
