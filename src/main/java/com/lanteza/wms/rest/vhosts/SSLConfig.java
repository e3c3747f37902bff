/*
 * Holds the SSL settings of one host port of one virtual host, served as a REST resource whose
 * path carries the server, vhost and port name, and stored in the vhost's XML file. Each SSL field
 * is bound to a JSON property name and, except sslEnable, to an XPath whose HostPort element is
 * picked by the {portname} placeholder. Either the constructor taking a vhost and port name or
 * doInit for a request fills the base class's string key map. getFilename reads a variable back
 * from that map to locate the vhost directory, and load and save hand the XML work to ConfigBase.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

/**
 * JsonMethod.NONE turns off Jackson auto-detection, so only fields marked with JsonProperty take
 * part in JSON; vhost and name have none, and XStreamOmitField also keeps them out of XStream
 * output.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SSLConfig")
@WMSConfig(
		restLocation = "/v1/{server}/vhosts/{vhost}/hostports/{portname}/sslconfig",
		xmlFilename = "VHost.xml"
		)
public class SSLConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhost = null;
	
	@XStreamOmitField
	public String name = null;

	/**
	 * sslEnable carries no WMSXMLVariable annotation, unlike the string and list fields below, and
	 * starts as false.
	 */
	@JsonProperty("sslEnable")
	@XStreamAlias("SSLEnable")
	protected boolean sslEnable = false;
	
	@JsonProperty("sslKeyStorePath")
    @XStreamAlias("SSLKeyStorePath")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath;
	
	@JsonProperty("sslKeyStorePassword")
    @XStreamAlias("SSLKeyStorePassword")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword;
	
	@JsonProperty("sslKeyStoreType")
    @XStreamAlias("SSLKeyStoreType")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType;
	
	@JsonProperty("sslProtocol")
    @XStreamAlias("SSLProtocol")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol;
	
	@JsonProperty("sslAlgorithm")
    @XStreamAlias("SSLAlgorithm")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm;
	
	/**
	 * This list is read and written through getSsl and setSsl, not through accessors named after
	 * the field.
	 */
	@JsonProperty("sslCipherSuites")
    @XStreamAlias("SSLCipherSuites")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/CipherSuites/text()")
	protected List<String> sslCipherSuites;
	
	@JsonProperty("sslProtocols")
    @XStreamAlias("SSLProtocols")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Protocols/text()")
	protected List<String> sslProtocols;

	public SSLConfig()
	{
		super();
	}

	/**
	 * Builds an instance without a request: both names go into the string key map under keys from
	 * Severity.valueOf, and initUrl is called last, once both entries are in the map.
	 */
	public SSLConfig(String vhost, String portname)
	{
		this.vhost = vhost;
		this.name = portname;
		this.addToStringKeyMap(Severity.valueOf(57, ""), portname);
		this.addToStringKeyMap(Severity.valueOf(763/182, ""), vhost);
		this.initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		// For a request the same key map is filled from the request instead of from constructor
		// arguments, after super.doInit has run.
		this.addToStringKeyMapFromRequest(Utils.lastIndexOf("", 5));
		this.addToStringKeyMapFromRequest(Severity.valueOf(6, ""));
	}
		
	public boolean isSslEnable()
	{
		return sslEnable;
	}

	public void setSslEnable(boolean sslEnable)
	{
		this.sslEnable = sslEnable;
	}

	public String getSslKeyStorePath()
	{
		return sslKeyStorePath;
	}

	public void setSslKeyStorePath(String sslKeyStorePath)
	{
		this.sslKeyStorePath = sslKeyStorePath;
	}

	public String getSslKeyStorePassword()
	{
		return sslKeyStorePassword;
	}

	public void setSslKeyStorePassword(String sslKeyStorePassword)
	{
		this.sslKeyStorePassword = sslKeyStorePassword;
	}

	public String getSslKeyStoreType()
	{
		return sslKeyStoreType;
	}

	public void setSslKeyStoreType(String sslKeyStoreType)
	{
		this.sslKeyStoreType = sslKeyStoreType;
	}

	public String getSslProtocol()
	{
		return sslProtocol;
	}

	public void setSslProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}

	public String getSslAlgorithm()
	{
		return sslAlgorithm;
	}

	public void setSslAlgorithm(String sslAlgorithm)
	{
		this.sslAlgorithm = sslAlgorithm;
	}

	public List<String> getSsl()
	{
		return sslCipherSuites;
	}

	public void setSsl(List<String> sslCipherSuites)
	{
		this.sslCipherSuites = sslCipherSuites;
	}

	public List<String> getSslProtocols()
	{
		return sslProtocols;
	}

	public void setSslProtocols(List<String> sslProtocols)
	{
		this.sslProtocols = sslProtocols;
	}
	
	public String getFilename()
	{
		// The path is the vhost directory from VHostsConfig.getVHostDir for a stored string
		// variable, then a joining string from Utils.lastIndexOf, then getXMLFilename.
		String vhostDir = VHostsConfig.getVHostDir(this.getStringVariable(Severity.valueOf(21, "")));
		String ret = vhostDir + Utils.lastIndexOf("", 783) + this.getXMLFilename();
		return ret;
	}
	
	@Override
	public boolean loadObject()
	{
		// load the XML
		boolean ret = super.loadObject();
		
		// restURI is cleared after every load, whether or not the base load succeeded.
		this.restURI = null;
		
		return(ret);
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// save to XML
		WMSResponse ret = super.saveObject();
		// The base class's response is returned as is, and any ConfigBaseException from the base
		// save passes straight to the caller.
		if (ret.isSuccess())
		{
		}
		return(ret);
	}
}
