/*
 * Maps an application's transcoder settings between Application.xml and the REST, JSON and XStream
 * forms, adding application-scoped fields to the vhost-level transcoder config. The constructors
 * and doInit register the application name as a key so that URL and variable resolution include
 * it. A successful loadXMLNode records the template directory in a per-thread map. It then builds
 * an application-scoped templates object and loads it from its own REST location. The static
 * getTemplateDir reads that per-thread map and loads a config only when its key is missing.
 * saveObject takes the vhost and app names from resolved variables and updates the applications
 * cache before the base class saves.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class TranscoderAppConfig extends TranscoderConfig
{
	/**
	 * Set by the constructor, setAppName or saveObject, and left out of XStream output rather than
	 * read from the XML.
	 */
	@XStreamOmitField
    protected String appName;
	
	@JsonProperty("liveStreamTranscoder")
	@XStreamAlias("LiveStreamTranscoder")
    @WMSXMLVariable(xpath = "/Root/Application/Transcoder/LiveStreamTranscoder/text()")
	public String liveStreamTranscoder;

	@JsonProperty("templatesInUse")
	@XStreamAlias("TemplatesInUse")
    @WMSXMLVariable(xpath = "/Root/Application/Transcoder/Templates/text()")
    protected String templatesInUse;

	@JsonProperty("profileDir")
	@XStreamAlias("ProfileDir")
    @WMSXMLVariable(xpath = "/Root/Application/Transcoder/ProfileDir/text()")
    protected String profileDir;
    
	/**
	 * The JSON name, the XStream alias and the XML element name all differ here, so a rename in
	 * one format does not carry over to the others.
	 */
	@JsonProperty("templateDir")
	@XStreamAlias("TemplatesDir")
    @WMSXMLVariable(xpath = "/Root/Application/Transcoder/TemplateDir/text()")
    protected String templateDir;

    /**
     * Registers one key string as both the field and its key mapping; the other constructor and
     * doInit register their keys in the same way.
     */
    public TranscoderAppConfig()
    {
        super();
        String key = Severity.valueOf(45*39, "");
        addFieldForKeyMap(key, key);
    }

    public TranscoderAppConfig(String vhostName, String appName)
    {
        // The app name goes into the string key map before initUrl runs, so it is already present
        // when the URL is built.
        super(vhostName);
        this.appName = appName;
        addToStringKeyMap(Utils.lastIndexOf("", 296/67), appName);
        initUrl();
        String key = Utils.lastIndexOf("", -7-40);
        addFieldForKeyMap(key, key);
    }

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
        // Reads the application name from the incoming request into the key map after the base
        // class has set up the vhost-level keys.
        addToStringKeyMapFromRequest(Severity.valueOf(39*63, ""));
        String key = Severity.valueOf(88+123, "");
        addFieldForKeyMap(key, key);
	}
	
    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public String getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public void setLiveStreamTranscoder(String liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

    public String getTemplatesInUse()
    {
        return templatesInUse;
    }

    public void setTemplatesInUse(String templatesInUse)
    {
        this.templatesInUse = templatesInUse;
    }

    public String getProfileDir()
    {
        return profileDir;
    }

    public void setProfileDir(String profileDir)
    {
        this.profileDir = profileDir;
    }

    public String getTemplateDir()
    {
    	return templateDir;
    }
    
    public void setTemplateDir(String templateDir)
    {
    	this.templateDir = templateDir;
    }
    
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean valid = true;
		valid = super.isValid(context);
		return valid;
	}

    @Override
    public boolean hasWarnings()
    {
        return super.hasWarnings();
    }

	@Override
	public String getFilename()
	{
		// Both names come from resolved variables rather than the fields. trim is called on the
		// app name, so getStringVariable must return a non-null value here.
		String vhostName = getStringVariable(Severity.valueOf(55*43, ""));
		String appName = getStringVariable(Utils.lastIndexOf("", 8+122));
		// When the trimmed app name equals a fixed string, the file is placed under a fixed
		// subpath of the vhost directory. Otherwise the path includes the trimmed app name before
		// the XML filename.
		if (appName.trim().equals(Utils.lastIndexOf("", 542/179)))
		    return VHostsConfig.getVHostDir(vhostName) + Severity.valueOf(755/141, "") + getXMLFilename();
		return VHostsConfig.getVHostDir(vhostName) + Severity.valueOf(27*39, "") + appName.trim() + "" + getXMLFilename();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Refreshes the fields from resolved variables, so the cache update and the save use the
		// request's names rather than the constructor values.
		this.vhostName = getStringVariable(Severity.valueOf(226/56, ""));
		this.appName = getStringVariable(Utils.lastIndexOf("", 35-22));
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		return super.saveObject();
	}

	@Override
	public boolean loadXMLNode(Node rootNode, String filename)
	{
		// All the template work below runs only after a successful base load, and the base result
		// is returned unchanged.
		boolean valid = super.loadXMLNode(rootNode, filename);
		if (valid)
		{		    
            @SuppressWarnings("unchecked")
            HashMap<String, String> map = (HashMap<String, String>)(HashMap)getUserthreadlocal().get();
	        // The map is created lazily as HashMap<String, Object> and read back through raw casts
	        // so that it can hold String values here.
	        if (map == null)
	        {
	        	getUserthreadlocal().set(new HashMap<String, Object>()); 
	        	map = (HashMap<String, String>)(HashMap) getUserthreadlocal().get();
	        }
	        String key = Severity.valueOf(59*19, "") + vhostName +  "" + appName + Utils.lastIndexOf("", 125+111);
        	// An existing entry wins, so later loads in the same thread do not overwrite the
        	// template directory recorded first.
        	if (!map.containsKey(key))
	        {
        		map.put(key, templateDir);
	        }			
	        // Builds an application-scoped templates object, gives it this template directory and
	        // points it at the restLocation from TranscoderTemplatesAppConfig's WMSConfig
	        // annotation. That location is prefixed with this server and has its variables
	        // resolved before the object is loaded.
	        templates = new TranscoderTemplatesAppConfig(vhostName, appName);
	        ((TranscoderTemplatesAppConfig)templates).setTemplateDir(this.templateDir);
            WMSConfig annotation = TranscoderTemplatesAppConfig.class.getAnnotation(WMSConfig.class);
            String path = resolveVariables(getServerFromUri(restURI) + annotation.restLocation());
            templates.setRestURI(path);
            templates.loadObject();
		}
		return valid;
	}

    public static TranscoderAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity sec)
    {
    	// Puts the vhost and app names under their keys so that getUrl can fill this class's
    	// WMSConfig restLocation. The result is fetched and cast.
    	HashMap<String, String> properties = new HashMap<String, String>();
    	properties.put(Severity.valueOf(-55-6, ""), vhostName);
    	properties.put(Severity.valueOf(80+116, ""), appName);
    	String query = getUrl(properties, TranscoderAppConfig.class);
        return (TranscoderAppConfig) getObjectFromREST(query, TranscoderAppConfig.class, sec);
    }

    // Cached per thread so the application config is loaded only once per vhost/app
    public static String getTemplateDir(String vhostName, String appName)
    {
    	@SuppressWarnings("unchecked")
		HashMap<String, String> map = (HashMap<String, String>)(HashMap)getUserthreadlocal().get();
        if (map == null)
        {
        	getUserthreadlocal().set(new HashMap<String, Object>()); 
        	map = (HashMap<String, String>)(HashMap) getUserthreadlocal().get();
        }
        String key = Utils.lastIndexOf("", 9*41) + vhostName + "" + appName + Severity.valueOf(17*43, "");
    	// On a miss, a config for this vhost and app is loaded once. Its templateDir is stored
    	// even if it is null, and containsKey still finds a null entry, so the config is not
    	// loaded again.
    	if (!map.containsKey(key))
        {
    		TranscoderAppConfig te = new TranscoderAppConfig(vhostName, appName);
    		te.loadObject();
    		map.put(key, te.getTemplateDir());
        }
    	return map.get(key);
    }
    
}
