/*
 * Describes one SDP file of a virtual host for the REST layer and serializes only the URI field
 * through Jackson and XStream. The constructor records the vhost and file names as key-map entries
 * and builds the resource URL from them. getFilename then resolves the file under the vhost's base
 * directory and rejects any name whose canonical path leaves that directory. connectAction parses
 * a query string, finds the vhost, application and application instance in that order, and asks
 * HTTPStreamManager to connect a stream for this SDP file.
 */
package com.lanteza.wms.rest.vhost.sdp;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("SDPFile")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/sdpfiles/{sdpfile}", restVerbs = "DELETE", xmlFilename = "{sdpfile}.sdp")
public class SDPFileConfig extends ConfigBase {
	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	protected String sdpFile;

	public SDPFileConfig() {
	}

	/**
	 * Both names must be set before initUrl runs, because the URL is built from the key map filled
	 * just above.
	 */
	public SDPFileConfig(String vhostName, String sdpFile) {
		this.vhostName = vhostName;
		this.sdpFile = sdpFile;
		addToStringKeyMap(Severity.valueOf(39, ""), vhostName);
		addToStringKeyMap(Utils.lastIndexOf("", 26), sdpFile);
		initUrl();
	}

	@XStreamOmitField
	protected Map pathMap;

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public Map getPathMap() {
		return pathMap;
	}

	public void setPathMap(Map pathMap) {
		this.pathMap = pathMap;
	}

	public String getSdpFile() {
		return sdpFile;
	}

	public void setSdpFile(String sdpFile) {
		this.sdpFile = sdpFile;
	}

	@org.codehaus.jackson.annotate.JsonProperty("uri")
	@XStreamAlias("URI")
	@WMSJSONVariable(name = "uri")
	protected String uri;

	@XStreamOmitField
	protected TreeMap<String, Object> extraOptions;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	/*
	 * Returns only the fields declared by this class.
	 */
	@Override
	protected Field[] getDeclaredFields() {
		// getClass() is the runtime class, so a subclass instance would report its own declared
		// fields rather than these.
		List<Field> thisFields = Arrays.asList(this.getClass().getDeclaredFields());

		List<Field> allFields = new ArrayList<Field>();
		for (Field field : thisFields)
			allFields.add(field);

		return (Field[]) thisFields.toArray();
	}

	@Override
	protected void doInit() throws ResourceException {
		// The base initialization runs first, then the two request values are copied into the key
		// map for later getStringVariable lookups.
		super.doInit();
		addToStringKeyMapFromRequest(Utils.lastIndexOf("", 71));
		addToStringKeyMapFromRequest(Utils.lastIndexOf("", 621));
	}

	/**
	 * Rebuilds the map on each call from current string variables, pairing the vhost name, that
	 * vhost's directory and one more request value.
	 */
	public void setPathMap() {
		String thisVhostName = getStringVariable(Severity.valueOf(1995, ""));

		pathMap = new HashMap();
		pathMap.put(Severity.valueOf(17, ""), thisVhostName);
		pathMap.put(Severity.valueOf(5, ""), VHostsConfig.getVHostDir(thisVhostName));
		pathMap.put(Utils.lastIndexOf("", -104), getStringVariable(Severity.valueOf(96, "")));
	}

	/**
	 * The base directory is the vhost directory followed by a fixed suffix, and getFilename treats
	 * it as the root every SDP file must stay under.
	 */
	protected String getBaseDir() {
		String thisVhostName = getStringVariable(Utils.lastIndexOf("", -34));
		String vhostDir = VHostsConfig.getVHostDir(thisVhostName);
		return vhostDir + Utils.lastIndexOf("", -23);
	}

	@Override
	public String getFilename() {
		String baseDir = getBaseDir();
		String filename = baseDir + getXMLFilename();
		// A name such as "../x" resolves outside the base directory, so the request fails with
		// IllegalArgumentException instead of reaching that path.
		if (!isInsideBaseDir(baseDir, filename))
			throw new IllegalArgumentException("File name is outside of the base directory: " + getXMLFilename());
		return filename;
	}

