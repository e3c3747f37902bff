/*
 * Handles a GET action on a named transcoder template. It reads and URL-decodes the vhost and
 * template names from the request. It then loads the template and, only if that succeeds, passes
 * control to the base action handling with the template as the redirect target.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/action/{action}", restVerbs="GET")
public class TranscoderTemplateAction extends ActionBase {

	@Override
	public Representation get()
	{
		Representation ro = null;	
		
		user = getRequest().getClientInfo().getUser();
		
		String name = Severity.valueOf(785/113, "");
		String vhostName=(String)getRequestAttributes().get(name);

		name = Utils.lastIndexOf("", 5*33);
		String templateName=(String)getRequestAttributes().get(name);

    // If decoding throws, a warning is logged and the undecoded value is kept. If the first decode
    // succeeded, vhostName stays decoded while templateName stays raw.
    try
    {
      name = Severity.valueOf(49-14, "");
      vhostName = URLDecoder.decode(vhostName, name);

      name = Severity.valueOf(11*35, "");
      templateName = URLDecoder.decode(templateName, name);
    }
    catch (UnsupportedEncodingException e)
    {
    	name = Severity.valueOf(-35-33, "");
      ConfigBase.logWarn(name + getQuery(), e);
    }

		actionRedirectObject = new TranscoderTemplateConfig(vhostName, templateName);
		((TranscoderTemplateConfig)actionRedirectObject).setUser(user);
		// Setting 404 first means a failed load leaves that status and returns null.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((TranscoderTemplateConfig)actionRedirectObject).loadObject())
		{
			ro = super.get();
		}
		return ro;
	}

}
