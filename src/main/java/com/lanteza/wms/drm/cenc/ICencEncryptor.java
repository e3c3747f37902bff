/*
 * Contract for a CENC encryptor that is set up from encryption info, encrypts byte ranges and
 * reports its block size.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

public interface ICencEncryptor
{
	public void init(IEncryptionInfo encryptionInfo);
	public byte[] startEncryption();
	public byte[] encryptData(byte[] data, int start, int len);
	public int getBlockSize();
}
