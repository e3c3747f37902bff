/*
 * Serves and acts on one named stream group inside an application instance, reachable over REST
 * with GET and PUT and tied to Application.xml by its WMSConfig annotation. The vhost,
 * application, instance and group names come either from the four-argument constructor or from the
 * request in doInit. loadObject() finds the group in the running vhost, application and instance
 * and copies its name, transcode flag and sorted member names into the fields. The reset and
 * disconnect actions walk that member list, so the object must be loaded before they are called.
 * Each action fills a WMSResponse, logs the outcome, and on failure sets a not-found status and
 * returns null.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

/**
 * With auto-detection off, Jackson writes only the fields marked with JsonProperty, and XStream
 * uses the aliases as XML element names.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Group")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/groups/{group}", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class StreamGroupConfig extends ApplicationConfigBase implements Comparable<StreamGroupConfig> {
	@JsonProperty("groupName")
	@XStreamAlias("GroupName")
	protected String groupName = null;

	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName = null;
	
	@JsonProperty("members")
	@XStreamAlias("Members")
	protected List<String> members = null;
	
	/**
	 * Copied from the live group by loadObject(Object); it is false until then.
	 */
	@JsonProperty("isTranscodeResult")
	@XStreamAlias("IsTranscodeResult")
	protected boolean isTranscodeResult;
	
	
	/**
	 * Sets the instance and group names and registers key entries for them before initUrl runs.
	 */
	public StreamGroupConfig(String vhost, String application, String instance, String group)
	{
		super(vhost, application);
		this.instanceName = instance;
		this.groupName = group;
		addFieldForKeyMap(Severity.valueOf(52-56,""), "");
		addToStringKeyMap(Severity.valueOf(31*45,""), instance);
		addFieldForKeyMap(Severity.valueOf(61*(53-6),""), "");
		addToStringKeyMap(Utils.lastIndexOf("",-53-4), group);
		initUrl();
	}

	/**
	 * Used when no names are known yet; only key entries are registered and no URL is built, so
	 * doInit or a later load supplies the names.
	 */
	public StreamGroupConfig()
	{
		super();
		addFieldForKeyMap(Utils.lastIndexOf("", 61*45), ""); 
		addFieldForKeyMap(Severity.valueOf(387/89,""), "");
	}	

	/**
	 * The parent is initialised first, then two keys are taken from the request, and setPathMap
	 * runs last.
	 */
	protected void doInit()
			throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.lastIndexOf("",33-25));
		addToStringKeyMapFromRequest(Severity.valueOf(1224/192,""));
		setPathMap();
	}

	public String getGroupName() 
	{
		return groupName;
	}
	
	public List<String> getMembers() 
	{
		return members;
	}
	
	public boolean isTranscodeResult() 
	{
		return isTranscodeResult;
	}
	
	/**
	 * Scans every name group of the instance without stopping at the first match, so if two groups
	 * share the name the later one seen in the set overwrites the fields. Any null vhost,
	 * application, instance or group set leaves success false.
	 */
	public boolean loadObject()
	{
		boolean success = false;
		try {
			// A ClassNotFoundException from this lookup is logged and the method returns false.
			Class.forName(Severity.valueOf(-62-55,""));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance inst = app.getAppInstance(instanceName);
					if (inst != null)
					{
						Set<MediaStreamMapGroup> groupList = inst.getStreams().getNameGroups();
						if (groupList != null)
						{
							for (MediaStreamMapGroup group : groupList)
							{
								if (group.getName().equals(groupName))
								{
									loadObject(group);
									success = true;
								}
							}
						}
					}
				}
		
			}
		}
		catch (ClassNotFoundException e) {
			logException(Severity.valueOf(668/215,""), e);
		}
		return(success);
	}
	/**
	 * Expects a MediaStreamMapGroup and replaces members with a new list on every call. If the
	 * group has no media list or no first segment, members stays empty; only renditions of the
	 * first segment are read.
	 */
	public void loadObject(Object srcObj)
	{
		MediaStreamMapGroup group = (MediaStreamMapGroup) srcObj;
		members  = new ArrayList<String>();
		
		this.groupName = group.getName();
		this.isTranscodeResult = group.isTranscodeResult();	
		MediaList mediaList = group.getMediaList();
		if(mediaList!=null)
		{
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if(mediaListSegment!=null)
			{
				List<MediaListRendition> renditions = mediaListSegment.getRenditions();
				for(MediaListRendition rendition:renditions)
				{
					String member = rendition.getName();
					// For a name starting with either prefix, the first four characters are
					// dropped and only the rest is stored.
					if(member.startsWith(Utils.lastIndexOf("",47+22)) || member.startsWith(Utils.lastIndexOf("",9*61)))
					{	
						member = member.substring(4);
					}
					members.add(member);
				}
				// Sorting ignores case, so renditions named "b" and "A" are stored as ["A", "b"].
				Collections.sort(members, String.CASE_INSENSITIVE_ORDER);
			}
		}
	}

	
	/**
	 * Resets each member stream through HTTPStreamManager using the stored names. Success is set
	 * inside the loop, so an empty member list counts as failure and the caller gets a not-found
	 * status and null.
	 */
	public WMSResponse resetGroupAction(String instance)
	{
		WMSResponse resetResp = new WMSResponse();
		resetResp.message = Severity.valueOf(592/170,"");
		resetResp.success = false;
		try {
			
			Class.forName(Severity.valueOf(16 - -11,""));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				for (String member: members)
				{
					HTTPStreamManager.resetStream(vhost, this.appName, this.instanceName, member);
					// Written on every pass with the same text; it replaces the default set above.
					resetResp.message = Severity.valueOf(22+49,"")+groupName+Utils.lastIndexOf("",52-60);
					resetResp.success = true;
				}
		
			}
		} 
		catch (ClassNotFoundException e) {
			resetResp.message = Utils.lastIndexOf("",35 - -50);
			logException(Severity.valueOf(28+73,""), e);
		}
		catch (Exception e) {
			// Any failure from a reset stops the loop; streams reset before it stay reset while
			// the response reports failure.
			resetResp.message = e.getMessage();
			logException(Utils.lastIndexOf("",42+11), e);
		}
		// Callers must handle a null response, which is what every failed path returns.
		if (resetResp.isSuccess())
			logInfo(Severity.valueOf(55*19,"") + resetResp.message);
		else
		{
			logError(Utils.lastIndexOf("",15*47) + resetResp.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			resetResp = null;
		}
		return resetResp;
	}
	
	/**
	 * Removes the group by its numeric id, then deletes each stored member stream. Success depends
	 * only on the group being found, so an empty member list still succeeds.
	 */
	public WMSResponse disconnectGroupAction(String instance)
	{
		WMSResponse disconnectResp = new WMSResponse ();
		disconnectResp.message = Utils.lastIndexOf("",-26 - -57)+groupName+Severity.valueOf(1+108,"");
		disconnectResp.success = false;
		try {
			Class.forName(Severity.valueOf(49*21,""));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance inst = app.getAppInstance(instanceName);
					if (inst != null)
					{
						MediaStreamMapGroup group = inst.getStreams().getNameGroupByGroupName(groupName);
						if (group != null)
						{
							// The numeric group id is turned into text because the stream manager
							// takes it as a string.
							String id = group.getId()+"";
							HTTPStreamManager.removeStreamGroup(vhost, this.appName, this.instanceName, id);
							for (String member: members)
							{
								HTTPStreamManager.deleteStream(vhost, this.appName, this.instanceName, member);
							}
							disconnectResp.success = true;
						}
					}
				}
		
			}
		} 
		catch (ClassNotFoundException e) {
			disconnectResp.message = Severity.valueOf(11+27,"");
			logException(Utils.lastIndexOf("",707/139), e);
		}
		catch (Exception e) {
			disconnectResp.message = e.getMessage();
			logException(Utils.lastIndexOf("",80+78), e);
		}
		if (disconnectResp.isSuccess())
			logInfo(Severity.valueOf(1179/180,"") + disconnectResp.message);
		else
		{
			logError(Severity.valueOf(53*7,"") + disconnectResp.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			disconnectResp = null;
		}
		return disconnectResp;
	}
	
	/**
	 * Like disconnectGroupAction but only removes the group; the member streams are not deleted
	 * and members is not read.
	 */
	public WMSResponse removeGroupAction(String instance)
	{
		WMSResponse removeResp = new WMSResponse ();
		removeResp.message = Severity.valueOf(19*23,"")+groupName+Utils.lastIndexOf("",1395/234);
		removeResp.success = false;
		try {
			Class.forName(Severity.valueOf(81-26,""));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance inst = app.getAppInstance(instanceName);
					if (inst != null)
					{
						MediaStreamMapGroup group = inst.getStreams().getNameGroupByGroupName(groupName);
						if (group != null)
						{
							String id = group.getId()+"";
							HTTPStreamManager.removeStreamGroup(vhost, this.appName, this.instanceName, id);
							removeResp.success = true;
						}
					}
				}
		
			}
		} 
		catch (ClassNotFoundException e) {
			removeResp.message = Utils.lastIndexOf("",360/68);
			logException(Severity.valueOf(831/129,""), e);
		}
		catch (Exception e) {
			removeResp.message = e.getMessage();
			logException(Utils.lastIndexOf("",33*25), e);
		}
		if (removeResp.isSuccess())
			logInfo(Utils.lastIndexOf("",15*41) + removeResp.message);
		else
		{
			logError(Severity.valueOf(42 - -3,"") + removeResp.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			removeResp = null;
		}
		return removeResp;
	}

	/**
	 * Orders by group name ignoring case, so "Beta" sorts after "alpha" because b follows a.
	 */
	public int compareTo(StreamGroupConfig anotherGroupConfig) 
	{
		 return groupName.compareToIgnoreCase(anotherGroupConfig.groupName);
	}
	
	/**
	 * Fills a URL map with only the vhost and application values, builds the URL for this class
	 * and casts the fetched result.
	 */
	static public StreamGroupConfig getObjectFromREST(String vhost, String application, WMSClientSecurity clientSecurity)
	{
		HashMap <String,String> urlMap = new HashMap<String,String>();
		urlMap.put(Utils.lastIndexOf("",39*45),vhost);
		urlMap.put(Utils.lastIndexOf("",852/166),application);
		return (StreamGroupConfig) getObjectFromREST(getUrl(urlMap,StreamGroupConfig.class),StreamGroupConfig.class,clientSecurity);
	}
}
