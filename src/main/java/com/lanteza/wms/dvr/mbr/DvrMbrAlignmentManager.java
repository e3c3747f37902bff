/*
 * Process-wide registry of playlist alignments, keyed by a string built from the stores' context
 * names. A lookup creates, fully calculates and stores an alignment the first time a set of stores
 * is seen, and later callers get that same instance. Every access to the map is synchronized on
 * the map itself.
 */
package com.lanteza.wms.dvr.mbr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Keeps the multi-bitrate playlist alignments, one per set of stream stores.
 */
public class DvrMbrAlignmentManager
{
	private static DvrMbrAlignmentManager instance = new DvrMbrAlignmentManager();

	private Map<String, IDvrMbrPlaylistAlignment> alignments = new HashMap<String, IDvrMbrPlaylistAlignment>();

	public static DvrMbrAlignmentManager getInstance()
	{
		return instance;
	}

	/**
	 * Identifier of a set of stores: their context strings, sorted and joined.
	 */
	public String determineId(Collection<IDvrStreamStore> stores)
	{
		List<String> names = new ArrayList<String>();
		if (stores != null)
		{
			for (IDvrStreamStore store : stores)
			{
				if (store != null)
					names.add(store.getContextStr());
			}
		}
		Collections.sort(names);
		StringBuilder buf = new StringBuilder();
		for (String name : names)
		{
			if (buf.length() > 0)
				buf.append("|");
			buf.append(name);
		}
		return buf.toString();
	}

	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		if (id == null)
			return null;
		synchronized(alignments)
		{
			return alignments.get(id);
		}
	}

	/**
	 * Returns the alignment of the stores, creating and calculating it on first use.
	 */
	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appContext, List<Long> bitrates, List<IDvrStreamStore> stores)
	{
		if (bitrates == null || stores == null || stores.isEmpty() || bitrates.size() != stores.size())
			return null;
		String id = determineId(stores);
		synchronized(alignments)
		{
			IDvrMbrPlaylistAlignment alignment = alignments.get(id);
			if (alignment == null)
			{
				alignment = new DvrMbrSimplePlaylistAlignment(bitrates, stores);
				alignment.recalculateAlignment(true);
				alignments.put(id, alignment);
			}
			return alignment;
		}
	}

	public IDvrMbrPlaylistAlignment removeDvrMbrPlaylistAlignment(String id)
	{
		synchronized(alignments)
		{
			return alignments.remove(id);
		}
	}
}
