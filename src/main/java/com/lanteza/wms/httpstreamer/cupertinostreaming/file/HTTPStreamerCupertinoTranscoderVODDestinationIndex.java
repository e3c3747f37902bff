/*
 * Adds, beyond the existing class comment, public flags for audio or video content and which
 * only-parameters to add, plus codec and resolution text. Bitrate and the underlying transcoder
 * destination are kept behind accessors.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

// One transcoder output rendition offered in the VOD playlist/manifest.
public class HTTPStreamerCupertinoTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	public boolean isAudio = false;
	public boolean isVideo = false;
	/**
	 * Codec text starts empty while resolution starts null, so callers testing for absence must
	 * check each differently.
	 */
	public String codecStr = "";
	public String resolutionStr = null;
	/**
	 * These three flags default to false and are set by the code that builds the playlist entries.
	 */
	public boolean addAudioOnlyParam = false;
	public boolean addVideoOnlyParam = false;
	public boolean addKeyFrameOnlyParam = false;

	private int bitrate = 0;
	private TranscoderVODDestination transcoderVODDestination = null;

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public TranscoderVODDestination getTranscoderVODDestination()
	{
		return transcoderVODDestination;
	}

	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination)
	{
		this.transcoderVODDestination = transcoderVODDestination;
	}
}
