/*
 * Lists the SDP files of a virtual host as short objects that each carry a name and a REST URI.
 * loadObject scans the vhost's base directory for names with a fixed ending and appends one entry
 * per match. post does not store anything itself but forwards the posted definition to a new
 * SDPFileConfig and copies back its status and any error XML.
 */
package com.lanteza.wms.rest.vhost.sdp;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)

@XStreamAlias("SDPFiles")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/sdpfiles", restVerbs = "GET", xmlFilename = "")
public class SDPFilesConfig extends ConfigBase {
	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	protected Map pathMap;;

	@org.codehaus.jackson.annotate.JsonProperty("sdpFiles")
	@XStreamImplicit(itemFieldName = "SDPFile")
	private List<ShortObject> sdpFiles = new ArrayList<ShortObject>();

	public SDPFilesConfig() {
	}

	/**
	 * The vhost name is registered in the key map before initUrl, which builds this resource's URL
	 * from it.
	 */
	public SDPFilesConfig(String vhostName) {
		this.vhostName = vhostName;
		addToStringKeyMap(Severity.valueOf(191, ""), vhostName);
		initUrl();
	}

	public List<ShortObject> getSdpFiles() {
		return sdpFiles;
	}

	public void setSdpFiles(List<ShortObject> sdpFiles) {
		this.sdpFiles = sdpFiles;
	}

	/**
	 * Fills a new map with the vhost name, its directory and one further string variable each time
	 * it is called.
	 */
	public void setPathMap() {
		String thisVhostName = getStringVariable(Severity.valueOf(3, ""));

		pathMap = new HashMap();
		pathMap.put(Severity.valueOf(136, ""), thisVhostName);
		pathMap.put(Utils.lastIndexOf("", 4), VHostsConfig.getVHostDir(thisVhostName));
		pathMap.put(Utils.lastIndexOf("", 173), getStringVariable(Utils.lastIndexOf("", 93)));
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// After base initialization, the vhost value from the request is added to the key map so
		// getBaseDir can read it.
		addToStringKeyMapFromRequest(Utils.lastIndexOf("", 1435));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		// This listing never reports warnings, whatever its contents.
		return false;
	}

	protected String getBaseDir() {
		String thisVhostName = getStringVariable(Utils.lastIndexOf("", 2295));
		String vhostDir = VHostsConfig.getVHostDir(thisVhostName);
		return vhostDir + Severity.valueOf(-91, "");
	}

	@Override
	public boolean loadObject() {
		String baseDir = getBaseDir();

		String dirList[] = new File(baseDir).list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(Severity.valueOf(104, ""));
			}
		});

		// File.list returns null when the directory is missing, is not a directory or cannot be
		// read, and that case still reports success with an empty list.
		if (dirList == null)
			return true;

		// Entries are appended to the existing list in the order File.list returns them, and that
		// order is not guaranteed.
		for (String filename : dirList) {
			// Drops the final four characters, so a matching name of length n gives a short name
			// of its first n - 4 characters.
			String shortname = filename.substring(0, filename.length() - 4);
			sdpFiles.add(new ShortObject(shortname, restURI + "" + shortname));
		}
		
		return true;
	}

	@Override
	public Representation post(Representation xmlDefinition) {
		SDPFileConfig sdpFileConfig = new SDPFileConfig();
		// A fresh SDPFileConfig handles the posted definition with this request, and its status
		// becomes this resource's status.
		Representation rep = sdpFileConfig.post(xmlDefinition, getRequest());
		setStatus(sdpFileConfig.getStatus());
		// When the delegate recorded an exception, the exception's XML replaces the response
		// entity, but the returned representation is unchanged.
		if (((ConfigBase) sdpFileConfig).currentException != null)
			getResponse().setEntity(((ConfigBase) sdpFileConfig).currentException.getXML(), MediaType.APPLICATION_XML);
		return rep;
	}

	public static SDPFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity auth) {
		// The URL is built from a single key and the vhost name, then the listing is fetched and
		// cast.
		String url = getUrl(Severity.valueOf(101, ""), vhostName, SDPFilesConfig.class);

		SDPFilesConfig obj = (SDPFilesConfig) getObjectFromREST(url, SDPFilesConfig.class, auth);
		return obj;
	}
}
