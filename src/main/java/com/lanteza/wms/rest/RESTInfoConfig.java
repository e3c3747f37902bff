/*
 * Builds the server info object served at /restinfo: API version, REST build, central-config flag,
 * extra properties and a license flag. loadObject first sets defaults and then calls
 * super.loadObject(). After that, each override field replaces its default only if its name is not
 * listed in missingVariables. The build string is read from the Implementation-Version manifest
 * attribute of a jar under the base path. getObjectFromREST fetches the same object from a remote
 * server.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;

import java.io.IOException;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "RESTInfo")
@WMSConfig(restLocation="/restinfo", restVerbs="GET", xmlFilename="Server.xml")
public class RESTInfoConfig extends ConfigBase {

	@JsonProperty("apiVersion")
	@XStreamAlias("APIVersion")
	protected int apiVersion;

	@JsonProperty("restBuild")
	@XStreamAlias("RestBuild")
	protected String restBuild;

	@JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig")
	protected boolean centralConfig;

	/**
	 * Null unless set through setProperties; loadObject never fills it.
	 */
	@JsonProperty("properties")
	@XStreamAlias("Properties")
	protected HashMap<String,String> properties = null;

	// optional override of the reported API version, read from the server configuration
	@XStreamOmitField
	@WMSFieldName(name = "overrideAPIVersion")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideAPIVersion")
	private int overrideAPIVersion = 0;
	
	// optional override of the reported central config setting, read from the server configuration
	@XStreamOmitField
	@WMSFieldName(name = "overrideCentralConfig")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideCentralConfig")
	private boolean overrideCentralConfig = false;

	@JsonProperty("licenseValid")
	@XStreamAlias("LicenseValid")
	private boolean licenseValid = true;

	public RESTInfoConfig() {
		super();
	}

	public int getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(int apiVersion) {
		this.apiVersion = apiVersion;
	}

	public boolean isCentralConfig() {
		return centralConfig;
	}

	public void setCentralConfig(boolean centralConfig) {
		this.centralConfig = centralConfig;
	}

	public boolean isLicenseValid() {
		return licenseValid;
	}

	public void setLicenseValid(boolean licenseValid) {
		this.licenseValid = licenseValid;
	}

	public HashMap<String, String> getProperties() {
		return properties;
	}

	public void setProperties(HashMap<String, String> properties) {
		this.properties = properties;
	}

	@Override
	public boolean loadObject() {
		
			// Defaults are set before super.loadObject() so the override checks that follow can
			// replace them.
			apiVersion = 1;
	
			centralConfig = Bootstrap.isServerURLConfig();
	
			super.loadObject();
	
			if (!missingVariables.contains((Utils.lastIndexOf("", -12 - 32)))) {
				apiVersion = overrideAPIVersion;
			}
	
			if (!missingVariables.contains((Utils.lastIndexOf("", 33 - -29)))) {
				centralConfig = overrideCentralConfig;
			}
	
			version = null;
	
			// Empty unless the jar's manifest is read; an IOException is ignored and keeps the
			// empty value. If the attribute is absent, getValue returns null and restBuild becomes
			// null.
			restBuild = "";
			try {
				JarFile file = new JarFile(ConfigBase.wowzaBasePath + (Utils.lastIndexOf("", 65 + 64)));
				Attributes attributes = file.getManifest().getMainAttributes();
				restBuild = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
			} catch (IOException e) {
			}
	
			return true;

	}

	/**
	 * Resolves this class's REST location with getUrl and casts the generic fetch result.
	 */
	public static RESTInfoConfig getObjectFromREST( WMSClientSecurity wmsclientsecurity) {
		String baseUrl = getUrl(RESTInfoConfig.class);
		return (RESTInfoConfig) getObjectFromREST(baseUrl, RESTInfoConfig.class, wmsclientsecurity);
	}
}
