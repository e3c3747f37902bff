package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of packet fragments forming one piece of media data, with its start time and duration.
 */
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private int totalSize = 0;
	private long startTime = -1;
	private long duration = 0;

	public PacketFragmentList()
	{
	}

	public void addPacketFragment(IPacketFragment fragment)
	{
		// Null fragments are ignored.
		if (fragment == null)
			return;
		fragments.add(fragment);
		// totalSize is summed when a fragment is added. Later changes to a fragment's length are
		// not reflected.
		totalSize += fragment.getLen();
	}

	public void addPacketFragment(PacketFragment fragment)
	{
		// Forwards to the interface overload, so both add paths keep totalSize.
		addPacketFragment((IPacketFragment)fragment);
	}

	public void addPacketFragments(PacketFragmentList list)
	{
		if (list == null)
			return;
		for (IPacketFragment fragment : list.getFragments())
			addPacketFragment(fragment);
	}

	public List<IPacketFragment> getFragments()
	{
		// The live list. Adding to it directly leaves totalSize unchanged.
		return fragments;
	}

	/**
	 * The list itself (not a copy).
	 */
	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	public int size()
	{
		return fragments.size();
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void clear()
	{
		fragments.clear();
		// startTime and duration are kept.
		totalSize = 0;
	}

	/**
	 * The bytes of all fragments; with reuseSingleBuffer a single fragment covering its whole
	 * buffer is returned as it is, without a copy.
	 */
	public byte[] toByteArray(boolean reuseSingleBuffer)
	{
		if (reuseSingleBuffer && fragments.size() == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			// Only a fragment covering its whole array is shared, so the caller and the fragment
			// then hold the same bytes.
			if (fragment.getOffset() == 0 && fragment.getBuffer() != null && fragment.getLen() == fragment.getBuffer().length)
				return fragment.getBuffer();
		}
		return toByteArray();
	}

	public byte[] toByteArray()
	{
		// Sums the current fragment lengths instead of using totalSize, so the size matches what
		// is copied.
		int len = 0;
		for (IPacketFragment fragment : fragments)
			len += fragment.getLen();
		byte[] ret = new byte[len];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return ret;
	}
}
