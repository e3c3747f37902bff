/*
 * Replays timed-text captions as the data track of an H.264 cursor. When a timed-text provider is
 * given, the inherited data cursor is replaced by a caption cursor over one language rendition;
 * otherwise the normal data cursor is set up. Video and audio cursors are initialised afterwards
 * in either case. For each data sample, the sample's timecode is looked up, the caption at that
 * timecode is fetched from the provider, and it is serialized as an AMF list.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.IQTDataDataToAMF;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

import java.util.TreeMap;

public class H264CursorCaptionProvider extends H264Cursor implements IQTDataDataToAMF
{
	/**
	 * Selects which language rendition of the provider this cursor reads; also used for the track
	 * index lookup.
	 */
	private String renditionName = "";
	private ITimedTextProviderAMF timedTextProvider;
	/**
	 * -1 marks "not yet looked up"; getTrackIndex fills it on first use.
	 */
	private int trackIndex = -1;

	public H264CursorCaptionProvider(ITimedTextProviderAMF timedTextProvider, String renditionName, QTAtomtrak videoTrack, QTAtomtrak audioTrack)
	{
		super(videoTrack, audioTrack, null);
		this.renditionName = renditionName;
		this.timedTextProvider = timedTextProvider;
		initCaptionCursors();
	}
	
	public H264CursorCaptionProvider(ITimedTextProviderAMF timedTextProvider, String renditionName, QTAtomtrak videoTrack, QTAtomtrak audioTrack, int d1)
	{
		// The extra argument is passed unchanged to the superclass constructor.
		super(videoTrack, audioTrack, null, d1);
		this.renditionName = renditionName;
		this.timedTextProvider = timedTextProvider;
		initCaptionCursors();
	}
	
	/**
	 * Must run from the constructors, after the fields are set, because the caption cursor is
	 * built from renditionName and timedTextProvider.
	 */
	private final void initCaptionCursors()
	{
		if (timedTextProvider == null)
			initDataCursor();
		else
		{
			// Replaces the inherited data cursor and gives it the inherited cursor type. The
			// caption cursor's setCursorType ignores the value.
			dCursor = new QTDataCursorCaptionProvider(renditionName, timedTextProvider);
			if (dCursor != null)
				dCursor.setCursorType(cursorType);
			if (dCursor == null)
				dAtEnd = true;
		}

		initVideoCursor();
		initAudioCursor();
	}

	/**
	 * Computed once and cached. It falls back to 99 when the provider has no rendition with this
	 * name, so the AMF payload always carries a number.
	 */
	protected int getTrackIndex()
	{
		if (trackIndex == -1)
		{
			trackIndex = 99;
			TimedTextLanguageRenditionAMF renditionAMF = timedTextProvider.getLanguageRenditionAMF(renditionName);
			if (renditionAMF != null)
				trackIndex = renditionAMF.getTrackIndex();
		}
		
		return trackIndex;
	}

	@Override
	public byte[] dataDataToAMF(long sample, QTAtomtrak dataTrack, byte[] moovBuffer, int buffSize, int stubSize)
	{
		byte[] encodedPacket = null;
		
		AMFDataList amfList = null;

		// The sample index is mapped to the caption's timecode by the caption cursor. The provider
		// is then queried with that same timecode as both range ends, so only the caption starting
		// there is wanted.
		long timecode = dCursor.sampleToTimecode(sample);
		TreeMap<Long, TimedTextAMF> timedTextMap = new TreeMap<Long, TimedTextAMF>();
		// A null data set or an empty map yields a null packet.
		TimedTextAMFDataSet dataSet = timedTextProvider.getTimedTextAMF(renditionName, timecode, timecode);
		if (dataSet != null)
		{
			timedTextMap.putAll(dataSet.getTimedTextMap());
			if (!timedTextMap.isEmpty())
			{
				amfList = buildAmfList(timedTextMap.get(timecode), getTrackIndex());
				if (amfList != null)
					encodedPacket = amfList.serialize(0);
			}
		}
		
		return encodedPacket;
	}

	/**
	 * Builds a two-item AMF list: the caption's text type first, then an object holding the text,
	 * the track index and the language id.
	 */
	private final AMFDataList buildAmfList(TimedTextAMF timedTextAMF, int trackIndex)	
	{
		AMFDataList amfList = new AMFDataList();

		AMFDataObj amfObj = new AMFDataObj();
		amfList.add(new AMFDataItem(timedTextAMF.getTextType()));
		amfList.add(amfObj);
		amfObj.put(Base64.lastIndexOf(7*41, ""), new AMFDataItem(timedTextAMF.getText()));
		amfObj.put(JSON.regionMatches("", 69+23), new AMFDataItem(trackIndex));
		amfObj.put(JSON.regionMatches("", -43  - -29), new AMFDataItem(timedTextAMF.getLanguageId()));

		return amfList;
	}
}
