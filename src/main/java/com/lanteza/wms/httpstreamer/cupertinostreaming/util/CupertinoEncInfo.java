/*
 * Holds the encryption settings for one stream and carries them between the packetizer, the
 * encryptor factory and storage. The settings are a method code, the key as a hex string and as
 * raw bytes, the key URL, key-format strings, an optional random IV, repeater bytes, PlayReady key
 * info and a lazily created property map. Static helpers map a method code to how it is announced:
 * in the playlist, through a key header or through a PlayReady header. Instances compare by value,
 * deep-clone, report whether they are complete through isValid, and serialize to a binary layout.
 * getSerializeSize sizes the buffer exactly before serialize fills it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

public class CupertinoEncInfo implements IDvrEncryptionInfo, IEncryptionInfoPlayReady
{
	public static final String KEYPARAMPREFIX = "";
	public static final String KEYPARAMPREFIX_PLAYREADY = "";

	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	public static final String APPLE_KEYFORMAT_IDENTITY = "";

	/**
	 * Key size for the AES methods; 128 bits gives ENCKEYBYTELENGTH = 16 bytes.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;

	/**
	 * Method codes held in encMethod. They are written as a two-byte field by serialize, and
	 * isValid and the static report helpers branch on them.
	 */
	public static final int METHOD_NONE = 0;
	public static final int METHOD_AES_128 = 1;
	public static final int METHOD_SAMPLE_AES = 2;

	/**
	 * The PlayReady codes evaluate to 100 and 101, apart from the AES codes 0 to 2.
	 */
	public static final int METHOD_ENVELOPE_PLAYREADY =400/4;
	public static final int METHOD_CHUNK_PLAYREADY =404/4;


	/**
	 * Starts as METHOD_NONE; the default constructor and setEncMethodIfNotSet rely on that
	 * starting value.
	 */
	private int encMethod = METHOD_NONE;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Setting this true through the full constructor or setEncIVRandom fills encIVBytes with a new
	 * random IV.
	 */
	private boolean encIVRandom = false;

	/**
	 * Hex text of the key. Only setEncKeyBytes derives it from encKeyBytes; the constructors and
	 * setEncKey store it as given, without checking it against the bytes.
	 */
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encIVBytes = null;
	/**
	 * Compared, hashed, cloned and printed, but neither getSerializeSize nor serialize includes
	 * it.
	 */
	private byte[] encRepeaterBytes = null;
	/**
	 * Takes part in equals, hashCode and clone but is not serialized.
	 */
	private boolean internal = false;

	/**
	 * Created on first getProperties call, deep-copied by clone, and left out of equals and
	 * hashCode.
	 */
	private WMSProperties properties = null;

	/**
	 * True for AES-128, SAMPLE-AES and chunk PlayReady; envelope PlayReady and NONE are not
	 * announced in the playlist.
	 */
	public static boolean isMethodReportedInPlaylist(int encMethod)
	{
		if(encMethod == METHOD_AES_128)
			return true;
		if(encMethod == METHOD_SAMPLE_AES)
			return true;
		if(encMethod == METHOD_CHUNK_PLAYREADY)
			return true;
		return false;
	}
	
	/**
	 * Only the two AES methods use a key header, so chunk PlayReady is in the playlist but uses
	 * the PlayReady header instead.
	 */
	public static boolean isMethodReportedWithKeyHeader(int encMethod)
	{
		if(encMethod == METHOD_AES_128)
			return true;
		if(encMethod == METHOD_SAMPLE_AES)
			return true;
		return false;
	}
	/**
	 * The header value itself comes from getEncPlayReadyHeader.
	 */
	public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
	{
		if(encMethod == METHOD_CHUNK_PLAYREADY)
			return true;
		return false;
	}

	/**
	 * A code outside the five cases keeps the default label assigned before the switch.
	 */
	public static String encMethodToString(int encMethod)
	{
		String encMethodStr = Base64.lastIndexOf(31 * 45, "");
		switch(encMethod)
		{
		case METHOD_NONE:
			encMethodStr = Base64.lastIndexOf(50 - 21, "");
			break;
		case METHOD_AES_128:
			encMethodStr = JSON.regionMatches("", -5 - -15);
			break;
		case METHOD_SAMPLE_AES:
			encMethodStr = JSON.regionMatches("", 94 + 91);
			break;
		case METHOD_ENVELOPE_PLAYREADY:
			encMethodStr = Base64.lastIndexOf(107 + 107, "");
			break;
		case METHOD_CHUNK_PLAYREADY:
			encMethodStr = Base64.lastIndexOf(39 * 9, "");
			break;
		}

		return encMethodStr;
	}
	
	/**
	 * Creates the map on first use, so the result is never null.
	 */
	public WMSProperties getProperties()
	{
		if(properties == null)
			properties = new WMSProperties();
		return properties;
	}
	
	public CupertinoEncInfo()
	{
		encKey = null;
		encUrl = null;
		encKeyBytes = null;
	}

	/**
	 * Implies METHOD_AES_128; the key string and bytes are stored as passed.
	 */
	public CupertinoEncInfo(String encKey,byte [] encKeyBytes,String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encMethod = METHOD_AES_128;
	}
	
	public CupertinoEncInfo(int encMethod,String encKey,byte [] encKeyBytes,String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	/**
	 * When encIVRandom is true the IV is generated here, after all fields are set.
	 */
	public CupertinoEncInfo(int encMethod,String encKey,byte [] encKeyBytes,String encUrl,String encKeyFormat,String encKeyFormatVersion,boolean encIVRandom)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encIVRandom = encIVRandom;
		
		if(this.encIVRandom)
			generateIV();
	}

	/**
	 * Draws 16 bytes, one AES block, from SecureRandom and replaces any existing IV array.
	 */
	private final void generateIV()
	{
		Random rand = new SecureRandom();
		encIVBytes = new byte[16];
		rand.nextBytes(encIVBytes);
	}

	/**
	 * Null-tolerant equality: two nulls are equal, one null is unequal, otherwise
	 * first.equals(second) decides.
	 */
	public static boolean equals(Object first, Object second)
	{
		if(first == null && second == null)
			return true;

		if(first != null && second != null)
			return first.equals(second);
		
		return false;
	}
	
	/**
	 * Byte arrays compare by content, so two infos with equal keys in different arrays are equal;
	 * properties are ignored.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj == null || !(obj instanceof CupertinoEncInfo))
			return false;

		CupertinoEncInfo target = (CupertinoEncInfo)obj;
		
		return (encMethod == target.encMethod &&
				internal == target.internal &&
				StringUtils.equals(this.encKey,target.encKey) &&
				StringUtils.equals(this.encUrl,target.encUrl) &&
				StringUtils.equals(this.encKeyFormat,target.encKeyFormat) &&
				StringUtils.equals(this.encKeyFormatVersion,target.encKeyFormatVersion) &&
				encIVRandom == target.encIVRandom &&
				Arrays.equals(this.encKeyBytes,target.encKeyBytes) &&
				Arrays.equals(this.encRepeaterBytes,target.encRepeaterBytes) &&
				Arrays.equals(this.encIVBytes,target.encIVBytes) &&
				PlayReadyKeyInfo.equals(this.playReadyKeyInfo,target.playReadyKeyInfo));
	}

	/**
	 * Uses the same fields as equals, folding each one in with multiplier 31. A default instance,
	 * with method 0, flags false and every reference null, hashes to 0.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 0;
		result = prime * result + encMethod;
		result = prime * result + (internal?1:0);
		result = prime * result + ((encKey == null) ? 0 : encKey.hashCode());
		result = prime * result + ((encUrl == null) ? 0 : encUrl.hashCode());
		result = prime * result + ((encKeyFormat == null) ? 0 : encKeyFormat.hashCode());
		result = prime * result + ((encKeyFormatVersion == null) ? 0 : encKeyFormatVersion.hashCode());
		result = prime * result + (encIVRandom?1:0);
		result = prime * result + ((encKeyBytes == null) ? 0 : Arrays.hashCode(encKeyBytes));
		result = prime * result + ((encRepeaterBytes == null) ? 0 : Arrays.hashCode(encRepeaterBytes));
		result = prime * result + ((encIVBytes == null) ? 0 : Arrays.hashCode(encIVBytes));
		result = prime * result + ((playReadyKeyInfo == null) ? 0 : playReadyKeyInfo.hashCode());
		return result;
	}

	/**
	 * Deep copy: all three byte arrays and the property map are duplicated, and the PlayReady info
	 * is cloned; strings are shared.
	 */
	@Override
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo newObj = new CupertinoEncInfo();
		newObj.encMethod = encMethod;
		newObj.encKeyFormat = encKeyFormat;
		newObj.encKeyFormatVersion = encKeyFormatVersion;
		newObj.encIVRandom = encIVRandom;
		newObj.encKey = encKey;
		newObj.encUrl = encUrl;
		newObj.internal = internal;
		
		try
		{
			// If cloning the PlayReady info throws, the copy has none, so its isValid is false for
			// both PlayReady methods.
			newObj.playReadyKeyInfo = playReadyKeyInfo != null ? (PlayReadyKeyInfo)playReadyKeyInfo.clone():null;
		}
		catch(Exception e)
		{
			newObj.playReadyKeyInfo = null;
		}

		if(encKeyBytes != null)
		{
			newObj.encKeyBytes = new byte [encKeyBytes.length]; 
			System.arraycopy(encKeyBytes, 0, newObj.encKeyBytes, 0, newObj.encKeyBytes.length);
		}

		if(encRepeaterBytes != null)
		{
			newObj.encRepeaterBytes = new byte [encRepeaterBytes.length]; 
			System.arraycopy(encRepeaterBytes, 0, newObj.encRepeaterBytes, 0, newObj.encRepeaterBytes.length);
		}
		
		if(encIVBytes != null)
		{
			newObj.encIVBytes= new byte [encIVBytes.length]; 
			System.arraycopy(encIVBytes, 0, newObj.encIVBytes, 0, newObj.encIVBytes.length);
		}
		
		
		if(properties != null)
		{
			newObj.properties = new WMSProperties();
			newObj.properties.putAll(properties);
		}
		
		return newObj;
	}

	/**
	 * PlayReady methods need complete key info. Every other code, METHOD_NONE included, is valid
	 * once key bytes and URL are both set.
	 */
	public boolean isValid()
	{
		if(encMethod == METHOD_ENVELOPE_PLAYREADY || encMethod == METHOD_CHUNK_PLAYREADY)
		{
			if(playReadyKeyInfo != null)
				return playReadyKeyInfo.isComplete();
			return false;
		}
		return (encKeyBytes != null && encUrl != null);
	}

	/**
	 * Uses the same key-bytes-and-URL test as isValid, and upgrades only from NONE, so an
	 * explicitly chosen method is never overwritten.
	 */
	public void setEncMethodIfNotSet()
	{
		if(encMethod == METHOD_NONE && encKeyBytes != null && encUrl != null)
			encMethod = METHOD_AES_128;
	}

	public String getEncKey() {
		return encKey;
	}

	public void setEncKey(String encKey) {
		this.encKey = encKey;
	}

	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}

	/**
	 * For chunk PlayReady with no raw key, falls back to the PlayReady content key; other methods
	 * return encKeyBytes as stored, possibly null.
	 */
	@Override
	public byte[] getEncKeyBytes() {
		byte [] keyByteData = encKeyBytes;
		if(keyByteData == null && encMethod == METHOD_CHUNK_PLAYREADY)
		{
			if(playReadyKeyInfo != null)
				keyByteData = playReadyKeyInfo.getContentKey();
		}
		
		return keyByteData;
	}

	/**
	 * Keeps encKey in step with the bytes: two key bytes give a four-character hex string, and
	 * null clears both.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes) {
		this.encKeyBytes = encKeyBytes;
		if(encKeyBytes != null)
			encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			encKey = null;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	public int getEncMethod() {
		return encMethod;
	}

	public void setEncMethod(int encMethod) {
		this.encMethod = encMethod;
	}

	public String getEncKeyFormat() {
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat) {
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion() {
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion) {
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public byte[] getEncIVBytes() {
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes) {
		this.encIVBytes = encIVBytes;
	}
	

	@Override
	public PlayReadyKeyInfo getPlayReadyKeyInfo() {
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo) {
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	/**
	 * Returns 1 regardless of encMethod.
	 */
	public int getEncryptionType()
	{
		return 1;
	}
	
	/**
	 * The constant 20 counts the fixed fields: two version bytes, two for the IV flag, two for the
	 * method and seven two-byte length prefixes. For example, a 32-char key string, a 20-char URL,
	 * 16 key bytes and 16 IV bytes with no formats or PlayReady give 104. The PlayReady term must
	 * equal the length of its serialize output, or the buffer will not fit it.
	 */
	public int getSerializeSize()
	{
		return 20 + StringUtils.length(encKey) + StringUtils.length(encUrl) + ArrayUtils.length(encKeyBytes) + StringUtils.length(encKeyFormat)+ StringUtils.length(encKeyFormatVersion)+ ArrayUtils.length(encIVBytes)+(playReadyKeyInfo == null?0:playReadyKeyInfo.getSerializeSize());
	}


	/**
	 * Allocates exactly getSerializeSize bytes and writes from offset 0.
	 */
	public byte[] serialize()
	{
		byte [] serializedData = new byte[getSerializeSize()];
		serialize(serializedData, 0);
		return serializedData;
	}

	/**
	 * Writes the layout below starting at offset and returns the offset just past the last byte
	 * written. The caller's buffer needs getSerializeSize bytes free from offset, and each length
	 * must fit in its two-byte prefix.
	 */
	public int serialize(byte [] serializedBuf,int offset)
	{
		//encryption info object format
		//0 1 byte
		//			major version
		//1 1 byte
		//			minor version
		//2-3 2 bytes
		//			encIVRandom
		//4-5 2 bytes
		//			length of encKey
		//6-? ? bytes
		//			encKey
		//		2 bytes
		//			length of encUrl
		//		? bytes
		//			encUrl
		//		2 bytes
		//			length of encKeyBytes
		//		? bytes
		//			encKeyBytes
		//		2 bytes
		//			encMethod
		//		2 bytes
		//			length of encKeyFormat
		//		? bytes
		//			encKeyFormat
		//		2 bytes
		//			length of encKeyFormatVersion
		//		? bytes
		//			encKeyFormatVersion
		//		2 bytes
		//			length of encIVBytes
		//		? bytes
		//			encIVBytes
		//		2 bytes
		//			length of serialized playReadyKeyInfo bytes
		//		? bytes
		//			serialized playReadyKeyInfo
		
		
		//header info
		serializedBuf[offset++] = 0x02;	//major version
		serializedBuf[offset++] = 0x01;	//minor version
		
		// Only the flag is stored here; the IV bytes themselves follow later, so a reader gets the
		// same IV instead of drawing a new one.
		BufferUtils.intToByteArray((encIVRandom?1:0), serializedBuf, offset, 2);
		offset += 2;

		int byteLength = 0;
		
		byteLength = StringUtils.length(encKey);
		BufferUtils.intToByteArray(byteLength, serializedBuf, offset, 2);
		offset += 2;
		if(encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, serializedBuf, offset, byteLength);
			offset += byteLength;
		}
		
		byteLength = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(byteLength, serializedBuf, offset, 2);
		offset += 2;
		if(encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, serializedBuf, offset, byteLength);
			offset += byteLength;
		}
		
		byteLength = ArrayUtils.length(this.encKeyBytes);
		BufferUtils.intToByteArray(byteLength, serializedBuf, offset, 2);
		offset += 2;
		if(this.encKeyBytes != null)
		{
			System.arraycopy(this.encKeyBytes, 0, serializedBuf, offset, byteLength);
			offset += byteLength;
		}

		// Unlike the other fields, the method code has no length prefix; it sits between the key
		// bytes and the key format.
		BufferUtils.intToByteArray(encMethod, serializedBuf, offset, 2);
		offset += 2;
		
		byteLength = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(byteLength, serializedBuf, offset, 2);
		offset += 2;
		if(encKeyFormat != null)
		{
			System.arraycopy(encKeyFormat.getBytes(), 0, serializedBuf, offset, byteLength);
			offset += byteLength;
		}

		byteLength = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(byteLength, serializedBuf, offset, 2);
		offset += 2;
		if(encKeyFormatVersion != null)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(), 0, serializedBuf, offset, byteLength);
			offset += byteLength;
		}

		byteLength = ArrayUtils.length(this.encIVBytes);
		BufferUtils.intToByteArray(byteLength, serializedBuf, offset, 2);
		offset += 2;
		if(this.encIVBytes != null)
		{
			System.arraycopy(this.encIVBytes, 0, serializedBuf, offset, byteLength);
			offset += byteLength;
		}
		
		// The PlayReady part is serialized on the spot and length-prefixed; an absent info writes
		// a zero length and no bytes.
		byte [] playReadyKeyInfoBytes=null;
		if(playReadyKeyInfo != null)
			playReadyKeyInfoBytes = playReadyKeyInfo.serialize();
		
		byteLength = playReadyKeyInfoBytes == null?0:playReadyKeyInfoBytes.length;
		BufferUtils.intToByteArray(byteLength, serializedBuf, offset, 2);
		offset += 2;
		if(playReadyKeyInfoBytes != null)
		{
			System.arraycopy(playReadyKeyInfoBytes, 0, serializedBuf, offset, byteLength);
			offset += byteLength;
		}
		
		
		return offset;
	}

	public boolean isEncIVRandom()
	{
		return encIVRandom;
	}

	/**
	 * Each call with true draws a fresh IV, replacing the old one; false leaves any existing IV
	 * bytes in place.
	 */
	public void setEncIVRandom(boolean encIVRandom)
	{
		this.encIVRandom = encIVRandom;
		if(this.encIVRandom)
			generateIV();
	}
	
	/**
	 * Returns null when there is no PlayReady info or it has no protection header bytes; otherwise
	 * the header bytes Base64-encoded with option 8.
	 */
	public String getEncPlayReadyHeader()
	{
		String xmlHeader = null;
		if(playReadyKeyInfo != null)
		{
			byte [] xmlHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
			if(xmlHeaderBytes != null)
				xmlHeader = Base64.encodeBytes(xmlHeaderBytes, 8);
		}
		
		return xmlHeader;
	}

	/**
	 * Substitutes fixed placeholder text for each null field; internal and properties are not
	 * shown.
	 */
	@Override
	public String toString()
	{
		String logStr = String.format(JSON.regionMatches("", 76 + 85), 
				encMethod,
				encMethodToString(encMethod),
				(encKey == null?Base64.lastIndexOf(9 * 11, ""):encKey),
				(encKeyBytes == null?Base64.lastIndexOf(323 / 76, ""):BufferUtils.encodeHexString(encKeyBytes)),
				(encUrl == null?JSON.regionMatches("", 110 + 20):encUrl),
				(encRepeaterBytes == null?Base64.lastIndexOf(11 * 9, ""):BufferUtils.encodeHexString(encRepeaterBytes)),
				(encKeyFormat == null?Base64.lastIndexOf(38 + 87, ""):encKeyFormat),
				(encKeyFormatVersion == null?Base64.lastIndexOf(379 / 61, ""):encKeyFormatVersion),
				encIVRandom,
				(encIVBytes ==null?Base64.lastIndexOf(547 / 160, ""):BufferUtils.encodeHexString(encIVBytes)),
				(playReadyKeyInfo == null?JSON.regionMatches("", 78 + 82):playReadyKeyInfo)
				);
				
		return logStr;
	}
}
