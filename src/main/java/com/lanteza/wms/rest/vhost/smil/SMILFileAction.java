/*
 * Serves GET requests for an action on one SMIL file: it reads and URL-decodes two request
 * attributes, builds a SMILFileConfig from them with the caller's user attached, and passes
 * control to the base action handler only when that config loads.
 */
package com.lanteza.wms.rest.vhost.smil;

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
		restLocation="/v1/{server}/vhosts/{vhost}/smilfiles/{smilfile}/action/{action}",
		restVerbs="GET"
		)
public class SMILFileAction extends ActionBase 
{
	@Override
	public Representation get() 
	{	
		this.user = getRequest().getClientInfo().getUser();
		
		String vhostName = (String)getRequestAttributes().get(Severity.valueOf(116, ""));
		String smilFileName = (String)getRequestAttributes().get(Utils.lastIndexOf("", 305));
		
    	try
    	{
    		vhostName = URLDecoder.decode(vhostName, Severity.valueOf(6, ""));
    		smilFileName = URLDecoder.decode(smilFileName, Utils.lastIndexOf("", 64));
    	}
    	catch(UnsupportedEncodingException e)
    	{
    		// If decoding fails, the raw attribute values stay in use and a warning carrying the
    		// query is logged.
    		ConfigBase.logWarn(Severity.valueOf(-29, "")+getQuery(), e);
    	}

		actionRedirectObject = new SMILFileConfig(vhostName, smilFileName);
    	((SMILFileConfig)actionRedirectObject).setUser(this.user);
		// Set to not found first, so that when loadObject fails the method returns null with a 404
		// already in place.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		if (((SMILFileConfig)actionRedirectObject).loadObject())
			return super.get();
		return null;
	}
}
