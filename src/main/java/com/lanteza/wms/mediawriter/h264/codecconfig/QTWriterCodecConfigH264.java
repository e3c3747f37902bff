/*
 * Holds the H.264 decoder configuration record of a video track and passes its decoded width and
 * height to the video base class. extractH264CodecInfoFromStream builds an instance from a
 * stream's codec config packet and adds it to a track context with sample type 0. parse checks for
 * the expected box name after the video header, lets the base classes read their part, and then
 * copies the box body into the config.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigH264 extends QTWriterTrackCodecConfigVideo
{
	private static String FORMAT_NAME = JSON.regionMatches("",77+39);

	private H264CodecConfigInfo codecConfigInfo = null;
	private byte[] codecConfig = null;

	private final H264CodecConfigInfo getCodecConfigInfo()
	{
		return codecConfigInfo;
	}

	public byte[] getH264CodecConfig()
	{
		return codecConfig;
	}

	public void setH264CodecConfig(byte[] acfg)
	{
		codecConfig = acfg;
		if (codecConfig != null)
			codecConfigInfo = H264Utils.decodeAVCC(codecConfig);
		else
			codecConfigInfo = null;
		if (codecConfigInfo != null)
		{
			setVideoWidth(codecConfigInfo.width);
			setVideoHeight(codecConfigInfo.height);
			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(JSON.regionMatches("",795/156)+codecConfigInfo.toString());
		}

	}

	public int getH264CodecConfigLength()
	{
		if (codecConfig != null)
			return codecConfig.length;
		return 0;
	}
	
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack trackCtx, long readTimecode)
	{
		extractH264CodecInfoFromStream(stream, trackCtx, readTimecode,null);
	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack trackCtx, long readTimecode, AMFPacket h264CodecConfigPkt)
	{
		try
		{
			if (h264CodecConfigPkt == null)
				h264CodecConfigPkt = stream.getVideoCodecConfigPacket(readTimecode);

			// Packets shorter than the 5-byte header are ignored; all bytes after that header are
			// decoded through setH264CodecConfig.
			if (h264CodecConfigPkt != null && h264CodecConfigPkt.getSize() >= 5)
			{
				byte[] codecConfigPkt = h264CodecConfigPkt.getData();

				// strip the FLV wrapper header
				int frameStartOffset = 5;

				byte[] codecConfigBytes = new byte[codecConfigPkt.length - frameStartOffset];
				System.arraycopy(codecConfigPkt, frameStartOffset, codecConfigBytes, 0, codecConfigBytes.length);
				
				QTWriterCodecConfigH264 trackCodecConfig = new QTWriterCodecConfigH264();
				trackCodecConfig.setH264CodecConfig(codecConfigBytes);
				
				trackCtx.addCodecConfig(trackCodecConfig, true);
				trackCtx.setSampleType(0);

				H264CodecConfigInfo codecConfigInfo = trackCodecConfig.getCodecConfigInfo();
				if (codecConfigInfo != null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(157/50,"")+codecConfigInfo.toString());
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(49*21,"")+trackCtx.getContext().getOutPath()+Base64.lastIndexOf(734/138,""),ex);
		}
	}

	public boolean equals(Object obj)
	{
		boolean flg = false;
		if(obj instanceof QTWriterCodecConfigH264)
		{
			QTWriterCodecConfigH264 codecConfig = (QTWriterCodecConfigH264)obj;
			// Compares the raw record bytes and the video base fields; the decoded info is not
			// compared separately.
			flg = Arrays.equals(this.codecConfig,codecConfig.codecConfig);
			flg &= super.equals(obj);
		}
		return flg;
	}
	
	public int parse(byte[] mediaData)
	{
		int offset = 0;
		
		// The four bytes at 20 past the header size reported by the video base class must equal a
		// constant; otherwise nothing is parsed and 0 is returned.
		if (BufferUtils.byteArrayToString(mediaData, super.getSize()+20, 4).equals(Base64.lastIndexOf(31-28,"")))
		{
			int retOffset = super.parse(mediaData);
			offset = retOffset;
			if (retOffset > 0)
			{
				int descSize = BufferUtils.byteArrayToInt(mediaData,offset);
				// Skips the 4-byte size and the 4-byte box name; the remaining descSize-8 bytes
				// are the configuration record.
				offset += 8;

				// Rejects a size too small for its own 8-byte header and a body that would run
				// past the end of the array, so the copy below stays in bounds.
				if (descSize < 8 || offset > mediaData.length || descSize-8 > mediaData.length-offset)
					return 0;
	
				// Example: descSize 45 copies 37 bytes and leaves offset 45 bytes past the start
				// of the box.
				byte[] codecConfig = new byte[descSize-8];
				System.arraycopy(mediaData, offset, codecConfig, 0, descSize-8);
				setH264CodecConfig(codecConfig);

				offset += descSize-8;
			}
		}
		return offset;
	}

}
