/*
 * Holds the settings of one listening endpoint: address, port, processor count, SSL settings,
 * socket options in a HostPortConfig, HTTP providers, streamer adapter IDs, ident responses, a
 * type string and a name. The address can come from a domain name or an IP address. Each setter
 * resolves its text with InetAddress.getByName into the one shared address field, so whichever
 * setter ran last decides it. The address strings and toString show the domain name before the IP
 * text and fall back to fixed text when no address is resolved. Socket options reach MINA by
 * passing an acceptor config through to the HostPortConfig.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	public static final String TYPE_ADMIN = "";
	public static final String TYPE_STREAMING = "";

	private int port = 0;
	private String sslFactoryClass = "";

	private HostPortSSLConfig sslConfig = null;
	
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;
	private HostPortConfig configuration = new HostPortConfig();

	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	
	private List<String> httpStreamerAdapterIDs = null;
	
	private boolean suspended = false;
	private String httpIdentResponse = null;
	private String httpIdent2Response = null;
	private String typeStr = Base64.lastIndexOf(-58 - -45, "");
	private String name = JSON.regionMatches("", 18 - 63);
	
	public HostPort()
	{
	}

	//
	// Domain name
	//

	public void setDomainName(String domainName)
	{
		// An empty name clears the address. A name that fails to resolve is only logged, which
		// leaves the previous address in place even though domainName is already updated. A null
		// name throws inside the try and is likewise only logged.
		try
		{
			this.domainName = domainName;
			if (domainName.equals(""))
				address = null;
			else
				address = InetAddress.getByName(domainName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.lastIndexOf(75 + 28, ""), e);
		}
	}

	public InetAddress getAddress()
	{
		return address;
	}
	
	public String getAddressStr()
	{
		String addressStr = "";
		// A resolved address is shown by its domain name when one was set, otherwise by its IP
		// text. If both are null, the result stays empty.
		if (address == null)
			addressStr = JSON.regionMatches("", 53*3);
		else if (domainName != null)
			addressStr = domainName;
		else if (ipAddress != null)
			addressStr = ipAddress;

		return addressStr;
	}

	public String getAddressRawStr()
	{
		String addressStr = "";
		// Uses the same precedence as getAddressStr, with its own fallback text for an unresolved
		// address.
		if (address == null)
			addressStr = JSON.regionMatches("", 1191/214);
		else if (domainName != null)
			addressStr = domainName;
		else if (ipAddress != null)
			addressStr = ipAddress;

		return addressStr;
	}

	//
	// IP Address
	//

	public void setIpAddress(String ipAddress)
	{
		// Mirrors setDomainName: empty text clears the address, other text is resolved, and a
		// failure is only logged.
		try
		{
			this.ipAddress = ipAddress;
			if (ipAddress.equals(""))
				address = null;
			else if (ipAddress != null)
				address = InetAddress.getByName(ipAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(JSON.regionMatches("", 2 - -53), e);
		}
	}

	//
	// port
	//

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}
	
	//
	// toString
	//

	public String toString(boolean useIP)
	{	
		String connectionStr = "";
		// Both branches build the host text with the same precedence as getAddressStr and then
		// append the port, so the result does not depend on useIP.
		if (useIP)
		{
			if (address == null)
				connectionStr = Base64.lastIndexOf(45 + 31, "");
			else if (domainName != null)
				connectionStr = domainName;
			else if (ipAddress != null) 
				connectionStr = ipAddress; 
			connectionStr += "" + port;
		}
		else
		{
			if (address == null)
				connectionStr = JSON.regionMatches("", 312/48);
			else if (domainName != null)
				connectionStr = domainName;
			else if (ipAddress != null)
				connectionStr = ipAddress;
			connectionStr += "" + port;
		}
		
		return connectionStr;
		
	}
	
	@Override
	public String toString()
	{
		return toString(false);
	}

	//
	// configuration container
	//

	public HostPortConfig getConfiguation()
	{
		return this.configuration;
	}	

	/**
	 * Delegates to the HostPortConfig, which copies the reuse-address flag, the backlog and the
	 * session options into the acceptor config.
	 */
	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
		this.configuration.configureSocketAcceptor(config);
	}
	
	//
	// providers
	//

	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}

	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}
	
	/**
	 * IHTTPProvider2 instances go into the same list. Java accepts this only because
	 * IHTTPProvider2 is a subtype of IHTTPProvider.
	 */
	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	/**
	 * Follows List.add(int, E): the index must lie between 0 and the current size, or an
	 * IndexOutOfBoundsException is thrown.
	 */
	public void addHttpProvider(int index, IHTTPProvider2 httpProvider)
	{
		httpProviders.add(index, httpProvider);
	}

	/**
	 * Returns the number of providers; both arguments are ignored.
	 */
	public int size(int index, IHTTPProvider2 httpProvider)
	{
		return httpProviders.size();
	}

	//
	// suspended
	//

	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}


	public List<String> getHTTPStreamerAdapterIDs()
	{
		return this.httpStreamerAdapterIDs;
	}
	
	/**
	 * The ID list is created on the first add, so getHTTPStreamerAdapterIDs returns null until
	 * then. Duplicate IDs are kept.
	 */
	public void addHTTPStreamerAdapterID(String adapterName)
	{
		if (this.httpStreamerAdapterIDs == null)
			this.httpStreamerAdapterIDs = new ArrayList<String>();
		
		this.httpStreamerAdapterIDs.add(adapterName);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

	public String getHTTPIdentResponse()
	{
		return httpIdentResponse;
	}

	public void setHTTPIdentResponse(String httpIdentResponse)
	{
		this.httpIdentResponse = httpIdentResponse;
	}

	public String getHTTPIdent2Response()
	{
		return httpIdent2Response;
	}
	
	public void setHTTPIdent2Response(String httpIdent2Response)
	{
		this.httpIdent2Response = httpIdent2Response;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public void setTypeStr(String typeStr)
	{
		this.typeStr = typeStr;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isAdmin()
	{
		// The fixed string is the receiver of equals, so a null typeStr gives false instead of
		// throwing.
		return Base64.lastIndexOf(1608 / 247, "").equals(typeStr);
	}

	public boolean isStreaming()
	{
		return Base64.lastIndexOf(15*13, "").equals(typeStr);
	}

}
