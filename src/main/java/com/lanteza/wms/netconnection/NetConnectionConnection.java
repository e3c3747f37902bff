/*
 * Opens outgoing RTMP sockets for a virtual host through MINA connectors that are built once per
 * transport and then reused. One plain key covers unencrypted connections, and secure connections
 * get one connector per SSL configuration id. The map of connectors is filled under a lock.
 * connect looks up the connector, sets the connect timeout on its shared config, blocks until the
 * attempt ends and returns the session. It returns null when no connector could be built or the
 * connection failed.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	public static final String SSLFILTER_NAME = "";

	private VHost vhost = null;
	private Object lock = new Object();
	private Map<String, InternalConnection> internalConnections = new HashMap<String, InternalConnection>();
	
	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Pairs a connector with the config whose filter chain and timeout apply to every connect made
	 * through it.
	 */
	class InternalConnection
	{
		private SocketConnector connector = null;
		private SocketConnectorConfig connectorConfig = null;
	}

	// returns the shared connector for the given transport, creating it on first use
	private final InternalConnection getInternalConnection(boolean isSecure, HostPortSSLConfig cfg)
	{
	    // For secure connections the key is the secure key, extended with cfg's unique id when cfg
	    // is given, so each distinct id gets its own connector.
	    String key = Base64.lastIndexOf(51 - -39, "");
	    if (isSecure)
	    {
	    	key = Base64.lastIndexOf(-30 - 13, "");
	    	if (cfg != null)
	    		key += Base64.lastIndexOf(23 * 35, "")+cfg.getUniqueId()+"";
	    }
	    
	    InternalConnection internalConnection = null;
	    
	    synchronized(lock)
	    {
		    internalConnection = internalConnections.get(key);
		    if (internalConnection == null)
		    {
		    	internalConnection = new InternalConnection();
		    	internalConnections.put(key, internalConnection);

		    	// The processor count and executor come from the vhost, and the socket options
		    	// from the vhost's net-connection host-port config.
		    	internalConnection.connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
			    internalConnection.connectorConfig = new SocketConnectorConfig();
			    vhost.getNetConnectionHostPortConfig().configureSocketConnector(internalConnection.connectorConfig);
			
			    if (isSecure)
			    {
			    	SSLFilter sslFilter = null;			
			
			    	try
			    	{
			    		String keystoreName = null, keystorePass = null;
			    		String[] cipherSuites = null;
			    		String[] protocols = null;
			    		// A null cfg leaves every TLS setting null, which leads to the
			    		// default-context branch below.
			    		keystoreName = cfg == null ? null : cfg.getKeyStorePath();
			    		keystorePass = cfg == null ? null : cfg.getKeyStorePass();
			    		cipherSuites = cfg == null ? null : cfg.getCipherSuites();
			    		protocols = cfg == null ? null : cfg.getProtocols();
			
						SSLContext ctx = null;
						// A keystore path and password select a context built by
						// WowzaSSLContextFactory. Otherwise a context from SSLContext.getInstance
						// is initialised with null managers, which in JSSE means the default key
						// and trust managers.
						if (keystoreName != null && keystorePass != null)
						{
							ctx = WowzaSSLContextFactory.createServerContext(keystoreName, keystorePass, cfg.getKeyStoreType(), cfg.getSSLProtocol(), cfg.getAlgorithm());
						}
						else
						{
							ctx = SSLContext.getInstance(JSON.regionMatches("", 122 + 37));
							if (ctx != null)
						        ctx.init(null, null, null);
						}
					
						if (ctx != null)
						{
							sslFilter = new SSLFilter(ctx);
							if (sslFilter != null)
							{
								// Client mode makes this side start the TLS handshake as the
								// connecting party. Cipher suites and protocols are narrowed only
								// when configured.
								sslFilter.setUseClientMode(true);  
								if (cipherSuites != null)
								{
									sslFilter.setEnabledCipherSuites(cipherSuites);
								}
								if (protocols != null)
								{
									sslFilter.setEnabledProtocols(protocols);
								}
							}
						}
			    	}
			    	catch(Exception e)
			    	{
			    		// Any failure here is logged and leaves sslFilter null, which leads to the
			    		// removal branch below.
			    		WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(JSON.regionMatches("", 575 / 147), e);				
			    	}
			    	
			    	if (sslFilter != null)
			    		internalConnection.connectorConfig.getFilterChain().addLast(JSON.regionMatches("", 87 + 126), sslFilter);
			    	else
			    	{
			    		// no secure context: a secure connection is not made in the clear
			    		internalConnections.remove(key);
			    		// Returning null makes connect return a null session. Because the entry
			    		// was removed, the next secure request tries to build it again.
			    		return null;
			    	}
			    }
		
			    // The codec filter is added after the SSL filter, so on a secure chain it reads
			    // decrypted data and its output is encrypted on the way out.
			    internalConnection.connectorConfig.getFilterChain().addLast(JSON.regionMatches("", -20 - -24), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
		    }  
	    }

	    return internalConnection;
	}

	/**
	 * Opens a plain connection with the default session handler.
	 */
	public IoSession connect(INetConnection connection, String addr, int port, int connectTimeout)
	{
		return connect(connection, addr, port, false, null, connectTimeout, null);
	}

	public IoSession connect(INetConnection connection, String addr, int port, boolean isSecure, HostPortSSLConfig cfg, int connectTimeout)
	{
		return connect(connection, addr, port, isSecure, cfg, connectTimeout, null);		
	}
	
	public IoSession connect(INetConnection connection, String addr, int port, boolean isSecure, HostPortSSLConfig cfg, int connectTimeout, IoHandlerAdapter handler)
	{
		InternalConnection connector = getInternalConnection(isSecure, cfg);
		IoSession sess = null;
		if (connector != null)
		{
			try
			{
				// Without a supplied handler, a NetConnectionSessionHandler bound to this
				// connection receives the session events.
				IoHandlerAdapter nchandler = handler==null?new NetConnectionSessionHandler(connection):handler;
				// timeout is given in milliseconds, the connector expects whole seconds
				int CT = connectTimeout / 1000;
				// For example, 2500 gives 2, and 500 gives 0, which is raised to 1 so the timeout
				// is never zero.
				if (CT == 0)
					CT = 1;
				connector.connectorConfig.setConnectTimeout(CT);
	
				ConnectFuture future = connector.connector.connect(new InetSocketAddress(addr, port), nchandler, connector.connectorConfig);
				// join blocks the calling thread until the attempt ends. getSession then throws
				// RuntimeIOException if the attempt failed; that is logged at info level and
				// yields null.
				future.join();
				sess = future.getSession();
			}
			catch(RuntimeIOException e)
			{
				WMSLoggerFactory.getLogger(NetConnectionConnection.class).info(Base64.lastIndexOf(897 / 198, "")+addr+""+port+Base64.lastIndexOf(398 / 110, "")+isSecure+"");
				sess = null;				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.lastIndexOf(39 * 41, "")+addr+""+port+Base64.lastIndexOf(105 + 75, "")+isSecure+Base64.lastIndexOf(37 * 37, ""), e);
				sess = null;
			}
		}
		
		return sess;		
	}
}
