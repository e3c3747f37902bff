/*
 * Dispatches all five LiveStreamRunnerBase event types to every transcoder in its map, in queue
 * order on the runner's thread. Metadata, close and shutdown are queued like packets. So a close
 * or shutdown reaches each transcoder only after the packets queued before it.
 */
package com.lanteza.wms.stream.live;

import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

/**
 * Feeds the packets and metadata of a live stream to its live stream transcoders.
 */
public class LiveStreamTranscoderRunner extends LiveStreamRunnerBase
{
	protected Map<String, ILiveStreamTranscoder> liveStreamTranscoders = new HashMap<String, ILiveStreamTranscoder>();

	public LiveStreamTranscoderRunner(IMediaStream mediaStream, ThreadPool threadPool)
	{
		super(mediaStream, threadPool);
	}

	@SuppressWarnings("unchecked")
	public void setLiveStreamTranscoders(Map liveStreamTranscoders)
	{
		synchronized (runnerLock)
		{
			// Copies the caller's map, so later changes to that map do not reach this runner.
			this.liveStreamTranscoders = new HashMap<String, ILiveStreamTranscoder>(liveStreamTranscoders);
		}
	}

	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		return liveStreamTranscoders;
	}

	public void handleOnMetadata(AMFPacket packet, long timecode, boolean addToStream)
	{
		// The addToStream flag travels in the event's flag field and reaches
		// transcoder.handleOnMetadata unchanged.
		addEvent(new RunnerEvent(EVENT_ONMETADATA, packet, timecode, addToStream));
	}

	public void close()
	{
		addEvent(new RunnerEvent(EVENT_CLOSE, null, 0, false));
	}

	public void shutdown()
	{
		addEvent(new RunnerEvent(EVENT_SHUTDOWN, null, 0, false));
	}

	protected void processEvent(int type, AMFPacket packet, long timecode, boolean flag)
	{
		for (ILiveStreamTranscoder transcoder : liveStreamTranscoders.values())
		{
			// Null entries are skipped for every event type.
			if (transcoder == null)
				continue;
			switch (type)
			{
				case EVENT_PACKET:
					transcoder.handlePacket(mediaStream, packet);
					break;
				case EVENT_ONMETADATA:
					transcoder.handleOnMetadata(mediaStream, packet, timecode, flag);
					break;
				case EVENT_RESETTIMECODES:
					transcoder.resetStream(mediaStream);
					break;
				case EVENT_CLOSE:
					transcoder.close(mediaStream);
					break;
				case EVENT_SHUTDOWN:
					transcoder.shutdown(mediaStream);
					// After each transcoder shuts down, the application instance is notified that
					// the transcoder is destroyed.
					mediaStream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(transcoder, mediaStream);
					break;
				default:
					break;
			}
		}
	}
}
