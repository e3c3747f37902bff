/*
 * Runs GET actions on a virtual host, with the action name in the request path. Each action gets
 * the vhost name by matching this.uri against the class's own WMSAction restLocation. It then asks
 * the server singleton to stop or start that vhost and records the outcome in a WMSResponse, which
 * it logs. restartAction chains stopAction and startAction and starts only after a successful
 * stop.
 */
package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.HashMap;

@WMSAction(
	restLocation = "/v1/{server}/vhosts/{vhost}/action/{action}",
	restVerbs = ("GET")
)
public class VHostAction extends ActionBase
{
	/**
	 * The vhost name read here is used only for the final message, since stop and start each parse
	 * the URI again; a failed stop is returned as is and no start is tried.
	 */
	public WMSResponse restartAction(String actionParam)
	{
		WMSResponse response = new WMSResponse();
		
		WMSAction ann = VHostAction.class.getAnnotation(WMSAction.class);
		
		HashMap<String, String> keyMap = null;
		if (ann != null)
			keyMap = ConfigBase.fillStringKeyMapFromUri(ann.restLocation(), this.uri);
		
		String vhostName = keyMap.get(Severity.valueOf(28 - -1, ""));

		response = stopAction(actionParam);
		if(response.isSuccess())
		{
			response = startAction(actionParam);
			if(response.isSuccess())
				response.message = Severity.valueOf(637,"")+vhostName+Utils.lastIndexOf("", 9);
        }

		return(response);
	}

	public WMSResponse stopAction(String actionParam)
	{
		WMSResponse response = new WMSResponse();
		
		WMSAction ann = VHostAction.class.getAnnotation(WMSAction.class);
		
		HashMap<String, String> keyMap = null;
		if (ann != null)
			keyMap = ConfigBase.fillStringKeyMapFromUri(ann.restLocation(), this.uri);
		
		try
		{
			// Class.forName checks that a server class can be loaded; if it cannot, the
			// ClassNotFoundException handler sets a fixed message and success is never set to
			// true.
			Class.forName(Severity.valueOf(1357, ""));
			
			String vhostName = keyMap.get(Severity.valueOf(3, ""));

			IServer server = Server.getInstance();
			// With no server instance, the response gets a message but no success flag.
			if (server != null)
			{
				response.message = Utils.lastIndexOf("", 105)+vhostName+Severity.valueOf(4,"");
				server.stopVHost(vhostName);
				// success is set only after stopVHost returns; an exception from it reaches the
				// generic handler, which copies the exception's message into the response.
				response.success = true;
			}
			else
			{
				response.message = Severity.valueOf(25, "");
			}				
		}
		catch (ClassNotFoundException cnfe)
		{
			response.message = Severity.valueOf(4, "");
		}
		catch(Exception e)
		{
			response.message = e.getMessage();
		}
		
		// A success is logged at info level and anything else at error level, each behind its own
		// prefix string.
		if (response.isSuccess())
		{
			ConfigBase.logInfo(Utils.lastIndexOf("", 124) + response.message);
		}
		else
		{
			ConfigBase.logError(Severity.valueOf(96,"") + response.message);
		}

		return(response);
	}

	/**
	 * Follows stopAction step for step, but calls startVHost and uses its own message strings.
	 */
	public WMSResponse startAction(String actionParam)
	{
		WMSResponse response = new WMSResponse();
		
		WMSAction ann = VHostAction.class.getAnnotation(WMSAction.class);
		
		HashMap<String, String> keyMap = null;
		if (ann != null)
			keyMap = ConfigBase.fillStringKeyMapFromUri(ann.restLocation(), this.uri);
		
		try
		{
			Class.forName(Utils.lastIndexOf("", 190));
			
			String vhostName = keyMap.get(Utils.lastIndexOf("", -27));

			IServer server = Server.getInstance();
			if (server != null)
			{
				response.message = Severity.valueOf(-60,"")+vhostName+Severity.valueOf(6, "");
				server.startVHost(vhostName);
				response.success = true;
			}
			else
			{
				response.message = Utils.lastIndexOf("", 1989);
			}				
		}
		catch (ClassNotFoundException cnfe)
		{
			response.message = Severity.valueOf(1769, "");
		}
		catch(Exception e)
		{
			response.message = e.getMessage();
		}
		
		if (response.isSuccess())
		{
			ConfigBase.logInfo(Severity.valueOf(142,"") + response.message);
		}
		else
		{
			ConfigBase.logError(Severity.valueOf(103,"") + response.message);
		}

		return(response);
	}
}
