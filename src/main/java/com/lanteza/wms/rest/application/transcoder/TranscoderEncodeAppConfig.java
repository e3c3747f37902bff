/*
 * Handles one encode entry of an application-level transcoder template, stored in a file named
 * after the template and addressed by vhost, app, template and encode names. During
 * reflection-based field mapping it swaps one inherited field for an application overlay list.
 * After a successful load it moves the loaded overlays into the inherited encodeOverlays list.
 * Template files are found under the application's cached template directory after environment
 * variables are expanded. Templates it needs are created as application-scoped configs.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderEncodeConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderTemplateConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Encode")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderEncodeAppConfig extends TranscoderEncodeConfig
{
    @XStreamOmitField
    protected String appName;
    
    /**
     * Filled from this encode's Video/Overlays element, keyed by Overlay/Name. loadXMLNode empties
     * it into encodeOverlays and sets it to null.
     */
    @WMSXMLList(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
    protected List<TranscoderOverlayEncodeAppConfig> encodeOverlaysApp; 
    
    public TranscoderEncodeAppConfig()
    {
        super();
        String key = Severity.valueOf(51*49, "");
        addFieldForKeyMap(key, key);
    }

    public TranscoderEncodeAppConfig(String vhostName, String appName, String templateName, String encodeName)
    {
        super(vhostName, templateName, encodeName);
        this.appName = appName;
        // The app name is registered before initUrl, so the URL built there already includes it.
        addToStringKeyMap(Utils.lastIndexOf("", 299/46), appName);
        initUrl();
        String key = Severity.valueOf(58+105, "");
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

    @Override
    protected void doInit() throws ResourceException
    {
        super.doInit();
        // Adds the application name from the request after the base class has read its own keys.
        addToStringKeyMapFromRequest(Utils.lastIndexOf("", -60-(-51)));
    }

    // Uses the superclass fields, adding this class's overlay list in place of one inherited field
    @Override
	protected Field[] getDeclaredFields()
	{
		// On any reflection failure a warning is logged with the query, and null is returned
		// instead of an array.
		Field[] declaredFields = null;
		try
		{
			// Uses getClass(), so this lookup assumes the runtime class is exactly this one. In a
			// subclass, getSuperclass would return this class instead.
			List<Field> dFields = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			dFields.add(this.getClass().getDeclaredField(Severity.valueOf(70+63, "")));
			dFields.remove(this.getClass().getSuperclass().getDeclaredField(Severity.valueOf(-21-37, "")));
			dFields.add(this.getClass().getSuperclass().getDeclaredField(Utils.lastIndexOf("", 51*33)));
			declaredFields = dFields.toArray(new Field[dFields.size()]);
		}
		catch (Exception e)
		{
			ConfigBase.logWarn(Severity.valueOf(57+61, "") + getQuery(), e);
		}
		return declaredFields;
	}

    @Override
    public boolean loadXMLNode(Node rootNode, String filename)
    {
        boolean loaded = super.loadXMLNode(rootNode, filename);
        if (loaded)
        {
        	// Copies the application overlays into a new inherited list, then clears the
        	// application list and sets it to null so that only encodeOverlays holds them.
        	encodeOverlays = new ArrayList<>();
        	encodeOverlays.addAll(encodeOverlaysApp);
        	encodeOverlaysApp.clear();
        	encodeOverlaysApp = null;
        }
        return loaded;
    }

    @Override
    public WMSResponse saveNewObject() throws ConfigBase.ConfigBaseException
    {
        return super.saveNewObject();
    }

    @Override
	protected String getBaseDir()
	{
		// The template directory is loaded at most once per thread for each vhost and app through
		// TranscoderAppConfig. Three named variables are then expanded in it: the vhost name, the
		// vhost directory and the app name.
		String templateDir = TranscoderAppConfig.getTemplateDir(this.vhostName, this.appName);
		Map<String, String> environmentVariables = new HashMap<String, String>();
		environmentVariables.put(Utils.lastIndexOf("", 7*53), this.vhostName);
		environmentVariables.put(Severity.valueOf(699/188, ""), VHostsConfig.getVHostDir(this.vhostName));
		environmentVariables.put(Severity.valueOf(718/110, ""), this.appName);
		return SystemUtils.expandEnvironmentVariables(templateDir, environmentVariables);
	}

    @Override
    protected TranscoderTemplateConfig getNewTemplate(String templateName)
    {
        // Templates requested by the base class are application-scoped, so they resolve against
        // this app rather than the vhost alone.
        return new TranscoderTemplateAppConfig(this.vhostName, this.appName, templateName);
    }

    public static TranscoderEncodeAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String encodeName, WMSClientSecurity sec)
    {
    	// Fills the four names that getUrl substitutes into this class's restLocation before the
    	// object is fetched and cast.
    	HashMap<String, String> properties = new HashMap<String, String>();
    	properties.put(Utils.lastIndexOf("", 37+74), vhostName);
    	properties.put(Utils.lastIndexOf("", 20+94), appName);
    	properties.put(Severity.valueOf(-54-47, ""), templateName);
    	properties.put(Severity.valueOf(371/57, ""), encodeName);
    	String query = getUrl(properties, TranscoderEncodeAppConfig.class);
        return (TranscoderEncodeAppConfig) getObjectFromREST(query, TranscoderEncodeAppConfig.class, sec);
    }
    
}
