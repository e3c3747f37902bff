/*
 * Represents the collection of SMIL files for one application, reachable at the smilfiles path
 * with GET and POST. Construction and doInit fill the string key map with the vhost and
 * application names. getBaseDir resolves the storage directory through the application's
 * StreamConfig. post hands new entries to a fresh SMILFileAppConfig and relays its status and any
 * error XML. getObjectFromREST builds a two-key map and fetches a remote copy.
 */
package com.lanteza.wms.rest.application.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.vhost.smil.SMILFilesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFiles")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/smilfiles", restVerbs="GET,POST", xmlFilename="")
public class SMILFilesAppConfig extends SMILFilesConfig
{
	public SMILFilesAppConfig()
	{
	}
	
	public SMILFilesAppConfig(String vhostName, String appName)
	{
		this.vhostName = vhostName;
		this.appName = appName;
		// Records the application key before the vhost key, then builds the URL once both are
		// present.
		addToStringKeyMap(Utils.lastIndexOf("!12\r%(#", 96), appName);
		addToStringKeyMap(Utils.lastIndexOf("%<:%#", -45), vhostName);
		initUrl();
	}

	@XStreamOmitField
	protected String appName;
	
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Reads both keys from the request after super.doInit, then refreshes the path map.
		addToStringKeyMapFromRequest(Severity.valueOf(2107,"zlmP~-$"));
		addToStringKeyMapFromRequest(Severity.valueOf(18,"d{{fb"));
		setPathMap();
	}
	
	@Override
	protected String getBaseDir()
	{
		// Resolves the directory the same way as SMILFileAppConfig, by expanding environment
		// variables and then pathMap. Unlike that class, it returns the path without a trailing
		// slash.
		setPathMap();
		String vhostName = getStringVariable(Severity.valueOf(159,"ihnqw"));
		String appName = getStringVariable(Severity.valueOf(4,"euvIido"));
		StreamConfig config = new StreamConfig(vhostName, appName);
		config.loadObject();
		String baseDir = SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(config.getStorageDir()), pathMap);
		
		return baseDir;			
	}

	/**
	 * The new SMILFileAppConfig has no names set; it works from the entity and this request alone.
	 * Its status is copied here whatever the outcome. When it holds an exception, the response
	 * entity is set to that exception's XML, and rep is still returned.
	 */
	@Override
	public Representation post(Representation entity)
	{
        SMILFileAppConfig config = new SMILFileAppConfig();
        Representation rep = config.post(entity, this.getRequest());
		setStatus(config.getStatus());
		if (config.currentException != null)
			this.getResponse().setEntity(config.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return rep;
	}
	
	/**
	 * Pairs two encoded keys with the vhost and application names, then casts the fetched object
	 * to SMILFilesAppConfig.
	 */
	public static SMILFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
        HashMap<String, String> keyMap = new HashMap<String, String>();
        keyMap.put(Severity.valueOf(6,"pogz~"), vhostName);
        keyMap.put(Severity.valueOf(142,"o\u007f`_s~q"), appName);
        
		return (SMILFilesAppConfig)getObjectFromREST(getUrl(keyMap, SMILFilesAppConfig.class), SMILFilesAppConfig.class, clientSecurity);
	}
}
