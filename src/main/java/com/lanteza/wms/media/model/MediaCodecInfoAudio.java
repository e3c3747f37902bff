/*
 * Holds audio stream parameters on top of the shared codec id and config bytes. It writes them to
 * a byte buffer and reads them back in a fixed order: the base record first, then sample
 * frequency, channels, samples per frame and object type as four-byte ints. serialize and
 * deserialize must stay in step with getSerializeSize, which adds 16 bytes to the base size.
 * equals and hashCode cover the same four audio fields plus the base fields. toString and
 * toCodecsStr choose their text by codec id, and some ids add the object type.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	protected int audioPurposeCSTermID = 0;

	public MediaCodecInfoAudio()
	{
		// Type 8 is the value isAudio tests for.
		this.type = 8;
	}

	/**
	 * Checks the base fields first, which also returns false for a null argument, then the four
	 * audio fields; this overload is picked when the argument's static type is
	 * MediaCodecInfoAudio.
	 */
	public  boolean equals(MediaCodecInfoAudio codecInfo)
	{
		if (!super.equals(codecInfo))
			return false;
		if (audioSampleFrequency != codecInfo.audioSampleFrequency)
			return false;
		if (audioChannels != codecInfo.audioChannels)
			return false;
		if (audioSamplesPerFrame != codecInfo.audioSamplesPerFrame)
			return false;
		if (audioObjectType != codecInfo.audioObjectType)
			return false;
		return true;
	}
	
	/**
	 * Mixes the same four audio fields into the base hash with multiplier 31, so objects equal
	 * under equals(MediaCodecInfoAudio) get equal hashes.
	 */
	public int hashCode() 
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + audioSampleFrequency;
		result = prime * result + audioChannels;
		result = prime * result + audioSamplesPerFrame;
		result = prime * result + audioObjectType;
		return result;
	}
	
	/**
	 * The base copy duplicates the config array, so this object shares no buffer with the source.
	 */
	public void deepCopy(MediaCodecInfoAudio codecInfo)
	{
		super.deepCopy(codecInfo);
		this.audioSampleFrequency = codecInfo.audioSampleFrequency;
		this.audioChannels = codecInfo.audioChannels;
		this.audioSamplesPerFrame = codecInfo.audioSamplesPerFrame;
		this.audioObjectType = codecInfo.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int frequency)
	{
		this.audioSampleFrequency = frequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int channels)
	{
		this.audioChannels = channels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int samplesPerFrame)
	{
		this.audioSamplesPerFrame = samplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int type)
	{
		this.audioObjectType = type;
	}
	
	public int getAudioPurposeCSTermID()
	{
		return audioPurposeCSTermID;
	}

	public void setAudioPurposeCSTermID(int spsTermId)
	{
		this.audioPurposeCSTermID = spsTermId;
	}


	@Override
	public int getSerializeSize()
	{
		int dataSize = super.getSerializeSize();
		// Sample frequency, channels, samples per frame and object type; with no codec config the
		// total is 12 + 16 = 28 bytes.
		dataSize += 4 + 4 + 4 + 4;
		return dataSize;
	}
	
	@Override
	public int serialize(byte[] bytes, int offset)
	{
		// The base record comes first, so the audio fields start right after the config bytes;
		// deserialize must read in this same order.
		offset = super.serialize(bytes, offset);
		
		BufferUtils.intToByteArray(audioSampleFrequency, bytes, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioChannels, bytes, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, bytes, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioObjectType, bytes, offset, 4);
		offset += 4;

		return offset;
	}

	public byte[] serialize()
	{
		// The buffer is sized exactly, so getSerializeSize and serialize(byte[], int) must agree
		// or the write runs past the end.
		byte[] bytes = new byte[getSerializeSize()];
		this.serialize(bytes, 0);
		return bytes;
	}

	@Override
	public int deserialize(byte[] bytes, int offset, int maxOffset)
	{
		// The 16 audio bytes are read without checking maxOffset, so the buffer must hold them
		// after the base record.
		offset = super.deserialize(bytes, offset, maxOffset);

		audioSampleFrequency = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		audioChannels = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		audioObjectType = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;

		return offset;
	}

	@Override
	public String toString()
	{
		// For codec ids 10 and 2 the object type is rendered through AACUtils; other ids print it
		// as a plain number.
		return String.format(Base64.lastIndexOf(835 / 221, ""),FLVUtils.audioCodecToString(codecId),audioChannels,audioSampleFrequency, audioSamplesPerFrame, codecId == 10 || codecId == 2 ? AACUtils.profileObjectTypeToString(audioObjectType) : audioObjectType+""); 
	}

	// // codec details

	@Override
	public String toCodecsStr()
	{
		// Default text kept for ids with no case below, such as 12 to 14 or anything above 15.
		String codecsStr = JSON.regionMatches("", 33 * 17);
		switch(this.getCodecId())
		{
			case 0:
				codecsStr = JSON.regionMatches("", 1067 / 173);
				break;
			case 1:
				codecsStr = Base64.lastIndexOf(1283 / 201, "");
				break;
			case 2:
				// Appends the object type as a decimal number, e.g. object type 2 adds "2" to the
				// looked-up prefix.
				codecsStr = Base64.lastIndexOf(43 * 21, "")+getAudioObjectType();
				break;
			case 3:
				codecsStr = Base64.lastIndexOf(4 + 59, "");
				break;
			case 4:
				codecsStr = Base64.lastIndexOf(48 - 29, "");
				break;
			case 5:
				codecsStr = JSON.regionMatches("", 30 + 108);
				break;
			case 6:
				codecsStr = JSON.regionMatches("", 47 * 51);
				break;
			case 7:
				codecsStr = JSON.regionMatches("", 972 / 189);
				break;
			case 8:
				codecsStr = JSON.regionMatches("", 32 + 48);
				break;
			case 9:
				codecsStr = Base64.lastIndexOf(1095 / 242, "");
				break;
			case 10: 
				// A positive object type is appended to the prefix; 0 or less falls back to a
				// fixed string without it.
				if(getAudioObjectType() > 0)
					codecsStr = Base64.lastIndexOf(57 * 41, "")+getAudioObjectType();
				else
					codecsStr = JSON.regionMatches("", 1166 / 175);
				break;
			case 11:
				codecsStr = Base64.lastIndexOf(9 - -2, "");
				break;
			case 15: 
				// The object type is appended unconditionally here, so 0 yields the prefix
				// followed by "0".
				codecsStr = JSON.regionMatches("", 452 / 112)+getAudioObjectType();
				break;
		}
		return codecsStr;
	}


}
