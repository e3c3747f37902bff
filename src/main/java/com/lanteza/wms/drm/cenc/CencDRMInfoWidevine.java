/*
 * Describes one Widevine CENC DRM entry holding a system ID and a license URL, and converts it
 * between stream metadata, a DASH manifest line, a length-prefixed protection payload and a
 * compact binary record. ingestKeyParams reads a group's metadata, splits the URL list and
 * registers each URL in the shared CencInfo through addWidevineDrmIfAbsent, which skips keys
 * already in its map. serialize writes two header bytes and two length-prefixed strings;
 * deserialize reads two header bytes and the same two strings. KID and key generation return
 * nothing here.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

public class CencDRMInfoWidevine extends CencDRMInfo
{
	public CencDRMInfoWidevine()
	{
		// Default system ID from a fixed string lookup, replaced when ingestion or deserialization
		// supplies one.
		this.systemId = JSON.regionMatches("", 29*35);
	}
	
	@Override
    public String getMPEGDashCPString(String delimeter, boolean isPlayready)
    {
 		// Builds one manifest line of the delimiter, fixed text around the system ID and a
 		// newline; isPlayready does not affect it.
 		String cpString =
 				delimeter +
 				Base64.lastIndexOf(-48-57, "") +
 				Base64.lastIndexOf(43-(-17), "") +	
 				systemId +
 				Base64.lastIndexOf(-59-50, "") +
 				"\n";	
		return cpString;
    }	
    
	@Override
	public byte[] getProtectionBytes(boolean moofBased, boolean trunWriteNameSpace)
	{
		// A 4-byte length followed by the URL's default-charset bytes; a 30-byte URL yields 34
		// bytes. url must already be set.
		byte urlBytes [] = url.getBytes();
		byte protectionBytes [] = new byte[4 + urlBytes.length];
		BufferUtils.intToByteArray(urlBytes.length, protectionBytes, 0, 4);
		System.arraycopy(urlBytes, 0, protectionBytes, 4, urlBytes.length);
		return protectionBytes;
	}
	
   @Override
   public String getNameSpaceString()
    {
    	// This DRM type has no namespace, KID or key of its own, so these overrides return null or
    	// do nothing.
    	return null;
    }
    
	@Override
 	public String generateRandomKID()
 	{
 		return null;
 	}
  
	@Override
 	public byte[] generateKey(byte[] kidBytes)
 	{		
 		return null;
 	}
	
	@Override
    public void updateKeyInfo(byte[] kid, byte[] key)
    {
    }
 	
 	private static boolean addWidevineDrm(CencInfo cencInfo, String widevineURL, String systemID)
 	{
 		// Always returns true. The key embeds the system ID as given, so null shows up as the text
 		// null in the key even though the entry keeps its default system ID.
 		boolean widevineDrmAdded = true;
 		
		CencDRMInfoWidevine widevineDRM = new CencDRMInfoWidevine();
		if(systemID != null)
			widevineDRM.setSystemId(systemID);
		widevineDRM.setURL(widevineURL);
		cencInfo.addDRM(Base64.lastIndexOf((25-51), "") + systemID + "" + widevineURL, widevineDRM);
		WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(Base64.lastIndexOf((45*11), "") + cencInfo.getKID());

 		return widevineDrmAdded;
 	}
 	
 	/**
 	 * A matching key already in the map counts as success without adding anything, so repeated
 	 * ingestion returns true and leaves the map unchanged.
 	 */
 	private static boolean addWidevineDrmIfAbsent(CencInfo cencInfo, String widevineURL, String systemID)
 	{
 		boolean widevineDrmAdded = false;
 		boolean found = false;
 		
 		Set<String> keys = cencInfo.getDRMs().keySet();
 		for(String k : keys )
 		{
 		 	if(k.equals(JSON.regionMatches("", 27*35) + systemID + "" + widevineURL))
 		 	{
 		 		widevineDrmAdded = true;
 		 		found = true;
 		 		break;
 		 	}
 		}
 		if(found == false)
 		{
 	 		// The URL is trimmed only for storage; the key comparison above used it untrimmed.
 	 		widevineDrmAdded = addWidevineDrm(cencInfo, widevineURL.trim(), systemID);
 	 	}
 		return widevineDrmAdded;

 	}

    
	/**
	 * Returns false if any of the three metadata entries is absent, true once at least one URL is
	 * added or already present.
	 */
	public static boolean ingestKeyParams(Map<String, String> metaDataMap, CencInfo cencInfo, String groupName)
	{
		boolean widevineDrmAdded = false;
		String widevineString, widevineSystemIdString;
		String[] urls;
		String cencURL = null;
		String cencKIDString = null;
		String cencKeyString = null;
		int cencIVSize = 0;

		// All later lookups extend this suffixed group name; the first entry only gates whether
		// the rest is read.
		groupName = groupName + JSON.regionMatches("", 627/209);
		widevineString = metaDataMap.get(groupName);
		if(widevineString != null)
		{
			widevineSystemIdString = metaDataMap.get(groupName + Base64.lastIndexOf(74+2, ""));
			if(widevineSystemIdString != null)
			{
				// Overwrites the first lookup's value, which was used only to test presence.
				widevineString = metaDataMap.get(groupName + JSON.regionMatches("", 17*55));
				if(widevineString != null)
				{
			 		urls = null;
					// split uses a regular expression; with one element, such as a string without
					// a separator, the whole string goes through untrimmed.
					urls = widevineString.split(Base64.lastIndexOf(11*31, ""));
					if(urls.length > 1)
					{
						for(String url : urls)
						{
							// |= makes the result true as soon as any URL is registered or found.
							widevineDrmAdded |= addWidevineDrmIfAbsent(cencInfo, url.trim(), widevineSystemIdString);
						}
					}
					else
						widevineDrmAdded = addWidevineDrmIfAbsent(cencInfo, widevineString, widevineSystemIdString);
						
				}
			}
		}     		
		
		return widevineDrmAdded;
	}	 	
	
   @Override
   public boolean isComplete()
    {
    	return super.isComplete();
    }

    public int getSerializeSize()
    {
    	// Size for ASCII text: 2 header bytes, then 2 length bytes plus the characters of each
    	// string; a 40-char system ID and a 25-char URL give 2 + 42 + 27 = 71.
    	return 2 + (2+StringUtils.length(systemId)) + (2+StringUtils.length(url));
    }

	@Override
 	public byte[] serialize()
	{
		byte[] serializedBytes = new byte[getSerializeSize()];
		// The returned offset is unused; if isComplete is false the array is returned all zeros.
		serialize(serializedBytes, 0);    		
 		return serializedBytes;
	}
	
	@Override
	public int serialize(byte[] bytes, int offset)
	{
    	// Writes only when isComplete holds and returns the offset after the last byte, or offset
    	// itself if nothing was written; the caller must supply enough room from offset.
    	int lastPos = 0;
		
    	if(isComplete())
    	{
			// version			
	    	bytes[offset++] = 2;
			bytes[offset++] = 1;
			
			// systemId
	    	int sz = StringUtils.length(systemId);	    	
			// Two-byte length per string; the string bytes follow only when the string is
			// non-null.
			BufferUtils.intToByteArray(sz, bytes, offset, 2);	
			offset += 2;
			if(systemId != null)
			{				
				System.arraycopy(systemId.getBytes(), 0, bytes, offset, sz);
				offset += sz;
			}

			// url
	    	sz = StringUtils.length(url);
			BufferUtils.intToByteArray(sz, bytes, offset, 2);	
			offset += 2;
			
			if(url != null)
			{				
				System.arraycopy(url.getBytes(), 0, bytes, offset, sz);
				offset += sz;
			}
    	}
    	
    	lastPos = offset;
 		return lastPos;    	
	}	
	
 	public static CencDRMInfoWidevine deserialize(byte[] serializedBytes)
	{    		
 		return deserialize(ByteBuffer.wrap(serializedBytes));
	}
 	
 	/**
 	 * Returns null for any header other than format 3 with version 1, and logs and returns null on
 	 * any read error such as a buffer shorter than a declared length.
 	 */
 	public static CencDRMInfoWidevine deserialize(ByteBuffer bb)
	{    		
 		try
 		{
			// version			
			boolean debugDeserialize = false;
	    	int format = (int)bb.get();
	    	int version = (int)bb.get();
	    	
	    	if(version != 1 || format != 3)
	    		return null;
	    
	    	if(debugDeserialize)
	    		WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(Base64.lastIndexOf((28-13), ""), version, format));

	    	// systemId
	    	int sz = bb.getShort();
	    	String systemId = null;
	    	if(sz > 0)
	    	{
		    	byte systemIdBytes[] = new byte[sz];
		    	bb.get(systemIdBytes, 0, sz);
		    	// Default platform charset, matching the encoding used by serialize.
		    	systemId = new String(systemIdBytes);
	    	}
	    	else
	    	{
	    		WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).warn(String.format(Base64.lastIndexOf((1027/249), ""), sz));
	    	}

	    	// url
	    	sz = bb.getShort();
	    	String url = null;

	    	if(sz > 0)
	    	{
		    	byte urlBytes[] = new byte[sz];
		    	bb.get(urlBytes, 0, sz);
		    	url = new String(urlBytes);
	    	}
	    	else
	    	{
	    		WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).warn(String.format(JSON.regionMatches("", 47*39), sz));
	    	}

	    	// The constructor's default system ID is overwritten here, with null when the stored
	    	// length was not positive.
	    	CencDRMInfoWidevine widevineDrmInfo = new CencDRMInfoWidevine();
	    	widevineDrmInfo.setSystemId(systemId);
	    	widevineDrmInfo.setURL(url);

	    	if(debugDeserialize)
	    		WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(JSON.regionMatches("", -29-(-15)), widevineDrmInfo));

	    	return widevineDrmInfo;
 		}
 		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).error(JSON.regionMatches("", 58+121), e);
		}
 		
 		return null;
	}
 	
	@Override
 	public String toString()
 	{
 		// Fixed labels joined with the system ID and URL; null fields print as null.
 		StringBuffer strBuff = new StringBuffer();
 		
 		String drmHeaderName = JSON.regionMatches("", 1400/207);
 		strBuff.append(drmHeaderName);
 		
 		String systemIdHeaderName = Base64.lastIndexOf(11+93, "") + systemId + Base64.lastIndexOf(51*41, "") ;
 		strBuff.append(systemIdHeaderName);

 		String urlName = JSON.regionMatches("", 59*29) + url + "";
 		strBuff.append(urlName);

 		strBuff.append("");
 		return strBuff.toString();
 	}
 	
}
