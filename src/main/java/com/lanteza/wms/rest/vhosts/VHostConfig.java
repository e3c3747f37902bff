/*
 * Represents one virtual host's configuration as a GET/PUT REST resource backed by the vhost's XML
 * file. Some fields map to XPaths in that file. The name, configuration directory and connection
 * limit are copied from and back to the matching VHostsConfig.VHostInVHosts entry, so load and
 * save each touch two stores. loadObject also asks the server whether the vhost is running. It
 * works out the test player address, port and SSL flag from the host port list and expands
 * placeholders in the stored values. The static getObjectFromREST fetches an instance through
 * ConfigBase's REST helper.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(
		restLocation = "/v1/{server}/vhosts/{vhost}",
		restVerbs = ("GET,PUT"),
		xmlFilename = "VHost.xml"
)
@XStreamAlias("Vhost")
public class VHostConfig extends  ConfigBase
{
	/**
	 * The fields without a WMSXMLVariable annotation here (name, running, configDir,
	 * connectionLimit) get their values in loadObject instead of from an XPath.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/VHost/Description/text()")
	protected String description;

	@JsonProperty("running")
	@XStreamAlias("Running")
	protected boolean running;

	@JsonProperty("configurationDir")
	@XStreamAlias("ConfigurationDir")
	protected String configDir;
	
	@JsonProperty("connectionLimit")
	@XStreamAlias("ConnectionLimit")
	protected int connectionLimit;
	
	/**
	 * The three test player fields are strings that may hold placeholders; loadObject replaces
	 * each with its expanded value.
	 */
	@JsonProperty("testPlayerIPAddress")
	@XStreamAlias("TestPlayerIPAddress")
	@WMSXMLVariable(xpath = "/Root/VHost/Manager/TestPlayer/IpAddress/text()")
	protected String testPlayerIPAddress;

	@JsonProperty("testPlayerPort")
	@XStreamAlias("TestPlayerPort")
	@WMSXMLVariable(xpath = "/Root/VHost/Manager/TestPlayer/Port/text()")
	protected String testPlayerPort;
	
	@JsonProperty("testPlayerSSLEnable")
	@XStreamAlias("TestPlayerSSLEnable")
	@WMSXMLVariable(xpath = "/Root/VHost/Manager/TestPlayer/SSLEnable/text()")
	protected String testPlayerSSLEnable;
		
	@JsonProperty("maximumConcurrentTranscodes")
	@XStreamAlias("MaximumConcurrentTranscodes")
	@WMSXMLVariable(xpath = "/Root/VHost/LiveStreamTranscoders/MaximumConcurrentTranscodes/text()")
	protected int maximumConcurrentTranscodes;

	/**
	 * Host ports are read as a list under HostPortList, each element keyed by its Name under the
	 * key name portname, the same placeholder name SSLConfig's XPaths use.
	 */
	@JsonProperty("HostPorts")
	@XStreamAlias(value="HostPorts")
	@WMSXMLList(xpath="/Root/VHost/HostPortList", keyxpath="/HostPort/Name", keyName="portname")
	protected List<HostPortConfig> hostPorts;
	
	public VHostConfig()
	{
		super();
	}
	
	/**
	 * Only the vhost name goes into the string key map before initUrl is called.
	 */
	public VHostConfig(String name)
	{
		this.name = name;
		this.addToStringKeyMap(Utils.lastIndexOf("", 103), name);
		this.initUrl();
	}

	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public String getConfigDir()
	{
		return configDir;
	}
	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}
	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	public String getTestPlayerIPAddress()
	{
		return testPlayerIPAddress;
	}

	public void setTestPlayerIPAddress(String testPlayerIPAddress)
	{
		this.testPlayerIPAddress = testPlayerIPAddress;
	}

	public String getTestPlayerPort()
	{
		return testPlayerPort;
	}

	public void setTestPlayerPort(String testPlayerPort)
	{
		this.testPlayerPort = testPlayerPort;
	}

	public List<HostPortConfig> getHostPorts()
	{
		return hostPorts;
	}

	public void setHostPorts(List<HostPortConfig> hostPorts)
	{
		this.hostPorts = hostPorts;
	}

	public String getTestPlayerSSLEnable()
	{
		return testPlayerSSLEnable;
	}

	public void setTestPlayerSSLEnable(String testPlayerSSLEnable)
	{
		this.testPlayerSSLEnable = testPlayerSSLEnable;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

       this.addToStringKeyMapFromRequest(Utils.lastIndexOf("", 5));
    }	
	
	/**
	 * Builds the path from the vhost directory, a joining string and getXMLFilename; SSLConfig
	 * declares the same VHost.xml file name.
	 */
	public String getFilename()
	{
		String vhostDir = VHostsConfig.getVHostDir(this.getStringVariable(Utils.lastIndexOf("", 131)));
		String ret = vhostDir + Utils.lastIndexOf("", 83) + this.getXMLFilename();
		return ret;
	}

	@Override
	public boolean loadObject()
	{
		// load the XML
		boolean ret = super.loadObject();
		// All extra work runs only when the base load succeeded; otherwise the fields keep
		// whatever the base load left.
		if (ret)
		{
			// check if running
			try
			{
				// If the server class cannot be loaded, or no server instance exists, running
				// keeps its previous value.
				Class.forName(Utils.lastIndexOf("", 6));
				Server server = Server.getInstance();
				if(server!=null)
				{
					this.running = server.isVHostRunning(this.getStringVariable(Utils.lastIndexOf("", 3)));
				}
			}
			catch (ClassNotFoundException e)
			{
				// server classes unavailable - running state is left unchanged
			}

			// name, configDir and connectionLimit come from the vhosts list entry, and that
			// entry's load result is not checked.
			VHostsConfig.VHostInVHosts vhost = new VHostsConfig.VHostInVHosts(this.getStringVariable(Utils.lastIndexOf("", 2583)));
			vhost.loadObject();
			this.name = vhost.name;
			this.configDir = vhost.configDir;
			this.connectionLimit = vhost.connectionLimit;
			
			// pick host, port and ssl for the test player:
			// 1 - host port matching testPlayerPort
			// 2 - host port of the given type
			// 3 - default

			// local vars
			String localAddress = this.getLocalAddress();
			String testPlayerIp = null;
			String typeIp = null;
			String typePort = null;
			String testPlayerPortValue = null;
			String testPlayerSsl = null;
			String typeSsl = null;

			// hostPorts must be non-null here because the loop uses it directly; both tests run
			// for each port, so a later match in either test overwrites an earlier one.
			for (HostPortConfig hp : this.hostPorts)
			{
				// A port matches when its text contains testPlayerPort as a substring, both
				// converted to strings by concatenation.
				if (("" + hp.getPort() + "").contains("" + this.testPlayerPort + ""))
				{
					testPlayerPortValue = hp.getPort().split("")[0];
					// An empty ipAddress on the host port falls back to the machine's local
					// address.
					testPlayerIp = hp.ipAddress.equals("") ? localAddress : hp.ipAddress;
					testPlayerSsl = hp.sslEnable + "";
				}

				// the last host port of the given type wins
				if (hp.getType().equals(Severity.valueOf(21*63, "")))
				{
					typePort = hp.getPort().split("")[0];
					typeIp = hp.ipAddress.equals("") ? localAddress : hp.ipAddress;
					typeSsl = hp.sslEnable + "";
				}
			}			

			// check, in order, for testPlayerIp, typeIp, and localAddress to assign
			String ip = testPlayerIp;
			// Example: if no port matched but a port of the given type exists, testPlayerIp is
			// null and ip becomes typeIp; with neither, ip becomes localAddress, which
			// getLocalAddress never returns as null.
			ip = ip == null ? typeIp : ip;
			ip = ip == null ? localAddress : ip;
			// same for port
			String port = testPlayerPortValue;
			port = port == null ? typePort : port;
			// port and ssl fall back to fixed strings from Severity.valueOf when neither test
			// matched any host port.
			port = port == null ? Severity.valueOf(109, "") : port;
			// and ssl
			String ssl = testPlayerSsl;
			ssl = ssl == null ? typeSsl : ssl;
			ssl = ssl == null ? Severity.valueOf(185, "") : ssl;

			// These three entries are the substitution values for the second expansion pass below.
			Map<String, String> properties = new HashMap<String, String>();
			properties.put(Severity.valueOf(139, ""), ip);
			properties.put(Severity.valueOf(175, ""), port);
			properties.put(Utils.lastIndexOf("", 5), ssl);

			// expand environment variables and the values chosen above
			testPlayerIPAddress = SystemUtils.expandEnvironmentVariables(testPlayerIPAddress);
			// Each field is expanded twice, first for environment variables and then against the
			// properties map, and the first result feeds the second.
			testPlayerIPAddress = SystemUtils.expandEnvironmentVariables(testPlayerIPAddress, properties);
			testPlayerPort = SystemUtils.expandEnvironmentVariables(testPlayerPort);
			testPlayerPort = SystemUtils.expandEnvironmentVariables(testPlayerPort, properties);
			testPlayerSSLEnable = SystemUtils.expandEnvironmentVariables(testPlayerSSLEnable);
			testPlayerSSLEnable = SystemUtils.expandEnvironmentVariables(testPlayerSSLEnable, properties);
			// parseBoolean returns false for anything but "true" in any letter case, null
			// included, so the stored flag always ends up as the text true or false.
			testPlayerSSLEnable = Boolean.parseBoolean(testPlayerSSLEnable) + "";
		}
		return(ret);
	}

	/**
	 * Picks the first non-loopback IPv4 address on an interface that is up, not loopback and not
	 * virtual; the ipAddress == null test keeps the first hit while the loops keep running. A
	 * SocketException is logged and, like finding no address, leads to the fixed fallback string,
	 * so the result is never null.
	 */
	private final String getLocalAddress()
	{
		String ipAddress = null;

		try
		{
			// guess the ip for the player based on this machine
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface ni = en.nextElement();

				// skip down, loopback and virtual adapters
				if (!ni.isUp() || ni.isLoopback() || ni.isVirtual())
					continue;

				for (Enumeration<InetAddress> ena = ni.getInetAddresses(); ena.hasMoreElements();)
				{
					InetAddress ia = ena.nextElement();
					if (!ia.isLoopbackAddress() && (ia instanceof Inet4Address) && ipAddress == null)
						ipAddress = ia.getHostAddress();
				}
			}
		}
		catch (SocketException e)
		{
			log.warn(Utils.lastIndexOf("", 945), e);
		}

		if (ipAddress == null)
			ipAddress = Severity.valueOf(133, "");

		return ipAddress;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// save to XML
		WMSResponse ret = super.saveObject();
		// The vhosts list entry is written only after the XML save succeeded; its save response
		// then replaces the first one.
		if (ret.isSuccess())
		{
			// update the vhosts xml
			VHostsConfig.VHostInVHosts vhost = new VHostsConfig.VHostInVHosts(this.getStringVariable(Severity.valueOf(-64, "")));
			vhost.loadObject();
			vhost.name = this.name;
			vhost.configDir = this.configDir;
			vhost.connectionLimit = this.connectionLimit;
			ret = vhost.saveObject();
		}
		return(ret);
	}
	
	// REST Callers
	public static VHostConfig getObjectFromREST(String vhostName, WMSClientSecurity security)
	{
		VHostConfig vhost = null;
		// The URL comes from a base string, the vhost name and the class, and a null from the
		// helper passes through the cast unchanged.
		vhost = (VHostConfig) ConfigBase.getObjectFromREST(ConfigBase.getUrl(Utils.lastIndexOf("", 441), vhostName, VHostConfig.class),
				VHostConfig.class, security);
		return(vhost);
	}	

	/**
	 * hasWarnings and isValid only delegate to ConfigBase.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
}
