/*
 * Thread-safe ordered list of playlist nodes; every access locks the instance.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered items a file player plays.
 */
public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public Playlist()
	{
	}

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	/**
	 * An index out of range, including any index on an empty list, gives null instead of throwing.
	 */
	public synchronized PlaylistNode get(int index)
	{
		if (index < 0 || index >= nodes.size())
			return null;
		return nodes.get(index);
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void clear()
	{
		nodes.clear();
	}
}
