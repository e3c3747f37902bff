/*
 * Movie fragment atom that keeps its file offset and, per track id, fragment data created on
 * demand and kept in insertion order. setMdatFileOffset later adds the mdat offset to the
 * container's fragment data for each track still flagged as waiting for it.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom other)
	{
		super(other);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		// Creates and stores an entry on first request, so this never returns null.
		QTFragmentMfhdData data = fragmentTrakData.get(Integer.valueOf(trakId));
		if (data == null)
		{
			data = new QTFragmentMfhdData(trakId);
			fragmentTrakData.put(Integer.valueOf(trakId), data);
		}
		return data;
	}

	/**
	 * Resolves the chunk offsets of track runs that had no explicit data offset: their samples start in the mdat.
	 */
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer container)
	{
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			if (!data.doFileoffset)
				continue;
			container.getFragmentTrakData(data.trakId).addChunkFileOffset(mdatFileOffset);
			// Clearing the flag stops a later call from adding an offset to the same track twice.
			data.doFileoffset = false;
		}
	}
}
