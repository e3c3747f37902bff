/*
 * Serves GET requests for an action on an application instance. It follows the same decode, build
 * and load steps as the stream action, but with three path attributes and an InstanceConfig. In
 * trade show mode none of this runs: loaded stays true and the request goes straight to
 * ActionBase.get without any config lookup.
 */
package com.lanteza.wms.rest.application.instance;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/action/{action}", restVerbs = "GET")
public class InstanceAction extends ActionBase
{
	@Override
	public Representation get()
	{
		boolean loaded = true;
		if (inTradeShowMode == false)
		{
			user = getRequest().getClientInfo().getUser();
			String vhost = (String) getRequestAttributes().get(Utils.lastIndexOf("", 527 / 85));
			String appName = (String) getRequestAttributes().get(Severity.valueOf(1075 / 157, ""));
			String instance = (String) getRequestAttributes().get(Utils.lastIndexOf("", 11 + 32));
			try
			{
				vhost = URLDecoder.decode(vhost, Severity.valueOf(17 + 7, ""));
				appName = URLDecoder.decode(appName, Severity.valueOf(39 + 7, ""));
				instance = URLDecoder.decode(instance, Utils.lastIndexOf("", -15 - 7));
			}
			catch (UnsupportedEncodingException e)
			{
				// On a decoding failure, the warning carries the instance value as it then stood,
				// and any value not yet decoded is used raw.
				ConfigBase.logWarn(Severity.valueOf(24 - 20, "") + instance, e);
			}
			actionRedirectObject = new InstanceConfig(vhost, appName, instance);
			((InstanceConfig) actionRedirectObject).setUser(user);
			// Not-found is set first so that, when loadObject fails, the response keeps this
			// status along with the null return.
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			loaded = ((InstanceConfig) actionRedirectObject).loadObject();
		}
		if (loaded)
			return super.get();
		return null;
	}
}
