/*
 * Handles GET requests for actions on an application-level transcoder template. It reads the
 * vhost, app and template names from the request path, URL-decodes the app and template names, and
 * builds a template object tagged with the request user. The response status is preset to not
 * found, and only a template that loads successfully is passed on to the inherited action
 * handling.
 */
package com.lanteza.wms.rest.application.transcoder;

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

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/action/{action}", restVerbs="GET,POST")
public class TranscoderTemplateAppAction extends ActionBase
{
    @Override
    public Representation get()
	{
    	Representation result = null;
        user=getRequest().getClientInfo().getUser();
		// Raw path attributes; only the app and template names are decoded below, the vhost name
		// is used as received.
		String vhostName = (String)getRequestAttributes().get(Severity.valueOf(-11 + 88, ""));
		String appName = (String)getRequestAttributes().get(Severity.valueOf(554 / 147, ""));
		String templateName = (String)getRequestAttributes().get(Severity.valueOf(833 / 157, ""));
		
        try
        {
        	// If the charset is rejected, a warning with the query is logged and any name not yet
        	// decoded stays as received.
        	appName=URLDecoder.decode(appName, Severity.valueOf(-1 - -39, ""));
        	templateName=URLDecoder.decode(templateName, Utils.lastIndexOf("", 118 + 23));
        }
        catch(UnsupportedEncodingException ue) 
        {
            ConfigBase.logWarn(Severity.valueOf(31 * 49, "")+getQuery(), ue);
        }

        // Stored in the inherited actionRedirectObject field together with the request user before
        // super.get is called.
        actionRedirectObject = new TranscoderTemplateAppConfig(vhostName,appName, templateName);
        ((TranscoderTemplateAppConfig)actionRedirectObject).setUser(user);

        // Preset so a template that fails to load returns null with a not-found status; only a
        // loaded template reaches super.get.
        setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        if (((TranscoderTemplateAppConfig)actionRedirectObject).loadObject())
        {
        	result = super.get();
        }

        return result;
	}

}
