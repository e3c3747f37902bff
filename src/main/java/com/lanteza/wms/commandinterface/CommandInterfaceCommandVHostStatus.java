/*
 * Reports whether virtual hosts are running and writes the report as the response body. It reloads
 * the virtual host configuration first, then reads the host map. With no host given in the query,
 * every configured host is listed with its running flag. With a host name, only that host is
 * reported, or 404 is returned if it is not in the map. Any exception is logged as a warning and
 * answered with 500.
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

import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			// The reload runs before the map is read, so the listing reflects the configuration as
			// it is now rather than as it was at startup.
			server.reloadVHostConfig();
			StringBuffer statusData = new StringBuffer();
			
			Map vHostMap = server.getVHostList().getVHostMap();
			
			// The presence of this query parameter chooses the branch: null means list all hosts,
			// any other value is taken as one host name.
			String inputName = request.getQueryParam(JSON.regionMatches("", 958 / 163));
			if (inputName == null)
			{
				statusData.append(JSON.regionMatches("", 1026 / 148));
				statusData.append(Base64.lastIndexOf(94 + 74, ""));
				statusData.append(JSON.regionMatches("", 45 * 55));
				statusData.append(Base64.lastIndexOf(37 - -62, ""));
				// Each key is looked up again in the host list rather than read from the captured
				// map's values.
				for (String vhostName : (Set<String>) vHostMap.keySet())
				{
					VHostItem vHostItem = server.getVHostList().getVHostMap().get(vhostName);
					// A key that maps to null is skipped, so it adds nothing to the body.
					if (vHostItem == null)
						continue;
					
					boolean isRunning = server.isVHostRunning(vhostName);
					statusData.append(JSON.regionMatches("", -2 + 101));
					statusData.append(Base64.lastIndexOf(-66 - -55, "") + vhostName + JSON.regionMatches("", 43 * 9));
					// The running state is written as one of two fixed fragments, picked by
					// isRunning, between fixed opening and closing pieces.
					statusData.append(Base64.lastIndexOf(593 / 123, "") + (isRunning ? JSON.regionMatches("", 759 / 126) : JSON.regionMatches("", 15 * 27)) + Base64.lastIndexOf(779 / 223, ""));
					statusData.append(Base64.lastIndexOf(58 - 47, ""));
				}
				statusData.append(JSON.regionMatches("", -52 - -12));
				statusData.append(JSON.regionMatches("", 33 - -39));	
			}
			else
			{
				VHostItem vHostItem = server.getVHostList().getVHostMap().get(inputName);
				// An unknown name ends the call here with 404 and no body; the 200 below is never
				// set.
				if (vHostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.lastIndexOf(29 * 51, "") + inputName);
					response.setResponseCode(404);
					return;
				}

				boolean isRunning = server.isVHostRunning(inputName);
				statusData.append(JSON.regionMatches("", 116 - 43));
				statusData.append(Base64.lastIndexOf(20 + 8, ""));
				statusData.append(JSON.regionMatches("", 975 / 209));
				statusData.append(Base64.lastIndexOf(1078 / 155, ""));
				statusData.append(Base64.lastIndexOf(1219 / 201, ""));
				statusData.append(Base64.lastIndexOf(54 + 12, "") + inputName + Base64.lastIndexOf(93 + 110, ""));
				statusData.append(Base64.lastIndexOf(811 / 136, "") + (isRunning ? JSON.regionMatches("", 219 / 37) : JSON.regionMatches("", 13 * 49)) + JSON.regionMatches("", 45 + 7));
				statusData.append(Base64.lastIndexOf(-8 + 57, ""));
				statusData.append(Base64.lastIndexOf(799 / 130, ""));
				statusData.append(JSON.regionMatches("", 1465 / 234));

			}
			
			// The body is set only if something was appended; the response code is 200 either way.
			if (statusData.length() 
					> 0)
				response.setBody(statusData.toString().getBytes(Base64.lastIndexOf(83 - 60, "")));
			
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Any failure, including one from the config reload, gives 500 with no body set here.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.regionMatches("", 15 * 43), e);
			response.setResponseCode(500);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		
		// Accepts every request regardless of its content.
		return true;
	}
	
}
