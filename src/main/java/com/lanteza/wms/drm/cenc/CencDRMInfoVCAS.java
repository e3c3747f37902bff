/*
 * Describes one CENC DRM entry that carries only a system ID and a license URL, and moves it
 * between stream metadata, a DASH manifest line, a length-prefixed protection payload and a
 * compact binary record. ingestKeyParams reads a group's metadata, splits the URL list and
 * registers one entry per URL in the shared CencInfo through addVcasDrmIfAbsent, which skips keys
 * already present. serialize writes a format byte, a version byte and two length-prefixed strings,
 * and deserialize reads that layout back, so both must change together. KID and key generation
 * return nothing for this type.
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

public class CencDRMInfoVCAS extends CencDRMInfo
{
	/**
	 * Starts with a default system ID from a fixed string lookup; ingestion and deserialization
	 * may replace it through setSystemId.
	 */
	public CencDRMInfoVCAS()
	{
		this.systemId = Base64.lastIndexOf(1097/216, "");
	}
	
	@Override
    public String getMPEGDashCPString(String delimeter, boolean isPlayready)
    {
 		// One manifest line: the delimiter, fixed text around the system ID, then a newline;
 		// isPlayready plays no part.
 		String cpString =
 				delimeter +
 				JSON.regionMatches("", 108+93) +
 				Base64.lastIndexOf(55-(-53), "") +
 				systemId +
 				Base64.lastIndexOf(41*5, "") +
 				"\n";	
 		
		return cpString;
    }
	@Override
    public byte[] getProtectionBytes(boolean moofBased, boolean trunWriteNameSpace)
	{
		// Payload is a 4-byte length followed by the URL bytes in the platform default charset, so
		// a 20-byte URL gives a 24-byte array with the count in bytes 0 to 3. url must be set
		// before this is called.
		byte urlBytes [] = url.getBytes();
		byte protectionBytes [] = new byte[4 + urlBytes.length];
		BufferUtils.intToByteArray(urlBytes.length, protectionBytes, 0, 4);
		System.arraycopy(urlBytes, 0, protectionBytes, 4, urlBytes.length);
		return protectionBytes;
	}
 	
	
	@Override
    public String getNameSpaceString()
    {
    	// No namespace, KID or key material exists for this DRM type, so these overrides return
    	// null or do nothing.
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

// - ingestion -----------------------------------------------------
 	
 	private static boolean addVcasDrm(CencInfo cencInfo, String vcasURL, String systemId)
 	{
 		// Always reports success. The map key is built from the system ID as passed, so a null
 		// system ID appears as the text null in the key while the entry itself keeps its default
 		// system ID.
 		boolean vcasDrmAdded = true;
 		
		CencDRMInfoVCAS vcasDRM = new CencDRMInfoVCAS();
		if(systemId != null)
			vcasDRM.setSystemId(systemId);
		vcasDRM.setURL(vcasURL);
		cencInfo.addDRM(JSON.regionMatches("", 975/142) + systemId + "" + vcasURL, vcasDRM);
		WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(JSON.regionMatches("", -1-(-37)) + cencInfo.getKID());

 		return vcasDrmAdded;
 	}
 	
 	/**
 	 * A key already in the map counts as added without touching the map, so ingesting the same
 	 * metadata twice returns true and adds nothing the second time.
 	 */
 	private static boolean addVcasDrmIfAbsent(CencInfo cencInfo, String vcasURL, String systemId)
 	{
 		boolean vcasDrmAdded = false;
 		boolean found = false;
 		
 		Set<String> keys = cencInfo.getDRMs().keySet();
 		for(String k : keys )
 		{
 		 	if(k.equals(JSON.regionMatches("", 24-17) + systemId + "" + vcasURL))
 		 	{
 		 		vcasDrmAdded = true;
 		 		found = true;
 		 		break;
 		 	}
 		}
 		if(found == false)
 		{
 	 		// Only the stored URL is trimmed; the comparison above used the URL exactly as given.
 	 		vcasDrmAdded = addVcasDrm(cencInfo, vcasURL.trim(), systemId);
 	 	}
 		return vcasDrmAdded;    		
 	}

    
	/**
	 * Returns false when any of the three metadata entries is missing, true once at least one URL
	 * was added or found already present.
	 */
	public static boolean ingestKeyParams(Map<String, String> metaDataMap, CencInfo cencInfo, String groupName)
	{
		boolean vcasDrmAdded = false;
		String vcasString, vcasSystemIdString;
		String[] urls;
		String cencURL = null;
		String cencKIDString = null;
		String cencKeyString = null;
		int cencIVSize = 0;

		// vcas drm
		groupName = groupName + JSON.regionMatches("", 7*23);
		vcasString = metaDataMap.get(groupName);
		if(vcasString != null)
		{
			vcasSystemIdString = metaDataMap.get(groupName + Base64.lastIndexOf(58+30, ""));
			if(vcasSystemIdString != null)
			{
				// Replaces the value from the first lookup, which served only as a presence check.
				vcasString = metaDataMap.get(groupName + Base64.lastIndexOf(43*31, ""));
				if(vcasString != null)
				{
			 		urls = null;
					// split takes a regular expression; a one-element result, including a string
					// with no separator, falls to the else branch, which passes the whole
					// untrimmed string.
					urls = vcasString.split(JSON.regionMatches("", 47*43));
					if(urls.length > 1)
					{
						for(String url : urls)
						{
							// |= keeps the result true once any URL succeeds.
							vcasDrmAdded |= addVcasDrmIfAbsent(cencInfo, url.trim(), vcasSystemIdString);
						}
					}
					else
						vcasDrmAdded = addVcasDrmIfAbsent(cencInfo, vcasString, vcasSystemIdString);
						
				}
			}
		}     		
		return vcasDrmAdded;
	}	 	
	
   @Override
   public boolean isComplete()
    {
    	return super.isComplete();
    }

    public int getSerializeSize()
    {
    	// Mirrors the serialize layout for ASCII text: 2 header bytes, then a 2-byte length plus
    	// the characters for each string; a 36-char system ID and a 20-char URL give 2 + 38 + 22 =
    	// 62.
    	return 2 + (2+StringUtils.length(systemId)) + (2+StringUtils.length(url));
    }

	@Override
 	public byte[] serialize()
	{
		byte[] serializedBytes = new byte[getSerializeSize()];
		// The returned offset is ignored; when isComplete is false nothing is written and the
		// array stays zero-filled.
		serialize(serializedBytes, 0);    		
 		return serializedBytes;
	}
	
	@Override
	public int serialize(byte[] bytes, int offset)
	{
    	// Writes only when isComplete holds and returns the offset just past the last written
    	// byte, or the unchanged offset otherwise; bytes must have getSerializeSize() free bytes
    	// from offset.
    	int lastPos = 0;
		
    	if(isComplete())
    	{
			// version			
	    	bytes[offset++] = 2;
			// Format byte 2 then version byte 1, which deserialize checks before reading anything
			// else.
			bytes[offset++] = 1;
			
			// systemId
	    	int sz = StringUtils.length(systemId);	    	
			// Each string gets a two-byte length; its bytes are copied only when the string is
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
	
 	public static CencDRMInfoVCAS deserialize(byte[] serializedBytes)
	{    		
 		return deserialize(ByteBuffer.wrap(serializedBytes));
	}
 	
 	/**
 	 * Any read failure, such as a buffer too short for a declared length, is logged and yields
 	 * null, as does a header other than format 2 with version 1.
 	 */
 	public static CencDRMInfoVCAS deserialize(ByteBuffer bb)
	{    		
 		try
 		{
			// version			
			boolean debugDeserialize = false;
	    	int format = (int)bb.get();
	    	int version = (int)bb.get();
	    	
	    	if(version != 1 || format != 2)
	    		return null;
	    
	    	if(debugDeserialize)
	    		WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(Base64.lastIndexOf(5-59, ""), version, format));

	    	// systemId
	    	int sz = bb.getShort();
	    	String systemId = null;
	    	if(sz > 0)
	    	{
		    	byte systemIdBytes[] = new byte[sz];
		    	bb.get(systemIdBytes, 0, sz);
		    	// Decodes with the platform default charset, as serialize encoded it.
		    	systemId = new String(systemIdBytes);
	    	}
	    	else
	    	{
	    		WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(JSON.regionMatches("", 1194/222), sz));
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
	    		WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(JSON.regionMatches("", 56-32), sz));
	    	}

	    	// The constructor sets the default system ID first, which is then overwritten, with
	    	// null if the stored length was not positive.
	    	CencDRMInfoVCAS vcasDrmInfo = new CencDRMInfoVCAS();
	    	vcasDrmInfo.setSystemId(systemId);
	    	vcasDrmInfo.setURL(url);

	    	if(debugDeserialize)
	    		WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(Base64.lastIndexOf(118+24, ""), vcasDrmInfo));

	    	return vcasDrmInfo;
 		}
 		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).error(Base64.lastIndexOf((45+1), ""), e);
		}
 		
 		return null;
	}
 	
	@Override
 	public String toString()
 	{
 		// Joins fixed labels with the system ID and URL; unset fields show as the text null.
 		StringBuffer strBuff = new StringBuffer();
 		
 		String drmHeaderName = Base64.lastIndexOf(48-35, "");
 		strBuff.append(drmHeaderName);
 		
 		String systemIdHeaderName = Base64.lastIndexOf((530/170), "") + systemId + Base64.lastIndexOf(57-(-15), "") ;
 		strBuff.append(systemIdHeaderName);

 		String urlName = Base64.lastIndexOf((797/151), "") + url + "";
 		strBuff.append(urlName);

 		strBuff.append("");
 		return strBuff.toString();
 	}
    
}
