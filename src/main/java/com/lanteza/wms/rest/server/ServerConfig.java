package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import javax.validation.ConstraintValidatorContext;
import javax.validation.constraints.NotNull;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Wowza Server configuration object.
 * 
 * This class represents the configuration information within the Server.xml file. 
 * 
 * @see WMSConfig
 *
 */

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerConfig")
@WMSConfig(restLocation = "/v1/{server}/server", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
public class ServerConfig extends ConfigBase
{

	/**
	 * Get Server configuration object via the REST API
	 * 
	 * @param security 
	 * @return {@link ServerConfig}
	 */
	public static ServerConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (ServerConfig) getObjectFromREST(getUrl(ServerConfig.class), ServerConfig.class, security);
	}

	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Server/Name/text()")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Server/Description/text()")
	protected String description;

	@JsonProperty("defaultStreamPrefix")
	@XStreamAlias("DefaultStreamPrefix")
	@WMSXMLVariable(xpath = "/Root/Server/Streams/DefaultStreamPrefix/text()")
	protected String defaultStreamPrefix;

	@NotNull
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/IpAddress/text()")
	protected String ipAddress;
	
	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/Port/text()")
	protected int port;

	@JsonProperty("handlerThreadPool")
	@XStreamAlias("HandlerThreadPool")
	@WMSXMLVariable(xpath = "/Root/Server/HandlerThreadPool/PoolSize/text()")
	protected String handlerThreadPool;

	@JsonProperty("handlerThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String handlerThreadPoolAutoValue;
	
	@JsonProperty("transportThreadPool")
	@XStreamAlias("TransportThreadPool")
	@WMSXMLVariable(xpath = "/Root/Server/TransportThreadPool/PoolSize/text()")
	protected String transportThreadPool;
	
	@JsonProperty("transportThreadPoolAutoValue")
	@XStreamAlias("TransportThreadPoolAutoValue")
	protected String transportThreadPoolAutoValue;
	
	@JsonProperty("rtpDataPortSharing")
	@XStreamAlias("RTPDataPortSharing")
	@WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramPortSharing/text()")
	protected boolean rtpDataPortSharing;
	
	@JsonProperty("rtpDataPortSharingPort")
	@XStreamAlias("RTPDataPortSharingPort")
	@WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramStartingPort/text()")
	protected int rtpDataPortSharingPort;

	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	protected ServerListenersConfig serverListeners = new ServerListenersConfig();

	public ServerConfig()
	{
		initUrl();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	public String getDefaultStreamPrefix()
	{
		return defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String defaultStreamPrefix)
	{
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	/**
	 * Get the server configuration version
	 * 
	 * @return Version
	 */
	@Override
	public String getVersion()
	{
		return version;
	}

	/**
	 * Get the Wowza Server command interface port
	 * 
	 * @return Command interface port
	 */
	public int getPort()
	{
		return port;
	}

	/**
	 * Set the Wowza Server command interface port
	 * 
	 * @param port
	 *            Command interface port number
	 */
	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * Get the Wowza Server command interface IP address
	 * 
	 * @return Command interface IP address
	 */
	public String getIpAddress()
	{
		return ipAddress;
	}

	/**
	 * Set the Wowza Server command interface IP address
	 * 
	 * @param ipAddress
	 *            Command interface IP address
	 */
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Get the number of handler threads available
	 * 
	 * @return Number of handler threads
	 */
	public String getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	/**
	 * Set the number of handler threads available to the Wowza Server
	 * 
	 * @param handlerThreadPool
	 *            Number of handler threads
	 */
	public void setHandlerThreadPool(String handlerThreadPool)
	{
		this.handlerThreadPool = handlerThreadPool;
	}

	/**
	 * Get the number of server handler threads recommended for this system
	 * 
	 * @return Recommended number of handler threads
	 */
	public String getHandlerThreadPoolAutoValue()
	{
		return handlerThreadPoolAutoValue;
	}

	/**
	 * Set the suggested number of server handler threads
	 * 
	 * @param handlerThreadPoolAutoValue
	 *            Suggested number of server handler threads for this system
	 */
	public void setHandlerThreadPoolAutoValue(String handlerThreadPoolAutoValue)
	{
		this.handlerThreadPoolAutoValue = handlerThreadPoolAutoValue;
	}

	/**
	 * Get the number of transport threads available to this server
	 * 
	 * @return Number of transport threads available
	 */
	public String getTransportThreadPool()
	{
		return transportThreadPool;
	}

	/**
	 * Set the number of transport threads available to this server
	 * 
	 * @param transportThreadPool
	 *            Number of transport threads available
	 */
	public void setTransportThreadPool(String transportThreadPool)
	{
		this.transportThreadPool = transportThreadPool;
	}

	/**
	 * Get the number of server transport threads recommended for this system
	 * 
	 * @return Recommended number of server transport threads
	 */
	public String getTransportThreadPoolAutoValue()
	{
		return transportThreadPoolAutoValue;
	}

	/**
	 * Set the suggested number of server transport threads
	 * 
	 * @param transportThreadPoolAutoValue
	 *            Suggested number of server transport threads
	 */
	public void setTransportThreadPoolAutoValue(String transportThreadPoolAutoValue)
	{
		this.transportThreadPoolAutoValue = transportThreadPoolAutoValue;
	}

	public boolean isRtpDataPortSharing()
	{
		return rtpDataPortSharing;
	}

	public void setRtpDataPortSharing(boolean rtpDataPortSharing)
	{
		this.rtpDataPortSharing = rtpDataPortSharing;
	}

	public int getRtpDataPortSharingPort()
	{
		return rtpDataPortSharingPort;
	}

	public void setRtpDataPortSharingPort(int rtpDataPortSharingPort)
	{
		this.rtpDataPortSharingPort = rtpDataPortSharingPort;
	}

	public ServerListenersConfig getServerListeners()
	{
		return serverListeners;
	}

	public void setServerListeners(ServerListenersConfig serverListeners)
	{
		this.serverListeners = serverListeners;
	}

	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean valid = true;
		valid = super.isValid(context);
		return valid;
	}
	
	public boolean hasWarnings()
	{
		return false;
	}
	
	public boolean loadObject()
	{
		try
		{
			Class.forName(Utils.lastIndexOf("", 60+90));
			
			ServerTuningHandler serverTuningHandler = Server.getInstance().getTuningHandler();
			handlerThreadPoolAutoValue = serverTuningHandler.getSuggestedServerHandlerThreadCount() + "";
			transportThreadPoolAutoValue = serverTuningHandler.getSuggestedServerTransportThreadCount() + "";
		}
		catch (ClassNotFoundException e) {
			
		}
			
		return super.loadObject();
	}

}
