/*
 * Holds one application's DVR settings and moves them between the server's Application.xml, a REST
 * endpoint and JSON/XML bodies. Most fields are tied to the file in one of two ways:
 * WMSXMLProperty names a property under a root path and gives its default, and WMSXMLVariable
 * gives the XPath of an element's text. licenseType and inUse have no XML mapping and are filled
 * from the thread's ServerStatusConfig in loadXMLNode. saveObject refreshes vhost and appName from
 * stored variables and updates the shared application info cache before the base class saves.
 * getObjectFromREST fetches an instance over REST from the client side.
 */
package com.lanteza.wms.rest.application.dvr;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DVR")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/dvr", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class DVRConfig extends ApplicationConfigBase {
	// DVR settings
    @JsonProperty("licenseType")
    @XStreamAlias("LicenseType")
	protected String licenseType;
    /**
     * Like licenseType, this field carries no XML annotation; loadXMLNode copies it from
     * ServerStatusConfig.isDvrInUse.
     */
    @JsonProperty("inUse")
    @XStreamAlias("InUse")
	protected boolean inUse;

    /**
     * Read from the DVREnable property under the application's Manager section rather than the DVR
     * section, and false when the property is absent.
     */
    @JsonProperty("dvrEnable")
    @XStreamAlias("DVREnable")
    @WMSXMLProperty(root="/Root/Application/Manager",name="DVREnable",defaultValue="false")
	protected boolean dvrEnable;
    
    /**
     * Kept as the raw text of the Recorders element; nothing here splits or checks it.
     */
    @JsonProperty("recorders")
    @XStreamAlias("Recorders")
    @WMSXMLVariable(xpath="/Root/Application/DVR/Recorders/text()")
    protected String recorders;

    
    @JsonProperty("store")
    @XStreamAlias("Store")
    @WMSXMLVariable(xpath="/Root/Application/DVR/Store/text()")
    protected String store;
    @JsonProperty("windowDuration")
    @XStreamAlias("WindowDuration")
    @WMSXMLVariable(xpath="/Root/Application/DVR/WindowDuration/text()")
    protected int windowDuration;

    
    @JsonProperty("storageDir")
    @XStreamAlias("StorageDir")
    @WMSXMLVariable(xpath="/Root/Application/DVR/StorageDir/text()")
    protected String storageDir;
    @JsonProperty("archiveStrategy")
    @XStreamAlias("ArchiveStrategy")
    @WMSXMLVariable(xpath="/Root/Application/DVR/ArchiveStrategy/text()")
    protected String archiveStrategy;
    
    /**
     * Also lives under Manager, not DVR, with a default of false.
     */
    @JsonProperty("dvrOnlyStreaming")
    @XStreamAlias("DVROnlyStreaming")
    @WMSXMLProperty(root="/Root/Application/Manager",name="DVROnlyStreaming",defaultValue="false")
	protected boolean dvrOnlyStreaming;
    
    /**
     * Its default is true, unlike the other boolean properties in this class, which default to
     * false.
     */
    @JsonProperty("startRecordingOnStartup")
    @XStreamAlias("StartRecordingOnStartup")
    @WMSXMLProperty(root="/Root/Application/DVR",name="startRecordingOnStartup",defaultValue="true")
    protected boolean startRecordingOnStartup;
    
    /**
     * DVRConfigAdv.loadObject removes an advanced setting with this name, as it does for
     * startRecordingOnStartup and dvrMediaCacheEnabled, so the advanced list does not repeat these
     * three.
     */
    @JsonProperty("dvrEncryptionSharedSecret")
    @XStreamAlias("DVREncryptionSharedSecret")
    @WMSXMLProperty(root="/Root/Application/DVR",name="dvrEncryptionSharedSecret",defaultValue="")
    protected String dvrEncryptionSharedSecret;

    @JsonProperty("dvrMediaCacheEnabled")
    @XStreamAlias("DVRMediaCacheEnabled")
    @WMSXMLProperty(root="/Root/Application/DVR",name="dvrMediaCacheEnabled",defaultValue="false")
    protected boolean dvrMediaCacheEnabled;

    @JsonProperty("httpRandomizeMediaName")
    @XStreamAlias("HTTPRandomizeMediaName")
    @WMSXMLProperty(root="/Root/Application/DVR",name="httpRandomizeMediaName",defaultValue="false")
    protected boolean httpRandomizeMediaName;

	/**
	 * Jackson needs a no-argument constructor to create instances while reading JSON.
	 */
	public DVRConfig()
	{
	}
	
	/**
	 * Binds the object to a virtual host and application through the base constructor.
	 */
	public DVRConfig(String vhost,String appName)
	{
		super(vhost,appName);
	}
	
	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}
	
	public boolean isInUse() {
		return inUse;
	}

	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}

    public boolean isDvrEnable() {
        return dvrEnable;
    }

    public void setDvrEnable(boolean dvrEnable) {
        this.dvrEnable = dvrEnable;
    }

    public String getRecorders() {
        return recorders;
    }

    public void setRecorders(String recorders) {
        this.recorders = recorders;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public int getWindowDuration() {
        return windowDuration;
    }

    public void setWindowDuration(int windowDuration) {
        this.windowDuration = windowDuration;
    }

    public String getStorageDir() {
        return storageDir;
    }

    public void setStorageDir(String storageDir) {
        this.storageDir = storageDir;
    }

    public String getArchiveStrategy() {
        return archiveStrategy;
    }

    public void setArchiveStrategy(String archiveStrategy) {
        this.archiveStrategy = archiveStrategy;
    }

	public boolean isDvrOnlyStreaming() {
		return dvrOnlyStreaming;
	}

	public void setDvrOnlyStreaming(boolean dvrOnlyStreaming) {
		this.dvrOnlyStreaming = dvrOnlyStreaming;
	}

	public boolean isStartRecordingOnStartup() {
		return startRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean startRecordingOnStartup) {
		this.startRecordingOnStartup = startRecordingOnStartup;
	}

	public String getDvrEncryptionSharedSecret() {
		return dvrEncryptionSharedSecret;
	}

	public void setDvrEncryptionSharedSecret(String dvrEncryptionSharedSecret) {
		this.dvrEncryptionSharedSecret = dvrEncryptionSharedSecret;
	}

	public boolean isDvrMediaCacheEnabled() {
		return dvrMediaCacheEnabled;
	}

	public void setDvrMediaCacheEnabled(boolean dvrMediaCacheEnabled) {
		this.dvrMediaCacheEnabled = dvrMediaCacheEnabled;
	}

	public boolean isHttpRandomizeMediaName() {
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName) {
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}

	/**
	 * No DVR-specific checks are added; the result is the base class's.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		boolean valid = super.isValid(context);
		
		return valid;
	}

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		
		// vhost and appName are re-read from stored variables under keys returned by
		// Utils.lastIndexOf and Severity.valueOf, overwriting any values set by the constructor,
		// so the cache update and the save below both use the stored values.
		this.vhost = this.getStringVariable(Utils.lastIndexOf("", 33*59));
		this.appName = this.getStringVariable(Severity.valueOf(453/75, ""));
		
		// The cache is updated before super.saveObject runs; if the save throws
		// ConfigBaseException, the cache already holds this object.
		ApplicationsConfig.updateAppplicationInfoCache(this.vhost,this.appName,this);
		return super.saveObject();
	}

	@Override
	public boolean loadXMLNode(Node file, String xpathExpr) {
		try
		{
			// The class lookup acts as a guard: if Class.forName throws ClassNotFoundException,
			// the empty catch below leaves licenseType and inUse as they were and loading still
			// continues.
			@SuppressWarnings("unused")
			Class<?> c = Class.forName(Severity.valueOf(104-15, ""));
			ServerStatusConfig ssc = ServerStatusConfig.getThreadLocalObject();
			// When DVR is licensed, the server's license type is copied; otherwise licenseType
			// gets a fixed string returned by Utils.lastIndexOf.
			if(ssc.isDvrLicensed())
				licenseType = ssc.getLicenseType();
			else
				licenseType = Utils.lastIndexOf("", 49*43);
			
			inUse = ssc.isDvrInUse();
		}
		catch(ClassNotFoundException e) {}
		
		// The XML mapping runs after the license fields are set, and its result is returned
		// whatever the class lookup did.
		return super.loadXMLNode(file, xpathExpr);
	}	
	
	public static DVRConfig getObjectFromREST(String vhost,String appName,WMSClientSecurity wmsSecurity)
	{
		// vhost and appName are stored under keys returned by Severity.valueOf and
		// Utils.lastIndexOf, and getUrl turns them and this class into the request address. The
		// cast depends on the base method returning an instance of the class it is given.
		HashMap<String, String> storedVariables = new HashMap<String, String>();
		storedVariables.put(Severity.valueOf(-1 - -17, ""),vhost);
		storedVariables.put(Utils.lastIndexOf("", 30-20),appName);
		return (DVRConfig)getObjectFromREST(getUrl(storedVariables,DVRConfig.class),DVRConfig.class,wmsSecurity);
	}

}
