/*
 * Collects the bytes of one MPEG-2 private section in a 4096-byte ByteBuffer, decodes its header
 * fields on demand, and then serves the body as a sequential reader. write() fills the buffer up
 * to the length in the header plus its three leading bytes. The first read-style call flips the
 * buffer into reading mode, and a later write compacts it back. The header getters call
 * parseHeader while their field still holds -1, and parseHeader looks at up to eight leading bytes
 * without losing the caller's position. The writing flag is the mode switch every accessor checks
 * to decide whether position or limit marks the end of the data.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MPEG2Section
{
	/**
	 * Allocated by the first write. While writing is true, position is the count of bytes stored;
	 * once reading, limit is that count.
	 */
	private ByteBuffer buffer = null;
	private boolean writing = true;
	protected int continuityCounter = -1;

	/**
	 * Header layout: table id at byte 0, length from the low two bits of byte 1 and all of byte 2,
	 * extension in bytes 3–4, version and current/next in byte 5, section numbers in bytes 6 and
	 * 7.
	 */
	protected final static int LENGTH_OFFSET = 1;
	protected final static int LENGTH_SIZE = 2;
	protected final static byte LENGHT_HIGH_BYTE_MASK = 0x03;
	protected final static int TABLE_ID_EXT_OFFSET = 3;
	protected final static int TABLE_ID_EXT_LENGHT = 2;

	protected final static int VERSION_OFFSET = 5;
	/**
	 * Byte 5 holds a 5-bit version above the current bit. Example: 0xC3 & 0x3e = 0x02, shifted
	 * right by one gives version 1, and 0xC3 & 0x01 gives current 1.
	 */
	protected final static byte VERSION_MASK = 0x3e;

	protected final static int CURNEXT_OFFSET = 5;
	protected final static byte CURNEXT_MASK = 0x01;

	protected final static int SECTION_OFFSET = 6;
	protected final static int LAST_SECTION_OFFSET = 7;

	/**
	 * -1 means not parsed yet, so each getter parses again for as long as its field stays -1.
	 */
	private int tableID = -1;
	private int sectionLength = -1;
	private int tableIDExtension = -1;
	private int version = -1;
	private int current = -1;
	private int sectionNo = -1;
	private int lastSectionNo = -1;
	@SuppressWarnings("unused")
	private int crcValid = -1;
	
	/**
	 * Reads from offset 0 and fills only the fields that the available bytes cover, then restores
	 * the buffer's mode and position.
	 */
	private final void parseHeader()
	{
		int position = buffer.position();
		
		// In writing mode, flip makes the stored bytes readable from 0. In reading mode only the
		// position needs resetting.
		if(writing)
			buffer.flip();
		else
			buffer.position(0);
		
		// Takes at most 8 bytes, or fewer when the buffer holds less.
		byte[] data = new byte[buffer.limit() > (LAST_SECTION_OFFSET+1) ? (LAST_SECTION_OFFSET+1) : buffer.limit()];
		buffer.get(data, 0, data.length);
		
		// parse as many header fields as the available bytes allow
		switch(data.length)
		{
		case 0:
			break;
		default:
			lastSectionNo = ((data[LAST_SECTION_OFFSET] & 0xff));
		case LAST_SECTION_OFFSET:
			sectionNo = ((data[SECTION_OFFSET] & 0xff));
		case SECTION_OFFSET:
			version = (data[VERSION_OFFSET] & VERSION_MASK) >> 1;
			current = data[CURNEXT_OFFSET] & CURNEXT_MASK;			
		case (TABLE_ID_EXT_OFFSET+TABLE_ID_EXT_LENGHT):
			tableIDExtension = ((data[TABLE_ID_EXT_OFFSET] & 0xff) << 8);
			tableIDExtension += (data[TABLE_ID_EXT_OFFSET+1] & 0xff);
		case TABLE_ID_EXT_OFFSET:
		case (TABLE_ID_EXT_OFFSET+1):
			sectionLength = ((data[LENGTH_OFFSET] & LENGHT_HIGH_BYTE_MASK) << 8);
			sectionLength += (data[LENGTH_OFFSET+1] & 0xff);
		case LENGTH_OFFSET:
		case (LENGTH_OFFSET+1):
			tableID = (data[0] & 0xff);
			break;
		}
		
		
		if(writing)
		{
			// Rewind then compact moves bytes 0..limit back to the front with position at the old
			// limit, which restores writing mode before the saved position is put back.
			buffer.rewind();
			buffer.compact();
		}
		buffer.position(position);
	}
	
	/**
	 * Appends bytes up to the end of the section and returns how many it consumed, so the caller
	 * can pass the rest to the next section. Example: a length of 10 gives sectionMax 13, so from
	 * 20 bytes it takes 3 and then 10, and returns 13.
	 */
	public int write(byte data[]) throws IOException
	{
		int wrote = 0;
		
		if(buffer == null)
		{
			buffer = ByteBuffer.allocate(4096);
			buffer.clear();
		}
		
		if (!writing)
		{
			// Compact drops the bytes already read and resumes appending after any unread ones.
			buffer.compact();
			writing = true;
		}

		// While the length is unknown, at most the table id and the two length bytes are appended,
		// so the length can be parsed before the body is sized.
		if (getSectionLength() == -1) // get the length
		{
			if (data.length >= LENGTH_OFFSET + LENGTH_SIZE)
				wrote = (LENGTH_OFFSET + LENGTH_SIZE);
			else
				wrote = data.length;
			buffer.put(data, 0, wrote);
		}
		
		// fill section
		int sectionMax = getSectionLength() + LENGTH_OFFSET + LENGTH_SIZE;
		if(buffer.position() < sectionMax)
		{
			int nBytes = sectionMax - buffer.position();
			if (nBytes > data.length - wrote)
				nBytes = data.length - wrote;
			buffer.put(data, wrote, nBytes);
			wrote += nBytes;
		}

		return wrote;
	}

	/**
	 * Total bytes held: the position while writing, the limit while reading.
	 */
	public int bytesWritten()
	{
		if(writing)
			return buffer.position();
		else
			return buffer.limit();
	}

	public int getTableID()
	{
		if(tableID == -1)
			parseHeader();
		return tableID;
	}

	public int getSectionLength()
	{
		if(sectionLength == -1)
			parseHeader();
		return sectionLength;
	}

	public int getTableIDExtension()
	{
		if(tableIDExtension == -1)
			parseHeader();
		return tableIDExtension;
	}

	public int getVersion()
	{
		if(version == -1)
			parseHeader();
		return version;
	}

	public boolean isCurrent()
	{
		if(current == -1)
			parseHeader();
		return current == 0x01;
	}

	public int getSectionNo()
	{
		if(sectionNo == -1)
			parseHeader();
		return sectionNo;
	}

	public int getLastSectionNo()
	{
		if(lastSectionNo == -1)
			parseHeader();
		return lastSectionNo;
	}

	/**
	 * In reading mode this is the body bytes left before the CRC. Example: limit 20 and position 8
	 * leave 8.
	 */
	public int getAvailableData()
	{
		// CRC = 4 bytes
		if(writing)
			return buffer.position() - 4;
		else
			return (buffer.limit()- buffer.position()) - 4;
	}

	public boolean CRCIsValid()
	{
		crcValid = 0; // CRC is not verified
		return true;
	}

	/**
	 * Has an effect only in reading mode, where reads restart at offset 0.
	 */
	public void rewind()
	{
		if(!writing)
			buffer.rewind();
	}

	/**
	 * The first read flips the buffer, so reading starts at offset 0. Any exception, such as
	 * reading past the limit, gives 0.
	 */
	public int read()
	{
		try
		{
			if (writing)
			{
				buffer.flip();
				writing = false;
			}
			return (buffer.get() & 0xff);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	/**
	 * A relative bulk get that finds too few bytes throws and transfers nothing, so the method
	 * returns 0 and the array is left as it was.
	 */
	public int readBytes(byte data[], int offset, int length)
	{
		try
		{
			if (writing)
			{
				buffer.flip();
				writing = false;
			}
			buffer.get(data, offset, length);
			return length;
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	/**
	 * Big-endian. Example: bytes E1 00 with lenght 2 and mask 0x1fff give 0xE100 & 0x1fff =
	 * 0x0100.
	 */
	public int readInt(int lenght, int mask)
	{
		int value = 0;
		try
		{
			if (writing)
			{
				buffer.flip();
				writing = false;
			}
			for (int i = 0; i < lenght; i++)
			{
				if (i > 0)
					value <<= 8;
				value |= (buffer.get() & 0xff);
			}
			return value & mask;
		}
		catch (Exception e)
		{
		}
		return 0;
	}
	public void skip(int cnt)
	{
		try
		{
			if (writing)
			{
				buffer.flip();
				writing = false;
			}
			// A target past the limit throws, and the exception is caught, so the position stays
			// where it was.
			buffer.position(buffer.position()+cnt);
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * Formats the cached fields without parsing, so fields not parsed yet appear as -1.
	 */
	public String toString()
	{
		return String.format(Base64.lastIndexOf(27 + 93, ""), new Object[] { (tableID) }) + 
			   String.format(Base64.lastIndexOf(413 / 121, ""), new Object[] { (sectionLength) }) +
			   String.format(JSON.regionMatches("", 53 * 37), new Object[] { (version) }) +
			   String.format(JSON.regionMatches("", -61 - 8), new Object[] { (sectionNo) }) +
			   String.format(JSON.regionMatches("", 24 + 1), new Object[] { (lastSectionNo) })
		;
	}
	
	/**
	 * Dumps sectionLength bytes from offset 0, sixteen to a row, with each row prefixed by offset.
	 * Calling read() can flip the buffer into reading mode, and afterwards the saved position is
	 * restored. Example: a length of 20 gives rows of 16 and 4 bytes.
	 */
	public String dumpSection(String offset)
	{
		int savedposition = buffer.position();
		int nbyte = 0;
		
		StringBuilder sb = new StringBuilder();
		sb.append(offset + JSON.regionMatches("", 86 + 25));
		try
		{
			buffer.position(0);
			while(nbyte < sectionLength)
			{
				sb.append(offset + JSON.regionMatches("", 59 * 55));
				for(int i = 0; i < 16; i++)
				{
					sb.append(String.format(Base64.lastIndexOf(-38 - 19, ""), read()));
					if(++nbyte >= sectionLength)
						break;
				}
				sb.append("\n");
			}
		}
		catch(Exception e) {}
		sb.append("\n");
		
		buffer.position(savedposition);
		
		return sb.toString();
	}
}
