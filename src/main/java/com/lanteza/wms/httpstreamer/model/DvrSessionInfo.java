package com.lanteza.wms.httpstreamer.model;

import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;

/**
 * DVR state kept with an HTTP streaming session: the DVR manager it plays from, the stream versions chosen
 * for its stream names, the playlist request and the multi-bitrate alignment in use.
 */
public class DvrSessionInfo
{
	private IApplicationInstance appInstance = null;
	private String dvrManagerId = null;
	/**
	 * Only this map is guarded, by its own monitor in the accessors; the other fields are read and
	 * written without locking.
	 */
	private Map<String, String> streamVersionMap = new HashMap<String, String>();
	private DvrPlaylistRequest playlistRequest = null;
	private String playlistAlignmentId = null;
	/**
	 * Stays -1 until setFirstChunkIndex is called.
	 */
	private long firstChunkIndex = -1;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
	}

	/**
	 * Copies the entries into this object's own map, so later changes to the caller's map do not
	 * show here; a null map leaves it empty.
	 */
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamVersionMap, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this(appInstance, dvrManagerId);
		if (streamVersionMap != null)
			this.streamVersionMap.putAll(streamVersionMap);
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public boolean hasStreamVersion(String streamName)
	{
		synchronized(streamVersionMap)
		{
			return streamVersionMap.containsKey(streamName);
		}
	}

	public void putStreamVersionMapping(String streamName, String streamVersionName)
	{
		synchronized(streamVersionMap)
		{
			streamVersionMap.put(streamName, streamVersionName);
		}
	}

	/**
	 * Returns the stream version mapped to streamName; when there is none, streamName itself if useNameAsDefault is set, else null.
	 */
	public String getStreamVersionName(String streamName, boolean useNameAsDefault)
	{
		String ret = null;
		synchronized(streamVersionMap)
		{
			ret = streamVersionMap.get(streamName);
		}
		// A missing mapping with useNameAsDefault set returns the name itself, e.g. "cam1" with no
		// entry gives "cam1"; without the flag it gives null.
		if (ret == null && useNameAsDefault)
			ret = streamName;
		return ret;
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public void setPlaylistRequest(DvrPlaylistRequest playlistRequest)
	{
		this.playlistRequest = playlistRequest;
	}

	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}

	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}

	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}
}
