/*
 * Handles a GET action request on one application. It decodes the virtual host and application
 * names from the request path and loads that application's configuration as the object the action
 * is redirected to. ActionBase then carries out the action only if the load succeeded.
 */
package com.lanteza.wms.rest.application;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/action/{action}", restVerbs = "GET")
public class ApplicationAction extends ActionBase
{

	public Representation get()
	{
		boolean status = true;
		// In trade show mode nothing is loaded and status stays true, so the base action runs
		// directly.
		if (!ActionBase.inTradeShowMode)
		{
			user = getRequest().getClientInfo().getUser();
			String vHostName = (String) getRequestAttributes().get(Utils.lastIndexOf("", 52 + 105));
			String applicationName = (String) getRequestAttributes().get(Utils.lastIndexOf("", 47 + 110));
			try
			{
				vHostName = URLDecoder.decode(vHostName, Severity.valueOf(9*27,""));
				applicationName = URLDecoder.decode(applicationName, Utils.lastIndexOf("", 27 - -24));
			}
			catch(UnsupportedEncodingException e)
			{
				ConfigBase.logWarn(Severity.valueOf(35*41,"")+applicationName, e);
			}
			this.actionRedirectObject = new ApplicationConfig(vHostName, applicationName);
			((ApplicationConfig)this.actionRedirectObject).setUser(user);
			// Not-found is set before loading, so a failed load, which returns null below, leaves
			// that status in place unless loading sets another.
			this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			status = ((ApplicationConfig)this.actionRedirectObject).loadObject();
		}
		
		if(status)
			return super.get();
		return null;
	}

}
