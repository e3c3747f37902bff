/*
 * Builds the REST view of one running application instance from the live server objects, and can
 * start that instance. loadObject walks from the virtual host to the application and then to the
 * instance. It fills four lists: incoming streams, outgoing streams, stream groups and recorders.
 * Each entry is a child config object that loads itself, and each list is sorted at the end.
 * getObjectFromREST goes the other way: it builds a URL from the host and application names and
 * fetches a remote InstanceConfig. startAction asks the virtual host to start the instance named
 * by this object's fields and reports the outcome in a WMSResponse.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.livestreamrecord.RecorderConfig;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Instance")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class InstanceConfig extends ApplicationConfigBase implements Comparable<InstanceConfig>{
	
	/**
	 * With JsonAutoDetect set to NONE, only fields that carry a JsonProperty annotation are
	 * serialized to JSON, so each exposed field here needs one.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String instanceName = null;
	
	/**
	 * All four list fields stay null until loadObject replaces them with new lists, or until
	 * deserialization fills them; until then the ByName lookups below throw NullPointerException
	 * when they iterate them.
	 */
	@JsonProperty("incomingStreams")
	@XStreamAlias("IncomingStreams")
	protected List<IncomingStreamConfig> incomingStreams = null;

	@JsonProperty("outgoingStreams")
	@XStreamAlias("OutgoingStreams")
	protected List<OutgoingStreamConfig> outgoingStreams = null;
	
	@JsonProperty("recorders")
	@XStreamAlias("Recorders")
	protected List<RecorderConfig> recorders = null;
	
	@JsonProperty("streamGroups")
	@XStreamAlias("StreamGroups")
	protected List<StreamGroupConfig> streamGroups = null;
	
	public InstanceConfig()
	{
		super();
		addFieldForKeyMap(Severity.valueOf(-51 - -36, ""), "");
	}
	
	/**
	 * Registers the instance name in the string key map and calls initUrl only after the key
	 * entries are in place.
	 */
	public InstanceConfig(String vhostName, String appName, String instanceName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		
		addFieldForKeyMap(Utils.lastIndexOf("", 60 - -25), "");
		addToStringKeyMap(Severity.valueOf(29 + 72, ""), instanceName);
		initUrl();
	}

	/**
	 * After the superclass initializes the request, copies one request value into the string key
	 * map and then sets the path map, in that order.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.lastIndexOf("", 552 / 97));
    	setPathMap();
	}
	
	public String getInstanceName()
	{
		return instanceName;
	}

	public List<IncomingStreamConfig> getIncomingStreams()
	{
		return incomingStreams;
	}

	public List<OutgoingStreamConfig> getOutgoingStreams()
	{
		return outgoingStreams;
	}

	public List<RecorderConfig> getRecorders()
	{
		return recorders;
	}

	public List<StreamGroupConfig> getStreamGroups()
	{
		return streamGroups;
	}

	/**
	 * Linear scan that returns the first incoming stream whose name equals the argument exactly
	 * (case-sensitive), or null if none matches.
	 */
	public IncomingStreamConfig getIncomingStreamByName(String streamName)
	{
		IncomingStreamConfig retVal = null;
		
		for(IncomingStreamConfig streamConfig:incomingStreams)
		{
			if (streamConfig.getStreamName().equals(streamName))
			{
				retVal = streamConfig;
				break;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Despite its name, this searches the outgoing stream list by stream name; it returns the
	 * first exact match or null.
	 */
	public OutgoingStreamConfig getInstanceByName(String streamName)
	{
		OutgoingStreamConfig retVal = null;
		
		for(OutgoingStreamConfig streamConfig:outgoingStreams)
		{
			if (streamConfig.getStreamName().equals(streamName))
			{
				retVal = streamConfig;
				break;
			}
		}
		
		return retVal;
	}

	/**
	 * Compares the group's groupName field directly, with an exact, case-sensitive match.
	 */
	public StreamGroupConfig getStreamGroupByName(String groupName)
	{
		StreamGroupConfig retVal = null;
		
		for(StreamGroupConfig groupConfig:streamGroups)
		{
			if (groupConfig.groupName.equals(groupName))
			{
				retVal = groupConfig;
				break;
			}
		}
		
		return retVal;
	}

	/**
	 * Returns true only when the virtual host, the application and the instance all resolve.
	 * Otherwise it returns false and the four lists stay empty.
	 */
	@Override
	public boolean loadObject()
	{
		boolean success = false;
		vhost = getStringVariable(Utils.lastIndexOf("", 561 / 171));
		appName = getStringVariable(Utils.lastIndexOf("", 59 * 23));
		instanceName = getStringVariable(Utils.lastIndexOf("", 1485 / 231));
		
		// Fresh lists on every call, so calling loadObject again rebuilds the lists instead of
		// appending duplicates.
		incomingStreams = new ArrayList<IncomingStreamConfig>();
		outgoingStreams = new ArrayList<OutgoingStreamConfig>();
		streamGroups = new ArrayList<StreamGroupConfig>();
		recorders = new ArrayList<RecorderConfig>();
		
		try
		{

		    // If this class lookup throws ClassNotFoundException, the catch below logs it, nothing
		    // is gathered and success stays false.
		    Class.forName(Utils.lastIndexOf("", -64 - 41));
			
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null)
			{
				IApplication appObj = vhostObj.getApplication(appName);
				if (appObj != null)
				{
					IApplicationInstance appInstanceObj = appObj.getAppInstance(instanceName);
					if (appInstanceObj != null)
					{
						MediaCasterStreamManager mediaCasterStreamManager  = appInstanceObj.getMediaCasterStreams().getStreamManager();

						// Copying into a TreeSet removes duplicate names and orders them. The set
						// is also used below to keep these streams from being added twice.
						TreeSet<String> mediaCasterStreamNamesSet = new TreeSet<String>(mediaCasterStreamManager.getStreamList());
						for(String streamName : mediaCasterStreamNamesSet)
						{
							// add imported streams
							IncomingStreamConfig incomingStreamConfig = new IncomingStreamConfig(vhost, appName, instanceName, streamName);
							// An imported stream is listed only if its own loadObject reports
							// success.
							if (incomingStreamConfig.loadObject())
								incomingStreams.add(incomingStreamConfig);
						}

						MediaStreamMap streamMap = appInstanceObj.getStreams();
						if (streamMap != null)
						{
							List<IMediaStream> streamList = streamMap.getStreams();
							for(IMediaStream stream:streamList)
							{
								// Playing streams are listed as outgoing, and other streams as
								// incoming. For example, a non-playing stream "cam1" that also
								// appears in the media caster set was already added above, so it
								// is skipped here.
								if (stream.isPlay())
								{
									// add outgoing streams
								 	OutgoingStreamConfig outgoingStreamConfig = new OutgoingStreamConfig(vhost, appName, instanceName, stream.getName());
								 	// The outgoing config is added whatever loadObject returns.
								 	outgoingStreamConfig.loadObject();
									outgoingStreams.add(outgoingStreamConfig);
								}	
								else if (!mediaCasterStreamNamesSet.contains(stream.getName()))
								{
									// add incoming streams
									IncomingStreamConfig incomingStreamConfig = new IncomingStreamConfig(vhost, appName, instanceName, stream.getName());
									if (incomingStreamConfig.loadObject())
										incomingStreams.add(incomingStreamConfig);
								}
							}
							
							// Stream groups and recorders are gathered only inside the streamMap
							// null check, so a missing stream map leaves both lists empty but
							// still counts as success.
							Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups();
							if (nameGroups != null)
							{
								for(MediaStreamMapGroup group : nameGroups)
								{
									StreamGroupConfig streamGroupConfig = new StreamGroupConfig(vhost, appName, instanceName, group.getName());
									streamGroupConfig.loadObject(group);
									streamGroups.add(streamGroupConfig);
								}
							}
							
							Map recordersMap = vhostObj.getLiveStreamRecordManager().getRecordersMap(appInstanceObj);
							streamMap.getPublishStreamNames();
							
							if (recordersMap != null)
							{
								// The recorders map is untyped; each key is cast to String and
								// used as the recorder's stream name, and the entry's value is
								// handed to RecorderConfig.loadObject.
								Set<Map.Entry> set = recordersMap.entrySet();
								for(Map.Entry entry:set)
								{
									String streamName = (String) entry.getKey();
									
									RecorderConfig recorderConfig = new RecorderConfig(vhost, appName, instanceName, streamName);
									recorderConfig.loadObject(entry.getValue());
									recorders.add(recorderConfig);
								}
							}
						}
						
						// Each sort relies on the element type's compareTo; outgoing streams, for
						// example, sort by name ignoring case.
						Collections.sort(incomingStreams);
						Collections.sort(outgoingStreams);
						Collections.sort(streamGroups);
						Collections.sort(recorders);
						
						success = true;
					}
				}
			}
			
		}
		catch (ClassNotFoundException e)
		{
			logException(Severity.valueOf(51 * 15, ""), e);
		}
		
		return success;
    }

	@Override
	public int compareTo(InstanceConfig other)
	{
    	// One particular instance name always sorts before the other instance. All other names
    	// compare ignoring case: "b" against "A" gives a positive result, so "A" sorts first.
    	if (instanceName.equals(Severity.valueOf(-23 - 46, "")))
    		return -1;
    	return instanceName.compareToIgnoreCase(other.instanceName);
	}

    /**
     * Only the virtual host and application values go into the map that getUrl turns into the
     * request URL; the response is cast to InstanceConfig.
     */
    public static InstanceConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
    {
    	Map<String, String> values = new HashMap<String,String>();
    	values.put(Utils.lastIndexOf("", 7 * 17), vhostName);
    	values.put(Utils.lastIndexOf("", 55 * 57), appName);
    	
    	String url = getUrl(values, InstanceConfig.class);
    	return (InstanceConfig)getObjectFromREST(url, InstanceConfig.class, clientSecurity);
    }
    
	/**
	 * Success requires both that the virtual host resolves and that startApplicationInstance
	 * throws nothing. Any exception is caught, logged, and its message is returned with success
	 * false.
	 */
	public WMSResponse startAction(String actionType)
	{
		boolean success = false;
		String message;
		WMSResponse retValue = new WMSResponse();
		
		try
		{
		    Class.forName(Utils.lastIndexOf("", 45 - 51));
			
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null)
			{
				vhostObj.startApplicationInstance(appName, instanceName);
				
				success = true;
				// The message joins a fixed text, the application name, the instance name and a
				// closing text. The same message is logged at info level only on success.
				message = Utils.lastIndexOf("", 63 * 27)+appName+""+instanceName+Severity.valueOf(25 * 29, "");
				
			}
			else
			{
				message = Utils.lastIndexOf("", 320 / 105);
			}
		}
		catch (ClassNotFoundException e)
		{
			ConfigBase.log.error(Severity.valueOf(41 * 39, ""), e);
			message = Severity.valueOf(57 + 106, "");
		}
		catch (Exception e)
		{
			ConfigBase.log.error(Severity.valueOf(-8 - 1, ""),e);
			message = e.getMessage();
		}

		retValue.message = message;
		retValue.success = success;
		
		if (success)
			ConfigBase.log.info(Severity.valueOf(29 * 17, "")+message);
		
		return retValue;
	}
	
}
