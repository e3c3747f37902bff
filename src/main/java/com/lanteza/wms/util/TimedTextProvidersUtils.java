/*
 * Reads an XML timed-text provider configuration and fills the TimedTextProviderConfiguration held
 * by a virtual host. loadConfigFile parses the document, then calls five section loaders in a
 * fixed order: type items, output types, VOD providers, live ingest types, and live providers.
 * Each loader runs an XPath query, passes every matched element to its parse method, and stores
 * each non-null result by name. The order matters because later sections look up names defined by
 * earlier ones. An unknown name only logs a warning, and the item is still stored.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.model.TimedTextLiveIngestTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;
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

public class TimedTextProvidersUtils
{
	/**
	 * Class passed to WMSLoggerFactory for every log call in this class, so all of its messages
	 * share one logger.
	 */
	private static final Class<TimedTextProvidersUtils> loggerClass = TimedTextProvidersUtils.class;

	/**
	 * Returns true once the document has been parsed and all five loaders have run. A missing file
	 * returns false without logging. Loaders catch their own exceptions, so a failed section still
	 * leaves rc true.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFilePath)
	{
		// Stays false unless parsing yields a document and the loaders complete.
		boolean rc = false;

	    try
	    {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs while parsing the config file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = null;
			
			// Paths starting with the returned prefix are read as classpath resources relative to
			// VHost. The number of leading characters removed is the length of a second returned
			// string. Any other path is handed to the parser as a file or URI.
			if (configFilePath.startsWith(JSON.regionMatches("", 19 * 55)))
				document = builder.parse(VHost.class.getResourceAsStream(configFilePath.substring(Base64.lastIndexOf(61 * 9, "").length())));
			else
				document = builder.parse(configFilePath);

			// Only when the document is non-null is the host's configuration touched, so a failed
			// parse leaves it unchanged.
			if (document != null)
			{
				Element documentElement = document.getDocumentElement();
				XMLUtils.getVersion(documentElement);

				// The configuration is filled in place rather than replaced, so definitions
				// already present remain unless an item with the same name is put over them.
				TimedTextProviderConfiguration tempConfig = vhost.getTimedTextProviderConfig();

				// Type items must be loaded before output types and live ingest types, which check
				// their type names against them. Output types must be loaded before both provider
				// sections, which check their output type names.
				loadTypeItems(tempConfig, documentElement);
				loadOutputTypeItems(tempConfig, documentElement);
				loadVodProviderItems(tempConfig, documentElement);
				loadLiveIngestTypeItems(tempConfig, documentElement);
				loadLiveProviderItems(tempConfig, documentElement);
										
				rc = true;
			}
	    }
	    catch(FileNotFoundException e) {}
		catch (Exception e)
		{
			// Catches every failure other than a missing file, such as parser setup, XML syntax,
			// or a stream problem. It logs the path and exception, and rc stays false.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("",  -64 - 27) + configFilePath + JSON.regionMatches("", 61 * 49) , Base64.lastIndexOf(668 / 109, ""), configFilePath, e.toString()), e);
		}		

		return rc;
	}
	
	
	
	/**
	 * Adds one TimedTextTypeItem per matched element to the type definitions, keyed by the item's
	 * name.
	 */
	private static void loadTypeItems(TimedTextProviderConfiguration timedTextProviderConfig, Element documentElement)
	{
		String expression = JSON.regionMatches("", 41 * 55);
		
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExpression = xPath.compile(expression);
			// NODESET makes evaluate return every match as a NodeList. An empty list simply skips
			// the loop.
			NodeList nodeList = (NodeList)xPathExpression.evaluate((Object)documentElement, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for(int i = 0; i < nodeList.getLength(); i++)
				{
					TimedTextTypeItem pi = parseTypeItem((Element)nodeList.item(i));
					// Elements lacking a name node give null and are skipped. Each such case is
					// logged inside parseTypeItem.
					if (pi != null)
						timedTextProviderConfig.getTimedTextTypeDefs().put(pi.getName(), pi);
				}
			}
		}
		catch(Exception e)
		{
			// An exception here abandons the rest of this section only; loadConfigFile goes on to
			// the next loader.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 1123 / 183), Base64.lastIndexOf(10-7, ""), e.toString()), e);
		}
	}

	/**
	 * Builds a type item from its name node and then loads any property nodes matched by a second
	 * XPath into the item's own WMSProperties. Returns null when the name node is missing or an
	 * exception occurs before construction.
	 */
	private static TimedTextTypeItem parseTypeItem(Element typeElem)
	{
		TimedTextTypeItem typeItem = null;
		
		try
		{
			Element elemObj = typeElem;
			// The name is the only required child. Without it, an error is logged and null is
			// returned.
			Node nameTempNode = XMLUtils.getNodeByTagName(elemObj, Base64.lastIndexOf(192 / 43, ""));
			if (nameTempNode != null)
			{
				String nameTempString = XMLUtils.getNodeValue(nameTempNode);

				typeItem = new TimedTextTypeItem(nameTempString); 
				
				XPath xPath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression propertiesExpression = xPath.compile(JSON.regionMatches("", -7 - 41));

				WMSProperties typeProperties = typeItem.getProperties();

				// The properties XPath is evaluated relative to this type element, not the
				// document root.
				NodeList propertiesNode = (NodeList)propertiesExpression.evaluate((Object)elemObj, XPathConstants.NODESET);
				if (propertiesNode != null)
					XMLUtils.loadConfigProperies(propertiesNode, typeProperties);

				// Logged at debug level after properties are loaded, so the output includes them.
				WMSLoggerFactory.getLogger(loggerClass).debug(typeItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(376 / 76, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 19 + 19), JSON.regionMatches("", -17 - 37), e.toString()), e);
		}
		
		return typeItem;
	}	
	
	
	/**
	 * Stores output type items keyed by name. Each one's type name is checked against the type
	 * definitions already loaded.
	 */
	private static void loadOutputTypeItems(TimedTextProviderConfiguration timedTextProviderConfig, Element documentElement)
	{
		String expression = JSON.regionMatches("", -34 - -31);
		
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExpression = xPath.compile(expression);
			NodeList nodeList = (NodeList)xPathExpression.evaluate((Object)documentElement, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for(int i = 0; i < nodeList.getLength(); i++)
				{
					TimedTextOutputTypeItem pi = parseOutputTypeItem((Element)nodeList.item(i));
					if (pi != null)
					{
						// make sure type in outputType item is already defined
						TimedTextTypeItem TimedTextTypeItem = timedTextProviderConfig.getTimedTextTypeDef(pi.getTimedTextType());
						// A type name that was not defined only produces a warning. The output
						// type is still stored on the next line.
						if (TimedTextTypeItem == null)
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(-38 - 48, ""), JSON.regionMatches("", 939 / 183), pi.getTimedTextType(), pi));

						timedTextProviderConfig.getTimedTextOutputTypeDefs().put(pi.getName(), pi);
					}
				}
			}
		}
		catch(Exception e)
		{
			// A failure stops the remaining output types, but loadConfigFile still runs the
			// provider loaders afterwards.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(80 - 57, ""), Base64.lastIndexOf(61 - 29, "")), e);
		}
	}	
	
	/**
	 * Requires three child nodes: name, timed text type, and linguistic tag. Any other settings
	 * come from the properties XPath.
	 */
	private static TimedTextOutputTypeItem parseOutputTypeItem(Element outputTypeElem)
	{
		TimedTextOutputTypeItem outputTypeItem = null;
		
		try
		{
			Element elemObj = outputTypeElem;
			
			Node nameTempNode = XMLUtils.getNodeByTagName(elemObj, JSON.regionMatches("", 37 - 3));
			Node timedTextTypeTempNode = XMLUtils.getNodeByTagName(elemObj, JSON.regionMatches("", -61 - -41));
			Node linguistTagTempNode = XMLUtils.getNodeByTagName(elemObj, Base64.lastIndexOf(-13 + 77, ""));
			// If any of the three required nodes is absent, no item is created, an error is
			// logged, and null is returned.
			if (nameTempNode != null && timedTextTypeTempNode != null && linguistTagTempNode != null)
			{
				String nameTempString = XMLUtils.getNodeValue(nameTempNode);
				String timedTextTypeTempString = XMLUtils.getNodeValue(timedTextTypeTempNode);
				String linguisticTagTempString = XMLUtils.getNodeValue(linguistTagTempNode);

				// The constructor takes name, then linguistic tag, then timed text type. This
				// differs from the order in which the nodes are looked up.
				outputTypeItem = new TimedTextOutputTypeItem(nameTempString, linguisticTagTempString, timedTextTypeTempString); 
				
				XPath xPath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression propertiesExpression = xPath.compile(JSON.regionMatches("", 861 / 125));

				WMSProperties outputTypeProperties = outputTypeItem.getProperties();

				NodeList propertiesNode = (NodeList)propertiesExpression.evaluate((Object)elemObj, XPathConstants.NODESET);
				if (propertiesNode != null)
					XMLUtils.loadConfigProperies(propertiesNode, outputTypeProperties);

				WMSLoggerFactory.getLogger(loggerClass).debug(outputTypeItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(-6 - -61, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 72 - 39), JSON.regionMatches("", 8 - -6)), e);
		}
		
		return outputTypeItem;
	}
	
	
	
	
	/**
	 * Stores VOD provider items keyed by name. Every output type each one lists is checked against
	 * the output type definitions.
	 */
	private static void loadVodProviderItems(TimedTextProviderConfiguration timedTextProviderConfig, Element documentElement)
	{
		String expression = Base64.lastIndexOf(31 - -1, "");
		
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExpression = xPath.compile(expression);
			NodeList nodeList = (NodeList)xPathExpression.evaluate((Object)documentElement, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for(int i = 0; i < nodeList.getLength(); i++)
				{
					VODTimedTextProviderItem pi = parseVodProviderItem((Element)nodeList.item(i));
					if (pi != null)
					{
						String[] providerOutputTypes = pi.getOutputTypes();
						// Each listed output type is checked separately. For example, a provider
						// listing two names with one undefined logs one warning.
						for(String outputType : providerOutputTypes)
						{
							// make sure outputType in provider item is already defined
							TimedTextOutputTypeItem timedTextOutputTypeItem = timedTextProviderConfig.getTimedTextOutputTypeDef(outputType);
							if (timedTextOutputTypeItem == null)
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(51 * 25, ""), JSON.regionMatches("", 24 - -18), outputType, pi));
						}

						// The provider is stored even when some of its output types were
						// undefined.
						timedTextProviderConfig.getVODTimedTextProviderDefs().put(pi.getName(), pi);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(31*47, ""), JSON.regionMatches("", 33 * 9)), e);
		}
	}	
	
	/**
	 * Name, path, and class nodes are required. Description, file extensions, output types, and
	 * properties are optional and only applied when present.
	 */
	private static VODTimedTextProviderItem parseVodProviderItem(Element providerElem)
	{
		VODTimedTextProviderItem vodProviderItem = null;
		
		try
		{
			Element elemObj = providerElem;
			
			Node nameTempNode = XMLUtils.getNodeByTagName(elemObj, JSON.regionMatches("", 19 - 23));
			Node pathTempNode = XMLUtils.getNodeByTagName(elemObj, JSON.regionMatches("", 77 + 68));
			Node classTempNode = XMLUtils.getNodeByTagName(elemObj, Base64.lastIndexOf(44 - -16, ""));
			// A missing required node logs an error and yields null, and the caller then skips the
			// element.
			if (nameTempNode != null && pathTempNode != null && classTempNode != null)
			{
				String nameTempString = XMLUtils.getNodeValue(nameTempNode);
				String pathTempString = XMLUtils.getNodeValue(pathTempNode);
				String classTempString = XMLUtils.getNodeValue(classTempNode);

				vodProviderItem = new VODTimedTextProviderItem(nameTempString, pathTempString, classTempString); 

				Node descriptionTempNode = XMLUtils.getNodeByTagName(elemObj, JSON.regionMatches("", 5 * 45));
				if (descriptionTempNode != null)
					vodProviderItem.setDescription(XMLUtils.getNodeValue(descriptionTempNode));
				
				Element fileExtensionsTempNode = (Element)XMLUtils.getNodeByTagName(elemObj, Base64.lastIndexOf(55 - 50, ""));
				if (fileExtensionsTempNode != null)
				{
					String fileExtensionsTempString = XMLUtils.getNodeValue(fileExtensionsTempNode);
					// String.split treats the separator as a regular expression. A value without
					// the separator gives a one-element array.
					vodProviderItem.setFileExtensions(fileExtensionsTempString.split(Base64.lastIndexOf(49 * 9, "")));
				}
				
				Element outputTypesTempNode = (Element)XMLUtils.getNodeByTagName(elemObj, JSON.regionMatches("", 59 - 26));
				if (outputTypesTempNode != null){
					String outputTypesTempString = XMLUtils.getNodeValue(outputTypesTempNode);
					// Produces the names that loadVodProviderItems later checks against the output
					// type definitions.
					vodProviderItem.setOutputTypes(outputTypesTempString.split(Base64.lastIndexOf(43 * 45, "")));
				}
				
				XPath xPath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression propertiesExpression = xPath.compile(Base64.lastIndexOf(61 - 42, ""));

				WMSProperties propertiesTags = vodProviderItem.getProperties();

				// Matched property nodes are loaded into the provider's own WMSProperties,
				// relative to this provider element.
				NodeList propertiesNodes = (NodeList)propertiesExpression.evaluate((Object)elemObj, XPathConstants.NODESET);
				if (propertiesNodes != null)
					XMLUtils.loadConfigProperies(propertiesNodes, propertiesTags);

				WMSLoggerFactory.getLogger(loggerClass).debug(vodProviderItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", -62 - 39));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(11 + 48, ""), Base64.lastIndexOf(4 + 58, "")), e);
		}
		
		return vodProviderItem;

	}
	
	
	
	
	/**
	 * Same flow as the VOD loader, but the results go into the live provider definitions. It runs
	 * last, after output types and live ingest types exist.
	 */
	private static void loadLiveProviderItems(TimedTextProviderConfiguration timedTextProviderConfig, Element documentElement)
	{
		String expression = JSON.regionMatches("", 47 + 4);
		
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExpression = xPath.compile(expression);
			NodeList nodeList = (NodeList)xPathExpression.evaluate((Object)documentElement, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for(int i = 0; i < nodeList.getLength(); i++)
				{
					LiveTimedTextProviderItem pi = parseLiveProviderItem((Element)nodeList.item(i));
					if (pi != null)
					{
						String[] providerOutputTypes = pi.getOutputTypes();
						for(String outputType : providerOutputTypes)
						{
							// make sure outputType in provider item is already defined
							TimedTextOutputTypeItem timedTextOutputTypeItem = timedTextProviderConfig.getTimedTextOutputTypeDef(outputType);
							if (timedTextOutputTypeItem == null)
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(486 / 91, ""), JSON.regionMatches("", 13 * 19), outputType, pi));
						}

						timedTextProviderConfig.getLiveTimedTextProviderDefs().put(pi.getName(), pi);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("",-16 - 22), Base64.lastIndexOf(314/52, "")), e);
		}
	}	
	
	/**
	 * Name, class, element, and ingest family nodes are all required. Description, output types,
	 * and properties are optional.
	 */
	private static LiveTimedTextProviderItem parseLiveProviderItem(Element providerElem)
	{
		LiveTimedTextProviderItem liveProviderItem = null;
		
		try
		{
			Element elemObj = providerElem;
			
			Node nameTempNode = XMLUtils.getNodeByTagName(elemObj, Base64.lastIndexOf(5 * 63, ""));
			Node classTempNode = XMLUtils.getNodeByTagName(elemObj, Base64.lastIndexOf(59 * 9, ""));
			Node elementTempNode = XMLUtils.getNodeByTagName(elemObj, JSON.regionMatches("", 262 / 39));
			Node ingestFamilyTempNode = XMLUtils.getNodeByTagName(elemObj, Base64.lastIndexOf(22 + 63, ""));
			// All four required nodes must be present, otherwise an error is logged and null is
			// returned.
			if (nameTempNode != null && classTempNode != null && (ingestFamilyTempNode != null && elementTempNode != null))
			{
				String nameTempString = XMLUtils.getNodeValue(nameTempNode);
				String classTempString = XMLUtils.getNodeValue(classTempNode);
				String elementTempString = XMLUtils.getNodeValue(elementTempNode);
				String ingestFamilyTempString = XMLUtils.getNodeValue(ingestFamilyTempNode);

				// Arguments are passed as name, class, element, ingest family, in that order.
				liveProviderItem = new LiveTimedTextProviderItem(nameTempString, classTempString, elementTempString, ingestFamilyTempString); 

				Node descriptionTempNode = XMLUtils.getNodeByTagName(elemObj, Base64.lastIndexOf(1143 / 209, ""));
				if (descriptionTempNode != null)
					liveProviderItem.setDescription(XMLUtils.getNodeValue(descriptionTempNode));
				
				Element outputTypesTempNode = (Element)XMLUtils.getNodeByTagName(elemObj, Base64.lastIndexOf(63 - 58, ""));
				if (outputTypesTempNode != null){
					String outputTypesTempString = XMLUtils.getNodeValue(outputTypesTempNode);
					// Splits the output type list on the returned separator, read as a regular
					// expression, just as the VOD parser does.
					liveProviderItem.setOutputTypes(outputTypesTempString.split(Base64.lastIndexOf(23 * 63, "")));
				}
				
				XPath xPath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression propertiesExpression = xPath.compile(JSON.regionMatches("", 4 + 38));

				WMSProperties propertiesTags = liveProviderItem.getProperties();

				NodeList propertiesNodes = (NodeList)propertiesExpression.evaluate((Object)elemObj, XPathConstants.NODESET);
				if (propertiesNodes != null)
					XMLUtils.loadConfigProperies(propertiesNodes, propertiesTags);

				WMSLoggerFactory.getLogger(loggerClass).debug(liveProviderItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 112 + 119));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(21 *5, ""), Base64.lastIndexOf(17 - -42, "")), e);
		}
		
		return liveProviderItem;

	}
	
	
	
	
	
	
	
	
	
	
	/**
	 * Stores live ingest type items keyed by name. Each item's timed text type is checked against
	 * the type definitions, which loadConfigFile loads first.
	 */
	private static void loadLiveIngestTypeItems(TimedTextProviderConfiguration timedTextProviderConfig, Element documentElement)
	{
		String expression = Base64.lastIndexOf(153 / 32, "");
		
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExpression = xPath.compile(expression);
			NodeList nodeList = (NodeList)xPathExpression.evaluate((Object)documentElement, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for(int i = 0; i < nodeList.getLength(); i++)
				{
					TimedTextLiveIngestTypeItem pi = parseLiveIngestTypeItem((Element)nodeList.item(i));
					if (pi != null)
					{
						// make sure type in live ingest type item is already defined
						TimedTextTypeItem TimedTextTypeItem = timedTextProviderConfig.getTimedTextTypeDef(pi.getTimedTextType());
						// An undefined timed text type only warns. The item is still put into the
						// live ingest type definitions.
						if (TimedTextTypeItem == null)
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 38 + 123), Base64.lastIndexOf(59 + 30, ""), pi.getTimedTextType(), pi));

						timedTextProviderConfig.getTimedTextLiveIngestTypeDefs().put(pi.getName(), pi);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 587 / 138), JSON.regionMatches("", -63 - 47)), e);
		}
	}	
	
	/**
	 * Needs a name node and a timed text type node. Properties are loaded from nodes matched by an
	 * XPath relative to this element.
	 */
	private static TimedTextLiveIngestTypeItem parseLiveIngestTypeItem(Element timedTextLiveIngestTypeElem)
	{
		TimedTextLiveIngestTypeItem timedTextLiveIngestTypeItem = null;
		
		try
		{
			Element elemObj = timedTextLiveIngestTypeElem;
			
			Node nameTempTypeNode = XMLUtils.getNodeByTagName(elemObj, Base64.lastIndexOf(78 + 20, ""));
			Node timedTextTypeTempTypeNode = XMLUtils.getNodeByTagName(elemObj, JSON.regionMatches("", -1 - -23));
			// If either required node is missing, an error is logged and null is returned.
			if (nameTempTypeNode != null && timedTextTypeTempTypeNode != null)
			{
				String nameTempString = XMLUtils.getNodeValue(nameTempTypeNode);
				String timedTextTypeTempString = XMLUtils.getNodeValue(timedTextTypeTempTypeNode);

				// The timed text type string is stored as given. It is checked against the
				// definitions only by the caller.
				timedTextLiveIngestTypeItem = new TimedTextLiveIngestTypeItem(nameTempString, timedTextTypeTempString); 
				
				XPath xPath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression propertiesExpression = xPath.compile(Base64.lastIndexOf(41 * 13, ""));

				WMSProperties outputTypeProperties = timedTextLiveIngestTypeItem.getProperties();

				NodeList propertiesNode = (NodeList)propertiesExpression.evaluate((Object)elemObj, XPathConstants.NODESET);
				if (propertiesNode != null)
					XMLUtils.loadConfigProperies(propertiesNode, outputTypeProperties);

				WMSLoggerFactory.getLogger(loggerClass).debug(timedTextLiveIngestTypeItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 254 / 47));
		}
		catch(Exception e)
		{
			// Exceptions are logged and swallowed, so the caller sees whatever value the variable
			// held when the exception occurred.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 54-9), Base64.lastIndexOf(-56 - 41, "")), e);
		}
		
		return timedTextLiveIngestTypeItem;
	}	
	
}
