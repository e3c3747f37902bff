/*
 * Serves the list of virtual hosts from VHosts.xml as a REST and XML configuration object. It also
 * gives static helpers that other code calls without loading the object. loadObject reads the
 * names by XPath and rebuilds vhostList, giving each entry the URI restURI plus "/" plus its name.
 * getVhosts reads the same names lazily and caches them. The nested VHostInVHosts reads one host's
 * entry through field XPaths keyed by the host name; getVHostDir uses it to find a host's
 * configuration folder.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationsConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts", restVerbs = "GET", xmlFilename = "VHosts.xml")
@XStreamAlias("VHosts")
public class VHostsConfig extends ConfigBase
{
	/**
	 * Written as "vhosts" in JSON and as repeated VHost elements in XML; loadObject rebuilds it
	 * from the file.
	 */
	@JsonProperty("vhosts")
	@XStreamImplicit(itemFieldName = "VHost")
	private List<VHostShortObject> vhostList = new ArrayList<VHostShortObject>();

	/**
	 * Cache for getVhosts, kept out of XStream output; it stays null until the first getVhosts or
	 * loadObject call.
	 */
	@XStreamOmitField
	private List<String> vhostNames = null;

	public VHostsConfig()
	{
		super();
	}

	public List<VHostShortObject> getVhosts2()
	{
		return vhostList;
	}

	public void setVhosts2(List<VHostShortObject> vhostList)
	{
		this.vhostList = vhostList;
	}

	/**
	 * Reads the file only on the first call, so later edits to VHosts.xml are seen only after
	 * loadObject replaces the cache.
	 */
	public List<String> getVhosts()
	{
		if (vhostNames == null)
			vhostNames = loadVHostNames();
		return vhostNames;
	}

	@Override
	public boolean loadObject()
	{
		// Clearing first keeps repeated loads from duplicating entries.
		vhostList.clear();
		vhostNames = loadVHostNames();
		// With restURI "/v1/s/vhosts" and name "a", the entry URI is "/v1/s/vhosts/a"; a null
		// restURI gives "/a".
		String uri = (restURI == null) ? "" : restURI;
		for (String vhostName : vhostNames)
			vhostList.add(new VHostShortObject(vhostName, uri + "/" + vhostName));
		// Returns true even when the file is missing or unreadable; the list is then just empty.
		return true;
	}

	/**
	 * Reads the names of the virtual hosts listed in VHosts.xml.
	 */
	public static List<String> loadVHostNames()
	{
		List<String> names = new ArrayList<String>();
		try
		{
			// Builds a temporary instance only to ask it for the file name.
			String fileName = new VHostsConfig().getFilename();
			// A missing file yields an empty list, not an error.
			if (fileName == null || !(new File(fileName)).exists())
				return names;
			Document doc = getDocumentFromFile(fileName);
			if (doc == null)
				return names;
			XPath xPath = XPathFactory.newInstance().newXPath();
			// Takes only the text of Name elements under Root/VHostList/VHost; it skips blank
			// names and trims the rest.
			NodeList nodeList = (NodeList)xPath.compile("/Root/VHostList/VHost/Name/text()").evaluate(doc, XPathConstants.NODESET);
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				String name = nodeList.item(i).getNodeValue();
				if (name != null && name.trim().length() > 0)
					names.add(name.trim());
			}
		}
		catch (Exception e)
		{
			// Any failure is logged, and the names gathered before it are still returned.
			logExceptionStatic("VHostsConfig.loadVHostNames", e);
		}
		return names;
	}

	/**
	 * Returns the configuration folder of the given virtual host as listed in VHosts.xml,
	 * with environment variables expanded.
	 */
	public static String getVHostDir(String vhostName)
	{
		// Registers the name as the key, which the field XPaths then match against the VHost Name.
		VHostInVHosts vhost = new VHostInVHosts(vhostName);
		vhost.loadObject();
		// Null when loading left configDir unset.
		if (vhost.configDir == null)
			return null;
		return SystemUtils.expandEnvironmentVariables(vhost.configDir);
	}

	public static void initApplicationInfoCache()
	{
		// Re-reads VHosts.xml on every call and initializes the application cache of each listed
		// host in file order.
		for (String vhostName : loadVHostNames())
			ApplicationsConfig.initApplicationInfoCache(vhostName);
	}

	/**
	 * The entry of one virtual host in VHosts.xml.
	 */
	@JsonAutoDetect(JsonMethod.NONE)
	@WMSConfig(restLocation = "", restVerbs = "", xmlFilename = "VHosts.xml")
	@XStreamAlias("VHost")
	public static class VHostInVHosts extends ConfigBase
	{
		/**
		 * Each XPath picks the VHost whose Name equals the {vhost} key given to the constructor.
		 */
		@JsonProperty("name")
		@XStreamAlias("Name")
		@WMSXMLVariable(xpath = "/Root/VHostList/VHost[Name='{vhost}']/Name/text()")
		public String name;

		@JsonProperty("configurationDir")
		@XStreamAlias("ConfigDir")
		@WMSXMLVariable(xpath = "/Root/VHostList/VHost[Name='{vhost}']/ConfigDir/text()")
		public String configDir;

		/**
		 * An int, so it stays 0 when no value is loaded.
		 */
		@JsonProperty("connectionLimit")
		@XStreamAlias("ConnectionLimit")
		@WMSXMLVariable(xpath = "/Root/VHostList/VHost[Name='{vhost}']/ConnectionLimit/text()")
		public int connectionLimit;

		public VHostInVHosts()
		{
			super();
		}

		/**
		 * Use this constructor before loadObject; it stores the key that the {vhost} placeholders
		 * in the field XPaths refer to.
		 */
		public VHostInVHosts(String vhostName)
		{
			super();
			this.name = vhostName;
			addToStringKeyMap("vhost", vhostName);
		}
	}
}
