/*
 * Groups what one RTMP push connection uses: the net connection, the socket session it runs on,
 * the stream currently being published, and a list of streams still waiting to be published. The
 * fields are public as well as having accessors, so they can change without going through the
 * setters.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * One RTMP connection attempt of a push publisher: the net connection, its socket session and the streams published on it
 */
public class PushPublishRTMPNetConnectionSession
{
	public INetConnection netConnection = null;
	public IoSession session = null;
	public IMediaStream publishStream = null;
	/**
	 * getStreamsToPublish returns this live list, so callers add and remove entries directly; the
	 * list is not synchronized.
	 */
	public List<IMediaStream> streamsToPublish = new ArrayList<IMediaStream>();

	public PushPublishRTMPNetConnectionSession(INetConnection netConnection, IoSession session)
	{
		this.netConnection = netConnection;
		this.session = session;
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	public IoSession getSession()
	{
		return session;
	}

	public void setSession(IoSession session)
	{
		this.session = session;
	}

	public IMediaStream getPublishStream()
	{
		return publishStream;
	}

	public void setPublishStream(IMediaStream publishStream)
	{
		this.publishStream = publishStream;
	}

	public List<IMediaStream> getStreamsToPublish()
	{
		return streamsToPublish;
	}
}
