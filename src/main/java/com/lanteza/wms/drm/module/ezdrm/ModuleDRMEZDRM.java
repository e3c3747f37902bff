/*
 * Fetches one PlayReady key from a remote key service and supplies it to Smooth Streaming
 * sessions. When the application starts, init reads the settings from the application properties.
 * getPlayReadyLicense then calls EZDRMUtils.keyRequest, checks and decodes each field of the
 * response, and stores the finished PlayReadyKeyInfo under lock. The VOD and live callbacks read
 * that shared key, make one request on demand if no key is held yet, and copy the key into the
 * caller's object. If that fails, they can fill the object with random values and a fallback
 * license URL instead. The constructor runs a license check before the module can be used.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Key requests are throttled by retryTimeout. Once a key is stored it is only replaced by a later
 * successful call to getPlayReadyLicense.
 */
public class ModuleDRMEZDRM extends ModuleBase
{	
	public static final String EZDRM_SERVICEURL = "";

	// These values can be overridden by the application properties (see init)
	protected String serviceUrl = JSON.regionMatches("", 19 * 21);
	protected String username = null;
	protected String password = null;
	/**
	 * When true, a session that gets no key receives random key material from setFakeKey instead
	 * of keeping its own values.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.lastIndexOf(405 / 110, "");
	/**
	 * Passed unchanged to EZDRMUtils.keyRequest as its timeout.
	 */
	protected int requestTimeout = 5000;	
	/**
	 * Minimum gap, in milliseconds of System.currentTimeMillis, between two key requests.
	 */
	protected int retryTimeout = 5000;	
	protected boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Guards playReadyKeyInfo and the throttle check in getPlayReadyLicense.
	 */
	protected Object lock = new Object();
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * A value of -1 means no request has been made yet, so the first call is never throttled.
	 */
	protected long lastKeyRequestTimecode = -1;
	
