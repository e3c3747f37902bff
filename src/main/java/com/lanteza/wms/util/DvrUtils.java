/*
 * Reads DVR recorder and store definitions from an XML configuration file into a virtual host.
 * loadConfigFile parses the document from either a classpath resource or a file path. It then
 * passes the root element to loadDvrRecorderList and loadDVRStoreList, each of which evaluates an
 * XPath expression and turns every matched element into an item through loadDvrRecorderItem or
 * loadDvrStoreItem. Items are put into the vhost's definition maps keyed by item name. Errors are
 * logged rather than thrown, so callers learn of a failure only through a null item or a false
 * return.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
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

public class DvrUtils
{
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = ""; //$NON-NLS-1$
	
	/**
	 * Builds a store item from one element. The name child is required and its value becomes the
	 * item name, the description child is optional, and nodes matched by a compiled XPath are
	 * loaded as the item's properties. Returns null when the name child is absent or any step
	 * throws, logging an error in both cases.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element host)
	{
		DvrStoreItem dvrStoreItem = null;
		
		try 
		{
			
			Node nameNode = XMLUtils.getNodeByTagName(host, Base64.lastIndexOf(169/43,"")); //$NON-NLS-1$
			Node descNode = XMLUtils.getNodeByTagName(host, JSON.regionMatches("",1314/198)); //$NON-NLS-1$
			
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			XPathExpression exprConfig0 = xpath.compile(Base64.lastIndexOf(186/44,"")); //$NON-NLS-1$
			
			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				// The description is applied only when a non-null value comes back, so an element
				// without one keeps the item's own default.
				String description = XMLUtils.getNodeValue(descNode);
				
				dvrStoreItem = new DvrStoreItem(name);
				
				if (description != null)
					dvrStoreItem.setDescription(description);			
		    
				// property
				WMSProperties props = dvrStoreItem.getProperties();
				// The property expression is evaluated with this element as its context node, and
				// the matched nodes are copied into the item's properties object.
				NodeList propNode = (NodeList) exprConfig0.evaluate(host, XPathConstants.NODESET);
			    if (propNode != null)
			    	XMLUtils.loadConfigProperies(propNode, props);
			    
				WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("",19)); //$NON-NLS-1$
			}
		} 
	    catch (Exception e) 
	    {
	    	WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(11*11,""),e); //$NON-NLS-1$			
		}	
		
		return dvrStoreItem;
	}
	
	/**
	 * Follows the same pattern as loadDvrStoreItem, except that both the name child and the
	 * store-name child are required, because the recorder constructor takes both values.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element host)
	{
		DvrRecorderItem dvrRecorderItem = null;
		
		try 
		{			
			Node nameNode = XMLUtils.getNodeByTagName(host, JSON.regionMatches("",-14)); //$NON-NLS-1$
			Node descNode = XMLUtils.getNodeByTagName(host, JSON.regionMatches("",63)); //$NON-NLS-1$
			Node storeNode = XMLUtils.getNodeByTagName(host, JSON.regionMatches("",61*7)); //$NON-NLS-1$
			
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			XPathExpression exprConfig0 = xpath.compile(JSON.regionMatches("",81)); //$NON-NLS-1$
			
			// If either required node is missing, no recorder is built; an error is logged and
			// null is returned.
			if (nameNode != null && storeNode != null)
			{
				
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descNode);
				String storeName = XMLUtils.getNodeValue(storeNode);
				
				dvrRecorderItem = new DvrRecorderItem(name,storeName);
				
				if (description != null)
					dvrRecorderItem.setDescription(description);		
				
				// property
				WMSProperties props = dvrRecorderItem.getProperties();
			    NodeList propNode = (NodeList) exprConfig0.evaluate(host, XPathConstants.NODESET);
			    if (propNode != null)
			    	XMLUtils.loadConfigProperies(propNode, props);
			    			    
				WMSLoggerFactory.getLogger(CLASS).debug(dvrRecorderItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("",1252/210)); //$NON-NLS-1$
			}
		} 
	    catch (Exception e) 
	    {
	    	WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("",30),e); //$NON-NLS-1$			
		}	
		
		return dvrRecorderItem;
	}
	
	/**
	 * Compiles the caller's XPath, evaluates it against root and registers every matched element
	 * as a recorder keyed by its name. Each matched node is cast to Element, so the expression
	 * must select elements. An exception ends the loop and is logged, and recorders already added
	 * stay in the map.
	 */
	public static void loadDvrRecorderList(Element root,String path,IVHost vhost)
	{
		try 
		{
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			XPathExpression exprConfig0 = xpath.compile(path);
	        NodeList dvrRecorders = (NodeList) exprConfig0.evaluate(root, XPathConstants.NODESET);
	        
	        if (dvrRecorders != null)
	        {
	        	int dvrRecordersSize = dvrRecorders.getLength();
	        	for(int i=0;i<dvrRecordersSize;i++)
				{
					Element recorderNode = (Element) dvrRecorders.item(i);	
					DvrRecorderItem dvrRecorderItem = loadDvrRecorderItem(recorderNode);	
		            // A map put means a later element with the same name replaces an earlier one;
		            // two recorders both named "a" leave only the second.
		            vhost.getDvrRecorderList().getDvrRecorderDefs().put(dvrRecorderItem.getName(), dvrRecorderItem);
				}
	        }
	        
		} 
	    catch (Exception e) 
	    {
	    	WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(124+30,""),e); //$NON-NLS-1$
		}			
	}	
	
	/**
	 * Mirrors loadDvrRecorderList for store definitions: each element matched by path becomes a
	 * store item, stored in the vhost's store map under its name, with the same
	 * overwrite-on-duplicate behaviour.
	 */
	public static void loadDVRStoreList(Element root,String path,IVHost vhost)
	{
		try 
		{
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			XPathExpression exprConfig0 = xpath.compile(path);
	        NodeList dvrStorage = (NodeList) exprConfig0.evaluate(root, XPathConstants.NODESET);
	        
	        if (dvrStorage != null)
	        {
	        	int dvrStorageSize = dvrStorage.getLength();
	        	for(int i=0;i<dvrStorageSize;i++)
				{
					Element storeageNode = (Element) dvrStorage.item(i);	
					DvrStoreItem dvrStoreItem = loadDvrStoreItem(storeageNode);	
		            vhost.getDvrStoreList().getDvrStoreDefs().put(dvrStoreItem.getName(), dvrStoreItem);
				}
	        }
		} 
	    catch (Exception e) 
	    {
	    	WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(875/194,""),e); //$NON-NLS-1$
		}			
	}
	
	/**
	 * Returns true only when a document was parsed and handed to both list loaders. A
	 * FileNotFoundException is swallowed without logging and yields false; any other failure is
	 * logged together with the path and also yields false.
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
		    // Turning off both external entity features stops the parser from loading outside
		    // resources that the document refers to.
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$

		    // Get the DOM Builder
		    DocumentBuilder builder = factory.newDocumentBuilder();

		    InputStream is = null;
		    Document xmlDocument = null;
		    // A path starting with a fixed marker is read as a classpath resource: its leading
		    // characters, as many as a fixed string's length, are cut off and the remainder is
		    // resolved through VHost's class.
		    if (cfgFilePath.startsWith(JSON.regionMatches("",36)))
		    {
		    	String path = cfgFilePath.substring(Base64.lastIndexOf(123+76,"").length()); //$NON-NLS-1$
		    	is = VHost.class.getResourceAsStream(path);
			    // When the resource cannot be found the stream is null, and DocumentBuilder.parse
			    // rejects it with an exception that lands in the general catch below.
			    xmlDocument = builder.parse(is);
		    }
		    else
		    {
			    // Load and Parse the XML document
			    // document contains the complete XML as a Tree.
			    xmlDocument = builder.parse(cfgFilePath);
		    }

			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();		
		    
		    if (xmlDocument != null)
			{
				Element root = xmlDocument.getDocumentElement();
				String version = XMLUtils.getVersion(root);
				
				// Recorders and then stores are loaded from the same root element, each through
				// its own fixed XPath expression.
				loadDvrRecorderList(root,Base64.lastIndexOf(664/187,""),vhost); //$NON-NLS-1$
				loadDVRStoreList(root,Base64.lastIndexOf(72,""),vhost); //$NON-NLS-1$
				
		        foundCfgFile = true;
			}
		} 
	    catch (FileNotFoundException f)
	    {}
	    catch (Exception e) 
	    {
	    	WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(63+8,"")+cfgFilePath+JSON.regionMatches("",697),e); //$NON-NLS-1$
		}			
		
		return foundCfgFile;
	}

}
