/*
 * Represents the whole parsed file: its moov atom and, for fragmented files, one
 * QTFragmentTrakData per track id. Fragment parsing gets each track's collector through
 * getFragmentTrakData. flush then writes each collector into the sample table of the moov track
 * with that id, so flush must come after the last fragment and after setMoovAtom.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parsed file: its moov and, for fragmented files, the sample tables collected from the fragments.
 */
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, int headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public boolean isFragmented()
	{
		return fragmented;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		// Creates and registers a collector on first request, so the same id gets the same object
		// back.
		QTFragmentTrakData data = fragmentTrakData.get(Integer.valueOf(trakId));
		if (data == null)
		{
			data = new QTFragmentTrakData(trakId);
			fragmentTrakData.put(Integer.valueOf(trakId), data);
		}
		return data;
	}

	/**
	 * Moves the fragment sample tables into the tracks of the moov.
	 */
	public void flush()
	{
		if (!fragmented || moovAtom == null)
			return;
		for (QTFragmentTrakData data : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(data.getTrakId());
			// Tracks absent from the moov, or lacking mdia or minf, get no tables from their
			// collector.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			data.fillSampleTable(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}
