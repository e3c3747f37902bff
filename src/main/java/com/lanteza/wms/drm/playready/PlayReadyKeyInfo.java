/*
 * Holds the key material and header settings for one encrypted stream, and builds the binary
 * structures that carry them. Key data is derived in two steps. A key ID and a seed yield the
 * 16-byte content key, then the key ID and the content key yield an 8-byte checksum, so the
 * checksum must be made after the key. getWRMHeaderStr renders the settings as text,
 * getProtectionHeaderBytes wraps that text in a length-prefixed record, and
 * getProtectionEnvelopeBytes wraps the record again together with a URL. serialize and deserialize
 * move the core key fields to and from a compact binary form, and the custom attribute map is
 * guarded by locking on the map itself.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * As an IDvrEncryptionInfo it reports type 2 and writes itself through serialize; the static
 * deserialize reads the same layout back.
 */
public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{

    public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
    
    public static final String WRMHEADER_XMLNS = "";
    public static final String WRMHEADER_VERSION_4000 = "";
    public static final String WRMHEADER_VERSION_4100 = "";
    
    /**
     * Algorithm codes kept in algorithmId; ALGORITHMID_NONE makes isComplete false, and
     * getWRMHeaderStr turns the code into text through PlayReadyUtils.algorithmIdToString.
     */
    public static final int ALGORITHMID_NONE = 0;
    public static final int ALGORITHMID_CTR = 1;
    public static final int ALGORITHMID_CBC = 2;
    
    public static final int EMPTYLICENSELEN = 10240;

	/**
	 * Object type codes for getProtectionHeaderBytes; only WRMHEADER and LICENSE can produce
	 * bytes, and any other code leaves the result null.
	 */
	public static final int PLAYREADYOBJECT_WRMHEADER = 1;
    public static final int PLAYREADYOBJECT_RESERVED = 2;
    public static final int PLAYREADYOBJECT_LICENSE = 3;

	private int algorithmId = ALGORITHMID_CTR; // default is AES-CTR
	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	private String licenseURL = null;
	/**
	 * IV length in bytes; it travels through equals, hashCode, serialize and deserialize but not
	 * into the header builders.
	 */
	private int ivLen = 16;
	
	/**
	 * Extra attributes written into the non-SL header text; every accessor below locks on this
	 * map, and getWRMCustomAttributes hands out a copy.
	 */
	private Map<String,String> wrmCustomAttributes = new HashMap<String,String>();
	private String wrmCustomAttributeXMLNS = "";

	private String wrmHeaderXMLNS = Base64.lastIndexOf(21 * 49, "");
	/**
	 * Both header defaults come from helper lookups; calling getWRMHeaderStr with isSL set
	 * overwrites wrmHeaderVersion.
	 */
	private String wrmHeaderVersion = JSON.regionMatches("", 124 + 51);
	private String wrmDsid = null;
		
	private boolean enabled = false;
	
	/**
	 * Derivation sizes: the content key is 16 bytes and at most the first 30 seed bytes take part
	 * in it.
	 */
	public static final int CONTENT_KEY_SIZE = 16;
	public static final int SEED_TRUNC_SIZE = 30;
	
	/**
	 * Null-safe equality: two nulls are equal, exactly one null is not, otherwise the first
	 * object's equals decides.
	 */
	public static boolean equals(Object obj1,Object obj2)
	{
		if(obj1 == null && obj2 == null)
			return true;
		if(obj1 == null || obj2 == null)
			return false;
		return obj1.equals(obj2);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality covers the algorithm, IV length, URL, header strings, DSID and the four byte
		// arrays by content; the custom attribute map and enabled take no part.
		if(obj == null || !(obj instanceof PlayReadyKeyInfo))
			return false;
		PlayReadyKeyInfo ski = (PlayReadyKeyInfo)obj;
		return algorithmId == ski.algorithmId &&
			ivLen == ski.ivLen &&
			StringUtils.equals(licenseURL,ski.licenseURL) &&
			StringUtils.equals(wrmCustomAttributeXMLNS, ski.wrmCustomAttributeXMLNS) &&
			StringUtils.equals(wrmHeaderXMLNS, ski.wrmHeaderXMLNS) &&
			StringUtils.equals(wrmHeaderVersion, ski.wrmHeaderVersion) &&
			StringUtils.equals(wrmDsid, ski.wrmDsid) &&
			Arrays.equals(keyId, ski.keyId) &&
			Arrays.equals(seed, ski.seed) &&
			Arrays.equals(contentKey,ski.contentKey) &&
			Arrays.equals(checksum, ski.checksum);
	}

	@Override
	public int hashCode()
	{
		// Fields are folded in with the usual multiplier 31, null counting as 0, in the same order
		// that equals lists them.
		int hashCode=0;
		hashCode = 31*hashCode + algorithmId;
		hashCode = 31*hashCode + ivLen;
		hashCode = 31*hashCode + (licenseURL == null ? 0 : licenseURL.hashCode());
		hashCode = 31*hashCode + (wrmCustomAttributeXMLNS == null ? 0 : wrmCustomAttributeXMLNS.hashCode());
		hashCode = 31*hashCode + (wrmHeaderXMLNS == null ? 0 : wrmHeaderXMLNS.hashCode());
		hashCode = 31*hashCode + (wrmHeaderVersion == null ? 0 : wrmHeaderVersion.hashCode());
		hashCode = 31*hashCode + (wrmDsid == null ? 0 : wrmDsid.hashCode());
		hashCode = 31*hashCode + (keyId == null ? 0 : keyId.hashCode());
		hashCode = 31*hashCode + (seed == null ? 0 : seed.hashCode());
		hashCode = 31*hashCode + (contentKey == null ? 0 : contentKey.hashCode());
		hashCode = 31*hashCode + (checksum == null ? 0 : checksum.hashCode());
		return hashCode;
	}

	@Override
	public String toString()
	{
		// Builds a one-line description; the content key and checksum each appear twice, once as
		// hex and once as Base64, and a null array is replaced by placeholder text instead of
		// failing.
		StringBuffer out = new StringBuffer();
		out.append(JSON.regionMatches("", -42 - -50));
		out.append(Base64.lastIndexOf(643 / 104, "") + getKeyIdAsString()+Base64.lastIndexOf(-31 - -49, ""));
		out.append(JSON.regionMatches("", 35 + 38)+(contentKey==null ? Base64.lastIndexOf(35 - -24, "") : BufferUtils.encodeHexString(contentKey) )+Base64.lastIndexOf(1126 / 203, ""));
		out.append(Base64.lastIndexOf(22 - 56, "")+(contentKey==null ? JSON.regionMatches("", 36 - -21) : Base64.encodeBytes(contentKey)) +Base64.lastIndexOf(427 / 126, ""));
		out.append(JSON.regionMatches("", 826 / 130)+(checksum==null ? JSON.regionMatches("", 1118 / 163) : BufferUtils.encodeHexString(checksum) )+JSON.regionMatches("", 127 - 82));
		out.append(Base64.lastIndexOf(600 / 86, "")+(checksum==null ? Base64.lastIndexOf(-65 - -46, "") : Base64.encodeBytes(checksum) )+Base64.lastIndexOf(682 / 104, ""));
		out.append(Base64.lastIndexOf(7 * 49, "")+licenseURL+Base64.lastIndexOf(29 * 5, ""));
		out.append(Base64.lastIndexOf(-22 + 97, "")+algorithmId+JSON.regionMatches("", -51 - -14));
		out.append(JSON.regionMatches("", 7 * 41)+(seed==null ? Base64.lastIndexOf(427 / 72, "") : BufferUtils.encodeHexString(seed) )+"");
		out.append("");
		return out.toString();
	}

	/**
	 * The seed is not required: the object counts as complete once the content key, key ID,
	 * checksum and URL exist and an algorithm other than NONE is chosen.
	 */
	public boolean isComplete()
	{
		return contentKey!=null && keyId!=null && algorithmId!=ALGORITHMID_NONE && checksum!=null && licenseURL!=null;
	}
	
	
	/**
	 * With either input missing this returns without touching contentKey, so a content key set
	 * directly survives.
	 */
	public void generateContentKey()
	{
		if(keyId==null || seed==null)
			return;
		
        contentKey = generateContentKey(keyId, seed);
	}

	public static byte[] generateContentKey(byte[] keyId, byte[] seed)
	{
		if(keyId==null || seed==null)
			return null;
		
        // The hashes use the swapped key ID byte order, the same order getWRMHeaderStr writes, so
        // the derived key depends on that exact layout.
        byte[] keyIDSwapped = getKeyIdSwapped(keyId);
        // truncate seed to SEED_TRUNC_SIZE bytes
        byte [] truncatedSeed = new byte[SEED_TRUNC_SIZE];
   	 	// A seed shorter than 30 bytes is padded with the new array's zero bytes; a longer one has
   	 	// its tail dropped.
   	 	System.arraycopy(seed,0,truncatedSeed,0,Math.min(truncatedSeed.length,seed.length));
   	 	
   	 	byte[] generatedContentKey = new byte[CONTENT_KEY_SIZE];
   	 	
        try
        {
        	 // The same digest instance is reset and reused for three hashes over growing inputs:
        	 // seed+ID, seed+ID+seed, and seed+ID+seed+ID.
        	 MessageDigest digest = MessageDigest.getInstance(Base64.lastIndexOf(3 * 59, ""));
        	 digest.reset();
        	
        	 digest.update(truncatedSeed);
        	 digest.update(keyIDSwapped);
        	 byte [] hashDigest1 = digest.digest();
        	
        	 digest.reset();
        	 digest.update(truncatedSeed);
        	 digest.update(keyIDSwapped);
        	 digest.update(truncatedSeed);
        	 byte [] hashDigest2 = digest.digest();
        	 
        	 digest.reset();
        	 digest.update(truncatedSeed);
        	 digest.update(keyIDSwapped);
        	 digest.update(truncatedSeed);
        	 digest.update(keyIDSwapped);
        	 byte [] hashDigest3 = digest.digest();

        	 // Each key byte XORs byte i and byte i+16 of all three digests, so each digest must
        	 // be at least 32 bytes long; for i = 0 that combines bytes 0 and 16 of each hash, six
        	 // bytes in all.
        	 for (int i =0; i < CONTENT_KEY_SIZE; i++)
        		 generatedContentKey[i] = (byte)(hashDigest1[i] ^ hashDigest1[i+CONTENT_KEY_SIZE] ^
                     							 hashDigest2[i] ^ hashDigest2[i+CONTENT_KEY_SIZE] ^
                     							 hashDigest3[i] ^ hashDigest3[i+CONTENT_KEY_SIZE]);
        }
        catch(Exception e)
        {
        	// Failures are only logged; once both inputs exist the 16-byte array is returned
        	// whatever happened in the try block, never null.
        	WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.regionMatches("", -45 - -10),e);
        }
        
        return generatedContentKey;
	}

	public void generateChecksum()
	{
		// Only both fields missing skips the call; if just one is set, the static method returns
		// null and checksum is cleared.
		if(contentKey==null && keyId==null)
			return;

		checksum = generateChecksum(keyId, contentKey);
	}
	
	public static byte[] generateChecksum(byte[] keyId, byte[] contentKey)
	{
		if(contentKey==null || keyId==null)
			return null;
		
        byte[] result = null;

        // Provider setup runs before the cipher lookup, which asks for a specific provider by
        // name.
        PlayReadyEncryptor.initProvider();
        
        Cipher aesCipher;
		try
        {
			aesCipher = Cipher.getInstance(Base64.lastIndexOf(53 - 28, ""),"");
	        if (aesCipher != null)
	        {
	            // The content key serves as the cipher key, so its length must be one the cipher
	            // accepts, such as the 16 bytes generateContentKey makes.
	            SecretKeySpec secret_key = new SecretKeySpec(contentKey,Base64.lastIndexOf(7 * 27, ""));
	
	        	byte[] keyIDSwapped = getKeyIdSwapped(keyId);

	            aesCipher.init(Cipher.ENCRYPT_MODE, secret_key);
	            // The checksum is the first 8 bytes of the swapped key ID encrypted under the
	            // content key; output shorter than 8 bytes, or any exception, leaves the result
	            // null.
	            byte[] cipherText = aesCipher.doFinal(keyIDSwapped);
	            if (cipherText != null && cipherText.length >= 8)
	            {
	                result = new byte[8];
	                System.arraycopy(cipherText, 0, result, 0, result.length);
	            }
	        }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.regionMatches("", 1089 / 178),e);
        }
        
        return result;
	}

	public static String getKeyIdAsString(byte[] kid)
	{
 	    // Works on any key ID array, and null gives an empty string. A 16-byte ID gives 32
 	    // upper-case hex digits, which are cut into groups of 8, 4, 4, 4 and 12 and rejoined; any
 	    // other length is returned as plain hex.
 	    String keyId =  kid==null ? "" : BufferUtils.encodeHexString(kid).toUpperCase();
 	
        if (keyId.length() == 32) 
        {
       	 keyId = keyId.substring( 0, 8 ) + "" +
       	 		 keyId.substring(  8, 12 ) + "" +
       	 		 keyId.substring( 12, 16 ) + "" +
       	 		 keyId.substring( 16, 20 ) + "" +
       	 		 keyId.substring( 20 );
        }
        
        return keyId;
	}

	public String getKeyIdAsString()
	{
       // Same formatting as the static version, applied to this object's key ID.
       String keyId =  this.keyId==null ? "" : BufferUtils.encodeHexString(this.keyId).toUpperCase();

       if (keyId.length() == 32) 
       {
      	 keyId = keyId.substring( 0, 8 ) + "" +
      	 		 keyId.substring(  8, 12 ) + "" +
      	 		 keyId.substring( 12, 16 ) + "" +
      	 		 keyId.substring( 16, 20 ) + "" +
      	 		 keyId.substring( 20 );
       }
       
       return keyId;
	}
	
	public byte[] getKeyId()
	{
		return keyId;
	}

    /**
     * Always returns a new array, so the caller's key ID is not changed. For 16 bytes the first
     * four are reversed and the next two pairs swapped, turning 00 01 02 03 04 05 06 07 into 03 02
     * 01 00 05 04 07 06, the field order of a little-endian GUID. Other lengths are copied
     * unchanged, and null gives null.
     */
    public static byte[] getKeyIdSwapped(byte[] keyId)
    {
        byte[] keyIDSwapped = null;
        if(keyId!=null)
        {
       	 keyIDSwapped = new byte [keyId.length];
       	 System.arraycopy(keyId,0,keyIDSwapped,0,keyId.length);
       	 if (keyId.length == 16)
       	 { 
       		 keyIDSwapped[0] = keyId[3];
       		 keyIDSwapped[1] = keyId[2];
       		 keyIDSwapped[2] = keyId[1];
       		 keyIDSwapped[3] = keyId[0];
       		 
       		 keyIDSwapped[4] = keyId[5];
       		 keyIDSwapped[5] = keyId[4];
       		 
       		 keyIDSwapped[6] = keyId[7];
       		 keyIDSwapped[7] = keyId[6];
       	 }
        }
        
        return keyIDSwapped;
    }
    
    /**
     * Instance form of the static swap above, working on this object's key ID.
     */
    public byte[] getKeyIdSwapped()
    {
        byte[] keyIDSwapped = null;
        if(keyId!=null)
        {
       	 keyIDSwapped = new byte [keyId.length];
       	 System.arraycopy(keyId,0,keyIDSwapped,0,keyId.length);
       	 if (keyId.length == 16)
       	 { 
       		 keyIDSwapped[0] = keyId[3];
       		 keyIDSwapped[1] = keyId[2];
       		 keyIDSwapped[2] = keyId[1];
       		 keyIDSwapped[3] = keyId[0];
       		 
       		 keyIDSwapped[4] = keyId[5];
       		 keyIDSwapped[5] = keyId[4];
       		 
       		 keyIDSwapped[6] = keyId[7];
       		 keyIDSwapped[7] = keyId[6];
       	 }
        }
        
        return keyIDSwapped;
    }

	/**
	 * Stores the caller's array itself, so later changes to it show through; contentKey and
	 * checksum are not recomputed.
	 */
	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}
	
	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}
	
	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	/**
	 * Two shapes. With isSL the text uses only the namespace and a version that this call writes
	 * into wrmHeaderVersion, which later non-SL calls then reuse. Otherwise it carries key length,
	 * algorithm, key ID, URL, optional DSID, custom attributes and checksum.
	 */
	public String getWRMHeaderStr(boolean isSL)
	{
		String wrmHeaderStr = "";
		if(isSL)
		{
			wrmHeaderVersion = Base64.lastIndexOf(377 / 93, "");
			wrmHeaderStr = Base64.lastIndexOf(126 - 18, "")+wrmHeaderXMLNS+JSON.regionMatches("", 17 * 17)+wrmHeaderVersion+Base64.lastIndexOf(121 + 97, "");
		}
		else
		{
			String tmpchecksum = (checksum==null ? "" : Base64.encodeBytes(checksum) );
			
			String tmpLicenseURL = (licenseURL==null ? "" : licenseURL);

			// Without a key ID the key length still reads 16 and the key ID text is empty.
			int tmpKeyLen = (keyId==null ? 16 : keyId.length);
			String tmpKeyId = "";
			if(keyId!=null)
				tmpKeyId = Base64.encodeBytes(getKeyIdSwapped());

			String tmpWRMCustomAttribs = "";
			if(wrmCustomAttributes.size()>0)
			{
				tmpWRMCustomAttribs = JSON.regionMatches("", 201 / 43)+wrmCustomAttributeXMLNS+JSON.regionMatches("", 818 / 124);
				
				// Attributes come out in HashMap iteration order, which is not tied to the order
				// they were added.
				Iterator<String> iter = wrmCustomAttributes.keySet().iterator();
		    	while(iter.hasNext())
		    	{
		    		String key = iter.next();
		    		String value = wrmCustomAttributes.get(key);
		    		tmpWRMCustomAttribs += ""+key+""+value+Base64.lastIndexOf(123 + 19, "")+key+"";
		    	}
		    	
		    	tmpWRMCustomAttribs += JSON.regionMatches("", -27 - 32);
			}

			String tmpWRMDSID = "";
			// DSID text is added only when one is set.
			if(wrmDsid!=null)
				tmpWRMDSID = JSON.regionMatches("", 7 * 23)+wrmDsid+JSON.regionMatches("", 61 * 59);

			wrmHeaderStr =  JSON.regionMatches("", 289 / 60) +
							 wrmHeaderXMLNS+
							 JSON.regionMatches("", 91 - 30)+
							 wrmHeaderVersion+JSON.regionMatches("", -23 - 59)+
							 tmpKeyLen+JSON.regionMatches("", 74 - 25)+
							 PlayReadyUtils.algorithmIdToString(algorithmId)+Base64.lastIndexOf(53 * 15, "")+
							 tmpKeyId+Base64.lastIndexOf(53 * 5, "")+
							 tmpLicenseURL+JSON.regionMatches("", 251 / 74)+
							 tmpWRMDSID+
							 tmpWRMCustomAttribs+
							 Base64.lastIndexOf(8 + 60, "")+
							 tmpchecksum+
							 Base64.lastIndexOf(53 * 29, "");
		}
		
		return wrmHeaderStr;
	}
	
	public byte[] getELSHeader()
	{
		return null;
	}
	
	/**
	 * These overloads default isSL to false and envelopeData to null.
	 */
	public byte[] getProtectionEnvelopeBytes(String url)
    {
		return getProtectionEnvelopeBytes(false,url,null);
    }
	
	public byte[] getProtectionEnvelopeBytes(boolean isSL, String url)
    {
		return getProtectionEnvelopeBytes(isSL,url,null);
    }
    
	public byte[] getProtectionEnvelopeBytes(String url,byte[] envelopeData)
    {
		return getProtectionEnvelopeBytes(false,url,envelopeData);
    }
	
	public byte[] getProtectionEnvelopeBytes(boolean isSL, String url, byte[] envelopeData)
    {
    	// The 50 fixed bytes are 4 of signature, 4 and 4 of size, 2 + 2 + 4 of counts, the 24-byte
    	// area, 2 of URL length and 4 of header length.
    	final int headerSize = 50;
    	byte[] result = null;
    	try
		{
    		// The header is requested with l = 40, so it carries the 4-byte trailer and 40 more
    		// bytes; a null header or a null url throws into the catch below and the method
    		// returns null.
    		byte[] protectionHeaderBytes = getProtectionHeaderBytes(isSL, 40);

			byte[] urlBytes = url.getBytes(JSON.regionMatches("", 89 + 17));
            // The first two bytes of the encoded URL are skipped, so urlLen is two less than the
            // encoded length; a 62-byte encoding gives urlLen 60 and an array of 110 bytes plus
            // the header length.
            int urlLen = urlBytes.length-2;

            result = new byte[headerSize+urlLen+protectionHeaderBytes.length];
            int offset = 0;
            result[offset++] = 0x50; //P
            result[offset++] = 0x52; //R
            result[offset++] = 0x45; //E
            result[offset++] = 0x7;
            
            // Both size fields hold the whole array length, which already includes the URL and the
            // header.
            BufferUtils.intToByteArray(result.length, result, offset, 4, true); //Size of Envelope (Including this length)
            offset+=4;
            BufferUtils.intToByteArray(result.length, result, offset, 4, true); //Size of Envelope
            offset+=4;
            BufferUtils.intToByteArray(0x0002, result, offset, 2, true);
            offset+=2;
            BufferUtils.intToByteArray(0x0001, result, offset, 2, true);        //GUID Count        
            offset+=2;
            
            BufferUtils.intToByteArray(0x00000002, result, offset, 4, true);
            offset+=4;

            //GUIDs...
            if(envelopeData!=null)
            {
	            // envelopeData is written in reverse byte order from offset 20; the offset then
	            // moves the fixed 24 bytes whatever the data's length.
	            for(int i=0; i<envelopeData.length; i++)
	            	result[offset+i] = envelopeData[envelopeData.length-i-1];
            }
            offset+=1+1+2+8+8+4;	            
            
            BufferUtils.intToByteArray(urlLen, result, offset, 2, true); //URL Length
            offset+=2;
            
        	BufferUtils.intToByteArray(protectionHeaderBytes.length, result, offset, 4, true); //Header Length
            offset+=4;
            
            //URL bytes after the first two, with each byte pair swapped
            for(int i=0; i<(urlLen/2); i++)
            {
            	// Each pair of bytes is swapped, reversing the byte order of every two-byte unit;
            	// the urlLen/2 loop would leave out a final odd byte.
            	result[offset+(i<<1)+0] = urlBytes[2+((i<<1)+1)];
            	result[offset+(i<<1)+1] = urlBytes[2+((i<<1)+0)];
            }
            offset+=urlLen;
            // The header record goes last, after 50 + urlLen bytes.
            System.arraycopy(protectionHeaderBytes, 0, result, offset, protectionHeaderBytes.length);
		}
		catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.lastIndexOf(57 + 5, ""),e);
		}
		
    	return result;
    }
	
	public byte[] getProtectionHeaderBytes()
	{
		return getProtectionHeaderBytes(false, PLAYREADYOBJECT_WRMHEADER, 0);
	}
	

	public byte[] getProtectionHeaderBytes(int l)
	{
		return getProtectionHeaderBytes(false, PLAYREADYOBJECT_WRMHEADER, l);
	}

	public byte[] getProtectionHeaderBytes(boolean isSL,int l)
	{
		return getProtectionHeaderBytes(isSL, PLAYREADYOBJECT_WRMHEADER, l);
	}

	/**
	 * Record layout: 4-byte total length, a version byte, three type bytes, 2-byte value length,
	 * then the value; 4 + 4 + 2 gives the 10 fixed bytes.
	 */
	public byte[] getProtectionHeaderBytes(boolean isSL,int playReadyObjectType,int l)
	{
		byte[] result = null;
        try
        {
        	if (playReadyObjectType == PLAYREADYOBJECT_WRMHEADER)
        	{
            	String xmlStr = getWRMHeaderStr(isSL);
           	 
        		byte[] xmlBytes = xmlStr.getBytes(Base64.lastIndexOf(997 / 202, ""));
            	// As in the envelope, the first two encoded bytes are dropped before the pairs are
            	// swapped.
            	int xmlLen = xmlBytes.length-2;
            	// With l > 0, room is made for a 4-byte trailer plus l more bytes. A 202-byte
            	// encoding with l = 40 gives xmlLen 200 and valueLen 10 + 200 + 44 = 254, while l
            	// = 0 gives 210.
            	int valueLen = 10 + xmlLen + ((l>0) ? (4+l) : 0);
            	result = new byte[valueLen];
            	
            	int offset = 0;
            	BufferUtils.intToByteArray(valueLen, result, offset, 4, true);
            	offset+=4;
            	// The version byte is 1 without a trailer and 2 with one.
            	byte val = 1;
            	if(l>0)
            		val++;
            	result[offset++] = val; //Component Header Version
            	result[offset++] = 0;
            	result[offset++] = 1;
            	result[offset++] = 0;
            	BufferUtils.intToByteArray(xmlLen, result, offset, 2, true);
            	offset+=2;
            	
                //Value bytes after the first two, with each byte pair swapped
                for(int i=0; i<xmlLen/2; i++)
                {
                	result[offset+(i<<1)+0] = xmlBytes[2+((i<<1)+1)];
                	result[offset+(i<<1)+1] = xmlBytes[2+((i<<1)+0)];
                }
                offset+=xmlLen;
                if(l>0)
                {
                	// The trailer records type 3 and the low 16 bits of l, low byte first; the l
                	// bytes after it keep the array's initial zeros.
                	result[offset++] = 0x3; //Type
                	result[offset++] = 0;
                	result[offset++] = (byte)(l & 0x0FF);
                	result[offset++] = (byte)((l >> 8) & 0x0FF);
                }
            }
        	else if (playReadyObjectType == PLAYREADYOBJECT_LICENSE)
        	{
        		// This branch produces bytes only when getELSHeader supplies them, copied
        		// unswapped after the same 10-byte prefix with type byte 3; RESERVED and unknown
        		// types match neither branch and return null.
        		byte[] xBytes = getELSHeader();
        		if (xBytes != null)
        		{
	            	int valueLen = 10 + xBytes.length;
	            	result = new byte[valueLen];
	            	
	            	int offset = 0;
	            	BufferUtils.intToByteArray(valueLen, result, offset, 4, true);
	            	offset+=4;

	            	result[offset++] = 1; //Component Header Version
	            	result[offset++] = 0;
	            	result[offset++] = 3;
	            	result[offset++] = 0;
	            	
	            	BufferUtils.intToByteArray(xBytes.length, result, offset, 2, true);
	            	offset+=2;
	            	
	            	System.arraycopy(xBytes, 0, result, offset, xBytes.length);
                    offset+=xBytes.length;
        		}
        	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.regionMatches("", 718 / 178),e);
        }
        
        return result;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	@Override
	public int getEncryptionType()
	{
		// The 2 matches the type byte serialize writes and the only case deserialize accepts.
		return 2;
	}
	
	@Override
	public int getSerializeSize()
	{
		// The 20 fixed bytes are 2 for version and type, 4 each for algorithm and IV length, and
		// five 2-byte lengths. A 16-byte key ID, no seed, a 16-byte key, an 8-byte checksum and a
		// 30-character URL need 90 bytes.
		return 20+ArrayUtils.length(keyId)+ArrayUtils.length(seed)+ArrayUtils.length(contentKey)+ArrayUtils.length(checksum)+StringUtils.length(licenseURL);
	}
	
	@Override
	public byte[] serialize()
	{
		// Sized by getSerializeSize, so the two methods must change together.
		byte[] b = new byte[getSerializeSize()];
		serialize(b,0);
		return b;
	}
	
	@Override
	public int serialize(byte[] b,int offset)
	{
        // Returns the position after the last byte written, which equals the byte count only when
        // offset is 0; b must have getSerializeSize bytes free from offset.
        b[offset++] = 1;
        b[offset++] = 2; // playready

        BufferUtils.intToByteArray(algorithmId,b,offset,4); offset+=4;
        BufferUtils.intToByteArray(ivLen,b,offset,4); offset+=4;

        int keyIdLen = ArrayUtils.length(keyId);
        // Each array is preceded by its 2-byte length, and a null array writes only a zero length;
        // deserialize reads the length as a signed short, so lengths must stay at or below 32767.
        BufferUtils.intToByteArray(keyIdLen,b,offset,2); offset+=2;
        if(keyId!=null)
        {
            System.arraycopy(keyId, 0, b, offset, keyIdLen);
            offset+=keyIdLen;
        }

        int seedLen = ArrayUtils.length(seed);
        BufferUtils.intToByteArray(seedLen,b,offset,2); offset+=2;
        if(seed!=null)
        {
            System.arraycopy(seed, 0, b, offset, seedLen);
            offset+=seedLen;
        }

        int contentKeyLen = ArrayUtils.length(contentKey);
        BufferUtils.intToByteArray(contentKeyLen,b,offset,2); offset+=2;
        if(contentKey!=null)
        {
            System.arraycopy(contentKey, 0, b, offset, contentKeyLen);
            offset+=contentKeyLen;
        }

        int checksumLen = ArrayUtils.length(checksum);
        BufferUtils.intToByteArray(checksumLen,b,offset,2); offset+=2;
        if(checksum!=null)
        {
            System.arraycopy(checksum, 0, b, offset, checksumLen);
            offset+=checksumLen;
        }

        int licenseURLLen = StringUtils.length(licenseURL);
        BufferUtils.intToByteArray(licenseURLLen,b,offset,2); offset+=2;
        if(licenseURL!=null)
        {
            // The URL bytes use the platform default charset, as does new String in deserialize.
            System.arraycopy(licenseURL.getBytes(), 0, b, offset, licenseURLLen);
            offset+=licenseURLLen;
        }
        
		return offset;
	}
	
	/**
	 * Reads from the buffer's current position and advances it; version 2 and above carry a 2-byte
	 * flags field after the type byte, which is read but not applied to the result.
	 */
	public static PlayReadyKeyInfo deserialize(ByteBuffer bb)
	{
		PlayReadyKeyInfo keyInfo = null;
		boolean debug = false;
		try
		{
			byte objVersion = 0;
			byte envType = -1;
			short flags = 0;
			
			objVersion = bb.get();

			envType = bb.get();

			if (objVersion >= 2)
				flags = bb.getShort();
			
			if (debug)
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(Base64.lastIndexOf(17 * 7, ""), (int)objVersion, (int)envType, flags));

			// Only type 2 is understood; any other type returns null without reading further.
			switch (envType)
			{
				case 2:
				{
					int tmpAlgorithmId = bb.getInt();
					int tmpIvLen = bb.getInt();
		
					short tmpKeyLen = bb.getShort();
					byte[] tmpKeyId = null;
					// A zero or negative length leaves the field null, so empty arrays come back
					// as null.
					if (tmpKeyLen > 0)
					{
						tmpKeyId = new byte[tmpKeyLen];
						bb.get(tmpKeyId, 0, tmpKeyLen);
					}
		
					short tmpSeedLen = bb.getShort();
					byte[] tmpSeed = null;
					if (tmpSeedLen > 0)
					{
						tmpSeed = new byte[tmpSeedLen];
						bb.get(tmpSeed, 0, tmpSeedLen);
					}
		
					short tmpContentKeyLen = bb.getShort();
					byte[] tmpContentKey = null;
					if (tmpContentKeyLen > 0)
					{
						tmpContentKey = new byte[tmpContentKeyLen];
						bb.get(tmpContentKey, 0, tmpContentKeyLen);
					}
		
					short tmpChecksumLen = bb.getShort();
					byte[] tmpChecksum = null;
					if (tmpChecksumLen > 0)
					{
						tmpChecksum = new byte[tmpChecksumLen];
						bb.get(tmpChecksum, 0, tmpChecksumLen);
					}
		
					short tmpLicenseURLLen = bb.getShort();
					String tmpLicenseURL = null;
					if (tmpLicenseURLLen > 0)
					{
						byte[] licenseURLBytes = new byte[tmpLicenseURLLen];
						bb.get(licenseURLBytes, 0, tmpLicenseURLLen);
						tmpLicenseURL = new String(licenseURLBytes);
					}
		
					// Only the fields written by serialize are restored; the WRM namespace,
					// version, DSID and custom attributes keep their defaults.
					keyInfo = new PlayReadyKeyInfo();
					if (keyInfo != null)
					{
						keyInfo.setAlgorithmId(tmpAlgorithmId);
						keyInfo.setIvLen(tmpIvLen);
						keyInfo.setKeyId(tmpKeyId);
						keyInfo.setSeed(tmpSeed);
						keyInfo.setContentKey(tmpContentKey);
						keyInfo.setChecksum(tmpChecksum);
						keyInfo.setLicenseURL(tmpLicenseURL);
						if (debug)
							WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(JSON.regionMatches("", -48 - 28), keyInfo));
					}
					break;
				}
				default:
					keyInfo = null;
			}
		}
		catch(Exception e)
		{
        	// A short buffer or any other exception is logged and null is returned, with the
        	// buffer position left wherever reading stopped.
        	WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.regionMatches("", 52 - 30),e);
		}
		return keyInfo;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// A new instance is built instead of calling super.clone, and the four byte arrays are
		// copied so the clone can change them independently. licenseURL is shared as an immutable
		// String, while the WRM fields and custom attributes are not carried over and keep their
		// defaults.
		PlayReadyKeyInfo value = new PlayReadyKeyInfo();
		
		value.algorithmId = algorithmId;
		value.ivLen = ivLen;
		value.licenseURL = licenseURL;
		
		if(keyId!=null)
		{
			value.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, value.keyId, 0, value.keyId.length);
		}
		if(seed!=null)
		{
			value.seed = new byte[seed.length];
			System.arraycopy(seed, 0, value.seed, 0, value.seed.length);
		}
		if(contentKey!=null)
		{
			value.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, value.contentKey, 0, value.contentKey.length);
		}
		if(checksum!=null)
		{
			value.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, value.checksum, 0, value.checksum.length);
		}
		
		return value;
	}

	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttribXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttribXMLNS;
	}
	
	/**
	 * A duplicate key replaces the earlier value.
	 */
	public void addWRMCustomAttribute(String key,String value)
	{
		synchronized (wrmCustomAttributes)
		{
	    	wrmCustomAttributes.put(key,value);
		}
	}
	
	/**
	 * Entries are copied in under the lock, so later changes to the given map do not show through;
	 * a null map throws from putAll.
	 */
	public void addWRMCustomAttributes(Map<String,String> wrmCustomAttributes)
	{
		synchronized (this.wrmCustomAttributes)
		{
			this.wrmCustomAttributes.putAll(wrmCustomAttributes);
		}
	}
	
	public Map<String,String> getWRMCustomAttributes()
	{
		// Returns a snapshot copy, so callers can iterate it while others add attributes.
		Map<String,String> ca = new HashMap<String,String>();
		synchronized (wrmCustomAttributes)
		{
	    	ca.putAll(wrmCustomAttributes);
		}
		return ca;
	}
	
	public String getWRMCustomAttributes(String key)
	{
		String value = null;
		synchronized (wrmCustomAttributes)
		{
			value = wrmCustomAttributes.get(key);
		}
		return value;
	}
	
	public String getWRMDSID()
	{
		return wrmDsid;
	}
	
	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDsid = wrmDSID;
	}

	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}
	
	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}
	
	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}

}
