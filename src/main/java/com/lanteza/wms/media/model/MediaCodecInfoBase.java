/*
 * Shared base for audio and video codec records: keeps the type, codec id and raw codec config
 * bytes and defines the binary layout that subclasses extend. serialize writes a version byte,
 * type, codec id, a three-byte config length and the config bytes. Subclasses call super first and
 * append their own fields. deserialize mirrors that order and keeps the read version for
 * subclasses to test.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * Set only by deserialize from the first byte read, and -1 until then.
	 */
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;

	/**
	 * setCodecConfig stores the caller's array without copying, while deepCopy makes its own copy.
	 */
	protected byte[] codecConfig = null;
	
	public void deepCopy(MediaCodecInfoBase codecInfo)
	{
		this.type = codecInfo.type; 
		this.codecId = codecInfo.codecId; 
		// Cleared first so that a null source config leaves no array behind from this object.
		this.codecConfig = null;
		 
		if(codecInfo.codecConfig != null)
		{
			this.codecConfig = new byte[codecInfo.codecConfig.length];
			System.arraycopy(codecInfo.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}

	public  boolean equals(MediaCodecInfoBase codecInfo)
	{
		
		if(codecInfo == null)
			return false;

		if(type != codecInfo.type)
			return false;

		if(codecId != codecInfo.codecId)
			return false;

		// Compares config contents, not references; two null configs count as equal.
		return Arrays.equals(codecConfig, codecInfo.codecConfig);
		
	}
	
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        result = prime * result + type;
        result = prime * result + codecId;
        result = prime * result + Arrays.hashCode(codecConfig);

        return result;
    }

	@Override
	public void setType(int type)
	{
		this.type = type;
	}

	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public boolean isAudio()
	{
		return (type == 8);
	}

	@Override
	public boolean isVideo()
	{
		return (type == 9);
	}

	@Override
	public int getCodecId()
	{
		return codecId;
	}

	@Override
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	@Override
	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	@Override
	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	@Override
	public int getSerializeSize()
	{
		// Version byte, type, codec id and three-byte length make 12 bytes plus the config, e.g.
		// 32 for a 20-byte config.
		return 1 + 4 + 4 + 3 + (codecConfig != null ? codecConfig.length : 0);
	}
	
	@Override
	public int serialize(byte[] bytes, int offset)
	{
		// Subclasses test the version read back, as the video record does before reading its frame
		// rate.
		bytes[offset++] = (byte) 2;	//current version
		BufferUtils.intToByteArray(type, bytes, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(codecId, bytes, offset, 4);
		offset += 4;

		if (codecConfig != null)
		{
			BufferUtils.intToByteArray(codecConfig.length, bytes, offset, 3);
			offset += 3;
			System.arraycopy(codecConfig, 0, bytes, offset, codecConfig.length);
			offset += codecConfig.length;
		}
		else
		{
			// A null config is written as length 0, the same as an empty array.
			BufferUtils.intToByteArray(0, bytes, offset, 3);
			offset += 3;
		}

		return offset;
	}

	@Override
	public int deserialize(byte[] bytes, int offset, int maxOffset)
	{
		version = bytes[offset++];

		type = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;

		codecId = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;

		// A length of 0 leaves codecConfig as it was, so a new object keeps null.
		int l = BufferUtils.byteArrayToInt(bytes, offset, 3);
		offset += 3;

		if (l > 0)
		{
			codecConfig = new byte[l];

			System.arraycopy(bytes, offset, codecConfig, 0, l);
			offset += l;
		}

		// Returns the offset just past the config so that subclasses continue reading there.
		return offset;
	}

	public String toCodecsStr()
	{
		String codecsStr = JSON.regionMatches("", 461 / 80);
		return codecsStr;
	}

}
