/*
 * Forwards live-stream events to a set of DVR recorders keyed by name. On the first event each
 * non-null recorder gets startStream, and then every event is dispatched. Packet events go to
 * handlePacket, timecode resets go to resetStream, and other event types are ignored.
 * setLiveStreamDvrs replaces the recorder map under runnerLock, a lock declared in the base class.
 */
package com.lanteza.wms.stream.live;

import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

/**
 * Feeds the packets of a live stream to its DVR recorders.
 */
public class LiveStreamDvrRunner extends LiveStreamRunnerBase
{
	protected Map<String, ILiveStreamDvrRecorder> liveStreamDvrs = new HashMap<String, ILiveStreamDvrRecorder>();
	protected boolean started = false;

	public LiveStreamDvrRunner(IMediaStream mediaStream, ThreadPool threadPool)
	{
		super(mediaStream, threadPool);
	}

	@SuppressWarnings("unchecked")
	public void setLiveStreamDvrs(Map liveStreamDvrs)
	{
		synchronized (runnerLock)
		{
			// Copies the given map, so later changes to the caller's map do not alter the recorder
			// set.
			this.liveStreamDvrs = new HashMap<String, ILiveStreamDvrRecorder>(liveStreamDvrs);
		}
	}

	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		return liveStreamDvrs;
	}

	protected void processEvent(int type, AMFPacket packet, long timecode, boolean flag)
	{
		// started is never cleared in this class, so startStream runs only on the first event.
		// Recorders in a map set after that point never receive startStream from here.
		if (!started)
		{
			started = true;
			for (ILiveStreamDvrRecorder recorder : liveStreamDvrs.values())
			{
				if (recorder != null)
					recorder.startStream(mediaStream);
			}
		}

		for (ILiveStreamDvrRecorder recorder : liveStreamDvrs.values())
		{
			if (recorder == null)
				continue;
			// Only the type and packet drive dispatch; the timecode and flag arguments are not
			// used.
			switch (type)
			{
				case EVENT_PACKET:
					recorder.handlePacket(mediaStream, packet);
					break;
				case EVENT_RESETTIMECODES:
					recorder.resetStream(mediaStream);
					break;
				default:
					break;
			}
		}
	}
}
