package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * SmoothStreamingMediaInfoVideo is used internally by the Live Streaming Packetizer API (and Live Repeater API).
 */
public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int videoDisplayWidth = -1;
	private int videoDisplayHeight = -1;
	private long videoDurationNS = 0;
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;
	
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] buffer, int offset, int length)
	{
		SmoothStreamingMediaInfoVideo msiv = new SmoothStreamingMediaInfoVideo();
		
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer, offset, length);
			DataInputStream dis = new DataInputStream(bais);
			int version = dis.readByte();
	
			msiv.videoBitrate = dis.readInt();
			msiv.videoDisplayWidth = msiv.videoWidth = dis.readInt();
			msiv.videoDisplayHeight = msiv.videoHeight = dis.readInt();
			msiv.videoDurationNS = dis.readLong();
			msiv.videoFourCC = dis.readUTF();
	
			int c = dis.readShort();
			if (c > 0)
			{
				msiv.videoCodecPrivateData = new byte[c];
				dis.read(msiv.videoCodecPrivateData);
			}
			
			if(version > 1)
			{
				msiv.videoDisplayWidth = dis.readInt();
				msiv.videoDisplayHeight = dis.readInt();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.lastIndexOf(58 + 103, ""), e);        			
		}
		
		return msiv;
	}
	
	public byte[] serialize()
	{
		byte[] buffer = null;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
		
			// Version
			dos.writeByte(2);
			dos.writeInt(videoBitrate);						// 4
			dos.writeInt(videoWidth);							// 4
			dos.writeInt(videoHeight);							// 4
			dos.writeLong(videoDurationNS);					// 8
			dos.writeUTF(videoFourCC == null ? "" : videoFourCC);		// len short + len
	
			if (videoCodecPrivateData != null)
			{
				dos.writeShort(videoCodecPrivateData.length);	// 2
				dos.write(videoCodecPrivateData);
			}
			else
				dos.writeShort(0);							// 2
	
			dos.writeInt(videoDisplayWidth);
			dos.writeInt(videoDisplayHeight);
			
			buffer = baos.toByteArray();		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(JSON.regionMatches("", 72 + 1), e);        	
		}
		
		return buffer;
	}

	/**
	 * Return the video bitrate
	 *
	 * @return the video bitrate
	 */
	public int getVideoBitrate()
	{
		return videoBitrate;
	}
	
	/**
	 * Set the video bitrate
	 * 
	 * @param videoBitrate the video bitrate
	 */
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	
	/**
	 * Return the video FourCC
	 *
	 * @return the video FourCC
	 */
	public String getVideoFourCC()
	{
		return videoFourCC;
	}
	
	/**
	 * Set the video FourCC
	 * 
	 * @param videoFourCC the video FourCC
	 */
	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}
	
	/**
	 * Return the video width in pixels
	 *
	 * @return the video width in pixels
	 */
	public int getVideoWidth()
	{
		return videoWidth;
	}
	
	/**
	 * Set the video width in pixels
	 * 
	 * @param videoWidth the video width in pixels
	 */
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	
	/**
	 * Return the video height in pixels
	 *
	 * @return the video height in pixels
	 */
	public int getVideoHeight()
	{
		return videoHeight;
	}
	
	/**
	 * Set the video height in pixels
	 * 
	 * @param videoHeight the video height in pixels
	 */
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	
	/**
	 * Return the video track duration
	 *
	 * @return the video track duration
	 */
	public long getVideoTrackDuration()
	{
		return videoDurationNS;
	}
	
	/**
	 * Set the video track duration
	 * 
	 * @param videoTrackDuration the video track duration
	 */
	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoDurationNS = videoTrackDuration;
	}
	
	/**
	 * Return the video codec private data bytes
	 *
	 * @return the video codec private data bytes
	 */
	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}
	
	/**
	 * Set the video codec private data bytes
	 * 
	 * @param videoCodecPrivateData the video codec private data bytes
	 */
	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}
	
	/**
	 * Return the video display width in pixels
	 *
	 * @return the video display width in pixels
	 */
	public int getDisplayWidth()
	{
		return videoDisplayWidth;
	}
	
	/**
	 * Set the video display width in pixels
	 * 
	 * @param displayWidth the video display width in pixels
	 */
	public void setDisplayWidth(int displayWidth)
	{
		this.videoDisplayWidth = displayWidth;
	}
	
	/**
	 * Return the video display height in pixels
	 *
	 * @return the video display height in pixels
	 */
	public int getDisplayHeight()
	{
		return videoDisplayHeight;
	}
	
	/**
	 * Set the video display height in pixels
	 * 
	 * @param videoDisplayHeight the video display height in pixels
	 */
	public void setDisplayHeight(int videoDisplayHeight)
	{
		this.videoDisplayHeight = videoDisplayHeight;
	}	
}
