/*
 * Holds the settings shared by the UDP transports and derives their virtual host, executor and UDP
 * transport manager from the RTP context. When no context or virtual host is set, these lookups
 * return null. The transports then use a default acceptor or bind nothing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.util.concurrent.Executor;

/**
 * Settings shared by the UDP transports: RTP context, multicast TTL and interface, logging context
 */
public abstract class UDPTransportBase
{
	/**
	 * The content type for which the transports bind a listener; both transports treat any other
	 * value as outgoing.
	 */
	public static final int CONTENTTYPE_INCOMING = 1;

	protected RTPContext rtpContext = null;
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";

	public UDPTransportBase()
	{
	}

	/**
	 * Copies references, so both transports then share the same RTP context and interface address
	 * objects.
	 */
	public void copyContext(UDPTransportBase transport)
	{
		if (transport == null)
			return;
		this.rtpContext = transport.rtpContext;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
		this.loggingContextStr = transport.loggingContextStr;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public InetAddress getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		// A null value is stored as an empty string, so log messages built from it never show
		// null.
		this.loggingContextStr = (loggingContextStr == null) ? "" : loggingContextStr;
	}

	public IVHost getVHost()
	{
		return (rtpContext == null) ? null : rtpContext.getVHost();
	}

	public Executor getExecutor()
	{
		IVHost vhost = getVHost();
		if (vhost == null || vhost.getTransportThreadPool() == null)
			return null;
		return vhost.getTransportThreadPool().getExecutor();
	}

	public UDPTransportManager getUDPTransportManager()
	{
		IVHost vhost = getVHost();
		return (vhost == null) ? null : vhost.getUDPTransportManager();
	}
}
