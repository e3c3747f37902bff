/*
 * Holds the state shared by one QuickTime/MP4 write. This covers the output path, the temp file
 * that track table blocks spill into, the track list, and a stack of atom start positions. It also
 * covers movie-level settings: timescale, brands and the highest atom version seen. Tracks are
 * found by type (0 video, 1 audio, 2 data) and created on first request. When appending to an
 * existing file, the context also carries the prior duration and the positions of the existing
 * mdat and moov atoms. flush closes every track's tables, and getDuration reports the longest
 * track in the movie timescale.
 */
package com.lanteza.wms.mediawriter.h264.util;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;

public class QTWriterContext
{
	// seconds between 1904-01-01 and 1970-01-01
	public static final long QTEPOCHOFFSET = 2082844800L;

	private String outPath = null;
	private RandomAccessFile tmpOut = null;
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	/**
	 * This is last-in first-out, so nested start positions come back innermost first.
	 */
	private Stack<Long> startLocs = new Stack<Long>();
	/**
	 * A single 16-byte scratch array, handed out as the same instance to every caller.
	 */
	private byte[] workBuffer = new byte[16];

	/**
	 * A timescale of 1000 units per second means movie times are in milliseconds.
	 */
	private long timescale = 1000;
	private int highestAtomVersion = 0;
	private String majorBrand = "mp42";
	private int majorBrandVersion = 0;
	private String[] compatibleBrands = {"mp42", "isom"};

	private boolean isAppend = false;
	private long appendDuration = 0;
	private long mdatLocation = 0;
	/**
	 * -1 means unset; isMoovAboveMDat needs both offsets set.
	 */
	private long mdatAppendOffset = -1;
	private long moovAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private QTWriterTmpItem moovAtomTmpItem = null;

	public QTWriterContext()
	{
	}

	public void addTrack(QTWriterContextTrack track)
	{
		tracks.add(track);
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	private QTWriterContextTrack getTrack(int trackType)
	{
		// The first track of the requested type wins. If none exists, a new empty one is created
		// and registered, so asking for a type adds it to the track list.
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTrackType() == trackType)
				return track;
		}
		QTWriterContextTrack track = new QTWriterContextTrack(this, trackType);
		tracks.add(track);
		return track;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(0);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(1);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(2);
	}

	public void flush(RandomAccessFile rawFile)
	{
		// Each track closes its open chunk and writes its pending table rows; rawFile is not used.
		for (QTWriterContextTrack track : tracks)
			track.flush();
	}

	public int getNextTrackId()
	{
		// Only tracks holding samples count. For example, video with samples plus an empty audio
		// track gives 1 + 1 = 2.
		int count = 0;
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() > 0)
				count++;
		}
		return count + 1;
	}

	public long getDuration()
	{
		// The duration starts from the appended duration and takes the longest track. A track of
		// 180000 units at 90000 per second becomes 2000 in a movie timescale of 1000.
		long duration = appendDuration;
		for (QTWriterContextTrack track : tracks)
		{
			long trackDuration = track.getDuration(timescale);
			if (trackDuration > duration)
				duration = trackDuration;
		}
		return duration;
	}

	public long getTime()
	{
		// Converts Unix seconds to seconds since 1904.
		return (System.currentTimeMillis() / 1000) + QTEPOCHOFFSET;
	}

	public void pushStartLoc(long startLoc)
	{
		startLocs.push(new Long(startLoc));
	}

	public long popStartLoc()
	{
		// An empty stack yields 0 instead of throwing.
		if (startLocs.isEmpty())
			return 0;
		return startLocs.pop().longValue();
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	public void updateHighestAtomVersion(int atomVersion)
	{
		if (atomVersion > highestAtomVersion)
			highestAtomVersion = atomVersion;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendDurationMillis()
	{
		// This guards against division by zero. For example, appendDuration 5000 at timescale 1000
		// gives 5000 ms.
		if (timescale <= 0)
			return 0;
		return (appendDuration * 1000) / timescale;
	}

	public long getMdatLocation()
	{
		return mdatLocation;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	public boolean isMoovAboveMDat()
	{
		// True only when the existing file's moov atom lies before its mdat atom.
		return moovAppendOffset >= 0 && mdatAppendOffset >= 0 && moovAppendOffset < mdatAppendOffset;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
}
