/*
 * Rebuilds encryption descriptors from bytes laid out as a version byte, a type byte, a flags
 * short (only from version 2 on), then type-specific fields, most as a short length followed by
 * that many bytes. Type 1 yields a CupertinoEncInfo. Version 2 or later adds a key length, IV URL,
 * query, encrypted IV and a nested PlayReady blob, read by a recursive call. Type 2 yields a
 * PlayReadyKeyInfo. An unknown type returns null; any exception, such as reading past the end, is
 * logged and also returns null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> ownerClass = DvrEncryptionInfoFactory.class;

	/**
	 * ByteBuffer.wrap shares encBytes rather than copying it, and reading starts at index 0.
	 */
	public static IDvrEncryptionInfo deserialize(byte[] encBytes)
	{
		ByteBuffer buffer = ByteBuffer.wrap(encBytes);
		return deserialize(buffer);
	}

	/**
	 * Reads from the buffer's current position and moves it forward, so a caller's buffer ends up
	 * past the consumed record.
	 */
	public static IDvrEncryptionInfo deserialize(ByteBuffer buffer)
	{
		try
		{
			byte version = buffer.get();
			
			byte type = buffer.get();

			short flags = 0;
			// Version 1 layouts have no flags field, so reading it there would shift every later
			// field.
			if (version >= 2)
				flags = buffer.getShort();

			switch(type)
			{
				case 1: // Cupertino
				{
					byte[] ivBuffer = null;
					String urlString = null;

					// Lengths are signed shorts; zero or negative values skip the field and leave
					// it null. Strings are decoded with the platform default charset.
					short urlSize = buffer.getShort();
					if (urlSize > 0)
					{
						byte[] urlBuffer = new byte[urlSize];
						buffer.get(urlBuffer, 0, urlSize);
						urlString = new String(urlBuffer);
					}

					short keyFormatSize = buffer.getShort();
					String keyFormat = null;
					if (keyFormatSize > 0)
					{
						byte[] keyFormatBuffer = new byte[keyFormatSize];
						buffer.get(keyFormatBuffer, 0, keyFormatSize);
						keyFormat = new String(keyFormatBuffer);
					}

					short ivSize = buffer.getShort();
					if (ivSize > 0)
					{
						ivBuffer = new byte[ivSize];
						buffer.get(ivBuffer, 0, ivSize);
					}

					if (version < 2)
						return new CupertinoEncInfo(urlString, ivBuffer, keyFormat);
					else
					{
						// Bit 0 of flags sets single-pass mode.
						boolean isSinglePass = ((flags & 1) == 1);
						short keyLength = buffer.getShort();
						short ivUrlSize = buffer.getShort();
						String ivURLString = null;
						if (ivUrlSize > 0)
						{
							byte[] ivUrlBuffer = new byte[ivUrlSize];
							buffer.get(ivUrlBuffer, 0, ivUrlSize);
							ivURLString = new String(ivUrlBuffer);
						}
						short ivURLQuerySize = buffer.getShort();
						String ivURLQuery = null;
						if (ivURLQuerySize > 0)
						{
							byte[] ivURLQueryBuffer = new byte[ivURLQuerySize];
							buffer.get(ivURLQueryBuffer, 0, ivURLQuerySize);
							ivURLQuery = new String(ivURLQueryBuffer);
						}
						byte[] ivIVBytes = null;
						short encIVSize = buffer.getShort();
						if (encIVSize > 0)
						{
							ivIVBytes = new byte[encIVSize];
							buffer.get(ivIVBytes, 0, encIVSize);
						}

						PlayReadyKeyInfo keyInfo = null;
						short playReadySize = buffer.getShort();
						if (playReadySize > 0)
						{
							byte[] playReadyBuffer = new byte[playReadySize];
							buffer.get(playReadyBuffer, 0, playReadySize);
							// The nested blob is a full record with its own version and type. Only
							// a PlayReadyKeyInfo result is kept; any other result is ignored.
							IDvrEncryptionInfo encInfo = DvrEncryptionInfoFactory.deserialize(playReadyBuffer);
							if (encInfo != null)
							{
								if (encInfo instanceof PlayReadyKeyInfo)
									keyInfo = (PlayReadyKeyInfo)encInfo;
							}
						}

						CupertinoEncInfo cupertinoEncInfo = new CupertinoEncInfo(keyLength, urlString, ivBuffer, keyFormat, ivURLString, ivURLQuery, isSinglePass);
						if (keyInfo != null)
							cupertinoEncInfo.setPlayReadyKeyInfo(keyInfo);
						if (ivIVBytes != null)
							cupertinoEncInfo.setEncIVBytes(ivIVBytes);

						return cupertinoEncInfo;
					}
				}

				// Two 4-byte ints are followed by five length-prefixed fields in a fixed order:
				// key id, seed, content key, checksum and license URL.
				case 2: // PlayReady
				{
					int algorithmId = buffer.getInt();
					int ivLen = buffer.getInt();

					byte[] idBuffer = null;
					short keyIdSize = buffer.getShort();
					if (keyIdSize > 0)
					{
						idBuffer = new byte[keyIdSize];
						buffer.get(idBuffer, 0, keyIdSize);
					}
					
					byte[] seedBuffer = null;
					short seedSize = buffer.getShort();
					if (seedSize > 0)
					{
						seedBuffer = new byte[seedSize];
						buffer.get(seedBuffer, 0, seedSize);
					}
					
					byte[] contentKeyBuffer = null;
					short contentKeySize = buffer.getShort();
					if (contentKeySize > 0)
					{
						contentKeyBuffer = new byte[contentKeySize];
						buffer.get(contentKeyBuffer, 0, contentKeySize);
					}

					byte[] checksumBuffer = null;
					short checksumSize = buffer.getShort();
					if (checksumSize > 0)
					{
						checksumBuffer = new byte[checksumSize];
						buffer.get(checksumBuffer, 0, checksumSize);
					}
					 
					String licUrlString = null;
					short licUrlSize = buffer.getShort();
					if (licUrlSize > 0)
					{
						byte[] licUrlBuffer = new byte[licUrlSize];
						buffer.get(licUrlBuffer, 0, licUrlSize);
						licUrlString = new String(licUrlBuffer);
					}
					
					PlayReadyKeyInfo kinfo = new PlayReadyKeyInfo();
					kinfo.setAlgorithmId(algorithmId);
					kinfo.setIvLen(ivLen);
					kinfo.setKeyId(idBuffer);
					kinfo.setSeed(seedBuffer);
					kinfo.setContentKey(contentKeyBuffer);
					kinfo.setChecksum(checksumBuffer);
					kinfo.setLicenseURL(licUrlString);
					return kinfo;
				}
			}
		}
		catch(Exception e)
		{
			// Logged with the exception, then control falls through to the null return.
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.lastIndexOf(674 / 149, ""), e);			
		}
		
		// Also reached for any type other than 1 or 2.
		return null;
	}

}
