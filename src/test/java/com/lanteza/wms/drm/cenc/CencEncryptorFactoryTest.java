package com.lanteza.wms.drm.cenc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.util.BufferUtils;

/**
 * The CENC encryptor the DASH writers make for an encrypted segment (MPEGDashWriterHandler.endChunk,
 * MediaReaderH264MPEGDash). The cipher itself is looked up under a hidden transformation name, so the encryption
 * stops there; the per-sample IVs are computed before that point.
 */
public class CencEncryptorFactoryTest
{
	/**
	 * Minimal CencInfo for the factory: an algorithm id and a key of the required length.
	 */
	static CencInfo cencInfo(int algorithm)
	{
		CencInfo info = new CencInfo();
		info.setAlgorithm(algorithm);
		info.setEncKeyBytes(new byte[CencInfo.ENCKEYBYTELENGTH]);
		return info;
	}

	@Test
	public void ctrEncryptorGivesEachSampleTheNextEightByteIV()
	{
		ICencEncryptor encryptor = CencEncryptorFactory.createEncryptor(cencInfo(CencInfo.ALGORITHMID_CTR));
		assertTrue(encryptor instanceof CencEncryptorAESCTR);
		// 16 bytes is the AES block size.
		assertEquals(16, encryptor.getBlockSize());

		byte[] iv1 = encryptor.startEncryption();
		byte[] iv2 = encryptor.startEncryption();
		assertEquals(CencEncryptorAESCTR.CTR_IVSIZESMALL, iv1.length);
		// Each startEncryption gives the next IV: read as a long, the second is the first plus
		// one, so 5 is followed by 6.
		assertEquals(BufferUtils.byteArrayToLong(iv1) + 1, BufferUtils.byteArrayToLong(iv2));
	}

	@Test
	public void onlyCtrHasAnEncryptor()
	{
		// Algorithms other than CTR yield null, not an exception.
		assertNull(CencEncryptorFactory.createEncryptor(cencInfo(CencInfo.ALGORITHMID_CBC)));
		assertNull(CencEncryptorFactory.createEncryptor(cencInfo(CencInfo.ALGORITHMID_NONE)));
	}
}
