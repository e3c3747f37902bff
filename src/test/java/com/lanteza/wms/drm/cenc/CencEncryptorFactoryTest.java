package com.lanteza.wms.drm.cenc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import com.lanteza.util.BufferUtils;

/**
 * The CENC encryptor the DASH writers make for an encrypted segment (MPEGDashWriterHandler.endChunk,
 * MediaReaderH264MPEGDash). The cipher itself is looked up under a hidden transformation name, so the encryption
 * stops there; the per-sample IVs are computed before that point.
 */
public class CencEncryptorFactoryTest
{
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
		assertEquals(16, encryptor.getBlockSize());

		byte[] iv1 = encryptor.startEncryption();
		byte[] iv2 = encryptor.startEncryption();
		assertEquals(CencEncryptorAESCTR.CTR_IVSIZESMALL, iv1.length);
		assertEquals(BufferUtils.byteArrayToLong(iv1) + 1, BufferUtils.byteArrayToLong(iv2));
	}

	@Test
	public void onlyCtrHasAnEncryptor()
	{
		assertNull(CencEncryptorFactory.createEncryptor(cencInfo(CencInfo.ALGORITHMID_CBC)));
		assertNull(CencEncryptorFactory.createEncryptor(cencInfo(CencInfo.ALGORITHMID_NONE)));
	}

	// a VCAS DRM entry taken from the key properties: the log tells of it without the content key
	@Test
	public void vcasIngestionLogsNoContentKey()
	{
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger.getRootLogger().addAppender(appender);
		try
		{
			CencInfo info = cencInfo(CencInfo.ALGORITHMID_CTR);
			info.setEncKeyBytes("content-key-0123".getBytes());
			Map<String, String> props = new HashMap<String, String>();
			props.put("drm", "http://localhost/vcas");
			assertTrue(CencDRMInfoVCAS.ingestKeyParams(props, info, "drm"));
			assertTrue(log.toString().length() > 0);
			assertFalse(log.toString().contains(info.getEncKeyString()));
		}
		finally
		{
			Logger.getRootLogger().removeAppender(appender);
		}
	}
}
