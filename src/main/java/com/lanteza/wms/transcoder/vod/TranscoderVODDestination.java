package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;

/**
 * One output rendition of a VOD transcoding session: the template destination it comes from
 * and the frame size its video is encoded at.
 */
public class TranscoderVODDestination
{
	private TranscoderStreamDestination streamDestination = null;
	/**
	 * Set only for destinations whose video is transcoded. It stays null for audio-only and
	 * pass-through ones.
	 */
	private TranscoderVideoFrameSizeHolder videoFrameSizeHolder = null;

	public TranscoderVODDestination(TranscoderStreamDestination streamDestination)
	{
		this.streamDestination = streamDestination;
	}

	public String getName()
	{
		return (streamDestination == null) ? null : streamDestination.getName();
	}

	public TranscoderStreamDestination getStreamDestination()
	{
		return streamDestination;
	}

	/**
	 * A destination is audio only when it has no video or its video is disabled.
	 */
	public boolean isAudioOnly()
	{
		// With no template destination the result is false, not audio only.
		if (streamDestination == null)
			return false;
		TranscoderStreamDestinationVideo video = streamDestination.getVideo();
		return video == null || video.isDisable();
	}

	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder()
	{
		return videoFrameSizeHolder;
	}

	public void setVideoFrameSizeHolder(TranscoderVideoFrameSizeHolder videoFrameSizeHolder)
	{
		this.videoFrameSizeHolder = videoFrameSizeHolder;
	}
}
