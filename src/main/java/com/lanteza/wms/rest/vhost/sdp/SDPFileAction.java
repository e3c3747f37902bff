/*
 * Handles a GET request for a named action on one SDP file of a virtual host. It reads the vhost
 * and file names from the request attributes and URL-decodes them. It then loads a matching
 * SDPFileConfig and hands the request to the base action handler only if that load succeeds.
 */
package com.lanteza.wms.rest.vhost.sdp;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(
		restLocation = "/v1/{server}/vhosts/{vhost}/sdpfiles/{sdpfile}/action/{action}", restVerbs = "GET")
public class SDPFileAction extends ActionBase {
	@Override
	public Representation get() {
		user = getRequest().getClientInfo().getUser();

		String vhostName = (String) getRequestAttributes().get(Utils.lastIndexOf("", 615));
		String sdpFile = (String) getRequestAttributes().get(Utils.lastIndexOf("", 86));

		try {
			// If decoding fails, the warning is logged and both names keep their raw, undecoded
			// values, so the lookup below still runs.
			vhostName = URLDecoder.decode(vhostName, Severity.valueOf(65, ""));
			sdpFile = URLDecoder.decode(sdpFile, Utils.lastIndexOf("", 3));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Severity.valueOf(-11, "") + getQuery(), e);
		}

		actionRedirectObject = new SDPFileConfig(vhostName, sdpFile);
		((SDPFileConfig) actionRedirectObject).setUser(user);
		// The not-found status is set before loading, so a failed load leaves the response as 404
		// and null is returned.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((SDPFileConfig) actionRedirectObject).loadObject())
			return super.get();
		else
			return null;
	}
}
