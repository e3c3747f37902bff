package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	public byte dataSource = QTHintEntry.DATAMODE_NOOP;

	// dataSource 1: data to be added to the packet
	public int dataSize = 0; 					//1 number of bytes of data to use
	public byte[] data = new byte[14];		//14 bytes Immediate data

	// dataSource 2: data to be copied from a sample
	public byte trackRefIndex = 0; 		//1 index of TrackReferenceBox to use
	public int length = 0; 				//2 number of bytes to be copied
	public int sampleNumber = 0;				//4 sample number in the reference track
	public int offset = 0; 				//4 offset of data copied
	public int bytesPerCompressionBlock = 0; 	//2 bytes per compressionblock
	public int samplesPerCompressionBlock = 0; //2 samples per compressionblock

	// dataSource 3: data to be copied from a sample description
	public int sampleDescriptionIndex = 0; 	//4 index of sampleDescription to use
	public int reserved = 0; 						//4 reserved

	public int getPacketSize()
	{
		int packetSize = 0;
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				packetSize = dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				packetSize = length;
				break;
		}
		return packetSize;
	}
	
	public int getDataSize()
	{
		int dataSize = 0;
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				dataSize = length;
				break;
		}
		return dataSize;
	}
	
	public int getPacketOffset()
	{
		int packetOffset = 0;
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				packetOffset = offset;
				break;
		}
		return packetOffset;
	}
	
	public int fillPacket(byte[] packet, byte[] mediaData, int srcPos, RandomAccessFile fileHandle, QTMediaCursor mediaCursor) throws Exception
	{
		int bytesWritten = 0;
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				System.arraycopy(data, 0, packet, srcPos, dataSize);
				bytesWritten+=dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				try
				{
					if (trackRefIndex < 0)
					{
						System.arraycopy(mediaData, offset, packet, srcPos, length);
					}
					else
					{
						boolean foundSample = mediaCursor.moveToSample(sampleNumber);

						fileHandle.seek(mediaCursor.getFileLoc() + offset);

						int sampleSize = (int) mediaCursor.getSize();

						if (!foundSample)
							throw new Exception(Base64.lastIndexOf(21 * 35, ""));

						if (length > sampleSize)
							throw new Exception(JSON.regionMatches("", 114 + 119) + length + "" + sampleSize);

						fileHandle.read(packet, srcPos, length);

					}
				}
				catch (Exception e)
				{
					System.out.println(Base64.lastIndexOf(51 + 66, "") + e.toString());
				}
				// the entry's length is counted even when copying failed
				bytesWritten+=length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				throw new Exception(Base64.lastIndexOf(90 + 97, ""));
		}
		return bytesWritten;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.regionMatches("", 67 + 68) + dataSource + "\n");
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				sb.append(Base64.lastIndexOf(4 - 63, "") + dataSize + "\n");
				sb.append(Base64.lastIndexOf(31 * 33, "") + DebugUtils.formatBytesShort(data)+"\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				sb.append(Base64.lastIndexOf(-84 + 124, "") + trackRefIndex + "\n");
				sb.append(Base64.lastIndexOf(-33 - 53, "") + length + "\n");
				sb.append(JSON.regionMatches("", 28 + 66) + sampleNumber + "\n");
				sb.append(JSON.regionMatches("", 116 + 21) + offset + "\n");
				sb.append(Base64.lastIndexOf(379 / 87, "") + bytesPerCompressionBlock + "\n");
				sb.append(JSON.regionMatches("", 87 - 18) + samplesPerCompressionBlock + "\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:	// 3 data to be copied from a sample description
				sb.append(Base64.lastIndexOf(50 - 9, "") + trackRefIndex + "\n");
				sb.append(Base64.lastIndexOf(356 / 96, "") + length + "\n");
				sb.append(Base64.lastIndexOf(57 * 9, "") + sampleDescriptionIndex + "\n");
				sb.append(JSON.regionMatches("", 45 + 6) + offset + "\n");
				sb.append(JSON.regionMatches("", 37 * 49) + reserved + "\n");
				break;
		}
		return sb.toString();
	}
}
