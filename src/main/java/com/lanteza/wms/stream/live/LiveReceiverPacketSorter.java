package com.lanteza.wms.stream.live;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Sort buffer for live packets that arrive out of order: packets are kept in timecode order and
 * handed out once they have waited the sort time (wall clock milliseconds).
 */
public class LiveReceiverPacketSorter
{
	class SortEntry
	{
		AMFPacket packet = null;
		long receiveTime = 0;

		SortEntry(AMFPacket packet, long receiveTime)
		{
			this.packet = packet;
			this.receiveTime = receiveTime;
		}
	}

	private LinkedList<SortEntry> entries = new LinkedList<SortEntry>();

	public LiveReceiverPacketSorter()
	{
	}

	public synchronized void addPacket(AMFPacket packet, long receiveTime)
	{
		SortEntry entry = new SortEntry(packet, receiveTime);
		long timecode = packet.getAbsTimecode();

		// The scan starts at the tail because packets mostly arrive close to timecode order, so
		// the insertion point is usually found after one or two steps.
		ListIterator<SortEntry> iter = entries.listIterator(entries.size());
		while (iter.hasPrevious())
		{
			SortEntry prev = iter.previous();
			// Using <= places a packet after any with the same timecode, so packets with equal
			// timecodes keep their arrival order.
			if (prev.packet.getAbsTimecode() <= timecode)
			{
				// Steps forward past prev so that add inserts the entry after it.
				iter.next();
				iter.add(entry);
				return;
			}
		}
		// Reached only when the list is empty or every held packet has a later timecode.
		entries.addFirst(entry);
	}

	public void addAudio(AMFPacket packet, long receiveTime)
	{
		addPacket(packet, receiveTime);
	}

	public void addVideo(AMFPacket packet, long receiveTime)
	{
		addPacket(packet, receiveTime);
	}

	public void addData(AMFPacket packet, long receiveTime)
	{
		addPacket(packet, receiveTime);
	}

	/**
	 * @param now wall clock time
	 * @param sortTime how long a packet is held (milliseconds)
	 * @return the packets, in timecode order, that have waited the sort time
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends AMFPacket> List<T> getPackets(long now, int sortTime)
	{
		List<T> ret = new ArrayList<T>();
		while (!entries.isEmpty())
		{
			SortEntry entry = entries.getFirst();
			// Stops at the first packet still waiting, so later packets stay held behind it even
			// if they have waited long enough. For example, receiveTime 1000 with sortTime 500 is
			// released once now reaches 1500.
			if (entry.receiveTime + sortTime > now)
				break;
			entries.removeFirst();
			ret.add((T)entry.packet);
		}
		return ret;
	}

	public synchronized int size()
	{
		return entries.size();
	}

	public synchronized void clear()
	{
		entries.clear();
	}
}
