/*
 * Models a track atom that holds references to its media, user-data and track-header child atoms.
 * It classifies the track as video or audio by matching the media's minf type against lists held
 * by QTAtommoov, and turns the media's numeric language code into a string. It also keeps
 * PlayReady sample-encryption indexes in a sorted map keyed by sample number.
 * getPlayReadySampleInfo finds the index covering a requested sample, walks that index's
 * per-sample records through the reader, and returns the IV and sub-sample layout. A cursor of
 * sample number and file position survives between calls, so reading consecutive samples continues
 * onward instead of searching again.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	// indexed by the track's numeric language code, empty means no code is known for that index
	static String LANGUAGE_CODES[] = new String [] {
		Base64.lastIndexOf(105+53, ""), JSON.regionMatches("", 41), JSON.regionMatches("", 105), Base64.lastIndexOf(35*31, ""), Base64.lastIndexOf(49*51, ""), JSON.regionMatches("", 41*53), Base64.lastIndexOf(49*29, ""), JSON.regionMatches("", -3+24),
		Base64.lastIndexOf(41*23, ""), Base64.lastIndexOf(265/66, ""), Base64.lastIndexOf(51-36, ""), Base64.lastIndexOf(49*17, ""), JSON.regionMatches("", 921/217), Base64.lastIndexOf(630/106, ""), JSON.regionMatches("", 35-25), JSON.regionMatches("", 120+52),
		Base64.lastIndexOf(22-26, ""), Base64.lastIndexOf(53+9, ""), Base64.lastIndexOf(265/54, ""), Base64.lastIndexOf(86-15, ""), Base64.lastIndexOf(15*41, ""), Base64.lastIndexOf(35*47, ""), Base64.lastIndexOf(39*21, ""), Base64.lastIndexOf(118-113, ""),
		Base64.lastIndexOf(19+2, ""), JSON.regionMatches("", 311/103), Base64.lastIndexOf(-5+33, ""), Base64.lastIndexOf(15*49, ""), Base64.lastIndexOf(-10+12, ""), "", JSON.regionMatches("", 206/60), "", Base64.lastIndexOf(48-29, ""), JSON.regionMatches("", 49*63),
		"", JSON.regionMatches("", 27*53), Base64.lastIndexOf(91-57, ""), JSON.regionMatches("", -25-1), JSON.regionMatches("", -3-62), JSON.regionMatches("", 43*61), JSON.regionMatches("", 122+56), JSON.regionMatches("", 109+48),
		Base64.lastIndexOf(109+68, ""), JSON.regionMatches("", 31*15), JSON.regionMatches("", 11*35), Base64.lastIndexOf(-33+42, ""), JSON.regionMatches("", 19*49), Base64.lastIndexOf(10+31, ""), JSON.regionMatches("", 3+4), JSON.regionMatches("", -56-3),
		JSON.regionMatches("", 19*57), Base64.lastIndexOf(763/200, ""), JSON.regionMatches("", -63+20), Base64.lastIndexOf(781/123, ""), JSON.regionMatches("", 31+73), JSON.regionMatches("", 31*59), JSON.regionMatches("", 105+78),
		JSON.regionMatches("", -45+40), "", Base64.lastIndexOf(88-16, ""), Base64.lastIndexOf(-63-16, ""), Base64.lastIndexOf(111+33, ""), JSON.regionMatches("", 23*41), Base64.lastIndexOf(55*33, ""), JSON.regionMatches("", -64-19), JSON.regionMatches("", 1225/250),
		JSON.regionMatches("", 59+100), Base64.lastIndexOf(63*43, ""), Base64.lastIndexOf(29*27, ""), Base64.lastIndexOf(114+45, ""), Base64.lastIndexOf(680/117, ""), Base64.lastIndexOf(51-43, ""), Base64.lastIndexOf(28-59, ""), JSON.regionMatches("", -29-18),
		Base64.lastIndexOf(108-13, ""), Base64.lastIndexOf(525/136, ""), "", JSON.regionMatches("", 21-47), Base64.lastIndexOf(53+52, ""), Base64.lastIndexOf(-37+25, ""), Base64.lastIndexOf(37+82, ""), Base64.lastIndexOf(37+50, ""), Base64.lastIndexOf(53-33, ""),
		Base64.lastIndexOf(82+24, ""), JSON.regionMatches("", 82+13), JSON.regionMatches("", 39*23), JSON.regionMatches("", 91+33), Base64.lastIndexOf(-40-18, ""), JSON.regionMatches("", 26-10), JSON.regionMatches("", -16+25), "", Base64.lastIndexOf(62+23, ""), "",
		Base64.lastIndexOf(266/71, ""), JSON.regionMatches("", -34+66),
		"", "", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "", "",
		JSON.regionMatches("", 15*23), Base64.lastIndexOf(13+49, ""), Base64.lastIndexOf(35-14, ""), JSON.regionMatches("", 42+65), JSON.regionMatches("", 51+25), Base64.lastIndexOf(-26+33, ""), Base64.lastIndexOf(37-36, ""), JSON.regionMatches("", 871/237),
		JSON.regionMatches("", 1119/247), JSON.regionMatches("", -52+51), JSON.regionMatches("", 50+39)
	};
	
    /**
     * Child atoms attached through the setters; each stays null until set, and getLanguageStr
     * dereferences the media atom without a check.
     */
    private QTAtommdia mdiaAtom = null;
    private QTAtomudta udtaAtom = null;
    private QTAtomtkhd tkhdAtom = null;
	/**
	 * Keyed by the first sample number each index covers; a sorted map lets the lookup find the
	 * nearest key at or below a requested sample.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
	private int trackId = 0;
	private int trackIndex = 0;
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	/**
	 * Read cursor: the sample whose record starts at currentFilePos inside currentIndex; -1, -1
	 * and null mean there is no cursor and the next call must look up the map.
	 */
	private long currentSampleIndex = -1;
	private long currentFilePos = -1;
	private PlayReadySampleIndex currentIndex = null;
	
	public QTAtomtrak(String t, long p, long s, long ds)
    {
    	super(t, p, s, ds);
    }
	
	public QTAtomtrak(QTAtom atom)
	{
		super(atom.getType(), atom.getOffset(), atom.getSize(), atom.getHeaderSize());
	}
	
	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}
	
	public void setMdiaAtom(QTAtommdia mdia)
	{
		mdiaAtom = mdia;
	}
	
	public void addEditListEntry ( QTEditListEntry entry ) {
		editListEntries.add ( entry );
	}
	
	/**
	 * Falls back to a fixed default string when no media atom is attached.
	 */
	public String getMinfType()
	{
		String minfType = JSON.regionMatches("", 19+11);
		if(mdiaAtom != null)
		{
			minfType = mdiaAtom.getMinfType();
		}
		return minfType;
	}
	
	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}
	
	public void setUdtaAtom(QTAtomudta atom)
	{
		udtaAtom = atom;
	}
	
	/**
	 * True when the minf type equals any entry of the video list; getMinfType is re-evaluated for
	 * each entry compared.
	 */
	public boolean isVideo()
	{
		boolean vidFound = false;
		for (String type : QTAtommoov.MINFTYPES_VIDEO) {
			vidFound = getMinfType().equals(type);
			if (vidFound)
				break;
		}
		return vidFound;
	}
	
	public boolean isAudio()
	{
		boolean audFound = false;
		for (String type : QTAtommoov.MINFTYPES_AUDIO) {
			audFound = getMinfType().equals(type);
			if (audFound)
				break;
		}
		return audFound;
	}
	
	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}
	
	public void setTkhdAtom(QTAtomtkhd atom)
	{
		tkhdAtom = atom;
	}	
	
	/**
	 * Reads the id from the track header, not from the trackId field written by setTrackId;
	 * returns -1 when no header is attached.
	 */
	public long getTrackId()
	{
		if(tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1;
	}
	
	public void setTrackId(int id)
	{
		trackId = id;
	}
	
	public int getTrackIndex()
	{
		return trackIndex;
	}
	
	public void setTrackIndex(int index)
	{
		trackIndex = index;
	}
	
	/**
	 * A second index registered for the same sample number replaces the first, as the map keeps
	 * one value per key.
	 */
	public void addPlayReadyIndex(long sampleIndex, PlayReadySampleIndex index)
	{
		if (playReadyIndexes == null)
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		playReadyIndexes.put(new Long(sampleIndex), index);
	}

	/**
	 * Clears the cursor so the next request starts with a map lookup.
	 */
	private final void reset()
	{
		currentSampleIndex = -1;
		currentFilePos = -1;	
		currentIndex = null;
	}

	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null)
			return false;
		if (playReadyIndexes.size() <= 0)
			return false;
		return true;
	}

	/**
	 * Returns null when no indexes exist, when the requested sample is not reached inside the
	 * chosen index, or when reading throws (the exception is logged).
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long sampleIndex)
	{
		if (playReadyIndexes == null)
			return null;
		if (playReadyIndexes.size() <= 0)
			return null;

		PlayReadySampleInfo playReadySampleInfo = null;
		
		try
		{
			byte[] data = new byte[4];

			// When the request equals the cursor, which is the sample after the last one read, the
			// lookup is skipped and reading starts at currentFilePos.
			if (sampleIndex != currentSampleIndex)
			{			
				Object currentIndexKey = new Long(-1);
				PlayReadySampleIndex foundIndex = null;

				// The tail map holds keys at or above the sample; a first key equal to it means an
				// index starts exactly at this sample.
				SortedMap<Long, PlayReadySampleIndex> headSet = playReadyIndexes.tailMap(new Long(sampleIndex));
				if (headSet.size() > 0 && headSet.firstKey().longValue() == sampleIndex)
				{
					currentIndexKey = headSet.firstKey();
					foundIndex = headSet.get(headSet.firstKey());
				}
				else
				{
					// Otherwise the greatest key below the sample is used. For keys 0 and 100 and
					// sample 150, index 100 is chosen and 50 records are skipped.
					headSet = playReadyIndexes.headMap(new Long(sampleIndex));
					if (headSet.size() > 0)
					{
						currentIndexKey = headSet.lastKey();
						foundIndex = headSet.get(headSet.lastKey());
					}
					else
					{
						// No key lies below the sample, so the first index is used; the walk then
						// runs to that index's end without matching, and the call warns and
						// returns null.
						currentIndexKey = playReadyIndexes.firstKey();
						foundIndex = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}

				if (foundIndex != null)
				{
					currentSampleIndex = ((Long)currentIndexKey).longValue();
					currentIndex = foundIndex;
					currentFilePos = currentIndex.getFilePos();
					int flags = currentIndex.getFlags();
					int ivSize = currentIndex.getIvSize();
					long offset = 0;

					reader.seek(currentFilePos);
					
					// Each record is ivSize bytes of IV, then, when flag 0x2 is set, a 2-byte
					// sub-sample count and 6 bytes per sub-sample. With ivSize 8 and 3
					// sub-samples, one record spans 8+2+18 = 28 bytes.
					while (currentSampleIndex != sampleIndex)
					{
						offset += ivSize;
						reader.seek(currentFilePos + offset);
						
						if ((flags & 0x000002) == 0x000002)
						{
							reader.read(data, 0, 2);
							int subSampleCount = BufferUtils.byteArrayToInt(data, 0, 2);

							offset += 2 + (subSampleCount * 6); // Sub sample count x 6 (2 bytes bytes clear x 4 bytes encrypted)
						}

						reader.seek(currentFilePos + offset);
						// Stops at the index's byte range end (filePos + size); currentSampleIndex
						// then stays short of the target, and the mismatch branch below handles
						// it.
						if (reader.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
							break;
						currentSampleIndex++;
					}
					
					// Leaves currentFilePos at the start of the record for currentSampleIndex.
					currentFilePos += offset;
				}
			}

			if(sampleIndex == currentSampleIndex)
			{
				playReadySampleInfo = new PlayReadySampleInfo();
				playReadySampleInfo.algorithmID = currentIndex.getAlgorithmID();
				playReadySampleInfo.isLocalKeyId = currentIndex.isLocalKeyId();
				playReadySampleInfo.ivSize = currentIndex.getIvSize();
				playReadySampleInfo.keyID = currentIndex.getKeyID();
				// The IV length comes from the index, and the IV is read from the record start.
				playReadySampleInfo.iv = new byte[playReadySampleInfo.ivSize];

				reader.seek(currentFilePos);
				reader.read(playReadySampleInfo.iv, 0, playReadySampleInfo.iv.length);

				if ((currentIndex.getFlags() & 0x000002) == 0x000002)	// Use sub sample encryption
				{
					reader.read(data, 0, 2);
					int subSampleCount = BufferUtils.byteArrayToInt(data, 0, 2);
					
					// A count of zero leaves subSample null rather than an empty array.
					if (subSampleCount > 0)
					{	
						playReadySampleInfo.subSample = new PlayReadySubSampleInfo[subSampleCount];
						for (int s = 0; s < subSampleCount; s++)
						{
							playReadySampleInfo.subSample[s] = new PlayReadySubSampleInfo();
							reader.read(data, 0, 2);
							playReadySampleInfo.subSample[s].bytesClear = BufferUtils.byteArrayToInt(data, 0, 2);
							reader.read(data, 0, 4);
							playReadySampleInfo.subSample[s].bytesEncrypted = BufferUtils.byteArrayToInt(data, 0, 4);
						}
					}
				}
				
				// After a record is read, the cursor moves to the next record so the following
				// sample takes the fast path; past the index's end, the cursor is reset so the
				// next sample is looked up in the map.
				if (reader.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
					reset();
				else
				{
					currentFilePos = reader.getFilePointer();
					currentSampleIndex++;
				}
			}
			else
			{
				// Reached when the walk did not land on the requested sample; the cursor is
				// cleared and null is returned.
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.lastIndexOf(247, "")+sampleIndex+Base64.lastIndexOf(19*57, ""));
				reset();				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(JSON.regionMatches("", -81), e);
		}

		return playReadySampleInfo;
	}

	/**
	 * Returns an empty string for codes that are not packed and fall outside the table.
	 */
	public String getLanguageStr()
	{
		String language = "";
		int langVal = getMdiaAtom().getLanguage();
		
		if(langVal > 0x8A)
		{
			// packed code: three 5-bit letters offset from 0x60
			byte[] lang = new byte[3];
			
			// Fills the letters from last to first, so the highest 5 bits become the first letter.
			// 0x15C7 splits into 5, 14 and 7, giving 'e', 'n' and 'g'.
			for(int i=2; i>=0; i--)
			{
				lang[i] = (byte)(0x60 + (langVal & 0x1f)); 
				langVal >>=5;
			}
			language = new String(lang);
		} else if ( langVal < LANGUAGE_CODES.length ) {
			language = LANGUAGE_CODES[langVal];
		}
		
		return language;
	}
}
