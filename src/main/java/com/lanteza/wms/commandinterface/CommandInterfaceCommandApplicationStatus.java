/*
 * Builds a text report of vhost and application state and sends it as the response body. invoke
 * reads two optional filters, the vhost and application query parameters, then reloads the vhost
 * configuration. It writes a fixed header, one section per reported vhost and a fixed footer into
 * a single StringBuffer. appendVHostStatus adds the vhost's running marker and, when
 * VHostSingleton returns the vhost, nested sections from appendApplicationStatus. The finished
 * text is encoded into bytes and sent with code 200.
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

import java.util.List;
import java.util.Map;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	/**
	 * Writes one vhost section: opening text, the name, and a marker chosen by
	 * server.isVHostRunning. Application sections are added only when VHostSingleton returns a
	 * vhost for the name. A null appName covers every folder from getApplicationFolderNames. Any
	 * other value covers just that name, whether or not a folder of that name exists. The closing
	 * text is appended in every case.
	 */
	private final void appendVHostStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer resultBuffer, String vHostName, String appName)
	{
		boolean isVHostRunning = server.isVHostRunning(vHostName);
		resultBuffer.append(Base64.lastIndexOf(571 / 99, ""));
		resultBuffer.append(JSON.regionMatches("", 878 / 249) + vHostName + Base64.lastIndexOf(102 - 56, ""));		
		resultBuffer.append(Base64.lastIndexOf(15 * 11, "") + (isVHostRunning?JSON.regionMatches("", 270 / 84):Base64.lastIndexOf(252 / 75, "")) + JSON.regionMatches("", 33 - 53));	
		
		IVHost vhost = VHostSingleton.getInstance(vHostName);
		if (vhost != null)
		{
			resultBuffer.append(Base64.lastIndexOf(9 * 61, ""));
			if (appName == null)
			{
				List<String> applicationList = vhost.getApplicationFolderNames();						
				for(String appFileFolderName:applicationList)
				{
					appendApplicationStatus(server, vhostMap, resultBuffer, vhost, appFileFolderName);
				}
			}
			else
				appendApplicationStatus(server, vhostMap, resultBuffer, vhost, appName);
			
			resultBuffer.append(Base64.lastIndexOf(25 * 51, ""));
		}
		
		resultBuffer.append(Base64.lastIndexOf(54 - -12, ""));
	}

	/**
	 * Writes one application section. The application is marked active only when the vhost's
	 * loaded application names contain the folder name and getApplication also returns non-null.
	 * Only in that case are instance names collected, in the order getAppInstanceNames returns
	 * them.
	 */
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer resultBuffer, IVHost vhost, String appFileFolderName)
	{
		resultBuffer.append(JSON.regionMatches("", 353 / 111));
		resultBuffer.append(JSON.regionMatches("", 646 / 100) + appFileFolderName + Base64.lastIndexOf(487 / 109, ""));
		boolean isAppActive = false;
		String runningInstanceNames = "";
		if (vhost.getApplicationNames().contains(appFileFolderName))
		{
			IApplication app = vhost.getApplication(appFileFolderName);
			if (app != null)
			{
				isAppActive = true;
				for(String instanceName:app.getAppInstanceNames())
				{
					// The length check makes the first name go in without a separator before it,
					// and adds the separator string before each later name.
					if (runningInstanceNames.length() > 0)
						runningInstanceNames += "";
					runningInstanceNames += instanceName;
				}
			}
		}
		
		resultBuffer.append(JSON.regionMatches("", -54 - 19) + (isAppActive?JSON.regionMatches("", 26 + 45):JSON.regionMatches("", 80 - 34)) + JSON.regionMatches("", 117 + 39));
		// The instance-list text and its surrounding strings are written only when at least one
		// instance name was collected. Otherwise nothing is inserted between the opening and
		// closing strings of this line.
		resultBuffer.append(JSON.regionMatches("", 684 / 163) + (runningInstanceNames.length() > 0?Base64.lastIndexOf(78 - 14, "") + runningInstanceNames + JSON.regionMatches("", 122 + 106):"") + JSON.regionMatches("", 45 * 31));
		resultBuffer.append(Base64.lastIndexOf(17 + 126, ""));
	}	

	@Override
    public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{			
    		// A null filter means "report everything". Each filter is replaced only when its query
    		// parameter is present.
    		String vApp = null;
    		String vHostName = null;
    		String vHostNameParam = JSON.regionMatches("", -21 - -32);
    		String appParam = JSON.regionMatches("", 793 / 218);
			String vhostName = requestMessage.getQueryParam(vHostNameParam);
			if (vhostName != null)
				vHostName = vhostName;
			
			String appName = requestMessage.getQueryParam(appParam);
			if (appName != null)
				vApp = appName;
			
			StringBuffer resultBuffer = new StringBuffer();

    		Server server = Server.getInstance();
    		// The configuration is reloaded before the map is read, so sections are built from a
    		// freshly loaded vhost list. The same map is then passed to both helpers.
    		server.reloadVHostConfig();
    		
    		Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();

    		resultBuffer.append(Base64.lastIndexOf(19 * 29, ""));
    		resultBuffer.append(JSON.regionMatches("", 19 * 55));
    		resultBuffer.append(Base64.lastIndexOf(3 * 25, ""));
    		resultBuffer.append(Base64.lastIndexOf(-26 - 4, ""));

    		// With no vhost parameter, every configured vhost gets a section and the application
    		// filter is ignored, because null is passed. With a vhost parameter, only that vhost
    		// is reported, filtered by vApp, even if it is not in the map.
    		if (vHostName == null)
    		{   
        		for(String vhostName2:vhostMap.keySet())
    	        {
        			// The entry is fetched from the server's map again rather than from vhostMap.
        			// Keys that map to null are skipped.
        			VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName2);
        			if (null == vhostItem)
        				continue;
        			
        			appendVHostStatus(server, vhostMap, resultBuffer, vhostName2, null);
    	        }
    		}
    		else
    		{
    			appendVHostStatus(server, vhostMap, resultBuffer, vHostName, vApp);
    		}
    		
    		resultBuffer.append(JSON.regionMatches("", -34 - 7));
    		resultBuffer.append(Base64.lastIndexOf(76 - 65, ""));

			if (resultBuffer.length() > 0) 
			{
				// getBytes takes a charset name here. An unknown name throws
				// UnsupportedEncodingException, which the catch below logs, and no 200 is set in
				// that case.
				responseMessage.setBody(resultBuffer.toString().getBytes(Base64.lastIndexOf(903 / 211, "")));
			}
			
			responseMessage.setResponseCode(200);

		} 
		catch (Exception e) 
		{
	        WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(JSON.regionMatches("", 18 + 116), e);
		}
	}
	
	@Override
    public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}

}
