/*
 * Interface that gives two raw byte arrays: an encryption key and its IV.
 */
package com.lanteza.wms.httpstreamer.util;


public interface IEncryptionInfo
{
	public byte[] getEncKeyBytes();
	public byte[] getEncIVBytes();
}
