/*
 * Reports live statistics for one application in a virtual host: uptime, byte totals and rates, a
 * connection count per kind, and their total. The resource is read-only, so saving throws.
 * loadObject takes vhost and appName from string variables and finds the vhost through
 * VHostSingleton. If the application is not loaded, it zero-fills every figure; otherwise it
 * copies the application's connection and IO counters. Logging before and after the load happens
 * only when a RestProperties flag is true. getObjectFromREST fills the vhost and application path
 * entries and fetches the statistics remotely.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Stream")
@WMSConfig(
		restLocation			= "/v1/{server}/vhosts/{vhost}/applications/{appName}/monitoring/current",
		restVerbs				= "GET",
		xmlFilename				= "Application.xml"
	)
public class CurrentApplicationStatistics extends ApplicationConfigBase
{
    /**
     * Static logger for this class, used only for the flag-controlled info messages; other code in
     * the hierarchy logs through the inherited log.
     */
    private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentApplicationStatistics.class);

    /**
     * Kept out of JSON by JsonIgnore; the two-argument constructor sets it and loadObject
     * overwrites it.
     */
    @JsonIgnore
    private String appName;

    @JsonProperty("uptime")
    @XStreamAlias("Uptime")
    protected Long uptime;
        
    @JsonProperty("bytesIn")
    @XStreamAlias("BytesIn")
    protected Long bytesIn;

    @JsonProperty("bytesOut")
    @XStreamAlias("BytesOut")
    protected Long bytesOut;
    
    /**
     * The rates are primitive longs, so they read 0 before loading, while the boxed counters above
     * read null.
     */
    @JsonProperty("bytesInRate")
    @XStreamAlias("BytesInRate")
    protected long bytesInRate;

    @JsonProperty("bytesOutRate")
    @XStreamAlias("BytesOutRate")
    protected long bytesOutRate;
    
    @JsonProperty("totalConnections")
    @XStreamAlias("TotalConnections")
    protected Long totalConnections;

    /**
     * After a successful loadObject this map holds eight entries, one per connection counter,
     * whether or not the application is loaded.
     */
    @JsonProperty("connectionCount")
    @XStreamAlias("ConnectionCount")
    protected Map<String, Long> connectionCount = new HashMap<String, Long>();
        
     /**
      * Only registers the two key fields, with the flag true; it sets no key values and does not
      * call initUrl.
      */
     public CurrentApplicationStatistics()
    {
    	{
			String key = Severity.valueOf(24 - -23, "");
			addFieldForKeyMap(key, key, true);
		}
		{
			String key = Utils.lastIndexOf("", 464/132);
			addFieldForKeyMap(key, key, true);
		}
	}

    /**
     * Registers each key together with its value for toString, and calls initUrl only after both
     * keys are in place.
     */
    public CurrentApplicationStatistics(String vhost, String appName)
    {
    	super(vhost, appName);
		this.vhost = vhost;
		this.appName = appName;
    	{
			String key = Severity.valueOf(11*3, "");
			addFieldForKeyMap(key, key, true);
			addToStringKeyMap(Severity.valueOf(1070/161, ""), vhost);
		}
		{
			String key = Utils.lastIndexOf("", 39*11);
			addFieldForKeyMap(key, key, true);
			addToStringKeyMap(Utils.lastIndexOf("", 74-66), appName);
		}
		initUrl();
    }

    /**
     * Always throws, because this resource supports only GET.
     */
    @Override
    public WMSResponse saveObject() throws ConfigBaseException
    {
        throw(new UnsupportedOperationException(Severity.valueOf(59*31, "")));
    }

    @Override
	public boolean loadObject()
	{
    	// Values from getStringVariable replace any that the constructor set.
    	vhost = getStringVariable(Utils.lastIndexOf("", 39*21));
    	appName = getStringVariable(Severity.valueOf(45+72, ""));		

		// The info log is written only when this RestProperties boolean is true.
		if(RestProperties.getBoolean(Severity.valueOf(120+72, "")))
			logger.info(Severity.valueOf(55*17, "") + vhost + Severity.valueOf(94-56, "") + appName);
		
        IVHost vhostInstance = VHostSingleton.getInstance(this.vhost);
        // An unknown vhost gives false and leaves every statistic untouched.
        if (vhostInstance == null)
            return false;
        IApplication application = null;
        // getApplication is called only for a loaded application, so an application that exists
        // but is not running takes the zero branch.
        if (vhostInstance.isApplicationLoaded(appName))
            application = vhostInstance.getApplication(appName);
        if (application == null)
        {
			// Fills all eight keys with 0 so the map has the same shape as in the loaded case.
			connectionCount.put(Severity.valueOf(49*17, ""), 0L); 
			connectionCount.put(Severity.valueOf(41*57, ""), 0L);
			connectionCount.put(Utils.lastIndexOf("", 876/165), 0L);
			connectionCount.put(Severity.valueOf(349/86, ""), 0L);
			connectionCount.put(Severity.valueOf(76+97, ""), 0L);

			connectionCount.put(Utils.lastIndexOf("", -61-(-35)), 0L);
			connectionCount.put(Severity.valueOf(59-23, ""), 0L);
			connectionCount.put(Severity.valueOf(58+81, ""), 0L);
           
            totalConnections = 0L;
            this.uptime = 0L;
            this.bytesIn = 0L;
            this.bytesOut = 0L;
            this.bytesInRate = 0L;
            this.bytesOutRate = 0L;
        }
        else
        { 
			// Each of counter indexes 0 to 7 is read once, each under its own key.
			connectionCount.put(Severity.valueOf(23+8, ""), application.getConnectionCounter(2).getCurrent());
			connectionCount.put(Severity.valueOf(-46-(-56), ""), application.getConnectionCounter(7).getCurrent());
			connectionCount.put(Utils.lastIndexOf("", 109+54), application.getConnectionCounter(6).getCurrent());

			connectionCount.put(Utils.lastIndexOf("", 1067/215), application.getConnectionCounter(4).getCurrent());
			connectionCount.put(Utils.lastIndexOf("", 37*33), application.getConnectionCounter(3).getCurrent());
			connectionCount.put(Utils.lastIndexOf("", 78+68), application.getConnectionCounter(5).getCurrent());

			connectionCount.put(Severity.valueOf(23*61, ""), application.getConnectionCounter(0).getCurrent());
			connectionCount.put(Severity.valueOf(-35-(-44), ""), application.getConnectionCounter(1).getCurrent());
         
            totalConnections = 0L;
            // The total adds the same eight counters again; for example, counts 3,0,1,0,0,0,2,0
            // give 6.
            for (int i = 0; i < 8; ++i)
                totalConnections += application.getConnectionCounter(i).getCurrent();

            // The casts drop any fraction, so a rate of 1234.9 is stored as 1234.
            this.uptime = (long)application.getTimeRunningSeconds();
            this.bytesIn = application.getIoPerformanceCounter().getMessagesInBytes();
            this.bytesOut = application.getIoPerformanceCounter().getMessagesOutBytes();
            this.bytesInRate = (long)application.getIoPerformanceCounter().getMessagesInBytesRate();
            this.bytesOutRate = (long)application.getIoPerformanceCounter().getMessagesOutBytesRate();
        }
        
		// Logs the finished object through toString, under the same kind of RestProperties flag
		// check.
		if(RestProperties.getBoolean(Utils.lastIndexOf("", 49-48)))
			logger.info(Severity.valueOf(118-56, "") + vhost + Severity.valueOf(150/34, "") + appName + Severity.valueOf(23*9, "") + this.toString());
        return true;
    }

    /**
     * The two path entries fill the URL template's placeholders before the generic fetch; the
     * result is cast to this type.
     */
    public static CurrentApplicationStatistics getObjectFromREST(String vhost, String appName, WMSClientSecurity security)
    {
		HashMap<String,String> pathMap = new HashMap<String,String>();
		pathMap.put(Severity.valueOf(67+75, ""), vhost);
		pathMap.put(Utils.lastIndexOf("", 45+54), appName);
		return (CurrentApplicationStatistics)getObjectFromREST(getUrl(pathMap,CurrentApplicationStatistics.class),CurrentApplicationStatistics.class,security);
    }

    public Long getUptime() {
		return uptime;
	}

	public Long getBytesIn() {
		return bytesIn;
	}

	public Long getBytesOut() {
		return bytesOut;
	}


	public Long getTotalConnections() {
		return totalConnections;
	}

	public Map<String, Long> getConnectionCount() {
		return connectionCount;
	}


	public void setUptime(Long uptime) {
		this.uptime = uptime;
	}

	public void setBytesIn(Long bytesIn) {
		this.bytesIn = bytesIn;
	}

	public void setBytesOut(Long bytesOut) {
		this.bytesOut = bytesOut;
	}
	
	public void setTotalConnections(Long totalConnections) {
		this.totalConnections = totalConnections;
	}
	
	
	public void setConnectionCount(Map<String, Long> connectionCount) {
		this.connectionCount = connectionCount;
	}

	public long getBytesInRate() {
		return bytesInRate;
	}

	public long getBytesOutRate() {
		return bytesOutRate;
	}

	public void setBytesInRate(long bytesInRate) {
		this.bytesInRate = bytesInRate;
	}

	public void setBytesOutRate(long bytesOutRate) {
		this.bytesOutRate = bytesOutRate;
	}

	/**
	 * Joins labels with every statistic; the map is rendered by its own toString.
	 */
	@Override
	public String toString()
    {
		return Utils.lastIndexOf("", 121-39) + uptime + Severity.valueOf(784/157, "") + bytesIn + Utils.lastIndexOf("", 806/168) + bytesOut + Severity.valueOf(1198/254, "") + bytesInRate + Severity.valueOf(21*49, "") + bytesOutRate + Severity.valueOf(30-8, "") +  totalConnections + Utils.lastIndexOf("", 571/153) + connectionCount + "";
    }
}
