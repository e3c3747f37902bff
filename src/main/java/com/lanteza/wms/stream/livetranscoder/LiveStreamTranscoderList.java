/*
 * Keeps transcoder definitions in a HashMap keyed by name, together with a concurrency cap; a null
 * name short-circuits to null or false.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.HashMap;
import java.util.Map;

/**
 * The LiveStreamTranscoder definitions of a virtual host, by name.
 */
public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> defs = new HashMap<String, LiveStreamTranscoderItem>();
	/**
	 * Starts at -1; this class only stores and returns the value and enforces nothing with it.
	 */
	private int maximumConcurrentTranscodes = -1;

	public LiveStreamTranscoderList()
	{
	}

	/**
	 * Returns the backing map itself, not a copy.
	 */
	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return defs;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		if (name == null)
			return null;
		return defs.get(name);
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		if (name == null)
			return false;
		return defs.containsKey(name);
	}

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}
}
