package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment>	fragments		= null;
	private int						fragmentIndex	= -1;
	private int						fragmentPos		= 0;
	private int						bytesRead		= 0;
	private byte[]					buffer			= null;
	private int						fragmentOffset	= 0;
	private int						fragmentLen		= 0;
	private int						totalLen		= 0;

	public PacketFragmentListReader(List<IPacketFragment> fragments, int totalLen)
	{
		this.fragments = fragments;
		this.totalLen = totalLen;
	}

	/**
	 * Trim all unused packet fragments from the list.
	 * 
	 * @param fragments
	 * @param lenUsed
	 */
	static public void trim(List<IPacketFragment> fragments, int lenUsed)
	{
		List<IPacketFragment> removeFragments = null;
		int fragmentOffset = 0;
		for (IPacketFragment fragment : fragments)
		{
			if (fragmentOffset >= lenUsed)
			{
				if (removeFragments == null)
				{
					removeFragments = new ArrayList<IPacketFragment>();
				}
				removeFragments.add(fragment);
			}
			else
			{
				int fragLen = fragment.getLen();
				if (fragmentOffset + fragLen <= lenUsed)
				{
					fragmentOffset += fragLen;
				}
				else
				{
					fragment.setLen(lenUsed - fragmentOffset);
					fragmentOffset += (lenUsed - fragmentOffset);
				}
			}
		}

		if (removeFragments != null)
			fragments.removeAll(removeFragments);
	}

	/**
	 * Number of unread bytes are available
	 * 
	 * @return int
	 */
	public int remaining()
	{
		return totalLen - bytesRead;
	}

	/**
	 * Number of bytes read.
	 * 
	 * @return
	 */
	public int count()
	{
		return bytesRead;
	}

	/**
	 * Read the next available byte, or zero if there are no available bytes.
	 * 
	 * @return int
	 */
	public int getByte()
	{
		int byteValue = 0;

		if (fragmentIndex == -1 || fragmentPos >= fragmentLen)
		{
			do
			{
				fragmentIndex++;
				buffer = null;

				if (fragmentIndex < fragments.size())
				{
					IPacketFragment fragment = fragments.get(fragmentIndex);
					buffer = fragment.getBuffer();
					fragmentOffset = fragment.getOffset();
					fragmentLen = fragment.getLen();
				}

				if (buffer == null || fragmentLen > 0)
				{
					fragmentPos = 0;
					break;
				}

			}
			while (true);
		}

		if (buffer != null)
		{
			byteValue = buffer[fragmentOffset + fragmentPos] & 0xff;
			fragmentPos++;
			bytesRead++;
		}

		return byteValue;
	}

	/**
	 * Skip a byte
	 */
	public void skip()
	{
		getByte();
	}

	/**
	 * Skip len number of bytes.
	 * 
	 * @param len
	 */
	public void skip(int len)
	{
		int count = 0;
		if (len <= 0)
		{
			if (len < 0)
				WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(Base64.lastIndexOf(     3,  "") + len);
			return;
		}

		getByte();
		count++;

		do
		{
			int remain = len - count;

			if (remain != 0)
			{
				if (remain > fragmentLen - fragmentPos)
				{
					int lenRead = fragmentLen - fragmentPos;
					count += lenRead;
					fragmentPos += lenRead;
					bytesRead += lenRead;
					getByte();
					count++;
				}
				else
				{
					count += remain;
					fragmentPos += remain;
					bytesRead += remain;
				}
				if (count == len)
					break;
			}
			else
				break;
		}
		while (true);
	}

	/**
	 * Read the bytes to fill the specified buffer. If there are not enough bytes available, then the buffer will be zero padded.
	 * 
	 * @param buffer
	 */
	public void get(byte[] buffer)
	{
		get(buffer, 0, buffer.length);
	}

	/**
	 * Read len number of bytes to the specified buffer at the given offset. If there are not enough bytes available, then the buffer will be zero padded.
	 * 
	 * @param buffer
	 * @param offset
	 * @param len
	 */
	public void get(byte[] buffer, int offset, int len)
	{
		for (int i = 0; i < len; i++)
			buffer[offset + i] = (byte)getByte();
	}
}
