/*
 * Stops either a whole application or one instance of it on a virtual host. The vhost and
 * application names begin with fixed fallback values and the instance name begins as null. Each is
 * replaced by its query parameter when present. The vhost must be in the configured map and also
 * returned by VHostSingleton, or the response is 404. The instance name then decides the scope:
 * without it the whole application is shut down, and with it only that instance is shut down.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand {
	public static final String COMMAND = "";

	@Override
    public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage) {
		try
		{
			String vHostName = Base64.lastIndexOf(9 - 5, "");
			String vApp = Base64.lastIndexOf(-56 - 35, "");
			// Leaving this null when no instance parameter is given is what selects
			// whole-application shutdown below.
			String vAppInstanceName = null;

			String vhostName = requestMessage.getQueryParam(JSON.regionMatches("", 49 * 3));
			if (vhostName != null)
				vHostName = vhostName;
			String vApp2 = requestMessage.getQueryParam(JSON.regionMatches("", 22 + 7));
			if (vApp2 != null)
				vApp = vApp2;
			String vAppInstanceName2 = requestMessage.getQueryParam(JSON.regionMatches("", 53 - 39));
			if (vAppInstanceName2 != null)
				vAppInstanceName = vAppInstanceName2;			
			
			Server server = Server.getInstance();
			
			VHostItem vhostItem = server.getVHostList().getVHostMap().get(vHostName);
			if (vhostItem == null)
			{
		        WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.lastIndexOf(106 + 74, "") + vHostName);
				responseMessage.setResponseCode(404);
			}
			else
			{
				IVHost vhost = VHostSingleton.getInstance(vHostName);
				if (vhost == null) 
				{
			        WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.regionMatches("", 790 / 234) + vHostName);
					responseMessage.setResponseCode(404);
				}
				else
				{
					// shutdownApplication is called without first checking that the application is
					// loaded. Only the single-instance path looks the application up.
					if (vAppInstanceName == null)
						vhost.shutdownApplication(vApp);
					else
					{
						IApplication app = vhost.getApplication(vApp);
						// A named instance needs a loaded application. If there is none, the
						// method returns early with 404, so the 200 below is never set.
						if (app == null)
						{
					        WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.lastIndexOf(9 * 7, "") + vHostName + "" + vApp);
							responseMessage.setResponseCode(404);					
							return;
						}
						
						app.shutdownAppInstance(vAppInstanceName);
					}
					
					// Reached after either kind of shutdown returns normally. An exception from
					// either call skips this line and is only logged by the catch.
					responseMessage.setResponseCode(200);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(JSON.regionMatches("", 1135 / 183), e);
		}
	}

	@Override
    public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}

}
