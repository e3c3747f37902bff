/*
 * Source packets go into the packet queue and come out through peekPacket and popPacket.
 * isDecoderWorkWaiting reports when a packet is queued or in process and a decoder buffer is free.
 * isScalerWorkWaiting reports when a decoded frame waits and an encoder buffer is free. Decoder
 * buffers free one at a time through incDecoderCurrentFrame, while encoder buffers free through
 * the encoder counters. Queues, rings, frame sizes and encodes share one lock, and the frame
 * listeners use their own list as a separate monitor.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Video track state of a transcoder session: queued source packets, the ring of decoder buffers
 * (freed by the scaler once a frame is transferred), decoded frames waiting for the scaler, the
 * ring of encoder buffers (free once every encoder reading it is done), the encoder frame sizes
 * and the video encodes.
 */
public class TranscoderSessionVideo
{
	/**
	 * Told before and after each frame is decoded and scaled.
	 */
	public interface IFrameNotify
	{
		/**
		 * The notify methods call these with the given frame count, after releasing the listener
		 * list's monitor.
		 */
		public void onBeforeDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);
		public void onAfterDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);
		public void onBeforeScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);
		public void onAfterScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);
	}

	private Object lock = new Object();
	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * This ring has no counters, so decoder buffers free only through incDecoderCurrentFrame
	 * (oldest first, one per call) or markEncoderAllFramesDone. The encoder ring frees a buffer
	 * once every counted encoder is done.
	 */
	private TranscoderSessionFrameRing decoderRing = new TranscoderSessionFrameRing(false);
	private TranscoderSessionFrameRing encoderRing = new TranscoderSessionFrameRing(true);
	private LinkedList<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	private Map<String, TranscoderSessionVideoEncode> encodes = new LinkedHashMap<String, TranscoderSessionVideoEncode>();

	private int encoderCount = 0;
	private int passThroughCount = 0;
	private int decoderFilter = 0;
	/**
	 * While this is true, isDecoderWorkWaiting reports work even with an empty packet queue,
	 * provided a decoder buffer is free.
	 */
	private boolean packetInProcess = false;
	private boolean lastDecodeKeyFrame = false;
	private boolean waitForKeyFrame = true;

	private MediaCodecInfoVideo codecInfo = null;
	/**
	 * Held as Object so one field can take any of the three codec config types; readers of
	 * getDecoderConfigInfo must check which type it holds.
	 */
	private Object decoderConfigInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;

	private List<IFrameNotify> frameListeners = new ArrayList<IFrameNotify>();

	public TranscoderSessionVideo()
	{
	}

	public Object getLock()
	{
		return lock;
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized (lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized (lock)
		{
			return packets.isEmpty() ? null : packets.getFirst();
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized (lock)
		{
			return packets.isEmpty() ? null : packets.removeFirst();
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			// With 3 decoder buffers, 5 frames sent and frame 2 the oldest still held, next()
			// gives -1. Decoding then waits until incDecoderCurrentFrame frees the oldest buffer.
			return (packetInProcess || !packets.isEmpty()) && decoderRing.next() >= 0;
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized (lock)
		{
			// On the counted encoder ring, this check also frees the leading buffers whose
			// counters are gone.
			return !scalerDecodedFrames.isEmpty() && encoderRing.next() >= 0;
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			scalerDecodedFrames.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized (lock)
		{
			return scalerDecodedFrames.isEmpty() ? null : scalerDecodedFrames.removeFirst();
		}
	}

	public int getDecoderTotalFrames()
	{
		return decoderRing.getTotal();
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		decoderRing.setTotal(decoderTotalFrames);
	}

	public int getEncoderTotalFrames()
	{
		return encoderRing.getTotal();
	}

	public void setEncoderTotalFrames(int encoderTotalFrames)
	{
		encoderRing.setTotal(encoderTotalFrames);
	}

	public long getDecoderNextFrame()
	{
		synchronized (lock)
		{
			return decoderRing.next();
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized (lock)
		{
			decoderRing.incSent();
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			decoderRing.incCurrent();
		}
	}

	public long getEncoderNextFrame()
	{
		synchronized (lock)
		{
			return encoderRing.next();
		}
	}

	/**
	 * An encoder frame sent with no counter counts as free at the next ring check. Add its counter
	 * before the next getEncoderNextFrame, isScalerWorkWaiting or markEncoderFrameDone call.
	 */
	public void incEncoderSentFrames()
	{
		synchronized (lock)
		{
			encoderRing.incSent();
		}
	}

	/**
	 * A count of zero or less stores nothing, which leaves the frame free at once.
	 */
	public void addEncoderFrameCounter(long encoderFrame, int count)
	{
		synchronized (lock)
		{
			encoderRing.addCounter(encoderFrame, count);
		}
	}

	/**
	 * Buffers free oldest first. Suppose frame 0 has a count of 2 and frame 1 a count of 1:
	 * finishing frame 1 first frees nothing, and once frame 0 is done twice both buffers free
	 * together. Marking a frame that has no counter changes no count.
	 */
	public void markEncoderFrameDone(long encoderFrame)
	{
		synchronized (lock)
		{
			encoderRing.markDone(encoderFrame);
		}
	}

	/**
	 * Frees every decoder and encoder buffer (nothing is left to encode).
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			decoderRing.markAllDone();
			encoderRing.markAllDone();
		}
	}

	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			// Frame sizes compare with equals, so a size equal to a listed one is not added twice,
			// and the list keeps first-added order.
			if (findEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	/**
	 * Walks the list without locking, so callers hold the lock, as addEncoderFrameSize and
	 * getEncoderFrameSize do.
	 */
	private final TranscoderVideoFrameSizeHolder findEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
		{
			if (holder.getVideoFrameSize().equals(frameSize))
				return holder;
		}
		return null;
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			return findEncoderFrameSize(frameSize);
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized (lock)
		{
			// The list is copied but the holders in it are shared.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		synchronized (lock)
		{
			// Using a name already present replaces the stored encode, which keeps its place in
			// the map's order.
			TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode(name);
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized (lock)
		{
			return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
		}
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}

	public int getDecoderFilter()
	{
		return decoderFilter;
	}

	public void setDecoderFilter(int decoderFilter)
	{
		this.decoderFilter = decoderFilter;
	}

	public boolean isPacketInProcess()
	{
		return packetInProcess;
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		this.packetInProcess = packetInProcess;
	}

	public boolean isLastDecodeKeyFrame()
	{
		return lastDecodeKeyFrame;
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		this.lastDecodeKeyFrame = lastDecodeKeyFrame;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public Object getDecoderConfigInfo()
	{
		return decoderConfigInfo;
	}

	public void setDecoderConfigInfo(H264CodecConfigInfo decoderConfigInfo)
	{
		this.decoderConfigInfo = decoderConfigInfo;
	}

	public void setDecoderConfigInfo(MPEG2CodecConfigInfo decoderConfigInfo)
	{
		this.decoderConfigInfo = decoderConfigInfo;
	}

	public void setDecoderConfigInfo(MPEG4CodecConfigInfo decoderConfigInfo)
	{
		this.decoderConfigInfo = decoderConfigInfo;
	}

	public int getDecoderWidth()
	{
		return decoderWidth;
	}

	public void setDecoderWidth(int decoderWidth)
	{
		this.decoderWidth = decoderWidth;
	}

	public int getDecoderHeight()
	{
		return decoderHeight;
	}

	public void setDecoderHeight(int decoderHeight)
	{
		this.decoderHeight = decoderHeight;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
	}

	public void addFrameListener(IFrameNotify listener)
	{
		// The listener list is its own monitor, so adding or removing a listener never waits on
		// the ring or queue lock.
		synchronized (frameListeners)
		{
			frameListeners.add(listener);
		}
	}

	public boolean removeFrameListener(IFrameNotify listener)
	{
		synchronized (frameListeners)
		{
			// Removes only the first matching entry, so a listener added twice needs two removals.
			return frameListeners.remove(listener);
		}
	}

	private final List<IFrameNotify> copyFrameListeners()
	{
		synchronized (frameListeners)
		{
			// Returns null when there are no listeners, so the notify methods skip the loop.
			// Otherwise it returns a snapshot, so a listener may add or remove listeners during a
			// call.
			return frameListeners.isEmpty() ? null : new ArrayList<IFrameNotify>(frameListeners);
		}
	}

	/**
	 * Listeners run in the order they were added, with no lock held; an exception from one
	 * propagates and skips the rest.
	 */
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		List<IFrameNotify> listeners = copyFrameListeners();
		if (listeners != null)
		{
			for (IFrameNotify listener : listeners)
				listener.onBeforeDecodeFrame(this, sourceVideo, frameCount);
		}
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		List<IFrameNotify> listeners = copyFrameListeners();
		if (listeners != null)
		{
			for (IFrameNotify listener : listeners)
				listener.onAfterDecodeFrame(this, sourceVideo, frameCount);
		}
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		List<IFrameNotify> listeners = copyFrameListeners();
		if (listeners != null)
		{
			for (IFrameNotify listener : listeners)
				listener.onBeforeScaleFrame(this, sourceVideo, frameCount);
		}
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		List<IFrameNotify> listeners = copyFrameListeners();
		if (listeners != null)
		{
			for (IFrameNotify listener : listeners)
				listener.onAfterScaleFrame(this, sourceVideo, frameCount);
		}
	}
}
