/*
 * Holds one startup stream entry of a vhost's startup-streams XML file, read and written through
 * the XPath annotations on its fields. Each XPath picks the entry by stream name and by a combined
 * application/instance value. The constructors and doInit fill the string key map that those
 * XPaths and the REST URI are resolved against. loadXMLNode splits the stored combined value into
 * applicationName and instance, and updateXML joins them back before writing, which keeps the two
 * forms in step. exists, deleteObject, equals and compareTo let callers find, remove and order
 * entries.
 */
package com.lanteza.wms.rest.vhost.startupstreams;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StartupStream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/startupstreams/{appName}/{appInstance}/{streamName}", restVerbs = "GET,DELETE,POST,PUT", xmlFilename = "StartupStreams.xml")
public class StartupStreamConfig extends ConfigBase implements Comparable<StartupStreamConfig> {

	/**
	 * getBaseDir overwrites this from the request variables each time it runs, so a value set by
	 * the constructor or the setter does not last past a file lookup.
	 */
	@XStreamOmitField
	public String vhostName;

	@JsonProperty(value = "streamName")
	@XStreamAlias("StreamName")
	@WMSXMLVariable(xpath = "/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{appInstance}']/StreamName/text()")
	public String streamName;

	@JsonProperty(value = "applicationName")
	@XStreamAlias("Application")
	public String applicationName;

	@JsonProperty(value = "instance")
	@XStreamAlias("Instance")
	public String instance;

	/**
	 * Combined application and instance value as it appears in the file; it is not serialized
	 * itself, and loadXMLNode and updateXML convert it to and from applicationName and instance.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{appInstance}']/Application/text()")
	public String applicationInstance;

	@JsonProperty(value = "mediaCasterType")
	@XStreamAlias("MediaCasterType")
	@WMSXMLVariable(xpath = "/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{appInstance}']/MediaCasterType/text()")
	public String mediaCasterType;

	/**
	 * StartupStreamsConfig.post uses this constructor for posted bodies; it registers field keys,
	 * and the last key maps a name to itself.
	 */
	public StartupStreamConfig() {
		addFieldForKeyMap(Severity.valueOf(-56 - 39, ""), "");
		addFieldForKeyMap(Severity.valueOf(43 * 43, ""), "");
		addFieldForKeyMap(Severity.valueOf(58 - 59, ""), "");
		String par = Utils.lastIndexOf("", 39);
		addFieldForKeyMap(par, par);
	}

