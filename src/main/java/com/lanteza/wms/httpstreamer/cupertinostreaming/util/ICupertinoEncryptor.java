/*
 * Encrypts in one of two modes. As a sample encryptor it works on single audio frames and video
 * NAL units; as a chunk encryptor it works on chunk byte ranges, with an isEOC flag passed on each
 * call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

public interface ICupertinoEncryptor
{
	public void init(IEncryptionInfoPlayReady encInfo, long startingSequenceNum);
	public void close();
	public boolean isSampleEncryptor();
	public boolean isChunkEncryptor();
	public byte[] encryptAudioFrame(int packetType, byte[] data, int offset, int length, int processFlags);
	public byte[] encryptVideoNALUnit(byte[] data, int offset, int length);
	public byte[] encryptChunk(byte[] data, int offset, int length, boolean isEOC);
}
