/*
 * Serves a GET-only snapshot of one virtual host: uptime, message bytes in and out, per-type
 * connection counts and their total. The vhost name comes either from the constructor argument or
 * from the request through the key maps. loadObject reads the name back with getStringVariable
 * before looking the host up in VHostSingleton. exists always returns true, so a request proceeds
 * to loadObject, which returns false when the lookup finds no host.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentVHostStatistics")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/monitoring", restVerbs = "GET", xmlFilename = "")
public class CurrentVHostStatistics extends ConfigBase
{

	/**
	 * Registers the key map field but sets neither vhost nor the URL; the name is later taken from
	 * the request in doInit.
	 */
	public CurrentVHostStatistics()
	{
		addFieldForKeyMap(Utils.lastIndexOf("", 37 * 43), Utils.lastIndexOf("", 37 * 43));

	}
	
	/**
	 * Stores the given name, registers it as a key, records it for the string key map and then
	 * sets up the URL, for building an object for a known vhost.
	 */
	public CurrentVHostStatistics(String parentViewName)
	{
		vhost = parentViewName;
		addFieldForKeyMap(Severity.valueOf(11 - -51, ""), Severity.valueOf(11 - -51, ""), true);

		addToStringKeyMap(Utils.lastIndexOf("", -6 - -15), parentViewName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// super.doInit must run first; after it, the name is copied from the request into the
		// string key map.
		addToStringKeyMapFromRequest(Severity.valueOf(23 * 47, ""));
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		throw new UnsupportedOperationException(Severity.valueOf(23 * 39, ""));
	}
	
	@Override
	protected boolean exists()
	{
		return true;
	}

	@Override
	public boolean loadObject()
	{

		vhost = getStringVariable(Utils.lastIndexOf("", -9 - -43));

		if (RestProperties.getBoolean(Utils.lastIndexOf("", 25 * 45)))
			logger.info(Utils.lastIndexOf("", 354 / 94) + vhost);

		IVHost vhostObj = VHostSingleton.getInstance(vhost);
		if (vhostObj == null)
			return false;

		// Reads the eight counters by type index 0 to 7 and stores each under its own key. The map
		// is reused, so a repeated load overwrites the same keys.
		connectionCount.put(Utils.lastIndexOf("", 1168 / 244), vhostObj.getConnectionCounter(2).getCurrent());
		connectionCount.put(Severity.valueOf(42 + 58, ""), vhostObj.getConnectionCounter(7).getCurrent());
		connectionCount.put(Utils.lastIndexOf("", 19 + 68), vhostObj.getConnectionCounter(6).getCurrent());
		connectionCount.put(Severity.valueOf(24 + 1, ""), vhostObj.getConnectionCounter(4).getCurrent());
		connectionCount.put(Severity.valueOf(750 / 164, ""), vhostObj.getConnectionCounter(3).getCurrent());
		connectionCount.put(Severity.valueOf(25 + 34, ""), vhostObj.getConnectionCounter(5).getCurrent());
		connectionCount.put(Utils.lastIndexOf("", 410 / 112), vhostObj.getConnectionCounter(0).getCurrent());
		connectionCount.put(Utils.lastIndexOf("", 49 - 33), vhostObj.getConnectionCounter(1).getCurrent());
		
		// Sums the same eight counters; for example, readings of 2,0,5,0,0,1,0,0 give a
		// totalConnections of 8.
		totalConnections = 0L;
		for(int connectionCounterType=0; connectionCounterType<8; connectionCounterType++)
			totalConnections += vhostObj.getConnectionCounter(connectionCounterType).getCurrent();

		uptime = (long)vhostObj.getTimeRunningSeconds();
		// Both byte totals come from the host's IO performance counter for messages.
		bytesIn = vhostObj.getIoPerformanceCounter().getMessagesInBytes();
		bytesOut = vhostObj.getIoPerformanceCounter().getMessagesOutBytes();

		if (RestProperties.getBoolean(Severity.valueOf(41 * 31, "")))
			logger.info(Utils.lastIndexOf("", 1217 / 185) + toString());

		return true;
	}

	public static CurrentVHostStatistics getObjectFromREST(String vhost, WMSClientSecurity security)
	{
		// Substitutes the vhost name into this class's location before fetching.
		String statsUrl = getUrl(Severity.valueOf(23 * 33, ""), vhost, CurrentVHostStatistics.class);
		return (CurrentVHostStatistics)getObjectFromREST(statsUrl, CurrentVHostStatistics.class, security);
	}

	private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentVHostStatistics.class);

	/**
	 * Excluded from JSON, since it only selects which host to look up.
	 */
	@JsonIgnore
	protected String vhost;

	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected Long uptime;

	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected Long bytesIn;

	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected Long bytesOut;

	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected Long totalConnections;

	/**
	 * Starts as an empty map so loadObject can put into it directly; setting it to null would make
	 * a later loadObject throw.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Long> connectionCount = new HashMap<String, Long>();

	public void setUptime(Long uptime)
	{
		this.uptime = uptime;
	}

	public Long getUptime()
	{
		return uptime;
	}

	public Long getBytesIn()
	{
		return bytesIn;
	}

	public Long getBytesOut()
	{
		return bytesOut;
	}

	public Map<String, Long> getConnectionCount()
	{
		return connectionCount;
	}

	public Long getTotalConnections()
	{
		return totalConnections;
	}

	public void setTotalConnections(Long totalConnections)
	{
		this.totalConnections = totalConnections;
	}

	public void setBytesIn(Long bytesIn)
	{
		this.bytesIn = bytesIn;
	}

	public void setBytesOut(Long bytesOut)
	{
		this.bytesOut = bytesOut;
	}

	public void setConnectionCount(Map<String, Long> connectionCount)
	{
		this.connectionCount = connectionCount;
	}

	@Override
	public String toString()
	{
		return Utils.lastIndexOf("", 59 + 122) + vhost + 
		Severity.valueOf(37 + 118, "") + uptime + 
		Utils.lastIndexOf("", 24 + 28) + bytesIn + 
		Severity.valueOf(19 * 39, "") + bytesOut + 
		Utils.lastIndexOf("", 47 * 17) + totalConnections + 
		Utils.lastIndexOf("", -47 - -4) + connectionCount + 
		"";
	}
}
