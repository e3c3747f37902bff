/*
 * Plays a stored file for an RTP session. It opens a media reader through MediaReaderFactory and
 * reads ahead into a pending queue in steps of at most 1000 timecode units. Queued packets are
 * released against a wall-clock throttle. Call open first. getVODPackets returns an empty list
 * until resetVODThrottling has set the start time, whether called directly, through seek, or by a
 * resume in MediaStreamRTPPlay. All reader and queue state is guarded by one lock object, and the
 * audio and video counters advance as packets are handed out.
 */
package com.lanteza.wms.stream.rtp;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

/**
 * Reads a file for an RTP (RTSP) video on demand session: packets are read ahead from the media
 * reader and handed out in real time from the point set by resetVODThrottling.
 */
public class RTPPlayer
{
	protected IMediaStream stream = null;
	/**
	 * Can be replaced through setLock so the player shares a monitor with its caller. Swapping it
	 * while another thread is inside a synchronized block leaves the two threads on different
	 * monitors.
	 */
	protected Object lock = new Object();

	protected IMediaReader reader = null;
	protected PlaylistCursor cursor = new PlaylistCursor();
	protected long[] stats = new long[8];
	protected List<AMFPacket> pendingPackets = new ArrayList<AMFPacket>();
	/**
	 * The timecode the reader has been read up to; open and seek reset it, and readTo only moves
	 * it forward.
	 */
	protected long readTC = 0;
	protected boolean hitEnd = false;

	protected int nextAudioSequence = 1;
	protected int nextVideoSequence = 1;
	/**
	 * Stored and returned as set from outside; -1 until set.
	 */
	protected long targetAudioPacketSeq = -1;
	protected long targetVideoPacketSeq = -1;

	/**
	 * -1 means the throttle has not started, and getVODPackets returns nothing until this is set.
	 */
	protected long throttleStartTime = -1;
	protected long throttleStartTC = 0;
	protected int bufferTime = 0;

	public RTPPlayer(IMediaStream stream)
	{
		this.stream = stream;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Open the media file to play.
	 */
	public boolean open(String name, String streamExt, double playStart)
	{
		synchronized (lock)
		{
			// Closing first drops any previous reader and its queued packets, so a reopen never
			// mixes packets from two files.
			close();
			try
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String storagePath = appInstance.getStreamStoragePath();
				reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
				// If no reader is registered for the extension, open returns false and reader
				// stays null.
				if (reader == null)
					return false;
				reader.init(appInstance, stream, streamExt, storagePath, name);
				reader.open(storagePath, name);
				if (!reader.isOpen())
				{
					reader = null;
					return false;
				}

				readTC = 0;
				// playStart is in seconds, so 12.5 becomes a seek to 12500. readTC then moves to
				// the timecode the reader actually reached.
				if (playStart > 0)
				{
					PlaylistSeekResult seekResult = reader.seek(Math.round(playStart * 1000.0), 1);
					if (seekResult != null)
					{
						reader.setStreamPosition(seekResult.getStreamPos());
						readTC = seekResult.getResultTimecode();
					}
				}
				reader.startPlayback();
				// Cleared so readTo reads again from the new file.
				hitEnd = false;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.open[" + name + "]: ", e);
				// Any exception leaves reader null, so open returns false and isOpen reports
				// closed.
				reader = null;
			}
			return reader != null;
		}
	}

	public void close()
	{
		synchronized (lock)
		{
			if (reader != null)
				reader.close();
			reader = null;
			pendingPackets.clear();
			cursor.reset();
		}
	}

