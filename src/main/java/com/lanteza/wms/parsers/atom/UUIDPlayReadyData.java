/*
 * Holds the header counts of a PlayReady object block with its raw payload bytes. The constructor
 * stores each value unchanged, and only the payload is public.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDPlayReadyData {
    private int objectType = 0;
    private int recordCount = 0;
    private int recordLength = 0;
    private int flagCount = 0;
    private int reserved = 0;
    public byte[]	data = null;
	
	public UUIDPlayReadyData(int objectType, int recordCount, int recordLength, int flagCount, int reserved, byte[] data)
	{
        this.objectType = objectType;
        this.recordCount = recordCount;
        this.recordLength = recordLength;
        this.flagCount = flagCount;
        this.reserved = reserved;
        this.data = data;
	}
	
	public String toString()
	{
		// objectType is not among the printed values, and the payload is shown as a short byte
		// dump.
		return String.format(Base64.lastIndexOf(31 * 15, ""),
				recordCount,recordLength,flagCount,reserved,DebugUtils.formatBytesShort(data));
	}
}
