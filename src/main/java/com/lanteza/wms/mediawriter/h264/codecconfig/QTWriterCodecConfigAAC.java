/*
 * Builds and reads the MPEG-4 esds payload that describes an AAC audio track in a QuickTime/MP4
 * sample description. setAACCodecConfig keeps the raw AudioSpecificConfig bytes and decodes them,
 * so the audio base class gets the channel count and sample rate. getESDSData writes the ES
 * (0x03), DecoderConfig (0x04), DecoderSpecificInfo (0x05) and SL (0x06) descriptors from the
 * fields. parse and parseCodecConfig read that same layout back once the base class has consumed
 * its header.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigAAC extends QTWriterTrackCodecConfigAudio
{
	/**
	 * Payload size when there is no AudioSpecificConfig: 4 bytes of descriptorId, 5 for the ES
	 * tag, length, id and flags, 15 for the DecoderConfig tag, length and 13-byte body, and 3 for
	 * the SL descriptor.
	 */
	private static int ESDS_BASE_SIZE = 27;

	private int descriptorId = 0;
	private String configName = JSON.regionMatches("", -61-30);

	private AACFrame codecConfigInfo = null;
	private byte[] codecConfig = null;
	
	private short esId = 0;
	private byte esFlags = 0;
	private byte objectType = 0x40;
	private byte streamType = 0x15;
	private int bufferSizeDB = 0;
	private int maxBitrate = 0;
	private int avgBitrate = 0;
	private byte audioObjectType = 2;

	public AACFrame getAACCodecConfigInfo()
	{
		return codecConfigInfo;
	}

	public byte[] getAACCodecConfig()
	{
		return codecConfig;
	}

	public void setAACCodecConfig(byte[] acfg)
	{
		codecConfig = acfg;
		if (codecConfig != null)
			codecConfigInfo = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		else
			codecConfigInfo = null;
		if (codecConfigInfo != null)
		{
			super.setAudioChannelCount(codecConfigInfo.getChannels());
			super.setAudioSampleRate(codecConfigInfo.getSampleRate());
			WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class).debug(Base64.lastIndexOf(23*23,"")+codecConfigInfo.toString());
		}
	}

	/**
	 * Size of the 0x05 descriptor, which is the config bytes plus a tag byte and a length byte; 0
	 * means there is no config, and getESDSData then leaves the descriptor out.
	 */
	private final int getCodecConfigSize()
	{
		if (codecConfig != null)
			return codecConfig.length + 2;
		return 0;
	}
	
	public byte[] getESDSData(int trackId)
	{
		int offset = 0;
		// Example: a 2-byte AudioSpecificConfig gives 27 + 4 = 31 bytes, an ES length of 25 and a
		// DecoderConfig length of 17.
		int esdsSize = ESDS_BASE_SIZE + getCodecConfigSize();
		
		byte[] esdsData = new byte[esdsSize];

		BufferUtils.intToByteArray(descriptorId, esdsData, offset, 4);
		offset += 4;
		esdsData[offset++] = 0x03;
		// The ES length counts everything after its own tag and length bytes: the total minus
		// those 2 bytes and the 4-byte descriptorId.
		esdsData[offset++] = (byte)(esdsSize-6);
		// The track id passed in is written as the ES id; the esId field is set only by parsing.
		BufferUtils.intToByteArray(trackId, esdsData, offset, 2);
		offset += 2;
		esdsData[offset++] = esFlags;
		esdsData[offset++] = 0x04;
		esdsData[offset++] = (byte)(13 + getCodecConfigSize());
		esdsData[offset++] = objectType;
		esdsData[offset++] = streamType;
		BufferUtils.intToByteArray(bufferSizeDB, esdsData, offset, 3);
		offset += 3;
		BufferUtils.intToByteArray(maxBitrate, esdsData, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(avgBitrate, esdsData, offset, 4);
		offset += 4;
		if (getCodecConfigSize() != 0)
		{
			esdsData[offset++] = 0x05;
			esdsData[offset++] = (byte)codecConfig.length;
			System.arraycopy(codecConfig, 0, esdsData, offset, codecConfig.length);
			offset += codecConfig.length;
		}
		esdsData[offset++] = 0x06;
		esdsData[offset++] = 0x01;
		esdsData[offset++] = audioObjectType;

		return esdsData;
	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack trackCtx, long readTimecode)
	{
		extractAACCodecInfoFromStream(stream, trackCtx, readTimecode, null);
	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack trackCtx, long readTimecode, AMFPacket aacCodecConfigPkt)
	{
		try
		{
			if (aacCodecConfigPkt == null)
				aacCodecConfigPkt = stream.getAudioCodecConfigPacket(readTimecode);

			if (aacCodecConfigPkt != null && aacCodecConfigPkt.getSize() >= 4)
			{
				byte[] codecConfigPkt = aacCodecConfigPkt.getData();

				// strip the FLV wrapper header
				int frameStartOffset = 2;

				byte[] codecConfigBytes = new byte[codecConfigPkt.length - frameStartOffset];
				System.arraycopy(codecConfigPkt, frameStartOffset, codecConfigBytes, 0, codecConfigBytes.length);
				
				QTWriterCodecConfigAAC trackCodecConfig = new QTWriterCodecConfigAAC();
				trackCodecConfig.setAACCodecConfig(codecConfigBytes);
				
				trackCtx.addCodecConfig(trackCodecConfig, true);
				// Sample type 1 goes with this AAC config; the MP3, Speex and H.264 configs use 2,
				// 5 and 0.
				trackCtx.setSampleType(1);

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(999/184,"")+trackCodecConfig.getAudioSampleRate()+Base64.lastIndexOf(484/89,"")+trackCodecConfig.getAudioChannelCount());
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(89-59,"")+trackCtx.getContext().getOutPath()+Base64.lastIndexOf(36+102,""),ex);
		}
	}

	public boolean equals(Object obj)
	{
		boolean flg = false;
		if(obj instanceof QTWriterCodecConfigAAC)
		{
			QTWriterCodecConfigAAC codecConfig = (QTWriterCodecConfigAAC)obj;
			// Needs the decoded info, the raw bytes and the audio base fields to match; bitrates
			// and the other esds fields are not compared.
			flg = codecConfigInfo.equals(codecConfig.codecConfigInfo);
			flg &= Arrays.equals(this.codecConfig,codecConfig.codecConfig);
			flg &= super.equals(obj);
		}
		return flg;
	}

	public int parse(byte[] data)
	{
		int offset = super.parse(data);

		if (offset > 0)
		{
			int esdsSize = BufferUtils.byteArrayToInt(data,offset);
			offset += 4;
			
			String esdsName = BufferUtils.byteArrayToString(data,offset,4);
			offset += 4;
			
			if (esdsName.equals(Base64.lastIndexOf(835/170,"")))
			{
				descriptorId = BufferUtils.byteArrayToInt(data,offset);
				offset += 4;
				
				offset = parseCodecConfig(data, offset);
				
			}
			else
				offset = 0;
		
		}
		
		return offset;
	}

	private final int parseCodecConfig(byte[] data, int offset)
	{
		// Each descriptor is read as a tag byte and a length byte, so only the single-byte length
		// form that getESDSData writes is handled.
		byte tag = data[offset++];
		byte len = data[offset++];
		if (tag == 0x03)
		{
			esId = BufferUtils.byteArrayToShort(data,offset);
			offset += 2;
			
			esFlags = data[offset++];
			
			tag = data[offset++];
			len = data[offset++];
			objectType = data[offset++];
			streamType = data[offset++];
			
			// Only the 0x40 object type and the 0x15 stream type that getESDSData writes are
			// accepted; anything else returns 0.
			if (tag != 0x04 || objectType != 64 || streamType != 21)
				return 0;
			
			bufferSizeDB = BufferUtils.byteArrayToInt(data,offset,3);
			offset += 3;
			
			maxBitrate = BufferUtils.byteArrayToInt(data,offset);
			offset += 4;
			
			avgBitrate = BufferUtils.byteArrayToInt(data,offset);
			offset += 4;
			
			tag = data[offset++];
			len = data[offset++];
			if (tag == 0x05)
			{
				byte[] acfg = new byte[len];
				System.arraycopy(data, offset, acfg, 0, len);
				// This already updates the base channel count and sample rate, so those changes
				// remain even when the 0x06 check below returns 0.
				setAACCodecConfig(acfg);
				
				offset += len;
				
				tag = data[offset++];
				len = data[offset++];
				audioObjectType = data[offset++];

				// Must match the three bytes 0x06, 0x01, 0x02 that getESDSData appends.
				if (tag != 0x06 || len != 1 || audioObjectType != 2)
					return 0;
			}
			else
				return 0;
		}
		else
			return 0;
		
		return offset;
	}
}
