package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * The source side of a transcoder stream: its video and audio decoding settings and properties.
 */
public class TranscoderStreamSource
{
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private WMSProperties properties = new WMSProperties();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private TranscoderStream transcoderStream = null;

	public TranscoderStreamSource()
	{
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		video.init(this);
		audio.init(this);
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public TranscoderStream getTranscoderStream()
	{
		return transcoderStream;
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "{video:" + video + ", audio:" + audio + "}";
	}
}
