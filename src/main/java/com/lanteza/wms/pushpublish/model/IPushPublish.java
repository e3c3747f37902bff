/*
 * Contract for a publisher that pushes one source stream of an application instance to a remote
 * host, port and destination stream name. The caller sets it up through init, then drives the link
 * with connect, disconnect and resetConnection. createPushPublishSession wraps the publisher in a
 * session object. The type constants name the transport, and 0 means the type is unknown.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;

public interface IPushPublish
{
	public static final int PUSHPUBLISHTYPE_UNKNOWN = 0;
	public static final int PUSHPUBLISHTYPE_RTMP = 1;
	public static final int PUSHPUBLISHTYPE_RTP = 2;
	public static final int PUSHPUBLISHTYPE_HTTP = 3;

	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> profileProps, HashMap<String, String> streamProps, boolean debugLog);
	public IPushPublishSession createPushPublishSession();
	public void connect();
	public void disconnect();
	public void resetConnection();
	/**
	 * Returns one of the PUSHPUBLISHTYPE constants declared above.
	 */
	public int getPushPublishType();
	public String getContextStr();
	public int getReconnectWaitTime();
	public void setReconnectWaitTime(int reconnectWaitTime);
	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInstance);
	public String getSrcStreamName();
	public void setSrcStreamName(String srcStreamName);
	public IMediaStream getSrcStream();
	public void setSrcStream(IMediaStream srcStream);
	public String getDstStreamName();
	public void setDstStreamName(String dstStreamName);
	public String getHostname();
	public void setHostname(String hostname);
	public int getPort();
	public void setPort(int port);
	public boolean isDebugLog();
	public void setDebugLog(boolean debugLog);
}
