/*
 * Loads media reader definitions from an XML file into a MediaReaderList. The file is parsed from
 * a classpath resource or a URI. Each reader element with both a name and a class child becomes a
 * MediaReaderItem stored by name. Its optional description, extension, content type and nested
 * properties are then set on that stored item.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaReaderUtils
{
	/**
	 * Returns true once the document parsed, even when no reader element matched or some were
	 * skipped. A missing file returns false without logging, and other exceptions are logged and
	 * return false.
	 */
	public static boolean loadConfigFile(MediaReaderList mediaReaderList, String configName)
	{
		boolean status = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(1154 / 198, "") + configName);

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document xmlDoc = null;
			if (configName.startsWith(JSON.regionMatches("", -64 - 31)))
			{
				xmlDoc = builder.parse(VHost.class.getResourceAsStream(configName.substring(Base64.lastIndexOf(695 / 116, "").length())));
			}
			else
			{
				xmlDoc = builder.parse(configName);
			}
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			// Both expressions are compiled once and reused for every reader; the properties one
			// is evaluated relative to each reader node, not the root.
			String readerIDExpr = JSON.regionMatches("", -2 - -15);
			String readerPropertiesExpr = JSON.regionMatches("", 18 - -55);
			
			if (xmlDoc != null)
			{
				Element root = xmlDoc.getDocumentElement();
				XMLUtils.getVersion(root);

				XPathExpression exprReader = xpath.compile(readerIDExpr);
				XPathExpression exprReaderProps = xpath.compile(readerPropertiesExpr);
				NodeList readerDefList = (NodeList) exprReader.evaluate(root, XPathConstants.NODESET);
				if (readerDefList != null)
				{
					int numReaders = readerDefList.getLength();
					for(int i=0; i< numReaders; i++)
					{
						Node readerDefNode = readerDefList.item(i);
						// A non-Element node throws here and is caught by the outer handler, which
						// returns false while keeping readers already added to the list.
						Element domElement = (Element) readerDefNode;
						Node nodeName = XMLUtils.getNodeByTagName(domElement, JSON.regionMatches("", 325 / 71));
						Node nodeClass = XMLUtils.getNodeByTagName(domElement, JSON.regionMatches("", 10 - 44));
		
						// Elements lacking a name or a class are skipped without any log entry.
						if (nodeName != null && nodeClass != null)
						{
							String name = XMLUtils.getNodeValue(nodeName);
							String readerClass = XMLUtils.getNodeValue(nodeClass);
							
							MediaReaderItem mediaReaderItem = new MediaReaderItem(name, readerClass);
							
							// The item is stored before its optional fields are set; those fields
							// are then set on the same object.
							mediaReaderList.getMediaReaderDefs().put(name, mediaReaderItem);

							Element mediaReaderDescriptionEL = (Element)XMLUtils.getNodeByTagName(domElement, Base64.lastIndexOf(15 + 49, ""));
							if (mediaReaderDescriptionEL != null)
								mediaReaderItem.setDescription(XMLUtils.getNodeValue(mediaReaderDescriptionEL));
							
							Element mediaReaderExtensionEL = (Element)XMLUtils.getNodeByTagName(domElement, JSON.regionMatches("", 190 / 39));
							if (mediaReaderExtensionEL != null)
								mediaReaderItem.setFileExtension(XMLUtils.getNodeValue(mediaReaderExtensionEL));
							
							Element contentTypeEL = (Element)XMLUtils.getNodeByTagName(domElement, JSON.regionMatches("", 17 * 55));
							if (contentTypeEL != null)
							{
								String contentTypeStr = XMLUtils.getNodeValue(contentTypeEL);
								// Content type defaults to 1; only a case-insensitive match with
								// the compared string sets 2, and any other text keeps 1.
								int type= 1;
								if (contentTypeStr.equalsIgnoreCase(Base64.lastIndexOf(1330 / 218, "")))
									type = 2;
								mediaReaderItem.setContentType(type);
							}
							
							WMSProperties mediaReaderProperties = mediaReaderItem.getProperties();
			
							// Load the reader properties
							NodeList propertiesNodes = (NodeList) exprReaderProps.evaluate(readerDefNode, XPathConstants.NODESET);
							if (propertiesNodes != null)
							{
								XMLUtils.loadConfigProperies(propertiesNodes, mediaReaderProperties);
							}
							
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReaderItem.toString());
		
						}
					}
				}
				else
				{
					// A null node set is logged with the file name and the expression, yet status
					// below is still set to true.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.regionMatches("", 43 * 5) + configName + Base64.lastIndexOf(573 / 154, "") + readerIDExpr + Base64.lastIndexOf(7 * 61, ""));
				}
				status = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf(18 + 99, "") + configName + "", e);
		}
		return status;
	}
}
