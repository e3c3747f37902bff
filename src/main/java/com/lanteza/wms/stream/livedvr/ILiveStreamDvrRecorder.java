/*
 * Contract for a live DVR recorder. It is set up by init with stream and recorder names, the
 * application instance and its definition, takes stream starts, packets and resets for a media
 * stream, and is ended by shutdown; it also holds a numeric id and a license holder.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;

public interface ILiveStreamDvrRecorder
{
	public LicenseHolder getLicenseHolder();
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public void setDvrRecorderId(int id);
	public void shutdown();
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket);
	public void resetStream(IMediaStream stream);
	public void startStream(IMediaStream stream);
}
