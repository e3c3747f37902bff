/*
 * Entries from every destination go into one priority queue ordered by timecode, and the submit
 * timecode methods raise the mark that decides how far the queue may drain. The thread loops:
 * takeReady removes ready entries under the lock, then send passes them to each holder's sender
 * outside it. shutdown ends the loop, and run then drains what is left.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Puts the encoded packets of all destinations of a transcoder session back into timecode
 * order before they are sent: packets wait up to bufferSize milliseconds of source time (or of
 * wall time) and are released by a thread running every flushInterval milliseconds.
 */
public class TranscoderPacketSorterSession extends Thread
{
	/**
	 * Orders by packet timecode, then by insertion sequence, because PriorityQueue alone does not
	 * keep insertion order for equal keys. Two packets at timecode 40 therefore leave in the order
	 * they were added.
	 */
	private static class SortEntry implements Comparable<SortEntry>
	{
		String destinationName;
		TranscoderPacketSorterHolder holder;
		long sequence;
		long systime;

		public int compareTo(SortEntry other)
		{
			if (holder.packetTimecode != other.holder.packetTimecode)
				return (holder.packetTimecode < other.holder.packetTimecode) ? -1 : 1;
			return (sequence < other.sequence) ? -1 : ((sequence > other.sequence) ? 1 : 0);
		}
	}

	private TranscoderSession transcoderSession = null;
	private Object lock = new Object();
	private PriorityQueue<SortEntry> entries = new PriorityQueue<SortEntry>();
	private long sequence = 0;
	private int bufferSize = 750;
	private int flushInterval = 75;
	private String sorterName = "";
	private boolean running = true;

	/**
	 * These start at -1, so until a submit timecode arrives the timecode watermark is negative and
	 * only wall time releases packets.
	 */
	private long audioSubmitTimecode = -1;
	private long videoSubmitTimecode = -1;
	private long dataSubmitTimecode = -1;

	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
	}

	public TranscoderSession getTranscoderSession()
	{
		return transcoderSession;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public int getFlushInterval()
	{
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public String getSorterName()
	{
		return sorterName;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	private final void addPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		SortEntry entry = new SortEntry();
		entry.destinationName = destinationName;
		entry.holder = holder;
		// The sequence is assigned inside the same lock as the queue insert, so sequence order
		// matches insertion order.
		entry.systime = System.currentTimeMillis();
		synchronized (lock)
		{
			entry.sequence = sequence++;
			entries.add(entry);
		}
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	/**
	 * Keeps the highest timecode seen, so a late submit never lowers the watermark.
	 */
	public void addAudioSubmitTimecode(long timecode)
	{
		synchronized (lock)
		{
			audioSubmitTimecode = Math.max(audioSubmitTimecode, timecode);
		}
	}

	public void addVideoSubmitTimecode(long timecode)
	{
		synchronized (lock)
		{
			videoSubmitTimecode = Math.max(videoSubmitTimecode, timecode);
		}
	}

	public void addDataSubmitTimecode(long timecode)
	{
		synchronized (lock)
		{
			dataSubmitTimecode = Math.max(dataSubmitTimecode, timecode);
		}
	}

	/**
	 * Takes the packets that may be sent now, in timecode order.
	 */
	private final List<SortEntry> takeReady(boolean all)
	{
		List<SortEntry> ready = new ArrayList<SortEntry>();
		synchronized (lock)
		{
			// Uses the most advanced of the three tracks. With bufferSize 750, a submit timecode
			// of 10000 gives a watermark of 9250, so a packet at 9300 waits until 750 ms of wall
			// time have passed since it was added.
			long submitTimecode = Math.max(audioSubmitTimecode, Math.max(videoSubmitTimecode, dataSubmitTimecode));
			long watermark = submitTimecode - bufferSize;
			long oldestSystime = System.currentTimeMillis() - bufferSize;
			while (!entries.isEmpty())
			{
				SortEntry entry = entries.peek();
				// The head always has the lowest timecode, so stopping at the first packet not yet
				// ready keeps the output in order, even if a later packet is already old enough.
				if (!all && entry.holder.packetTimecode > watermark && entry.systime > oldestSystime)
					break;
				ready.add(entries.poll());
			}
		}
		return ready;
	}

	private final void send(List<SortEntry> ready)
	{
		for (SortEntry entry : ready)
		{
			ITranscoderWorkerSorterSender sender = entry.holder.sorterSender;
			if (sender == null)
				continue;
			try
			{
				switch (entry.holder.packetType)
				{
				case 9:
					sender.addVideo(entry.holder);
					break;
				case 8:
					sender.addAudio(entry.holder);
					break;
				case 18:
					sender.addData(entry.holder);
					break;
				default:
					break;
				}
			}
			catch (Exception e)
			{
				// A failing sender is logged with the sorter and destination names, and the rest
				// of the batch is still sent.
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error(sorterName + " " + entry.destinationName, e);
			}
		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			boolean doRun;
			synchronized (lock)
			{
				doRun = running;
			}
			if (!doRun)
				break;
			send(takeReady(false));
			try
			{
				// A zero or negative interval becomes 1 ms, so the loop never spins without
				// sleeping.
				Thread.sleep(flushInterval > 0 ? flushInterval : 1);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		// Runs after the loop ends, whether by shutdown or by interrupt, and sends every queued
		// packet regardless of timecode or age.
		send(takeReady(true));
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			running = false;
		}
		// The interrupt cuts the current sleep short, so the final drain starts at once.
		this.interrupt();
	}
}
