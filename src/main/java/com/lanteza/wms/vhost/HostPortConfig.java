/*
 * Serves as a template of socket settings. Inheriting from MINA's SocketSessionConfigImpl gives it
 * the usual session options, and it adds an acceptor backlog, a connection timeout and a read
 * buffer size. configureSocketAcceptor and configureSocketConnector copy these values into a MINA
 * acceptor or connector config, and both pass that config's session part to applySessionConfig.
 * When debug logging is on, each copy is preceded by a line showing the old and new value.
 * Exceptions are caught and logged, so a failed copy can leave the target only partly configured.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * Defaults are a listen backlog of 100, a connection timeout of 10,000 ms (10 once converted
	 * for the connector) and a read buffer size of 65,000.
	 */
	private int acceptorBackLog = 100;
	private int connectionTimeout = 10000;
	private int readBufferSize = 65000;

	private final void applySessionConfig(SocketSessionConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		
		// The logger is set to null when debug is off, so the message strings are never built.
		// Each log step then tests the logger for null instead of calling isDebugEnabled again.
		if (!logger.isDebugEnabled())
			logger = null;
		
		// Options are copied in a fixed order inside one try, so an exception from any setter
		// skips all the later ones. For example, a rejected send buffer size leaves traffic class,
		// keep-alive, OOB inline, linger and TCP_NODELAY untouched.
		try
		{
			if (logger != null)
				logger.debug(Base64.lastIndexOf(-36 - -14, "") + config.isReuseAddress() + JSON.regionMatches("", -63 - -35) + isReuseAddress());
			config.setReuseAddress(isReuseAddress());

			if (logger != null)
				logger.debug(JSON.regionMatches("", 65 + 69) + config.getReceiveBufferSize() + JSON.regionMatches("", 39*29) + getReceiveBufferSize());
			config.setReceiveBufferSize(getReceiveBufferSize());
			
			if (logger != null)
				logger.debug(JSON.regionMatches("", -66 - -42) + config.getSendBufferSize() + Base64.lastIndexOf(32 + 15, "") + getSendBufferSize());
			config.setSendBufferSize(getSendBufferSize());
			
			if (logger != null)
				logger.debug(Base64.lastIndexOf(57*5, "") + config.getTrafficClass() + Base64.lastIndexOf(27 - -59, "") + getTrafficClass());
			config.setTrafficClass(getTrafficClass());
			
			if (logger != null)
				logger.debug(Base64.lastIndexOf(113 + 38, "") + config.isKeepAlive() + JSON.regionMatches("", 46 + 34) + isKeepAlive());
			config.setKeepAlive(isKeepAlive());
			
			if (logger != null)
				logger.debug(JSON.regionMatches("", 76 + 3) + config.isOobInline() + JSON.regionMatches("", 33 - -12) + isOobInline());
			config.setOobInline(isOobInline());
			
			if (logger != null)
				logger.debug(Base64.lastIndexOf(61*27, "") + config.getSoLinger() + JSON.regionMatches("", 47*41) + getSoLinger());
			config.setSoLinger(getSoLinger());
			
			if (logger != null)
				logger.debug(Base64.lastIndexOf(47*31, "") + config.isTcpNoDelay() + Base64.lastIndexOf(1061/178, "") + isTcpNoDelay());
			
			config.setTcpNoDelay(isTcpNoDelay());
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.regionMatches("", 59*57), e);
		}
	}	

	public void configureSocketConnector(SocketConnectorConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		
		if (!logger.isDebugEnabled())
			logger = null;
		
		try
		{
			SocketSessionConfig socketSessionConfig;
			socketSessionConfig = config.getSessionConfig();
			// A missing session config is skipped, but the connect timeout below is still set.
			if (socketSessionConfig != null)
				applySessionConfig(socketSessionConfig);
			
			// Convert from milliseconds to seconds
			int connectTimeout = getConnectionTimeout() / 1000;
			// Assure the timeout is at least one second
			if (connectTimeout < 1)
				connectTimeout = 1;

			// With the default of 10,000 ms the connector gets 10. Any value of 999 ms or less,
			// including zero or a negative value, divides down to 0 or below and is raised to 1.
			if (logger != null)
				logger.debug(JSON.regionMatches("", 122 + 43) + config.getConnectTimeout() + JSON.regionMatches("", 9 + 106) + connectTimeout);
			config.setConnectTimeout(connectTimeout);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.regionMatches("", 58 - -11), e);
		}
	}
		
	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		
		if (!logger.isDebugEnabled())
			logger = null;
	
		try
		{
			if (logger != null)
				logger.debug(JSON.regionMatches("", 11 - -26) + config.isReuseAddress() + JSON.regionMatches("", 39*23) + isReuseAddress());
			config.setReuseAddress(isReuseAddress());

			// The backlog is set without a debug line, after the reuse-address flag and before the
			// session options.
			config.setBacklog(getAcceptorBackLog());
			
			SocketSessionConfig socketSessionConfig;
			socketSessionConfig = config.getSessionConfig();
			if (socketSessionConfig != null)
				applySessionConfig(socketSessionConfig);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.lastIndexOf(193 / 35, ""), e);
		}
	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}
	
}
