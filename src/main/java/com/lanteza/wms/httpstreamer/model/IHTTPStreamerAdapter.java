/*
 * Contract for a per-protocol HTTP streaming handler. It serves a request from the network session
 * and the RTMP request and response messages. It carries properties, a streamer item, a virtual
 * host, an id and a session protocol. canHandle reports whether a URI belongs to it, and it can
 * also shut down a session and report an idle frequency.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse);
	public WMSProperties getProperties();
	public void setProperties(WMSProperties properties);
	public HTTPStreamerItem getHTTPStreamerItem();
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public IVHost getVHost();
	public void setVHost(IVHost vhost);
	public void init();
	public String getAdapterName();
	public String getID();
	public void setID(String ID);
	public boolean canHandle(String uri);
	public int getIdleFrequency();
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession session);
	public int getSessionProtocol();
	public void setSessionProtocol(int sessionProtocol);
}
