package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.medialist.MediaListRendition;

/**
 * A member of a stream name group: a transcoder destination (by name) and its rendition in the
 * group's media list.
 */
public class TranscoderStreamNameGroupMember
{
	public boolean isAudio = true;
	public boolean isVideo = true;

	private String name = null;
	private Object lock = new Object();
	private MediaListRendition mediaListRendition = new MediaListRendition();

	public TranscoderStreamNameGroupMember()
	{
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListRendition getMediaListRendition()
	{
		return mediaListRendition;
	}

	/**
	 * The audio codec this member's destination sends: the encoder codec, or the source codec
	 * when the audio is passed through.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int codec = -1;
		TranscoderStreamDestination destination = transcoderStream.getDestination(name);
		if (destination != null && destination.getAudio() != null)
		{
			codec = destination.getAudio().getCodec();
			if (destination.getAudio().isPassThrough() && liveStreamTranscoder.getTranscodingSession() != null)
				codec = liveStreamTranscoder.getTranscodingSession().getSourceAudioCodec();
		}
		return codec;
	}

	/**
	 * The video codec this member's destination sends: the encoder codec, or the source codec
	 * when the video is passed through.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int codec = -1;
		TranscoderStreamDestination destination = transcoderStream.getDestination(name);
		if (destination != null && destination.getVideo() != null)
		{
			codec = destination.getVideo().getCodec();
			if (destination.getVideo().isPassThrough() && liveStreamTranscoder.getTranscodingSession() != null)
				codec = liveStreamTranscoder.getTranscodingSession().getSourceVideoCodec();
		}
		return codec;
	}

	/**
	 * A member is ready once its destination has a session destination, and the codecs it
	 * passes through are known.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness nameGroupRediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		boolean isReady = true;
		TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
		if (session == null || session.getSessionDestination(name) == null)
			isReady = false;
		else
		{
			if (isAudio && getAudioCodec(liveStreamTranscoder, transcoderStream) < 0)
				isReady = false;
			if (isVideo && geVideoCodec(liveStreamTranscoder, transcoderStream) < 0)
				isReady = false;
		}
		nameGroupRediness.addMember(isReady);
	}
}
