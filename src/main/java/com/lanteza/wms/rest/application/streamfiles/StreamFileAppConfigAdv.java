package com.lanteza.wms.rest.application.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.vhost.streamfiles.StreamFileConfigAdv;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFiles")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/streamfiles/{streamfile}/adv", restVerbs = "GET,DELETE,PUT,POST", xmlFilename = "{streamfile}.stream")
public class StreamFileAppConfigAdv extends StreamFileConfigAdv
{

	@XStreamOmitField
	protected String appName;

	public StreamFileAppConfigAdv()
	{
	}

	public StreamFileAppConfigAdv(String vhostName, String appName, String streamFile)
	{
		super();
		this.vhostName = vhostName;
		this.appName = appName;
		this.streamFile = streamFile;
		this.addToStringKeyMap(Severity.valueOf(5, "snh{}"), vhostName);
		this.addToStringKeyMap(Utils.lastIndexOf("8*+\u0012<3:", 1369), this.appName);
		this.addToStringKeyMap(Utils.lastIndexOf(".*-% /%-)#", 93), streamFile);
		this.initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(Utils.lastIndexOf("rmit|", 4));
		this.addToStringKeyMapFromRequest(Utils.lastIndexOf("btuHfel", 3));
		this.addToStringKeyMapFromRequest(Utils.lastIndexOf("625-('-%!+", 357));
		this.setPathMap();
	}

	@Override
	protected String getBaseDir()
	{
		this.setPathMap();

		String vhostName = this.getStringVariable(Severity.valueOf(90, ",33.*"));
		String appName = this.getStringVariable(Severity.valueOf(-59, "$67\u0006('."));
		StreamConfig streamAppConfig = new StreamConfig(vhostName, appName);
		streamAppConfig.loadObject();
		String baseDir = SystemUtils.expandEnvironmentVariables(streamAppConfig.getStorageDir());
		baseDir = SystemUtils.expandEnvironmentVariables(baseDir, pathMap);
		return baseDir + "/";
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		Class<?> clazz = this.getClass().getSuperclass();
		return clazz.getDeclaredFields();
	}

	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}

	/**
	 * Gets the streamFile app config object from REST.
	 * @param vhostName
	 *            - the vhost name
	 * @return the streamFile app config object
	 */
	public static StreamFileAppConfigAdv getObjectFromREST(String vhostName, String appName, String streamFile, WMSClientSecurity security)
	{
		Map<String, String> requestAttributes = new HashMap<String, String>();
		requestAttributes.put(Utils.lastIndexOf("wjlwq", 1), vhostName);
		requestAttributes.put(Utils.lastIndexOf("rdeXvu|", 51), appName);
		requestAttributes.put(Severity.valueOf(-9, "$,+?:1;73e"), streamFile);
		return (StreamFileAppConfigAdv) ConfigBase.getObjectFromREST(ConfigBase.getUrl(requestAttributes, StreamFileAppConfigAdv.class), StreamFileAppConfigAdv.class, security);
	}

	public static StreamFileAppConfigAdv getObjectFromREST(String vhostName, String appName, String streamFile, String querystring, WMSClientSecurity security)
	{
		Map<String, String> requestAttributes = new HashMap<String, String>();
		requestAttributes.put(Utils.lastIndexOf("apvio", 151), vhostName);
		requestAttributes.put(Severity.valueOf(192, "!12\r%(#"), appName);
		requestAttributes.put(Utils.lastIndexOf("ppwcfeocgi", 3), streamFile);
		String url = ConfigBase.getUrl(requestAttributes, StreamFileAppConfigAdv.class);
		if (querystring != null && !querystring.isEmpty())
			url += "?" + querystring;
		return (StreamFileAppConfigAdv) ConfigBase.getObjectFromREST(url, StreamFileAppConfigAdv.class, security);
	}

}
