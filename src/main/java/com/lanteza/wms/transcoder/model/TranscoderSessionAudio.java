/*
 * Source audio packets are queued here and popped in order. isDecoderWorkWaiting reports when both
 * a packet and a free decoder buffer are present. The decoder ring uses counted release:
 * addEncoderFrameCounter records how many encoders read a frame, and each markEncoderFrameDone
 * lowers that count until the buffer is free. Queue, ring and encode map access all share one
 * lock, which getLock hands out so callers can hold it across several calls.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Audio track state of a transcoder session: queued source packets, the ring of decoder buffers
 * (a buffer is free once every encoder reading it is done) and the audio encodes.
 */
public class TranscoderSessionAudio
{
	private Object lock = new Object();
	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private TranscoderSessionFrameRing decoderRing = new TranscoderSessionFrameRing(true);
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private int decoderFilter = 0;
	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;
	private Map<String, TranscoderSessionAudioEncode> encodes = new LinkedHashMap<String, TranscoderSessionAudioEncode>();

	public TranscoderSessionAudio()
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
			// With 4 buffers, 6 frames sent and frame 2 the oldest still held, 4 buffers are in
			// use. next() then gives -1, and no decoding starts even with packets queued.
			return !packets.isEmpty() && decoderRing.next() >= 0;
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

	public long getDecoderNextFrame()
	{
		synchronized (lock)
		{
			return decoderRing.next();
		}
	}

	/**
	 * A sent frame with no counter counts as free at the next ring check. Its encoder count must
	 * therefore be added before the next getDecoderNextFrame, isDecoderWorkWaiting or
	 * markEncoderFrameDone call.
	 */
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

	public void addEncoderFrameCounter(long decoderFrame, int count)
	{
		synchronized (lock)
		{
			decoderRing.addCounter(decoderFrame, count);
		}
	}

	public void markEncoderFrameDone(long decoderFrame)
	{
		synchronized (lock)
		{
			decoderRing.markDone(decoderFrame);
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			// Drops every counter and moves the oldest-held mark up to the sent count, which frees
			// all buffers at once.
			decoderRing.markAllDone();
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

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		this.decoderChannels = channels;
		this.decoderSampleRate = sampleRate;
	}

	public int getDecoderChannels()
	{
		return decoderChannels;
	}

	public int getDecoderSampleRate()
	{
		return decoderSampleRate;
	}

	/**
	 * Replaces any encode already stored under that name; the LinkedHashMap keeps the old key's
	 * place in the order.
	 */
	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		synchronized (lock)
		{
			TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode(name);
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionAudioEncode> getEncodes()
	{
		synchronized (lock)
		{
			// Returns a copy, so callers can iterate without holding the lock.
			return new ArrayList<TranscoderSessionAudioEncode>(encodes.values());
		}
	}
}