	public boolean isOpen()
	{
		return reader != null && reader.isOpen();
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	/**
	 * Read packets up to the given timecode into the pending queue.
	 */
	protected void readTo(long maxTC)
	{
		// The caller must hold lock, as both public callers do.
		if (reader == null || hitEnd)
			return;

		PlaylistWriteControl writeControl = cursor.getWriteControl();
		while (!hitEnd && readTC < maxTC)
		{
			PlaylistReaderWriteResults results = cursor.getWriteResults();
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			// Reads in chunks of at most 1000 units. For example, readTC 0 and maxTC 2500 give
			// reads up to 1000, 2000 and 2500.
			long nextTC = Math.min(maxTC, readTC + 1000);
			writeControl.setMaxTC(nextTC);
			reader.writePackets(packets, cursor, writeControl, results, stats, null);
			pendingPackets.addAll(packets);
			// readTC advances even when a chunk yields no packets, so an empty stretch still moves
			// the loop toward maxTC.
			readTC = nextTC;
			if (results.isHitEnd())
				hitEnd = true;
		}
	}

	/**
	 * @return the packets read so far with a timecode up to maxTC (they stay queued)
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int maxTC)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		synchronized (lock)
		{
			// Unlike getVODPackets, this ignores the throttle and leaves the packets queued, so a
			// later getVODPackets still returns them.
			readTo(maxTC);
			for (AMFPacket packet : pendingPackets)
			{
				// Stops at the first packet past maxTC, relying on the queue being in the timecode
				// order in which the reader wrote it.
				if (packet.getAbsTimecode() > maxTC)
					break;
				ret.add(packet);
			}
		}
		return ret;
	}

	/**
	 * @return the packets due now (real time since resetVODThrottling plus the buffer time), taken from the queue
	 */
	public List<AMFPacket> getVODPackets(long currentTime)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		synchronized (lock)
		{
			if (throttleStartTime < 0)
				return ret;
			// Adds the elapsed wall-clock milliseconds to the start timecode, plus bufferTime as
			// lead. For example, start 5000, 2000 ms elapsed and a buffer of 3000 give 10000.
			long maxTC = throttleStartTC + (currentTime - throttleStartTime) + bufferTime;
			readTo(maxTC);
			while (pendingPackets.size() > 0)
			{
				AMFPacket packet = pendingPackets.get(0);
				if (packet.getAbsTimecode() > maxTC)
					break;
				pendingPackets.remove(0);
				// Type 8 counts toward the audio sequence and type 9 toward the video sequence;
				// other types are returned without counting.
				if (packet.getType() == 8)
					nextAudioSequence++;
				else if (packet.getType() == 9)
					nextVideoSequence++;
				ret.add(packet);
			}
		}
		return ret;
	}

	public void resetVODThrottling(long timecode)
	{
		synchronized (lock)
		{
			// seek calls this while already holding lock; Java monitors are reentrant, so the call
			// does not block.
			throttleStartTime = System.currentTimeMillis();
			throttleStartTC = timecode;
		}
	}

	public int getNextAudioSequence()
	{
		return nextAudioSequence;
	}

	public int getNextVideoSequence()
	{
		return nextVideoSequence;
	}

	public long getTargetAudioPacketSeq()
	{
		return targetAudioPacketSeq;
	}

	public void setTargetAudioPacketSeq(long targetAudioPacketSeq)
	{
		this.targetAudioPacketSeq = targetAudioPacketSeq;
	}

	public long getTargetVideoPacketSeq()
	{
		return targetVideoPacketSeq;
	}

	public void setTargetVideoPacketSeq(long targetVideoPacketSeq)
	{
		this.targetVideoPacketSeq = targetVideoPacketSeq;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public long getDuration()
	{
		return reader == null ? 0 : reader.getDuration();
	}

	public long getLength()
	{
		return reader == null ? 0 : reader.getLength();
	}

	public void seek(long timecode)
	{
		synchronized (lock)
		{
			if (reader == null)
				return;
			// If the seek returns null, readTC keeps its old value, but the queue is still emptied
			// and the throttle still restarts from readTC.
			PlaylistSeekResult seekResult = reader.seek(timecode, 1);
			if (seekResult != null)
			{
				reader.setStreamPosition(seekResult.getStreamPos());
				readTC = seekResult.getResultTimecode();
			}
			// Queued packets belong to the old position and are dropped, so the next read starts
			// from the new one.
			pendingPackets.clear();
			hitEnd = false;
			resetVODThrottling(readTC);
		}
	}
}
