/*
 * Common view of a sample description's codec configuration as raw bytes, shared by the AVC, HVCC
 * and ESDS holders.
 */
package com.lanteza.wms.mediareader.h264.atom;

public interface IQTCodecData
{
	public byte[] getCodecSpecificBytes();
}