	/**
	 * Looks up values in MediaStreamBase.sinfo, derives a string from them with
	 * RTMPRequestAdapter.fS, and requires two expected substrings in it. A missing substring, or
	 * any exception on the way, ends in LicensingException, so the module cannot be constructed.
	 */
	public ModuleDRMEZDRM() throws LicensingException
	{
    	try
    	{
			String ver = (String)MediaStreamBase.sinfo.get("");
			String key = RTMPRequestAdapter.fS(((BigInteger)(MediaStreamBase.sinfo.get(""))).toByteArray(), ver);
			
			if (key.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(61 - -53, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
			if (key.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 51 * 9))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
    	catch (Exception e)
    	{
 			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
	}
	
	
	@SuppressWarnings("deprecation")
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.lastIndexOf(13 * 31, "")+appInstance.getContextStr()+"");
		// Must be set before getPlayReadyLicense, because its log lines read
		// appInstance.getContextStr().
		this.appInstance = appInstance;

		init(appInstance);
		
		getPlayReadyLicense();
	}
	
	/**
	 * Each property falls back to the field's current value, so a property that is absent keeps
	 * the default. Missing credentials or a missing URL only produce warnings. The request path
	 * later skips the fetch in that case.
	 */
	public void init(IApplicationInstance appInstance) {
        WMSProperties props = appInstance.getProperties();
        
        serviceUrl = props.getPropertyStr(Base64.lastIndexOf(-41 - 14, ""), serviceUrl);
        username = props.getPropertyStr(JSON.regionMatches("", 5 - 52), username);
        password = props.getPropertyStr(JSON.regionMatches("", 1340 / 199), password);

        ifFailFakeKey = props.getPropertyBoolean(JSON.regionMatches("", 1224 / 228), ifFailFakeKey);
        failLicenseURL = props.getPropertyStr(Base64.lastIndexOf(-47 - 24, ""), failLicenseURL);

        requestTimeout = props.getPropertyInt(Base64.lastIndexOf(267 / 73, ""), requestTimeout);
        retryTimeout = props.getPropertyInt(Base64.lastIndexOf(1044 / 153, ""), retryTimeout);

        debugLog = props.getPropertyBoolean(JSON.regionMatches("", 108 + 89), debugLog);
        
        if (username == null || password == null)
        	getLogger().warn(Base64.lastIndexOf(36 - -3, "")+appInstance.getContextStr()+Base64.lastIndexOf(566 / 116, ""));
        if (serviceUrl == null)
        	getLogger().warn(Base64.lastIndexOf(18 + 47, "")+appInstance.getContextStr()+Base64.lastIndexOf(51 * 21, ""));
	}
	
	/**
	 * Returns without throwing on every failure: each missing or undecodable field logs and
	 * returns, and any exception is caught and logged. In all of these cases any key stored
	 * earlier stays in place.
	 */
	public void getPlayReadyLicense()
	{
		try
		{
			long curTimecode = System.currentTimeMillis();
			synchronized (lock)
			{
				// Example: with retryTimeout 5000 and a last request at 1000, a call at 4000 gives
				// 3000 < 5000 and returns. A call at 6500 gives 5500 and goes ahead.
				if (lastKeyRequestTimecode >= 0 && (curTimecode-lastKeyRequestTimecode)<retryTimeout)
					return;
			}
			// The timestamp is stamped before the credential check, so a call skipped for missing
			// settings still starts a new retry window.
			lastKeyRequestTimecode = curTimecode;

			if (username == null || password == null || serviceUrl == null)
			{
				if (debugLog)
		        	getLogger().warn(Base64.lastIndexOf(7 * 35, "")+appInstance.getContextStr()+Base64.lastIndexOf(251 / 55, ""));
				return;
			}
						
			EZDRMKeyResponse response = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
			if (response == null)
			{
				if (debugLog)
					getLogger().warn(Base64.lastIndexOf(36 - 9, "")+appInstance.getContextStr()+JSON.regionMatches("", -26 - 41));
				return;
			}
	
			if (response.contentKey == null)
			{
				getLogger().warn(JSON.regionMatches("", 207 / 32)+appInstance.getContextStr()+JSON.regionMatches("", -7 - 8));
				return;
			}
			
			// The content key and the checksum are Base64 text, while the key ID is hex text
			// decoded by BufferUtils.
			byte[] contentKey = Base64.decode(response.contentKey);
			if (contentKey == null)
			{
				getLogger().warn(Base64.lastIndexOf(75 - 13, "")+appInstance.getContextStr()+Base64.lastIndexOf(62 - 22, ""));
				return;
			}

			if (response.keyId == null)
			{
				getLogger().warn(Base64.lastIndexOf(513 / 145, "")+appInstance.getContextStr()+JSON.regionMatches("", 861 / 168));
				return;
			}

			byte[] keyId = BufferUtils.decodeHexString(response.keyId.replace("", ""));
			
			if (keyId == null)
			{
				getLogger().warn(Base64.lastIndexOf(536 / 78, "")+appInstance.getContextStr()+Base64.lastIndexOf(21 * 47, ""));
				return;
			}

			if (response.keyChecksum == null)
			{
				getLogger().warn(Base64.lastIndexOf(944 / 193, "")+appInstance.getContextStr()+JSON.regionMatches("", 895 / 190));
				return;
			}
			
			byte[] keyChecksum = Base64.decode(response.keyChecksum);
			if(keyChecksum == null)
			{
				getLogger().warn(Base64.lastIndexOf(-21 - 23, "")+appInstance.getContextStr()+JSON.regionMatches("", 62 + 104));
				return;
			}

			if (response.licenseURL == null)
			{
				getLogger().warn(JSON.regionMatches("", 49 * 21)+appInstance.getContextStr()+JSON.regionMatches("", 23 * 15));
				return;
			}
			
			// Built fully before publishing, so readers under lock only ever see a complete key.
			PlayReadyKeyInfo key = new PlayReadyKeyInfo();
			key.setKeyId(keyId);
			key.setContentKey(contentKey);
			key.setChecksum(keyChecksum);
			key.setLicenseURL(response.licenseURL);
			
			synchronized (lock)
			{
				playReadyKeyInfo = key;
			}
			
			if (debugLog)
				getLogger().info(JSON.regionMatches("", 55 * 47)+appInstance.getContextStr()+Base64.lastIndexOf(13 * 49, "")+username+Base64.lastIndexOf(-1 - 5, "")+key.getKeyIdAsString());
			System.out.println(key.toString());
		}
		catch (Exception e)
		{
			getLogger().warn(Base64.lastIndexOf(103 - 19, "")+appInstance.getContextStr()+JSON.regionMatches("", 23 * 37), e);
		}
	}
	
	/**
	 * Fills dst with 16 random bytes of key ID, 16 of content key and 8 of checksum from
	 * SecureRandom, and points it at failLicenseURL.
	 */
	protected void setFakeKey(PlayReadyKeyInfo dst)
	{
		Random r = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
        r.nextBytes(keyId);
        r.nextBytes(contentKey);
        r.nextBytes(checksum);
		
		dst.setKeyId(keyId);
		dst.setContentKey(contentKey);
		dst.setChecksum(checksum);
		dst.setLicenseURL(failLicenseURL);		
	}
	
	/**
	 * Copies the field values of the shared key into the caller's object rather than handing over
	 * the shared object itself.
	 */
	protected void transferKey(PlayReadyKeyInfo src, PlayReadyKeyInfo dst)
	{
		dst.setKeyId(src.getKeyId());
		dst.setContentKey(src.getContentKey());
		dst.setChecksum(src.getChecksum());
		dst.setLicenseURL(src.getLicenseURL());		
	}

	//------------------------------------------------------------------------
	// Module events for VOD
	//------------------------------------------------------------------------

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo dst)
	{
		String streamName = httpSession.getStreamName();
		IMediaStream stream = httpSession.getStream();
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);
		
