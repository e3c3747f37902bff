/*
 * Holds the server listeners of Server.xml as ServerListenerConfig items. XStream writes each item
 * as an inline ServerListener element, and Jackson writes the list as serverListeners. In the XML
 * mapping, items are keyed by base class.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The server listeners of Server.xml.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerListeners")
@WMSConfig(restLocation = "/v1/{server}/serverlisteners", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
public class ServerListenersConfig extends ConfigBase
{
	@JsonProperty("serverListeners")
	@XStreamImplicit(itemFieldName = "ServerListener")
	@WMSXMLList(xpath = "/Root/Server/ServerListeners", keyxpath = "/ServerListener/BaseClass", keyName = "baseclass")
	protected List<ServerListenerConfig> serverListeners = new ArrayList<ServerListenerConfig>();

	public ServerListenersConfig()
	{
		super();
	}

	public List<ServerListenerConfig> getServerListeners()
	{
		return serverListeners;
	}

	public void setServerListeners(List<ServerListenerConfig> serverListeners)
	{
		this.serverListeners = serverListeners;
	}

	/**
	 * Compares names directly, so it also works when the list is null; a null argument never
	 * matches, because entries with a null base class are skipped.
	 */
	public boolean contains(String baseClass)
	{
		if (serverListeners != null)
		{
			for (ServerListenerConfig listener : serverListeners)
			{
				if (listener.getBaseClass() != null && listener.getBaseClass().equals(baseClass))
					return true;
			}
		}
		return false;
	}

	/**
	 * Relies on ServerListenerConfig.equals, so a second listener with the same base class is not
	 * added; the call still returns true.
	 */
	public boolean add(ServerListenerConfig listener)
	{
		if (serverListeners.contains(listener))
			return true;
		return serverListeners.add(listener);
	}

	/**
	 * Removes the first entry with an equal base class; returns false when none matches.
	 */
	public boolean remove(ServerListenerConfig listener)
	{
		return serverListeners.remove(listener);
	}
}