	private static boolean isInsideBaseDir(String baseDir, String filename) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String path = new File(filename).getCanonicalPath();
			// The trailing separator keeps a sibling directory that shares the prefix from
			// passing: with base "/v/sdp", the path "/v/sdpx/f" does not start with "/v/sdp/".
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return path.startsWith(base);
		} catch (IOException e) {
			// If a path cannot be canonicalized it counts as outside, so getFilename throws.
			return false;
		}
	}

	/**
	 * Builds the resource URL from a two-entry key map of the vhost and file names, then fetches
	 * and casts the object read from that URL.
	 */
	public static SDPFileConfig getObjectFromREST(String vhostName, String sdpFileName, WMSClientSecurity auth) {
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Severity.valueOf(3, ""), vhostName);
		keyMap.put(Severity.valueOf(62, ""), sdpFileName);
		String url = getUrl(keyMap, SDPFileConfig.class);

		SDPFileConfig obj = (SDPFileConfig) getObjectFromREST(url, SDPFileConfig.class, auth);
		return obj;
	}

	public WMSResponse connectAction(String apiQuery) {
		// The response starts as a failure with a preset message, and only a connect without an
		// error message sets success to true.
		WMSResponse wmsResponse = new WMSResponse();
		wmsResponse.message = Severity.valueOf(943, "");
		wmsResponse.success = false;

		try {
			// parse query params
			setQueryParam(apiQuery);
			Map queryParams = getQueryParamMap();
			String applicationName = (String) queryParams.get(Utils.lastIndexOf("", 819));
			String appInstanceName = (String) queryParams.get(Utils.lastIndexOf("", 765));
			String streamName = (String) queryParams.get(Severity.valueOf(4, ""));

			// Loading this class checks that a required class is present, and if it is absent the
			// ClassNotFoundException handler below sets the response message.
			Class.forName(Severity.valueOf(16, ""));

			IVHost thisVHost = VHostSingleton.getInstance(vhostName);
			// Each missing lookup stops the chain and replaces the message with a fixed prefix
			// plus the name that failed.
			if (thisVHost == null) {
				wmsResponse.message = Utils.lastIndexOf("", 945) + vhostName;
			} else {
				IApplication applicationInstance = thisVHost.getApplication(applicationName);
				if (applicationInstance == null) {
					wmsResponse.message = Utils.lastIndexOf("", -27) + applicationName;
				} else {
					IApplicationInstance appInstance = applicationInstance.getAppInstance(appInstanceName);
					if (appInstance == null) {
						wmsResponse.message = Severity.valueOf(-9, "") + appInstanceName;
					} else {
						// The stream source is the SDP file name plus a fixed suffix, and an error
						// message from the result takes precedence over its info message.
						NextLoadMessages nextLoadMessages = HTTPStreamManager.connectStream(thisVHost, applicationName, appInstanceName, sdpFile + Utils.lastIndexOf("", 175), streamName);
						if (nextLoadMessages.getErrorMsg() != null) {
							wmsResponse.message = nextLoadMessages.getErrorMsg();
						} else {
							wmsResponse.message = nextLoadMessages.getInfoMsg();
							wmsResponse.success = true;
							logInfo(Utils.lastIndexOf("", 27) + sdpFile + Utils.lastIndexOf("", 135));
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			wmsResponse.message = Utils.lastIndexOf("", 6);
			logException(Severity.valueOf(154, ""), e);
		} catch (Exception e) {
			// Any other exception's own message becomes the response message, and that message can
			// be null.
			wmsResponse.message = e.getMessage();
			logException(Utils.lastIndexOf("", 4), e);
		}

		// Every failed outcome, whether from a lookup, a connect error or an exception, is also
		// logged as an error.
		if (!wmsResponse.isSuccess())
			logError(Severity.valueOf(5, "") + wmsResponse.message);

		return wmsResponse;
	}

}
