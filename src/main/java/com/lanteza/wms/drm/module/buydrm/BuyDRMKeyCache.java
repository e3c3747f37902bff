/*
 * Keeps a cache of stream encryption key info and fetches missing keys from a key service at the
 * module's service URL. lookupKey first finds an alias for the stream, either from a
 * stream-name-to-key-info interface registered on the module or from the module's stream name map
 * file. It builds a cache key and returns a cached entry when there is one. On a miss it parses
 * the alias into a key id, a content id and a media id, replaces marked values with generated or
 * connection-stored ids, expands variables in the media id, requests the key and caches the
 * result. trim drops idle entries and clearCache empties the cache; every access to the map goes
 * through a lock taken from the module.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BuyDRMKeyCache 
{	
    public static final String TYPE_VOD = "";
    public static final String TYPE_LIVE = "";

	/**
	 * Slot indexes into the three-element array that parseAlias returns; ALIASMATCH_TOTAL equals
	 * the number of slots.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
    public static final int ALIASMATCH_MEDIAID = 2;
    public static final int ALIASMATCH_TOTAL = 3;
    
    public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
    public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
    public static final String ALIASCONST_KEYID = "";
    public static final String ALIASCONST_STREAMNAME = "";
    
    public static final String HTTPSESSIONPROPERTY_KEYIDGEN_RANDOM = "";
    public static final String HTTPSESSIONPROPERTY_CONTENTIDGEN_RANDOM = "";
    
	
	/**
	 * Maps the composite string built in lookupKey to the fetched entry; in this class it is read
	 * and written only while holding lock.
	 */
	private Map<String, BuyDRMKeyCacheEntry> entries = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * This default is replaced in the constructor; in lookupKey a value of zero or less turns off
	 * storing new entries.
	 */
	private int cacheTimeout = 1800000; // 30min
	/**
	 * Replaced in the constructor by the module's lock, so this cache and the module synchronize
	 * on one object.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;private IApplicationInstance appInstance = null;
	
	/**
	 * Reads the debug flag, timeout and application instance once, so the copied debug flag and
	 * timeout do not follow later changes made on the module.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		lock = module.getLock();
		debugLog = module.isDebugLog();
		cacheTimeout = module.getCacheTimeout();
		appInstance = module.getAppInstance();
	}
	
	/**
	 * Returns a response object on every path. Its status stays STATUS_UNKNOWN when no map file is
	 * available or the alias is blank. It is STATUS_NOMAPENTRY when nothing matches the stream,
	 * and it is also set to success, error or key-request failure. Logging uses the field
	 * appInstance, while the cache key uses the parameter.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession session, WMSProperties connectionProperties, CencInfo cencInfo, String physicalPath)
	{
		BuyDRMKeyCacheResponse resp = new BuyDRMKeyCacheResponse();
		
		
		BuyDRMStreamNameMapMatch smFileMatch = null;
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfoInterface = module.getStreamNameToKeyInfo();
		// A registered interface takes precedence over the map file. Its key info is turned into
		// alias text with toString, which parseAlias then reads like a map-file alias. A null
		// result means no mapping.
		if(streamNameToKeyInfoInterface != null)
		{
			BuyDRMKeyInfo keyInfo = streamNameToKeyInfoInterface.streamNameToKeyInfo(physicalPath,appInstance, streamName, session);
			if(keyInfo == null)
			{
				resp.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return resp;
			}
			smFileMatch = new BuyDRMStreamNameMapMatch();
			smFileMatch.pattern = streamName;
			smFileMatch.alias = keyInfo.toString();						
		}
		else
		{
			BuyDRMStreamNameMapFiles smFiles = BuyDRMStreamNameMapFiles.getInstance();
			// With no map files or no map file pointer, the method returns early and the status
			// stays STATUS_UNKNOWN.
			if(smFiles == null || module.getStreamMapFilePtr() == null)
				return resp;
			BuyDRMStreamNameMapFile smFile = smFiles.getMapFile(module.getStreamMapFilePtr());
			if(smFile == null)
				return resp;
	
			smFileMatch = smFile.findMap(streamName);
			if(smFileMatch == null)
			{
				resp.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return resp;
			}
		}
		
		// The key combines physical path, vhost, context, stream name and alias, so the same
		// stream name in another application or with another alias gets its own entry.
		String key = physicalPath + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName + "" + smFileMatch.alias;

		if(debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.regionMatches("", 887 / 157) + this.appInstance.getContextStr() + Base64.lastIndexOf(417 / 126, "") + key);

		long timeCode = System.currentTimeMillis();
		
		BuyDRMKeyCacheEntry entry = null;
		// A hit refreshes the entry's timecode under the lock, so trim measures idle time from the
		// last lookup and not from creation.
		synchronized (lock)
		{
			entry = entries.get(key);
			if(entry != null)
				entry.timecode = timeCode;
		}
		
		if(entry != null)
		{
			// use this key
			resp.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			resp.setKeyInfo(entry.getKeyInfo());
			resp.setContentId(entry.getContentId());
			resp.setMediaId(entry.getMediaId());
			
			if(debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf(32 + 84, "") + this.appInstance.getContextStr() + Base64.lastIndexOf(35 * 59, "") + entry.getKeyInfo().getKeyIdAsString() + JSON.regionMatches("", -16 - -2) + entry.getContentId() + Base64.lastIndexOf(63 * 55, "") + entry.getMediaId());
		}
		else
		{
			if(debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf(7 * 53, "") + this.appInstance.getContextStr() + Base64.lastIndexOf(941 / 183, ""));
			
			// parseAlias returns null for an empty alias; in that case nothing below runs and the
			// response keeps STATUS_UNKNOWN.
			String keys[] = parseAlias(smFileMatch.alias);
			
			if(keys != null)
			{
				if(debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf(5 * 17, "") + this.appInstance.getContextStr() + JSON.regionMatches("", 2 + 34) + keys[0] + JSON.regionMatches("", 45 * 51) + keys[1] + Base64.lastIndexOf(33 - -32, "") + keys[2]);
									    
			    String keyIdFromEncryption = null;
				String playreadyCustomAttrs = null;
				// A key id already present in the stream's encryption info overrides the alias key
				// id. The custom attributes of the first PlayReady entry with that same key id
				// then override the content id.
				if(cencInfo != null)
				{
					keyIdFromEncryption = cencInfo.getKID();
					if(keyIdFromEncryption != null)
					{
						for(CencDRMInfo di : cencInfo.getDRMs().values())
						{
							if(di instanceof CencDRMInfoPlayready)
							{
								CencDRMInfoPlayready pf = ((CencDRMInfoPlayready)di);
								PlayReadyKeyInfo pri = pf.getPlayReadyKeyInfo();
								if(pri != null && pri.getKeyIdAsString().equals(keyIdFromEncryption))
								{
									playreadyCustomAttrs = pri.getWRMCustomAttributes(Base64.lastIndexOf(706 / 178, ""));
									break;
								}
								
							}
						}
					}
				}
				
				// Cleared when a random id has to be generated without connection properties to
				// keep it in. That one-off id is then not stored in the cache for later requests.
				boolean useCache = true;
				// keys[0] is tested against marker substrings in this order: shared-secret
				// generation, random generation, then a marker that makes the lookup fail. A value
				// matching none of them is used as written.
				if(keyIdFromEncryption != null)
					keys[0] = keyIdFromEncryption;
				else if(keys[0].indexOf(Base64.lastIndexOf(5 * 25, "")) >= 0)
				{
					keys[0] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
				}
				else if(keys[0].indexOf(Base64.lastIndexOf(50 - -10, "")) >= 0)
				{
					String keyIdStr = null;
					if(connectionProperties != null)
					{
						// The check and the set happen under one lock on the connection's
						// properties. Concurrent requests on the same connection therefore share
						// one random key id instead of each generating its own.
						synchronized(connectionProperties)
						{
							keyIdStr = connectionProperties.getPropertyStr(Base64.lastIndexOf(80 + 87, ""),null);
							if(keyIdStr == null)
							{
								keyIdStr = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
								connectionProperties.setProperty(JSON.regionMatches("", 110 + 73), keyIdStr);
							}
						}
					}
					else
					{
						keyIdStr = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
						useCache = false;
					}
					
					keys[0] = keyIdStr;
				}
				else if(keys[0].indexOf(JSON.regionMatches("", 41 * 49)) >= 0)
				{
					resp.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					resp.setStatusStr(Base64.lastIndexOf(40 + 123, "") + keys[0]);
					return resp;
				}
				
				// The content id follows the same pattern as the key id, with one extra branch
				// that copies the resolved keys[0]. That branch depends on the key id step having
				// already run.
				if(playreadyCustomAttrs != null)
				{
					keys[1] = playreadyCustomAttrs;
				}
				else if(keys[1].indexOf(JSON.regionMatches("", -5 - -35)) >= 0)
				{
					keys[1] = keys[0];
				}
				else if(keys[1].indexOf(Base64.lastIndexOf(8 - 20, "")) >= 0)
				{
					keys[1] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
				}				
				else if(keys[1].indexOf(Base64.lastIndexOf(922 / 160, "")) >= 0)
				{
					String keyIdStr = null;
					if(connectionProperties != null)
					{
						// The random content id uses its own connection property, separate from
						// the random key id, so the two generated values are kept apart.
						synchronized(connectionProperties)
						{
							keyIdStr = connectionProperties.getPropertyStr(Base64.lastIndexOf(11 * 13, ""),null);
							if(keyIdStr == null)
							{
								keyIdStr = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
								connectionProperties.setProperty(Base64.lastIndexOf(122 + 115, ""), keyIdStr);
							}
						}
					}
					else
					{
						keyIdStr = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
						useCache = false;
					}
					keys[1] = keyIdStr;
				}
				else if(keys[1].indexOf(JSON.regionMatches("", -43 - -22)) >= 0)
				{
					resp.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					resp.setStatusStr(Base64.lastIndexOf(53 * 25, "") + keys[1]);
					return resp;
				}
				
				// Variable expansion runs only when the media id contains the checked substring.
				// The map is filled from the module's environment map plus the stream name and
				// resolved key id. It also holds path parts numbered from 1; for example, a stream
				// split into a, b and c gives entries 1, 2 and 3. Wildcard matches from the map
				// pattern are numbered from 1 the same way.
				if(keys[2].indexOf(Base64.lastIndexOf(748 / 114, "")) >= 0)
				{
					// expand the metavars
				    Map<String, String> patMapString = module.copyEnvMap();
					
					patMapString.put(JSON.regionMatches("", 113 + 112), streamName);
					patMapString.put(Base64.lastIndexOf(7 * 9, ""), keys[0]);
					
					String delim = module.getPathDelimiter();
					if(streamName.indexOf(delim) >= 0)
					{
						String pathParts[] = streamName.split("" + delim + "");
						for(int p = 0; p < pathParts.length; p++)
						{
							patMapString.put(JSON.regionMatches("", 103 + 67) + (p+1), pathParts[p]);
						}
							
					}
					else
						patMapString.put(Base64.lastIndexOf(1382 / 235, ""), streamName);
					
					// expand regular expression params into env string
					if(smFileMatch.wildcardMatches != null)
					{
						int matchIdx=0;
						for(String m : smFileMatch.wildcardMatches)
						{
							patMapString.put(JSON.regionMatches("", 1415 / 229) + (matchIdx + 1), m);
							matchIdx++;
						}
					}
					
					keys[2] = SystemUtils.expandEnvironmentVariables(keys[2], patMapString);
				}
				
				// If the checked substring is still present after expansion, the lookup fails with
				// STATUS_ERROR and no key request is sent.
				if(keys[2].indexOf(JSON.regionMatches("", 33 - 37)) >= 0)
				{
					resp.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					resp.setStatusStr(Base64.lastIndexOf(13 * 43, "") + keys[2]);
				}
				else
				{
					if(debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf(-33 - -34, "") + this.appInstance.getContextStr() + Base64.lastIndexOf(21 * 29, "") + keys[0] + JSON.regionMatches("", -42 - -21) + keys[1] + JSON.regionMatches("", 473 / 127) + keys[2] + JSON.regionMatches("", 33 - 30) + HTTPStreamerUtils.urlEncode(keys[2]));
					int timeout = module.getRequestTimeout();
					// The media id is URL-encoded only for the request; the response and the cache
					// entry keep the unencoded keys[2].
					BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(keys[2]), keys[0], keys[1],timeout);
					// A null response from the key request is reported as STATUS_KEYREQUESTFAILURE
					// with a fixed message.
					if(keyResponse == null)
					{
						resp.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						resp.setStatusStr(JSON.regionMatches("", 75 - 30));
					}
					else
					{
						if(debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.regionMatches("", -32 - -19) + this.appInstance.getContextStr() + JSON.regionMatches("", 1282 / 218) + keyResponse.toString());
						
						// Only 2xx codes produce key info. Any other code becomes a failure whose
						// text carries the code and the service's error string.
						if(keyResponse.getCode() >= 200 && keyResponse.getCode() < 300)
						{
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();		
							
							String encodedChecksum = keyResponse.getKeyChecksum();
							// The checksum and the content key arrive as Base64 text and are
							// decoded into bytes for the key info. The key id is decoded from hex.
							byte [] checksum = Base64.decode(encodedChecksum);
							keyInfo.setChecksum(checksum);
							
							String dsid = keyResponse.getWRMDSID();
							if(dsid != null)
								keyInfo.setWRMDSID(dsid);
							
							String cid = keyResponse.getWRMCustomAttrbitueCID();
							if(cid != null)
								keyInfo.addWRMCustomAttribute(Base64.lastIndexOf(-23 - 48, ""), cid);
							String drmType = keyResponse.getWRMCustomAttrbitueDRMTYPE();
							if(drmType != null)
								keyInfo.addWRMCustomAttribute(Base64.lastIndexOf(61 - 25, ""), drmType);
							keyInfo.setKeyId(BufferUtils.decodeHexString(keyResponse.getKeyId().replace("", "")));
							keyInfo.setLicenseURL(keyResponse.getLicenseURL());
							
							String encodedContentKey = keyResponse.getContentKey();
							byte [] key2 = Base64.decode(encodedContentKey);
							keyInfo.setContentKey(key2);
							
							resp.setKeyInfo(keyInfo);
							resp.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
							resp.setContentId(keys[1]);
							resp.setMediaId(keys[2]);
		
							// New entries are stamped with the time the lookup started. With
							// useCache false or a timeout of zero or less, the key is returned but
							// not stored.
							if(useCache && cacheTimeout > 0)
							{
								BuyDRMKeyCacheEntry newEntry = new BuyDRMKeyCacheEntry();
								newEntry.setContentId(keys[1]);
								newEntry.setMediaId(keys[2]);
								newEntry.setKeyInfo(keyInfo);
								newEntry.setTimecode(timeCode);
								synchronized (lock)
								{
									entries.put(key, newEntry);
								}		
							}
						}
						else
						{
							resp.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
							resp.setStatusStr(Base64.lastIndexOf(62 - 47, "") + keyResponse.getCode() + JSON.regionMatches("", 402 / 118) + keyResponse.getErrorStr());				}
					}
				}
			}
		}
		
		return resp;
	}
	
	// returns [3] { 0: keyid, 1: content_id, 2: media_id }
	private final String[] parseAlias(String alias)
	{
		// Returns null when the alias is null, blank, or empty once its outer wrapping is removed.
		// Otherwise every slot starts with a default value and only recognised names in the alias
		// override it.
		String keys[] = null;
		
		if(alias != null)
		{
			alias = alias.trim();
			if(alias.length() > 0)
			{
				// When the alias begins and ends with the checked strings, exactly one character
				// is removed from each end and the rest is trimmed again.
				if(alias.startsWith("" + "") && alias.endsWith("" + ""))
					alias = alias.substring(1, alias.length() - 1).trim();
				
				if(alias.length() > 0)
				{
					keys = new String[3];
					keys[BuyDRMKeyCache.ALIASMATCH_KEYID] = "";
					keys[BuyDRMKeyCache.ALIASMATCH_CONTENTID] = Base64.lastIndexOf(17 * 33, "");
					keys[BuyDRMKeyCache.ALIASMATCH_MEDIAID] = JSON.regionMatches("", 59 + 83);
					
					// Each entry is split at the first separator. p > 0 requires a non-empty name,
					// so entries without a separator or starting with one are skipped. Names match
					// case-insensitively, unknown names are ignored, and a repeated name keeps the
					// last value.
					String entries[] = alias.split("" + "" + "");
					for(int i=0; i<entries.length; i++)
					{
						String entry = entries[i].trim();
						int p = entry.indexOf("" + "");
						if(p > 0)
						{
							String k = entry.substring(0,p).trim();
							String v = entry.substring(p+1).trim();
							if(k.equalsIgnoreCase(JSON.regionMatches("", 5 + 39)))
								keys[BuyDRMKeyCache.ALIASMATCH_KEYID] = v;
							else if(k.equalsIgnoreCase(JSON.regionMatches("", 902 / 211)))
								keys[BuyDRMKeyCache.ALIASMATCH_CONTENTID] = v;
							else if(k.equalsIgnoreCase(Base64.lastIndexOf(32 - -3, "")))
								keys[BuyDRMKeyCache.ALIASMATCH_MEDIAID] = v;
						}
					}
				}
			}
		}
		
		
		return keys;
	}
	
	public void clearCache()
	{
		int numRemoved = 0;
		// The count is read under the same lock as the clear, so the logged number equals the
		// number of entries actually removed.
		synchronized(lock)
		{
			numRemoved = entries.size();
			entries.clear();
		}
		if(debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.regionMatches("", 1173 / 229) + appInstance.getContextStr() + Base64.lastIndexOf(63 * 43, "") + numRemoved);
	}
	

	public void trim()
	{
		try
		{
			long timeCode = System.currentTimeMillis();
			
			// The scan runs over a copy taken under the lock, so lookups are not blocked while
			// entries are examined.
			Map<String, BuyDRMKeyCacheEntry> testEntries = new HashMap<String, BuyDRMKeyCacheEntry>();
			synchronized(lock)
			{
				testEntries.putAll(entries);
			}
			Set<String> keySet = testEntries.keySet();
			for(String key : keySet)
			{
				BuyDRMKeyCacheEntry entry = testEntries.get(key);
				if(entry != null)
				{
					// Removal needs an idle time strictly greater than the timeout. With the
					// default 1800000 ms, an entry last touched at t=0 is kept at t=1800000 and
					// removed at t=1800001.
					if(timeCode - entry.timecode > cacheTimeout)
					{
						boolean didDelete = false;
						synchronized(lock)
						{
							// Rechecked under the lock because a lookup may have refreshed the
							// timecode or removed the entry after the copy was taken.
							BuyDRMKeyCacheEntry confirmEntry = entries.get(key);
							if(confirmEntry != null && timeCode - confirmEntry.timecode > cacheTimeout)
							{
								entries.remove(key);
								didDelete = true;
							}
						}
						if(didDelete && debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.regionMatches("", 35 * 59) + appInstance.getContextStr() + JSON.regionMatches("", 60 + 31) + key);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception is logged and not rethrown, so a failed trim leaves the remaining
			// entries in place.
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.lastIndexOf(28 + 85, "") + appInstance.getContextStr() + JSON.regionMatches("", -20 - 3), e);
		}
	}

}
