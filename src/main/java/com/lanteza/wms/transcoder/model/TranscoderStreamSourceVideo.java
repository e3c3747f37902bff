package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Video decoding settings of a transcoder stream source, its overlays, pending frame grabs and
 * what decoded frames carry on to the encoded frames (kept by timecode).
 */
public class TranscoderStreamSourceVideo implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	public static final int FRAMEINFO_MAX = 150;

	private TranscoderStreamSource source = null;
	private int implementation = TranscoderStream.DECODING_IMPLEMENTATION_DEFAULT;
	private int gpuID = -1;
	// YV12
	private int fourcc = 842094169;
	private boolean deinterlace = false;
	private boolean logDecodingParameters = false;
	private boolean logStop = false;
	private Map<String, String> encodingParameters = new HashMap<String, String>();

	private Object lock = new Object();
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private TreeMap<Long, TranscoderVideoFrameInfo> frameInfos = new TreeMap<Long, TranscoderVideoFrameInfo>();

	public TranscoderStreamSourceVideo()
	{
	}

	public void init(TranscoderStreamSource source)
	{
		this.source = source;
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getGPUID()
	{
		return gpuID;
	}

	public void setGPUID(int gpuID)
	{
		this.gpuID = gpuID;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public void putFrameInfo(long timecode, TranscoderVideoFrameInfo frameInfo)
	{
		synchronized (lock)
		{
			frameInfos.put(new Long(timecode), frameInfo);
		}
	}

	public TranscoderVideoFrameInfo getFrameInfo(long timecode)
	{
		synchronized (lock)
		{
			return frameInfos.get(new Long(timecode));
		}
	}

	/**
	 * Drops the oldest frame information beyond FRAMEINFO_MAX entries.
	 */
	public void trimFrameInfo()
	{
		synchronized (lock)
		{
			while (frameInfos.size() > FRAMEINFO_MAX)
				frameInfos.remove(frameInfos.firstKey());
		}
	}

	@Override
	public void addOverlayImage(int index, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (lock)
		{
			overlayImages.put(new Integer(index), overlayFrame);
		}
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> images = null;
		synchronized (lock)
		{
			if (overlayImages.size() > 0)
			{
				images = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				images.putAll(overlayImages);
			}
		}
		return images;
	}

	@Override
	public void addOverlay(int index, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (lock)
		{
			overlays.put(new Integer(index), overlayFrame);
		}
	}

	@Override
	public void clearOverlay(int id)
	{
		synchronized (lock)
		{
			overlays.put(new Integer(id), null);
		}
	}

	@Override
	public boolean isOverlayAvailable()
	{
		synchronized (lock)
		{
			return overlays.size() > 0;
		}
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> tmpOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock)
		{
			tmpOverlays.putAll(overlays);
			overlays.clear();
		}
		return tmpOverlays;
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult result)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(result));
		}
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(result, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized (lock)
		{
			return frameGrabs.size() > 0;
		}
	}

	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> tmpFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock)
		{
			tmpFrameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return tmpFrameGrabs;
	}

	@Override
	public String toString()
	{
		return "{implementation:" + implementation + ", gpuID:" + gpuID + ", deinterlace:" + deinterlace + "}";
	}
}
