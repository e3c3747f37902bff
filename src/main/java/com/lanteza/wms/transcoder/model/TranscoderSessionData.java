/*
 * Keeps the data encodes in a name-keyed LinkedHashMap guarded by one lock. addEncodeSession
 * replaces any encode with the same name, and getEncodes returns a copy so callers can iterate
 * without the lock.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data track state of a transcoder session and its data encodes.
 */
public class TranscoderSessionData
{
	private Object lock = new Object();
	private Map<String, TranscoderSessionDataEncode> encodes = new LinkedHashMap<String, TranscoderSessionDataEncode>();

	public TranscoderSessionData()
	{
	}

	/**
	 * Hands out the same lock the map methods use, so callers can hold it across several calls.
	 */
	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		synchronized (lock)
		{
			TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode(name);
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionDataEncode> getEncodes()
	{
		synchronized (lock)
		{
			return new ArrayList<TranscoderSessionDataEncode>(encodes.values());
		}
	}
}
