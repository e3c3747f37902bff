/*
 * Reads media writer definitions from an XML config into a MediaWriterList, and looks up media
 * writer properties for a stream. loadConfigFile parses the document and selects each writer
 * element with a compiled XPath. It builds a MediaWriterItem from the element's name and class
 * children, adds the optional description, file extension and property list, and stores the item
 * in the list's definition map. getPropertyString layers a lookup over a default value, then an
 * item's own properties, then the stream's application-instance media writer properties, in that
 * order.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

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

public class MediaWriterUtils
{
	/**
	 * Shorthand for the four-argument form with no MediaWriterItem, so only the default and the
	 * application-instance properties take part.
	 */
	public static String getPropertyString(IMediaStream stream, String propName, String defValue)
	{
		return getPropertyString(null, stream, propName, defValue);
	}

	/**
	 * Each source is given the running value as its default, so a later source replaces it only
	 * when it holds the property. An item value "a" and an application value "b" give "b"; with no
	 * application value the result is "a"; with neither the result is defValue.
	 */
	public static String getPropertyString(MediaWriterItem mediaWriterItem, IMediaStream stream, String propName, String defValue)
	{
		String retVal = defValue;

		if (mediaWriterItem != null)
			retVal = mediaWriterItem.getProperties().getPropertyStr(propName, retVal);

		// Application-instance media writer properties are read last, so they take precedence over
		// the item's own properties.
		if (stream != null)
		{
			retVal = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(propName, retVal);
		}

		return retVal;
	}

	/**
	 * Returns true once a document has been parsed and walked, even if the writer XPath matched
	 * nothing; any failure leaves it false. A null config name throws at startsWith inside the try
	 * and ends in the logged-error path.
	 */
	public static boolean loadConfigFile(MediaWriterList mediaWriterList, String mediaWriterConfig)
	{
		boolean res = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(55 + 101, "") + mediaWriterConfig);

		Document document = null;
		try
		{
			// External general and parameter entities are turned off on the factory before the
			// builder is created, so the builder used below inherits that setting.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder loader = factory.newDocumentBuilder();

			// A config name that starts with the prefix from JSON.regionMatches is opened as a
			// resource through VHost.class.getResourceAsStream, after that prefix is stripped. Any
			// other value goes to DocumentBuilder.parse as a URI.
			if (mediaWriterConfig.startsWith(JSON.regionMatches("", 119 - 34)))
			{
				document = loader.parse(VHost.class.getResourceAsStream(mediaWriterConfig.substring(JSON.regionMatches("", -6 + 92).length())));
			}
			else
			{
				document = loader.parse(mediaWriterConfig);
			}

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			// The first expression is evaluated against the root element to find writers; the
			// second is evaluated against each writer node to find that writer's properties.
			String mediaWriterXPath = JSON.regionMatches("", 53 + 80);
			String mediaWriterPropertiesXPath = JSON.regionMatches("", 105 + 43);

			if (document != null)
			{
				Element elem = document.getDocumentElement();
				XMLUtils.getVersion(elem);

				XPathExpression mediaWritersPathExpr = xpath.compile(mediaWriterXPath);
				XPathExpression mediaWriterPropsPathExpr = xpath.compile(mediaWriterPropertiesXPath);

				NodeList mediaWriters = (NodeList) mediaWritersPathExpr.evaluate(elem, XPathConstants.NODESET);
				if (mediaWriters != null)
				{
					for (int i = 0; i < mediaWriters.getLength(); i++)
					{
						Node mediaWriter = mediaWriters.item(i);
						Element eMediaWriter = (Element) mediaWriter;

						Node eMediaWriterNameNode = XMLUtils.getNodeByTagName(eMediaWriter, JSON.regionMatches("", -23 - 49));
						Node eMediaWriterClassNode = XMLUtils.getNodeByTagName(eMediaWriter, JSON.regionMatches("", 762 / 221));

						// A writer missing either its name or its class child is skipped without a
						// log entry; the description and file extension read below are optional.
						if (eMediaWriterNameNode != null && eMediaWriterClassNode != null)
						{
							String mediaWriterName = XMLUtils.getNodeValue(eMediaWriterNameNode);
							String mediaWriterClass = XMLUtils.getNodeValue(eMediaWriterClassNode);

							MediaWriterItem mediaWriterItem = new MediaWriterItem(mediaWriterName, mediaWriterClass);
							// Definitions are keyed by writer name; the description, extension and
							// properties below are applied to mediaWriterItem after it is stored.
							mediaWriterList.getMediaWriterDefs().put(mediaWriterName, mediaWriterItem);

							Element mediaWriterDescElem = (Element) XMLUtils.getNodeByTagName(eMediaWriter, JSON.regionMatches("", -20 - 45));
							if (mediaWriterDescElem != null)
							{
								String mediaWriterDescription = XMLUtils.getNodeValue(mediaWriterDescElem);
								mediaWriterItem.setDescription(mediaWriterDescription);
							}

							Element mediaWriterExtElem = (Element) XMLUtils.getNodeByTagName(eMediaWriter, JSON.regionMatches("", 1073 / 189));
							if (mediaWriterExtElem != null)
							{
								String mediaWriterFileExtension = XMLUtils.getNodeValue(mediaWriterExtElem);
								mediaWriterItem.setFileExtension(mediaWriterFileExtension);
							}

							WMSProperties props = mediaWriterItem.getProperties();

							// Properties are selected relative to this writer node, so each item
							// receives only its own entries, copied into its WMSProperties by
							// XMLUtils.loadConfigProperies.
							NodeList properties = (NodeList) mediaWriterPropsPathExpr.evaluate(mediaWriter, XPathConstants.NODESET);
							if (properties != null)
							{
								XMLUtils.loadConfigProperies(properties, props);
							}

							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterItem.toString());
						}
					}
				}
				else
				{
					// Reached only when XPath evaluation yields null; the error names the config
					// and the writer XPath, and res is still set to true afterwards.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.regionMatches("", 39 * 11) + mediaWriterConfig + Base64.lastIndexOf(403 / 88, "") + mediaWriterXPath + JSON.regionMatches("", 43 * 25));
				}
				res = true;
			}
		}
		catch (FileNotFoundException ex)
		{
		}
		catch (Exception ex)
		{
			// FileNotFoundException is caught above without logging. Every other failure,
			// including parse and XPath errors, is logged here with the config name. Both paths
			// return false.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.regionMatches("", 40 - -41) + mediaWriterConfig + "", ex);
		}

		return res;
	}

}
