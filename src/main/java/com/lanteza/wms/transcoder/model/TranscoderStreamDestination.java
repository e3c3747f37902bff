/*
 * Describes one output rendition of a transcoder stream: its enable flag, name, optional stream
 * name, audio and video tracks, a data track and properties. Audio and video start null, while
 * data is created with the object. The add methods create a missing track, or return the existing
 * one, so callers can call them repeatedly. The pass-through and disable checks compare a track's
 * codec with the TranscoderStream sentinels and return false when the track is absent. Stream-name
 * lookup falls back to a fixed prefix plus the destination name when no stream name was set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enable = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	/**
	 * Handed out by getLock for callers to synchronize on; nothing in this class locks on it.
	 */
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	/**
	 * With no video track this returns false, so an absent track counts as neither pass-through
	 * nor disabled.
	 */
	public boolean isVideoPassThru()
	{
		if (video == null)
			return false;
		return video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isVideoDisable()
	{
		if (video == null)
			return false;
		return video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	public boolean isAudioPassThru()
	{
		if (audio == null)
			return false;
		return audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isAudioDisable()
	{
		if (audio == null)
			return false;
		return audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	public boolean isDataPassThru()
	{
		return true;
	}

	/**
	 * Returns the existing track on later calls, so settings already on it are kept.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	/**
	 * data starts non-null, so a new one is built here only after setData(null).
	 */
	public TranscoderStreamDestinationData addData()
	{
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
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
	 * Starts from getStreamName() and replaces a fixed token in it with sourceStreamName, so one
	 * configured name pattern can yield a different output name for each source stream.
	 */
	public String getStreamName(String sourceStreamName)
	{
		String resultStreamName = getStreamName();
		if(resultStreamName == null)
			resultStreamName = JSON.regionMatches("", -51 - 26) + name;
		
		resultStreamName = resultStreamName.replace(JSON.regionMatches("", 62 - -27), sourceStreamName);
		
		return resultStreamName;
	}
	
	/**
	 * With no explicit stream name, returns a fixed prefix followed by the destination name, so
	 * the result is never null.
	 */
	public String getStreamName()
	{
		if(streamName == null)
			return JSON.regionMatches("", 231 / 43) + name;

		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * Writes name, streamName, then audio, video and data; a null track is written as fixed text
	 * instead of calling its toString.
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();

		result.append(JSON.regionMatches("", -97 + 121));
		result.append(Base64.lastIndexOf(115 + 32, "") + name + Base64.lastIndexOf(73 + 118, ""));
		result.append(Base64.lastIndexOf(37 * 17, "") + streamName + Base64.lastIndexOf(57 - -18, ""));
		result.append(JSON.regionMatches("", 515 / 129) + (audio == null ? Base64.lastIndexOf(873 / 173, "") : audio.toString()) + JSON.regionMatches("", 33 * 31));
		result.append(JSON.regionMatches("", 32 + 99) + (video == null ? Base64.lastIndexOf(94 + 65, "") : video.toString()) + JSON.regionMatches("", 669 / 142));
		result.append(Base64.lastIndexOf(8 - -20, "") + (data == null ? JSON.regionMatches("", 25 - 30) : data.toString()));
		result.append("");

		return result.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

}
