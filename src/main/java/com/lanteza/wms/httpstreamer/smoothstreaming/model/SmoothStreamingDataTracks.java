package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

// The data (text) tracks of a Smooth Streaming presentation; guarded by the manifest lock of the packetizer.
public class SmoothStreamingDataTracks
{
	/**
	 * Every access to tracks synchronizes on this object, which the caller passes in and shares.
	 */
	private Object lock = null;
	private List<SmoothStreamingDataTrack> tracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	public void addTrack(SmoothStreamingDataTrack track)
	{
		synchronized (lock)
		{
			tracks.add(track);
		}
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate it while other threads add
	 * tracks.
	 */
	public List<SmoothStreamingDataTrack> getTracks()
	{
		synchronized (lock)
		{
			return new ArrayList<SmoothStreamingDataTrack>(tracks);
		}
	}
}
