/*
 * Holds the transcoding state of one HTTP streaming session of a VOD stream. init creates the
 * transcoder first. index then turns the template's enabled destinations into
 * TranscoderVODDestination objects and sizes their video from the info set by setSourceVideoInfo,
 * so that info must be set before index for sizes to be worked out. touch and getLastAccessTime
 * feed the idle check of TranscoderVODContext. shutdown stops the transcoder once and takes the
 * session out of the virtual host's context. Every mutable field is read and written under one
 * lock, which getLock exposes.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transcoding of a VOD stream for one HTTP streaming session: the transcoder template loaded for
 * the stream, the source codecs and bitrates found while indexing, and one destination per
 * rendition of the template.
 */
public class TranscoderVODSession
{
	private Object lock = new Object();
	private IApplicationInstance appInstance = null;
	private IHTTPStreamerSession httpSession = null;
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private List<TranscoderVODDestination> vodDestinations = new ArrayList<TranscoderVODDestination>();
	/**
	 * Keyed by destination name, so destinations sharing a name share one entry.
	 */
	private Map<String, byte[]> videoTranscoderAVCCBytes = new HashMap<String, byte[]>();

	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private int audioBitrate = 0;
	private int videoBitrate = 0;
	private boolean indexed = false;
	private boolean shutdown = false;
	/**
	 * Set at construction, so a session that is never touched still goes idle counting from its
	 * creation.
	 */
	private long lastAccessTime = System.currentTimeMillis();

