/*
 * Opens outbound TCP connections for media casters through one MINA socket connector per instance.
 * The connector and its config are built on the first connect, from the virtual host's processor
 * count, thread pool executor and host-port settings. connect blocks until the attempt completes
 * and returns the session, or null when MINA reports a RuntimeIOException, which is logged with
 * the address and port.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost vhost = null;
    private SocketConnector connector = null;
    private SocketConnectorConfig connectorConfig = null;

	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

    /**
     * Later calls reuse the same connector and connectorConfig, so settings read from the vhost
     * take effect only once.
     */
    private final SocketConnector getConnector()
    {
    	if (connector == null)
    	{
	    	connector = new org.apache.mina.transport.socket.nio.SocketConnector
	    	(
	    		vhost.getMediaCasterSettings().getMediaCasterProcessorCount(),
	    		vhost.getThreadPool().getExecutor()
	     	);
	    	connectorConfig = new org.apache.mina.transport.socket.nio.SocketConnectorConfig();
	        vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
        }
        return connector;
    }
 
	public IoSession connect(IoHandlerAdapter handler, String address, int port, int timeoutInSecs)
	{
		return connect(handler, address, port, timeoutInSecs, null);
	}
	
	public IoSession connect(IoHandlerAdapter handler, String address, int port, int timeoutInSecs, String bindAddress)
	{
		SocketConnector connector = getConnector();

		IoSession session = null;
        try
        {
        	ConnectFuture future = null;
			// With a bind address the local port is 0, so the operating system picks a free port
			// on that interface.
			if (bindAddress != null)
				future = connector.connect(new InetSocketAddress(address, port), new InetSocketAddress(bindAddress, 0), handler, connectorConfig);
			else
				future = connector.connect(new InetSocketAddress(address, port), handler, connectorConfig);

			future.join();
			
			// In MINA, getSession throws RuntimeIOException when the connection failed, which is
			// what the catch below handles.
			session = future.getSession();
        }
        catch (RuntimeIOException ex)
        {
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(JSON.regionMatches("", 132) + address + "" + port + JSON.regionMatches("", 120), ex);
        }
        
        return session;
	}

}
