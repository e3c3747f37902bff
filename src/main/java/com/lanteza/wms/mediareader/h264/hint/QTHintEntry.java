/*
 * Holds one parsed hint entry and turns it into a packet: a 12-byte header built from the two
 * header bytes, the sequence number and two 32-bit times, followed by the bytes each data entry
 * supplies. getPacketSize gives the size the caller must allow for, and fillPacket writes from
 * srcPos in that same order. The data-entry array is reused and grown through setDataCount, which
 * parsing calls before filling the entries.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * Data-source codes read from the first byte of each data entry; NOOP contributes no bytes.
	 */
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;

	// data entries
	public QTHintDataEntry[] dataEntries = null;

	// number of data entries
	public int dataCount = 0;

	//	relative transmission time
	public int relativeTransmissionTime = 0;
	
	// frame timecode time offset 
	public int timecodeOffset = 0;

	//	first two packet header bytes; the top bit of the first byte is always set
	public byte[] headerInfo = new byte[2];
	
	//	sequence number
	public int seqNum = 0;

	//	second byte: 0x04 has TLV, 0x02 B-frame, 0x01 R-frame
	public byte[] flags = new byte[2];
	
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;

	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for (int i = 0; i < dataEntries.length; i++)
			dataEntries[i] = new QTHintDataEntry();
	}

	/**
	 * Grows to exactly dataCount when it exceeds the array length, keeping existing entries; it
	 * never shrinks, so entries past dataCount may hold values from earlier use.
	 */
	private final void ensureDataEntryCapacity()
	{
		// we have more data entries than dataEntries.length
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry newEntries[] = new QTHintDataEntry[dataCount];

			for (int i = 0; i < newEntries.length; i++)
			{
			 	if (i < dataEntries.length)
			 		newEntries[i] = dataEntries[i];
				else
					newEntries[i] = new QTHintDataEntry();
			}
			
			this.dataEntries = newEntries;
		}
	}
	
	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
		
		ensureDataEntryCapacity();
	}

	public int getPacketSize()
	{
		// For example, an immediate entry of 5 bytes and a sample entry of length 1000 give 12 + 5
		// + 1000 = 1017.
		int packetSize = 12;	// 12 byte header
		for (int j = 0; j < this.dataCount; j++)
		{
			packetSize+=this.dataEntries[j].getPacketSize();
		}
		return packetSize;
	}
	
	public int getPacketOffset()
	{
		int packetOffset = 0;
		for (int j = 0; j < this.dataCount; j++)
		{
			int po = this.dataEntries[j].getPacketOffset();
			// Returns the first non-zero offset of a sample or sample-description entry, or 0 when
			// there is none.
			if (po > 0)
			{
				packetOffset = po;
				break;
			}
		}
		
		return packetOffset;
	}

	public void fillPacket(byte[] packet, byte[] mediaData, int srcPos, long pktTime, int timeStamp, RandomAccessFile fileHandle, QTMediaCursor mediaCursor)
	{
		int pos = srcPos;
		System.arraycopy(headerInfo, 0, packet, pos, headerInfo.length);
		pos += headerInfo.length;
		
		// set sequence number
		packet[pos+0] = (byte)(((seqNum >> 8) &0x000000FF) & 0xFF);
		packet[pos+1] = (byte)((seqNum &0x000000FF) & 0xFF);
		pos+=2;

		// set 4 byte packet timestamp
		packet[pos+0] = (byte)(((pktTime >> 24) &0x00000000000000FFL) & 0xFF);
		packet[pos+1] = (byte)(((pktTime >> 16) &0x00000000000000FFL) & 0xFF);
		packet[pos+2] = (byte)(((pktTime >> 8) &0x00000000000000FFL) & 0xFF);
		packet[pos+3] = (byte)((pktTime &0x00000000000000FFL) & 0xFF);
		pos+=4;
		
		// set 4 byte timestamp
		packet[pos+0] = (byte)(((timeStamp >> 24) &0x000000FF) & 0xFF);
		packet[pos+1] = (byte)(((timeStamp >> 16) &0x000000FF) & 0xFF);
		packet[pos+2] = (byte)(((timeStamp >> 8) &0x000000FF) & 0xFF);
		packet[pos+3] = (byte)((timeStamp &0x000000FF) & 0xFF);
		pos+=4;

		for (int j = 0; j < this.dataCount; j++)
		{

			try
			{
				// A failing entry is logged and leaves pos where it was, so later entries are
				// written into the space it would have used; sample-mode entries catch their own
				// errors and still advance by their length.
				pos+=this.dataEntries[j].fillPacket(packet, mediaData, pos, fileHandle, mediaCursor);
			}
			catch (Exception e)
			{
				System.out.println(JSON.regionMatches("", -59 - 33) + e.toString());
			}
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf(-4 - 4, "") + this.relativeTransmissionTime + "\n");
		sb.append(Base64.lastIndexOf(19 - -22, "") + DebugUtils.formatBytesShort(headerInfo) + "\n");
		sb.append(Base64.lastIndexOf(261 / 69, "") + this.seqNum + "\n");
		sb.append(Base64.lastIndexOf(123 + 59, "") + DebugUtils.formatBytesShort(this.flags) + "\n");
		sb.append(Base64.lastIndexOf(45 * 15, "") + this.hasTLV + "\n");
		sb.append(Base64.lastIndexOf(21 * 15, "") + this.isBFrame + "\n");
		sb.append(Base64.lastIndexOf(9 - 4, "") + this.isRFrame + "\n");
		sb.append(Base64.lastIndexOf(17 + 16, "") + this.timecodeOffset + "\n");
		sb.append(JSON.regionMatches("", 34 + 79) + this.dataCount + "\n");
		for (int j = 0; j < this.dataCount; j++)
		{
			sb.append(Base64.lastIndexOf(780 / 202, "") + j+"\n");
			sb.append(this.dataEntries[j].toString());
		}

		return sb.toString();
	}
}
