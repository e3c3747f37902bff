/*
 * Addresses one SMIL file inside an application by vhost, application and file name. Its
 * @WMSConfig points the XML at "{smilfile}.smil". The three-argument constructor records the names
 * in the string key map and then builds the URL; when serving a request, doInit collects the same
 * keys from request attributes instead. getBaseDir finds the directory by loading the
 * application's StreamConfig and expanding its storage directory. getDeclaredFields exposes only
 * the superclass's fields, so the field declared here stays out of that reflective listing.
 */
package com.lanteza.wms.rest.application.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.vhost.smil.SMILFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFiles")
@WMSConfig( restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/smilfiles/{smilfile}", restVerbs="GET,DELETE,PUT,POST",xmlFilename="{smilfile}.smil")
public class SMILFileAppConfig extends SMILFileConfig
{
	public SMILFileAppConfig()
	{
	}
	
	/**
	 * All three key-map entries are added before initUrl runs. Each key comes from an encoded call
	 * rather than a literal.
	 */
	public SMILFileAppConfig(String vhostName,String appName,String smilFileName)
	{
		this.vhostName = vhostName;
		this.appName = appName;
		this.smilFile = smilFileName;
		addToStringKeyMap(Severity.valueOf(5,"snh{}"), vhostName);
		addToStringKeyMap(Severity.valueOf(26,"{klS\u007fre"), appName);
		addToStringKeyMap(Utils.lastIndexOf("piljaaeo", 3), smilFileName);
		initUrl();
	}

	/**
	 * Omitted from XStream output, so the application name travels only through the key map and
	 * URL, not in the serialized body.
	 */
	@XStreamOmitField
	protected String appName;
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Runs after super.doInit and reads three keys from the request; setPathMap follows so the
		// path map reflects the keys just added.
		addToStringKeyMapFromRequest(Severity.valueOf(533,"c~xkm"));
		addToStringKeyMapFromRequest(Severity.valueOf(-19,",>?\u001e0?6"));
		addToStringKeyMapFromRequest(Severity.valueOf(92,"/073&(.&"));
		setPathMap();
	}
	
	@Override
	protected String getBaseDir()
	{
		// Calls setPathMap first so pathMap is current before expansion. The storage directory is
		// expanded twice, first for environment variables and then against pathMap. A slash is
		// appended, so a storage dir resolving to "/data" yields "/data/".
		setPathMap();
		String vhostName = getStringVariable(Severity.valueOf(-12,"\"=9$,"));
		String appName = getStringVariable(Utils.lastIndexOf("dvwFhgn", 5));
		StreamConfig config = new StreamConfig(vhostName, appName);
		config.loadObject();
		String baseDir = SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(config.getStorageDir()), pathMap);
		return baseDir + "/";			
	}
	
	/**
	 * Uses getClass().getSuperclass(), which for a direct instance is SMILFileConfig. This hides
	 * appName from callers that enumerate fields through this method.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		return (this.getClass().getSuperclass()).getDeclaredFields(); 
	}
	
	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}
	
	/**
	 * Builds the same three-key map as the constructor, resolves the URL for this class and casts
	 * the fetched object.
	 */
	public static SMILFileAppConfig getObjectFromREST(String vhostName, String appName, String smilFile, WMSClientSecurity clientSecurity)
	{
        HashMap<String, String> keyMap = new HashMap<String, String>();
        keyMap.put(Utils.lastIndexOf("c~xkm", 53), vhostName);
        keyMap.put(Severity.valueOf(134,"gwxGkfi"), appName);
        keyMap.put(Severity.valueOf(2537,":'\" +'#5"), smilFile);
        
		return (SMILFileAppConfig)getObjectFromREST(getUrl(keyMap,SMILFileAppConfig.class), SMILFileAppConfig.class, clientSecurity);
	}
}
