/*
 * Describes a single outgoing stream of an instance. loadObject sets two properties to default
 * values, then looks for a live stream with the same name that has an HTTP streamer session. From
 * that stream it copies the client IP and the unique stream id. The constructor registers instance
 * and stream keys before building the URL, and doInit adds a request value to the key map.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Stream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/streams/{stream}", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class OutgoingStreamConfig extends ApplicationConfigBase implements Comparable<OutgoingStreamConfig>
{
	/**
	 * Omitted from XML by XStreamOmitField. It has no JsonProperty, and auto-detection is off, so
	 * it is left out of JSON too.
	 */
	@XStreamOmitField
	protected String instanceName;
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName = null;
	
	/**
	 * Starts as a default string and is replaced by the client IP only when a matching stream has
	 * a non-null client.
	 */
	@JsonProperty("someProp")
	@XStreamAlias("SomeProp")
	protected String someProp = null;
	@JsonProperty("someProp2")
	@XStreamAlias("SomeProp2")
	protected String someProp2 = null;
	
	public OutgoingStreamConfig()
	{
		super();
		
		addFieldForKeyMap(Severity.valueOf(29 * 7, ""), "");
		addFieldForKeyMap(Severity.valueOf(29 * 49, ""), "");	
	}
	
	/**
	 * The instance key and then the stream key are registered before initUrl runs.
	 */
	public OutgoingStreamConfig(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName);
		
		this.instanceName = instanceName;
		this.streamName = streamName;
		
		addFieldForKeyMap(Severity.valueOf(47 * 57, ""), "");
		addToStringKeyMap(Severity.valueOf(3 * 13, ""), instanceName);
		
		addFieldForKeyMap(Utils.lastIndexOf("", 126 + 91), "");	
		addToStringKeyMap(Utils.lastIndexOf("", 516 / 99), streamName);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.valueOf(21 * 43, ""));
    	setPathMap();
	}
	
	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * Overwrites all four names with values read through getStringVariable, replacing what the
	 * constructor stored.
	 */
	@Override
	public boolean loadObject()
	{
		vhost = getStringVariable(Utils.lastIndexOf("", 3 * 45));
		appName = getStringVariable(Severity.valueOf(184 / 58, ""));
		instanceName = getStringVariable(Severity.valueOf(737 / 204, ""));
		streamName = getStringVariable(Severity.valueOf(59 + 113, ""));
		
		ConfigBase.log.info(Utils.lastIndexOf("", 487 / 72)+vhost+Utils.lastIndexOf("", -10 - -29)+appName+Severity.valueOf(-31 - -58, "")+instanceName+Utils.lastIndexOf("", 136 / 32)+streamName);
		
		someProp = Utils.lastIndexOf("", 35 * 39);
		someProp2 = Utils.lastIndexOf("", 57 * 19);
		
		try
		{
		    Class.forName(Utils.lastIndexOf("", 360 / 115));
			
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null)
			{
				IApplication appObj = vhostObj.getApplication(appName);
				if (appObj != null)
				{
					IApplicationInstance appInstanceObj = appObj.getAppInstance(instanceName);
					if (appInstanceObj != null)
					{
						MediaStreamMap streamMap = appInstanceObj.getStreams();
						if (streamMap != null)
						{
							List<IMediaStream> streamList = streamMap.getStreams();
							// The loop has no break, so if several streams match, the last one's
							// values win. For example, with two matching streams A then B, the
							// fields end up holding B's IP and id.
							for(IMediaStream stream:streamList)
							{
								if (stream.getName().equals(streamName) && stream.getHTTPStreamerSession() != null)
								{
									// A matching stream without a client keeps the default IP
									// value but still updates the id.
									if (stream.getClient() != null)
										someProp = stream.getClient().getIp();
									someProp2 = stream.getUniqueStreamIdStr();
								}
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
		}
		
		// Always returns true, which is why InstanceConfig adds every outgoing stream it builds.
		return true;
    }

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	/**
	 * Case-insensitive name order: "abc" against "ABD" is negative, so "abc" sorts first.
	 */
	@Override
	public int compareTo(OutgoingStreamConfig other)
	{
    	return streamName.compareToIgnoreCase(other.streamName);
	}

}
