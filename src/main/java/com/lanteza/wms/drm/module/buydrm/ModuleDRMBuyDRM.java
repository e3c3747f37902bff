/*
 * Attaches content keys from a key service to HTTP streaming output. For Cupertino, smooth and
 * MPEG-DASH sessions, both VOD and live, a handler asks the key cache for a key by stream name and
 * copies the result into the encryption structure the streamer passed in. onAppStart must run
 * before any handler: it reads the application properties, sets up the stream-name map file or a
 * mapper class, builds the key cache and starts a daemon worker. doWork trims the cache and
 * onAppStop stops the worker. Registered listeners are told when a real key is applied, and on
 * some failure statuses a random placeholder key can be used instead.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The handlers dereference keyCache and appInstance, so they depend on onAppStart having
 * completed. isSetupGood gates every handler, so a missing setting disables key delivery without
 * throwing.
 */
public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String	CR							= "\n";
	public static final String	BUYDRM_SERVICEURL		= "";
	public static final String	DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE	= "";

	/**
	 * Overridden in onAppStart from the application properties, keeping this value as the default;
	 * if it ends up null, isSetupGood rejects every request.
	 */
	private String serviceUrl = Base64.lastIndexOf(-9 - -13, "");
	/**
	 * Stays null unless configured; onAppStart logs an error when it is missing, and isSetupGood
	 * then turns every handler into a warning and an early return.
	 */
	private String userKey = null;
	private String serverKey = Base64.lastIndexOf(53 * 43, "");
	/**
	 * Mixed into the MD5 input of keyIdGenSharedSecret, so changing it changes every key id
	 * derived that way.
	 */
	private String keyIdGenSharedSecret = null;
	/**
	 * Appended to a fixed prefix in onAppStart to form drmSystemName, the map key under which keys
	 * are registered in CencInfo.
	 */
	private String drmSystemSuffix = JSON.regionMatches("", 33 + 5);
	
	private IApplicationInstance appInstance = null;
	
	/**
	 * Holds the vhost, application and instance names set in onAppStart; getEnvMap hands out this
	 * live map, copyEnvMap a copy.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();
	/**
	 * Set only when no mapper class is configured and a non-empty map-file path is given;
	 * isSetupGood needs either this or streamNameToKeyInfo.
	 */
	private File streamMapFilePtr = null;

	/**
	 * Gates the per-status info logs; verboseLog separately gates the multi-line summary logged
	 * when a real key is applied.
	 */
	private boolean debugLog = false;
	
	private String pathDelimiter = "";
	private String nameDelimiter = "";

	/**
	 * Exposed through getLock; isServerAvailable only waits for it and holds no state under it.
	 */
	private Object lock = new Object();

	/**
	 * Created and started at the end of onAppStart; onAppStop stops it and sets it back to null.
	 */
	private BuyDRMWorker worker = null;
	/**
	 * Passed to the worker only once, in onAppStart, so later calls to setWorkInterval do not
	 * reach a worker that is already running.
	 */
	private int workInterval = 250;
	private int cacheTimeout = 1800000;
	private BuyDRMKeyCache keyCache = null;
	/**
	 * When true, statuses 3 and 5 from the key cache make the handlers install a random
	 * placeholder key instead of leaving the chunk without one.
	 */
	private boolean ifFailFakeKey = false;
	/**
	 * License URL written into every placeholder key made by setFakeKey.
	 */
	private String failLicenseURL = JSON.regionMatches("", 37 * 63);
	
	private int requestTimeout = 5000;
	private int socketTimeout = 5000;
	
	/**
	 * Optional mapper built by reflection in onAppStart; when its class is configured, the map
	 * file is not read at all.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	
	/**
	 * A SecureRandom assigned only after the licensing check in the constructor passes; used by
	 * keyIdGenRandom.
	 */
	private Random random = null;
	
	/**
	 * A HashSet, so adding the same listener twice keeps one entry; every access synchronizes on
	 * the set itself.
	 */
	private Set<IBuyDRMStreamActionNotify> actionNotifiers = new HashSet<IBuyDRMStreamActionNotify>();

	private boolean verboseLog = true;
	
	/**
	 * Each protocol is off by default; while its flag is false, the matching handlers return
	 * before doing anything.
	 */
	private boolean smoothStreamingEnabled = false;
	private boolean cupertinoEnabled = false;
	private boolean mpegDashEnabled = false;
	
	/**
	 * Construction fails with LicensingException unless the licensing data held in
	 * MediaStreamBase.sinfo passes both indexOf checks below.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		try
		{
			// Two entries from sinfo, a string and a BigInteger whose bytes are combined with it,
			// form theStr3; each check requires a further sinfo value plus a fixed text to appear
			// inside it.
			String theStr2 = (String)MediaStreamBase.sinfo.get("");
			BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
			byte b[] = bi.toByteArray();
			String theStr3 = RTMPRequestAdapter.fS(b, theStr2);
			if (theStr3.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(867 / 247, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (theStr3.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(57 * 9, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e) // bad licensing data
		{
			// Any exception in the block, such as a missing entry, a wrong cast or a failed check,
			// is rethrown as one LicensingException with the same message.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}	
		random = new SecureRandom();
	}

	/**
	 * The properties read here replace the field defaults, so anything set through a setter before
	 * this call is overwritten wherever a property is present.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		getLogger().info(Base64.lastIndexOf(70 + 36, "") + appInstance.getContextStr() + "");
		
		// Each read passes the current field value as its default, so an absent property leaves
		// the default in place.
		WMSProperties props = appInstance.getProperties();
		serviceUrl = props.getPropertyStr(Base64.lastIndexOf(-37 - -54, ""), serviceUrl);
		userKey = props.getPropertyStr(Base64.lastIndexOf(62 - 47, ""), userKey);
		serverKey = props.getPropertyStr(Base64.lastIndexOf(-54 - 5, ""), serverKey);
		debugLog = props.getPropertyBoolean(JSON.regionMatches("", 8 + 66), debugLog);
		verboseLog = props.getPropertyBoolean(Base64.lastIndexOf(545 / 130, ""), verboseLog);
		pathDelimiter = props.getPropertyStr(Base64.lastIndexOf(630 / 115, ""), pathDelimiter);
		nameDelimiter = props.getPropertyStr(Base64.lastIndexOf(540 / 148, ""), nameDelimiter);
		workInterval = props.getPropertyInt(Base64.lastIndexOf(433 / 67, ""), workInterval);
		cacheTimeout = props.getPropertyInt(Base64.lastIndexOf(29 - 32, ""), cacheTimeout);
		ifFailFakeKey = props.getPropertyBoolean(Base64.lastIndexOf(35 * 51, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(JSON.regionMatches("", 59 * 57), failLicenseURL);
		requestTimeout = props.getPropertyInt(Base64.lastIndexOf(37 - -60, ""), requestTimeout);
		socketTimeout = props.getPropertyInt(JSON.regionMatches("", 218 / 54), socketTimeout);
		keyIdGenSharedSecret = props.getPropertyStr(Base64.lastIndexOf(30 - -31, ""), keyIdGenSharedSecret);
		drmSystemSuffix = props.getPropertyStr(JSON.regionMatches("", -10 - -42), drmSystemSuffix);
		// Rebuilt from the suffix read just above; hasPlayReadyDrm and addCencDrm both key on this
		// name, so it must be set before any MPEG-DASH chunk is handled.
		drmSystemName = JSON.regionMatches("", 101 + 59) + drmSystemSuffix;
		
		smoothStreamingEnabled = props.getPropertyBoolean(Base64.lastIndexOf(5 * 31, ""), smoothStreamingEnabled);
		cupertinoEnabled = props.getPropertyBoolean(Base64.lastIndexOf(38 - 62, ""), cupertinoEnabled);
		mpegDashEnabled = props.getPropertyBoolean(JSON.regionMatches("", 71 - 40), mpegDashEnabled);
		
		// A list of listener class names; each entry is trimmed, blank entries are skipped, and
		// each remaining name is loaded by reflection through addActionListener(String).
		String actionNotify = props.getPropertyStr(Base64.lastIndexOf(35 + 49, ""),null);
		if (actionNotify != null)
		{
			String[] nfys = actionNotify.split("");
			for (int i = 0; i < nfys.length; i++)
			{
				String cls = nfys[i].trim();
				if (cls.length() > 0)
					addActionListener(cls);
			}
		}
		// Pushed to the shared map-file holder before the map file is read further down.
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// Only logged; start-up continues and isSetupGood later refuses every request.
		if (userKey == null)
			getLogger().error(Base64.lastIndexOf(61 - 9, ""));

		// expansion
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// Substitution values used only to expand variables in the map-file path below.
		Map<String, String> valueMap = new HashMap<String, String>();
		valueMap.put(Base64.lastIndexOf(-45 - -43, ""), appInstance.getVHost().getName());
		valueMap.put(JSON.regionMatches("", 57 * 45), appInstance.getVHost().getHomePath());
		valueMap.put(Base64.lastIndexOf(39 * 63, ""), appInstance.getApplication().getName());
		valueMap.put(Base64.lastIndexOf(15 * 25, ""), appInstance.getName());

		// When this property is present, the mapper class wins and the map-file branch below is
		// skipped entirely.
		String streamNameToKeyModule = props.getPropertyStr(Base64.lastIndexOf(33 * 61, ""));
		if (streamNameToKeyModule != null)
		{
			try
			{
				Class<?> moduleClass = Class.forName(streamNameToKeyModule);
				if (moduleClass != null)
				{
					// newInstance needs a public no-argument constructor, and the cast needs the
					// class to implement IBuyDRMStreamNameToKeyInfo; init is called before first
					// use.
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo) moduleClass.newInstance();
					if (streamNameToKeyInfo != null)
						streamNameToKeyInfo.init(appInstance);
				}
				else
					getLogger().warn(Base64.lastIndexOf(86 + 101, "") + streamNameToKeyModule);
			}
			catch (Exception e)
			{
				// Any reflection or init failure is logged and swallowed, leaving
				// streamNameToKeyInfo null, so isSetupGood stays false unless something else is
				// configured.
				getLogger().error(JSON.regionMatches("", -16 - 44), e);
			}
		}
		else
		{
			// An empty default means an unset property falls to the warning branch below.
			String strMapFile = props.getPropertyStr(Base64.lastIndexOf(-44 - -50, ""), "");
			if (strMapFile != null && !strMapFile.isEmpty())
			{
				// Variables in the configured path are replaced from valueMap before the File is
				// built.
				strMapFile = SystemUtils.expandEnvironmentVariables(strMapFile, valueMap);
				streamMapFilePtr = new File(strMapFile);
				if (debugLog)
					getLogger().info(JSON.regionMatches("", 17 * 15) + streamMapFilePtr.getAbsolutePath());
			}
			else
				getLogger().warn(JSON.regionMatches("", 39 + 25));
		}

		// Reads the map file once at start-up through the shared BuyDRMStreamNameMapFiles
		// instance.
		if (streamMapFilePtr != null)
		{
			BuyDRMStreamNameMapFiles buyDRMStreamNameMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			buyDRMStreamNameMapFiles.getMapFile(streamMapFilePtr);
		}
		
		// Two entries both take the instance name, so two keys in envMap map to the same value.
		envMap.put(Base64.lastIndexOf(90 - 12, ""), appInstance.getVHost().getName());
		envMap.put(JSON.regionMatches("", -20 - -41), appInstance.getApplication().getName());
		envMap.put(Base64.lastIndexOf(398 / 110, ""), appInstance.getName());
		envMap.put(JSON.regionMatches("", 454 / 69), appInstance.getName());
			
		// Built before the worker starts; doWork, clearKeyCache and every handler dereference
		// keyCache.
		keyCache = new BuyDRMKeyCache(this);

		// A daemon thread, so it does not keep the JVM alive on its own; the interval is read from
		// workInterval at this point only.
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName(Base64.lastIndexOf(953 / 182, ""));
		worker.start();
	}

	/**
	 * Derives a repeatable 16-byte key id: the same secret, vhost, context string and stream name
	 * always give the same bytes.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		byte[] retBytes = new byte[16];
		
		// If the secret is null, Java string concatenation inserts the text null, so a key id is
		// still produced.
		String hstr = getKeyIdGenSharedSecret()+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
		// An MD5 digest is 16 bytes long, so the copy below takes the whole digest.
		byte[] rbytes = MD5DigestUtils.generateHashBytes(hstr);
		System.arraycopy(rbytes, 0, retBytes, 0, retBytes.length);
		
		return retBytes;
	}
	
	/**
	 * Ignores both arguments and returns 16 fresh random bytes per call, so repeated calls for one
	 * stream give different ids.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] retBytes = new byte[16];
		random.nextBytes(retBytes);
		return retBytes;
	}	
		
	/**
	 * Needs serviceUrl, userKey and serverKey, plus at least one stream-to-key source; for
	 * example, a map file with no mapper class passes, while neither of them fails.
	 */
	public boolean isSetupGood()
	{
		if (serviceUrl == null || userKey == null || serverKey == null || (streamMapFilePtr ==  null && streamNameToKeyInfo == null))
			return false;
		return true;
	}

	/**
	 * A shallow copy, so callers can add or remove entries without changing envMap.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> outMap = new HashMap<String, String>();
		outMap.putAll(envMap);
		return outMap;
	}

	/*
	 * HLS (Cupertino)
	 */
	private final void applyCupertinoKey(CupertinoEncInfo cupertinoEncInfo, BuyDRMKeyCacheResponse cacheResponse)
	{
		// Creates the key holder and attaches it to the enc info first if none exists, so the
		// copies below always land on an object the enc info refers to.
		PlayReadyKeyInfo  prKeyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (prKeyInfo == null)
		{
			prKeyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(prKeyInfo);
		}
		// Set on every successful apply, and also by the Cupertino setFakeKey.
		cupertinoEncInfo.setEncMethod(101);

		// Checksum, key id, content key, license URL and WRMDSID are replaced; the custom
		// attributes are added rather than replaced.
		prKeyInfo.setChecksum(cacheResponse.getKeyInfo().getChecksum());
		prKeyInfo.setKeyId(cacheResponse.getKeyInfo().getKeyId());
	    prKeyInfo.setContentKey(cacheResponse.getKeyInfo().getContentKey());
	    prKeyInfo.setLicenseURL(cacheResponse.getKeyInfo().getLicenseURL());
	    prKeyInfo.setWRMDSID(cacheResponse.getKeyInfo().getWRMDSID());
	    prKeyInfo.addWRMCustomAttributes(cacheResponse.getKeyInfo().getWRMCustomAttributes());
	}
		
	/*
	 * Copy key to Smooth Streaming playreadykeyinfo
	 */
	private final void applyResponseKey(PlayReadyKeyInfo playReadyKeyInfo, BuyDRMKeyCacheResponse cacheResponse)
	{
		// Same copy as applyCupertinoKey minus the holder creation and enc method, so the caller
		// must pass a non-null key info.
		playReadyKeyInfo.setChecksum(cacheResponse.getKeyInfo().getChecksum());
		playReadyKeyInfo.setKeyId(cacheResponse.getKeyInfo().getKeyId());
		playReadyKeyInfo.setContentKey(cacheResponse.getKeyInfo().getContentKey());
		playReadyKeyInfo.setLicenseURL(cacheResponse.getKeyInfo().getLicenseURL());
	    playReadyKeyInfo.setWRMDSID(cacheResponse.getKeyInfo().getWRMDSID());
	    playReadyKeyInfo.addWRMCustomAttributes(cacheResponse.getKeyInfo().getWRMCustomAttributes());
	}
	
	/*
	 * Make some fake playready for Cupertino
	 */
	protected void setFakeKey(CupertinoEncInfo cupertinoEncInfo)
	{
		// A new SecureRandom per call, independent of the random field.
		Random random = new SecureRandom();
		
		// Key id and content key are 16 bytes and the checksum 8, the same sizes the generated ids
		// use.
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		
		PlayReadyKeyInfo prKeyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (prKeyInfo == null)
		{
			prKeyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(prKeyInfo);
		}
		cupertinoEncInfo.setEncMethod(101);
	
		prKeyInfo.setKeyId(keyId);
		prKeyInfo.setContentKey(contentKey);
		prKeyInfo.setChecksum(checksum);
		// The placeholder points at failLicenseURL.
		prKeyInfo.setLicenseURL(failLicenseURL);
	}
	
	/*
	 * Make some a fake key for Smooth Streaming
	 */
	protected void setFakeKey(PlayReadyKeyInfo prKeyInfo)
	{
		// Fills a caller-supplied key info with random key material; unlike the Cupertino variant
		// it does not touch any enc method.
		Random random = new SecureRandom();
		
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		
		prKeyInfo.setKeyId(keyId);
		prKeyInfo.setContentKey(contentKey);
		prKeyInfo.setChecksum(checksum);
		prKeyInfo.setLicenseURL(failLicenseURL);	
	}
	
	/*
	 * Apply PlayReady keys to Cupertino VOD chunks
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino cupertinoSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long start, int duration)
	{
		// Handler order: protocol flag, stream name, isSetupGood, cache lookup, then a switch on
		// the returned status.
		if (cupertinoEnabled == false)
			return;

		String streamName = cupertinoSession.getStreamName();
		if (streamName == null)
			return;

		// Warns and returns, leaving the chunk's enc info unchanged.
		if (isSetupGood() == false)
		{
			getLogger().warn(Base64.lastIndexOf(460 / 74, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(100 + 74, ""));
			return;
		}

		// Look up or try to create the key if its missing
		BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(appInstance, streamName, cupertinoSession, cupertinoSession.getProperties(), null, Base64.lastIndexOf(25 - 43, ""));
		// A null response means no key data at all; the handler returns without touching the enc
		// info.
		if (cacheResponse == null)
		{
			getLogger().warn(JSON.regionMatches("", 47 - -47) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(674 / 201, ""));
			return;
		}

		boolean licenseAdded = false;
		// Status 1 is the only case that applies a real key and sets licenseAdded; 0 only warns, 2
		// only logs when debugLog is set, 3 and 5 may install a placeholder, and any other value
		// falls through with no action.
		switch (cacheResponse.getStatus())
		{
			case 0:
				getLogger().warn(JSON.regionMatches("", 10 - -6) + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 61 + 29));
				break;
			case 1:
				if (debugLog)
					getLogger().info(JSON.regionMatches("", 289 / 83) + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 78 + 10));
				
				// add the license, we have a key.
				licenseAdded = true;
				
				// create the key data, and apply the key
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(), cacheResponse.getContentId(), cacheResponse.getMediaId());
				
				if (verboseLog)
				{
					StringBuffer buff = new StringBuffer();
					buff.append(Base64.lastIndexOf(19 + 122, ""));
					buff.append(Base64.lastIndexOf(482 / 160, "") + appInstance.getVHost().getName() + Base64.lastIndexOf(3 * 47, ""));
					buff.append(JSON.regionMatches("", -52 - 22) + appInstance.getContextStr() + Base64.lastIndexOf(1215 / 239, ""));
					buff.append(JSON.regionMatches("", 110 - 14) + streamName + JSON.regionMatches("", 11 * 31));
					buff.append(Base64.lastIndexOf(111 + 46, "") + cupertinoSession.getSessionId() + JSON.regionMatches("", 49 - 60));
					buff.append(Base64.lastIndexOf(-42 - 18, "") + keyInfo.getKeyId() + JSON.regionMatches("", 17 * 25));
					buff.append(Base64.lastIndexOf(1324 / 201, "") + keyInfo.getContentId() + JSON.regionMatches("", 9 - -48));
					buff.append(Base64.lastIndexOf(1247 / 179, "") + keyInfo.getMediaId() + "");
					buff.append("");
					getLogger().info(buff.toString());
				}
				
				// notify about key creation
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, cupertinoSession, keyInfo);

				// add the key,
				applyCupertinoKey(cupertinoEncInfo, cacheResponse);
				break;
			// Logged only; the enc info is left as it was.
			case 2:
				if (this.debugLog)
					getLogger().info(Base64.lastIndexOf(37 * 63, "") + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 64 + 16));
				break;
			case 3:
				getLogger().warn(JSON.regionMatches("", 47 * 55) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(29 * 35, "") + cacheResponse.getStatusStr());
				// Placeholder only when ifFailFakeKey is true; otherwise the chunk gets no key.
				if (this.ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
			case 5:
				getLogger().warn(Base64.lastIndexOf(49 * 19, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(-28 - -14, "") + cacheResponse.getStatusStr());
				if (this.ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
		}
		// The VOD handlers add the license through the session's own stream with the value 10, and
		// only when it has a stream.
		if (licenseAdded)
		{
			// add license packet in case we need updated license
			IMediaStream stream = cupertinoSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 10);
		}	
	}
	
	/*
	 * Generate keys for Smooth Streaming VOD Chunks
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer smoothSession, PlayReadyKeyInfo playReadyKeyInfo)
	{		
		// Unlike the Cupertino and DASH VOD handlers, this one passes no session properties and no
		// CencInfo to lookupKey.
		if (smoothStreamingEnabled == false)
			return;

		String streamName = smoothSession.getStreamName();
		if (streamName == null)
			return;

		if (isSetupGood() == false)
		{
			getLogger().warn(JSON.regionMatches("", 102 - 42) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(274 / 83, ""));
			return;
		}

		// Look up or try to create the key if its missing
		BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(appInstance, streamName, smoothSession, null, null, JSON.regionMatches("", -47 - 18));
		if (cacheResponse == null)
		{
			getLogger().warn(Base64.lastIndexOf(63 * 55, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(13 - -62, ""));
			return;
		}
				
		boolean licenseAdded = false;
		// Same status handling as the Cupertino VOD handler, with the cases listed in a different
		// order; the placeholder here fills the caller's key info directly.
		switch (cacheResponse.getStatus())
		{
			case 0:
				getLogger().warn(JSON.regionMatches("", 55 * 55) + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 62 - -22));
				break;
			case 3:
				getLogger().warn(JSON.regionMatches("", 88 - 19) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(833 / 224, "") + cacheResponse.getStatusStr());
				if (this.ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;
			case 5:
				getLogger().warn(JSON.regionMatches("", -7 - -9) + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 915 / 144) + cacheResponse.getStatusStr());
				if (this.ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;
			case 2:
				if (this.debugLog)
					getLogger().info(Base64.lastIndexOf(23 * 13, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(754 / 108, ""));
				break;
			case 1:
				if (this.debugLog)
					getLogger().info(JSON.regionMatches("", 73 - 7) + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 13 * 11));

				// add the license, we have a key.
				licenseAdded = true;

				// create the key data, and apply the key
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(), cacheResponse.getContentId(), cacheResponse.getMediaId());
				
				if (verboseLog)
				{
					StringBuffer buff = new StringBuffer();
					buff.append(JSON.regionMatches("", 33 - 23));
					buff.append(Base64.lastIndexOf(107 - 64, "") + appInstance.getVHost().getName() + Base64.lastIndexOf(7 - -42, ""));
					buff.append(Base64.lastIndexOf(-55 - 53, "") + appInstance.getContextStr() + Base64.lastIndexOf(27 + 24, ""));
					buff.append(Base64.lastIndexOf(63 + 85, "") + streamName + JSON.regionMatches("", 333 / 50));
					buff.append(Base64.lastIndexOf(11 + 75, "") + smoothSession.getSessionId() + Base64.lastIndexOf(61 - -64, ""));
					buff.append(Base64.lastIndexOf(74 + 39, "") + keyInfo.getKeyId() + JSON.regionMatches("", 52 + 106));
					buff.append(JSON.regionMatches("", 119 + 100) + keyInfo.getContentId() + Base64.lastIndexOf(481 / 112, ""));
					buff.append(JSON.regionMatches("", 37 + 97) + keyInfo.getMediaId() + "");
					buff.append("");
					getLogger().info(buff.toString());
				}				
				
				// notify about the key creation
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, smoothSession, keyInfo);
				
				// apply the key.
				applyResponseKey(playReadyKeyInfo, cacheResponse);

				break;
		}
		// Reached with licenseAdded true only after status 1.
		if (licenseAdded)
		{
			IMediaStream stream = smoothSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 10);
		}	
	}

	private final void addCencDrm(PlayReadyKeyInfo playReadyKeyInfo, CencInfo cencInfo)
	{
		// With no KID yet, this key becomes the chunk's encryption key: algorithm 1, the content
		// key as key bytes, and its key id string as KID.
		if (cencInfo.getKID() == null)
		{
			CencDRMInfoPlayready cencDRMInfoPlayready = new CencDRMInfoPlayready();
			cencDRMInfoPlayready.setPlayReadyKeyInfo(playReadyKeyInfo);
			cencInfo.addDRM(drmSystemName, cencDRMInfoPlayready);
			cencInfo.setAlgorithm(1);
			cencInfo.setEncKeyBytes(playReadyKeyInfo.getContentKey());
			cencInfo.setKID(playReadyKeyInfo.getKeyIdAsString());
		}
		else
		{
			// A KID is already set, so only the DRM entry is registered and the existing key bytes
			// and KID are left as they are.
			CencDRMInfoPlayready cencDRMInfoPlayready = new CencDRMInfoPlayready();
			cencDRMInfoPlayready.setPlayReadyKeyInfo(playReadyKeyInfo);
			cencInfo.addDRM(drmSystemName, cencDRMInfoPlayready);
		}
	}
		
	private final boolean hasPlayReadyDrm(CencInfo cencInfo)
	{
		// True only when a KID exists and some DRM entry name equals drmSystemName; if
		// drmSystemName is null the equals test is always false.
		boolean hasDrm = false;
		if (cencInfo.getKID() != null)
		{
			Map<String, ?> cencMap =  cencInfo.getDRMs();
			for (String key : cencMap.keySet())
			{
				if (key.equals(drmSystemName))
				{
					hasDrm = true;
					break;
				}
			}
		}
		return hasDrm;
	}
	
	/**
	 * Built in onAppStart from a fixed prefix plus drmSystemSuffix, and null before that.
	 */
	String drmSystemName = null;

	/*
	 * Generate CENC encryption keys for MPEG DASH VOD chunks
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash mpegDashSession, IHTTPStreamerMPEGDashIndex mpegDashIndex, CencInfo cencInfo, long chunkStartMS)
	{
		// Returns early once this DRM is already present, so a chunk never receives a second key
		// from this module.
		if (mpegDashEnabled == false)
			return;

		String streamName = mpegDashSession.getStreamName();
		if (streamName == null)
			return;

		if (isSetupGood() == false)
		{
			getLogger().warn(JSON.regionMatches("", 91 + 2) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(5 * 55, ""));
			return;
		}

		// check if we already added a key - multiple key are not supported at this time.
		if (hasPlayReadyDrm(cencInfo) == true)
			return;
		
		// Look up or try to create the key if its missing
		BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(appInstance, streamName, mpegDashSession, mpegDashSession.getProperties(), cencInfo, JSON.regionMatches("", 42 + 66));
		// Unlike the DASH live handler, the VOD lookup passes the chunk's CencInfo and the session
		// properties.
		if (cacheResponse == null)
		{
			getLogger().warn(Base64.lastIndexOf(58 + 71, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(4 - -25, ""));
			return;
		}

		boolean licenseAdded = false;
		// For status 1 the key is copied into a fresh key info object and then promoted into the
		// CencInfo through addCencDrm.
		switch (cacheResponse.getStatus())
		{
			case 0:
				getLogger().warn(Base64.lastIndexOf(-6 - 42, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(308 / 58, ""));
				break;
			case 1:
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(101 - 60, "") + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 21 * 41));
				
				// add the license, we have a key.
				licenseAdded = true;
				
				// create the key data, and apply the key
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(), cacheResponse.getContentId(), cacheResponse.getMediaId());
				
				if (verboseLog)
				{
					StringBuffer buff = new StringBuffer();
					buff.append(Base64.lastIndexOf(49 * 43, ""));
					buff.append(JSON.regionMatches("", 59 * 33) + appInstance.getVHost().getName() + JSON.regionMatches("", 15 - -44));
					buff.append(JSON.regionMatches("", 35 + 92) + appInstance.getContextStr() + JSON.regionMatches("", -22 - -62));
					buff.append(Base64.lastIndexOf(47 * 7, "") + streamName + JSON.regionMatches("", 22 + 119));
					buff.append(Base64.lastIndexOf(37 * 51, "") + mpegDashSession.getSessionId() + JSON.regionMatches("", 9 * 23));
					buff.append(Base64.lastIndexOf(15 * 19, "") + keyInfo.getKeyId() + Base64.lastIndexOf(-46 - 5, ""));
					buff.append(JSON.regionMatches("", 1530 / 238) + keyInfo.getContentId() + JSON.regionMatches("", 96 + 48));
					buff.append(Base64.lastIndexOf(1069 / 153, "") + keyInfo.getMediaId() + "");
					buff.append("");
					getLogger().info(buff.toString());
				}
				
				// notify about key creation
				notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, mpegDashSession, keyInfo);

				// add the key,
				PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
				
				// use standard smooth streamign structure and just copy the key in.
				applyResponseKey(playReadyKeyInfo, cacheResponse);
				
				// add key to MPEG Dash structures (promote to CENC)
				addCencDrm(playReadyKeyInfo, cencInfo);
				break;
			case 2:
				if (this.debugLog)
					getLogger().info(Base64.lastIndexOf(530 / 131, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(51 * 29, ""));
				break;
			case 3:
				getLogger().warn(Base64.lastIndexOf(39 * 37, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(89 - 63, "") + cacheResponse.getStatusStr());
				if (this.ifFailFakeKey)
				{
					// Reuses the variable declared in the status 1 case; the random placeholder is
					// promoted into CencInfo just like a real key.
					playReadyKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(playReadyKeyInfo);
					addCencDrm(playReadyKeyInfo, cencInfo);
				}
				break;
			case 5:
				getLogger().warn(Base64.lastIndexOf(1 - 52, "") + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 38 - 50) + cacheResponse.getStatusStr());
				if (this.ifFailFakeKey)
				{
					playReadyKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(playReadyKeyInfo);
					addCencDrm(playReadyKeyInfo, cencInfo);
				}
				break;
		}
		if (licenseAdded)
		{
			// add license packet in case we need updated license
			IMediaStream stream = mpegDashSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 10);
		}	
	}
	
	/**
	 * Live variant: no session exists, so lookupKey gets null for the session and the packetizer's
	 * properties instead.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long start, int duration)
	{
		if (cupertinoEnabled == false)
			return;

		if (isSetupGood() == false)
		{
			getLogger().warn(JSON.regionMatches("", 57 * 55) + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 823 / 152));
			return;
		}

		// Look up or try to create the key if its missing
		BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(appInstance, streamName, null, liveStreamPacketizer.getProperties(), null, Base64.lastIndexOf(33 * 59, ""));
		// Null response: warn and leave the enc info untouched.
		if (cacheResponse == null)
		{
			getLogger().warn(JSON.regionMatches("", 17 * 7) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(-9 - -44, ""));
			return;
		}

		boolean licenseAdded = false;
		switch (cacheResponse.getStatus())
		{
			case 0:
				getLogger().warn(Base64.lastIndexOf(31 * 49, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(24 - 47, ""));
				break;
			case 1:
				if (this.debugLog)
					getLogger().info(Base64.lastIndexOf(231 / 40, "") + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 50 + 101));
				
				// add the license, we have a key.
				licenseAdded = true;
				
				// create the key data, and apply the key
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(), cacheResponse.getContentId(), cacheResponse.getMediaId());
				
				if (verboseLog)
				{
					StringBuffer buff = new StringBuffer();
					buff.append(JSON.regionMatches("", 877 / 204));
					buff.append(Base64.lastIndexOf(121 - 72, "") + appInstance.getVHost().getName() + JSON.regionMatches("", 259 / 66));
					buff.append(Base64.lastIndexOf(13 * 33, "") + appInstance.getContextStr() + Base64.lastIndexOf(920 / 217, ""));
					// The live summary has no session id line, since live chunks have no session.
					buff.append(JSON.regionMatches("", 64 + 19) + streamName + JSON.regionMatches("", 29 * 37));
					buff.append(Base64.lastIndexOf(112 - 66, "") + keyInfo.getKeyId() + Base64.lastIndexOf(-10 - 62, ""));
					buff.append(JSON.regionMatches("", 451 / 126) + keyInfo.getContentId() + JSON.regionMatches("", 446 / 106));
					buff.append(JSON.regionMatches("", 19 + 78) + keyInfo.getMediaId() + "");
					buff.append("");
					getLogger().info(buff.toString());
				}
				
				// notify about key creation
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
				
				// add the key,
				applyCupertinoKey(cupertinoEncInfo, cacheResponse);
				break;
			case 2:
				if (this.debugLog)
					getLogger().info(Base64.lastIndexOf(559 / 133, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(53 * 19, ""));
				break;
			case 3:
				getLogger().warn(JSON.regionMatches("", -19 - -48) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(111 + 110, "") + cacheResponse.getStatusStr());
				if (this.ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
			case 5:
				getLogger().warn(Base64.lastIndexOf(-62 - -20, "") + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", -16 + 107) + cacheResponse.getStatusStr());
				if (this.ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
		}
		if (licenseAdded)
		{
			// add license packet in case we need updated license
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			// Live handlers find the stream by name in the application instance and add the
			// license with the value 9, only when the stream exists.
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);
		}	
	}
	
	/**
	 * The appInstance parameter shadows the field, so the lookup, logs and stream search below use
	 * the caller's instance.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (smoothStreamingEnabled == false)
			return;
		
		if (isSetupGood() == false)
		{
			getLogger().warn(JSON.regionMatches("", -61 - -5) + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", -61 - -42));
			return;
		}

		// Look up or try to create the key if its missing
		BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(appInstance, streamName, null, null, null, JSON.regionMatches("", 80 + 11));
		// Passes null for the session, the properties and CencInfo, so only the name, the instance
		// and a fixed tag reach lookupKey.
		if (cacheResponse == null)
		{
			getLogger().warn(JSON.regionMatches("", 9 - -32) + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 1319 / 189));
			return;
		}

		boolean licenseAdded = false;
		switch (cacheResponse.getStatus())
		{
			case 0:
				getLogger().warn(Base64.lastIndexOf(12 - 20, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(19 - 11, ""));
				break;
			case 1:
				if (this.debugLog)
					getLogger().info(Base64.lastIndexOf(345 / 67, "") + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 44 - -4));
				
				// add the license, we have a key.
				licenseAdded = true;
				
				// create the key data, and apply the key
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(), cacheResponse.getContentId(), cacheResponse.getMediaId());
				
				if (verboseLog)
				{
					StringBuffer buff = new StringBuffer();
					buff.append(Base64.lastIndexOf(63 * 49, ""));
					buff.append(JSON.regionMatches("", 1119 / 216) + appInstance.getVHost().getName() + JSON.regionMatches("", 58 - 13));
					buff.append(Base64.lastIndexOf(25 - -11, "") + appInstance.getContextStr() + JSON.regionMatches("", 256 / 54));
					buff.append(JSON.regionMatches("", 535 / 79) + streamName + Base64.lastIndexOf(15 - -46, ""));
					buff.append(JSON.regionMatches("", 7 - -11) + keyInfo.getKeyId() + Base64.lastIndexOf(7 * 63, ""));
					buff.append(Base64.lastIndexOf(35 + 102, "") + keyInfo.getContentId() + JSON.regionMatches("", 844 / 132));
					buff.append(Base64.lastIndexOf(60 - 27, "") + keyInfo.getMediaId() + "");
					buff.append("");
					getLogger().info(buff.toString());
				}
				
				// notify about key creation
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
				
				// add the key,
				applyResponseKey(playReadyKeyInfo, cacheResponse);
				break;
			case 2:
				if (this.debugLog)
					getLogger().info(JSON.regionMatches("", 172 / 55) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(5 * 63, ""));
				break;
			case 3:
				getLogger().warn(JSON.regionMatches("", 99 - 44) + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", -24 - -59) + cacheResponse.getStatusStr());
				if (this.ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;
			case 5:
				getLogger().warn(Base64.lastIndexOf(-29 - -20, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(-47 - 5, "") + cacheResponse.getStatusStr());
				if (this.ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;
		}
		if (licenseAdded)
		{
			// add license packet in case we need updated license
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);
		}	
	}
	
	/**
	 * Same flow as the DASH VOD handler, but the lookup gets null for both the session and the
	 * CencInfo.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long chunkStartMS)
	{
		if (mpegDashEnabled == false)
			return;

		if (isSetupGood() == false)
		{
			getLogger().warn(JSON.regionMatches("", 35 * 19) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(1081 / 240, ""));
			return;
		}

		// check if we already added a key - multiple key are not supported at this time.
		if (hasPlayReadyDrm(cencInfo) == true)
			return;
				
		// Look up or try to create the key if its missing
		BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(appInstance, streamName, null, liveStreamPacketizer.getProperties(), null, Base64.lastIndexOf(48 - 63, ""));
		// Null response: warn and return without touching CencInfo.
		if (cacheResponse == null)
		{
			getLogger().warn(Base64.lastIndexOf(659 / 177, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(8 - -7, ""));
			return;
		}

		boolean licenseAdded = false;
		switch (cacheResponse.getStatus())
		{
			case 0:
				getLogger().warn(Base64.lastIndexOf(1121 / 248, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(53 * 27, ""));
				break;
			case 1:
				if (this.debugLog)
					getLogger().info(Base64.lastIndexOf(-15 - 18, "") + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 28 - 20));
				
				// add the license, we have a key.
				licenseAdded = true;
				
				// create the key data, and apply the key
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(), cacheResponse.getContentId(), cacheResponse.getMediaId());
				
				if (verboseLog)
				{
					StringBuffer buff = new StringBuffer();
					buff.append(Base64.lastIndexOf(878 / 174, ""));
					buff.append(Base64.lastIndexOf(40 + 85, "") + appInstance.getVHost().getName() + JSON.regionMatches("", 43 + 120));
					buff.append(Base64.lastIndexOf(33 * 37, "") + appInstance.getContextStr() + Base64.lastIndexOf(912 / 238, ""));
					buff.append(Base64.lastIndexOf(19 * 15, "") + streamName + Base64.lastIndexOf(49 * 41, ""));
					buff.append(JSON.regionMatches("", 904 / 211) + keyInfo.getKeyId() + JSON.regionMatches("", 65 + 17));
					buff.append(Base64.lastIndexOf(-45 - -20, "") + keyInfo.getContentId() + Base64.lastIndexOf(14 - -18, ""));
					buff.append(JSON.regionMatches("", 3 * 23) + keyInfo.getMediaId() + "");
					buff.append("");
					getLogger().info(buff.toString());
				}
				
				// notify about key creation
				notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, keyInfo);

				// add the key,
				PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
				
				// use standard smooth streamign structure and just copy the key in.
				applyResponseKey(playReadyKeyInfo, cacheResponse);
				
				// add key to MPEG Dash structures (promote to CENC)
				addCencDrm(playReadyKeyInfo, cencInfo);
				break;
			case 2:
				if (this.debugLog)
					getLogger().info(Base64.lastIndexOf(33 * 43, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(420 / 106, ""));
				break;
			case 3:
				getLogger().warn(Base64.lastIndexOf(61 * 29, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(58 - -11, "") + cacheResponse.getStatusStr());
				if (this.ifFailFakeKey)
				{
					// The placeholder is built and promoted the same way as in the VOD handler.
					playReadyKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(playReadyKeyInfo);
					addCencDrm(playReadyKeyInfo, cencInfo);
				}
				break;
			case 5:
				getLogger().warn(Base64.lastIndexOf(17 - 58, "") + appInstance.getContextStr() + "" + streamName + JSON.regionMatches("", 55 * 9) + cacheResponse.getStatusStr());
				if (this.ifFailFakeKey)
				{
					playReadyKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(playReadyKeyInfo);
					addCencDrm(playReadyKeyInfo, cencInfo);
				}
				break;
		}
		if (licenseAdded)
		{
			// add license packet in case we need updated license
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);
		}	
	}		
	
	/**
	 * Dereferences keyCache, so it must not run before onAppStart has created it.
	 */
	public void doWork()
	{
		keyCache.trim();
	}
	
	/**
	 * Discards every cached key, so the next request triggers a fresh lookup.
	 */
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}
		
	/**
	 * Stops and drops the worker only; keyCache, the listeners and the settings stay as they are.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}
	
	/**
	 * Enters and leaves lock, so it waits for any thread holding lock; it returns true every time.
	 */
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
		}
		return true;
	}
	
	/**
	 * Returns the same monitor used by isServerAvailable, so whoever holds it makes that call
	 * wait.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public String getServiceUrl()
	{
		return serviceUrl;
	}
	
	/**
	 * Takes effect on the next isSetupGood check; onAppStart overwrites it again if the property
	 * is set.
	 */
	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey()
	{
		return serverKey;
	}
	
	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}
		
	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}
	
	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}	
	
	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	/**
	 * Unlike onAppStart, this does not pass the delimiter on to the map-file holder.
	 */
	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}
	
	public int getWorkInterval()
	{
		return workInterval;
	}

	/**
	 * Changes only the field; a worker that is already running keeps the interval it got in
	 * onAppStart.
	 */
	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}	
	
	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}
	
	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}
	
	public String getFailLicenseURL() {
		return failLicenseURL;
	}

	/**
	 * Used only by placeholder keys created after this call.
	 */
	public void setFailLicenseURL(String failLicenseURL) {
		this.failLicenseURL = failLicenseURL;
	}	
	
	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the live map, so changes made by the caller affect later copyEnvMap results.
	 */
	public Map<String, String> getEnvMap() {
		return envMap;
	}

	public File getStreamMapFilePtr()
	{
		return streamMapFilePtr;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}
	
	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}
	
	/**
	 * Replacing this with null while no map file is set makes isSetupGood fail from then on.
	 */
	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * The class needs a public no-argument constructor and must implement
	 * IBuyDRMStreamActionNotify; any failure, such as an unknown class or a failed cast, is logged
	 * and not thrown.
	 */
	public void addActionListener(String className)
	{
		try
		{
			Class<?> innerClass = Class.forName(className);
			if (innerClass != null)
			{
				IBuyDRMStreamActionNotify actionTimer = (IBuyDRMStreamActionNotify) innerClass.newInstance();
				if (actionTimer != null)
					addActionListener(actionTimer);
			}
			else
				getLogger().warn(Base64.lastIndexOf(15 * 29, "") + appInstance.getContextStr() + JSON.regionMatches("", 784 / 178) + className);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf(21 * 57, "") + appInstance.getContextStr() + JSON.regionMatches("", 75 - 47) + className + " ", e);
		}
	}	
	
	/**
	 * Synchronizes on the set that the notify methods copy from, so a listener added during a
	 * notify is only reached from the next one.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify listener) {
		synchronized (actionNotifiers) {
			actionNotifiers.add(listener);
		}
	}

	/**
	 * Removal uses the listener's equals; a removed listener can still get a notify already
	 * underway, which iterates a snapshot.
	 */
	public void removeActionListener(IBuyDRMStreamActionNotify listener) {
		synchronized (actionNotifiers) {
			actionNotifiers.remove(listener);
		}
	}
	
	/**
	 * Copies the listeners under the set's lock, then calls them outside it, so a listener can add
	 * or remove listeners without blocking the set or breaking the loop.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSessionInterface, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifyList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers) {
			notifyList.addAll(actionNotifiers);
		}
		for (IBuyDRMStreamActionNotify actionNotify : notifyList)
		{
			try
			{
				// Any exception from one listener is swallowed so the remaining listeners are
				// still called.
				actionNotify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSessionInterface, keyInfo);
			} catch (Exception e)
			{
			}
		}
	}	
	
	/**
	 * Same snapshot-then-call pattern, for Cupertino VOD keys; the handler calls it before it
	 * copies the key into the enc info.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSessionInterface, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifyList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers) {
			notifyList.addAll(actionNotifiers);
		}
		for (IBuyDRMStreamActionNotify actionNotify : notifyList)
		{
			try
			{
				actionNotify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSessionInterface, keyInfo);
			} catch (Exception e)
			{
			}
		}	
	}	
	
	/**
	 * Called from the DASH VOD handler before the key is promoted into CencInfo; listener
	 * exceptions are ignored.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(IApplicationInstance appInstance, IHTTPStreamerSession httpSessionInterface, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifyList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers) {
			notifyList.addAll(actionNotifiers);
		}
		for (IBuyDRMStreamActionNotify actionNotify : notifyList)
		{
			try
			{
				actionNotify.onBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpSessionInterface, keyInfo);
			} catch (Exception e)
			{
			}
		}
	}		
	
	/**
	 * Live variant: listeners get the stream name instead of a session.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifyList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers) {
			notifyList.addAll(actionNotifiers);
		}
		for (IBuyDRMStreamActionNotify actionNotify : notifyList)
		{
			try
			{
				actionNotify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			} catch (Exception e)
			{
			}
		}	
	}	
	
	/**
	 * Called from the Cupertino live handler before applyCupertinoKey, with the stream name
	 * instead of a session.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifyList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers) {
			notifyList.addAll(actionNotifiers);
		}
		for (IBuyDRMStreamActionNotify actionNotify : notifyList)
		{
			try
			{
				actionNotify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			} catch (Exception e)
			{
			}
		}	
	}	
	
	/**
	 * Called from the DASH live handler before addCencDrm; listener exceptions are ignored.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifyList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers) {
			notifyList.addAll(actionNotifiers);
		}
		for (IBuyDRMStreamActionNotify actionNotify : notifyList)
		{
			try
			{
				actionNotify.onBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, keyInfo);
			} catch (Exception e)
			{
			}
		}	
	}	
	
}
