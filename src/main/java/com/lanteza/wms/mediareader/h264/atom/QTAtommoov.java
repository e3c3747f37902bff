/*
 * Holds a list of QTAtomtrak tracks plus an id-keyed map, an optional udta child and PlayReady
 * info, and selects tracks by the minf type each one reports. The MINFTYPES arrays give the
 * strings counted as audio, video or data; getTrackByMinf and getTrackCountByMinf match against
 * one of them, and the track and language getters add a format check through the track's mdia,
 * minf and stbl chain.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	/**
	 * The list and map are filled separately: addTrak appends to the list used by every lookup
	 * below, while putTrack only updates the map read by getTrackById.
	 */
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer,QTAtomtrak> tracksById = new HashMap<Integer,QTAtomtrak>();
	QTAtomudta udtaAtom = null;
	PlayReadyMediaInfo playReadyInfo = null;
	
    public static final String[] MINFTYPES_AUDIO = new String[]{ Base64.lastIndexOf(25 * 23, "") };
    public static final String[] MINFTYPES_VIDEO = new String[]{ Base64.lastIndexOf(81 + 101, "") };
    public static final String[] MINFTYPES_DATA = new String[]{ JSON.regionMatches("", 5 * 55), JSON.regionMatches("dimb", 125 + 6) };

	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		
	}
	
	public QTAtommoov(QTAtom other)
	{
		super(other.type, other.offset, other.size, other.headerSize);
	}	

	public void putTrack(int trackId, QTAtomtrak trak)
	{
        tracksById.put(new Integer(trackId), trak);
	}
	
	public QTAtomtrak getTrackById(int trackId)
	{
        return tracksById.get(new Integer(trackId));
	}
	
	public void addTrak(QTAtomtrak trak)
	{
        tracks.add(trak);
	}
	
	/**
	 * Removes by list position, not by track id, shifting later tracks down one place.
	 */
	public QTAtomtrak removeTrak(int trackId)
	{
        return tracks.remove(trackId);
	}
	
	/**
	 * Also indexes by list position; a position at or past the end gives null.
	 */
	public QTAtomtrak getTrak(int trackId)
	{
		if (trackId < tracks.size())
			return tracks.get(trackId);
		return null;
	}
	
	public int getTrakCount() {
		return tracks.size();
	}
	

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}
	
	/**
	 * Returns the match whose zero-based order among matching tracks equals track; with fewer
	 * matches it returns the last match, and null only when none match. For tracks A, B, C where A
	 * and C match, track 1 gives C and track 5 also gives C.
	 */
	public QTAtomtrak getTrackByMinf(String minfTypes[], int track)
	{
		Set<String> minfSet = new HashSet<String>();
		for(int i=0; i<minfTypes.length; i++)
			minfSet.add(minfTypes[i]);
		
		int tracksFound = 0;
		QTAtomtrak trackAtom = null;
		for(QTAtomtrak track2: tracks)
		{
			if (track2 != null && minfSet.contains((track2).getMinfType()))
			{
				trackAtom = track2;
				if (track == tracksFound)
					return trackAtom;
				tracksFound++;
			}
		}
		
		return trackAtom;
	}
	
	public int getTrackCountByMinf(String minfTypes[])
	{
		Set<String> minfSet = new HashSet<String>();
		for(int i=0; i<minfTypes.length; i++)
			minfSet.add(minfTypes[i]);
		
		int tracksFound = 0;
		for(QTAtomtrak track2: tracks)
		{
			if (track2 != null && minfSet.contains((track2).getMinfType()))
			{
				tracksFound++;
			}
		}
		
		return tracksFound;
	}
	

	
	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}

    public int getAudioTrackCount()
    {
    	return getTrackCountByMinf(MINFTYPES_AUDIO);
    }
    
    public int getDataTrackCount()
    {
    	return getTrackCountByMinf(MINFTYPES_DATA);
    }
   
    public String getAudioTrackLanguage(int track)
    {
        QTAtomtrak audioTrack = getTrackByMinf(MINFTYPES_AUDIO, track);
        try
        {
        	// The language is empty when the stbl rejects the audio format or nothing matched;
        	// with no match stblAtom is null, and the caught exception leaves audioTrack null.
        	QTAtomstbl stblAtom = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
        	if (!stblAtom.isValidAudioFormat())
        		audioTrack = null;
        } catch(Exception e) {
        	// the track is kept when its format can't be checked
        }
        String language = audioTrack == null ? "" : audioTrack.getLanguageStr();
        return language;
    }
    
    public String getDataTrackLanguage(int track)
    {
        QTAtomtrak dataTrack = getTrackByMinf(MINFTYPES_DATA, track);
        try
        {
        	QTAtomstbl stblAtom = dataTrack == null ? null : dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
        	if (!stblAtom.isValidDataFormat())
        		dataTrack = null;
        } catch(Exception e) {
        	// the track is kept when its format can't be checked
        }
        String language = dataTrack == null ? "" : dataTrack.getLanguageStr();
        return language;
    }

    /**
     * Returns the selected track only if its stbl accepts the video format, else null; an index
     * past the last video track still reaches the last one through getTrackByMinf.
     */
    public QTAtomtrak getVideoTrack(int track)
    {
        QTAtomtrak videoTrack = getTrackByMinf(MINFTYPES_VIDEO, track);
        try
        {
        	QTAtomstbl stblAtom = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
        	if (!stblAtom.isValidVideoFormat())
        		videoTrack = null;
        } catch(Exception e) {
        	// the track is kept when its format can't be checked
        }
        
        return videoTrack;
    }
    
    public QTAtomtrak getAudioTrack(int track)
    {
        QTAtomtrak audioTrack = getTrackByMinf(MINFTYPES_AUDIO, track);
        try
        {
        	QTAtomstbl stblAtom = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
        	if (!stblAtom.isValidAudioFormat())
        		audioTrack = null;
        } catch(Exception e) {
        	// the track is kept when its format can't be checked
        }
        return audioTrack;
    }
    
    /**
     * Same check as getVideoTrack but against the data format.
     */
    public QTAtomtrak getDataTrack(int track)
    {
        QTAtomtrak dataTrack = getTrackByMinf(MINFTYPES_DATA, track);
        try
        {
        	QTAtomstbl stblAtom = dataTrack == null ? null : dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
        	if (!stblAtom.isValidDataFormat())
        		dataTrack = null;
        } catch(Exception e) {
        	// the track is kept when its format can't be checked
        }
        return dataTrack;
    }
    
	public PlayReadyMediaInfo getPlayReadyInfo() {
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo) {
		this.playReadyInfo = playReadyInfo;
	}
	
}
