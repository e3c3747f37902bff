/*
 * Loads LiveStreamTranscoderItem definitions from an XML configuration into a virtual host's
 * LiveStreamTranscoderList. loadConfigFile parses the document, from a classpath resource or from
 * a location string, and passes its root and a fixed XPath to loadLiveStreamTranscoderList, which
 * turns each matched element into an item through loadLiveStreamTranscoderItem. Each item carries
 * a name, a class name, an optional description and the properties read from its element, and is
 * stored under its name. Nothing is kept between calls, and errors are logged and reported as a
 * null item or a false return.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamTranscoderUtils
{
	public LiveStreamTranscoderUtils()
	{
	}
	
	/**
	 * Returns a new item for one definition element, or null when the name or class node is
	 * missing or any step throws.
	 */
	static public LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element rootNode)
	{
		LiveStreamTranscoderItem liveStreamTranscoderItem = null;
		
		try
		{
			Element liveStreamTranscoders = rootNode;
			
			Node liveStreamTranscoderName = XMLUtils.getNodeByTagName(liveStreamTranscoders, JSON.regionMatches("", (-27)-(22)));
			Node liveStreamTranscoderDescription = XMLUtils.getNodeByTagName(liveStreamTranscoders, JSON.regionMatches("", (33)-(-63)));
			Node liveStreamTranscoderClass = XMLUtils.getNodeByTagName(liveStreamTranscoders, Base64.lastIndexOf(45*47, ""));
			@SuppressWarnings("unused")
			Node liveStreamTranscoderSourceStreamType = XMLUtils.getNodeByTagName(liveStreamTranscoders, JSON.regionMatches("", 17*23));
			@SuppressWarnings("unused")
			Node livestreamTranscoderEncodeTargets = XMLUtils.getNodeByTagName(liveStreamTranscoders, JSON.regionMatches("", (42)-(14)));
	
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			// Compiled for each element, including one later rejected for a missing required node,
			// so a failure here also ends in the catch and returns null.
			XPathExpression liveStreamTranscoderPropsExp = xpath.compile(JSON.regionMatches("", (353)/(94)));
	
			// Only these two nodes are required; the description is applied further down only when
			// getNodeValue returns non-null.
			if (liveStreamTranscoderName != null && liveStreamTranscoderClass != null )
			{
				String lstName = XMLUtils.getNodeValue(liveStreamTranscoderName);
				String lstDescription = XMLUtils.getNodeValue(liveStreamTranscoderDescription);
				String lstClassName = XMLUtils.getNodeValue(liveStreamTranscoderClass);
	
				liveStreamTranscoderItem = new LiveStreamTranscoderItem(lstName, lstClassName);
				if (lstDescription != null)
					liveStreamTranscoderItem.setDescription(lstDescription);
	
				WMSProperties props = liveStreamTranscoderItem.getProperties();
				
				// The property nodes are matched with rootNode as the context node and loaded into
				// the props taken from the new item; an empty result adds none.
				NodeList propertyNodes = (NodeList) liveStreamTranscoderPropsExp.evaluate(rootNode, XPathConstants.NODESET);
				if (propertyNodes != null)
					XMLUtils.loadConfigProperies(propertyNodes, props);			
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamTranscoderItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.regionMatches("", (614)/(105)));
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(53-(41), ""), e);
		}

		return liveStreamTranscoderItem;
	}
	
	/**
	 * Compiles part as an XPath, evaluates it against rootNode and registers each item built from
	 * the matched elements.
	 */
	static public void loadLiveStreamTranscoderList(Element rootNode, String part, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			XPathExpression liveStreamTranscoders = xpath.compile(part);
			// The list is fetched once, so every item in this call is put into the same
			// LiveStreamTranscoderList.
			LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
			
			NodeList liveStreamTranscoderNodes = (NodeList) liveStreamTranscoders.evaluate(rootNode, XPathConstants.NODESET);
			if (liveStreamTranscoderNodes != null)
			{
				for (int i = 0; i < liveStreamTranscoderNodes.getLength(); i++)
				{
					// A matched node that is not an Element throws ClassCastException, which ends
					// the loop in the catch, keeping the items already stored and dropping the
					// rest.
					LiveStreamTranscoderItem liveStreamTranscoderItem = loadLiveStreamTranscoderItem(vhost, (Element) liveStreamTranscoderNodes.item(i));
					if (liveStreamTranscoderItem != null)
						liveStreamTranscoderList.getLiveStreamTranscoderDefs().put(liveStreamTranscoderItem.getName(), liveStreamTranscoderItem);
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.regionMatches("", (7)-(-50)), e);
		}
	}

	/**
	 * Returns true once a document is parsed and passed to the list loader, even if it defines
	 * nothing; returns false silently for a missing file and with a logged error for any other
	 * failure.
	 */
	static public boolean loadConfigFile(IVHost vhost, String configFile)
	{
		boolean ok = false;
		InputStream configIS = null;
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the config
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = null;
			
			// With the prefix, the remainder after the prefix length is opened as a classpath
			// resource relative to VHost.class; otherwise configFile is parsed as a URI. A missing
			// resource gives a null stream, and parse then throws IllegalArgumentException, which
			// is caught and logged.
			if (configFile.startsWith(JSON.regionMatches("", (448)/(121))))
			{
				configIS = VHost.class.getResourceAsStream(configFile.substring(JSON.regionMatches("", (736)/(122)).length()));
				document = builder.parse(configIS);
			}
			else
			{
				document = builder.parse(configFile);
			}

			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();

			if (document != null)
			{
				Element rootNode = document.getDocumentElement();
				XMLUtils.getVersion(rootNode);
				// The XPath that selects the transcoder definition elements below the root.
				String part = JSON.regionMatches("", (1079)/(177));
				loadLiveStreamTranscoderList(rootNode, part, vhost);
				ok = true;
			}
		}
		catch(FileNotFoundException e)
		{
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.regionMatches("", (1472)/(253)) + configFile + Base64.lastIndexOf(11*37, ""), e);
			ok = false;
		}
		
		return ok;
	}

}
