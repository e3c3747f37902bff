package com.lanteza.wms.rest.application.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhost.smil.SMILFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFiles")
@WMSAction( restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/smilfiles/{smilfile}/action/{action}", restVerbs="GET,POST")
public class SMILFileAppAction extends ActionBase
{
	public SMILFileAppAction()
	{
	}
	
	@Override
	public Representation get()
	{
		user = getRequest().getClientInfo().getUser(); 
		
		String vhostName = (String)this.getRequestAttributes().get(Severity.valueOf(4,"rmit|"));
		String appName = (String)this.getRequestAttributes().get(Utils.lastIndexOf("euvIido", 4));
		String smilFile = (String)this.getRequestAttributes().get(Severity.valueOf(925,"nsvlgkoa"));
		
		try
		{
    		vhostName = URLDecoder.decode(vhostName, Severity.valueOf(71,"\u0012\u001c\u000fgs"));
    		appName = URLDecoder.decode(appName, Utils.lastIndexOf("EET>,", 176));
    		smilFile = URLDecoder.decode(smilFile, Utils.lastIndexOf("SSN$2", 6));
		}
		catch (UnsupportedEncodingException e)
		{
            ConfigBase.logWarn(Utils.lastIndexOf("Pht}yzd~ykk0t|p{q\u007fy\u007f#:", 5) + this.getQuery(),e);
		}		
		
		actionRedirectObject = new SMILFileAppConfig(vhostName, appName, smilFile);
		((SMILFileConfig)actionRedirectObject).setUser(user);
        
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((SMILFileConfig)actionRedirectObject).loadObject())
			return super.get();
		
		return null;
	}
}
