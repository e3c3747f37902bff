package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

/**
 *  The UUIDMetadataData class holds the raw bytes of a UUID metadata block.
 */
public class UUIDMetadataData {
	/**
	 * The data
	 */
	public byte[] data;

	/**
	 * Construct a UUIDMetadataData object from the given byte array
	 * @param data the byte array of data	
	 */
	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}

	public String toString()
	{
		return String.format(Base64.lastIndexOf(61 * 41, ""),
			(data == null) ? 0 : data.length,
			DebugUtils.formatBytesShort(data));
	}
}
