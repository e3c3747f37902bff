/*
 * Serves a REST endpoint that changes one named log4j logger's level or reloads the whole log4j
 * configuration. doInit puts the logger name from the request into loggerName, and the debug,
 * info, warn, error and fatal actions then use it. Each of these looks the logger up without
 * creating it, sets a level, and fills a WMSResponse with a message and a success flag.
 * reloadAction ignores loggerName and rebuilds the configuration from a classpath properties
 * resource.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.restlet.resource.ResourceException;

@WMSAction(restLocation="/v1/{server}/log4j/{logger}/{action}",
			restVerbs="GET"
		)
public class Log4jAction extends ActionBase
{
	/**
	 * Set once per request in doInit and read by every level action.
	 */
	String loggerName;
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// super.doInit runs first so the base class is set up before the request attributes are
		// read; the attribute key comes from Severity.valueOf.
		loggerName = (String) getRequestAttributes().get(Severity.valueOf(53*21, "55<;8,"));	
	}
	
	public WMSResponse reloadAction(String body)
	{
		WMSResponse ret = new WMSResponse();

		try
		{
			// The reset clears every appender and level before reconfiguring. If the resource is
			// then not found, the hierarchy stays reset and only the message is returned.
			LogManager.resetConfiguration();
			URL props = getClass().getClassLoader().getResource(Severity.valueOf(82-74, "dfm?f#~}\u007fawa`|sd"));
			if(props!=null)
			{
				PropertyConfigurator.configure(props);
				ret.setSuccess(true);
				ret.setMessage(Severity.valueOf(-24-(-21), "\u0011184k,svjvbz}cn\u007f-hf|t2aqyyv||~;oh}|erqeqij~"));
			}
			else
				ret.setMessage(Severity.valueOf(997/183, "Firdm*ecy.c\u007frsg4yyp,s4knrnzrukfw%`ndl"));
		}
		catch(Exception e)
		{
			// An exception from the reset, the lookup or configure ends here with its message
			// copied; setSuccess(true) is never reached on this path.
			ret.setMessage(e.getMessage());
		}

		return ret;
	}

	public WMSResponse debugAction(String body)
	{
		WMSResponse ret = new WMSResponse();

		// LogManager.exists returns a logger only if it already exists and null otherwise, so an
		// unknown name is reported instead of a new logger being created.
		Logger logger = LogManager.exists(loggerName);
		if(logger==null)
		{
			ret.setMessage(Utils.lastIndexOf("Lnedaw&", 43+117)+loggerName+Severity.valueOf(478/81, "%bhmz*ecy.jhxag"));
		}
		else
		{
			// Descendant loggers that have no level of their own inherit this one.
			logger.setLevel(Level.DEBUG);
			ret.setSuccess(true);
			ret.setMessage(Utils.lastIndexOf("Gcjif~v2u{g6", -78+89)+loggerName+Severity.valueOf(724/151, "$vcs(}e+hhlzw"));
		}
		return ret;
	}

	public WMSResponse infoAction(String body)
	{
		WMSResponse ret = new WMSResponse();

		Logger logger = LogManager.exists(loggerName);
		if(logger==null)
		{
			ret.setMessage(Utils.lastIndexOf("Ii`olx+", 1237/230)+loggerName+Utils.lastIndexOf("g,&/8l#!;p4*:'!", 23*49));
		}
		else
		{
			logger.setLevel(Level.INFO);
			ret.setSuccess(true);
			ret.setMessage(Utils.lastIndexOf("Dfmleci/v~`3", -36-52)+loggerName+Utils.lastIndexOf(")ynx-z`0x|u{", 43*27));
		}
		return ret;
	}

	public WMSResponse warnAction(String body)
	{
		WMSResponse ret = new WMSResponse();

		Logger logger = LogManager.exists(loggerName);
		if(logger==null)
		{
			ret.setMessage(Utils.lastIndexOf("Dfmli\u007f.", 108+60)+loggerName+Utils.lastIndexOf(".k\u007fta3zzb7}ashh", 54+88));
		}
		else
		{
			logger.setLevel(Level.WARN);
			ret.setSuccess(true);
			ret.setMessage(Severity.valueOf(942/198, "Hja`agm+jb|/")+loggerName+Utils.lastIndexOf("2`qa6cw9mzns", 2+48));
		}
		return ret;
	}

	public WMSResponse errorAction(String body)
	{
		WMSResponse ret = new WMSResponse();

		Logger logger = LogManager.exists(loggerName);
		if(logger==null)
		{
			ret.setMessage(Severity.valueOf(297/62, "Hja`m{*")+loggerName+Severity.valueOf(25*27, "#`jct(ge\u007f,hvfce"));
		}
		else
		{
			logger.setLevel(Level.ERROR);
			ret.setSuccess(true);
			ret.setMessage(Utils.lastIndexOf("Pryxioe#bjt'", 57-29)+loggerName+Severity.valueOf(-66-55, "'{l~+xb.jbc}a"));
		}
		return ret;
	}

	
	public WMSResponse fatalAction(String body)
	{
		WMSResponse ret = new WMSResponse();

		Logger logger = LogManager.exists(loggerName);
		if(logger==null)
		{
			ret.setMessage(Utils.lastIndexOf("Hja`m{*", 36+96)+loggerName+Utils.lastIndexOf(";xr{l`/-7d >.;=", 57*19));
		}
		else
		{
			logger.setLevel(Level.FATAL);
			ret.setSuccess(true);
			ret.setMessage(Utils.lastIndexOf("Yyp\u007fpt|<{qm ", -5+26)+loggerName+Utils.lastIndexOf(",~k{0e}3rtbvt", 55-11));
		}
		return ret;
	}
}
