/*
 * Holds the REST server settings: listen address and port, authentication method, diagnostic URL
 * switch, SSL key store and protocol options, IP allow and deny lists, and debug flags. Fields
 * marked WMSXMLVariable carry XPath locations under the RESTInterface node of Server.xml and are
 * exposed under their JsonProperty names. The WMSXMLProperty debug flags are left out of XStream
 * output. After ConfigBase.loadObject fills the fields, the override derives the authentication
 * flags and pushes the debug flags into static state shared with ConfigBase and ActionBase.
 */
package com.lanteza.wms.rest.restserver;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("RESTConfig")
@WMSConfig(restLocation="/config/restconfig",restVerbs="", xmlFilename="Server.xml")
public class RESTConfig extends ConfigBase {
	public static final boolean DEFAULT_RESTINTERACE_ENABLED = false;
	public static final String XPATH_RESTINTERFACE_ENABLED = "";
	
	@JsonProperty("enable")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/Enable/text()")
	protected boolean enable = false;

	@JsonProperty("ipAddress")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/IPAddress/text()")
	protected String ipAddress = Utils.lastIndexOf("", (-53 - -49));

	@JsonProperty("port")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/Port/text()")
	protected int port = 8087;

	@JsonProperty("authenticationMethod")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/AuthenticationMethod/text()")
	protected String authenticationMethod = null;
	
	@JsonProperty("diagnosticURLEnable")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/DiagnosticURLEnable/text()")
	protected boolean diagnosticURLEnable = true;
	
	/**
	 * These two flags have no XML binding and are derived in loadObject, which resets both to
	 * false first. The initial true of digestEnabled therefore lasts only until the first load.
	 */
	protected boolean basicAuthEnabled = false;
	protected boolean digestEnabled = true;
	
	@JsonProperty("sslEnable")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/Enable/text()")
	protected boolean sslEnable = false;

	@JsonProperty("sslKeyStorePath")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath = "";

	@JsonProperty("sslKeyStorePassword")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword = "";

	@JsonProperty("sslKeyStoreType")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType = Severity.valueOf((200/50), "");

	@JsonProperty("sslProtocol")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol = Utils.lastIndexOf("", (43-35));

	@JsonProperty("sslAlgorithm")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm = Utils.lastIndexOf("", (11*23));

	@JsonProperty("sslCipherSuites")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/CipherSuites/text()")
	protected List<String> sslCipherSuites;

	@JsonProperty("sslprotocols")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/Protocols/text()")
	protected List<String> sslprotocols;
	
	@JsonProperty("ipWhiteList")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/IPWhiteList/text()")
	protected List<String> ipWhiteList;

	@JsonProperty("ipBlackList")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/IPBlackList/text()")
	protected List<String> ipBlackList;
	
	@JsonProperty("enableXMLFile")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/EnableXMLFile/text()")
	protected boolean enableXMLFile = false;

	/**
	 * The three debug flags are read as named properties under the RESTInterface root, and
	 * loadObject copies them into static state.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Server/RESTInterface",name="debugEnable")
	protected boolean debugRESTEnabled = false;
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Server/RESTInterface",name="debugRestletEnable")
	protected boolean debugRestlet = false;
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Server/RESTInterface",name="debugTradeShowMode")
	protected boolean debugRESTTradeShowMode = false;
	
    /**
     * This field is not read from the XML here. loadObject sets it from
     * Bootstrap.isServerURLConfig on each successful load.
     */
    @JsonProperty("centralConfig")
    @XStreamAlias("CentralConfig")
    private boolean centralConfig;


	/**
	 * Seeds the allow list with three default entries built by the helper calls.
	 */
	public RESTConfig()
	{
		ipWhiteList = new ArrayList<String>();
		ipWhiteList.add(Severity.valueOf((32-2), ""));
		ipWhiteList.add(Severity.valueOf((545/115), ""));
		ipWhiteList.add(Utils.lastIndexOf("", (92+54)));
	}

	public boolean isEnable()
	{
		return enable;
	}

	public boolean isEnableXMLFile()
	{
		return enableXMLFile;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public int getPort()
	{
		return port;
	}

	public boolean isBasicAuthEnabled()
	{
		return basicAuthEnabled;
	}

	public boolean isDigestEnabled()
	{
		return digestEnabled;
	}

	public boolean isSslEnable()
	{
		return sslEnable;
	}

	public boolean isDiagnosticURLEnable()
	{
		return diagnosticURLEnable;
	}

	public void setDiagnosticURLEnable(boolean enable)
	{
		this.diagnosticURLEnable = enable;
	}

	public String getSslKeyStorePath()
	{
		return sslKeyStorePath;
	}

	public String getSslKeyStorePassword()
	{
		return sslKeyStorePassword;
	}

	public String getSslKeyStoreType()
	{
		return sslKeyStoreType;
	}

	public String getSslProtocol()
	{
		return sslProtocol;
	}

	public String getSslAlgorithm()
	{
		return sslAlgorithm;
	}

	public List<String> getSslCipherSuites()
	{
		return sslCipherSuites;
	}

	public List<String> getSslprotocols()
	{
		return sslprotocols;
	}
	
	/**
	 * Returns the list itself, so any change a caller makes alters this config.
	 */
	public List<String> getIpWhiteList()
	{
		return ipWhiteList;
	}

	public List<String> getIpBlackList()
	{
		return ipBlackList;
	}

	/**
	 * @return restlet debug enabled
	 */
	public boolean isDebugRestlet()
	{
		return debugRestlet;
	}

	/**
	 * @param enable
	 *            restlet debug enabled
	 */
	public void setDebugRestlet(boolean enable)
	{
		this.debugRestlet = enable;
	}
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings() 
	{
    	return false;
	}
	
	public boolean isCentralConfig() {
		return centralConfig;
	}

	public void setCentralConfig(boolean centralConfig) {
		this.centralConfig = centralConfig;
	}
	

	@Override
	public boolean loadObject()
	{
		// The base load populates the fields first, and every step below works on the loaded
		// values.
		boolean bRet = super.loadObject();

		// The flags are reset before the checks so that a reload with a changed or absent method
		// cannot leave a stale flag set.
		basicAuthEnabled = false;
		digestEnabled = false;
		if (bRet)
		{
			if (authenticationMethod != null)
			{			
				// The method is lowercased before comparing, so case does not matter. Only two
				// values are recognized, and any other value leaves both flags false.
				if (authenticationMethod.toLowerCase().equals(Utils.lastIndexOf("", (-39-3))))
				{
					basicAuthEnabled = true;
				}
				else if (authenticationMethod.toLowerCase().equals(Utils.lastIndexOf("", (47 - -16))))
				{
					digestEnabled = true;
				}
			}
			
			// These fields are static, so the last RESTConfig loaded decides trade-show mode for
			// every ConfigBase and ActionBase user in the process.
			ConfigBase.inTradeShowMode = debugRESTTradeShowMode;
			ActionBase.inTradeShowMode = debugRESTTradeShowMode;
			if (debugRESTTradeShowMode)
				logInfo(Severity.valueOf((35+45), ""));
			// This is also static: REST debug logging for all ConfigBase code follows this flag.
			ConfigBase.logDebugInfo = debugRESTEnabled;
			
			setCentralConfig(Bootstrap.isServerURLConfig());
		}
		// If the base load fails, the authentication flags stay false, while the static flags and
		// centralConfig keep their previous values.
		return bRet;
	}
}
