/*
 * Maps one stream file of one application to a REST resource and an XML file named after the
 * stream file. Both the constructor and doInit put the vhost, application and stream-file values
 * into the string key map, from arguments or from request attributes. getBaseDir uses those values
 * to load the application's StreamConfig and expand its storage directory. getDeclaredFields
 * reflects over the superclass, so this class's own appName is not among the fields returned.
 * getObjectFromREST builds this resource's URL from the three values and fetches a remote copy.
 */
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
import com.lanteza.wms.rest.vhost.streamfiles.StreamFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

/**
 * The Class StreamFileAppConfig.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFiles")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/streamfiles/{streamfile}", restVerbs = "GET,DELETE,PUT,POST", xmlFilename = "{streamfile}.stream")
public class StreamFileAppConfig extends StreamFileConfig
{
	/**
	 * Left out of the XStream output; it only keys the URL and the storage lookup.
	 */
	@XStreamOmitField
	protected String appName;

	/**
	 * Instantiates a new stream file app config from REST.
	 */
	public StreamFileAppConfig()
	{
	}

	/**
	 * * Instantiates a new stream file app config.
	 * @param vhostName
	 *            - the vhost name
	 */
	public StreamFileAppConfig(String vhostName, String appName, String streamFile)
	{
		super();
		this.vhostName = vhostName;
		this.appName = appName;
		this.streamFile = streamFile;

		this.addToStringKeyMap(Severity.valueOf(43, "}db}{"), vhostName);
		this.addToStringKeyMap(Utils.lastIndexOf("*<=\0.=4", 875), this.appName);
		this.addToStringKeyMap(Severity.valueOf(161, "rvqadkaaeo"), streamFile);

		// Called last, once all three key-map entries have been added.
		this.initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Reads the same three keys from the request attributes that the constructor takes as
		// arguments.
		this.addToStringKeyMapFromRequest(Severity.valueOf(891, "-42-+"));
		this.addToStringKeyMapFromRequest(Severity.valueOf(205, ",>?\u001e0?6"));
		this.addToStringKeyMapFromRequest(Utils.lastIndexOf("z~yilciy}w", 1833));
		// Runs after the keys are added, so the path map is built with them in place.
		this.setPathMap();
	}

	@Override
	protected String getBaseDir()
	{
		// Rebuilt on every call because pathMap is used for the second expansion below.
		this.setPathMap();

		String vhostName = this.getStringVariable(Utils.lastIndexOf("wjlwq", 1537));
		String appName = this.getStringVariable(Utils.lastIndexOf("7'(\u0017;69", 86));
		StreamConfig streamAppConfig = new StreamConfig(vhostName, appName);
		// The storage directory comes from the application's stream config, which is loaded fresh
		// on each call.
		streamAppConfig.loadObject();
		String baseDir = SystemUtils.expandEnvironmentVariables(streamAppConfig.getStorageDir());
		// Expansion runs in two passes: first environment variables, then the entries in pathMap.
		baseDir = SystemUtils.expandEnvironmentVariables(baseDir, pathMap);
		// Ends with a slash, unlike the directory built by StreamFilesAppConfig.getBaseDir.
		return baseDir + "/";
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		// On an instance of this exact class, getSuperclass() returns StreamFileConfig; on a
		// subclass it would return this class.
		Class<?> clazz = this.getClass().getSuperclass();
		return clazz.getDeclaredFields();
	}

	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}

	@Override
	protected void loadExtraOptions(String path)
	{
		String vhostPath = this.getStringVariable(Utils.lastIndexOf("n`a\\ryp", 2223));
		// Passes the path on to the parent unchanged.
		super.loadExtraOptions(path);
	}

	/**
	 * Gets the streamFile app config object from REST.
	 * @param vhostName
	 *            - the vhost name
	 * @return the streamFile app config object
	 */
	public static StreamFileAppConfig getObjectFromREST(String vhostName, String appName, String streamFile, WMSClientSecurity security)
	{
		Map<String, String> requestAttributes = new HashMap<String, String>();
		requestAttributes.put(Utils.lastIndexOf("3.(;=", 101), vhostName);
		requestAttributes.put(Severity.valueOf(2, "cstKgjm"), appName);
		requestAttributes.put(Utils.lastIndexOf("{}xnm`hf|t", -88), streamFile);
		// getUrl fills the class's restLocation template from the map; the fetched object is cast
		// to this class.
		return (StreamFileAppConfig) ConfigBase.getObjectFromREST(ConfigBase.getUrl(requestAttributes, StreamFileAppConfig.class), StreamFileAppConfig.class, security);
	}

}
