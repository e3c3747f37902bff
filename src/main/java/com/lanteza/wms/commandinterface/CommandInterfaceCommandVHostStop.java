/*
 * Stops a virtual host named by a query parameter. A missing name gives 400. A host that is not
 * running gets 200 with nothing done. A running host that is absent from the host map gives 404.
 * Otherwise the host is stopped and 200 is returned, and any exception is logged and answered with
 * 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			String vhostName = request.getQueryParam(JSON.regionMatches("", 67 + 76));
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.lastIndexOf(31 * 57, ""));
				response.setResponseCode(400);
				return;
			}
			
			// The request is logged before the running check, so names that lead to no action are
			// logged too.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.lastIndexOf(5 * 51, "") + vhostName);
			
			// Because the map is checked only for running hosts, an unknown name that is not
			// running still gets 200 rather than 404.
			if (server.isVHostRunning(vhostName))
			{
				VHostItem vHostItem = server.getVHostList().getVHostMap().get(vhostName);
				if (vHostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.regionMatches("", 419 / 104) + vhostName);
					response.setResponseCode(404);
					return;
				}
				
				// This runs only after both the running check and the map lookup have passed.
				server.stopVHost(vhostName);
			}

			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.regionMatches("", -18 - 40), e);
			response.setResponseCode(500);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		
		return true;
	}
	
}
