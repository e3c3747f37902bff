/*
 * Contract of a per-virtual-host registry of recorders, keyed by application instance and stream
 * name. init receives the host; after that, recordings are started, split, stopped and looked up,
 * and getRecordersMap lists the recorders of one instance. LiveStreamRecordManager implements it.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public interface ILiveStreamRecordManager
{
	public void init(IVHost vhost);
	public IStreamRecorder startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParams);
	public void stopRecording(IApplicationInstance appInstance, String streamName);
	public void splitRecording(IApplicationInstance appInstance, String streamName);
	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName);
	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance);
}
