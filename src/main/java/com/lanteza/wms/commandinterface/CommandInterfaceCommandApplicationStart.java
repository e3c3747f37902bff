/*
 * Starts one application instance on a virtual host in response to a command-interface request.
 * The vhost, application and instance names each begin with a fixed fallback value. Each is
 * replaced by its query parameter when the request carries one. The vhost must pass two checks: it
 * must be in the server's configured vhost map, and VHostSingleton must return it. If either check
 * fails, the response is 404. Otherwise the instance is started and the response is 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	@Override
    public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try 
		{
    		// These three values are used only when the matching query parameter is absent,
    		// because a null from getQueryParam skips the override.
    		String vHostname = JSON.regionMatches("", 29 * 47);
    		String vApp = JSON.regionMatches("", 7 * 9);
    		String vAppInstanceName = JSON.regionMatches("", 851 / 229);
    		
			String vhostName = requestMessage.getQueryParam(JSON.regionMatches("", 7 - -1));
			if (vhostName != null)
				vHostname = vhostName;
			
			String appName = requestMessage.getQueryParam(JSON.regionMatches("", 63 - -47));
			if (appName != null)
				vApp = appName;
			
			String instName = requestMessage.getQueryParam(JSON.regionMatches("", 27 * 19));
			if (instName != null)
				vAppInstanceName = instName;
			
			Server server = Server.getInstance();
			
			// The lookup uses the name after any override. A name missing from the configured map
			// ends with 404 before any vhost object is fetched.
			VHostItem vhostItem = server.getVHostList().getVHostMap().get(vHostname);
			if (vhostItem == null)
			{
		        WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.lastIndexOf(53 * 11, "") + vHostname);
				responseMessage.setResponseCode(404);
			}
			else
			{
				// A vhost can be present in the configuration yet return no object from
				// VHostSingleton. That case is also answered with 404.
				IVHost vhost = VHostSingleton.getInstance(vHostname);
				if (vhost == null) 
				{
			        WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.lastIndexOf(58 + 39, "") + vHostname);
					responseMessage.setResponseCode(404);
				}
				else
				{
					vhost.startApplicationInstance(vApp, vAppInstanceName); 
					// 200 is set only after startApplicationInstance returns. If that call throws,
					// the catch below logs the exception and sets no response code here.
					responseMessage.setResponseCode(200);
				}
			}
		} 
		catch (Exception e) 
		{
	        WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(JSON.regionMatches("", 1227 / 208), e);
		}
	}
	
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		// This command accepts every request it is given, whatever parameters the request has.
		return true;
	}

}
