package com.lanteza.wms.rest.application.streamfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhost.streamfiles.StreamFileConfig;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/streamfiles/{streamfile}/action/{action}", restVerbs = "GET,POST")
public class StreamFileAppAction extends ActionBase
{

	@Override
	public Representation get()
	{
		user = this.getRequest().getClientInfo().getUser();
		String vhostName = (String) this.getRequestAttributes().get(Severity.valueOf(4, "rmit|"));
		String appName = (String) this.getRequestAttributes().get(Utils.lastIndexOf("gwxGkfi", 6));
		String streamFile = (String) this.getRequestAttributes().get(Utils.lastIndexOf("((/;>mgkoa", 1403));

		try
		{
			vhostName = URLDecoder.decode(vhostName, Utils.lastIndexOf("\u0004\u0006\u0015ym", -15));
			appName = URLDecoder.decode(appName, Utils.lastIndexOf("PRA%1", 5));
			streamFile = URLDecoder.decode(streamFile, Utils.lastIndexOf("SSN$2", 6));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.valueOf(62, "Kq3423+72\",i/%/\"*&>6hs") + this.getQuery(), e);
		}

		StreamFileAppConfig streamFileAppConfig = new StreamFileAppConfig(vhostName, appName, streamFile);
		if (!isInsideDir(streamFileAppConfig.getBaseDir(), streamFile))
		{
			this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
		actionRedirectObject = streamFileAppConfig;
		((StreamFileConfig) actionRedirectObject).setUser(user);
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((StreamFileAppConfig) actionRedirectObject).loadObject())
			return super.get();
		else
			return null;
	}

	private static boolean isInsideDir(String baseDir, String name)
	{
		try
		{
			File base = new File(baseDir == null ? "" : baseDir).getAbsoluteFile().getCanonicalFile();
			File target = new File(base, name + ".stream").getCanonicalFile();
			return target.toPath().startsWith(base.toPath()) && !target.equals(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}

}
