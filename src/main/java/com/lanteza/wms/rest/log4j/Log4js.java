/*
 * Builds a snapshot of every current log4j logger with its effective level for a read-only REST
 * listing. loadObject clears loggerConfigs, then walks up each logger's parents until it finds a
 * level, and stores the name and level as a WMSLoggerConfig.
 */
package com.lanteza.wms.rest.log4j;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonProperty;

@WMSAction(restLocation="/v1/{server}/log4j",
			restVerbs="GET"
		)
@XStreamAlias("loggers")
public class Log4js extends ConfigBase
{
	/**
	 * One name/level pair in the listing; logLevel may be inherited rather than set on the logger
	 * itself.
	 */
	public static class WMSLoggerConfig extends ConfigBase
	{
		@JsonProperty("name")
		public String name;

		@JsonProperty("logLevel")
		public String logLevel;	

		public WMSLoggerConfig(String name,String logLevel)
		{
			this.name = name;
			this.logLevel = logLevel;
		}
	}
	
	@JsonProperty("loggers")
	@XStreamImplicit(itemFieldName="logger")
	private List<WMSLoggerConfig> loggerConfigs = null;

	public Log4js()
	{
		super();
		loggerConfigs = new ArrayList<WMSLoggerConfig>();
	}

    @Override
	public boolean loadObject() 
    {
		// Clearing first stops a second load from appending duplicates.
		loggerConfigs.clear();
		Enumeration<?> loggerSet = LogManager.getCurrentLoggers();
		while(loggerSet.hasMoreElements())
		{
			Logger logger = (Logger) loggerSet.nextElement();	
			Level logLevel = logger.getLevel();
			Category parent = logger.getParent();
	
			// walk up the hierarchy to find the effective level
			while(logLevel==null && parent!=null)
	        {
	        	logLevel = parent.getLevel();
	        	parent = parent.getParent();
	        }
			
			// When no ancestor has a level either, a fixed label from Utils.lastIndexOf is stored.
			// For example, a.b with no level under a set to WARN yields WARN.
			if(logLevel == null)
				loggerConfigs.add(new WMSLoggerConfig(logger.getName(),Utils.lastIndexOf("Vjnhh\u007fg", 151/46)));
			else
				loggerConfigs.add(new WMSLoggerConfig(logger.getName(),logLevel.toString()));
		}

		return true;
	}
}
