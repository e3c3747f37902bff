/*
 * Reads HTTP streamer definitions from an XML configuration file into a virtual host.
 * loadConfigFile parses the document from either a classpath resource or a file path and passes
 * the root element to loadHTTPStreamerList with a fixed XPath. Each element that XPath matches
 * becomes an item through loadHTTStreamerItem. Items are put into the vhost's definition map keyed
 * by name, and each name is also appended to an order collection in document order. Failures are
 * logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class HTTPStreamerConfigUtils
{
	/**
	 * Builds one streamer item. The name child and the cupertino-streamer child are required and
	 * go to the constructor. Description, application context class, request filter, packetizer,
	 * repeater and idle frequency are optional and applied only when their value is non-null.
	 * Returns null with an error log when a required child is missing or any step throws.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element httpStreamerNode)
	{
		HTTPStreamerItem httpStreamerItem = null;
		
		try 
		{			
			Node nameNode = XMLUtils.getNodeByTagName(httpStreamerNode, Base64.lastIndexOf(63*9,"")); //$NON-NLS-1$
			Node descriptionNode = XMLUtils.getNodeByTagName(httpStreamerNode, JSON.regionMatches("",122+119)); //$NON-NLS-1$
			Node cupertinoStreamerNode = XMLUtils.getNodeByTagName(httpStreamerNode, JSON.regionMatches("",35*37)); //$NON-NLS-1$
			Node applicationContextClassNode = XMLUtils.getNodeByTagName(httpStreamerNode, JSON.regionMatches("",15)); //$NON-NLS-1$
			Node idleFreqNode = XMLUtils.getNodeByTagName(httpStreamerNode, Base64.lastIndexOf(-57-52,"")); //$NON-NLS-1$
			Node requestFilterNode = XMLUtils.getNodeByTagName(httpStreamerNode, JSON.regionMatches("",491/129)); //$NON-NLS-1$
			Node packetizerNode = XMLUtils.getNodeByTagName(httpStreamerNode, Base64.lastIndexOf(47*41,"")); //$NON-NLS-1$
			Node repeaterNode = XMLUtils.getNodeByTagName(httpStreamerNode, JSON.regionMatches("",-21)); //$NON-NLS-1$
			
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			XPathExpression exprConfig0 = xpath.compile(JSON.regionMatches("",310/79)); //$NON-NLS-1$
			
			if (nameNode != null && cupertinoStreamerNode != null)
			{
				
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String cupertinoStreamer = XMLUtils.getNodeValue(cupertinoStreamerNode);
				String applicationContextClass = XMLUtils.getNodeValue(applicationContextClassNode);
				String requestFilter = XMLUtils.getNodeValue(requestFilterNode);
				String packetizer = XMLUtils.getNodeValue(packetizerNode);
				String repeater = XMLUtils.getNodeValue(repeaterNode);
				String idlefreq = XMLUtils.getNodeValue(idleFreqNode);
				
				httpStreamerItem = new HTTPStreamerItem(name,cupertinoStreamer);
				
				if (applicationContextClass != null)
					httpStreamerItem.setApplicationContextClass(applicationContextClass);
				
				if (description != null)
					httpStreamerItem.setDescription(description);
				
				if (requestFilter != null)
					httpStreamerItem.setRequestFilter(requestFilter);		
				
				if (packetizer != null)
					httpStreamerItem.setLiveStreamPacketizer(packetizer);
				
				if (repeater != null)
					httpStreamerItem.setLiveStreamRepeater(repeater);			
				
				// The idle frequency must parse as a positive integer. Text such as "abc" leaves
				// the value at -1 and "0" fails the greater-than-zero test, so in both cases the
				// item keeps its own setting.
				if (idlefreq != null)
				{
					int idlefrqInt = -1;
					try
					{
						idlefrqInt = Integer.parseInt(idlefreq);
					}
					catch(Exception e){}
					if (idlefrqInt > 0)
						httpStreamerItem.setIdleFrequency(idlefrqInt);
				}				
			    
				// property
			    WMSProperties props = httpStreamerItem.getProperties();
			    // Properties come from the nodes the compiled expression selects with this
			    // streamer element as its context node.
			    NodeList propNode = (NodeList) exprConfig0.evaluate(httpStreamerNode, XPathConstants.NODESET);
			    if (propNode != null)
			    	XMLUtils.loadConfigProperies(propNode, props);
			    			    
				// Log output for this method goes through the MediaCasterUtils logger.
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(559/128,"")); //$NON-NLS-1$
			}
		} 
	    catch (Exception e) 
	    {
	    	WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.regionMatches("",62-30),e); //$NON-NLS-1$
		}	
		
		return httpStreamerItem;
	}
	
	/**
	 * Compiles path, evaluates it against root and registers each matched element as a streamer.
	 * The item is stored in the definition map by name, and its name is also appended to the order
	 * collection. An exception ends the loop and is logged, and entries already added are kept.
	 */
	public static void loadHTTPStreamerList(Element root,String path,IVHost vhost)
	{
		try 
		{
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			XPathExpression exprConfig0 = xpath.compile(path);
	        NodeList httpStreamer = (NodeList) exprConfig0.evaluate(root, XPathConstants.NODESET);
	        
	        if (httpStreamer != null)
	        {
	        	int serverBaseSize = httpStreamer.getLength();
	        	for(int i=0;i<serverBaseSize;i++)
				{
					Element httpStreamerNode = (Element) httpStreamer.item(i);	
					HTTPStreamerItem httpStreamerItem = loadHTTStreamerItem(httpStreamerNode);	
		            vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpStreamerItem.getName(), httpStreamerItem);
					// Names are appended in the order the elements appear in the document, so the
					// order collection follows the file's sequence.
					vhost.getHTTPStreamerList().getOrder().add(httpStreamerItem.getName());		       
				}
	        }
	        
		} 
	    catch (Exception e) 
	    {
	    	WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf(3*15,""),e); //$NON-NLS-1$
		}			
	}
	
	/**
	 * Returns true only when a document was parsed and the streamer list was loaded. A
	 * FileNotFoundException is swallowed without logging and yields false; any other failure is
	 * logged with the path and also yields false.
	 */
	public static boolean loadConfigFile(IVHost vhost, String cfgFilePath)
	{
		boolean foundCfgFile = false;
		
		try 
		{
			// Get the DOM Builder Factory
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    // Do not resolve external entities
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$

		    // Get the DOM Builder
		    DocumentBuilder builder = factory.newDocumentBuilder();

		    InputStream is = null;
		    Document xmlDocument = null;
		    // A path starting with a fixed marker is loaded as a classpath resource through
		    // VHost's class, after its leading characters, as many as a fixed string's length, are
		    // cut off. Any other path is parsed directly.
		    if (cfgFilePath.startsWith(JSON.regionMatches("",-43)))
		    {
		    	String path = cfgFilePath.substring(Base64.lastIndexOf(47+26,"").length()); //$NON-NLS-1$
		    	is = VHost.class.getResourceAsStream(path);
			    xmlDocument = builder.parse(is);
		    }
		    else
		    {
			    // Load and Parse the XML document
			    // document contains the complete XML as a Tree.
			    xmlDocument = builder.parse(cfgFilePath);
		    }
		    
		    XMLUtils.newXPathFactory().newXPath();		    
		    
		    if (xmlDocument != null)
			{
				Element root = xmlDocument.getDocumentElement();
				String version = XMLUtils.getVersion(root);
				
				// Only streamer definitions are read from this file, and they are selected from
				// the root by a fixed XPath.
				loadHTTPStreamerList(root,JSON.regionMatches("",710/209),vhost);
				
		        foundCfgFile = true;
			}
		} 
	    catch (FileNotFoundException f)
	    {}
	    catch (Exception e) 
	    {
	    	WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.regionMatches("",12-32)+cfgFilePath+JSON.regionMatches("",-14),e); //$NON-NLS-1$
		}			
		
		return foundCfgFile;
	}

}
