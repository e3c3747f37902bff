package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The stream name groups of a transcoder stream.
 */
public class TranscoderStreamNameGroups
{
	private Object lock = new Object();
	private List<TranscoderStreamNameGroup> nameGroups = new ArrayList<TranscoderStreamNameGroup>();
	private LiveStreamTranscoder liveStreamTranscoder = null;

	public TranscoderStreamNameGroups()
	{
	}

	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized (lock)
		{
			nameGroups.add(nameGroup);
		}
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		synchronized (lock)
		{
			return new ArrayList<TranscoderStreamNameGroup>(nameGroups);
		}
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		for (TranscoderStreamNameGroup nameGroup : getNameGroups())
			nameGroup.init(liveStreamTranscoder, transcoderStream);
	}

	/**
	 * Sends the name groups once all their members are ready; returns whether they were sent.
	 */
	public boolean checkRediness()
	{
		if (liveStreamTranscoder == null)
			return false;
		List<TranscoderStreamNameGroup> groups = getNameGroups();
		TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
		for (TranscoderStreamNameGroup nameGroup : groups)
			nameGroup.checkRediness(rediness);
		if (!rediness.isReady())
			return false;
		for (TranscoderStreamNameGroup nameGroup : groups)
			nameGroup.send(liveStreamTranscoder);
		return true;
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		for (TranscoderStreamNameGroup nameGroup : getNameGroups())
			nameGroup.shutdown(liveStreamTranscoder);
	}
}
