/*
 * Represents the PlayReady entry of a common-encryption setup. It holds a PlayReadyKeyInfo and a
 * license URL, builds the DASH content-protection text or raw protection-header bytes from that
 * key info, and derives content keys and checksums from the key info's seed. The static
 * ingestKeyParams path reads key-file properties from a parameter map and fills a PlayReadyKeyInfo
 * in one of three key modes: random, rotating or fixed. It then registers a new instance in the
 * CencInfo under a key built from the system ID and DRM name. serialize and deserialize convert an
 * instance to and from a versioned byte layout whose size getSerializeSize computes in advance.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CencDRMInfoPlayready extends CencDRMInfo {
	/**
	 * Null until setPlayReadyKeyInfo is called with a value. getProtectionBytes and
	 * encodeProtectionHeader return null while it is null. generateKey, updateKeyInfo and
	 * isComplete dereference it, so it must be set before they are called.
	 */
	private PlayReadyKeyInfo keyInfo = null;
	/**
	 * Source of the random bytes for generateRandomKID; that method requires setRandomKeyGenerator
	 * to have been called first.
	 */
	private Random keyGenerator = null;

	public CencDRMInfoPlayready() {
		super();
		// Starts with a default system ID built from a fixed string; addDrmFromKeyFile and
		// deserialize later replace it through setSystemId.
		systemId = Base64.lastIndexOf(59 + 91, "");
	}

	@Override
	public String getMPEGDashCPString(String indent, boolean isPSSH) {
		String protectionHeaderString = encodeProtectionHeader(isPSSH);
		String contentProtectionString = null;
		// Without an encoded header, a single line holding systemId is emitted. Otherwise three
		// indent-prefixed lines are emitted: one with systemId, one carrying the Base64 header
		// between fixed strings, and a closing fixed line.
		if (protectionHeaderString == null) {
			contentProtectionString = indent + JSON.regionMatches("", 41 - -42) + JSON.regionMatches("", 33 - 42) + systemId + JSON.regionMatches("", -12 - -24) + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else {
			contentProtectionString = indent + Base64.lastIndexOf(29 * 51, "") + Base64.lastIndexOf(59 * 13, "") + systemId + Base64.lastIndexOf(-88 + 95, "") + "\n" + //$NON-NLS-1$
					indent + JSON.regionMatches("&'()*+,-", 879 / 141) + Base64.lastIndexOf(935 / 150, "") + protectionHeaderString + JSON.regionMatches("", 5 + 103) + //$NON-NLS-2$ //$NON-NLS-3$
					"\n" + indent + JSON.regionMatches("", 92 + 38) + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return contentProtectionString;
	}

	@Override
	public byte[] getProtectionBytes(boolean isPSSH, boolean usePSSHV1) {
		byte[] protectionHeader = null;
		if (keyInfo != null) {
			// usePSSHV1 selects 3 as the version argument, otherwise 1; the third argument is
			// always 0 here.
			int psshVersion = usePSSHV1 ? 3 : 1;
			protectionHeader = keyInfo.getProtectionHeaderBytes(isPSSH, psshVersion, 0);
		}
		return protectionHeader;
	}

	@Override
	public String getNameSpaceString() {
		return Base64.lastIndexOf(-48 - 44, "");
	}

	private final String encodeProtectionHeader(boolean isPSSH) {
		String protectionHeaderString = null;
		if (keyInfo != null) {
			// Always passes version argument 1, whatever PSSH variant getProtectionBytes would
			// use.
			byte[] headerBytes = keyInfo.getProtectionHeaderBytes(isPSSH, 1, 0);
			if (headerBytes != null) {
				// Base64-encodes the header bytes using option flag 8 of the utility; a null
				// header leaves the result null, so the caller picks the short form.
				protectionHeaderString =  com.lanteza.util.Base64.encodeBytes(headerBytes, 8);
			}
		}
		return protectionHeaderString;
	}

	/**
	 * Also copies the key info's license URL into the inherited url field, and fills a default
	 * WRMDSID from a fixed string when none is set. Passing null clears the key info but leaves
	 * url unchanged.
	 */
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo) {
		this.keyInfo = keyInfo;
		if (this.keyInfo != null) {
			url = keyInfo.getLicenseURL();
			if (keyInfo.getWRMDSID() == null)
				keyInfo.setWRMDSID(JSON.regionMatches("", 664 / 205));
		}
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo() {
		return keyInfo;
	}

	public void setRandomKeyGenerator(Random rand) {
		keyGenerator = rand;
	}

	public Random getRandomKeyGenerator() {
		return keyGenerator;
	}

	@Override
	public String generateRandomKID() {
		// Sixteen random bytes become 32 uppercase hex characters; for example, a first byte of
		// 0x0a yields a string starting "0A".
		byte[] dataBytes = new byte[16];
		keyGenerator.nextBytes(dataBytes);
		String compressedKID = dataBytes == null ? "" : BufferUtils.encodeHexString(dataBytes).toUpperCase(); //$NON-NLS-1$
		// The 32-character string is cut into pieces of 8, 4, 4, 4 and 12 characters, which are
		// joined again with empty strings between them.
		if (compressedKID.length() == 32)
			compressedKID = compressedKID.substring(0, 8) + "" + compressedKID.substring(8, 12) + "" + compressedKID.substring(12, 16) + "" + compressedKID.substring(16, 20) + "" + compressedKID.substring(20); //$NON-NLS-1$
		return compressedKID;

	}

	@Override
	public byte[] generateKey(byte[] keyIdBytes) {
		// PlayReady specific content key generation method
		byte[] contentKey = null;
		// Returns null when either the KID or the key info's seed is missing; otherwise the key is
		// derived from the KID and the seed.
		byte[] seedBytes = keyInfo.getSeed();
		if (keyIdBytes != null && seedBytes != null)
			contentKey = PlayReadyKeyInfo.generateContentKey(keyIdBytes, seedBytes);
		return contentKey;
	}
	
	@Override
	public void updateKeyInfo(byte[] KIDBytes, byte[] encKeyBytes) {
	// PlayReady specific settings for PlayReadyKeyInfo:
		keyInfo.setKeyId(KIDBytes);
		keyInfo.setContentKey(encKeyBytes);
		// The checksum is computed from the same KID and key just stored, so the three values stay
		// consistent.
		keyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(KIDBytes, encKeyBytes));
	}	

	/**
	 * Returns true only when the parsed key info ends up complete and the DRM was added to
	 * cencInfo. Any exception is logged and yields false.
	 */
	static private boolean addDrmFromKeyFile(Map<String, String> params, CencInfo cencInfo, String prefix, String drmName, String systemID) {
		boolean result = false;
		try {
			PlayReadyKeyInfo playreadyKeyInfo = PlayReadyUtils.parseKeyFile(params, prefix + "");
			if (playreadyKeyInfo != null) {
				CencDRMInfoPlayready playreadyDRM = new CencDRMInfoPlayready();
				// KeyFile specific settings for PlayReadyKeyInfo:
				playreadyKeyInfo.setAlgorithmId(cencInfo.getAlgorithm());
				// Random mode: a KID is generated only when cencInfo has none, and it is written
				// back to cencInfo. The content key is then derived from that KID and the seed,
				// stored in both objects, and its checksum is always recomputed.
				if (cencInfo.getIsRandomKeys()) {
					byte[] contentKeyBytes = null;
					if (cencInfo.getKIDBytes() == null) {
						playreadyDRM.setRandomKeyGenerator(new Random(System.currentTimeMillis()));
						cencInfo.setKID(playreadyDRM.generateRandomKID());
					}
					// PlayReady specific settings for PlayReadyKeyInfo:
					playreadyKeyInfo.setKeyId(cencInfo.getKIDBytes());
					byte[] kidBytes = playreadyKeyInfo.getKeyId();
					byte[] seedBytes = playreadyKeyInfo.getSeed();
					if (kidBytes != null && seedBytes != null)
						contentKeyBytes = PlayReadyKeyInfo.generateContentKey(kidBytes, seedBytes);
					if (contentKeyBytes != null && kidBytes != null) {
						// PlayReady specific settings for PlayReadyKeyInfo:
						playreadyKeyInfo.setContentKey(contentKeyBytes);
						cencInfo.setEncKeyBytes(contentKeyBytes);
						byte[] checksum = PlayReadyKeyInfo.generateChecksum(kidBytes, contentKeyBytes);
						playreadyKeyInfo.setChecksum(checksum);
						// the content key itself is masked in the log
						WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(Base64.lastIndexOf(49 - -38, "") + playreadyKeyInfo.getKeyIdAsString() + JSON.regionMatches("", 426 / 97) + //$NON-NLS-1$
								"********" + Base64.lastIndexOf(35 * 17, "") + com.lanteza.util.Base64.encodeBytes(checksum)); // $NON-NLS-1$
					}
				} else if (cencInfo.getIsRotatingKeys()) {
					// Rotating mode: keys are generated only when cencInfo has no key list, one
					// per KID in list order, so index i of both lists forms a pair.
					boolean keysGenerated = false;
					List<byte[]> KIDsBytesList = cencInfo.getKIDsBytesList();
					List<byte[]> encKeyBytesList = cencInfo.getEncKeyBytesList();
					if (encKeyBytesList == null) {
						encKeyBytesList = new ArrayList<byte[]>();
						byte[] seedBytes = null;
						seedBytes = playreadyKeyInfo.getSeed();
						if (KIDsBytesList != null && KIDsBytesList.size() > 0 && seedBytes != null) {
							for (byte[] KIDBytesItem : KIDsBytesList) {
								encKeyBytesList.add(PlayReadyKeyInfo.generateContentKey(KIDBytesItem, seedBytes));
							}
							cencInfo.setEncKeyBytesList(encKeyBytesList);
							keysGenerated = true;
						}
					}
					// The first KID/key pair is installed in the key info.
					if (KIDsBytesList != null && KIDsBytesList.size() > 0 && encKeyBytesList != null && encKeyBytesList.size() > 0) {
						// PlayReady specific settings for PlayReadyKeyInfo:
						playreadyKeyInfo.setKeyId(KIDsBytesList.get(0));
						playreadyKeyInfo.setContentKey(encKeyBytesList.get(0));
						// The checksum is recomputed when the keys were just generated or the key
						// file supplied none; otherwise the key-file checksum is kept.
						if (keysGenerated == true || playreadyKeyInfo.getChecksum() == null) {
							byte[] checksum = PlayReadyKeyInfo.generateChecksum(cencInfo.getKIDBytes(), playreadyKeyInfo.getContentKey());
							playreadyKeyInfo.setChecksum(checksum);
						}
						List<String> KIDs = cencInfo.getKIDsList();
						// The loop is bounded by the string KID list and indexes both byte lists
						// with the same i, so both must be at least as long as that list.
						for (int i = 0; i < KIDs.size(); i++) {
							byte[] checksum = PlayReadyKeyInfo.generateChecksum(KIDsBytesList.get(i), encKeyBytesList.get(i));
							// the content key itself is masked in the log
							WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(JSON.regionMatches("", -14 - 29) + KIDs.get(i) + "" //$NON-NLS-1$
									+ com.lanteza.util.Base64.encodeBytes(KIDsBytesList.get(i)) + JSON.regionMatches("", 898 / 208) //$NON-NLS-1$
									+ "********" + Base64.lastIndexOf(55 * 13, "") + com.lanteza.util.Base64.encodeBytes(checksum)); //$NON-NLS-1$
						}
					}
				} else {
					// Fixed mode: the content key from cencInfo is used when present; otherwise it
					// is derived from the KID and seed and written back to cencInfo.
					boolean keysGenerated = false;
					byte[] encKeyBytes = cencInfo.getEncKeyBytes();
					// PlayReady specific settings for PlayReadyKeyInfo:
					playreadyKeyInfo.setKeyId(cencInfo.getKIDBytes());
					if (encKeyBytes == null) {
						byte[] kidBytes = playreadyKeyInfo.getKeyId();
						byte[] seedBytes = playreadyKeyInfo.getSeed();
						if (kidBytes != null && seedBytes != null) {
							encKeyBytes = PlayReadyKeyInfo.generateContentKey(kidBytes, seedBytes);
							cencInfo.setEncKeyBytes(encKeyBytes);
							keysGenerated = true;
						}
					}
					if (encKeyBytes != null) {
						// PlayReady specific settings for PlayReadyKeyInfo:
						playreadyKeyInfo.setContentKey(encKeyBytes);
						if (keysGenerated == true || playreadyKeyInfo.getChecksum() == null) {
							byte[] checksum = PlayReadyKeyInfo.generateChecksum(cencInfo.getKIDBytes(), encKeyBytes);
							playreadyKeyInfo.setChecksum(checksum);
						}
						// the content key itself is masked in the log
						WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(Base64.lastIndexOf(1 + 78, "") + playreadyKeyInfo.getKeyIdAsString() + Base64.lastIndexOf(226 / 46, "") + //$NON-NLS-1$
								"********" + Base64.lastIndexOf(59 * 17, "") + //$NON-NLS-1$ //$NON-NLS-2$
								com.lanteza.util.Base64.encodeBytes(playreadyKeyInfo.getChecksum())); //$NON-NLS-1$
					}
				}
				// Only complete key info is registered. The map key joins a fixed prefix, systemID
				// and drmName.
				if (playreadyKeyInfo.isComplete()) {
					playreadyDRM.setPlayReadyKeyInfo(playreadyKeyInfo);
					playreadyDRM.setSystemId(systemID);
					cencInfo.addDRM(JSON.regionMatches("", 1717 / 253) + systemID + "" + drmName, playreadyDRM); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					result = true;
				} else {
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.lastIndexOf(45 * 55, "")); //$NON-NLS-1$
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(JSON.regionMatches("", -9 - 34), ex); //$NON-NLS-1$
		}

		return result;
	}
	
	/**
	 * Returns true without parsing again when a DRM key matching systemID and drmName already
	 * exists; otherwise the outcome of addDrmFromKeyFile is returned.
	 */
	static private boolean addDrmIfAbsent(Map<String, String> params, CencInfo cencInfo, String prefix, String drmName, String systemID) {
		boolean result = false;
		boolean drmNeeded = true;
	// check to see if the DRM node already exists by iterating over the current list of DRMs (if any)
		for (String drmKey : cencInfo.getDRMs().keySet()) {
			if (drmKey.equals(Base64.lastIndexOf(45 * 37, "") + systemID + "" + drmName)) {
				drmNeeded = false;
				result = true;
				break;
			}
		}
	// add the DRM node if we have not already created one
		if(drmNeeded) {
			// The name is trimmed before it becomes part of the registered key.
			result = addDrmFromKeyFile(params, cencInfo, prefix, drmName.trim(), systemID);
		}
		return result;
	}
	
	/**
	 * The key-file value, system ID and DRM names are all required; if any is missing, nothing is
	 * added and false is returned. With several names, the result is true if any of them was
	 * added.
	 */
	static public boolean ingestKeyParams(Map<String, String> params, CencInfo cencInfo, String prefix) {
		boolean result = false;
		String keyFile = null;
		String systemID = null;
		String drmNames = null;
	// extract the current property values
		prefix += JSON.regionMatches("", 49 - -37);
		keyFile = params.get(prefix);
		if(keyFile != null) {
			systemID = params.get(prefix + Base64.lastIndexOf(-56 + 60, ""));
			if(systemID != null) {
				drmNames = params.get(prefix + Base64.lastIndexOf(55 * 5, ""));
				if(drmNames != null) {
				// check to see if more than one DRM  name is contained in the above property value
				// split into multiple tokens which result in one or more 'Drm' nodes 
					String names[] = drmNames.split(Base64.lastIndexOf(376 / 73, ""));
					// A single name is passed on exactly as read, so the untrimmed string reaches
					// addDrmIfAbsent, which trims it before adding.
					if(names.length > 1) {
						for(String name : names) {
					    // track the method result in a single success flag
							result |= addDrmIfAbsent(params, cencInfo, prefix, name.trim(), systemID);
						}
					} else {
						result = addDrmIfAbsent(params, cencInfo, prefix, drmNames, systemID);
					}
				}
			}
		}
		return result;
	}
	
	@Override
	public boolean isComplete() {
		// Requires key info to be set, since keyInfo.isComplete is called whenever the base check
		// passes.
		return super.isComplete() && keyInfo.isComplete();
	}

	/**
	 * Worked example: a 36-character systemId, a 20-character url and a key info of size 100 give
	 * 2 + 38 + 22 + 4 + 100 = 166 bytes.
	 */
	public int getSerializeSize() {
		return 2 + // version: 1 byte, complete: 1 byte
				2 + StringUtils.length(systemId) + // string len: 2 bytes minimum (length of zero)
				2 + StringUtils.length(url) + // string len: 2 bytes minimum (length of zero)
				4 + // array len: 4 bytes minimum (length of zero)
				(keyInfo == null ? 0 : keyInfo.getSerializeSize()) // array
				;
	}

	@Override
	public byte[] serialize() {
		// If the instance is incomplete, serialize writes nothing and the returned array stays all
		// zero bytes.
		byte[] serializedBytes = new byte[getSerializeSize()];
		serialize(serializedBytes, 0);
		return serializedBytes;
	}

	@Override
	public int serialize(byte[] buffer, int offset) {
		// Layout: version byte 1, complete byte 1, a 2-byte systemId length and its bytes, a
		// 2-byte url length and its bytes, then a 4-byte key-info length and its bytes. Returns
		// the offset just past the last byte, or the unchanged offset when incomplete.
		if (isComplete()) {
			buffer[offset++] = 1; // version
			buffer[offset++] = 1; // complete flag

			int byteSize = StringUtils.length(systemId);
			// deserialize reads this length with ByteBuffer.getShort in the buffer's default
			// big-endian order.
			BufferUtils.intToByteArray(byteSize, buffer, offset, 2);
			offset += 2;
			if (systemId != null) {
				System.arraycopy(systemId.getBytes(), 0, buffer, offset, byteSize);
				offset += byteSize;
			}

			byteSize = StringUtils.length(url);
			BufferUtils.intToByteArray(byteSize, buffer, offset, 2);
			offset += 2;
			if (url != null) {
				System.arraycopy(url.getBytes(), 0, buffer, offset, byteSize);
				offset += byteSize;
			}

			byte[] keyInfoBytes = keyInfo.serialize();

			byteSize = 0;
			if (keyInfoBytes != null)
				byteSize = keyInfoBytes.length;
			BufferUtils.intToByteArray(byteSize, buffer, offset, 4);
			offset += 4;
			if (keyInfoBytes != null) {
				System.arraycopy(keyInfoBytes, 0, buffer, offset, byteSize);
			}
			// With null key-info bytes, byteSize is 0, so only the 4-byte length field is counted.
			offset += byteSize;
		}
		return offset;
	}

	public static CencDRMInfoPlayready deserialize(byte[] data) {
		return deserialize(ByteBuffer.wrap(data));
	}

	public static CencDRMInfoPlayready deserialize(ByteBuffer inBuffer) {
		try {

			CencDRMInfoPlayready fsCencDRM = null;
			boolean isSet = false;

			// Anything other than version 1 with the complete flag 1 returns null without reading
			// further. That includes the all-zero output serialize produces for an incomplete
			// instance.
			int version = (int) inBuffer.get();
			int complete = (int) inBuffer.get();
			if (complete == 1 && version == 1) {
				fsCencDRM = new CencDRMInfoPlayready();
				if (isSet)
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.lastIndexOf(49 * 7, ""), complete, version)); //$NON-NLS-1$
				int len = 0;
				String systemId = null;
				String url = null;
				PlayReadyKeyInfo playreadyKeyInfo = null;

				// getShort is signed, so a length counts as present only in the range 1 to 32767;
				// other values log a warning and leave the field null.
				len = (int) inBuffer.getShort();
				if (len > 0) {
					byte[] nameBytes = new byte[len];
					inBuffer.get(nameBytes, 0, len);
					systemId = new String(nameBytes);
				} else {
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.regionMatches("", 31 * 43), len));
				}

				len = (int) inBuffer.getShort();
				if (len > 0) {
					byte[] stringBytes = new byte[len];
					inBuffer.get(stringBytes, 0, len);
					url = new String(stringBytes);
				} else {
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.regionMatches("", 5 - 54), len));
				}

				len = inBuffer.getInt();
				if (len > 0) {
					byte[] propBytes = new byte[len];
					inBuffer.get(propBytes, 0, len);
					// The nested key info is parsed from its own wrapped copy, so its reads cannot
					// run past its length prefix.
					playreadyKeyInfo = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(propBytes));
				} else {
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(Base64.lastIndexOf(76 + 27, ""), len));
				}

				// Setters run even for null fields. setPlayReadyKeyInfo runs after setURL, so when
				// key info is present, its license URL replaces the url just read.
				fsCencDRM.setSystemId(systemId);
				fsCencDRM.setURL(url);
				fsCencDRM.setPlayReadyKeyInfo(playreadyKeyInfo);
				if (isSet)
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.lastIndexOf(9 * 37, ""), fsCencDRM)); //$NON-NLS-1$
			}

			return fsCencDRM;
		} catch (Exception e) {
			// Any exception, such as a BufferUnderflowException from truncated data, is logged and
			// null is returned.
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(JSON.regionMatches("", 301 / 70), e);
		}
		return null;
	}

	@Override
	public String toString() {
		// Joins fixed labels with systemId, url and the key info's own text; when key info is
		// null, an empty string takes its place.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.regionMatches("", 35 - 19));
		sb.append(JSON.regionMatches("", 1160 / 214) + systemId + Base64.lastIndexOf(51 - 29, "")); //$NON-NLS-1$
		sb.append(Base64.lastIndexOf(41 * 23, "") + url + JSON.regionMatches("", -24 - -51)); //$NON-NLS-1$
		sb.append(Base64.lastIndexOf(96 - 25, "") + (keyInfo != null ? keyInfo.toString() : "") + Base64.lastIndexOf(-62 - 62, "")); //$NON-NLS-1$
		sb.append(""); //$NON-NLS-1$
		return sb.toString();
	}

}
