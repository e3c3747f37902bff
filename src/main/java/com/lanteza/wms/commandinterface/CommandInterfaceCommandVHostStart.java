/*
 * Starts a named virtual host on request. The vhost query parameter is required, and without it
 * the response is 400. A vhost that is already running is not started again, and the response is
 * still 200. Otherwise the configuration is reloaded and the vhost is started only if it is listed
 * there, or else the response is 404. Any exception during these steps is logged and answered with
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

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	@Override
    public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage) 
	{
		try
		{
			Server server = Server.getInstance();
			
			String vhostName = requestMessage.getQueryParam(JSON.regionMatches("", 879 / 151));
	        if (vhostName == null)
	        {
	        	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.regionMatches("", 1087 / 178));
	        	responseMessage.setResponseCode(400);
	        }
	        else
	        {		        
	        	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(Base64.lastIndexOf(281 / 87, "") + vhostName);
		        
	        	// Reloading and starting happen only for a vhost that is not running, so a
	        	// repeated request returns 200 without a second start.
	        	if (!server.isVHostRunning(vhostName))
	        	{
	        		// make sure VHost.xml is freshly loaded
	        		server.reloadVHostConfig();
	        		
	        		// does it exist in the VHost.xml file?
	            	VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
	            	if (vhostItem == null)
	            	{
	            		// no
	    		        WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.regionMatches("", 13 - 50) + vhostName);
	            	    responseMessage.setResponseCode(404);
	            	    // This early return keeps the 200 set below from overwriting the 404.
	            	    return;
	            	}

	            	// yes, start it
	        		server.startVHost(vhostName);
	        	}

	            responseMessage.setResponseCode(200);
	        }
		}
		catch (Exception e)
		{
    	    WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.regionMatches("", 41 * 57), e);
    	    // Covers failures from isVHostRunning, reloadVHostConfig and startVHost alike.
    	    responseMessage.setResponseCode(500);
		}
        
	}
	
	@Override
    public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}
}
