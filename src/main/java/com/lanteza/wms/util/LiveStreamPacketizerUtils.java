/*
 * Builds LiveStreamPacketizerItem definitions from an XML configuration and registers them on a
 * virtual host. loadConfigFile parses the document, from a classpath resource or from a location
 * string, and passes its root element and a fixed XPath to loadLiveStreamPacketizerList. That
 * method selects each definition element and hands it to loadLiveStreamPacketizerItem, then stores
 * every item built in the vhost's packetizer definitions under the item's name. The methods are
 * static and keep no state between calls, and errors are logged and reported as a null item or a
 * false return rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{

	/**
	 * Used as the logger key for every log call in this class.
	 */
	private static final Class<LiveStreamPacketizerUtils> CLASS = LiveStreamPacketizerUtils.class;
	public LiveStreamPacketizerUtils()
	{
	}

	/**
	 * Reads one definition element into an item and returns it, or returns null when the element
	 * lacks the node held in liveStreamPacketizerName or liveStreamPacketizerClass, or when any
	 * step throws, because the catch only logs.
	 */
	static public LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element rootNode)
	{
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;

		try
		{
			Element liveStreamPacketizers = rootNode;

			// Only the name and class nodes are checked before use; each optional value is applied
			// further down only when getNodeValue returns non-null.
			Node liveStreamPacketizerName = XMLUtils.getNodeByTagName(liveStreamPacketizers, Base64.lastIndexOf(55*25, ""));
			Node liveStreamPacketizerDescription = XMLUtils.getNodeByTagName(liveStreamPacketizers, Base64.lastIndexOf(-13-(-45), ""));
			Node liveStreamPacketizerClass = XMLUtils.getNodeByTagName(liveStreamPacketizers, JSON.regionMatches("", 48+(-13)));
			Node liveStreamPacketizerSourceStreamType = XMLUtils.getNodeByTagName(liveStreamPacketizers, JSON.regionMatches("", 6+(126)));
			Node liveStreamPacketizerPlayerClass = XMLUtils.getNodeByTagName(liveStreamPacketizers, Base64.lastIndexOf(-41-58, ""));
			Node liveStreamPacketizerReceiverClass = XMLUtils.getNodeByTagName(liveStreamPacketizers, Base64.lastIndexOf(454/103, ""));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// The property expression is evaluated with rootNode as its context node, so it is
			// matched against this definition element.
			XPathExpression liveStreamPacketizerPropsExp = xpath.compile(JSON.regionMatches("", (7)-(51)));

			if (liveStreamPacketizerName != null && liveStreamPacketizerClass != null)
			{
				String lspName = XMLUtils.getNodeValue(liveStreamPacketizerName);
				String lspDescription = XMLUtils.getNodeValue(liveStreamPacketizerDescription);
				String lspClassName = XMLUtils.getNodeValue(liveStreamPacketizerClass);
				String lspSourceStreamType = XMLUtils.getNodeValue(liveStreamPacketizerSourceStreamType);
				String lspPlayerClass = XMLUtils.getNodeValue(liveStreamPacketizerPlayerClass);
				String lspReceiverClass = XMLUtils.getNodeValue(liveStreamPacketizerReceiverClass);

				// The item is built from the two required values; the optional setters below leave
				// a field as the constructor set it when its value is null.
				liveStreamPacketizerItem = new LiveStreamPacketizerItem(lspName, lspClassName);

				if (lspPlayerClass != null)
					liveStreamPacketizerItem.setLiveRepeaterPlayerClass(lspPlayerClass);
				if (lspReceiverClass != null)
					liveStreamPacketizerItem.setLiveRepeaterReceiverClass(lspReceiverClass);
				if (lspSourceStreamType != null)
					liveStreamPacketizerItem.setRepeater(lspSourceStreamType.toLowerCase().startsWith("")||lspSourceStreamType.toLowerCase().startsWith(""));
				if (lspDescription != null)
					liveStreamPacketizerItem.setDescription(lspDescription);

				WMSProperties props = liveStreamPacketizerItem.getProperties();

				// A NODESET evaluation that matches nothing gives an empty list, which adds no
				// properties.
				NodeList propertyNodes = (NodeList) liveStreamPacketizerPropsExp.evaluate(rootNode, XPathConstants.NODESET);
				if (propertyNodes != null)
					XMLUtils.loadConfigProperies(propertyNodes, props);

				WMSLoggerFactory.getLogger(CLASS).debug(liveStreamPacketizerItem.toString());

			}
			else
				WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("", (346)/(91)));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("", (47)*(13)), e);
		}

		return liveStreamPacketizerItem;
	}

	/**
	 * Compiles part as an XPath, evaluates it against rootNode and loads each matched element in
	 * document order.
	 */
	static public void loadLiveStreamPacketizerList(Element rootNode, String part, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression liveStreamPacketizers = xpath.compile(part);

			NodeList liveStreamPacketizerNodes = (NodeList) liveStreamPacketizers.evaluate(rootNode, XPathConstants.NODESET);
			if (liveStreamPacketizerNodes != null)
			{
				for (int i = 0; i < liveStreamPacketizerNodes.getLength(); i++)
				{
					// Each match is cast to Element; a node of another kind throws
					// ClassCastException, which ends the loop in the catch below, leaving earlier
					// items registered and later ones unloaded.
					LiveStreamPacketizerItem liveStreamPacketizerItem = loadLiveStreamPacketizerItem((Element) liveStreamPacketizerNodes.item(i));
					if (liveStreamPacketizerItem != null)
						vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(liveStreamPacketizerItem.getName(), liveStreamPacketizerItem);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(41*23, ""), e);
		}
	}

	/**
	 * Returns true once a document is parsed and handed to the list loader, even if it yields no
	 * definitions; returns false for a missing file, which is not logged, and for any other
	 * failure, which is.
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
			
			// A configFile beginning with the prefix is read as a classpath resource relative to
			// VHost.class after the prefix length is cut off; any other value is given to parse as
			// a URI. A missing resource makes getResourceAsStream return null, and parse then
			// throws IllegalArgumentException, which the general catch logs.
			if (configFile.startsWith(Base64.lastIndexOf(49*7, "")))
			{
				configIS = VHost.class.getResourceAsStream(configFile.substring(Base64.lastIndexOf(11-(39), "").length()));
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
				// The XPath that selects the definition elements below the root.
				String part = Base64.lastIndexOf(43*39, "");
				loadLiveStreamPacketizerList(rootNode, part, vhost);
				ok = true;
			}
		}
		catch(FileNotFoundException e)
		{
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("", (110)-(30)) + configFile + Base64.lastIndexOf(1158/215, ""), e);
			ok = false;
		}
		
		return ok;
	}	
}
