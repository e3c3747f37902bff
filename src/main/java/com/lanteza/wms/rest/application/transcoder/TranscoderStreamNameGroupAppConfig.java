/*
 * Exposes one stream name group of an application-level transcoder template as a REST resource
 * that supports GET, POST, PUT and DELETE. It extends the vhost-level group config with an app
 * name, which is kept in the string key map so URLs and directories resolve per application.
 * Existence is checked in two stages: the template file must be present on disk, and the loaded
 * template must list a group with this group's name. getNewTemplate makes every template lookup
 * here use the application-level template, built from the current vhost name, app name and the
 * given template name.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderStreamNameGroupConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamNameGroup")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups/{groupName}", restVerbs="GET,POST,PUT,DELETE", xmlFilename="{templateName}.xml")
public class TranscoderStreamNameGroupAppConfig extends TranscoderStreamNameGroupConfig
{
    /**
     * Left out of the XStream output; set from the constructor or taken from the request.
     */
    @XStreamOmitField
    protected String appName;

    public TranscoderStreamNameGroupAppConfig()
    {
        super();
    }

    public TranscoderStreamNameGroupAppConfig(String vhostName, String appName, String templateName, String groupName)
    {
        super(vhostName,templateName,groupName);
        this.appName=appName;

        // The key is stored before initUrl so the app name is available when the URL is built.
        addToStringKeyMap(Utils.lastIndexOf("", -29 - -25), appName);
        initUrl();
    }


    @Override
    protected void doInit() throws ResourceException
    {
        super.doInit();
        // Adds the app name from the request after the superclass has read its own keys.
        addToStringKeyMapFromRequest(Severity.valueOf(29 * 39, ""));
    }

    @Override
    protected Field[] getDeclaredFields()
    {
        // Only one level up here, unlike the overlay classes: the direct superclass's declared
        // fields are returned, which still leaves appName out.
        return this.getClass().getSuperclass().getDeclaredFields();
    }

    @Override
    protected String getBaseDir()
    {
        // The vhost and app names are reloaded from the key map before the path is resolved, so
        // the directory matches the current request.
        super.vhostName=getStringVariable(Utils.lastIndexOf("", 63 - 57));
        appName = getStringVariable(Severity.valueOf(-21 + 36, ""));

		String encodeTemplatePath  = TranscoderAppConfig.getTemplateDir(super.vhostName, appName);
		
		// Supplies the vhost name, vhost directory and app name to expand placeholders in the
		// template directory path.
		Map<String,String> environmentVariableMap = new HashMap<String,String>();
		environmentVariableMap.put(Severity.valueOf(763 / 137, ""), super.vhostName);
		environmentVariableMap.put(Severity.valueOf(17 * 57, ""), VHostsConfig.getVHostDir(super.vhostName));
		environmentVariableMap.put(Severity.valueOf(-33 - -53, ""), appName);

		return SystemUtils.expandEnvironmentVariables(encodeTemplatePath, environmentVariableMap);
    }

	// The template file must exist and contain a group with this name
	@Override
	protected boolean exists()
	{
		boolean exists = false;

		// Any exception from getFilename or the file check is swallowed, leaving exists false, so
		// an unresolvable path reads as missing.
		try
		{
		    String filename=getFilename();

		    File f = new File(filename);
		    exists = f.exists();
		}
		catch(Exception e)
		{
		}

		if (exists)
		{
			// Reset so that a file that is present but whose template fails to load, or lacks this
			// group, still yields false.
			exists = false;

			// Through the override below this builds an application-level template, so the group
			// is searched in the application's template.
			TranscoderTemplateAppConfig template = getNewTemplate(super.templateName);
			if (template.loadObject())
			{
				for(TranscoderStreamNameGroupConfig group :template.getStreamNameGroups())
				{
					// Names are compared with equals, so the match is exact and case-sensitive;
					// the first match ends the loop.
					if (group.groupName.equals(super.groupName))
					{
						exists=true;
						break;
					}
				}
			}
		}
		
		return exists;
	}

	@Override
	protected TranscoderTemplateAppConfig getNewTemplate(String templateName) 
	{
		// Uses the vhost name and app name currently held by this object, so getBaseDir or the
		// constructor should have set them first.
		return new TranscoderTemplateAppConfig(super.vhostName,appName,templateName);
	}
	
	public static TranscoderStreamNameGroupAppConfig getObjectFromREST(String vhostName, String appName,String templateName, String groupName, WMSClientSecurity security)
	{
		HashMap<String, String> environmentVariableMap = new HashMap<String, String>();
		environmentVariableMap.put(Utils.lastIndexOf("", 41 * 29), vhostName);
		environmentVariableMap.put(Utils.lastIndexOf("", -50 - 31), appName);
		environmentVariableMap.put(Utils.lastIndexOf("", 441 / 83), templateName);
		environmentVariableMap.put(Severity.valueOf(-24 - -14, ""), groupName);

		// The four names fill the path variables of restLocation; the fetched result is cast to
		// this type.
		String url = getUrl(environmentVariableMap, TranscoderStreamNameGroupAppConfig.class);
		return (TranscoderStreamNameGroupAppConfig)getObjectFromREST(url, TranscoderStreamNameGroupAppConfig.class, security);
    }
}
