package com.lanteza.wms.mediacache.model;

import java.util.Properties;

/**
 * Files of one cached item in a store: media data, properties and block mask.
 */
public interface IMediaCacheStoreItem
{
	public MediaCacheStore getStore();

	public long length();

	public void setLength(long length);

	public String getMediaPath();

	public String getPropertiesPath();

	public String getBlockPath();

	public Properties getProperties();

	public void setProperties(Properties props);

	public byte[] getBlockMask();

	public void setBlockMask(byte[] buf);

	/**
	 * Updates the block mask for olen entries starting at oindex.
	 */
	public void updateBlockMask(byte[] buf, long oindex, long olen);

	public void initMedia(long zeroFileSize);
}
