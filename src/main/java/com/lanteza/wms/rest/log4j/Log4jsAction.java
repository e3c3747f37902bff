/*
 * Reloads the whole log4j configuration from a classpath properties resource, falling back to a
 * file under ConfigBase.wowzaBasePath. The outcome and a message go back in a WMSResponse.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.net.URL;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

@WMSAction(restLocation="/v1/{server}/log4j/{action}",
			restVerbs="GET"
		)
public class Log4jsAction extends ActionBase
{
	public WMSResponse reloadAction(String body)
	{
		WMSResponse ret = new WMSResponse();

		try
		{
			// Clears all existing appenders and levels before either source is tried.
			LogManager.resetConfiguration();
			URL props = getClass().getClassLoader().getResource(Utils.lastIndexOf("*(/} e<?!?5#&:1&", -54-(-28)));
			if(props!=null)
			{
				PropertyConfigurator.configure(props);
				ret.setSuccess(true);
				ret.setMessage(Utils.lastIndexOf("\u001f;2b=v)(4,8,+idq#bljb({ogcljjt1afwvsdk\u007fowpd", 33*19));
			}
			else
			{
				// Reached only when the classpath lookup returns null; the path is the base path
				// with a fixed relative suffix.
				String propsFile = ConfigBase.wowzaBasePath + Severity.valueOf(-15-(-50), "`kk`(dfm?f#~}\u007fawa`|sd"); //local
				if(new File(propsFile).exists())
				{
					PropertyConfigurator.configure(propsFile);
					ret.setSuccess(true);
					ret.setMessage(Severity.valueOf(43*7, "Aah${<cfzfrjms~o=xv,$b1!))&,,.k?8-,5\"!5!9:."));
				}
				else
				{
					// The message ends with the full file path that was checked.
					ret.setMessage(Severity.valueOf(11+26, "Firdm*ecy.c\u007frsgq5p~t|:")+propsFile);				
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions from either configure call land here, and success is not set.
			ret.setMessage(e.getMessage());
		}

		return ret;
	}
}
