/*
 * Static helpers that build a PlayReadyKeyInfo from a key file or a name/value map, and encrypt
 * media samples with a PlayReadyEncryptor. The file reader only gathers name/value pairs and hands
 * them to the map parser, which fills in the content key and checksum when they are absent. Each
 * encrypt method checks that the encryptor is ready, calls startEncrypt once per sample to get the
 * IV, and calls stopDecrypt at the end. It returns the IV with an ordered list of fragments, plus
 * one sub-sample entry per NAL unit for video.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class PlayReadyUtils
{
	/**
	 * Unknown ids are not rejected; they come back as their decimal number, so log output still
	 * shows the value.
	 */
	public static String algorithmIdToString(int algorithmId)
	{
		switch (algorithmId)
		{
		case PlayReadyKeyInfo.ALGORITHMID_NONE:
			return "NONE";
		case PlayReadyKeyInfo.ALGORITHMID_CTR:
			return "AES-CTR";
		case PlayReadyKeyInfo.ALGORITHMID_CBC:
			return "AES-CBC";
		default:
			return Integer.toString(algorithmId);
		}
	}

	// reads a key file of "name: value" (or "name=value") lines; lines starting with # are skipped
	public static PlayReadyKeyInfo parseKeyFile(File file, String prefix)
	{
		Map<String, String> params = new HashMap<String, String>();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				// The separator is whichever of ':' and '=' comes first, so a value may contain
				// the other one: for "KeyId=ab:cd" the colon is at 8 and '=' at 5, so the name is
				// "KeyId" and the value "ab:cd".
				int pos = line.indexOf(':');
				int pos2 = line.indexOf('=');
				if (pos < 0 || (pos2 >= 0 && pos2 < pos))
					pos = pos2;
				// Lines with no separator, or with nothing before it, are skipped; a name seen
				// twice keeps its last value.
				if (pos <= 0)
					continue;
				params.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyUtils.class).error(e.toString(), e);
			return null;
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
		return parseKeyFile(params, prefix);
	}

	private static String getParam(Map<String, String> params, String prefix, String name)
	{
		// A null prefix means no prefix, and the comparison ignores case, so prefix "Video" with
		// name "KeyId" matches a line named "videokeyid".
		String fullName = (prefix == null ? "" : prefix) + name;
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			if (entry.getKey().equalsIgnoreCase(fullName))
				return entry.getValue();
		}
		return null;
	}

	// key id as hex (dashes allowed), content key and key seed as Base64; the content key is derived
	// from key id and seed when not given, the checksum is computed when not given
	public static PlayReadyKeyInfo parseKeyFile(Map<String, String> params, String prefix)
	{
		String keyIdStr = getParam(params, prefix, "KeyId");
		if (keyIdStr == null)
			return null;

		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		try
		{
			keyInfo.setKeyId(BufferUtils.decodeHexString(keyIdStr.replace("-", "")));

			// The seed is set before the content key is handled, so generateContentKey can derive
			// the key from it.
			String seedStr = getParam(params, prefix, "KeySeed");
			if (seedStr != null)
				keyInfo.setSeed(Base64.decode(seedStr));

			String contentKeyStr = getParam(params, prefix, "ContentKey");
			if (contentKeyStr != null)
				keyInfo.setContentKey(Base64.decode(contentKeyStr));
			else
				keyInfo.generateContentKey();

			String checksumStr = getParam(params, prefix, "Checksum");
			if (checksumStr != null)
				keyInfo.setChecksum(Base64.decode(checksumStr));
			else
				keyInfo.generateChecksum();

			String licenseURL = getParam(params, prefix, "LicenseURL");
			if (licenseURL != null)
				keyInfo.setLicenseURL(licenseURL);
		}
		catch (Exception e)
		{
			// A malformed hex or Base64 value, or a failing key or checksum generation, is logged
			// and turns the whole result into null.
			WMSLoggerFactory.getLogger(PlayReadyUtils.class).error(e.toString(), e);
			return null;
		}
		return keyInfo;
	}

	// whole audio sample encrypted
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] data, int offset, int len)
	{
		if (encryptor == null || !encryptor.isReady())
			return null;
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIV(encryptor.startEncrypt());
		byte[] encrypted = encryptor.encryptChunkCTRChunk(data, offset, len);
		// The encryptor is stopped before the null check, so it is also stopped when encryption
		// returned nothing.
		encryptor.stopDecrypt();
		if (encrypted == null)
			return null;
		result.getFragments().addPacketFragment(new PacketFragment(encrypted, 0, encrypted.length));
		return result;
	}

	// H.264 sample of 4 byte length prefixed NAL units: per NAL unit the length field and the first clearSize bytes
	// stay clear, the rest is encrypted (one sub-sample per NAL unit)
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] data, int offset, int len, int clearSize)
	{
		if (encryptor == null || !encryptor.isReady())
			return null;
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIV(encryptor.startEncrypt());

		// The loop walks the sample one length-prefixed unit at a time. With clearSize 5, a unit
		// whose 4 byte length reads 10 spans 14 bytes, so clearLen is min(14, 4 + 5) = 9 and
		// encLen is 5, giving sub-sample (9, 5). A unit of length 0 gives (4, 0).
		int pos = offset;
		int end = offset + len;
		while (pos < end)
		{
			int nalLen = 0;
			if (pos + 4 <= end)
				nalLen = ((data[pos] & 0xff) << 24) | ((data[pos+1] & 0xff) << 16) | ((data[pos+2] & 0xff) << 8) | (data[pos+3] & 0xff);
			int unitLen = 4 + nalLen;
			// If fewer than 4 bytes remain, the length reads negative, or the unit would run past
			// end, the rest of the sample becomes one unit, so each pass advances and the loop
			// ends exactly at end.
			if (nalLen < 0 || pos + unitLen > end)
				unitLen = end - pos;

			int clearLen = Math.min(unitLen, 4 + Math.max(clearSize, 0));
			int encLen = unitLen - clearLen;

			result.getFragments().addPacketFragment(new PacketFragment(data, pos, clearLen));
			if (encLen > 0)
			{
				byte[] encrypted = encryptor.encryptChunkCTRChunk(data, pos + clearLen, encLen);
				if (encrypted == null)
				{
					encryptor.stopDecrypt();
					return null;
				}
				result.getFragments().addPacketFragment(new PacketFragment(encrypted, 0, encrypted.length));
			}
			result.addSubSample(clearLen, encLen);
			pos += unitLen;
		}
		encryptor.stopDecrypt();
		return result;
	}
}
