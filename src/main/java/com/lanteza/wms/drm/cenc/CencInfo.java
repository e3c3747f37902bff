/*
 * Holds the common-encryption settings for one stream: an algorithm id, an IV, the current content
 * key with its key ID, optional parallel lists of keys and KIDs for rotation, and a map of per-DRM
 * info objects. loadFromKeyFile parses a stream's key file and fills an instance through the
 * setters. updateKey then chooses the active key for a segment number, either by cycling through
 * the loaded lists or by generating random pairs through the DRM entries, and pushes each new key
 * to every DRM entry. serialize and getSerializeSize write the versioned binary layout described
 * before them, and deserialize reads it back.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CencInfo implements IEncryptionInfo
{
	/**
	 * Stored in the algorithm field and written as a 4-byte value by serialize; NONE makes isValid
	 * return false.
	 */
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;

	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 gives a 16-byte key length.
	 */
	public static final int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH/8);

	/**
	 * Kept in step with algorithm only by setAlgorithm; assigning algorithm any other way would
	 * leave the string stale.
	 */
	private int algorithm = ALGORITHMID_NONE;
	private String algorithmString = "";
	private byte[] ivBytes = null;
	/**
	 * When non-null, serialize writes these bytes and leaves out every key, and deserialize skips
	 * the key section to match.
	 */
	private byte[] encRepeaterBytes = null;
	
	/**
	 * The current key in Base64 and raw form and the current key ID as hex text; the setters and
	 * updateKey replace them together.
	 */
	private String encKeyString = null;
	private byte[] encKeyBytes = null;
	private String kid = null;

	/**
	 * Parallel lists for rotation: entry i of each list describes the same key, so they must stay
	 * the same length and order.
	 */
	private List<String> encKeyStringList = null;
	private List<byte[]> encKeyBytesList = null;
	private List<String> kidsList = null;
	
	/**
	 * Keyed by DRM name; isValid needs at least one complete entry, and updateKey pushes every key
	 * change to all entries.
	 */
	private Map<String, CencDRMInfo> drmInfos = new HashMap<String, CencDRMInfo>();
	
	private boolean isRotatingKeys = false;
	private boolean isRandomKeys = false;
	/**
	 * -1 means no key chosen yet; setKIDsList sets it to 0, and the list branch of updateKey does
	 * nothing until that has happened.
	 */
	private int currentKeyIndex = -1;
	/**
	 * Milliseconds; -1 makes updateKey return at once, and it is divided by the segment length to
	 * get segments per key.
	 */
	private int keyRotationInterval = -1;
	
	private IApplicationInstance appInstance = null;

	/**
	 * One randomly generated pair: keyString is the KID as hex text and keyBytes is the key
	 * derived from it.
	 */
	private class KeyPair
	{
		public String keyString = null;
		public byte[] keyBytes = null;
	}
	
	/**
	 * Caches random pairs by key index so that asking again for an index already seen reuses the
	 * same key instead of generating a new one.
	 */
	private Map<Integer, KeyPair> keyPairs = new HashMap<Integer, KeyPair>();
	private List<KeyPair> keyPairList = new ArrayList<KeyPair>();
	
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";

	public CencInfo()
	{
	}

	/**
	 * Sets the encryption key as a byte array. This will also cause the encryption key Base64 string to be set.
	 * @param encKeyBytes the encryption key bytes
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		// A null argument is ignored and the current key stays as it was.
		if (encKeyBytes != null)
		{
			// Warns when a KID list has been loaded but no single KID is set.
			if (kidsList != null && kid == null)
				WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.regionMatches("",974/211));
			// Arrays.equals compares contents, so passing the same key again skips the Base64
			// re-encode.
			if (!Arrays.equals(encKeyBytes, this.encKeyBytes))
			{
				this.encKeyBytes = encKeyBytes;
				this.encKeyString = Base64.encodeBytes(encKeyBytes);
			}
		}
	}

	public void setEncKeyBytesList(List<byte[]> encKeyBytesList)
	{
		// A null list is ignored; an empty list makes get(0) below throw
		// IndexOutOfBoundsException.
		if (encKeyBytesList != null)
		{
			if (kidsList == null && kid != null)
				WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.regionMatches("",7*25));
			
			// List.equals compares the byte[] elements by reference, so a new list holding equal
			// key contents still counts as a change.
			if (!encKeyBytesList.equals(this.encKeyBytesList))
			{
				this.encKeyBytesList = encKeyBytesList;
				// The first key becomes the current one, matching key index 0 chosen by
				// setKIDsList.
				this.encKeyBytes = encKeyBytesList.get(0);
				
				// Rebuilt in the same order as the byte list so that both lists share index
				// positions.
				this.encKeyStringList = new ArrayList<String>();
				for (byte[] kb : encKeyBytesList)
					this.encKeyStringList.add(Base64.encodeBytes(kb));
				
				this.encKeyString = this.encKeyStringList.get(0);

			}
		}
	}

	public void setIsRotatingKeys(boolean isRotatingKeys)
	{
		this.isRotatingKeys = isRotatingKeys;
	}

	public boolean getIsRotatingKeys()
	{
		return this.isRotatingKeys;
	}

	public void setIsRandomKeys(boolean isRandomKeys)
	{
		this.isRandomKeys = isRandomKeys;
	}

	public boolean getIsRandomKeys()
	{
		return this.isRandomKeys;
	}
	
	public void updateKey(long currentSegment, int segmentLengthMilliseconds)
	{
		// -1 means no rotation interval was loaded, so the current key stays fixed.
		if (this.keyRotationInterval == -1)
			return;

		if (this.isRandomKeys)
		{
			// Segments are numbered from 1, hence the minus one. Example: interval 10000 ms and
			// 2000 ms segments give 5 segments per key, so segments 1 to 5 map to index 0 and
			// segment 6 to index 1. This branch has no modulo, so the index keeps growing.
			int keyIndex = ((int)currentSegment-1)/(this.keyRotationInterval/segmentLengthMilliseconds);
			boolean changed = keyIndex != currentKeyIndex;
			KeyPair kp = keyPairs.get(keyIndex);
			if (kp == null)
			{
				kp = new KeyPair();
				
				// DRM entries are asked in map order; the first one that returns a KID also
				// derives the key from it. If none returns a KID, a pair with null fields is still
				// cached for this index.
				for (CencDRMInfo drmInfo : drmInfos.values())
				{
					kp.keyString = drmInfo.generateRandomKID();
					if (kp.keyString != null)
					{
						kp.keyBytes = drmInfo.generateKey(hexStringToBytes(kp.keyString));
						break;
					}
				}
				
				keyPairs.put(keyIndex, kp);
			}
			
			// Only a change of index replaces the current key and notifies every DRM entry;
			// repeated calls for the same index leave them untouched.
			if (changed && kp != null)
			{
				encKeyBytes = kp.keyBytes;
				encKeyString = Base64.encodeBytes(kp.keyBytes);
				
				kid = kp.keyString;
	
				for (CencDRMInfo v : drmInfos.values())
					v.updateKeyInfo(hexStringToBytes(kp.keyString), kp.keyBytes);
			}

			
			// Recorded on every call, so the next call compares against this segment's index.
			currentKeyIndex = keyIndex;
		}
		else
		{
			// The list branch runs only after setKIDsList has set the index to 0 and both lists
			// and the key strings are loaded.
			if (currentKeyIndex==-1)
				return;

			if (encKeyBytesList == null)
				return;

			if (encKeyStringList == null || kidsList == null)
				return;

			int streamsRequestedUntilNextKeyIndex = this.keyRotationInterval / segmentLengthMilliseconds;
			int numberOfKeys = encKeyBytesList.size();

			int keyIndex = 0;
			if (keyRotationInterval > 0)
			{
				// Example: interval 10000 ms, 2000 ms segments and 3 keys: segment 16 gives (15 /
				// 5) % 3 = 0, so the keys cycle back to the first. An interval of 0 skips this
				// division and always uses key 0.
				keyIndex = ((int)currentSegment-1)/(streamsRequestedUntilNextKeyIndex) % numberOfKeys;
			}
			
			// The current key, its Base64 form and its KID are replaced together, and each DRM
			// entry gets the new KID bytes and key.
			if (keyIndex != currentKeyIndex)
			{
				currentKeyIndex = keyIndex;
				this.encKeyBytes = encKeyBytesList.get(currentKeyIndex);
				this.encKeyString = encKeyStringList.get(currentKeyIndex);
				this.kid = kidsList.get(currentKeyIndex);
				
				for (CencDRMInfo v : drmInfos.values())
					v.updateKeyInfo(hexStringToBytes(this.kid), this.encKeyBytes);
			}
		}
	}
	
	public void setKeyRotationInterval(int keyRotationInterval)
	{
		this.keyRotationInterval = keyRotationInterval;
	}
	
	@Override
	public byte[] getEncKeyBytes()
	{
		return this.encKeyBytes;
	}

	public List<byte[]> getEncKeyBytesList()
	{
		// Returns a new list holding the same array objects, so changing a returned array also
		// changes the stored key; a null or empty list gives null.
		List<byte[]> encKeyBytesListCopy = null;
		
		if (this.encKeyBytesList != null && this.encKeyBytesList.size() > 0)
		{
			encKeyBytesListCopy = new ArrayList<byte[]>(this.encKeyBytesList.size());
			encKeyBytesListCopy.addAll(this.encKeyBytesList);
		}
		
		return encKeyBytesListCopy;
	}

	public String getEncKeyString()
	{
		return this.encKeyString;
	}

	public void setIVBytes(byte[] ivBytes)
	{
		this.ivBytes = ivBytes;
	}

	@Override
	public byte[] getEncIVBytes()
	{
		return this.ivBytes;
	}
	
	/**
	 * Returns a copy. For 16 bytes it reverses the first 4 bytes and swaps bytes 4-5 and 6-7, as
	 * in the little-endian GUID layout; for example 00 11 22 33 44 55 66 77 becomes 33 22 11 00 55
	 * 44 77 66, and bytes 8 to 15 stay as they are. Any other length is copied unchanged, and null
	 * gives null.
	 */
	private final byte[] swapGuidBytes(byte[] guidBytes)
	{
		byte[] buffer = null;
		if (guidBytes != null)
		{
			buffer = new byte[guidBytes.length];
			System.arraycopy(guidBytes, 0, buffer, 0, guidBytes.length);
			if (guidBytes.length == 16)
			{
				buffer[0] = guidBytes[3]; buffer[1] = guidBytes[2]; buffer[2] = guidBytes[1];
				buffer[3] = guidBytes[0]; buffer[4] = guidBytes[5]; buffer[5] = guidBytes[4];
				buffer[6] = guidBytes[7]; buffer[7] = guidBytes[6];
			}
		}

		return  buffer;
	}
	
	private final byte[] hexStringToBytes(String hexStr)
	{
		// A null string gives null, so getKIDBytes returns null when no KID is set.
		byte[] bytes = null;
		if (hexStr != null)
			bytes = BufferUtils.decodeHexString(hexStr.replace("",""));
		return bytes;
	}
	
	public void setKID(String kid)
	{
		// A null argument is ignored; warns when a key list is already loaded, because a single
		// KID would not match it.
		if (kid != null)
		{
			if (encKeyBytesList != null)
				WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.lastIndexOf(41*9,""));

			this.kid = kid;
		}
	}

	public void setKIDsList(List<String> kidsList)
	{
		if (kidsList != null)
		{
			// Warns when a single key is set without a key list.
			if (encKeyBytes != null && encKeyBytesList == null)
				WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.lastIndexOf(653/102,""));

			this.kidsList = kidsList;
			// Makes the first KID current, turns rotation on and sets the key index to 0, which
			// the list branch of updateKey needs before it will run. An empty list makes get(0)
			// throw.
			this.kid = this.kidsList.get(0);
			isRotatingKeys = true;
			currentKeyIndex = 0;
		}
	}

	public String getKID()
	{
		return this.kid;
	}

	public byte[] getKIDBytes()
	{
		return hexStringToBytes(this.kid);
	}
	
	public byte[] getKIDBytesSwapped()
	{
		return swapGuidBytes(hexStringToBytes(this.kid));
	}

	public List<String> getKIDsList()
	{		
		// Copies the list, so callers cannot change the stored one; it needs a KID list to have
		// been set.
		List<String> kidsListCopy = new ArrayList<String>(kidsList.size());
		kidsListCopy.addAll(kidsList);
		
		return kidsListCopy;
	}

	public List<byte[]> getKIDsBytesList()
	{
		List<byte[]> kidsBytesList = null;
		// Returns null when no list is set or the list is empty; each hex KID is decoded in list
		// order.
		if (kidsList != null &&  kidsList.size() > 0)
		{
			kidsBytesList = new ArrayList<byte[]>(kidsList.size());

			for (String kid : kidsList)
				kidsBytesList.add(hexStringToBytes(kid));
		}
		
		return kidsBytesList;
	}

	public List<byte[]> getKIDsBytesListSwapped()
	{
		// Same order as getKIDsBytesList, with each entry passed through swapGuidBytes.
		List<byte[]> kidsBytesList = new ArrayList<byte[]>(kidsList.size());

		for (String kid : kidsList)
			kidsBytesList.add(swapGuidBytes(hexStringToBytes(kid)));
		
		return kidsBytesList;
	}

	
	public int getAlgorithm()
	{
		return this.algorithm;
	}

	public String getAlgorithmString()
	{
		return this.algorithmString;
	}
	
	public void setAlgorithm(int algorithm)
	{
		// The text form is set only for CBC and CTR; any other value gets an empty string.
		this.algorithm = algorithm;
		
		if (this.algorithm == ALGORITHMID_CBC)
			this.algorithmString = JSON.regionMatches("",104+79);
		else if (this.algorithm == ALGORITHMID_CTR)
			this.algorithmString = Base64.lastIndexOf(3+35,"");
		else
			this.algorithmString = "";
	}
	
	/**
	 * Valid only when some DRM entry is complete and an algorithm, a current key and a current KID
	 * are all set; serialize writes nothing otherwise.
	 */
	public boolean isValid()
	{
		// must have at least one complete DRM
		boolean validDRM = false;
		for(CencDRMInfo drm : this.drmInfos.values())
		{
			if (drm.isComplete())
			{
				validDRM = true;
				break;
			}
		}
		
		return 
			validDRM &&
			this.algorithm != ALGORITHMID_NONE && this.encKeyBytes != null && this.kid != null 
			?
				true : false;
	}

	public String getNameSpaceString()
	{
		return JSON.regionMatches("",51+115);
	}

	public String getCencMp4ProtSchemeString()
	{
		return JSON.regionMatches("",495/102);
	}

	public String getCencMpegTsProtSchemeString()
	{
		return JSON.regionMatches("",-66-19);
	}
	
	public void addDRM(String drm, CencDRMInfo cencDRMInfo)
	{
		// A second DRM with the same name replaces the first.
		this.drmInfos.put(drm, cencDRMInfo);
	}

	public Map<String, CencDRMInfo> getDRMs()
	{
		// A shallow copy: the map is new but the DRM info objects are shared.
		Map<String, CencDRMInfo> drmInfosCopy = new HashMap<String, CencDRMInfo>();
		
		drmInfosCopy.putAll(this.drmInfos);
		
		return drmInfosCopy;
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return this.encRepeaterBytes;
	}
	
	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	/**
	 * Returns true only when the file exists and either an already rotating instance was advanced,
	 * or the KID and algorithm were read, at least one DRM ingest succeeded and the result passes
	 * isValid.
	 */
	public static boolean loadFromKeyFile(IApplicationInstance appInstance, String streamName, CencInfo encryptionInfo, long currentSegment, int segmentLengthMilliseconds, String prefix)
	{
		boolean returnVal = false;
		
		byte[] encKeyBytes = null;
		
		List<byte[]> encKeyBytesList = null;
		
		List<String> defaultKIDStringList = null;
		int keyRotationInterval = -1;
		
		int algorithm = ALGORITHMID_NONE;
		
		boolean isRotatingKeys = false;
		boolean isRandomKeys = false;
		
		// The key file path is the application's stream key path followed by the stream name and a
		// suffix.
		String keyfilePath = appInstance.getStreamKeyPath() + "" + streamName + Base64.lastIndexOf(118+21,"");
		// Clamped to at least 1 so that currentSegment - 1 in updateKey never goes negative.
		currentSegment = Math.max(currentSegment, 1);
		File keyfile = new File(keyfilePath);

		if (keyfile.exists() == true)
		{
			// Once rotation is on, the file is not parsed again; only the active key is advanced
			// for this segment.
			if (encryptionInfo.getIsRotatingKeys())
			{
				encryptionInfo.updateKey(currentSegment, segmentLengthMilliseconds);
				returnVal = true; 
			}
			else
			{
				// Every property is looked up as prefix plus a property name, so the same file can
				// hold settings for more than one prefix.
				Map<String, String> keyPropMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyfile);
				
				String s_keyRotationInterval = keyPropMap.get(prefix+JSON.regionMatches("",939/145));
				if (s_keyRotationInterval != null)
					keyRotationInterval = Integer.parseInt(s_keyRotationInterval);
				
				// Any positive interval turns rotation on; a missing or non-positive value leaves
				// a single fixed key.
				if (keyRotationInterval > 0)
					isRotatingKeys = true;
				
				String s_kid = keyPropMap.get(prefix+Base64.lastIndexOf(28+46,""));
				if (s_kid != null)
				{
					// One special KID value selects random keys, and then no keys are read from
					// the file.
					if (JSON.regionMatches("",32-15).equals(s_kid))
						isRandomKeys = true;
					else
					{
						String[] vals = s_kid.split(Base64.lastIndexOf(-16-44,""));
						// The list is built only when the value splits into more than one part; a
						// single KID leaves it null, and setKIDsList ignores null.
						if (vals.length > 1)
						{
							defaultKIDStringList = new ArrayList<String>(vals.length);
							for (String val : vals)
								defaultKIDStringList.add(val.trim());
						}
					 
						String key = keyPropMap.get(prefix+Base64.lastIndexOf(27*21,"")); 
						if (key != null)
						{
							String keys[] = key.split(Base64.lastIndexOf(1274/190,""));
							
							// There must be more than one key exactly when rotation is on; for
							// example two keys with no positive interval are logged as an error
							// and the method returns false.
							if ((keys.length > 1)!=isRotatingKeys)
							{
								WMSLoggerFactory.getLogger(CencInfo.class).error(JSON.regionMatches("",47*29) + keyfile + JSON.regionMatches("",-34-(-58)) + keys.length + Base64.lastIndexOf(102+80,"") + isRotatingKeys);
								return returnVal;
							}
							
							if (isRotatingKeys)
							{
								encKeyBytesList = new ArrayList<byte[]>(keys.length);

								for (String k : keys)
									encKeyBytesList.add(HTTPStreamerUtils.keyFileStrToBytes(k.trim()));
							}
							else
							{
								// For one fixed key the whole value is decoded without splitting
								// or trimming.
								encKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(key);
							}
						}
					}
					
					String s_algorithm = keyPropMap.get(prefix+JSON.regionMatches("",59*27));
					if (s_algorithm != null)
					{
						// The lower-cased value is matched by substring, and CBC is checked before
						// CTR; a value matching neither leaves ALGORITHMID_NONE.
						if (s_algorithm.toLowerCase().indexOf(JSON.regionMatches("",85+37))>=0)
							algorithm = ALGORITHMID_CBC;
						else if (s_algorithm.toLowerCase().indexOf(JSON.regionMatches("",64-5))>=0)
							algorithm = ALGORITHMID_CTR;			
					}
					
					// Nothing is written to the target unless a KID was read and an algorithm was
					// recognised.
					if (s_kid != null && algorithm != ALGORITHMID_NONE)
					{
				
						if (isRotatingKeys)
						{
							encryptionInfo.setIsRotatingKeys(true);
							encryptionInfo.setKeyRotationInterval(keyRotationInterval);
						}
						if (isRandomKeys)
							encryptionInfo.setIsRandomKeys(true);
						else
						{
							if (isRotatingKeys)
							{
								encryptionInfo.setIsRotatingKeys(true);
								// KIDs are set before keys so that the check inside
								// setEncKeyBytesList already sees the KID list and does not warn.
								encryptionInfo.setKIDsList(defaultKIDStringList);
								if (encKeyBytesList != null)
									encryptionInfo.setEncKeyBytesList(encKeyBytesList);
							}
							else
							{
								// The KID is set before the key so that setEncKeyBytes sees it
								// when it checks for a missing KID.
								encryptionInfo.setKID(s_kid);
								if (encKeyBytes != null)
									encryptionInfo.setEncKeyBytes(encKeyBytes);
							}
						}
						
						encryptionInfo.setAlgorithm(algorithm);
						
						//	drm props
						String currentPropertyPrefix = prefix+Base64.lastIndexOf(14+87,"");

						// Both DRM readers always run, and |= makes the result true when either of
						// them succeeds.
						returnVal |= CencDRMInfoPlayready.ingestKeyParams(keyPropMap, encryptionInfo, currentPropertyPrefix);	
						returnVal |= CencDRMInfoVCAS.ingestKeyParams(keyPropMap, encryptionInfo, currentPropertyPrefix);
						
						// A set of settings that is still incomplete overrides any DRM success and
						// returns false.
						if (!encryptionInfo.isValid())
							returnVal = false;
					}
				}
			}
		}

		return returnVal;
	}

	/*

            Version (1)
            Marker (uint8_t) 0x00
            Algorithm (uint32_t) 0x00000000 (none), 0x00000001 = CTR, 0x00000002 = CBC
            isRotatingKeys (uint8_t) 0x0, 0x01
            encRepeaterLength (uint16_t)
            repeater (encRepeaterLength)
            kids count (uint16_t)
            for each kid
                streamLength (uint16_t)
                stream (streamLength)
            if (repeaterLength > 0) skip keys
            for each key (same count as kids)
                streamLength (uint16_t)
                stream (streamLength)


            DRM count (uint16_t)
            for each DRM
                drmKeyLength (uint32_t)
                drmPropertyLength (uint32_t)
                drmKey (drmKeyLength) String
                drmSerializedData - specific to each DRM (drmPropertyLength)
            
    */
    public int getSerializeSize()
    {        
        // 1 + 1 + 4 + 1 + 2 + 2 + 2 = 13 fixed bytes.
        int totalBytes = 13; // version (uint8_t), marker (uint8_t), algorithm(uint32_t), isRotatingKeys (uint8_t), encRepeaterLength (uint16_t), kIDsCount (uint16_t), drmPropsCount (uint16_t)
        
        // One key unless a key list is loaded, matching the count that serialize writes.
        int keysCount = 1;
        if (this.encKeyStringList != null)
            keysCount = this.encKeyStringList.size();
        
        int drmPropsCount = this.drmInfos.size();

        if (encRepeaterBytes != null)
        	totalBytes += encRepeaterBytes.length;

        // Each KID entry is a 2-byte length plus the characters of the current KID. Example: one
        // 32-character KID, a 16-byte key, no repeater and no DRMs give 13 + 34 + 18 = 65 bytes.
        totalBytes += keysCount*(2+this.kid.length());	// keysCount * kids string byte lengths
        // Key bytes are counted only without a repeater, matching the section that serialize
        // leaves out.
        if (encRepeaterBytes == null)
        	totalBytes += keysCount*(2+this.encKeyBytes.length); // keysCount * keys byte length
        
        // drm specfic serialization
        for(Map.Entry<String, CencDRMInfo> entry : drmInfos.entrySet())
        {
            // Each DRM adds two 4-byte length fields, then its name and its payload.
            totalBytes += 4;    // drmKeyLength (uint32_t)
            totalBytes += 4;    // drmPropertyLength (uint32_t)
            
            String drmKey = entry.getKey();
            int drmKeyStringLength = 0;
            if (drmKey != null)
            	drmKeyStringLength = StringUtils.length(drmKey);
            totalBytes += drmKeyStringLength;
            
            // get the drm prop size;
            byte[] drmCustomSerializedBytes = null;
            int drmCustomSerializedBytesLength = 0;
            CencDRMInfo drmInfo = entry.getValue();
        	// Each DRM payload is built here only to measure it; serialize builds it again when
        	// writing.
        	drmCustomSerializedBytes = drmInfo.serialize();
        	if (drmCustomSerializedBytes != null)
        		drmCustomSerializedBytesLength = drmCustomSerializedBytes.length;
        	
            totalBytes += drmCustomSerializedBytesLength;
        }
        
        return totalBytes;
    }
    
    /**
     * Serialize this CencInfo object into a byte array
     * 
     * @return byte[] the byte array
     */
    public byte[] serialize()
    {
    	// The array is sized by getSerializeSize, so the two methods must count exactly the same
    	// fields.
    	byte[] outBytes = new byte[getSerializeSize()];
    	serialize(outBytes,0);
    	return outBytes;
    }

    /**
     * Serialize this CencInfo object into a byte array. 
     * 
     * @param streamBytes byte[] for storage of serialized object
     * @param offset the offset into the array 
     * @return int the offset into the array
     */
    public int serialize(byte[] streamBytes, int offset)
    {
        // An invalid instance writes nothing and returns the offset it was given.
        if (this.isValid())
        {
            streamBytes[offset++] = (byte)1;   	// version
            streamBytes[offset++] = (byte)0;  	// marker
            // The algorithm id takes 4 bytes, the same width that deserialize reads with getInt.
            BufferUtils.intToByteArray(this.algorithm, streamBytes, offset, 4); offset += 4;				// algorithm
            streamBytes[offset++] = this.isRotatingKeys ? (byte)1 : (byte)0;			// isRotatingKeys
            
            int encRepeaterBytesLength = 0;
            if (encRepeaterBytes != null)
            	encRepeaterBytesLength = encRepeaterBytes.length;       
            BufferUtils.intToByteArray(encRepeaterBytesLength, streamBytes, offset, 2); offset += 2;		// encRepeaterLength           

            // The repeater bytes follow straight after their 2-byte length; a length of 0 writes
            // only the length.
            if (encRepeaterBytesLength != 0)
            {
            	System.arraycopy(encRepeaterBytes, 0, streamBytes, offset, encRepeaterBytesLength);
            	offset += encRepeaterBytesLength;
            }

            // A count of 1 writes the single current KID and key; any larger count walks the KID
            // and key lists.
            int keysCount = 1;
            if (encKeyStringList != null)
            	keysCount = encKeyStringList.size();       
            BufferUtils.intToByteArray(keysCount, streamBytes, offset, 2); offset += 2;		// kidsCount           
            if (keysCount == 1)
            {
            	int kidLength = StringUtils.length(kid);
                BufferUtils.intToByteArray(kidLength, streamBytes, offset, 2); offset += 2;		// kidLength           
            	if (kid != null)
            	{
            		System.arraycopy(kid.getBytes(), 0, streamBytes, offset, kidLength);
            		offset += kidLength;
            	}
            }
            else
            {
            	// The KID list is written in its own order, which must match the key list written
            	// below.
            	for(String kid : kidsList)
            	{
            		int kidLength = StringUtils.length(kid);
                    BufferUtils.intToByteArray(kidLength, streamBytes, offset, 2); offset += 2;		// kidLength           
                	if (kid != null)
                	{
                		System.arraycopy(kid.getBytes(), 0, streamBytes, offset, kidLength);
                		offset += kidLength;
                	}
            	}
            }

            // With a repeater present no keys are written, mirroring deserialize, which skips this
            // section in that case.
            if (encRepeaterBytes == null)
            {
	            if (keysCount == 1)
	            {
	            	int encKeyBytesLength = encKeyBytes.length;       
	                BufferUtils.intToByteArray(encKeyBytesLength, streamBytes, offset, 2); offset += 2;		// keyLength	
	        		System.arraycopy(encKeyBytes, 0, streamBytes, offset, encKeyBytesLength);
	        		offset += encKeyBytesLength;
	            }
	            else
	            {
	            	for(byte[] encKeyBytes : encKeyBytesList)
	            	{
	            		int encKeyBytesLength = encKeyBytes.length;       
	                    BufferUtils.intToByteArray(encKeyBytesLength, streamBytes, offset, 2); offset += 2;		// keyLength	
	            		System.arraycopy(encKeyBytes, 0, streamBytes, offset, encKeyBytesLength);
	            		offset += encKeyBytesLength;
	            	}
	            }
            }
            
            // The DRM count is written in 2 bytes, although each name and payload length takes 4.
            BufferUtils.intToByteArray(drmInfos.size(), streamBytes, offset, 2); offset += 2;		// drmCount
            
            int drmKeyStringLength = 0;
            int drmCustomSerializedBytesLength = 0;
            
            for(Map.Entry<String, CencDRMInfo> entry : drmInfos.entrySet())
            {
                drmKeyStringLength = 0;
                String drmKey = entry.getKey();
                if (drmKey != null)
                	drmKeyStringLength = StringUtils.length(drmKey);
                // Both length fields come before the name and payload bytes, as in the layout
                // above.
                BufferUtils.intToByteArray(drmKeyStringLength, streamBytes, offset, 4); offset += 4;		// drmKeyLength
                
                // get the drm prop size;
                byte[] drmCustomSerializedBytes = null;
                drmCustomSerializedBytesLength = 0;
                CencDRMInfo drmInfo = entry.getValue();
            	drmCustomSerializedBytes = drmInfo.serialize();
            	if (drmCustomSerializedBytes != null)
            		drmCustomSerializedBytesLength = drmCustomSerializedBytes.length;

            	BufferUtils.intToByteArray(drmCustomSerializedBytesLength, streamBytes, offset, 4); offset += 4;               
            	
            	if (drmKey != null)
            	{
                    System.arraycopy(drmKey.getBytes(), 0, streamBytes, offset, drmKeyStringLength);
            	}
            	
            	// The offset moves past the name even when it is null, because its length is then
            	// 0.
            	offset += drmKeyStringLength;
            	
            	if (drmCustomSerializedBytes != null)
            	{
                    System.arraycopy(drmCustomSerializedBytes, 0, streamBytes, offset, drmCustomSerializedBytesLength);            		
            	}

            	offset += drmCustomSerializedBytesLength;
            }
        }
        
        return offset;
    }

    /**
     * Deserialize a byte array into a CencInfo object.
     * 
     * @param streamBytes byte[] for storage of serialized object
     * @return {@link CencInfo} CencInfo object
     */
	public static CencInfo deserialize(byte[] streamBytes)
    {
    	return deserialize(ByteBuffer.wrap(streamBytes));
    }
	
	/**
     * Deserialize a byte array buffer into a CencInfo object.
     * 
     * @param buffer ByteBuffer for storage of serialized object
     * @return {@link CencInfo} CencInfo object
     */
    public static CencInfo deserialize(ByteBuffer buffer)
    {
        CencInfo cencInfo = null;
        boolean verbose = false;
        
        try
        {
            // Version and marker are single bytes; anything other than version 1 with marker 0
            // returns null before an instance is made.
            int version = buffer.get();
            int marker = buffer.get();
            
            // make sure we have the right support
            if (version != 1 || marker != 0)
                return cencInfo;

            if (verbose)
                WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(JSON.regionMatches("",152/45),version,marker));
	           
            cencInfo = new CencInfo();
            
            // Going through setAlgorithm also rebuilds the algorithm text for the id that was
            // read.
            cencInfo.setAlgorithm(buffer.getInt()); 
            cencInfo.setIsRotatingKeys(buffer.get() == 1);
            int encRepeaterLen = buffer.getShort();
            if (encRepeaterLen > 0)
            {
            	byte[] encRepeaterData = new byte[encRepeaterLen];
            	buffer.get(encRepeaterData, 0, encRepeaterLen);
            	cencInfo.setEncRepeaterBytes(encRepeaterData);
            }
            
            int kidsCount = buffer.getShort();
            byte[] kidBytes;
            // A count of 1 sets a single KID. Any other count builds a list for setKIDsList, which
            // also turns rotation on; a count of 0 leaves an empty list, and its get(0) throws, so
            // the catch below returns null.
            if (kidsCount == 1)
            {
	            int kidLen = buffer.getShort();
	            if (kidLen > 0)
	            {
	            	kidBytes = new byte[kidLen];
	                buffer.get(kidBytes, 0, kidLen);
	                cencInfo.setKID(new String(kidBytes));
	            }
	            else
	            	WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.lastIndexOf(113-78,""),kidLen));
            }
            else
            {
            	List<String> kidsList = new ArrayList<String>(kidsCount);;
            	for(int i = 0; i < kidsCount; i++)
	            {
            		int kidLen = buffer.getShort();
            		kidBytes = null;
		            // A zero-length KID is logged and not added, so the list can be shorter than
		            // the count.
		            if (kidLen > 0)
		            {
		            	kidBytes = new byte[kidLen];
		                buffer.get(kidBytes, 0, kidLen);
		                kidsList.add(new String(kidBytes));
		            }
		            else
		            	WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.lastIndexOf(3-12,""),kidLen));
	            }
            	cencInfo.setKIDsList(kidsList);
            }

            // The key section exists only when no repeater was read, the same rule serialize
            // follows.
            if (cencInfo.getEncRepeaterBytes() == null)
            {
	            if (kidsCount == 1)
	            {
		            int encKeyLen = buffer.getShort();
		            if (encKeyLen > 0)
		            {
		            	byte[] encKeyBytes = new byte[encKeyLen];
		                buffer.get(encKeyBytes, 0, encKeyLen);
		                cencInfo.setEncKeyBytes(encKeyBytes);
		            }
		            else
		            	WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.lastIndexOf(57*45,""),encKeyLen));
	            }
	            else
	            {
	            	List<byte[]> encKeyBytesList = new ArrayList<byte[]>(kidsCount);
	            	for(int i = 0; i < kidsCount; i++)
		            {
	            		int encKeyLen = buffer.getShort();
		            	byte[] encKeyBytes = null;
			            // Zero-length keys are logged and skipped, so the key list can end up
			            // shorter than the KID list.
			            if (encKeyLen > 0)
			            {
			            	encKeyBytes = new byte[encKeyLen];
			                buffer.get(encKeyBytes, 0, encKeyLen);
			                encKeyBytesList.add(encKeyBytes);
			            }
			            else
			            	WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(JSON.regionMatches("",13*43),encKeyLen));
		            }
	            	cencInfo.setEncKeyBytesList(encKeyBytesList);
	            }
            }
            
            int drmCount = buffer.getShort();
            
            String drmKey = null;
            int drmKeyLength = 0;
            int drmPropLength = 0;
            byte[] drmKeyBytes = null;
            
            byte[] drmPropBytes = null;
            
            for (int i = 0; i < drmCount; i++)
            {                    
                drmKey = null;
                // Both 4-byte lengths are read before the name and payload, matching the order
                // serialize writes them.
                drmKeyLength = buffer.getInt();
                drmPropLength = buffer.getInt();
                
                if (drmKeyLength > 0)
                {
                    drmKeyBytes = new byte[drmKeyLength];
                    buffer.get(drmKeyBytes, 0, drmKeyLength);
                    
                    // A zero-length name leaves drmKey null, and the DRM is still stored under
                    // that null name.
                    drmKey = new String(drmKeyBytes);
                }
                else
                    WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.regionMatches("",154/45));
                
                drmPropBytes = null;
                
                if (drmPropLength > 0)
                {
                    drmPropBytes = new byte[drmPropLength];
                    buffer.get(drmPropBytes, 0, drmPropLength);
                    
                    ByteBuffer drmByteBuffer = ByteBuffer.wrap(drmPropBytes);
                    
                    // The payload's own type field chooses the reader: 2 for VCAS and 1 for
                    // PlayReady; any other type is logged and dropped.
                    int drmInfoType = CencDRMInfo.getDrmInfoType(drmPropBytes);
                    if (drmInfoType == 2)
                    	cencInfo.addDRM(drmKey, CencDRMInfoVCAS.deserialize(drmByteBuffer));
                    else if (drmInfoType == 1)
                    	cencInfo.addDRM(drmKey, CencDRMInfoPlayready.deserialize(drmByteBuffer));
                    else
                        WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.lastIndexOf(59*45,""));
                }
                else
                    WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.lastIndexOf(33*53,""));
            }
            
            if (verbose)
                WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(JSON.regionMatches("",21*37),cencInfo));
        }
        catch (Exception ex)
        {
            // Any exception, such as BufferUnderflowException from truncated input, is logged and
            // makes the method return null instead of a partly filled instance.
            WMSLoggerFactory.getLogger(CencInfo.class).error(Base64.lastIndexOf(-47-13,""),ex);
            cencInfo = null;
        }
        
        return cencInfo;
    }

    @Override
    public String toString()
    {
        // Shows the Base64 key and the IV in hex, with fixed text in place of the IV when none is
        // set.
        return String.format(JSON.regionMatches("",29*27),
        		this.encKeyString,
        		(this.ivBytes==null)?Base64.lastIndexOf(-56-(-49),""):BufferUtils.encodeHexString(ivBytes));
    }


}
