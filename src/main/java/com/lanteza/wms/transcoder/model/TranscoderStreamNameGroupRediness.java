package com.lanteza.wms.transcoder.model;

/**
 * Collects whether every member of the stream name groups can be announced yet.
 */
public class TranscoderStreamNameGroupRediness
{
	private boolean ready = true;
	private int memberCount = 0;
	private int readyCount = 0;

	public TranscoderStreamNameGroupRediness()
	{
	}

	public void addMember(boolean isReady)
	{
		memberCount++;
		if (isReady)
			readyCount++;
		else
			ready = false;
	}

	public boolean isReady()
	{
		return ready;
	}

	public int getMemberCount()
	{
		return memberCount;
	}

	public int getReadyCount()
	{
		return readyCount;
	}
}
