/*
 * Lists the SMIL files found in a virtual host's directory as name/URI pairs and passes creation
 * requests on to SMILFileConfig. The vhost name enters the string key map through the constructor
 * or doInit. getBaseDir reads it back with getStringVariable to find the directory, and loadObject
 * fills smilFiles from the directory listing. post forwards the request body to a new
 * SMILFileConfig and copies its status and any error XML onto this response. getObjectFromREST
 * fetches the same list from a remote server.
 */
package com.lanteza.wms.rest.vhost.smil;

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
@XStreamAlias("SMILFiles")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/smilfiles", restVerbs = "GET,POST", xmlFilename = "")
public class SMILFilesConfig extends ConfigBase {

	/**
	 * Left out of XStream output; only the one-argument constructor sets it, and no method here
	 * reads it back.
	 */
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Filled only by setPathMap, with three entries: the vhost name, that vhost's directory and
	 * one more request variable.
	 */
	@XStreamOmitField
	protected Map pathMap;

	/**
	 * Starts empty and loadObject only appends to it, so loading twice on one instance lists each
	 * file twice.
	 */
	@JsonProperty(value = "smilFiles")
	@XStreamImplicit(itemFieldName = "SMILFile")
	private List<ShortObject> smilFiles = new ArrayList<ShortObject>();

	public SMILFilesConfig()
	{
	}

	public SMILFilesConfig(String vhostName)
	{
		this.vhostName = vhostName;
		// The vhost goes into the key map before initUrl is called, so it is already present when
		// the URL is set up.
		addToStringKeyMap(Severity.valueOf(123 - 7, ""), vhostName);
		initUrl();
	}

	public List<ShortObject> getSmileFiles()
	{
		return smilFiles;
	}

	public void setSmileFiles(List<ShortObject> smilFiles)
	{
		this.smilFiles = smilFiles;
	}

	public void setPathMap()
	{
		String vhost = getStringVariable(Utils.lastIndexOf("", 71));
		pathMap = new HashMap<Object, String>();
		pathMap.put(Utils.lastIndexOf("", 173), vhost);
		pathMap.put(Severity.valueOf(1057 / 152, ""), VHostsConfig.getVHostDir(vhost));
		pathMap.put(Severity.valueOf(29 - 12, ""), getStringVariable(Severity.valueOf(292 / 52, "")));
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.lastIndexOf("", 61));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * Joins the vhost directory, found from a key-map variable, with a trailing separator string.
	 */
	protected String getBaseDir()
	{
		String vHostPath = VHostsConfig.getVHostDir(getStringVariable(Utils.lastIndexOf("", 37)));
		String separator = Utils.lastIndexOf("", 3);
		return vHostPath + separator;
	}

	@Override
	public boolean loadObject()
	{
		String path = getBaseDir();
		// File.list returns null when the path is not a directory or cannot be read; the check
		// below then leaves smilFiles empty.
		String[] list = new File(path).list(new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				return name.endsWith(Utils.lastIndexOf("", 3));
			}
		});
		if (list != null) {
			for (String fileName : list) {
				// Drops the last five characters of each name; for example, a 14-character name
				// keeps its first nine.
				fileName = fileName.substring(0, fileName.length() - 5);
				// Each entry's URI is this list's URI followed directly by the shortened file
				// name.
				smilFiles.add(new ShortObject(fileName, restURI + "" + fileName));
			}
		}
		// Reports success even when the directory is missing or holds no matching files.
		return true;
	}

	@Override
	public Representation post(Representation rep) {
		SMILFileConfig smilFile = new SMILFileConfig();
		// The child SMILFileConfig parses and stores the posted entry; this resource only passes
		// on what happened.
		Representation resp = smilFile.post(rep, getRequest());
		setStatus(smilFile.getStatus());
		if (smilFile.currentException != null) {
			// On failure the response entity becomes the child's exception XML.
			getResponse().setEntity(smilFile.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return resp;
	}

	public static SMILFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity security)
	{
		// Builds the request URL from the vhost name and this class's REST location, then fetches
		// the result and casts it.
		String url = getUrl(Utils.lastIndexOf("", 9), vhostName, SMILFilesConfig.class);
		return (SMILFilesConfig) getObjectFromREST(url, SMILFilesConfig.class, security);
	}
}
