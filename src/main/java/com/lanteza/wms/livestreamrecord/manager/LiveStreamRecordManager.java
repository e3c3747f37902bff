/*
 * Keeps a two-level map from application instance to stream name to recorder, guarded by
 * synchronizing on the outer map. startRecording replaces any recorder already there, registers
 * the new one, creates it, and starts it only if the stream exists. stopRecording unregisters a
 * recorder and then stops it. splitRecording and getRecorder are plain lookups.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

/**
 * The stream recorders of a virtual host by application instance and stream name
 */
public class LiveStreamRecordManager implements ILiveStreamRecordManager
{
	private IVHost vhost = null;
	/**
	 * Inner maps are created on first use and removed once empty, so every key here has at least
	 * one recorder.
	 */
	private Map<IApplicationInstance, Map<String, IStreamRecorder>> recorders = new HashMap<IApplicationInstance, Map<String, IStreamRecorder>>();

	public LiveStreamRecordManager()
	{
	}

	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public IStreamRecorder startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParams)
	{
		// A null instance or a null stream name returns null and leaves every recorder untouched.
		if (appInstance == null || streamName == null)
			return null;

		// a running recorder of this stream is replaced
		stopRecording(appInstance, streamName);

		StreamRecorder recorder = new StreamRecorder(appInstance, streamName, recorderParams);
		synchronized(recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			if (appRecorders == null)
			{
				appRecorders = new HashMap<String, IStreamRecorder>();
				recorders.put(appInstance, appRecorders);
			}
			appRecorders.put(streamName, recorder);
		}

		// Creation runs outside the lock and after registration, so getRecorder already finds the
		// recorder.
		recorder.createRecorder();

		// If the stream is not present yet, the recorder stays created but not started; nothing in
		// this class starts it later.
		IMediaStream stream = (appInstance.getStreams() == null) ? null : appInstance.getStreams().getStream(streamName);
		if (stream != null)
		{
			recorder.setStream(stream);
			recorder.startRecorder();
		}
		return recorder;
	}

	public void stopRecording(IApplicationInstance appInstance, String streamName)
	{
		IStreamRecorder recorder = null;
		synchronized(recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			if (appRecorders != null)
			{
				recorder = appRecorders.remove(streamName);
				if (appRecorders.isEmpty())
					recorders.remove(appInstance);
			}
		}

		// stopRecorder runs after the lock is released, so a slow stop does not block other
		// lookups.
		if (recorder != null)
			recorder.stopRecorder();
	}

	public void splitRecording(IApplicationInstance appInstance, String streamName)
	{
		IStreamRecorder recorder = getRecorder(appInstance, streamName);
		if (recorder != null)
			recorder.splitRecorder();
	}

	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName)
	{
		synchronized(recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			return (appRecorders == null) ? null : appRecorders.get(streamName);
		}
	}

	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance)
	{
		synchronized(recorders)
		{
			Map<String, IStreamRecorder> appRecorders = recorders.get(appInstance);
			// Returns a copy that callers can iterate without the lock. An instance with no
			// recorders gets a new empty map, never null.
			return (appRecorders == null) ? new HashMap<String, IStreamRecorder>() : new HashMap<String, IStreamRecorder>(appRecorders);
		}
	}
}