	public TranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		this.appInstance = appInstance;
		this.httpSession = httpSession;
	}

	/**
	 * Creates the transcoder (the licence check runs in its constructor) and loads the
	 * application's transcoder template for the stream; returns false if that fails.
	 */
	public boolean init()
	{
		try
		{
			LiveStreamTranscoder transcoder = new LiveStreamTranscoder();
			IMediaStream stream = httpSession.getStream();
			transcoder.init(httpSession.getStreamName(), stream, null, appInstance, null);
			synchronized (lock)
			{
				// Published under the lock so that getLiveStreamTranscoder on another thread sees
				// the initialized transcoder.
				this.liveStreamTranscoder = transcoder;
			}
			return true;
		}
		catch (Exception e)
		{
			// On failure the field stays null, so index returns without building destinations.
			WMSLoggerFactory.getLogger(TranscoderVODSession.class).warn("TranscoderVODSession.init: " + e.toString());
		}
		return false;
	}

	public Object getLock()
	{
		return lock;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IHTTPStreamerSession getHTTPSession()
	{
		return httpSession;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		synchronized (lock)
		{
			return liveStreamTranscoder;
		}
	}

	public void touch()
	{
		synchronized (lock)
		{
			lastAccessTime = System.currentTimeMillis();
		}
	}

	public long getLastAccessTime()
	{
		synchronized (lock)
		{
			return lastAccessTime;
		}
	}

	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int audioBitrate)
	{
		synchronized (lock)
		{
			this.codecInfoAudio = codecInfoAudio;
			this.audioBitrate = audioBitrate;
		}
	}

	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int videoBitrate)
	{
		synchronized (lock)
		{
			this.codecInfoVideo = codecInfoVideo;
			this.videoBitrate = videoBitrate;
		}
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized (lock)
		{
			return codecInfoAudio;
		}
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized (lock)
		{
			return codecInfoVideo;
		}
	}

	public int getAudioBitrate()
	{
		synchronized (lock)
		{
			return audioBitrate;
		}
	}

	public int getVideoBitrate()
	{
		synchronized (lock)
		{
			return videoBitrate;
		}
	}

	/**
	 * Builds the destinations of the session from the template once the source has been
	 * indexed: the video frame size of each transcoded destination is worked out from the
	 * source video size.
	 */
	public void index(IHTTPStreamerApplicationContext appContext, String version)
	{
		// Counts as an access even when the checks below return early.
		touch();
		LiveStreamTranscoder transcoder = getLiveStreamTranscoder();
		if (transcoder == null)
			return;
		TranscoderStream transcodingStream = transcoder.getTranscodingStream();
		if (transcodingStream == null)
			return;

		synchronized (lock)
		{
			// Only the first complete pass builds destinations. Source video info set later does
			// not change the frame sizes already worked out.
			if (indexed)
				return;

			List<TranscoderVODDestination> destinations = new ArrayList<TranscoderVODDestination>();
			for (TranscoderStreamDestination streamDestination : transcodingStream.getDestinations())
			{
				if (!streamDestination.isEnable())
					continue;

				TranscoderVODDestination vodDestination = new TranscoderVODDestination(streamDestination);
				TranscoderStreamDestinationVideo video = streamDestination.getVideo();
				// Sizes are worked out only for encoded video. Destinations whose video is
				// missing, disabled or passed through keep a null frame size holder.
				if (video != null && !video.isDisable() && !video.isPassThrough())
				{
					int frameSizeRound = TranscoderStreamUtils.codecIdToFrameSizeRound(video.getCodec());
					TranscoderVideoFrameSize frameSize = new TranscoderVideoFrameSize(video.getFrameSizeWidth(), video.getFrameSizeHeight(), video.getFrameSizeFitMode(), video.getCrop(), video.getSrcRect(), video.getFourcc(), frameSizeRound);
					TranscoderVideoFrameSizeHolder frameSizeHolder = new TranscoderVideoFrameSizeHolder(frameSize);
					// Without source video info the holder keeps the template size, and
					// calculateActualSize is not called.
					if (codecInfoVideo != null)
						frameSizeHolder.calculateActualSize(codecInfoVideo.getVideoWidth(), codecInfoVideo.getVideoHeight());
					vodDestination.setVideoFrameSizeHolder(frameSizeHolder);
				}
				destinations.add(vodDestination);
			}
			// The list is swapped in whole, and getVODDestinations returns copies, so readers
			// never see a half-built list.
			this.vodDestinations = destinations;
			this.indexed = true;
		}
	}

	public List<TranscoderVODDestination> getVODDestinations()
	{
		synchronized (lock)
		{
			return new ArrayList<TranscoderVODDestination>(vodDestinations);
		}
	}

	/**
	 * The H.264 decoder configuration (avcC) of a transcoded video destination, once its
	 * encoder has produced it.
	 */
	public byte[] getVideoTranscoderAVCCBytes(TranscoderVODDestination destination)
	{
		if (destination == null)
			return null;
		synchronized (lock)
		{
			return videoTranscoderAVCCBytes.get(destination.getName());
		}
	}

	public void setVideoTranscoderAVCCBytes(TranscoderVODDestination destination, byte[] avccBytes)
	{
		synchronized (lock)
		{
			// Unlike the getter, this method does not check for a null destination; getName is
			// called on it directly.
			videoTranscoderAVCCBytes.put(destination.getName(), avccBytes);
		}
	}

	public boolean isShutdown()
	{
		synchronized (lock)
		{
			return shutdown;
		}
	}

	public void shutdown(IMediaStream stream)
	{
		LiveStreamTranscoder transcoder = null;
		synchronized (lock)
		{
			// Only the first call does the work and later calls return at once, so the watchdog
			// and the context's shutdown can both call it.
			if (shutdown)
				return;
			shutdown = true;
			transcoder = liveStreamTranscoder;
			// Clearing the field under the lock stops index and getLiveStreamTranscoder from
			// handing out the transcoder being stopped. The transcoder's own shutdown then runs
			// outside the lock.
			liveStreamTranscoder = null;
		}
		if (transcoder != null)
		{
			try
			{
				transcoder.shutdown(stream);
			}
			catch (Exception e)
			{
				// A failing transcoder shutdown is logged, and the session is still removed from
				// the context below.
				WMSLoggerFactory.getLogger(TranscoderVODSession.class).error("TranscoderVODSession.shutdown", e);
			}
		}
		// Skipped when the application, its virtual host or the host's VOD context is null.
		if (appInstance != null && appInstance.getVHost() != null && appInstance.getVHost().getTranscoderVODContext() != null)
			appInstance.getVHost().getTranscoderVODContext().removeSession(this);
	}
}
