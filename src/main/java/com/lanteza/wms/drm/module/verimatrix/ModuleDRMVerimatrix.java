/*
 * Attaches content keys and license or key URLs to HLS (Cupertino) chunks, MPEG-DASH CENC chunks
 * and Smooth Streaming PlayReady info, fetching keys through one prefetch cache per chunked
 * protocol. onAppStart loads properties, which build the random source, the stream-to-resource
 * mapper and the caches, and then starts a pinger thread; onAppStop deactivates the caches and
 * stops the pinger. The HLS and DASH chunk callbacks map the stream to a resource, keep a
 * VerimatrixSession in the index's or packetizer's property map, derive a key position from the
 * chunk index and rotation settings, and ask getKey for it. When no real key can be attached and
 * the matching fail-fake-key option is on, random key bytes and the fail license URL are used
 * instead. ping, driven by the pinger, updates the per-server availability flags under lock and
 * trims the caches.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoVCAS;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ModuleDRMVerimatrix extends ModuleBase
{
	public final static String DEFAULT_SMOOTHFAILLICENSEURL = "";
	public final static boolean DEFAULT_SMOOTHIFFAILFAKEKEY = false;
	public final static int DEFAULT_SMOOTHREQUESTTIMEOUT = 5000;
	public final static boolean DEFAULT_SMOOTHKEYSERVERSECURE = false;
	
	public final static String DEFAULT_CUPERTINOFAILLICENSEURL = "";
	public final static boolean DEFAULT_CUPERTINOIFFAILFAKEKEY = false;
	public final static int DEFAULT_CUPERTINOREQUESTTIMEOUT = 5000;
	public final static boolean DEFAULT_CUPERTINOKEYSERVERSECURE = false;
	public final static String DEFAULT_CUPERTINOLIVESTREAMPACKETIZER = "";
	public final static int DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT = 1;
	public final static int DEFAULT_CUPERTINOKEYROTATEINTERVAL = 0;
	public final static boolean DEFAULT_CUPERTINOCALLCREATE = false;
	
	public final static String DEFAULT_STREAMTORESOURCEMAPPERPATH = "";
	
	public final static int DEFAULT_PINGTIMEOUT = 4000;
	public final static int DEFAULT_PINGINTERVAL = 4000;
		
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	
	public final static String VTYPE_LIVE = "";
	public final static String VTYPE_VOD = "";
	
	/**
	 * Byte length of every placeholder, fake content key and fake key ID this class allocates for
	 * its protocol.
	 */
	public final static int CUPERTINO_KEYLENGTH = 16;
	public final static int SMOOTH_KEYLENGTH = 16;
	public final static int MPEGDASH_KEYLENGTH = 16;

	/**
	 * Private protocol codes used only by hasKeyServer; isServerAvailable and the cache dispatch
	 * use the VerimatrixResource.RESOURCE_TYPE_* constants instead.
	 */
	private static int cupertinoType = 1;
	private static int smoothType = 2;
	private static int mpegdashType = 3;
	
	/**
	 * When false, both HLS callbacks return before touching any session or key state.
	 */
	protected boolean protectCupertinoStreaming = false;
	protected String cupertinoKeyServerIpAddress = null;
	/**
	 * Port used when the key server port properties are absent.
	 */
	protected int cupertinoKeyServerPort = 12684;
	/**
	 * Written by ping under lock from the last ping's status code and read by isServerAvailable;
	 * stays true when no pinger runs.
	 */
	protected boolean cupertinoKeyServerAvailable = true;
	protected boolean cupertinoKeyServerSecure = false;
	/**
	 * When true, chunks that cannot get a real key are given random key bytes and
	 * cupertinoFailLicenseURL instead of being left without a key.
	 */
	protected boolean cupertinoIfFailFakeKey = false;
	protected String cupertinoFailLicenseURL = Base64.lastIndexOf(26 - 31, "");
	protected int cupertinoRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;
	protected String cupertinoLiveStreamPacketizer = Base64.lastIndexOf(3 * 5, "");
	/**
	 * Replaced in loadProperties by the packetizer's chunk duration target; fillInResource divides
	 * the key rotate interval by it to get live chunks per key.
	 */
	protected int cupertinoLiveChunkDurationTarget = 10000;
	/**
	 * Replaced in loadProperties by the VOD streamer's chunk duration target; divisor for VOD
	 * chunks per key.
	 */
	protected int cupertinoVodChunkDurationTarget = 10000;
	/**
	 * When true, a VOD session's key position comes from its numeric HTTP session id rather than
	 * from the chunk index.
	 */
	protected boolean cupertinoVodPerSessionKeys = false;
	
	/**
	 * Rotation interval applied to resources whose own interval is negative; zero or less disables
	 * rotation and prefetching of the next key.
	 */
	protected int cupertinoKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
	/**
	 * Position count applied to resources whose own count is negative; the modulo base for
	 * rotating positions.
	 */
	protected int cupertinoDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
	/**
	 * When true, the first chunk of a session calls createKey, which queues prefetches of the
	 * filler key positions.
	 */
	protected boolean cupertinoCallCreate = DEFAULT_CUPERTINOCALLCREATE;
	
	/**
	 * When false, both Smooth Streaming callbacks return without attaching any PlayReady data.
	 */
	protected boolean protectSmoothStreaming = false;
	protected String smoothKeyServerIpAddress = null;
	protected int smoothKeyServerPort = 12681;
	protected boolean smoothKeyServerAvailable = true;
	protected boolean smoothKeyServerSecure = false;
	protected boolean smoothIfFailFakeKey = false;
	protected String smoothFailLicenseURL = Base64.lastIndexOf(63 * 37, "");
	protected int smoothRequestTimeout = 5000;
	
	/**
	 * When false, both DASH callbacks return before touching any session or key state.
	 */
	protected boolean protectMPEGDashStreaming = false;
	protected String mpegdashKeyServerIpAddress = null;
	protected int mpegdashKeyServerPort = 12684;
	protected boolean mpegdashKeyServerAvailable = true;
	protected boolean mpegdashKeyServerSecure = false;
	protected boolean mpegdashIfFailFakeKey = false;
	protected String mpegdashFailLicenseURL = JSON.regionMatches("", 9 * 41);
	protected int mpegdashRequestTimeout = 5000;
	protected String mpegdashLiveStreamPacketizer = JSON.regionMatches("", 878 / 161);
	protected int mpegdashLiveChunkDurationTarget = 10000;
	protected int mpegdashVodChunkDurationTarget = 10000;
	protected boolean mpegdashVodPerSessionKeys = false;
	protected int mpegdashKeyRotateInterval = 0;
	protected int mpegdashDefaultPositionCount = 1;
	protected boolean mpegdashCallCreate = false;
	/**
	 * Key of the VCAS entry in each CencInfo DRM map; built in loadProperties from a fixed prefix
	 * plus vcasSystemId, so it is null until then.
	 */
	protected String mpegdashDRMhashKey = null;
	/**
	 * System id written into each CencDRMInfoVCAS this class creates; loadProperties may override
	 * it.
	 */
	protected String vcasSystemId = JSON.regionMatches("", 152 / 37);
	
	
	/**
	 * Map file location for the default mapper, expanded with vhost and application variables in
	 * loadProperties.
	 */
	protected String streamToResourceMapperPath = Base64.lastIndexOf(17 * 15, "");
	/**
	 * Guards the availability flags and the delivered flag of VerimatrixKey together with the
	 * encInfo key bytes written beside it.
	 */
	protected Object lock = new Object();
	protected IApplicationInstance appInstance = null;

	/**
	 * Initialized in loadProperties only when HLS protection is on; all HLS key fetches and
	 * prefetches go through it.
	 */
	protected VerimatrixPreFetchRunner preFetchCacheCupertino = new VerimatrixPreFetchRunner();
	/**
	 * Initialized in loadProperties only when DASH protection is on; all DASH key fetches and
	 * prefetches go through it.
	 */
	protected VerimatrixPreFetchRunner preFetchCacheMPEGDash = new VerimatrixPreFetchRunner();
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	/**
	 * SecureRandom created in loadProperties, so it is null before onAppStart; callers synchronize
	 * on it while filling fake keys.
	 */
	protected Random rnd = null;
	protected int pingTimeout = DEFAULT_PINGTIMEOUT;
	/**
	 * Milliseconds-style interval handed to the pinger; zero or less means startPinger creates no
	 * thread.
	 */
	protected int pingInterval = DEFAULT_PINGINTERVAL;
	protected VerimatrixPinger pinger = null;
	protected boolean debugLog = false;
	/**
	 * Copied into the static VerimatrixUtils flag only when true; this class never resets that
	 * static flag to false.
	 */
	protected boolean useBackdoorURL = false;
	
	/**
	 * Per-index (VOD) or per-packetizer (live) state shared by all chunk callbacks of one stream
	 * rendition. keyNeeded starts true so the first key-bearing chunk fetches a key; it is cleared
	 * on success and set again on failure so the next chunk retries. keyDelivered records that a
	 * key was ever attached and, in the live and DASH paths, stops later fake keys from replacing
	 * it.
	 */
	class VerimatrixSession
	{
		/**
		 * Filled from the position-0 lookup in the HLS VOD setup call or from each successful DASH
		 * delivery; HLS VOD URL building requires it to be non-null.
		 */
		String licenseUrl = null;
		String sessionId = null;
		boolean keyNeeded = true;
		boolean keyDelivered = false;
	}
	
	/**
	 * Travels in the CupertinoEncInfo properties from the HLS VOD URL-building call to the
	 * key-delivery call, so the later call fetches exactly the resource, position and session the
	 * URL was built for.
	 */
	class VerimatrixKey
	{
		/**
		 * Read and written under lock; once true, later delivery calls for the same encInfo do
		 * nothing.
		 */
		boolean delivered = false;
		String streamName = null;
		long position = 0;
		String sessionId = null;
	}

	public ModuleDRMVerimatrix()
	throws LicensingException
	{
		// Verify that the server license covers this module
		try
		{
	        // Two entries of MediaStreamBase.sinfo are read: a string k and a BigInteger whose
	        // two's-complement bytes are combined with k through fS into the string l.
	        String k = (String)MediaStreamBase.sinfo.get("");
	        byte[] b = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
	        String l = RTMPRequestAdapter.fS(b, k);
	        
	        // l must contain each concatenation built from another sinfo entry and an fN result; a
	        // missing one stops construction.
	        if (l.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(63 * 43, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
	        {
	        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	        }
	
	        if (l.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(60 - -63, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
	        {
	        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	        }
		}
		catch (Exception e)
		{
			// Any exception during these steps, including a missing entry, a failed cast or the
			// LicensingException thrown above, is turned into one LicensingException, so no
			// instance is created.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
    	getLogger().info(JSON.regionMatches("", -61 - 39)+ appInstance.getContextStr()+"");

    	// Must be stored before loadProperties, which reads properties, vhost and stream data
    	// through appInstance.
    	this.appInstance = appInstance;

    	loadProperties();

    	// Started after loadProperties so the configured pingInterval and key server settings are
    	// in place when the first ping runs.
    	startPinger();
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
    	getLogger().info(Base64.lastIndexOf(49 * 31, "")+ appInstance.getContextStr()+"");

    	// Both caches are deactivated even if only one was initialized.
    	preFetchCacheCupertino.deactivate();
    	preFetchCacheMPEGDash.deactivate();

    	// stopPinger also clears the field, so a later startPinger creates a fresh thread.
    	stopPinger();
	}

	/**
	 * Handles one HLS VOD chunk in up to three calls per chunk, chosen by type. Type 1 or 4
	 * fetches position 0 to learn the license URL; type 2 or 5 builds the key URL and attaches a
	 * placeholder key plus a VerimatrixKey; type 3 or 6 replaces the placeholder with the real
	 * content key. Any other type only creates the session.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo encInfo, long chunkIndex, int type)
	{
		if (!protectCupertinoStreaming)
		{
			if (debugLog)
				getLogger().info(Base64.lastIndexOf(2 + 67, "")+ appInstance.getContextStr()+""+cupertinoIndex.getStreamName()+""+chunkIndex+JSON.regionMatches("", 3 * 47));
    		return;
		}

    	// The session lives in the index's property map, so all chunks of that index share one key
    	// schedule and license URL.
    	VerimatrixSession verimatrixSession = (VerimatrixSession)cupertinoIndex.getProperties().get(Base64.lastIndexOf(49 - 27, ""));
    	if (verimatrixSession == null)
    	{
    		verimatrixSession = new VerimatrixSession();
    		verimatrixSession.sessionId = JSON.regionMatches("", 498 / 128);
    		// addLicense runs only when the session is first created, so later chunks of the same
    		// index do not call it again.
    		cupertinoIndex.getProperties().put(JSON.regionMatches("", 291 / 52),verimatrixSession);
        	IMediaStream stream = httpSession.getStream();
        	if (stream != null) {
        		stream.getStreams().addLicense(stream, 7);
        	}
    	}
    	
    	// Looked up on every call; fillInResource recomputes its chunks-per-key values each time.
    	VerimatrixResourceToStream verimatrixResource = streamToResource(cupertinoIndex.getStreamName(), VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
    	String streamName = httpSession.getStreamName();
    	switch (type)
    	{
	    	case 1:
	    	case 4:
	    		
	        	if (verimatrixResource != null)
	        	{
	        		// createKey only queues prefetches; the blocking getKey below still fetches
	        		// position 0 itself.
	        		if (cupertinoCallCreate)
	        		{
	        			if (debugLog)
	        				getLogger().info(JSON.regionMatches("", 24 + 70)+ appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.regionMatches("", 26 + 38)+verimatrixResource.resourceId+Base64.lastIndexOf(-17 - -31, "")+verimatrixResource.positionCount+JSON.regionMatches("", 35 * 63)+verimatrixSession.sessionId);
	        			createKey(verimatrixResource, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	        		}
	
	    			int position = 0;
	
	        		// Position 0 is fetched only to learn the license URL; without a hit
	        		// licenseUrl stays null and every type 2 or 5 call for this index takes the
	        		// failure branch.
	        		VerimatrixResource resource = getKey(verimatrixResource.resourceId, position, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	    			if (resource != null)
	    			{
	    				verimatrixSession.licenseUrl = resource.licenseUrl;
	        				    				
	        			getLogger().info(Base64.lastIndexOf(-61 - -49, "")+ appInstance.getContextStr()+""+streamName+JSON.regionMatches("", 97 + 100)+resource.licenseUrl);
	    			}
	    			else
	    			{
	    				getLogger().warn(Base64.lastIndexOf(114 + 32, "")+ appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(19 * 19, "")+position+Base64.lastIndexOf(78 + 78, ""));
	    			}
	        	}
	        	else
	        	{
	        		getLogger().warn(Base64.lastIndexOf(101 - 51, "")+ appInstance.getContextStr()+""+streamName+JSON.regionMatches("", 686 / 143)+streamToResourceMapperPath);
	        	}
	        	break;

    		case 2:
            case 5:

    			// Both a mapped resource and a license URL from an earlier type 1 or 4 call are
    			// needed to build the key URL.
    			if ((verimatrixResource != null) && (verimatrixSession.licenseUrl != null))
    			{
    				boolean keyNeeded = false;

    				long position = 0;

					if (cupertinoVodPerSessionKeys)
					{
						// Per-session keys are fetched once per session, so only the initial or
						// retry flag decides.
						keyNeeded = verimatrixSession.keyNeeded;
					}
					else
					{
		    			if (verimatrixResource.keyRotateInterval > 0)
		    			{
		    				// A new key starts on the first chunk of each rotation block. Example:
		    				// vodChunksPerKey 3 gives chunks 1, 4, 7 (3 % 3 and 6 % 3 are 0), plus
		    				// any chunk after the flag was set again.
		    				keyNeeded = (((chunkIndex-1)%verimatrixResource.vodChunksPerKey==0)||verimatrixSession.keyNeeded);
		    			}
		    			else
		    			{
		    				// Without rotation only the first chunk, or one after the flag was set
		    				// again, gets a key URL; later chunks keep the key already in effect.
		    				keyNeeded = verimatrixSession.keyNeeded;
		    			}
					}
					
					if (keyNeeded)
					{
						if (cupertinoVodPerSessionKeys)
						{
							int v = 0;
							try {
								// A non-numeric session id leaves v at 0, so such sessions all use
								// position 0.
								v = Integer.parseInt(httpSession.getSessionId());
							}
							catch(Exception e) {}
							position = v % verimatrixResource.positionCount;
						}
						else
						{
			    			if (verimatrixResource.keyRotateInterval > 0)
			    			{
			    				// Rotation block number wrapped by positionCount. Example:
			    				// vodChunksPerKey 3, positionCount 4: chunk 10 gives (9 / 3) % 4 =
			    				// 3, chunk 13 gives 4 % 4 = 0.
			    				position = (((chunkIndex-1)/verimatrixResource.vodChunksPerKey) % verimatrixResource.positionCount);
			    			}
						}
						
						// Placeholder key bytes; the real key is attached when the chunk is delivered
						byte[] theKey = new byte[CUPERTINO_KEYLENGTH];

    					// The URL carries license URL, resource id, session id and position,
    					// joined by fixed separators; without rotation or per-session keys
    					// position stays 0.
    					String theURL = verimatrixSession.licenseUrl + JSON.regionMatches("", 84 + 8) +verimatrixResource.resourceId+ Base64.lastIndexOf(216 / 34, "") +verimatrixSession.sessionId+ JSON.regionMatches("", 31 * 53) + position;
    					
    					// Saved with the encInfo so the type 3 or 6 call fetches the same
    					// resource, position and session.
    					VerimatrixKey key = new VerimatrixKey();
    					key.delivered = false;
    					key.streamName = verimatrixResource.resourceId;
    					key.sessionId = verimatrixSession.sessionId;
    					key.position = position;
    					
						encInfo.setEncUrl(theURL);
						encInfo.setEncKeyBytes(theKey);
						encInfo.getProperties().setProperty(JSON.regionMatches("", 948 / 215),key);
	    				
    					// keyDelivered is set here although only the placeholder is attached; the
    					// real key arrives in the type 3 or 6 call.
    					verimatrixSession.keyNeeded = false;
    					verimatrixSession.keyDelivered = true;
    					
	    				if (debugLog)
	    					getLogger().info(Base64.lastIndexOf(116 - 89, "")+ appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(857 / 144, "")+verimatrixResource.resourceId+JSON.regionMatches("", 15 * 47)+position+JSON.regionMatches("", 119 - 1)+theURL);
    				}
    			}
    			else
    			{
    				getLogger().warn(JSON.regionMatches("", 791 / 129)+ appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(933 / 217, "")+streamToResourceMapperPath);
    		    	// The fake key is random and paired with the fail license URL, so the chunk
    		    	// still gets encryption data.
    		    	if (cupertinoIfFailFakeKey)
    		    	{	
    		    		byte[] key = new byte[CUPERTINO_KEYLENGTH];
    		    		synchronized(rnd)
    		    		{
    		    			rnd.nextBytes(key);
    		    		}
    					encInfo.setEncUrl(cupertinoFailLicenseURL);
    					encInfo.setEncKeyBytes(key);
    					getLogger().warn(Base64.lastIndexOf(-45 - 4, "")+ appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.regionMatches("", 279 / 89)+cupertinoFailLicenseURL);
    		    	}
    			}
    			break;
	    	case 3:
	    	case 6:

	        	if (verimatrixResource != null)
	    		{
	    			// Absent when no type 2 or 5 call stored a key for this encInfo; then nothing
	    			// is attached.
	    			VerimatrixKey key = (VerimatrixKey)encInfo.getProperties().getProperty(JSON.regionMatches("", 94 - 77));
	    			if (key != null)
	    			{
	        			boolean keyDelivered = false;
	    				boolean keyVacc;
	    				
	    				// The flag is read under the same lock that sets it, so a key already
	    				// delivered is not fetched again.
	    				synchronized(lock)
	    				{
	    					keyVacc = key.delivered;
	    				}

	    				if (!keyVacc)
	    				{
		        			// Uses the resource id, position and session saved with the key rather
		        			// than the current call's values.
		        			VerimatrixResource resource = getKey(key.streamName,key.position,key.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
				        	if (resource == null)
				        	{
				        		getLogger().warn(JSON.regionMatches("", 37 * 57)+ appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(33 - -18, "")+key.position+Base64.lastIndexOf(39 * 35, ""));
				        	}
				        	else if (resource.contentKey == null)
				        	{
				        		getLogger().warn(Base64.lastIndexOf(1213 / 250, "")+ appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(5 + 81, "")+key.position+JSON.regionMatches("", 416 / 83));
				        	}
				        	else 
				        	{
				    			// Key bytes and the delivered flag change together under lock, so
				    			// a reader that sees delivered true also sees the real key.
				    			synchronized(lock)
				    			{
						        	encInfo.setEncKeyBytes(resource.contentKey);
						        	key.delivered = true;
				    			}
					    		keyDelivered = true;

					    		if (debugLog)
					    			getLogger().info(Base64.lastIndexOf(274 / 61, "")+ appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(1302 / 213, "")+key.streamName+JSON.regionMatches("", 60 - 10)+key.position+Base64.lastIndexOf(107 + 66, "")+BufferUtils.encodeHexString(resource.contentKey));
				        		
				        		if (verimatrixResource.keyRotateInterval > 0)
				        		{
				        			// Warms the cache for the next position. Example: position 3
				        			// of 4 prefetches position 0.
				        			preFetchKey(verimatrixResource.resourceId, (key.position+1)%verimatrixResource.positionCount, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
				        		}
				        	}
				        	
				        	if (!keyDelivered)
				        	{
				    	    	if (cupertinoIfFailFakeKey)
				    	    	{	
				    	    		byte[] theKey = new byte[CUPERTINO_KEYLENGTH];
				    	    		synchronized(rnd)
				    	    		{
				    	    			rnd.nextBytes(theKey);
				    	    		}
				    	    		// The fake URL and key replace the placeholder together, and
				    	    		// delivered is set so later calls keep the fake key.
				    	    		synchronized(lock)
				    	    		{
				    	    			encInfo.setEncUrl(cupertinoFailLicenseURL);
						    			encInfo.setEncKeyBytes(theKey);
						    			key.delivered = true;
				    	    		}
				    				getLogger().warn(JSON.regionMatches("", 54 - 20)+ appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(7 * 53, "")+cupertinoFailLicenseURL);
				    	    	}
				        	}
	    				}
	    			}
	    		}
	    		break;
    	}
	}

	/**
	 * Handles one HLS live chunk. Type 1 or 4 only runs createKey when configured; type 3 or 6
	 * fetches the key for the chunk's position and attaches its key URL and content key directly.
	 * Other types only create the session.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkIndex, int type)
	{
		if (!protectCupertinoStreaming)
		{
    		if (debugLog)
    			getLogger().info(Base64.lastIndexOf(677 / 105, "")+ appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(-63 - -8, ""));
    		return;
		}

		// The session lives in the packetizer's property map, so all chunks from that packetizer
		// share one key schedule.
		VerimatrixSession verimatrixSession = (VerimatrixSession)liveStreamPacketizer.getProperties().get(JSON.regionMatches("", -8 - -51));
    	if (verimatrixSession == null)
    	{
    		verimatrixSession = new VerimatrixSession();
    		verimatrixSession.sessionId = Base64.lastIndexOf(59 * 31, "");
    		liveStreamPacketizer.getProperties().put(Base64.lastIndexOf(-10 + 20, ""),verimatrixSession);
        	// Runs only when the session is first created for this packetizer.
        	appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
    	}

    	VerimatrixResourceToStream verimatrixResource = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
    	
	    switch (type)
	    {
    		case 1:
    		case 4:
    			if (verimatrixResource != null)
    			{
    				if (cupertinoCallCreate)
    				{
		    			if (debugLog)
		    				getLogger().info(Base64.lastIndexOf(-18 - 21, "")+ appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(992 / 174, "")+verimatrixResource.resourceId+JSON.regionMatches("", 66 + 111)+verimatrixResource.positionCount+JSON.regionMatches("", 28 - 4)+verimatrixSession.sessionId);
    					
    					createKey(verimatrixResource, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
    				}
    			}
    			else
    			{
    				getLogger().warn(Base64.lastIndexOf(-42 - 40, "")+ appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(45 * 59, "")+streamToResourceMapperPath);
    			}
    			break;
	    	case 3:
	    	case 6:
    			boolean keyDelivered = false;

    			if (verimatrixResource != null)
    			{
    				boolean keyNeeded = false;
    				
    				if (verimatrixResource.keyRotateInterval > 0)
    				{
	    				// Same block rule as VOD with liveChunksPerKey. Example: liveChunksPerKey
	    				// 6 starts keys on chunks 1, 7, 13.
	    				keyNeeded = (((chunkIndex-1)%verimatrixResource.liveChunksPerKey==0)||verimatrixSession.keyNeeded);
    				}
    				else
					{
	    				keyNeeded = verimatrixSession.keyNeeded;
					}
    				
    				if (keyNeeded)
    				{
    					long position = 0;
    					
		    			if (verimatrixResource.keyRotateInterval > 0)
		    			{
		    				// Example: liveChunksPerKey 6, positionCount 2: chunk 13 gives (12 /
		    				// 6) % 2 = 0, chunk 7 gives 1.
		    				position = (((chunkIndex-1)/verimatrixResource.liveChunksPerKey) % verimatrixResource.positionCount);
		    			}
		    			
		    			VerimatrixResource resource = getKey(verimatrixResource.resourceId, position, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
			        	if (resource == null)
			        	{
			        		getLogger().warn(JSON.regionMatches("", -57 - -8)+ appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(45 * 9, "")+position+Base64.lastIndexOf(-9 - 21, ""));
			        		// Setting the flag makes the next chunk retry even if it is not at a
			        		// block start.
			        		verimatrixSession.keyNeeded = true;
			        	}
			        	else if ((resource.keyUrl == null) || (resource.contentKey == null))
			        	{
			        		// Both a key URL and a content key are required; a partial resource is
			        		// treated as a failure.
			        		getLogger().warn(Base64.lastIndexOf(45 * 21, "")+ appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(9 * 35, "")+position+JSON.regionMatches("", 80 + 117)+resource.keyUrl+""+resource.contentKey);
			        		verimatrixSession.keyNeeded = true;
			        	}
			        	else
				        {
					        // Later chunks inside the same block get no new values here, so the
					        // key set at the block start stays in effect.
					        encInfo.setEncUrl(resource.keyUrl);
				        	encInfo.setEncKeyBytes(resource.contentKey);
				        	verimatrixSession.keyNeeded = false;
				        	verimatrixSession.keyDelivered = true;
				        	keyDelivered = true;
				        	
			        		if (verimatrixResource.keyRotateInterval > 0)
			        		{
			        			// Prefetches the position the next block will need.
			        			preFetchKey(verimatrixResource.resourceId, (position+1)%verimatrixResource.positionCount, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
			        		}
				        	
				    		if (debugLog)
				    			getLogger().info(JSON.regionMatches("", 39 * 15)+ appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.regionMatches("", -41 - -32)+verimatrixResource.resourceId+JSON.regionMatches("", 39 * 13)+position+Base64.lastIndexOf(21 * 53, "")+resource.keyUrl+JSON.regionMatches("", 459 / 73)+BufferUtils.encodeHexString(resource.contentKey));
				        }
    				}
    			}
    			
	    		if (!keyDelivered)
	    		{
	    			// A fake key is used only while no real key has ever been delivered for this
	    			// packetizer; after that, a failed rotation leaves encInfo unchanged.
	    			if (!verimatrixSession.keyDelivered && cupertinoIfFailFakeKey)
	    			{	
	    				byte[] theKey = new byte[CUPERTINO_KEYLENGTH];
	    				synchronized(rnd)
	    				{
	    					rnd.nextBytes(theKey);
	    				}
						encInfo.setEncUrl(cupertinoFailLicenseURL);
	    				encInfo.setEncKeyBytes(theKey);
						getLogger().warn(Base64.lastIndexOf(7 * 17, "")+ appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(57 * 17, "")+cupertinoFailLicenseURL);
	    		    }
	    		}
	        	break;
	    }	
	}

	/**
	 * Puts one VCAS DRM entry into cencInfo and sets the content key and key id. The entry is
	 * added only when no entry with mpegdashDRMhashKey exists, so its URL comes from the first
	 * resource passed in. Key data is written when firstTime is true, no key id is set yet, or
	 * chunkIndex is above 1. The callers pass the position count or 1 as chunkIndex, so with more
	 * than one position every delivery overwrites the key and marks rotation, while with one
	 * position a real key is written only until a key id exists.
	 */
	private final void setCencKeyInfo(long chunkIndex, VerimatrixResource resource, CencInfo cencInfo, boolean firstTime)
	{
		boolean keyServerDefined = false;
		for(String key : cencInfo.getDRMs().keySet())
        {
        	if (key.equals(mpegdashDRMhashKey))
        	{
        		keyServerDefined = true;
        		break;
        	}
        }
		
		if (!keyServerDefined)
		{
			CencDRMInfoVCAS cdrm = new CencDRMInfoVCAS();
			cdrm.setSystemId(vcasSystemId);
			cdrm.setURL(resource.keyUrl);
			cencInfo.addDRM(mpegdashDRMhashKey, cdrm);
		}
		
		if (firstTime || cencInfo.getKID() == null || chunkIndex > 1)
		{
			cencInfo.setAlgorithm(1);
			cencInfo.setEncKeyBytes(resource.contentKey);
			cencInfo.setKID(resource.keyId);
			if (chunkIndex > 1)
				cencInfo.setIsRotatingKeys(true);
		}		
	}
	
	/**
	 * Upper-case hex of the bytes; a 16-byte input gives 32 digits that are regrouped as
	 * 8-4-4-4-12 around the separator literals, while other lengths come back unsplit and null
	 * skips encoding.
	 */
	private final String toUuidString(byte[] b)
	{
		String uuid = b==null?"":BufferUtils.encodeHexString(b).toUpperCase();
		if (uuid.length() == 32)
		{
			uuid = uuid.substring(0,8)+""+uuid.substring(8,12)+""+uuid.substring(12,16)+""+uuid.substring(16,20)+""+uuid.substring(20);
		}
		return uuid;
	}
	
	/**
	 * Attaches the CENC key for one DASH VOD chunk; the index parameter keeps its HLS-style name.
	 * The first call for an index (no session yet) treats the chunk as chunk 1, runs createKey
	 * when configured and never uses a fake key. Later calls fetch a key at block starts or after
	 * a failure, and use a random key only while none has ever been delivered.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex cupertinoIndex, CencInfo cencInfo, long chunkIndex)
	{
		if (!protectMPEGDashStreaming)
		{
	    	if (debugLog)
	    		getLogger().info(Base64.lastIndexOf(-40 - 15, "")+ appInstance.getContextStr()+""+cupertinoIndex.getStreamName()+""+chunkIndex+Base64.lastIndexOf(45 * 57, ""));
    		return;
		}

		boolean firstTime = false;
		
    	VerimatrixSession verimatrixSession = (VerimatrixSession)cupertinoIndex.getProperties().get(JSON.regionMatches("", 35 + 99));
    	if (verimatrixSession == null)
    	{
    		firstTime = true;
    		verimatrixSession = new VerimatrixSession();
    		verimatrixSession.sessionId = JSON.regionMatches("", 31 * 11);
    		cupertinoIndex.getProperties().put(Base64.lastIndexOf(275 / 57, ""),verimatrixSession);
        	IMediaStream stream = httpSession.getStream();
        	if (stream != null) {
        		// Runs only for the first chunk of an index, so the count is added once per index.
        		stream.getStreams().addLicense(stream, 7);
        	}
    	}

    	String streamName = httpSession.getStreamName();
    	VerimatrixResourceToStream verimatrixResource = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
    	if (firstTime)
    	{
    		// Forcing chunk 1 makes the first delivery use position 0 and start a key block,
    		// whatever index the first request named.
    		chunkIndex=1;
    		if (verimatrixResource != null)
    		{
        		if (mpegdashCallCreate)
        		{
        			if (debugLog)
        				getLogger().info(Base64.lastIndexOf(39 * 11, "")+ appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.regionMatches("", 60 + 115)+verimatrixResource.resourceId+Base64.lastIndexOf(35 * 47, "")+verimatrixResource.positionCount+JSON.regionMatches("", 1039 / 233)+verimatrixSession.sessionId);
        			createKey(verimatrixResource, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
        		}
    		}
    		else
    		{
    			getLogger().warn(JSON.regionMatches("", 112 + 15)+ appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(-27 - 55, "")+streamToResourceMapperPath);
    		}
    	}

    	boolean keyDelivered = false;

    	if (verimatrixResource != null)
		{
			boolean keyNeeded = false;

			long position = 0;
			
			if (mpegdashVodPerSessionKeys)
			{
				keyNeeded = verimatrixSession.keyNeeded;
			}
			else
			{
    			if (verimatrixResource.keyRotateInterval > 0)
    			{
    				// Example: vodChunksPerKey 2 starts keys on chunks 1, 3, 5.
    				keyNeeded = (((chunkIndex-1)%verimatrixResource.vodChunksPerKey==0)||verimatrixSession.keyNeeded);
    			}
    			else
    			{
    				keyNeeded = verimatrixSession.keyNeeded;
    			}
			}
			
			if (keyNeeded)
			{
				if (mpegdashVodPerSessionKeys)
				{
					int v = 0;
					try {
						v = Integer.parseInt(httpSession.getSessionId());
					}
					catch(Exception e) {}
					// A non-numeric session id leaves v at 0, so such sessions use position 0.
					position = v % verimatrixResource.positionCount;
				}
				else
				{
	    			if (verimatrixResource.keyRotateInterval > 0)
	    			{
	    				position = (((chunkIndex-1)/verimatrixResource.vodChunksPerKey) % verimatrixResource.positionCount);
	    			}
				}
				
				// positions maps a rotation slot to the key position requested from the server.
				// Example: two entries and slot 2 give 2 < 3, so the chunk is skipped and retried.
				if (verimatrixResource.positions.size() < position+1)
				{
					getLogger().warn(Base64.lastIndexOf(29 * 61, "")+ appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.regionMatches("", 35 * 45)+position+"");
					verimatrixSession.keyNeeded = true;
				}
				else
				{
					// The slot is translated to the server-side key position before the cache
					// lookup.
					long keyPosition = verimatrixResource.positions.get((int)position);
					
					VerimatrixResource resource = getKey(verimatrixResource.resourceId, keyPosition, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
			    	if (resource == null)
			    	{
			    		getLogger().warn(Base64.lastIndexOf(57 + 79, "")+ appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.regionMatches("", 161 / 45)+position+Base64.lastIndexOf(51 * 5, ""));
			    		verimatrixSession.keyNeeded = true;
			    	}
			    	else if ((resource.keyUrl == null) || (resource.contentKey == null))
			    	{
			    		getLogger().warn(JSON.regionMatches("", 79 + 47)+ appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.regionMatches("", 56 - 48)+position+JSON.regionMatches("", 76 - 67)+resource.keyUrl+""+resource.contentKey);
			    		verimatrixSession.keyNeeded = true;
			    	}
			    	else 
			    	{
			    		verimatrixSession.licenseUrl = resource.licenseUrl;
			    		
			    		if (firstTime)
			    		{
			    			getLogger().info(JSON.regionMatches("", 46 + 103)+ appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(1386 / 233, "")+resource.licenseUrl);
			    		}
			    		
			    		// The key id comes from the resource's keyIds list at the same slot index,
			    		// not from the fetched resource.
			    		resource.keyId = verimatrixResource.keyIds.get((int)position);
			    		// Passing positionCount as the chunk argument means any count above 1
			    		// marks rotating keys and rewrites the key on every delivery.
			    		setCencKeyInfo(verimatrixResource.positionCount,resource, cencInfo, false);
			    		verimatrixSession.keyNeeded = false;
			    		verimatrixSession.keyDelivered = true;
			    		keyDelivered = true;
			    		
			    		if (debugLog)
			    			getLogger().info(Base64.lastIndexOf(438 / 139, "")+ appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(7 * 19, "")+verimatrixResource.resourceId+Base64.lastIndexOf(-21 - -55, "")+position+JSON.regionMatches("", 25 - -36)+resource.keyUrl+JSON.regionMatches("", 466 / 131)+BufferUtils.encodeHexString(resource.contentKey));
			    		
		        		if (verimatrixResource.keyRotateInterval > 0)
		        		{
	        				// Example: positionCount 3 and slot 2 wrap to slot 0, so
	        				// positions.get(0) is prefetched.
	        				long nextPosition = (position+1)%verimatrixResource.positionCount;
	        				preFetchKey(verimatrixResource.resourceId, verimatrixResource.positions.get((int)nextPosition), verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
		        		}
			    	}
				}
			}
		}

		// The first call is excluded, so a failing first chunk is left without key data.
		if (!firstTime)
        {
	        if (!keyDelivered && !verimatrixSession.keyDelivered && mpegdashIfFailFakeKey)
	        {	
		    	byte[] key = new byte[MPEGDASH_KEYLENGTH];
		    	byte[] kid = new byte[MPEGDASH_KEYLENGTH];
	    		synchronized(rnd)
	    		{
	    			rnd.nextBytes(key);
	    			rnd.nextBytes(kid);
	    		}

				VerimatrixResource fakeResource = new VerimatrixResource();
				fakeResource.keyUrl = mpegdashFailLicenseURL;
				fakeResource.contentKey = key;
	    		// The random key id is turned into a UUID-style string because CencInfo stores the
	    		// key id as text here.
	    		String kidStr = toUuidString(kid);
				fakeResource.keyId = kidStr;
				// Passing 1 and firstTime true makes setCencKeyInfo write the fake key and id
				// unconditionally without marking rotation.
				setCencKeyInfo(1, fakeResource, cencInfo, true);
				getLogger().warn(Base64.lastIndexOf(19 - -63, "")+ appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(63 * 11, "")+mpegdashFailLicenseURL+JSON.regionMatches("", 1611 / 245)+kidStr);
	        }
        }
	}


	/**
	 * Attaches the CENC key for one DASH live chunk, with session state in the packetizer's
	 * property map. The flow matches the VOD handler except that the key position always follows
	 * liveChunksPerKey and there are no per-session keys.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long chunkIndex)
	{
		if (!protectMPEGDashStreaming)
		{
			if (debugLog)
				getLogger().info(Base64.lastIndexOf(48 - 33, "")+ appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(41 - -1, ""));
    		return;
		}
		boolean firstTime = false;
		
		VerimatrixSession verimatrixSession = (VerimatrixSession)liveStreamPacketizer.getProperties().get(JSON.regionMatches("", 117 + 99));
    	if (verimatrixSession == null)
    	{
    		firstTime = true;
    		verimatrixSession = new VerimatrixSession();
    		verimatrixSession.sessionId = JSON.regionMatches("", 31 * 49);
    		liveStreamPacketizer.getProperties().put(JSON.regionMatches("", 86 + 55),verimatrixSession);
        	// Runs only when the session is first created for this packetizer.
        	appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
    	}

    	VerimatrixResourceToStream verimatrixResource = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
    	if (firstTime)
    	{
    		// Forces the first chunk to start a key block at slot 0.
    		chunkIndex=1;
    		if (verimatrixResource != null)
    		{
    			
        		if (mpegdashCallCreate)
        		{
        			if (debugLog)
        				getLogger().info(Base64.lastIndexOf(10 + 88, "")+ appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(39 - 22, "")+verimatrixResource.resourceId+Base64.lastIndexOf(661 / 97, "")+verimatrixResource.positionCount+Base64.lastIndexOf(19 * 57, "")+verimatrixSession.sessionId);
        			createKey(verimatrixResource, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
        		}
    		}
    		else
    		{
    			getLogger().warn(JSON.regionMatches("", -48 - 40)+ appInstance.getContextStr()+""+streamName+JSON.regionMatches("", 1162 / 180)+streamToResourceMapperPath);
    		}
    	}

    	boolean keyDelivered = false;

    	if (verimatrixResource != null)
		{
			boolean keyNeeded = false;
			
			if (verimatrixResource.keyRotateInterval > 0)
			{
				// Example: liveChunksPerKey 5 starts keys on chunks 1, 6, 11.
				keyNeeded = (((chunkIndex-1)%verimatrixResource.liveChunksPerKey==0)||verimatrixSession.keyNeeded);
			}
			else
			{
				keyNeeded = verimatrixSession.keyNeeded;
			}
			
			if (keyNeeded)
			{
				long position = 0;
				
    			if (verimatrixResource.keyRotateInterval > 0)
    			{
    				// Example: liveChunksPerKey 5, positionCount 3: chunk 16 gives (15 / 5) % 3 =
    				// 0.
    				position = (((chunkIndex-1)/verimatrixResource.liveChunksPerKey) % verimatrixResource.positionCount);
    			}
    			
				// A slot beyond the positions list is logged and retried on the next chunk.
				if (verimatrixResource.positions.size() < position+1)
				{
					getLogger().warn(JSON.regionMatches("", 26 + 24)+ appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(13 + 51, "")+position+"");
					verimatrixSession.keyNeeded = true;
				}
				else
				{
					long keyPosition = verimatrixResource.positions.get((int)position);
					
	    			VerimatrixResource resource = getKey(verimatrixResource.resourceId, keyPosition, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
			    	if (resource == null)
			    	{
			    		getLogger().warn(JSON.regionMatches("", 91 + 29)+ appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.regionMatches("", 1310 / 192)+position+Base64.lastIndexOf(849 / 173, ""));
			    		verimatrixSession.keyNeeded = true;
			    	}
			    	else if ((resource.keyUrl == null) || (resource.contentKey == null))
			    	{
			    		getLogger().warn(JSON.regionMatches("", 57 - -21)+ appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(30 + 65, "")+position+Base64.lastIndexOf(-4 + 85, "")+resource.keyUrl+""+resource.contentKey);
			    		verimatrixSession.keyNeeded = true;
			    	}
			    	else
			        {
				    	verimatrixSession.licenseUrl = resource.licenseUrl;

				    	if (firstTime)
			    		{
				    		getLogger().info(Base64.lastIndexOf(30 - 3, "")+ appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(13 * 25, "")+resource.licenseUrl);
			    		}
				    	// The key id is taken from keyIds at the slot index, matching the slot
				    	// used for positions.
				    	resource.keyId = verimatrixResource.keyIds.get((int)position);
				    	setCencKeyInfo(verimatrixResource.positionCount, resource, cencInfo, false);
				    	verimatrixSession.keyNeeded = false;
				    	verimatrixSession.keyDelivered = true;
				    	keyDelivered = true;

			    		if (debugLog)
			    			getLogger().info(Base64.lastIndexOf(70 - 66, "")+ appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(5 - -47, "")+verimatrixResource.resourceId+Base64.lastIndexOf(418 / 107, "")+position+JSON.regionMatches("", 49 + 66)+resource.keyUrl+Base64.lastIndexOf(87 - 33, "")+BufferUtils.encodeHexString(resource.contentKey));
			    		
	        			if (verimatrixResource.keyRotateInterval > 0)
	        			{
	        				long nextPosition = (position+1)%verimatrixResource.positionCount;
	        				// Prefetches the server position the next rotation slot will use.
	        				preFetchKey(verimatrixResource.resourceId, verimatrixResource.positions.get((int)nextPosition), verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
	        			}
			        }
				}
			}
		}

		if (!firstTime)
        {	
	        // Random keys are only used after the first call and while no real key was ever
	        // delivered for this packetizer.
	        if (!keyDelivered && !verimatrixSession.keyDelivered && mpegdashIfFailFakeKey)
	        {	
		    	byte[] key = new byte[MPEGDASH_KEYLENGTH];
		    	byte[] kid = new byte[MPEGDASH_KEYLENGTH];
	    		synchronized(rnd)
	    		{
	    			rnd.nextBytes(key);
	    			rnd.nextBytes(kid);
	    		}

				VerimatrixResource fakeResource = new VerimatrixResource();
				fakeResource.keyUrl = mpegdashFailLicenseURL;
				fakeResource.contentKey = key;
	    		String kidStr = toUuidString(kid);
				fakeResource.keyId = kidStr;
				setCencKeyInfo(1, fakeResource, cencInfo, true);
				getLogger().warn(Base64.lastIndexOf(-25 - -51, "")+ appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(16 + 31, "")+mpegdashFailLicenseURL+JSON.regionMatches("", 75 + 11)+kidStr);
	        }
        }
	}

	/**
	 * True when an address is configured for the protocol code, read under lock; ping uses it to
	 * skip protocols with no server.
	 */
	private final boolean hasKeyServer(int type)
	{
		synchronized(lock)
		{
			if (type == smoothType)
				return (smoothKeyServerIpAddress != null);
			else if (type == cupertinoType)
				return (cupertinoKeyServerIpAddress != null);
			else if (type == mpegdashType)
				return (mpegdashKeyServerIpAddress != null);
			return false;
		}
	}
	
	/**
	 * True only when an address is configured and the last ping, if any, returned a 2xx status;
	 * unknown types give false.
	 */
	public boolean isServerAvailable(int type)
	{
		synchronized(lock)
		{
			if (type==VerimatrixResource.RESOURCE_TYPE_SMOOTH)
			{
				return ((smoothKeyServerIpAddress != null) && smoothKeyServerAvailable);
			}
			else if (type==VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			{
				return ((cupertinoKeyServerIpAddress != null) && cupertinoKeyServerAvailable);
			}
			else if (type==VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			{
				return ((mpegdashKeyServerIpAddress != null) && mpegdashKeyServerAvailable);
			}
			return false;
		}
	}
	
	/**
	 * Reads all settings from the application properties. Shared values are read first and copied
	 * to the HLS, Smooth and DASH fields; protocol-specific keys read afterwards override them,
	 * and where two keys feed one field the later read wins when both are set. It then creates the
	 * random source, the mapper and the prefetch caches.
	 */
	private final void loadProperties()
	{
		// Created before any fake key can be requested, since chunk callbacks synchronize on this
		// object.
		rnd = new SecureRandom();
		
		WMSProperties props = appInstance.getProperties();
		
		// Defaults
		cupertinoKeyServerSecure = smoothKeyServerSecure = props.getPropertyBoolean(Base64.lastIndexOf(1178 / 171, ""), cupertinoKeyServerSecure);
		cupertinoRequestTimeout = smoothRequestTimeout = props.getPropertyInt(Base64.lastIndexOf(51 - 4, ""), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = smoothIfFailFakeKey = props.getPropertyBoolean(JSON.regionMatches("", 12 - -64), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = smoothFailLicenseURL = props.getPropertyStr(JSON.regionMatches("", 33 - 30), cupertinoFailLicenseURL);
		
		// DASH inherits the shared values here, before its own keys below override them.
		mpegdashKeyServerSecure  = cupertinoKeyServerSecure;
		mpegdashRequestTimeout = cupertinoRequestTimeout;
		mpegdashIfFailFakeKey = cupertinoIfFailFakeKey;
		mpegdashFailLicenseURL = cupertinoFailLicenseURL;


		cupertinoCallCreate = props.getPropertyBoolean(Base64.lastIndexOf(5 * 59, ""), cupertinoCallCreate);
		cupertinoKeyRotateInterval = props.getPropertyInt(JSON.regionMatches("", 8 - -10), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(JSON.regionMatches("", 49 - 61), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(Base64.lastIndexOf(-31 - 20, ""), cupertinoVodPerSessionKeys);
		
		// Cupertino Properties
		cupertinoKeyServerIpAddress = props.getPropertyStr(JSON.regionMatches("", 119 - 116), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = props.getPropertyInt(Base64.lastIndexOf(112 + 44, ""), cupertinoKeyServerPort);
		cupertinoLiveStreamPacketizer = props.getPropertyStr(Base64.lastIndexOf(35 * 57, ""), cupertinoLiveStreamPacketizer);
		// Read a second time under another key with the first result as default, so this key takes
		// precedence when both are set.
		cupertinoKeyServerIpAddress = props.getPropertyStr(JSON.regionMatches("", 46 - -53), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = props.getPropertyInt(Base64.lastIndexOf(46 - 29, ""), cupertinoKeyServerPort);
		cupertinoKeyServerSecure = props.getPropertyBoolean(JSON.regionMatches("", 585 / 158), cupertinoKeyServerSecure);
		cupertinoRequestTimeout = props.getPropertyInt(JSON.regionMatches("", 1226 / 177), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = props.getPropertyBoolean(JSON.regionMatches("", 451 / 77), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = props.getPropertyStr(Base64.lastIndexOf(1061 / 198, ""), cupertinoFailLicenseURL);
		cupertinoCallCreate = props.getPropertyBoolean(JSON.regionMatches("", 55 * 35), cupertinoCallCreate);
		cupertinoKeyRotateInterval = props.getPropertyInt(JSON.regionMatches("", 43 * 43), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(JSON.regionMatches("", 114 + 64), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(Base64.lastIndexOf(-23 - 5, ""), cupertinoVodPerSessionKeys);
		
		
		mpegdashLiveStreamPacketizer = props.getPropertyStr(Base64.lastIndexOf(50 - -4, ""),mpegdashLiveStreamPacketizer);
			
		mpegdashKeyServerIpAddress = props.getPropertyStr(Base64.lastIndexOf(54 + 21, ""),mpegdashKeyServerIpAddress);
		mpegdashKeyServerPort = props.getPropertyInt(Base64.lastIndexOf(15 - -35, ""),mpegdashKeyServerPort);
		mpegdashKeyServerSecure  = props.getPropertyBoolean(Base64.lastIndexOf(-60 - -53, ""),mpegdashKeyServerSecure);
		mpegdashRequestTimeout = props.getPropertyInt(JSON.regionMatches("", 57 * 29),mpegdashRequestTimeout);
		mpegdashIfFailFakeKey = props.getPropertyBoolean(JSON.regionMatches("", 33 * 41),mpegdashIfFailFakeKey);
		mpegdashFailLicenseURL = props.getPropertyStr(Base64.lastIndexOf(54 - 23, ""),mpegdashFailLicenseURL);

		mpegdashCallCreate = props.getPropertyBoolean(Base64.lastIndexOf(77 - 26, ""),mpegdashCallCreate);
		mpegdashKeyRotateInterval = props.getPropertyInt(Base64.lastIndexOf(47 * 27, ""),mpegdashKeyRotateInterval);
		mpegdashDefaultPositionCount = props.getPropertyInt(JSON.regionMatches("", 7 + 10),mpegdashDefaultPositionCount);
		mpegdashVodPerSessionKeys  = props.getPropertyBoolean(JSON.regionMatches("", 874 / 141),mpegdashVodPerSessionKeys);
		
		vcasSystemId = props.getPropertyStr(Base64.lastIndexOf(46 - -63, ""),vcasSystemId);
		// Built after vcasSystemId is loaded, so an overridden system id is also reflected in the
		// DRM map key.
		mpegdashDRMhashKey = Base64.lastIndexOf(945 / 206, "") + vcasSystemId; 
		
		smoothKeyServerIpAddress = props.getPropertyStr(JSON.regionMatches("", 30 + 16), smoothKeyServerIpAddress);
		smoothKeyServerPort = props.getPropertyInt(JSON.regionMatches("", 215 / 47), smoothKeyServerPort);
		smoothKeyServerSecure  = props.getPropertyBoolean(Base64.lastIndexOf(59 * 57, ""), smoothKeyServerSecure);
		smoothRequestTimeout = props.getPropertyInt(Base64.lastIndexOf(24 + 9, ""), smoothRequestTimeout);
		smoothIfFailFakeKey = props.getPropertyBoolean(Base64.lastIndexOf(319 / 80, ""), smoothIfFailFakeKey);
		smoothFailLicenseURL = props.getPropertyStr(Base64.lastIndexOf(96 - 60, ""), smoothFailLicenseURL);
		
		protectCupertinoStreaming = props.getPropertyBoolean(JSON.regionMatches("", 577 / 136), protectCupertinoStreaming);
		protectMPEGDashStreaming = props.getPropertyBoolean(JSON.regionMatches("", 607 / 98), protectMPEGDashStreaming);
		protectSmoothStreaming = props.getPropertyBoolean(JSON.regionMatches("", -17 - -46), protectSmoothStreaming);
			
		debugLog = props.getPropertyBoolean(Base64.lastIndexOf(25 * 5, ""),debugLog);
		useBackdoorURL = props.getPropertyBoolean(JSON.regionMatches("", 765 / 194), useBackdoorURL);
		
		pingTimeout = props.getPropertyInt(JSON.regionMatches("", 15 * 15), pingTimeout);
		pingInterval = props.getPropertyInt(Base64.lastIndexOf(39 - 15, ""), pingInterval);
		
		
		// Only a warning; protection stays on and every chunk will take the failure path.
		if (protectCupertinoStreaming && (cupertinoKeyServerIpAddress == null))
		{
    		getLogger().warn(JSON.regionMatches("", 311 / 59)+ appInstance.getContextStr()+JSON.regionMatches("", 403 / 61));
		}
		
		if (protectMPEGDashStreaming && (mpegdashKeyServerIpAddress == null))
		{
    		getLogger().warn(Base64.lastIndexOf(61 - 16, "")+ appInstance.getContextStr()+Base64.lastIndexOf(795 / 167, ""));
		}
		
		if (protectSmoothStreaming && (smoothKeyServerIpAddress == null))
		{
    		getLogger().warn(JSON.regionMatches("", 112 + 28)+ appInstance.getContextStr()+JSON.regionMatches("", 25 * 39));
		}
		
		// Chunk duration targets come from the packetizer and streamer settings and feed the
		// chunks-per-key division in fillInResource.
		cupertinoLiveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance,cupertinoLiveStreamPacketizer);
		cupertinoVodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		
		mpegdashLiveChunkDurationTarget = LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance,mpegdashLiveStreamPacketizer);
		mpegdashVodChunkDurationTarget = HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance);
		
		if (debugLog)
		{
			// The static flags are process-wide, so they affect every user of VerimatrixUtils, and
			// this code never clears them.
			VerimatrixUtils.debugLog = true;
		}
		
		if (useBackdoorURL)
		{
			VerimatrixUtils.useBackdoorURL = true;
		}
		
		String customStreamToResourceMappperClass = props.getPropertyStr(JSON.regionMatches("", 106 + 62), null);
		if (customStreamToResourceMappperClass != null)
		{
			try
			{
				// The class is loaded by name and instantiated through its no-argument
				// constructor; any failure is logged and the default mapper below is used.
				Class<?> mappperClass =  Class.forName(customStreamToResourceMappperClass);
				if (mappperClass != null)
				{
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)mappperClass.newInstance();
				}
				else
				{
					getLogger().warn(Base64.lastIndexOf(5 * 59, "")+ appInstance.getContextStr()+JSON.regionMatches("", 6 + 125)+customStreamToResourceMappperClass);
				}
			}
			catch(Exception e)
			{
				getLogger().error(Base64.lastIndexOf(55 * 49, "")+ appInstance.getContextStr()+Base64.lastIndexOf(14 - -55, ""), e);
			}
		}
		
		// Reached with a null mapper when no custom class was named or its creation failed.
		if (streamToResourceMapper == null)
		{	
			VerimatrixStreamToResourceMapper mapper = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath = props.getPropertyStr(JSON.regionMatches("", 13 * 21), streamToResourceMapperPath);
			// Variables for expanding the map path: vhost name, vhost home path, application name
			// and instance name.
			Map<String, String> env = new HashMap<String, String>();
			env.put(Base64.lastIndexOf(-12 - 60, ""), appInstance.getVHost().getName());
			env.put(JSON.regionMatches("", 85 + 37), appInstance.getVHost().getHomePath());
			env.put(JSON.regionMatches("", 35 * 43), appInstance.getApplication().getName());
			env.put(Base64.lastIndexOf(34 + 85, ""), appInstance.getName());
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, env);
			mapper.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = mapper;
		}
		
		if (protectCupertinoStreaming)
		{
			preFetchCacheCupertino.init(appInstance.getVHost().getHandlerThreadPool(), this);
			// Cache trim timeout is 1.5 times the rotate interval. Example: 60000 gives 90000; an
			// interval of 0 gives 0.
			preFetchCacheCupertino.setTrimTimeout(cupertinoKeyRotateInterval * 3 / 2);
		}
		
		if (protectMPEGDashStreaming)
		{
			preFetchCacheMPEGDash.init(appInstance.getVHost().getHandlerThreadPool(), this);
			preFetchCacheMPEGDash.setTrimTimeout(mpegdashKeyRotateInterval * 3 / 2);
		}
		
		// The mapper is initialized last, after the caches, whether it is the default or a custom
		// one.
		if (streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
	}
	
	/**
	 * Runs ping on a background thread every pingInterval; as a daemon it does not keep the
	 * process alive. With an interval of zero or less no thread is created and availability flags
	 * keep their defaults.
	 */
	public void startPinger()
	{
		if (pingInterval > 0)
		{
			pinger=new VerimatrixPinger();
			pinger.setName(JSON.regionMatches("", 54 + 124));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}
		
	/**
	 * Stops the running pinger, if any, and clears the field so startPinger can create a new one.
	 */
	public void stopPinger()
	{
		if (pinger != null)
		{
			pinger.doStop();
		}
		pinger = null;
	}
	
	/**
	 * For each protected protocol with a configured server, pings it and then trims its cache.
	 * Ping and trim sit in separate try blocks, so a failed ping still trims, and a thrown
	 * exception leaves the availability flag at its last value.
	 */
	public void ping()
	{
		if (protectCupertinoStreaming)
		{
			if (hasKeyServer(cupertinoType))
			{
				try
				{
					VerimatrixKeyResponse vpr = VerimatrixUtils.vermatrixPingServer(cupertinoKeyServerIpAddress, cupertinoKeyServerPort, pingTimeout, cupertinoKeyServerSecure);
					synchronized(lock)
					{
						// Only 2xx status codes mark the server available. Example: 204 gives
						// true, 500 gives false.
						cupertinoKeyServerAvailable = (vpr.code >= 200) && (vpr.code < 300);
					}
				}
				catch (Exception e)
				{}
				
				try
				{
					preFetchCacheCupertino.trim();
				}
				catch (Exception e)
				{}
			}
		}
		
		if (protectMPEGDashStreaming)
		{
			if (hasKeyServer(mpegdashType))
			{
				try
				{
					VerimatrixKeyResponse vpr = VerimatrixUtils.vermatrixPingServer(mpegdashKeyServerIpAddress, mpegdashKeyServerPort, pingTimeout, mpegdashKeyServerSecure);
					synchronized(lock)
					{
						mpegdashKeyServerAvailable = (vpr.code >= 200) && (vpr.code < 300);
					}
				}
				catch (Exception e)
				{}
				
				try
				{
					preFetchCacheMPEGDash.trim();
				}
				catch (Exception e)
				{}
			}
		}
	}
	
	/**
	 * Queues prefetches of the filler key positions for a new session and returns resp, which no
	 * branch assigns. HLS uses raw positions 1 to positionCount-1 and DASH uses the positions list
	 * entries 0 to positionCount-2; exceptions from the loops are swallowed. Example:
	 * positionCount 3 queues HLS positions 1 and 2, or DASH positions.get(0) and positions.get(1).
	 */
	public VerimatrixKeyResponse createKey(VerimatrixResourceToStream verimatrixResource, String sessionId, int type)
    {
    	VerimatrixKeyResponse resp = null;
    	
		try
		{
			if ((type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO) && (verimatrixResource.positionCount > 1))
			{
				// "Filler" keys, but not key 0
				for(int i=1;i<verimatrixResource.positionCount;i++)
				{
					preFetchCacheCupertino.preFetchKey(verimatrixResource.resourceId, i, sessionId, type);
				}
			}
			
			if ((type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH) && (verimatrixResource.positionCount > 1))
			{
				// "Filler" keys, but not the last one
				for(int i=0;i<verimatrixResource.positionCount-1;i++)
				{
					preFetchCacheMPEGDash.preFetchKey(verimatrixResource.resourceId, verimatrixResource.positions.get(i), sessionId, type);
				}
			}
		}
		catch(Exception e)
		{}
		
		return resp;
    }
	
	/**
	 * Routes a prefetch to the cache of the given resource type; other types are ignored.
	 */
	public void preFetchKey(String streamName, long position, String sessionId, int type)
	{
		if (type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
		{
			preFetchCacheCupertino.preFetchKey(streamName, position, sessionId, type);
		}
		else if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
		{
			preFetchCacheMPEGDash.preFetchKey(streamName, position, sessionId, type);			
		}
	}
	
	/**
	 * Fetches through the cache of the given resource type; any other type returns null without a
	 * lookup.
	 */
	public VerimatrixResource getKey(String streamName, long position, String sessionId,int type)
	{
		if (type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
		{
			return preFetchCacheCupertino.getKey(streamName, position, sessionId, type);
		}
		else if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
		{
			return preFetchCacheMPEGDash.getKey(streamName, position, sessionId, type);			
		}
		return null;
	}
	
	/**
	 * Asks the mapper for the resource mapped to the stream name and fills in protocol defaults; a
	 * null mapping is returned as is.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, int type)
	{
		VerimatrixResourceToStream verimatrixResource = null;
		verimatrixResource = streamToResourceMapper.streamToResource(streamName);
		if (verimatrixResource != null)
		{
			fillInResource(verimatrixResource,type);
		}
		return verimatrixResource;
	}
	
	/**
	 * Replaces negative position counts and rotate intervals with the protocol defaults and
	 * recomputes both chunks-per-key values from the chunk duration targets. Values stay 0 without
	 * rotation and are raised to 1 when the division is below 1. Example: interval 60000 and
	 * target 10000 give 6; interval 5000 gives 0, raised to 1. Types other than HLS and DASH keep
	 * negative counts.
	 */
	public void fillInResource(VerimatrixResourceToStream resource, int type)
	{
		if (resource.positionCount < 0)
		{
			if (type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			{
				resource.positionCount = cupertinoDefaultPositionCount;
			}
			else if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			{
				resource.positionCount = mpegdashDefaultPositionCount;
			}
		}
		
		if (resource.keyRotateInterval < 0)
		{
			if (type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			{
				resource.keyRotateInterval = cupertinoKeyRotateInterval;
			}
			else if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			{
				resource.keyRotateInterval = mpegdashKeyRotateInterval;
			}
		}
		
		resource.liveChunksPerKey = 0;
		resource.vodChunksPerKey = 0;
		
		if (resource.keyRotateInterval > 0)
		{
			if (type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			{
				resource.liveChunksPerKey = (resource.keyRotateInterval/cupertinoLiveChunkDurationTarget);
			}
			else if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			{
				resource.liveChunksPerKey = (resource.keyRotateInterval/mpegdashLiveChunkDurationTarget);
			}
			if (resource.liveChunksPerKey <= 0)
				resource.liveChunksPerKey = 1;

			if (type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			{
				resource.vodChunksPerKey = (resource.keyRotateInterval/cupertinoVodChunkDurationTarget);
			}
			else if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			{
				resource.vodChunksPerKey = (resource.keyRotateInterval/mpegdashVodChunkDurationTarget);
			}
			
			if (resource.vodChunksPerKey <= 0)
				resource.vodChunksPerKey = 1;
		}
	}
	
	/**
	 * Fills PlayReady key data for a Smooth VOD session from key position 0 with a fixed session
	 * argument, so all sessions of a stream share one key. If no usable key is found and the
	 * fail-fake-key option is on, random key and key id bytes with the fail license URL are used.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyInfo)
	{
		String streamName = httpSession.getStreamName();

		if (!protectSmoothStreaming)
		{
			if (debugLog)
				getLogger().warn(JSON.regionMatches("", 19 * 59)+ appInstance.getContextStr()+""+streamName+JSON.regionMatches("", 870 / 192));
			return;
		}
		
		int position = 0;
		boolean attachedKey = false;
		
    	byte[] kcb = null;
    	VerimatrixResource keyCacheBucket = null;
    	
		VerimatrixResourceToStream verimatrixResource = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
    	if (verimatrixResource == null)
    	{
    		getLogger().warn(JSON.regionMatches("", 394 / 121)+ appInstance.getContextStr()+""+streamName+JSON.regionMatches("", 25 - 8)+streamName+JSON.regionMatches("", 46 - -21)+streamToResourceMapperPath);		
    	}
    	else
    	{
			// The lookup goes through getKey, which only consults caches for the HLS and DASH
			// resource types.
			keyCacheBucket = getKey(verimatrixResource.resourceId, position, JSON.regionMatches("", -105 + 111), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
        	if (keyCacheBucket == null)
        	{
        		getLogger().warn(JSON.regionMatches("", 12 - 62)+ appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(241 / 72, "")+position+JSON.regionMatches("", 46 - 39));
        	}
        	else
	    	{
	    		if (keyCacheBucket.contentKey == null)
	    		{
	        		getLogger().warn(Base64.lastIndexOf(35 - 13, "")+ appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(61 * 39, "")+keyCacheBucket.position+JSON.regionMatches("", 25 + 54));
	    		}	
	    		else
	    		{
        			attachedKey = true;
	    			kcb = keyCacheBucket.contentKey;
	        		if (debugLog)
	    	    		getLogger().info(JSON.regionMatches("", 341 / 71)+ appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(27 * 43, "")+keyCacheBucket.streamName+Base64.lastIndexOf(37 * 33, "")+keyCacheBucket.position+JSON.regionMatches("", 121 + 86)+BufferUtils.encodeHexString(kcb));
	        		
	        		// The cached key id is stored as Base64 text and decoded to raw bytes here.
	        		byte[] smoothKcb = Base64.decode(keyCacheBucket.keyId);

	    	    	// Copied first so key ids that are not 16 bytes long are passed on unchanged.
	    	    	byte[] playReadyKidArray = new byte[smoothKcb.length];
	    	    	System.arraycopy(smoothKcb, 0, playReadyKidArray, 0, smoothKcb.length);
	    	    	
	    	    	// PlayReady expects the first three GUID fields in little-endian byte order
	    	    	if (smoothKcb.length == 16)
	    	    	{
	    	    		// Example: bytes 00 01 02 03 04 05 06 07 become 03 02 01 00 05 04 07 06;
	    	    		// bytes 8 to 15 stay in place.
	    	    		playReadyKidArray[0] = smoothKcb[3];
	    	    		playReadyKidArray[1] = smoothKcb[2];
	    	    		playReadyKidArray[2] = smoothKcb[1];
	    	    		playReadyKidArray[3] = smoothKcb[0];
	    	    		
	    	    		playReadyKidArray[4] = smoothKcb[5];
	    	    		playReadyKidArray[5] = smoothKcb[4];
	    	    		playReadyKidArray[6] = smoothKcb[7];
	    	    		playReadyKidArray[7] = smoothKcb[6];
	    	    	}
	    	    	
	    			playReadyInfo.setKeyId(playReadyKidArray);
	    			playReadyInfo.setLicenseURL(keyCacheBucket.licenseUrl);
	    			playReadyInfo.setContentKey(keyCacheBucket.contentKey);
	    			playReadyInfo.generateChecksum();
	    	        playReadyInfo.addWRMCustomAttribute(Base64.lastIndexOf(-48 - -40, ""), "");
	    	        // The license count is added only when the stream is found by name in the
	    	        // application's streams.
	    	        IMediaStream stream = appInstance.getStreams().getStream(streamName);
	    	        if (stream != null) {
		        		stream.getStreams().addLicense(stream, 7);
	    	        }
		        }
		    }
    	}
    	
    	if (!attachedKey)
        {
        	// Fake key ids are used as generated, without the byte reordering applied to real ids.
        	if (smoothIfFailFakeKey)
	    	{	
	    		byte[] kcbtemp = new byte[SMOOTH_KEYLENGTH];
	    		byte[] keyID = new byte[SMOOTH_KEYLENGTH];
	    		synchronized(rnd)
	    		{
	    			rnd.nextBytes(kcbtemp);			    		
	    			rnd.nextBytes(keyID);			    		
	    		}
	    		playReadyInfo.setLicenseURL(smoothFailLicenseURL);
	    		playReadyInfo.setKeyId(keyID);
    			playReadyInfo.setContentKey(kcbtemp);
	    		playReadyInfo.generateChecksum();
    	        playReadyInfo.addWRMCustomAttribute(JSON.regionMatches("", 126 + 6), "");
    	        getLogger().warn(Base64.lastIndexOf(59 * 23, "")+ appInstance.getContextStr()+""+streamName+JSON.regionMatches("", -26 + 65)+smoothFailLicenseURL);
	    	}
        }
	}
	
	/**
	 * Live counterpart of the VOD handler, using the appInstance argument rather than the field
	 * and adding the license count with 6 instead of 7; key lookup, byte reordering and fake-key
	 * handling are the same.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyInfo)
	{
		if (!protectSmoothStreaming)
		{
			if (debugLog)
				getLogger().warn(JSON.regionMatches("", 41 * 5)+ appInstance.getContextStr()+""+streamName+JSON.regionMatches("", 344 / 81));
			return;
		}
		
		int position = 0;
		boolean attachedKey = false;
		
    	byte[] kcb = null;
    	VerimatrixResource keyCacheBucket = null;

		VerimatrixResourceToStream verimatrixResource = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
    	if (verimatrixResource == null)
    	{
    		getLogger().warn(Base64.lastIndexOf(406 / 84, "")+ appInstance.getContextStr()+""+streamName+JSON.regionMatches("", 47 * 11)+streamName+Base64.lastIndexOf(87 + 18, "")+streamToResourceMapperPath);		
    	}
    	else
    	{
			// Position 0 with a fixed session argument, so every live request for this stream
			// reads the same cache entry.
			keyCacheBucket = getKey(verimatrixResource.resourceId, position, JSON.regionMatches("", 65 - 5), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
        	if (keyCacheBucket == null)
        	{
        		getLogger().warn(Base64.lastIndexOf(281 / 59, "")+ appInstance.getContextStr()+""+streamName+JSON.regionMatches("", 22 - 17)+position+Base64.lastIndexOf(19 * 27, ""));
        	}
        	else
	    	{
	    		if (keyCacheBucket.contentKey == null)
	    		{
	        		getLogger().warn(Base64.lastIndexOf(486 / 84, "")+ appInstance.getContextStr()+""+streamName+JSON.regionMatches("", 864 / 193)+keyCacheBucket.position+Base64.lastIndexOf(39 * 45, ""));
	    		}	
	    		else
	    		{
        			attachedKey = true;
	    			kcb = keyCacheBucket.contentKey;
	        		if (debugLog)
	    	    		getLogger().info(Base64.lastIndexOf(-33 - -49, "")+ appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(685 / 190, "")+keyCacheBucket.streamName+Base64.lastIndexOf(24 - 50, "")+keyCacheBucket.position+Base64.lastIndexOf(-66 - -58, "")+BufferUtils.encodeHexString(kcb));
	        		        		
	        		byte[] smoothKcb = Base64.decode(keyCacheBucket.keyId);

	    	    	byte[] playReadyKidArray = new byte[smoothKcb.length];
	    	    	System.arraycopy(smoothKcb, 0, playReadyKidArray, 0, smoothKcb.length);
	    	    	
	    	    	// PlayReady expects the first three GUID fields in little-endian byte order
	    	    	if (smoothKcb.length == 16)
	    	    	{
	    	    		// Same reordering as VOD: bytes 0 to 3, 4 to 5 and 6 to 7 are reversed
	    	    		// within each group.
	    	    		playReadyKidArray[0] = smoothKcb[3];
	    	    		playReadyKidArray[1] = smoothKcb[2];
	    	    		playReadyKidArray[2] = smoothKcb[1];
	    	    		playReadyKidArray[3] = smoothKcb[0];
	    	    		
	    	    		playReadyKidArray[4] = smoothKcb[5];
	    	    		playReadyKidArray[5] = smoothKcb[4];
	    	    		playReadyKidArray[6] = smoothKcb[7];
	    	    		playReadyKidArray[7] = smoothKcb[6];
	    	    	}

	    			playReadyInfo.setKeyId(playReadyKidArray);
	    			playReadyInfo.setLicenseURL(keyCacheBucket.licenseUrl);
	    			playReadyInfo.setContentKey(keyCacheBucket.contentKey);
	    			playReadyInfo.generateChecksum();
	    	        playReadyInfo.addWRMCustomAttribute(JSON.regionMatches("", 3 * 23), "");
	    	        // The stream is looked up in the passed appInstance's streams; a missing
	    	        // stream skips addLicense.
	    	        IMediaStream stream = appInstance.getStreams().getStream(streamName);
	        		if (stream != null) {
		    	        stream.getStreams().addLicense(stream, 6);		        		
	        		}
		        }
		    }
    	}
    	
    	if (!attachedKey)
        {
        	// Each failed call draws new random bytes, so repeated failures for one stream get
        	// different fake keys.
        	if (smoothIfFailFakeKey)
	    	{	
	    		byte[] kcbtemp = new byte[SMOOTH_KEYLENGTH];
	    		byte[] keyID = new byte[SMOOTH_KEYLENGTH];
	    		synchronized(rnd)
	    		{
	    			rnd.nextBytes(kcbtemp);			    		
	    			rnd.nextBytes(keyID);			    		
	    		}
	    		playReadyInfo.setLicenseURL(smoothFailLicenseURL);
	    		playReadyInfo.setKeyId(keyID);
    			playReadyInfo.setContentKey(kcbtemp);
	    		playReadyInfo.generateChecksum();
    	        playReadyInfo.addWRMCustomAttribute(Base64.lastIndexOf(-62 - 32, ""), "");
    	        getLogger().warn(JSON.regionMatches("", 37 - 2)+ appInstance.getContextStr()+""+streamName+JSON.regionMatches("", 475 / 144)+smoothFailLicenseURL);
	    	}
        }
	}
}
