/*
 * Describes one track's codec: a type, a codec id and raw config bytes, with serialize writing it
 * at an offset and deserialize reading it back within maxOffset.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public void setType(int type);

	public int getType();

	public boolean isAudio();

	public boolean isVideo();

	public int getCodecId();

	public void setCodecId(int codecId);

	public byte[] getCodecConfig();

	public void setCodecConfig(byte[] codecConfig);

	public int getSerializeSize();

	public int serialize(byte[] bytes, int offset);

	public int deserialize(byte[] bytes, int offset, int maxOffset);
}
