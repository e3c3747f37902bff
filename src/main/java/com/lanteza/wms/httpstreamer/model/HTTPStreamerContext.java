package com.lanteza.wms.httpstreamer.model;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

/**
 * HTTP streaming state of a virtual host: its sessions and the encryption keys created for live streams.
 */
public class HTTPStreamerContext
{
	public static final int ENCKEY_LENGTH = 16;

	private IVHost vhost = null;
	private HTTPStreamerSessions sessions = new HTTPStreamerSessions();
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();

	public HTTPStreamerContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void init()
	{
	}

	public void shutdown()
	{
		sessions.shutdown();
		// After shutdown, the next getEncKey call for a stream creates a fresh random key.
		synchronized(encKeys)
		{
			encKeys.clear();
		}
	}

	public void doWatchdog()
	{
		sessions.doWatchdog(System.currentTimeMillis());
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	/**
	 * Returns the AES key of a stream of an application instance, creating a random one on first use.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		// The key joins the instance context string and the stream name, so the same stream name
		// in two instances gets separate keys. A null instance gives a key that starts with "/".
		String key = (appInstance == null ? "" : appInstance.getContextStr()) + "/" + streamName;
		// Lookup and creation run under one lock, so two callers asking for the same stream never
		// get different keys.
		synchronized(encKeys)
		{
			byte[] encKey = encKeys.get(key);
			if (encKey == null)
			{
				encKey = new byte[ENCKEY_LENGTH];
				random.nextBytes(encKey);
				encKeys.put(key, encKey);
			}
			return encKey;
		}
	}
}
