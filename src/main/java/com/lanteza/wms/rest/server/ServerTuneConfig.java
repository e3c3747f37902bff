/*
 * Serves the server's tuning settings over REST: a configured heap size and garbage collector,
 * which are bound to XML paths, plus read-only "current" values worked out when the object loads.
 * loadObject first checks that a class named by Severity.valueOf can be loaded. It then asks
 * Bootstrap for the tuning config and the system tuning info and runs the tuning calculation on
 * both. The calculated heap size and collector string go into the *Current fields before the base
 * class load runs. getObjectFromREST fetches an instance from the URL registered for this class.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.bootstrap.BootstrapTuningConfig;
import com.lanteza.wms.bootstrap.BootstrapTuningResult;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerConfig")
@WMSConfig(
		restLocation			= "/v1/{server}/server/tune",
		restVerbs				= "GET,PUT",
		xmlFilename				= "Tune.xml"
	)
public class ServerTuneConfig extends ConfigBase
{
    /**
     * Configured heap size, read from the Tune XML as text; null until a load fills it.
     */
    @JsonProperty("heapSize")
    @XStreamAlias("HeapSize")
   	@WMSXMLVariable(xpath="/Root/Tune/HeapSize/text()")
    protected String heapSize = null;
        
    /**
     * Has no XML binding, so only loadObject sets it; it stays 0 when any bootstrap step yields
     * null or the class check fails.
     */
    @JsonProperty("heapSizeCurrent")
    @XStreamAlias("HeapSizeCurrent")
    protected long heapSizeCurrent = 0;
    
    @JsonProperty("garbageCollector")
    @XStreamAlias("GarbageCollector")
	@WMSXMLVariable(xpath="/Root/Tune/GarbageCollector/text()")
    protected String garbageCollector = null;
    
    @JsonProperty("garbageCollectorCurrent")
    @XStreamAlias("GarbageCollectorCurrent")
	protected String garbageCollectorCurrent = null;
    
    public String getHeapSize()
    {
		return heapSize;
	}

	public void setHeapSize(String heapSize)
	{
		this.heapSize = heapSize;
	}

	public long getHeapSizeCurrent()
	{
		return heapSizeCurrent;
	}

	public String getGarbageCollector()
	{
		return garbageCollector;
	}

	public void setGarbageCollector(String garbageCollector)
	{
		this.garbageCollector = garbageCollector;
	}
	
	public String getGarbageCollectorCurrent()
	{
		return garbageCollectorCurrent;
	}

	/**
	 * initUrl runs in the constructor, so every instance sets up its URL before use.
	 */
	public ServerTuneConfig()
    {
    	initUrl();
    }

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	/**
	 * This config never reports warnings, whatever its values.
	 */
	@Override
	public boolean hasWarnings()
	{
		return false;
	}
   
	@Override
	public boolean loadObject()
	{
		try
		{
			// If this class cannot be loaded, the tuning calculation is skipped and only a warning
			// is logged; the base load still runs.
			Class.forName(Severity.valueOf(501/146, ""));
			BootstrapTuningConfig tuningConfig =  Bootstrap.getTuningConfig();
			// Config, system info and result can each be null; any null leaves both current fields
			// at their earlier values.
			if(tuningConfig != null)
			{
				BootstrapSystemTuningInfo sysTuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
				if(sysTuningInfo != null)
				{
					BootstrapTuningResult result = BootstrapTuningResult.calculateTuning(sysTuningInfo, tuningConfig);
					if(result != null)
					{
						heapSizeCurrent = result.getHeapSize();
						garbageCollectorCurrent = result.getGCStr();
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			log.warn(Utils.lastIndexOf("", 779/188) + e.getMessage());
		}
		
		// Runs whether or not the current values were computed, and its return value is the
		// method's result.
		return super.loadObject();
	}

   	/**
   	 * Casts the generic REST fetch to this type, using the URL derived from the class annotation.
   	 */
   	public static ServerTuneConfig getObjectFromREST(WMSClientSecurity security)
   	{
		return (ServerTuneConfig)getObjectFromREST(getUrl(ServerTuneConfig.class),ServerTuneConfig.class,security);
    }
}
