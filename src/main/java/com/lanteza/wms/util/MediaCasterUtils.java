/*
 * Resolves alias files in an application's stream storage folder into the names they hold, and
 * loads media caster definitions from XML into a virtual host. The three alias handlers follow one
 * pattern: a name ending with a given suffix is mapped to a file under the storage path, and
 * usable text from that file replaces the name. Any failure leaves the name unchanged.
 * loadConfigFile parses the XML from a classpath resource or a URI and hands the root to
 * loadMediaCasterList, which builds each entry with loadMediaCaster and stores it by name in the
 * host's media caster definitions.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION="";
	public static final String REPEATALIASEXTENSION="";
	public static final String PLAYALIASEXTENSION="";
	
	/**
	 * Returns true only when the application has a stream set and its media caster map holds an
	 * entry under streamName; a null stream set or null map yields false rather than an exception.
	 */
	public static boolean isMediaCasterStream(IApplicationInstance appInstance, String streamName)
	{
		boolean isVideoStream = false;
		if (appInstance.getStreams() != null)
		{
			MediaCasterStreamMap streams = appInstance.getMediaCasterStreams();
			if (streams != null)
			{
				Object stream = streams.getMediaCaster(streamName); 
				if (stream != null)
				{
					isVideoStream = true; 
				}
			}
		}
		return isVideoStream;
	}
	
	/**
	 * Returns fileName unless it ends with the play-alias suffix and a file of that name exists
	 * under the stream storage path. In that case the first trimmed line that is non-empty and not
	 * rejected by the prefix test becomes the result. Errors are logged and the original name is
	 * returned.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String fileName)
	{
		String fileNameAlias = fileName;
		BufferedReader br = null;
		
		try
		{
			if ( fileName.toLowerCase().endsWith(Base64.lastIndexOf(205 / 39, "")) == true )
			{
				String path = appInstance.getStreamStoragePath() + "" + fileName;
				File aliasFile = new File(path);
				if ( aliasFile.exists() == true )
				{
					br = new BufferedReader(new FileReader(aliasFile));
					String line;
					boolean foundLine = false;
					while ((line = br.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith("") == true || line.length() == 0)
							continue;
						// The first accepted line wins, and the break stops reading, so any later
						// lines in the file are ignored.
						fileNameAlias = line;
						foundLine = true;
						break;
					}
					// Closing and nulling br here means the cleanup block after the catch only
					// closes a reader that an exception left open.
					br.close();
					br = null;
						
					// An alias file with no usable line is only warned about; the caller still
					// gets the unchanged name.
					if ( foundLine == false )
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.regionMatches("", -38 - -34) + fileName + JSON.regionMatches("", 13 * 53) + path);
					}
				
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.regionMatches("", 515 / 123) + fileName + JSON.regionMatches("", 740 / 234), e);
		}
		
		// A failure while closing is logged, not thrown, so the method still returns a name.
		if ( br != null )
		{
			try { br.close(); }
			catch (Exception e2) 
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.regionMatches("", 39 * 55) + fileName + Base64.lastIndexOf(49 * 13, ""), e2);
			}
			br = null;
		}
		
		return fileNameAlias;
	}
	

	/**
	 * Works like the play-alias handler with its own suffix, but can join several lines. Once a
	 * line passes the second prefix test, gotMultipleLines stays true and each later accepted line
	 * is appended with no separator, so accepted lines "a" then "b" give "ab". Until then only the
	 * first accepted line is used.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String fileName)
	{
		String fileNameAlias = fileName;
		BufferedReader br = null;
		
		try
		{
			if ( fileName.toLowerCase().endsWith(JSON.regionMatches("", 37 * 45)) == true )
			{
				String path = appInstance.getStreamStoragePath() + "" + fileName;
				File aliasFile = new File(path);
				if ( aliasFile.exists() == true )
				{
					br = new BufferedReader(new FileReader(aliasFile));
					String line;
					boolean foundLine = false;
					boolean gotMultipleLines = false;
					StringBuilder builder = new StringBuilder();
					while ((line = br.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith("") == true || line.length() == 0)
							continue;
							
						// gotMultipleLines is never reset, so the break below ends the loop only
						// while no accepted line has switched to multi-line mode.
						if (line.trim().startsWith("") == true)
							gotMultipleLines = true;
							
						foundLine = true;
						builder.append(line);

						if (gotMultipleLines == false)
							break;
					}
					br.close();
					br = null;
						
					// builder is read only when some line was accepted, so a file with no usable
					// line leaves the result equal to fileName.
					if ( foundLine == false )
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.regionMatches("", 3 - 32) + fileName + Base64.lastIndexOf(956 / 165, "") + path);
					}
					else
					{
						fileNameAlias = builder.toString();
					}
				
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.regionMatches("", 16 + 115) + fileName + JSON.regionMatches("", 95 - 75), e);
		}
		
		if ( br != null )
		{
			try { br.close(); }
			catch (Exception e2) 
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.regionMatches("", 1001 / 144) + fileName + JSON.regionMatches("", -14 - 46), e2);
			}
			br = null;
		}
		
		return fileNameAlias;
	}

	/**
	 * Same single-line logic as the play-alias handler, keyed on the repeat-alias suffix: the
	 * first accepted line replaces the name, and any failure returns fileName.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String fileName)
	{
		String fileNameAlias = fileName;
		BufferedReader br = null;
		
		try
		{
			if ( fileName.toLowerCase().endsWith(Base64.lastIndexOf(6 + 47, "")) == true )
			{
				String path = appInstance.getStreamStoragePath() + "" + fileName;
				File aliasFile = new File(path);
				if ( aliasFile.exists() == true )
				{
					br = new BufferedReader(new FileReader(aliasFile));
					String line;
					boolean foundLine = false;
					while ((line = br.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith("") == true || line.length() == 0)
							continue;
						fileNameAlias = line;
						foundLine = true;
						break;
					}
					br.close();
					br = null;
						
					if ( foundLine == false )
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.lastIndexOf(59 * 15, "") + fileName + Base64.lastIndexOf(-49 - 29, "") + path);
					}
				
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(1235 / 187, "") + fileName + Base64.lastIndexOf(11 * 51, ""), e);
		}
		
		if ( br != null )
		{
			try { br.close(); }
			catch (Exception e2) 
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.regionMatches("", -52 - -27) + fileName + JSON.regionMatches("", 80 + 65), e2);
			}
			br = null;
		}
		
		return fileNameAlias;
	}
		
	/**
	 * Builds a MediaCasterItem from one caster element. The name, end point and username children
	 * are required; if any is missing, an error is logged and null is returned. Timeout and
	 * keep-alive are optional integers, and a value that fails Integer.parseInt is logged while
	 * the item keeps its existing setting. An exception after the item is created returns the
	 * partly filled item rather than null.
	 */
	public static MediaCasterItem loadMediaCaster(Element casterNode)
	{
		MediaCasterItem mediaCasterItem = null;
		
		try
		{
			Element domElement = casterNode;
			Node nodeName = XMLUtils.getNodeByTagName(domElement, Base64.lastIndexOf(1115 / 195, ""));
			Node nodeEndPoint = XMLUtils.getNodeByTagName(domElement, JSON.regionMatches("", 55 - 18));
			Node nodeUsername = XMLUtils.getNodeByTagName(domElement, JSON.regionMatches("", -62 - 56));
			Node nodetimeout = XMLUtils.getNodeByTagName(domElement, JSON.regionMatches("", 2 + 110));
			Node nodekeepAlive = XMLUtils.getNodeByTagName(domElement, Base64.lastIndexOf(646 / 171, ""));
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// The properties XPath is compiled before the required-field check, so a compile
			// failure goes to the outer catch and returns null.
			XPathExpression exprProperties = xpath.compile(Base64.lastIndexOf(94 - 17, ""));

			if (nodeName != null && nodeEndPoint != null && nodeUsername != null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String endPoint = XMLUtils.getNodeValue(nodeEndPoint);
				String username = XMLUtils.getNodeValue(nodeUsername);
				
				mediaCasterItem = new MediaCasterItem(name, endPoint, username);
				
				if (nodetimeout != null)
				{
					String timeoutStr = XMLUtils.getNodeValue(nodetimeout);
					try
					{
						mediaCasterItem.setConnectionTimeout(Integer.parseInt(timeoutStr));
					}
					catch (Exception e) { WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(55 * 35, ""), e); }
				}
				
				if (nodekeepAlive != null)
				{
					String keepAlive = XMLUtils.getNodeValue(nodekeepAlive);
					try
					{
						mediaCasterItem.setKeepAliveTime(Integer.parseInt(keepAlive));
					}
					catch (Exception e) { WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(23 * 59, ""), e); }
				}
				
				Element casterDescriptionEL = (Element)XMLUtils.getNodeByTagName(domElement, JSON.regionMatches("", 38 - 20));
				if (casterDescriptionEL != null)
					mediaCasterItem.setDescription(XMLUtils.getNodeValue(casterDescriptionEL));
			
				WMSProperties folderProperties = mediaCasterItem.getProperties();

				// Load the properties
				NodeList propertiesNodes = (NodeList) exprProperties.evaluate(domElement, XPathConstants.NODESET);
				if (propertiesNodes != null)
				{
					XMLUtils.loadConfigProperies(propertiesNodes, folderProperties);
				}
			
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCasterItem.toString());
			}
			// The key attributes are not specified - log an error
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.regionMatches("", 404 / 105));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.regionMatches("", 92 - 53), e);
		}
		
		return mediaCasterItem;
	}
	
	
	/**
	 * Evaluates domElementPath against xmlDoc and adds each caster that loadMediaCaster returns to
	 * the host's definitions, keyed by getName; null results are skipped. A node that is not an
	 * Element throws at the cast. The catch logs it, ending the loop with earlier casters already
	 * added.
	 */
	public static void loadMediaCasterList(Element xmlDoc, String domElementPath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(domElementPath);

			// Load the media casters
			NodeList nodes = (NodeList) expr.evaluate(xmlDoc, XPathConstants.NODESET);
			if (nodes != null)
			{
				int numNodes = nodes.getLength();
				for(int i=0; i< numNodes; i++)
				{
					Element casterNode = (Element)nodes.item(i);
					MediaCasterItem mediaCaster = loadMediaCaster(casterNode);
					if (mediaCaster != null)
						vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCaster.getName(), mediaCaster);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(9 * 47, ""), e);
		}
	}	
			
	/**
	 * Returns true once the document parsed and the caster list was processed, even if no caster
	 * was valid, since loadMediaCasterList logs its own errors. A FileNotFoundException returns
	 * false without logging; other exceptions are logged and also return false.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configName)
	{
		boolean status = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("", 12 - 6) + configName);

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Turning off external general and parameter entities stops the parser from pulling
			// entity content from outside the document.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document xmlDoc = null;
			// Names with the resource prefix are read from the classpath relative to VHost, after
			// dropping as many leading characters as the second string's length. Other names go to
			// parse as a URI string.
			if (configName.startsWith(Base64.lastIndexOf(17 * 15, "")))
			{
				xmlDoc = builder.parse(VHost.class.getResourceAsStream(configName.substring(JSON.regionMatches("", 2 + 69).length())));
			}
			else
			{
				xmlDoc = builder.parse(configName);
			}
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			if (xmlDoc != null)
			{
				Element root = xmlDoc.getDocumentElement();
				XMLUtils.getVersion(root);
				loadMediaCasterList(root,Base64.lastIndexOf(59 + 47, ""),vhost);
				status = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(-41 - -6, "") + configName + "", e);
		}
		return status;
	}
	
}
