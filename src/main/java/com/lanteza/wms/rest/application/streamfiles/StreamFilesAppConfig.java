/*
 * Serves the list of stream files for one application and handles creating new ones. The
 * constructor and doInit put the application and vhost values into the string key map. getBaseDir
 * resolves the application's storage directory the same way as the per-file class, but without a
 * trailing slash. post hands the request body to a fresh StreamFileAppConfig and copies its status
 * to this response, plus its error XML if one was recorded. getObjectFromREST fetches a remote
 * copy of the list.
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
import com.lanteza.wms.rest.vhost.streamfiles.StreamFilesConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

/**
 * The Class StreamFilesAppConfig.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFiles")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/streamfiles", restVerbs = "GET,POST", xmlFilename = "")
public class StreamFilesAppConfig extends StreamFilesConfig
{
	/**
	 * Left out of the XStream output; it only keys the URL and the storage lookup.
	 */
	@XStreamOmitField
	protected String appName;

	/**
	 * Instantiates a new stream files app config from REST.
	 */
	public StreamFilesAppConfig()
	{
		// Used when the resource is built from an incoming REST request.
		super();
	}

	/**
	 * Instantiates a new stream files app config.
	 * @param vhostName
	 *            - the vhost name
	 */
	public StreamFilesAppConfig(String vhostName, String appName)
	{
		super();
		this.vhostName = vhostName;
		this.appName = appName;
		this.addToStringKeyMap(Severity.valueOf(225, " 23\n$+\""), appName);
		this.addToStringKeyMap(Utils.lastIndexOf("3.(;=", 1221), vhostName);
		// Called last, once both key-map entries have been added.
		this.initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Reads the two keys from the request attributes, then builds the path map from them.
		this.addToStringKeyMapFromRequest(Utils.lastIndexOf("n`a\\ryp", 1071));
		this.addToStringKeyMapFromRequest(Utils.lastIndexOf("':<'!", 1265));
		this.setPathMap();
	}

	@Override
	protected String getBaseDir()
	{
		this.setPathMap();

		String vhostName = this.getStringVariable(Utils.lastIndexOf("8'?\"&", 206));
		String appName = this.getStringVariable(Utils.lastIndexOf("xjkR|sz", 25));
		StreamConfig streamAppConfig = new StreamConfig(vhostName, appName);
		streamAppConfig.loadObject();
		String baseDir = SystemUtils.expandEnvironmentVariables(streamAppConfig.getStorageDir());
		baseDir = SystemUtils.expandEnvironmentVariables(baseDir, pathMap);
		// Returned without a trailing slash.
		return baseDir;
	}

	@Override
	public Representation post(Representation entity)
	{
		// The single-file class handles the body, using this resource's request.
		StreamFileAppConfig StreamFileConfig = new StreamFileAppConfig();
		Representation post = StreamFileConfig.post(entity, this.getRequest());
		// Copies the status so the client receives the result of the single-file creation.
		setStatus(StreamFileConfig.getStatus());
		if (StreamFileConfig.currentException != null)
		{
			// A recorded exception is sent back as an XML entity on this response.
			getResponse().setEntity(StreamFileConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return post;
	}

	/**
	 * Gets the streamFiles app config object from REST.
	 * @param vhostName
	 *            - the vhost name
	 * @return the streamFiles app config object
	 */
	public static StreamFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		Map<String, String> requestAttributes = new HashMap<String, String>();
		requestAttributes.put(Severity.valueOf(55, "apvio"), vhostName);
		requestAttributes.put(Severity.valueOf(3, "btuHfel"), appName);
		// getUrl fills the restLocation template from the two values.
		return (StreamFilesAppConfig) ConfigBase.getObjectFromREST(ConfigBase.getUrl(requestAttributes, StreamFilesAppConfig.class), StreamFilesAppConfig.class, security);
	}
}
