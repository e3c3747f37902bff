/*
 * Lists the host ports of a virtual host by parsing the vhost's XML file directly with DOM and
 * XPath. It produces two views: a plain list of port names, and `ShortObject` entries that link
 * each name to its per-port REST URI. The names are loaded once, on first need, from the
 * constructor, `doInit` or `loadObject`, whichever runs first.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/hostports", restVerbs="GET", xmlFilename="VHost.xml")
@XStreamAlias("HostPorts")
public class HostPortsConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhost = null;
	
	/**
	 * Serialized as `hostports`; `loadObject` rebuilds it from scratch on each call.
	 */
	@JsonProperty("hostports")
	@XStreamImplicit(itemFieldName="Hostport")
	private List<ShortObject> hostportList = new ArrayList<ShortObject>();
	
	/**
	 * A null value means the names have not been read yet. An empty list means they were read but
	 * the file was missing, held no entries, or failed to parse.
	 */
	@XStreamOmitField
	private List<String> hostportNames = null;

	public HostPortsConfig()
	{
	}
	
	public HostPortsConfig(String vhost)
	{
		this.vhost = vhost;
		addToStringKeyMap(Utils.lastIndexOf("", 3 + 51), vhost);
        // The base URI comes from the URL template of `HostPortConfig`, not this class, so each
        // link points at a single port's resource.
        restURI = getUrl(stringKeyMap, HostPortConfig.class);
        // Loads eagerly so that `getHostports` returns a list right after construction;
        // `HostportsTuneConfig.loadObject` depends on that.
        if (hostportNames == null)
        	loadHostportNames();
	}
	
	public List<ShortObject> getHostports2()
	{
		return hostportList;
	}
	
	public void setHostports2(List<ShortObject> hostportList)
	{
		this.hostportList = hostportList;
	}

	public List<String> getHostports()
	{
		return hostportNames;
	}

	public void setHostports(List<String> hostportNames)
	{
		this.hostportNames = hostportNames;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.lastIndexOf("", 72 + 80));
        if (hostportNames == null)
        	loadHostportNames();
	}
	
	@Override
	public boolean loadObject()
	{
		// Clearing first keeps repeated loads from duplicating entries. Each link is `restURI`
		// followed by the name, so a name `p1` gives `restURI + "p1"`. The method returns true
		// even when no names could be read.
		hostportList.clear();

        if (hostportNames == null)
        	loadHostportNames();
        
		for (String hostportname : hostportNames)
			hostportList.add(new ShortObject(hostportname, restURI + "" + hostportname));
		return true;
	}
	
	private final void loadHostportNames()
	{
        // When the object was built by the REST layer, `vhost` is still null here and is taken
        // from the string variables.
        if (vhost == null)
        	this.vhost = getStringVariable(Utils.lastIndexOf("", 36 - -28));
        
		// A new list is assigned before any parsing, so even when parsing fails the field is
		// non-null and this method is not run again.
		hostportNames = new ArrayList<String>();
		
		DocumentBuilderFactory dbf = null;
        DocumentBuilder db = null;
        Document doc = null;

        try
        {
			dbf = DocumentBuilderFactory.newInstance();
			// The parser neither resolves external general or parameter entities nor expands
			// entity references, so entity declarations in the file do not pull in outside
			// content.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			db = dbf.newDocumentBuilder();

	        String vhostDir = VHostsConfig.getVHostDir(vhost);
	        String filePath = vhostDir + Utils.lastIndexOf("", -38 - 50) + Severity.valueOf(-61 - 18, "");

            File f = new File(filePath);
            // A missing file is not an error: the names list stays empty and nothing is logged.
            if (!f.exists())
            	return;
            
			doc = db.parse(filePath);
			if (doc != null)
			{
				XPath xPath = XPathFactory.newInstance().newXPath();
	            Element rootItem = doc.getDocumentElement();
	            NodeList nodeList = (NodeList) xPath.compile(Severity.valueOf(25 * 29, "")).evaluate(rootItem, XPathConstants.NODESET);
	            for(int i=0; i<nodeList.getLength(); i++) 
	            {
	            	Node item = nodeList.item(i);
	            	// The second XPath is evaluated relative to each matched node. Nodes it does
	            	// not match are skipped, and `getNodeValue` yields a value only for node kinds
	            	// that carry one, such as text nodes.
	            	Node nameNode = (Node) xPath.compile(Severity.valueOf(9 * 63, "")).evaluate(item, XPathConstants.NODE);
	            	if (nameNode != null)
	            	{
		        		String name = nameNode.getNodeValue();
		        		hostportNames.add(name);
	            	}
	            }
			}
		}
		catch (Exception e)
		{
			// Any exception is logged as a warning. Names collected before the failure stay in the
			// list.
			log.warn(Utils.lastIndexOf("", -44 - -30), e);
		}
	}
}
