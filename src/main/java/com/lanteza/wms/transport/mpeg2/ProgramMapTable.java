/*
 * Models a program map table. The decoding constructor reads section 0 into the program number,
 * version, PCR PID, program descriptors and one StreamInfo per elementary stream, keyed by PID.
 * StreamInfo reads its fields directly from the section's current read position, so the streams
 * are decoded in order, after the program info. toBin writes a fixed ten-byte header from the
 * fields, sized by binarySize.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramMapTable
{
	public final static int INVALID = -1;
	public final static int PMT_TABLE_ID = 0x02;

	public class StreamInfo
	{
		public int streamType = INVALID;
		public int PID = INVALID;
		
		public MultiMap<Integer, Descriptor> descriptors = new MultiMap<Integer, Descriptor>();
		public StreamInfo()
		{}
		
		/**
		 * Reads a 1-byte stream type, a 13-bit PID and a 12-bit info length. It then decodes
		 * descriptors from a copy of the info bytes until they run out or decodeDescriptor returns
		 * null.
		 */
		public StreamInfo(MPEG2Section section)
		{
			streamType = section.read();
			PID = section.readInt(2, 0x1fff);
			int infoLength = section.readInt(2, 0xfff);
			if(infoLength > 0)
			{
				byte info[] = new byte[infoLength];
				section.readBytes(info, 0, info.length);
				ByteBuffer buffer = ByteBuffer.wrap(info);
				
				while(buffer.position() < buffer.capacity())
				{
					Descriptor descriptor = Descriptor.decodeDescriptor(buffer);
					if(descriptor != null)
						descriptors.put(descriptor.tag, descriptor);
					else
						break;
				}
			}
		}
		
		public boolean isAudioStreamType()
		{
			boolean isAudioCodec = false;
			// private PES data is audio when it carries an AC-3 or E-AC-3 descriptor
			if(streamType == 6)
			{
				if(descriptors.containsKey(106) || descriptors.containsKey(122))
					isAudioCodec = true; 
			}
			else
				isAudioCodec = RTPDePacketizerMPEGTS.streamTypeToAudioCodec(streamType) > 0;

			return isAudioCodec;
		}

		public boolean isVideoStreamType()
		{
			return RTPDePacketizerMPEGTS.streamTypeToVideoCodec(streamType) > 0;
		}
		
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			Iterator<Integer> descriptorsI = descriptors.keySet().iterator();

			sb.append(String.format(Base64.lastIndexOf(51 * 41, "")
								+ (descriptorsI.hasNext()?JSON.regionMatches("", 106 + 109):""),
								streamType, PID,
								isAudioStreamType()?Base64.lastIndexOf(275 / 41, ""):(isVideoStreamType()?Base64.lastIndexOf(86 + 46, ""):"")));
			while(descriptorsI.hasNext())
				sb.append(Base64.lastIndexOf(-15 - -16, "") + descriptorsI.next() + System.getProperty(JSON.regionMatches("", 66 + 112)));
			return sb.toString();
		}

		/**
		 * 5 fixed bytes for type, PID and info length, plus the size of each descriptor.
		 */
		public int binarySize()
		{
			int size = 5;
			for(Integer tag : descriptors.keySet())
				for(Descriptor descriptor : descriptors.get(tag))
					size += descriptor.binarySize();
			return size;
		}
	}
	
	public int programNo = INVALID;
	public int version = INVALID;

	public int PCR_PID = INVALID;
	public static final int NO_PCR_PID = 0x1ffff; 
	public MultiMap<Integer, Descriptor> programDescriptors = new MultiMap<Integer, Descriptor>();
	public Map<Integer, StreamInfo> streams = new LinkedHashMap<Integer, StreamInfo>();
	
	/**
	 * Sets the program number and version to 0 for a table built in code rather than decoded.
	 */
	public ProgramMapTable()
	{
		programNo = 0;
		version = 0;
	}
	
	public ProgramMapTable(Map<Integer, MPEG2Section> sections)
	{
		// Only section 0 is used.
		MPEG2Section section = sections.get(0);
		if(section == null)
			throw new IllegalArgumentException(Base64.lastIndexOf(3 - -38, ""));

		if(section.getTableID() != PMT_TABLE_ID)
			throw new IllegalArgumentException(Base64.lastIndexOf(31 + 122, "") + section.getTableID());
		programNo = section.getTableIDExtension();
		version = section.getVersion();

		// Skips the table id, length, extension, version and section-number bytes.
		section.skip(8);

		PCR_PID = section.readInt(2, 0x1fff);

		int infoLength = section.readInt(2, 0xfff);

		if(infoLength > 0)
		{
			byte info[] = new byte[infoLength];
			section.readBytes(info, 0, info.length);
			ByteBuffer buffer = ByteBuffer.wrap(info);
			
			while(buffer.hasRemaining())
			{
				Descriptor descriptor = Descriptor.decodeDescriptor(buffer);
				if(descriptor == null)
					break;
				programDescriptors.put(descriptor.tag, descriptor);
			}
		}

		// A stream entry needs at least 5 bytes. Because getAvailableData leaves out the CRC,
		// fewer than 5 means only the CRC is left.
		while(section.getAvailableData() >= 5)
		{
			StreamInfo stream = new StreamInfo(section);
			streams.put(stream.PID, stream);
		}
	}

	/**
	 * Writes table id 2, then binarySize() - 2 as a 10-bit length split over two bytes with 0x80
	 * set in the first. Next come the program number big-endian and the version shifted left one
	 * with the current bit set (version 3 gives 0x07). Last are two zero section-number bytes and
	 * the PCR PID, with its high byte masked to 0x1f.
	 */
	public void toBin(ByteBuffer buffer)
	{
		buffer.put((byte)0x02);
		int shortFormat = 	0x80 | 
							((binarySize() - 2) & 0x300) >> 8;
		buffer.put((byte)(shortFormat & 0xff));
		buffer.put((byte)((binarySize() - 2) & 0xff));
		buffer.put((byte)((programNo & 0xff00) >> 8));
		buffer.put((byte)(programNo & 0xff));
		
		buffer.put((byte)(0x01 | (version & 0x1f) << 1));
		
		buffer.put((byte)0x00);
		buffer.put((byte)0x00);

		buffer.put((byte)((PCR_PID & 0x1f00) >> 8));
		buffer.put((byte)(PCR_PID & 0x00ff));
		
	}
	
	public int binarySize()
	{
		int size = 5;
		
		return size;
	}
	
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.regionMatches("", 7 * 37), new Object[] {version, PCR_PID}));
		for(Map.Entry<Integer, StreamInfo> entry : streams.entrySet())
			sb.append("\t" + entry.getValue().toString() + System.getProperty(JSON.regionMatches("", 66 + 97)));
		return sb.toString();
	}
}
