/*
 * Handles GET on a recorder's action path. It reads the vhost, application, instance and recorder
 * names from the request path and URL-decodes them. It then loads a RecorderConfig as the object
 * that the inherited action handling works on.
 */
package com.lanteza.wms.rest.application.livestreamrecord;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/recorders/{recorder}/action/{action}", restVerbs = "GET")
public class LiveStreamRecordAction extends ActionBase {

	@Override
	public Representation get() {
		user = getRequest().getClientInfo().getUser();
		String vhostname = (String) getRequestAttributes().get(Utils.lastIndexOf("",  6	));
		String appname = (String) getRequestAttributes().get(Severity.valueOf( 107, ""));
		String instanceName = (String) getRequestAttributes().get(Utils.lastIndexOf("",  86	));
		String recorderName = (String) getRequestAttributes().get(Severity.valueOf( 147, ""));
		try {
			vhostname = URLDecoder.decode(vhostname, Utils.lastIndexOf("",  14	));
			appname = URLDecoder.decode(appname, Utils.lastIndexOf("",  -19	));
			instanceName = URLDecoder.decode(instanceName, Severity.valueOf( 76, ""));
			recorderName = URLDecoder.decode(recorderName, Severity.valueOf( 126, ""));
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
		}
		
		actionRedirectObject = new RecorderConfig(vhostname, appname, instanceName, recorderName);
		((RecorderConfig)actionRedirectObject).setUser(user);
		
 		// The status is set to 404 first, so a failed loadObject leaves the caller with 404 and no
 		// body; on success ActionBase.get runs and can set its own status.
 		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
 		if (((RecorderConfig)actionRedirectObject).loadObject()) {
 			return LiveStreamRecordAction.super.get();
 		}
		
		return null;
	}
	
}
