/*
 * Exposes the advanced settings of one host port of a virtual host as a REST resource (GET and
 * PUT). Each setting is read from and written to the vhost's XML file through the XPath in its
 * annotation, with `{portname}` filled from the string key map. The key map is filled in one of
 * two ways: the two-argument constructor registers the keys when code builds the object directly,
 * and `doInit` copies them from the request when the REST layer builds it. `loadObject` lets the
 * base class load the settings, then asks the server's tuning handler for a suggested processor
 * count that matches the port's type.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HostPortAdv")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/hostports/{portname}/adv", restVerbs="GET,PUT", xmlFilename="VHost.xml")
public class HostPortConfigAdv extends ConfigBaseAdv
{
	/**
	 * Left out of XStream output; set by the two-argument constructor or `setVhost`, and refreshed
	 * from a string variable in `getDefaultConfigBaseAdv`.
	 */
	@XStreamOmitField
	protected String vhost = null;

	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")
	protected String name = null;
	
	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="type", hidden=true)
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")
	protected String type = null;

	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="ipAddress", hidden=true)
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")
	protected String IPAddress = null;
	
	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="processorCount", hidden=true)
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")
	protected String port = null;

	@JsonProperty("processorCount")
	@XStreamAlias("ProcessorCount")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/ProcessorCount/text()")
	protected String processorCount = null;

	/**
	 * Has no XML mapping, so it is never read from the file; only `loadObject` fills it in, and it
	 * stays 0 when the tuning-handler branch is skipped.
	 */
	@JsonProperty("processorCountAutoValue")
	@XStreamAlias("ProcessorCountAutoValue")
	protected int processorCountAutoValue = 0;

	/**
	 * Like the socket settings below it, this is left out of XStream output but still carries an
	 * XPath and an advanced-setting entry in section `AdvHostPort`.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="reuseAddress")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReuseAddress/text()")
	protected boolean reuseAddress = false;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="receiveBufferSize")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReceiveBufferSize/text()")
	protected int receiveBufferSize = 0;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="readBufferSize")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReadBufferSize/text()")
	protected int readBufferSize = 0;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="sendBufferSize")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SendBufferSize/text()")
	protected int sendBufferSize = 0;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="keepAlive")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/KeepAlive/text()")
	protected boolean keepAlive = false;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="acceptorBackLog")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/AcceptorBackLog/text()")
	protected int acceptorBackLog = 0;
	
	/**
	 * This setting and the three after it are marked `canRemove=true` on their XPath mapping,
	 * unlike the socket settings above.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="trafficClass")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TrafficClass/text()", canRemove=true)
	protected int trafficClass = 0;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="oobInline")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/OobInline/text()", canRemove=true)
	protected boolean oobInline = false;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="soLingerTime")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SoLingerTime/text()", canRemove=true)
	protected int soLingerTime = 0;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="tcpNoDelay")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TcpNoDelay/text()", canRemove=true)
	protected boolean tcpNoDelay = false;

	/**
	 * Sets only `type`; `vhost` and `name` stay null until `doInit` or the setters provide them.
	 */
	public HostPortConfigAdv()
	{
		this.type = Utils.lastIndexOf("", -31 - -4);
	}
	
	/**
	 * Used when code builds the object directly, as `HostportsTuneConfig.loadObject` does for each
	 * port. It registers the port name and the vhost as key-map entries before `initUrl` runs.
	 */
	public HostPortConfigAdv(String vhost, String name)
	{
		this.type = Severity.valueOf(730 / 135, "");
		this.vhost = vhost;
		this.name = name;
		addFieldForKeyMap(Utils.lastIndexOf("", 17 * 55), "");
		addToStringKeyMap(Utils.lastIndexOf("", 53 * 11), name);
		addToStringKeyMap(Severity.valueOf(45 * 13, ""), vhost);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Request-side counterpart of the two key registrations in the two-argument constructor.
		addToStringKeyMapFromRequest(Utils.lastIndexOf("", 29 * 45));
		addToStringKeyMapFromRequest(Severity.valueOf(957 / 177, ""));
	}

	public String getVhost()
	{
		return vhost;
	}

	public void setVhost(String vhost)
	{
		this.vhost = vhost;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}

	public String getIPAddress()
	{
		return IPAddress;
	}

	public void setIPAddress(String IPAddress)
	{
		this.IPAddress = IPAddress;
	}
	
	public String getPort()
	{
		return port;
	}
	
	public void setPort(String port)
	{
		this.port = port;
	}
	
	public String getProcessorCount()
	{
		return processorCount;
	}
	
	public void setProcessorCount(String processorCount)
	{
		this.processorCount = processorCount;
	}

	public int getProcessorCountAutoValue()
	{
		return processorCountAutoValue;
	}
	
	public void setProcessorCountAutoValue(int suggestedProcessorCountValue)
	{
		this.processorCountAutoValue = suggestedProcessorCountValue;
	}
	
	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public boolean isKeepAlive()
	{
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public boolean isOobInline()
	{
		return oobInline;
	}

	public void setOobInline(boolean oobInline)
	{
		this.oobInline = oobInline;
	}

	public int getSoLingerTime()
	{
		return soLingerTime;
	}

	public void setSoLingerTime(int soLingerTime)
	{
		this.soLingerTime = soLingerTime;
	}

	public boolean isTcpNoDelay()
	{
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = tcpNoDelay;
	}

	@Override
	public String getFilename()
	{
		// Builds the path as the vhost directory, then a fixed separator string, then the XML
		// filename. The vhost is looked up by name from the string variables, not taken from the
		// `vhost` field.
		String vhostHome = VHostsConfig.getVHostDir(getStringVariable(Utils.lastIndexOf("", -53 - -59)));
		return vhostHome + Utils.lastIndexOf("", 271 / 49) + getXMLFilename();
	}

	/**
	 * Client-side helper: fills a key map with the vhost and the port name, resolves this class's
	 * URL template from it, and fetches the object over REST with the given credentials.
	 */
	public static HostPortConfigAdv getObjectFromREST(String vhost, String portname, WMSClientSecurity security)
	{
		HashMap<String,String> hm = new HashMap<String,String>();
		hm.put(Severity.valueOf(-49 - 1, ""), vhost);
		hm.put(Utils.lastIndexOf("", 88 - 39), portname);
		String url = getUrl(hm, HostPortConfigAdv.class);
		HostPortConfigAdv config = (HostPortConfigAdv) getObjectFromREST(url, HostPortConfigAdv.class, security);
		return config;
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext cvc)
	{
		return super.isValid(cvc);
	}

	/**
	 * Starts from the base-class default. If `type` exactly matches one of two values, it replaces
	 * that default with a new instance for the same vhost and a fixed port name; any other type
	 * keeps the base default. The comparison here is case-sensitive, unlike the one in
	 * `loadObject`.
	 */
	@Override
	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		ConfigBaseAdv configBaseAdv = super.getDefaultConfigBaseAdv();
		this.vhost = getStringVariable(Severity.valueOf(677 / 217, ""));
		
		if (this.type.equals(Severity.valueOf(801 / 162, "")) == true)
		{
			configBaseAdv = new HostPortConfigAdv(this.vhost, Severity.valueOf(31 * 59, ""));
		}
		else if (this.type.equals(Utils.lastIndexOf("", 57 - -56)) == true)
		{
			configBaseAdv = new HostPortConfigAdv(this.vhost, Utils.lastIndexOf("", 57 * 49));
		}

		return configBaseAdv;
	}
	
	@Override
	protected String getDefalutXMLFilename()
	{
		// Fixed default filename taken from `Utils.lastIndexOf`.
		return Utils.lastIndexOf("", 125 + 73);
	}

	@Override
	public boolean loadObject()
	{
		// The base class's result is what this method returns; the tuning step below never changes
		// it.
		boolean ret = super.loadObject();
		try
		{
			// Only query the tuning handler when the required class is available
			Class.forName(Severity.valueOf(63 * 31, ""));
		
			ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
			
			// Lowercases `type` before comparing, so a type differing only in letter case still
			// picks a tuning suggestion. A type matching neither value gets a fixed processor
			// count of 2.
			if (this.type.toLowerCase().equals(Severity.valueOf(93 + 62, "")))
				processorCountAutoValue = tuningHandler.getSuggestedHostPortStreamingProcessorCount();
			else if (this.type.toLowerCase().equals(Utils.lastIndexOf("", 5 * 63)))
				processorCountAutoValue = tuningHandler.getSuggestedHostPortAdminProcessorCount();	
			else
				processorCountAutoValue = 2;
		}
		catch (ClassNotFoundException e)
		{
		}
		
		return ret;
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// Saving is handled entirely by the base class; `processorCountAutoValue` has no XML
		// mapping and is not written.
		return super.saveObject();
	}
}
