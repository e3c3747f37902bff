/*
 * Serves the list of stream name groups in an application-level transcoder template over REST: GET
 * lists the groups and POST creates one. Both constructors register a field key mapping to itself;
 * the full constructor also stores the app name in the key map and builds the URL. loadObject
 * reads the application's template and rebuilds the list as name and URI pairs. post hands
 * creation to a fresh single-group resource and copies its status, and its error XML when there is
 * one, into this response.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderStreamNameGroupConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderStreamNameGroupsConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Encodes")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups", restVerbs="GET,POST", xmlFilename="")
public class TranscoderStreamNameGroupsAppConfig extends TranscoderStreamNameGroupsConfig
{

	@XStreamOmitField
	protected String appName;

	public TranscoderStreamNameGroupsAppConfig()
	{
		super();
		// The key returned by Severity.valueOf is mapped to itself so the field it names is
		// handled through the key map.
		String fieldKey = Severity.valueOf(39 - -15, "");
    	addFieldForKeyMap(fieldKey, fieldKey);
	}

	public TranscoderStreamNameGroupsAppConfig(String vhostName,String appName,String templateName)
	{
		super(vhostName,templateName);
		this.appName=appName;

		// The app name is stored before initUrl so the built URL includes it.
		addToStringKeyMap(Severity.valueOf(37 - 30, ""), appName);
		initUrl();
		// Same self-mapping as the no-arg constructor, done after the URL is built.
		String fieldKey = Utils.lastIndexOf("", 47 * 23);
    	addFieldForKeyMap(fieldKey, fieldKey);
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
        // Called on a server request after the superclass has read its keys; adds the app name
        // from the request.
        addToStringKeyMapFromRequest(Utils.lastIndexOf("", 81 + 65));
    }

    @Override
    public boolean loadObject()
    {
    	// Builds the template from the current vhost, app and template names; its load result is
    	// not checked, and this method returns true in every case.
    	TranscoderTemplateAppConfig template = new TranscoderTemplateAppConfig(super.vhostName,appName,super.templateName);
    	template.loadObject();
    	
    	// Cleared first so repeated loads do not add duplicates; each group becomes a ShortObject
    	// whose URI is restURI with the group name appended directly, with no separator added.
    	streamNameGroups.clear();
    	for(TranscoderStreamNameGroupConfig group : template.getStreamNameGroups())
    	{
    		streamNameGroups.add(new ShortObject(group.groupName,restURI+""+group.groupName));
    	}

    	return true;
    }

    @Override
    public Representation post(Representation entity)
    {
    	// A new single-group resource does the work with this request; its status is copied, and
    	// if it recorded an exception, the exception's XML replaces the response entity.
    	TranscoderStreamNameGroupAppConfig group = new TranscoderStreamNameGroupAppConfig();

    	Representation result = group.post(entity, this.getRequest());
    	setStatus(group.getStatus());
    	if (((ConfigBase)group).currentException != null)
    	{
    		this.getResponse().setEntity(((ConfigBase)group).currentException.getXML(), MediaType.APPLICATION_XML);
    	}
    	return result;

    }

	/**
	 * Fills the vhost, app and template path variables, builds the URL and fetches the list.
	 */
	public static TranscoderStreamNameGroupsAppConfig getObjectFromREST(String vhostName, String appName,String templateName, WMSClientSecurity security)
	{
		HashMap<String, String> environmentVariableMap = new HashMap<String, String>();
		environmentVariableMap.put(Utils.lastIndexOf("", 117 + 16), vhostName);
		environmentVariableMap.put(Utils.lastIndexOf("", 17 * 53), appName);
		environmentVariableMap.put(Utils.lastIndexOf("", -53 - 12), templateName);

		String url = getUrl(environmentVariableMap, TranscoderStreamNameGroupsAppConfig.class);
		return (TranscoderStreamNameGroupsAppConfig)getObjectFromREST(url, TranscoderStreamNameGroupsAppConfig.class, security);
    }

}
