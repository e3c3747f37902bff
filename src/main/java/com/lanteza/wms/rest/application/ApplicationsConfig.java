/*
 * Serves the list of applications of one virtual host and creates new ones. A static cache maps
 * each virtual host name to its application names and their loaded ApplicationConfig objects. The
 * cache is built once per host on first use, then kept current through the update and delete
 * methods. loadObject reads it to build one AppShortObject per application in name order. POST is
 * handed to a fresh ApplicationConfig, whose status and any error are copied onto this response.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.drm.DRMConfig;
import com.lanteza.wms.rest.application.dvr.DVRConfig;
import com.lanteza.wms.rest.application.modules.ModulesConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.application.transcoder.TranscoderAppConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Applications")
@WMSConfig(restVerbs="GET,POST", restLocation="/v1/{server}/vhosts/{vhost}/applications", xmlFilename="")
public class ApplicationsConfig extends ConfigBase
{
	/**
	 * Filled by the constructor or by doInit from the request; loadObject reads it from the
	 * request again only if it is still null.
	 */
	@XStreamOmitField
	protected String vhost;
	
	@JsonProperty("applications")
	@XStreamImplicit(itemFieldName="Application")
	private List<AppShortObject> applications = new ArrayList<AppShortObject>(); 
	
	/**
	 * Shared by all instances and outlives each request. The outer key is the virtual host name
	 * and the inner key the application name; a host absent here has not been loaded yet or could
	 * not be found.
	 */
	@XStreamOmitField
	protected static HashMap<String, HashMap<String,ApplicationConfig>> applicationInfoCache = new HashMap<String, HashMap<String,ApplicationConfig>>();
	
	public ApplicationsConfig()
	{
		super();
	}

	public ApplicationsConfig(String vhost)
	{
		super();
		this.vhost = vhost;
	}


	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.valueOf(55*63,""));
		this.vhost = getStringVariable(Severity.valueOf(12-15,""));
	}

	public List<AppShortObject> getApplicationsList()
	{
		return applications;
	}

	public void setApplicationsList2(List<AppShortObject> applicationsList)
	{
		this.applications = applicationsList;
	}
	/**
	 * Returns null: the list is built from the cache in loadObject, not read from a file of its
	 * own.
	 */
	@Override
	public String getFilename()
	{
		return null;
	}

	/**
	 * Returns false when the host could not be put into the cache, leaving the list empty.
	 * Otherwise the list is cleared and rebuilt in name order, so repeated calls do not duplicate
	 * entries. Each entry's URI is restURI followed by the application name.
	 */
	public boolean loadObject()
	{
		if(this.vhost == null)
			this.vhost = getStringVariable(Utils.lastIndexOf("", 561/180));

		initApplicationInfoCache(this.vhost);
		
		applications.clear();
		HashMap<String,ApplicationConfig> vhostApps = applicationInfoCache.get(this.vhost);
		if(vhostApps == null)
			return false;
		List<String> applicationsKeys = new ArrayList<String>(vhostApps.keySet());
		Collections.sort(applicationsKeys);
		for(String applicationName : applicationsKeys)
		{
			applications.add(new AppShortObject(applicationName, applicationInfoCache.get(this.vhost).get(applicationName), restURI + "" + applicationName));
		}
		return true;
	}
	
	/**
	 * Delegates parsing and saving to a new ApplicationConfig built from the same request, then
	 * mirrors its status. When that object recorded an exception, the exception's XML replaces the
	 * response body.
	 */
	public Representation post(Representation entity)
	{
		ApplicationConfig applicationConfig = new ApplicationConfig();
		Representation representation = applicationConfig.post(entity, this.getRequest());
		this.setStatus(applicationConfig.getStatus());
		if(((ConfigBase)applicationConfig).currentException != null)
		{
			this.getResponse().setEntity(((ConfigBase)applicationConfig).currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return representation;
	}
	@SuppressWarnings("unchecked")
	public static ApplicationsConfig getObjectFromREST(String vhost, WMSClientSecurity security)
	{
		// Fills the host into a fixed URL template and fetches the list through the base REST
		// client under the given security.
		return (ApplicationsConfig) getObjectFromREST(getUrl(Utils.lastIndexOf("", -27 - 48), vhost, ApplicationsConfig.class), ApplicationsConfig.class, security);
	}
	
	/**
	 * Does nothing for a host already cached, even one with no applications, so later changes on
	 * disk are seen only through the update methods. If the class lookup fails or VHostSingleton
	 * returns null, no entry is added and the host stays uncached.
	 */
	public static void initApplicationInfoCache(String vhostName)
	{
		try
		{
			if(!applicationInfoCache.containsKey(vhostName))
			{
				Class.forName(Severity.valueOf(440/137,""));
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if(vhost != null)
				{
					// The empty map is stored before the loop because updateAppplicationInfoCache
					// calls back into this method; with the key already present, that call returns
					// at once instead of rebuilding the host. Applications whose loadObject fails
					// are left out.
					applicationInfoCache.put(vhostName, (new HashMap<String,ApplicationConfig>()));
					List<String> applicationsKeys = vhost.getApplicationFolderNames();
					Collections.sort(applicationsKeys);
					for(String applicationName : applicationsKeys)
					{
						ApplicationConfig applicationConfig = new ApplicationConfig(vhostName, applicationName);
						if(applicationConfig.loadObject())
							updateAppplicationInfoCache(vhostName, applicationName, applicationConfig);
					}
				}
			}
		}
		catch (java.lang.ClassNotFoundException e)
		{
		
		}
	}
	
	/**
	 * Adds or replaces a whole application entry, loading the host first if needed; nothing is
	 * stored if the host cannot be loaded.
	 */
	public static void updateAppplicationInfoCache(String vhostName, String applicationName, ApplicationConfig applicationConfig)
	{
		initApplicationInfoCache(vhostName);
		if(applicationInfoCache.containsKey(vhostName))
		{
			applicationInfoCache.get(vhostName).put(applicationName, applicationConfig);
		}
	}
	/**
	 * This and the following overloads only replace one part of an application already in the
	 * cache; an unknown host or application is ignored.
	 */
	public static void updateAppplicationInfoCache(String vhostName, String applicationName, DRMConfig drmConfig)
	{
		initApplicationInfoCache(vhostName);
		if(applicationInfoCache.containsKey(vhostName))
		{
			if(applicationInfoCache.get(vhostName).containsKey(applicationName))
				applicationInfoCache.get(vhostName).get(applicationName).setDrmConfig(drmConfig);
		}
	}

	public static void updateAppplicationInfoCache(String vhostName, String applicationName, DVRConfig dvrConfig)
	{
		initApplicationInfoCache(vhostName);
		if(applicationInfoCache.containsKey(vhostName))
		{
			if(applicationInfoCache.get(vhostName).containsKey(applicationName))
				applicationInfoCache.get(vhostName).get(applicationName).setDvrConfig(dvrConfig);
		}
	}
	
	public static void updateAppplicationInfoCache(String vhostName, String applicationName, TranscoderAppConfig transcoderConfig)
	{
		initApplicationInfoCache(vhostName);
		if(applicationInfoCache.containsKey(vhostName))
		{
			if(applicationInfoCache.get(vhostName).containsKey(applicationName))
				applicationInfoCache.get(vhostName).get(applicationName).setTranscoderConfig(transcoderConfig);
		}
	}

	public static void updateAppplicationInfoCache(String vhostName, String applicationName, ModulesConfig modulesConfig)
	{
		initApplicationInfoCache(vhostName);
		if(applicationInfoCache.containsKey(vhostName))
		{
			if(applicationInfoCache.get(vhostName).containsKey(applicationName))
				applicationInfoCache.get(vhostName).get(applicationName).setModules(modulesConfig);
		}
	}
	
	public static void updateAppplicationInfoCache(String vhostName, String applicationName, StreamConfig streamConfig)
	{
		initApplicationInfoCache(vhostName);
		if(applicationInfoCache.containsKey(vhostName))
		{
			if(applicationInfoCache.get(vhostName).containsKey(applicationName))
				applicationInfoCache.get(vhostName).get(applicationName).setStreamConfig(streamConfig);
		}
	}
	
	/**
	 * Removes the application from its host's map; removing an absent name does nothing.
	 */
	public static void deleteAppplicationInfoCache(String vhostName, String applicationName)
	{
		initApplicationInfoCache(vhostName);
		if(applicationInfoCache.containsKey(vhostName))
		{
			applicationInfoCache.get(vhostName).remove(applicationName);
		}
	}
}