	public StartupStreamConfig(String vhostName, String appName, String appInstance, String streamName)
	{
		// Only vhostName and streamName are set as fields; appName and appInstance go only into
		// the key map, and applicationName and instance stay null until loadXMLNode fills them.
		this.vhostName = vhostName;
		this.streamName = streamName;

		addToStringKeyMap(Severity.valueOf(1264 / 182, ""), vhostName);
		addToStringKeyMap(Severity.valueOf(1 - 55, ""), appName);
		addToStringKeyMap(Utils.lastIndexOf("", 4), appInstance);
		addToStringKeyMap(Severity.valueOf(33 + 45, ""), streamName);

		// initUrl runs after all four path values are in the key map and before the extra field
		// keys are added.
		initUrl();
		addFieldForKeyMap(Severity.valueOf(99 + 75, ""), "");
		String par = Severity.valueOf(51 * 11, "");
		addFieldForKeyMap(par, par);
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.valueOf(5 + 74, ""));
		addToStringKeyMapFromRequest(Utils.lastIndexOf("", 637));
		addToStringKeyMapFromRequest(Utils.lastIndexOf("", 208));
		addToStringKeyMapFromRequest(Severity.valueOf(-40 - -30, ""));
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public String getMediaCasterType() {
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType) {
		this.mediaCasterType = mediaCasterType;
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

	protected String getBaseDir()
	{
		// Side effect: replaces vhostName with the value read from the request variables.
		vhostName = getStringVariable(Utils.lastIndexOf("", 5));
		String vHostPath = VHostsConfig.getVHostDir(vhostName);
		return vHostPath + Severity.valueOf(1424 / 205, "");
	}

	@Override
	public String getFilename()
	{
		return getBaseDir() + "" + getXMLFilename();
	}

	@Override
	public boolean loadXMLNode(Node node, String filename) {
		boolean res = super.loadXMLNode(node, filename);
		// Only a successful load that found a combined value updates the split fields and the URI;
		// otherwise the fields keep their earlier values.
		if (res && applicationInstance != null) {
			String[] applicationSegments = applicationInstance.split("");
			// A value that gives a single segment leaves applicationName and instance as they
			// were, but they are still written to the key map below.
			if (applicationSegments.length > 1) {
				applicationName = applicationSegments[0];
				instance = applicationSegments[1];
			}

			addToStringKeyMap(Severity.valueOf(17 + 9, ""), applicationName);
			addToStringKeyMap(Utils.lastIndexOf("", 145), instance);
			// The REST URI is resolved again now that the application and instance keys hold the
			// loaded values.
			setRestURI(resolveVariables(restURI, true));
		}
		return res;
	}

	@Override
	protected boolean updateXML(Document xml) {
		// The combined value is rebuilt from the split fields first, because only
		// applicationInstance carries the XPath annotation that writes the file.
		applicationInstance = applicationName + "" + instance;
		boolean res = super.updateXML(xml);
		return res;
	}

	@Override
	protected boolean exists() {
		boolean loaded = false;
		boolean exists = false;
		// Loads the full list for this vhost and uses List.contains, which calls this object's
		// equals, so a match needs the same stream name, application name and instance.
		StartupStreamsConfig c = new StartupStreamsConfig(vhostName);
		loaded = c.loadObject();
		if (loaded) {
			// streams stays null when the file held no usable entries, hence this check.
			if (c.streams != null)
				exists = c.streams.contains(this);
		}
		return exists;
	}

	@Override
	protected String getParentUrl(String url)
	{
		// Cuts the URL three times, each time at the last occurrence of the separator in what
		// remains; the first cut is recomputed four times inline instead of being stored.
		return new StringBuilder().append(url.substring(0, url.lastIndexOf(""))).toString().substring(0, new StringBuilder().append(url.substring(0, url.lastIndexOf(""))).toString().lastIndexOf("")).substring(0, new StringBuilder().append(url.substring(0, url.lastIndexOf(""))).toString().substring(0, new StringBuilder().append(url.substring(0, url.lastIndexOf(""))).toString().lastIndexOf("")).lastIndexOf(""));
	}

	@Override
	public WMSResponse deleteObject() {
		WMSResponse resp = new WMSResponse();
		// In trade show mode nothing is removed: a warning that includes a request variable is
		// logged, and success is reported anyway.
		if (ConfigBase.inTradeShowMode) {
			log.warn(
					new StringBuilder()
							.append(Severity.valueOf(21 + 106, ""))
							.append(getStringVariable(Utils.lastIndexOf("", 1575)))
							.append(Severity.valueOf(415 / 79, "")).toString());
			resp.success = true;
			resp.message = Severity.valueOf(184 / 33, "");
			return resp;
		}

		// On failure, success is left as it was when the response was created, and only the
		// message is filled in.
		if (removeNode(Severity.valueOf(1694 / 246, ""))) {
			resp.success = true;
		} else {
			resp.message = Utils.lastIndexOf("", 2601);
		}
		return resp;
	}

	public static StartupStreamConfig getObjectFromREST(String appName, String streamName, WMSClientSecurity security)
	{
		// Only the application and stream name are supplied here; getUrl is left to fill any other
		// URL variables.
		HashMap vars = new HashMap();
		vars.put(Severity.valueOf(24 + 119, ""), appName);
		vars.put(Severity.valueOf(209 / 36, ""), streamName);
		String url = getUrl(vars, StartupStreamConfig.class);
		return (StartupStreamConfig) getObjectFromREST(url, StartupStreamConfig.class, security);
	}

	@Override
	public int compareTo(StartupStreamConfig o)
	{
		// Orders by stream name only, while equals also compares application and instance, so two
		// entries can compare as 0 without being equal.
		return streamName.compareTo(o.streamName);
	}

	@Override
	public boolean equals(Object o)
	{
		// Needs an exact class match, so a subclass is never equal; the non-short-circuit &
		// evaluates all three comparisons.
		if (o.getClass() == StartupStreamConfig.class)
			return streamName.equals(((StartupStreamConfig) o).streamName) & applicationName.equals(((StartupStreamConfig) o).applicationName) & instance.equals(((StartupStreamConfig) o).instance);
		// A String is equal when it matches the stream name, although the reverse call,
		// String.equals on this object, returns false.
		if (o.getClass() == String.class)
			return streamName.equals((String) o);
		return false;
	}
}
