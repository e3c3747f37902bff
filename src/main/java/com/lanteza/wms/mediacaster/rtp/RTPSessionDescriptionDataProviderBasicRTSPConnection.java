/*
 * Opens outgoing TCP connections for RTSP sessions through one shared MINA SocketConnector.
 * getInstance hands out a single lazily created instance under a lock. The connector and its
 * config are built on first use from a HostPortConfig with address reuse and keep-alive turned on.
 * connect blocks until the attempt finishes and returns the open IoSession, or logs the
 * RuntimeIOException and returns null.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	
	private static Object lock = new Object();
	
    public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
    {
    	synchronized(lock)
    	{
	        if (instance == null)
	        	instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
	        return instance;
    	}
    }

    public RTPSessionDescriptionDataProviderBasicRTSPConnection()
    {
    	// Field initializers run before this constructor body, so hostPortConfig already exists
    	// here even though its declaration appears below.
    	hostPortConfig.setReuseAddress(true);
    	hostPortConfig.setKeepAlive(true);
    }
	
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null; 
    private HostPortConfig hostPortConfig = new HostPortConfig();

	private final SocketConnector getConnector()
	{
		// connector and connectorConfig are created together, so connect can only rely on
		// connectorConfig once this has run.
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		
		return connector;
	}
  	
	
	public IoSession connect(IoHandlerAdapter handler, String hostname, int port, int connectTimeout, String localIp)
	{
	    ConnectFuture future = null;
	    IoSession session = null;
	    try
	    {
	    	SocketConnector connector = getConnector();
	    	// The config object is shared by every call, so each call overwrites the timeout just
	    	// before it connects.
	    	connectorConfig.setConnectTimeout(connectTimeout);
			if (localIp != null)
				future = connector.connect(new InetSocketAddress(hostname, port), new InetSocketAddress(localIp, 0), handler, connectorConfig);
			else
				future = connector.connect(new InetSocketAddress(hostname, port), handler, connectorConfig);
			// join blocks the calling thread until the attempt succeeds or fails. getSession then
			// throws RuntimeIOException on failure, and the catch turns that into a null result.
			future.join();
		    session = future.getSession();
		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(JSON.regionMatches("", 67 - 27)+hostname+""+port + JSON.regionMatches("", 61 - 46),e);
			session = null;
		}

		return session;
	}
}
