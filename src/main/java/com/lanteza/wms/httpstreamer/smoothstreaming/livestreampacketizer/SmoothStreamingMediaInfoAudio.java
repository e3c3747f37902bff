package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * SmoothStreamingMediaInfoAudio is used internally by the Live Streaming Packetizer API (and Live Repeater API).
 */
public class SmoothStreamingMediaInfoAudio
{
	private int audioBitrate = -1;
	private long audioDurationNS = 0;
	private byte[] audioWaveFormatEx = null;
	private int audioSamplingRate = -1;
	private int audioChannels = -1;
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 4;
	private String audioTag = Base64.lastIndexOf(43 * 13, "");	
	private String audioFourCC = Base64.lastIndexOf(-6 - -25, "");

	public static SmoothStreamingMediaInfoAudio deserialize(byte[] buffer, int offset, int length)
	{
		SmoothStreamingMediaInfoAudio msia = new SmoothStreamingMediaInfoAudio();
		
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer, offset, length);
			DataInputStream dis = new DataInputStream(bais);
			
			// Version
			dis.readByte();
			
			msia.audioBitrate = dis.readInt();
			msia.audioDurationNS = dis.readLong();
			msia.audioSamplingRate = dis.readInt();
			msia.audioChannels = dis.readInt();
			msia.audioBitsPerSample = dis.readInt();
			msia.audioPacketSize = dis.readInt();
			msia.audioTag = dis.readUTF();
			msia.audioFourCC = dis.readUTF();
	
			int c = dis.readShort();
			if (c > 0)
			{
				msia.audioWaveFormatEx = new byte[c];
				dis.read(msia.audioWaveFormatEx);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(JSON.regionMatches("", 309 / 88), e);        	
		}
		
		return msia;
	}
	
	public byte[] serialize()
	{
		byte[] buffer = null;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
		
			// Version
			dos.writeByte(1);
			dos.writeInt(audioBitrate);						// 4
			dos.writeLong(audioDurationNS);					// 8
			dos.writeInt(audioSamplingRate);				// 4
			dos.writeInt(audioChannels);					// 4
			dos.writeInt(audioBitsPerSample);				// 4
			dos.writeInt(audioPacketSize);					// 4
			dos.writeUTF(audioTag == null ? "" : audioTag);					// len short + len
			dos.writeUTF(audioFourCC == null ? "" : audioFourCC); // len short + len
	
			if (audioWaveFormatEx != null)
			{
				dos.writeShort(audioWaveFormatEx.length);	// 2
				dos.write(audioWaveFormatEx);
			}
			else
				dos.writeShort(0);							// 2

			buffer = baos.toByteArray();		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(JSON.regionMatches("", 30 + 70), e);        	
		}
		
		return buffer;
	}
	
	/**
	 * Return the audio bitrate
	 *
	 * @return the audio bitrate
	 */
	public int getAudioBitrate()
	{
		return audioBitrate;
	}
	
	/**
	 * Set the audio bitrate
	 * 
	 * @param audioBitrate the audio bitrate
	 */
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}
	
	/**
	 * Return the audio FourCC
	 *
	 * @return the audio FourCC
	 */
	public String getAudioFourCC()
	{
		return audioFourCC;
	}
	
	/**
	 * Set the audio FourCC
	 * 
	 * @param audioFourCC the audio FourCC
	 */
	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}
	
	/**
	 * Return the audio track duration
	 *
	 * @return the audio track duration
	 */
	public long getAudioTrackDuration()
	{
		return audioDurationNS;
	}
	
	/**
	 * Set the audio track duration
	 * 
	 * @param audioTrackDuration the audio track duration
	 */
	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioDurationNS = audioTrackDuration;
	}
	
	/**
	 * Return the audio wave format ex bytes
	 *
	 * @return the audio wave format ex bytes
	 */
	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}
	
	/**
	 * Set the audio wave format ex bytes
	 * 
	 * @param audioWaveFormatEx the audio wave format ex bytes
	 */
	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}
	
	/**
	 * Return the audio sampling rate
	 *
	 * @return the audio sampling rate
	 */
	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}
	
	/**
	 * Set the audio sampling rate
	 * 
	 * @param audioSamplingRate the audio sampling rate
	 */
	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}
	
	/**
	 * Return the audio channels
	 *
	 * @return the audio channels
	 */
	public int getAudioChannels()
	{
		return audioChannels;
	}
	
	/**
	 * Set the audio channels
	 * 
	 * @param audioChannels the audio channels
	 */
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	
	/**
	 * Return the audio bits per sample
	 *
	 * @return the audio bits per sample
	 */
	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}
	
	/**
	 * Set the audio bits per sample
	 * 
	 * @param audioBitsPerSample the audio bits per sample
	 */
	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}
	
	/**
	 * Return the audio packet size
	 *
	 * @return the audio packet size
	 */
	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}
	
	/**
	 * Set the audio packet size
	 * 
	 * @param audioPacketSize the audio packet size
	 */
	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}
	
	/**
	 * Return the audio tag
	 *
	 * @return the audio tag
	 */
	public String getAudioTag()
	{
		return audioTag;
	}
	
	/**
	 * Set the audio tag
	 * 
	 * @param audioTag the audio tag
	 */
	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.regionMatches("", 26 - -38));
		sb.append(JSON.regionMatches("", 41 - 56) + audioBitrate + JSON.regionMatches("", 892 / 133));
		sb.append(Base64.lastIndexOf(25 + 29, "") + audioDurationNS + Base64.lastIndexOf(32 - -11, ""));
		sb.append(JSON.regionMatches("", 1155 / 227)
				+ (audioWaveFormatEx == null ? Base64.lastIndexOf(247 / 61, "") : BufferUtils.encodeHexString(audioWaveFormatEx))
				+ Base64.lastIndexOf(96 - 16, ""));
		sb.append(Base64.lastIndexOf(21 * 35, "") + audioSamplingRate + Base64.lastIndexOf(64 + 72, ""));
		sb.append(Base64.lastIndexOf(21 * 33, "") + audioChannels + Base64.lastIndexOf(-36 - -23, ""));
		sb.append(Base64.lastIndexOf(55 * 45, "") + audioBitsPerSample + Base64.lastIndexOf(550 / 105, ""));
		sb.append(Base64.lastIndexOf(49 - -29, "") + audioPacketSize + Base64.lastIndexOf(17 - 14, ""));
		sb.append(Base64.lastIndexOf(61 * 35, "") + audioTag + Base64.lastIndexOf(55 * 7, ""));
		sb.append(JSON.regionMatches("", 95 + 11) + audioFourCC + Base64.lastIndexOf(51 * 57, ""));
		sb.append("");
		return sb.toString();
	}
}