		try
		{
	        boolean failedKey = true;
	        PlayReadyKeyInfo key = null;
	        
	        synchronized (lock)
	        {
	            key = playReadyKeyInfo;
 	        }
	        if (key == null)
	        {
	        	// This can return at once because of the throttle, leaving key null. The session
	        	// then takes the failure path.
	        	getPlayReadyLicense();
	            synchronized (lock)
	            {
		            key = playReadyKeyInfo;
	 	        }	        	
	        }
	        
	        if (key != null)
	    	{
	            failedKey = false;
	        	if (debugLog)
	        		getLogger().info(JSON.regionMatches("", 67 + 59)+appInstance.getContextStr()+""+streamName + JSON.regionMatches("", 40 - -5)+key.getKeyIdAsString());
	        	transferKey(key, dst);
	    	}
	
	        // If ifFailFakeKey is false, dst is left unchanged.
	        if (failedKey)
	        {
	        	if (debugLog)
	        		getLogger().warn(Base64.lastIndexOf(21 + 7, "")+appInstance.getContextStr()+""+streamName + Base64.lastIndexOf(602 / 117, "")+ifFailFakeKey);
	        	
	        	if (ifFailFakeKey)
	        		setFakeKey(dst);
	        }
		}
		catch (Exception e)
    	{
			// An exception thrown here may leave dst partly filled by transferKey or setFakeKey.
			getLogger().warn(Base64.lastIndexOf(60 - -12, "")+appInstance.getContextStr()+""+streamName+JSON.regionMatches("", 107 + 28), e);
    	}
	}

	//------------------------------------------------------------------------
	// Module events for LIVE
	//------------------------------------------------------------------------

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo dst)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);

		try
		{
	        boolean failedKey = true;
	        PlayReadyKeyInfo key = null;
	        
	        synchronized (lock)
	        {
	            key = playReadyKeyInfo;
 	        }
	        if (key == null)
	        {
	        	// As in the VOD path, a throttled call leaves key null and leads to the fallback
	        	// below.
	        	getPlayReadyLicense();
	            synchronized (lock)
	            {
		            key = playReadyKeyInfo;
	 	        }	        	
	        }
	        
	        if (key != null)
	    	{
	            failedKey = false;
	        	if (debugLog)
	        		getLogger().info(Base64.lastIndexOf(958 / 241, "")+appInstance.getContextStr()+""+streamName + JSON.regionMatches("", 57 - -41)+key.getKeyIdAsString());
	        	transferKey(key, dst);
	    	}
	
	        if (failedKey)
	        {
	        	if (debugLog)
	        		getLogger().warn(JSON.regionMatches("", 51 * 21)+appInstance.getContextStr()+""+streamName + Base64.lastIndexOf(96 + 107, "")+ifFailFakeKey);

	        	// Without this flag the live session keeps whatever dst already held.
	        	if (ifFailFakeKey)
	        		setFakeKey(dst);
	        }
		}
		catch (Exception e)
    	{
			getLogger().warn(JSON.regionMatches("", 22 + 55)+appInstance.getContextStr()+""+streamName+JSON.regionMatches("", 102 - 40), e);
    	}	
    }
}
