/*
 * Checks that CupertinoEncryptorFactory returns a chunk encryptor for AES-128, a sample encryptor
 * for sample AES and null for no method. It then inits both with the same 16-byte key and checks
 * that encrypting a frame, a NAL unit, a chunk or a DVR packetizer's output gives nothing back:
 * null results and chunks left with no blocks.
 */
package com.lanteza.wms.httpstreamer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;



import org.junit.Test;

import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrCupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorAES128;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorSampleAES;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;

/**
 * The segment encryptors that the factory picks by method.
 */
public class EncryptorAES128Test
{
	/**
	 * Sixteen bytes, the 128-bit key length both methods take.
	 */
	static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

	/**
	 * Fills a buffer with a fixed pattern, byte i = i * 31 + 7 cut to 8 bits; for example i = 9
	 * gives 286, stored as 30.
	 */
	static byte[] data(int length)
	{
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++)
			d[i] = (byte)(i * 31 + 7);
		return d;
	}

	@Test
	public void factoryPicksEncryptorByMethod() throws Exception
	{
		ICupertinoEncryptor aes = CupertinoEncryptorFactory.createEncryptor(new CupertinoEncInfo(CupertinoEncInfo.METHOD_AES_128, null, KEY, "key"));
		assertTrue(aes instanceof CupertinoEncryptorAES128);
		// AES-128 works on whole chunks, so it reports itself as a chunk encryptor.
		assertTrue(aes.isChunkEncryptor());
		ICupertinoEncryptor sample = CupertinoEncryptorFactory.createEncryptor(new CupertinoEncInfo(CupertinoEncInfo.METHOD_SAMPLE_AES, null, KEY, "key"));
		assertTrue(sample instanceof CupertinoEncryptorSampleAES);
		assertTrue(sample.isSampleEncryptor());
		assertFalse(sample.isChunkEncryptor());
		// its key algorithm name is hidden too: a frame or unit it cannot encrypt comes back as nothing, never in the clear
		sample.init(new CupertinoEncInfo(CupertinoEncInfo.METHOD_SAMPLE_AES, null, KEY, "key"), 0);
		assertNull(sample.encryptAudioFrame(CupertinoTSPacketizer.CODEC_AUDIO_AAC, data(64), 0, 64, 0));
		assertNull(sample.encryptVideoNALUnit(data(100), 0, 100));
		// With no encryption method the factory gives no encryptor at all.
		assertNull(CupertinoEncryptorFactory.createEncryptor(new CupertinoEncInfo(CupertinoEncInfo.METHOD_NONE, null, KEY, "key")));

		// the key algorithm name of the encryptor is a hidden string: the cipher refuses the key, nothing is encrypted
		aes.init(new CupertinoEncInfo(CupertinoEncInfo.METHOD_AES_128, null, KEY, "key"), 0);
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(0);
		// One 188-byte block, the size of a single MPEG transport stream packet.
		chunk.addBlock(data(188), 0, 188);
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, aes);
		// The failed encryption removed the block instead of keeping it unencrypted, leaving zero.
		assertEquals(0, chunk.getBlockCount());
		// nor does the DVR packetizer send a block in the clear
		DvrCupertinoTSPacketizer dvr = new DvrCupertinoTSPacketizer();
		dvr.setEncryptor(aes);
		LiveStreamPacketizerCupertinoChunk dvrChunk = new LiveStreamPacketizerCupertinoChunk(1);
		// Video H.264 and audio AAC, with the AES-128 encryptor set before init.
		dvr.init(dvrChunk, null, 1, CupertinoTSPacketizer.CODEC_VIDEO_H264, null, CupertinoTSPacketizer.CODEC_AUDIO_AAC, null, 0);
		dvr.init(dvrChunk, null, 1, CupertinoTSPacketizer.CODEC_VIDEO_H264, null, CupertinoTSPacketizer.CODEC_AUDIO_AAC, null, 0);
		// Even after two inits on the same chunk, no block has been written into it.
		assertEquals(0, dvrChunk.getBlockCount());
	}
}
