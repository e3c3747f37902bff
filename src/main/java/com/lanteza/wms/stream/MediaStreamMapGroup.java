/*
 * Keeps a named group of distinct stream names, in insertion order, with an optional media list
 * and a boolean flag. It builds a string key from the group name and its members. Only the methods
 * that touch the name list are synchronized.
 */
package com.lanteza.wms.stream;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import com.lanteza.wms.medialist.MediaList;

public class MediaStreamMapGroup
{
	private long id = -1L;
	private String name = null;
	private List<String> names = new ArrayList<String>();
	private MediaList mediaList = null;
	private boolean transcodeResult = false;

	public MediaStreamMapGroup()
	{
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * The contains check keeps each name once, so adding "a" twice leaves one entry and the first
	 * insertion position.
	 */
	public synchronized void add(String streamName)
	{
		if (!names.contains(streamName))
			names.add(streamName);
	}

	/**
	 * Returns a copy, so callers can iterate it without holding the lock.
	 */
	public synchronized List<String> getNames()
	{
		return new ArrayList<String>(names);
	}

	public synchronized void addNamesToSet(HashSet<String> nameSet)
	{
		nameSet.addAll(names);
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public boolean isTranscodeResult()
	{
		return transcodeResult;
	}

	public void setTranscodeResult(boolean transcodeResult)
	{
		this.transcodeResult = transcodeResult;
	}

	/**
	 * Example: name "g" with members "a" then "b" gives "g|a|b", and a null name prints "null".
	 * Order follows insertion, so the same members added as "b" then "a" give "g|b|a".
	 */
	public synchronized String toHashString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(name);
		for (String streamName : names)
		{
			ret.append("|");
			ret.append(streamName);
		}
		return ret.toString();
	}
}
