/*
 * Contract for a transcoder bound to one live source stream. init hands it the stream and its
 * name, the transcoder name, the application instance and its definition. Packets and metadata
 * then arrive through handlePacket and handleOnMetadata, and resetStream, close and shutdown act
 * on the stream.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoder
{
	/**
	 * LiveStreamTranscoderFactory calls this on the fresh instance, between the create and init
	 * notifications.
	 */
	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long length, boolean addToStream);
	public void resetStream(IMediaStream stream);
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
	public boolean isTemplateLoaded();
	public LicenseHolder getLicenseHolder();
	public WMSProperties getProperties();
	public String getContextStr();
	public String getStreamName();
	public String getTranscoderName();
	public IApplicationInstance getAppInstance();
}
