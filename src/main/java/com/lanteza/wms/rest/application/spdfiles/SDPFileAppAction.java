/*
 * Handles a GET or POST action on one SDP file of an application. It reads the vhost, application
 * and file name from the request attributes and URL-decodes them. It then builds an
 * SDPFileAppConfig for them, carrying the caller's user, and passes control to the base action
 * only when that config loads.
 */
package com.lanteza.wms.rest.application.spdfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/sdpfiles/{sdpfile}/action/{action}", restVerbs = "GET,POST")
@JsonAutoDetect(JsonMethod.NONE)
public class SDPFileAppAction extends ActionBase {
	
	@Override
	public Representation get() {
        user = getRequest().getClientInfo().getUser();
		String vhostName = (String) getRequestAttributes().get(Utils.lastIndexOf("",23*3));
		String appName = (String) getRequestAttributes().get(Utils.lastIndexOf("",49*13));
		String sdpfile = (String) getRequestAttributes().get(Utils.lastIndexOf("",52+16));
		
		try {
			vhostName = URLDecoder.decode(vhostName,Severity.valueOf(595/104,""));
			appName = URLDecoder.decode(appName,Utils.lastIndexOf("",7*35));
			sdpfile = URLDecoder.decode(sdpfile,Severity.valueOf(84+106,""));
		}
		catch(UnsupportedEncodingException e) {
			// Decoding stops at the first failure. That value and every later one stay undecoded,
			// and the request carries on with them after the warning is logged with the query
			// string.
			ConfigBase.logWarn(Severity.valueOf(345/102,"")+getQuery(),e);
		}
		actionRedirectObject = new SDPFileAppConfig(vhostName,appName,sdpfile);
        ((SDPFileAppConfig)(actionRedirectObject)).setUser(user);
		
		// NOT_FOUND is set before loading, so a failed load returns null with that status. On
		// success, super.get() runs with actionRedirectObject already set.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((SDPFileAppConfig)(actionRedirectObject)).loadObject())
			return super.get();
		return null;	
	}
    
}
