/*
 * Lists the SDP files of one application over GET and creates one over POST. It is built from a
 * vhost and application name, or by the REST framework reading the same keys from the request in
 * doInit. getBaseDir points the listing at the application's storage directory taken from
 * StreamConfig, with environment variables and path-map entries expanded. post delegates to a
 * fresh SDPFileAppConfig and copies its status and any error XML to this response.
 */
package com.lanteza.wms.rest.application.spdfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.vhost.sdp.SDPFilesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/sdpfiles", restVerbs="GET", xmlFilename="")
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SDPFiles")
public class SDPFilesAppConfig extends SDPFilesConfig {
	
	/**
	 * Excluded from XStream output; the key map carries the app name into the URL.
	 */
	@XStreamOmitField
	protected String appName;
	
	public SDPFilesAppConfig() {
		
	}
	
	public SDPFilesAppConfig(String vhostName,String appName) {
		this.vhostName = vhostName;
		this.appName = appName;
		addToStringKeyMap(Utils.lastIndexOf("",-12-(-21)),appName);
		addToStringKeyMap(Severity.valueOf(301/61,"rmit|"),vhostName);
		// initUrl comes after both keys are added, since it builds the URL from them.
		initUrl();
	}
	
	@Override
	protected void doInit()  throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.valueOf(273/82,""));
		addToStringKeyMapFromRequest(Utils.lastIndexOf("",-14-(-25)));
		setPathMap();
	}
	
	@Override
	protected String getBaseDir() {
		setPathMap();
		String vhostName = getStringVariable(Severity.valueOf(134/35,"uljus"));
		String appName = getStringVariable(Severity.valueOf(68+56,""));
		StreamConfig application = new StreamConfig(vhostName,appName);
		// Loading the StreamConfig first fills its option lists from the vhost, then reads its
		// XML, and only then is the storage directory read.
		application.loadObject();
		String baseDir = SystemUtils.expandEnvironmentVariables(application.getStorageDir());
		baseDir = SystemUtils.expandEnvironmentVariables(baseDir, pathMap);
		return baseDir;
	}
	
	@Override
	public Representation post(Representation entity) {
		// A new single-file config does the creation for this collection URL, working from the
		// posted body and the current request.
		SDPFileAppConfig obj = new SDPFileAppConfig();
		Representation r = obj.post(entity,getRequest());
		setStatus(obj.getStatus());
		// When the delegate recorded an exception, its XML replaces this response's entity; the
		// status was already copied from the delegate above.
		if (obj.currentException != null)
			getResponse().setEntity(obj.currentException.getXML(),MediaType.APPLICATION_XML);
		return r;
	}
	
    public static SDPFilesAppConfig getObjectFromREST(String vhostName, String appName,WMSClientSecurity security) {
    	HashMap<String,String> lookupMap = new HashMap<String,String>();
    	lookupMap.put(Severity.valueOf(-13-(-16),"uljus"),vhostName);
    	lookupMap.put(Severity.valueOf(-22+64,"k{|Cobu"),appName);
        // Fills the restLocation template with both keys, fetches, and casts the result to this
        // class.
        SDPFilesAppConfig obj = (SDPFilesAppConfig)getObjectFromREST(getUrl(lookupMap,SDPFilesAppConfig.class),SDPFilesAppConfig.class,security);
        return obj;    	
    }
    
}
