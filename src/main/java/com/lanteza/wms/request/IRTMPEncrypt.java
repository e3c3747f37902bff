package com.lanteza.wms.request;

/**
 * Stream cipher applied to RTMP traffic.
 */
public interface IRTMPEncrypt
{
	public void encrypt(byte[] buffer, int offset, int length);
	/**
	 * Same as the in-place form but writes the result into dst.
	 */
	public void encrypt(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length);
}
