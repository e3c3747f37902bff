/*
 * Parses a block of hint lookup bytes into a list of hint entries, one per packet, each with
 * header bytes, a sequence number, flags, an optional TLV timecode offset and its data entries.
 * parseEntry sizes the list with setEntryCount and then reads the buffer with one running
 * position, so each field must advance it by exactly its width. Entry objects are kept and
 * overwritten between calls rather than reallocated.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTHintEntries
{
	//	hint entry array
	public QTHintEntry[] hintEntries = null;

	//	number of hint entries
	public int entryCount = 0;

	/**
	 * Bits tested against the second flags byte of each hint entry during parsing.
	 */
	public static final int FLAG_ISBFRAME = 0x02;
	public static final int FLAG_ISRFRAME = 0x01;
	public static final int FLAG_HASTLV = 0x04;
	
	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];
		for (int i = 0; i < hintEntries.length; i++)
			hintEntries[i] = new QTHintEntry();
	}

	/**
	 * Grows the array only when entryCount exceeds its length, to exactly entryCount, keeping the
	 * existing objects and creating new ones for the rest; it never shrinks. With 8 slots and a
	 * count of 10, slots 0 to 7 are reused and 8 and 9 are new.
	 */
	private final void ensureEntryCapacity()
	{
		// we have more entries than hintEntries.length
		if (entryCount > hintEntries.length)
		{
			QTHintEntry newEntries[] = new QTHintEntry[entryCount];

			for (int i = 0; i < newEntries.length; i++)
			{
			 	if (i < hintEntries.length)
			 		newEntries[i] = hintEntries[i];
				else
					newEntries[i] = new QTHintEntry();
			}
			
			this.hintEntries = newEntries;
		}
	}
	
	public void setEntryCount(int entryCount)
	{
		this.entryCount = entryCount;
		
		ensureEntryCapacity();
	}

	public void parseEntry(byte[] hintLookupData, int off, int hintSize)
	{
		int pos = off;

		// The packet count is read from the first two bytes, but four are skipped, so the two
		// bytes after it are passed over.
		int numOfPackets = BufferUtils.byteArrayToInt(hintLookupData, pos, 2);
		pos += 4;

		setEntryCount(numOfPackets);

		for (int i = 0; i < numOfPackets; i++)
		{
			QTHintEntry hintEntry = hintEntries[i];

			hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(hintLookupData, pos, 4);
			pos += 4;
			System.arraycopy(hintLookupData, pos, hintEntry.headerInfo, 0, 2);
			pos += 2;
			hintEntry.headerInfo[0] |= 0x80;
			hintEntry.seqNum = BufferUtils.byteArrayToInt(hintLookupData, pos, 2);
			pos += 2;
			System.arraycopy(hintLookupData, pos, hintEntry.flags, 0, 2);
			pos += 2;
			int dataCount = BufferUtils.byteArrayToInt(hintLookupData, pos, 2);
			pos += 2;
			hintEntry.setDataCount(dataCount);
			// Each flag comes from the second flags byte; a value of 0x05, for example, sets
			// hasTLV and isRFrame.
			hintEntry.hasTLV = ((hintEntry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV);
			hintEntry.isBFrame = ((hintEntry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME);
			hintEntry.isRFrame = ((hintEntry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME);
			hintEntry.timecodeOffset = 0;

			if (hintEntry.hasTLV)
			{
				int tlvStart = pos;
				int tlvSize = BufferUtils.byteArrayToInt(hintLookupData, pos, 4);
				pos += 4;

				int sizeCounter = 4;
				byte[] type = new byte[4];
				do
				{
					int entrySize = BufferUtils.byteArrayToInt(hintLookupData, pos, 4);
					// An entry shorter than its own 8-byte size and type, or larger than what is
					// left of the TLV block, stops the scan and jumps to the block's end. With
					// tlvSize 20, the first entry may be at most 16 bytes, and a 16-byte entry
					// brings sizeCounter to 20 and ends the loop.
					if (entrySize < 8 || entrySize > tlvSize - sizeCounter)
					{
						pos = tlvStart + tlvSize;
						break;
					}
					pos += 4;
					sizeCounter += 4;

					System.arraycopy(hintLookupData, pos, type, 0, 4);
					pos += 4;
					sizeCounter += 4;

					String typeStr = new String(type);
					if (typeStr.equals(Base64.lastIndexOf(13 + 22, "")))
					{
						// Only a matching type sets the timecode offset, from the first four
						// payload bytes; other types are skipped by their size.
						hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(hintLookupData, pos, 4);
					}

					sizeCounter += ((entrySize - 8));
					pos += ((entrySize - 8));
				}
				while (sizeCounter < tlvSize);
			}

			for (int j = 0; j < dataCount; j++)
			{
				QTHintDataEntry dataEntry = hintEntry.dataEntries[j];
				// Each data entry takes 16 bytes: one mode byte and fifteen bytes of fields for
				// each known mode; an unknown mode consumes only its mode byte.
				dataEntry.dataSource = hintLookupData[pos];
				pos++;

				switch (dataEntry.dataSource)
				{
					case QTHintEntry.DATAMODE_IMMEDIATE:
						dataEntry.dataSize = BufferUtils.byteArrayToShort(hintLookupData, pos, 1);
						pos++;
						System.arraycopy(hintLookupData, pos, dataEntry.data, 0, 14);
						pos += 14;
						break;
					case QTHintEntry.DATAMODE_SAMPLE:
						dataEntry.trackRefIndex = hintLookupData[pos];
						pos++;
						dataEntry.length = BufferUtils.byteArrayToInt(hintLookupData, pos, 2);
						pos += 2;
						dataEntry.sampleNumber = BufferUtils.byteArrayToInt(hintLookupData, pos, 4);
						pos += 4;
						// stored sample numbers are one-based
						if (dataEntry.sampleNumber > 0)
							dataEntry.sampleNumber--;
						dataEntry.offset = BufferUtils.byteArrayToInt(hintLookupData, pos, 4);
						pos += 4;
						dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(hintLookupData, pos, 2);
						pos += 2;
						dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(hintLookupData, pos, 2);
						pos += 2;
						break;
					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
						dataEntry.trackRefIndex = hintLookupData[pos];
						pos++;
						dataEntry.length = BufferUtils.byteArrayToInt(hintLookupData, pos, 2);
						pos += 2;
						dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(hintLookupData, pos, 4);
						pos += 4;
						dataEntry.offset = BufferUtils.byteArrayToInt(hintLookupData, pos, 4);
						pos += 4;
						dataEntry.reserved = BufferUtils.byteArrayToInt(hintLookupData, pos, 4);
						pos += 4;
						break;
					}
			}
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf(765 / 176, "") + entryCount + "\n");
		for (int i = 0; i < entryCount; i++)
		{
			sb.append(JSON.regionMatches("", -90 + 123)+i+"\n");
			sb.append(hintEntries[i].toString());
		}
		return sb.toString();
	}
}
