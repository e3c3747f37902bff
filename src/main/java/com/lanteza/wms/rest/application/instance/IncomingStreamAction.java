/*
 * Serves GET requests for an action on one incoming stream. It reads four path attributes from the
 * request, URL-decodes them, and builds an IncomingStreamConfig for that stream with the caller's
 * user attached. The request goes on to ActionBase.get only when the config's loadObject reports
 * the stream as found; otherwise the method returns a null representation.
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

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/streams/{stream}/action/{action}", restVerbs = "GET")
public class IncomingStreamAction extends ActionBase
{
	@Override
	public Representation get()
	{
		user = getRequest().getClientInfo().getUser();
		String vhost = (String) getRequestAttributes().get(Severity.valueOf(-65 - 58, ""));
		String appName = (String) getRequestAttributes().get(Severity.valueOf(26 + 48, ""));
		String instance = (String) getRequestAttributes().get(Severity.valueOf(40 - 19, ""));
		String streamName = (String) getRequestAttributes().get(Severity.valueOf(49 * 9, ""));
		try
		{
			// If a decode call throws, the values assigned before it stay decoded, while that
			// value and any later ones keep their raw attribute form and are still used to build
			// the config.
			vhost = URLDecoder.decode(vhost, Severity.valueOf(63 + 66, ""));
			appName = URLDecoder.decode(appName, Utils.lastIndexOf("", -7 - -43));
			instance = URLDecoder.decode(instance, Utils.lastIndexOf("", 172 / 36));
			streamName = URLDecoder.decode(streamName, Severity.valueOf(13 * 9, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.lastIndexOf("", -19 - 28) + getQuery(), e);
		}
		actionRedirectObject = new IncomingStreamConfig(vhost, appName, instance, streamName);
		((IncomingStreamConfig) actionRedirectObject).setUser(user);
		// Not-found is set before the lookup so that a failed loadObject leaves this status on the
		// response along with the null return.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((IncomingStreamConfig) actionRedirectObject).loadObject())
			return super.get();
		return null;
	}
}
