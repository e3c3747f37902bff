/*
 * Reads an XML virtual-host configuration file and merges each entry into the map held by a
 * VHostList. An unseen name gets a new item, and a known name has its existing item refilled. A
 * compiled XPath expression selects the entry elements under the root, and each element's child
 * tags supply a name, a config directory and an optional connection limit. Any exception ends the
 * load and is logged, and entries applied before it stay in the map.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils {
	public static void loadConfigFile(VHostList vhostList, String fileName) {	
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("",51*17)+fileName);
	    try
	    {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved in the config file
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// With external DTD loading off, a DOCTYPE reference in the file is not fetched while
			// parsing.
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// A malformed or unreadable file throws here and goes straight to the catch, so the
			// map is left untouched.
			Document xmlDoc = documentBuilder.parse(fileName);	            
	        
	    	XPath xmlPath = XMLUtils.newXPathFactory().newXPath();        	
	    	Map<String, VHostItem> vhostMap = vhostList.getVHostMap();
	    	
	        if (xmlDoc != null)
	        {
	            Element rootNode = xmlDoc.getDocumentElement();
	            
	        	XMLUtils.getVersion(rootNode);
	                
	            XPathExpression xmlExpr;
				Object xmlObj;
				NodeList nodes;
				
	            // Every node this expression selects is cast to Element below, so a match on a
	            // text or attribute node throws ClassCastException and stops the whole load.
	            xmlExpr = xmlPath.compile(Base64.lastIndexOf(961/209,""));
	            xmlObj = xmlExpr.evaluate(rootNode, XPathConstants.NODESET);
	            nodes = (NodeList)xmlObj;
	            if (nodes!=null)
	            {
			    	for(int i=0;i<nodes.getLength();i++)
			    	{
			    		Element node = (Element)nodes.item(i);
			    		
			            Node vhostNameNode = XMLUtils.getNodeByTagName(node, Base64.lastIndexOf(61*13,""));
			            Node configDirNode = XMLUtils.getNodeByTagName(node, Base64.lastIndexOf(20-8,""));
			            Node connLimitNode = XMLUtils.getNodeByTagName(node, Base64.lastIndexOf(104-75,""));
			            // Name and config directory are required, and an entry missing either is
			            // logged as an error and skipped. A missing connection limit only means
			            // setConnectionLimit is not called.
			            if (vhostNameNode!=null && configDirNode!=null)
			            {
			            	String vhostName = XMLUtils.getNodeValue(vhostNameNode);
			            	String configDir = XMLUtils.getNodeValue(configDirNode);
			            	String connLimit = null;
			            	if (connLimitNode!=null)
			                {
			                	connLimit = XMLUtils.getNodeValue(connLimitNode);
			                }
			            	
			            	boolean newItem = false;
			            	VHostItem vhostItem = null;
		            		// Lookup and insert happen under the map's own lock, so two loads
		            		// cannot both create an item for one name. The item's fields are then
		            		// filled outside the lock.
		            		synchronized(vhostMap)
			                {
			            		vhostItem = vhostMap.get(vhostName);
			            		if (vhostItem==null)
				            	{
			            			newItem = true;
			            			vhostItem = new VHostItem();
			            			vhostMap.put(vhostName, vhostItem);
				            	}
			                }
			            	if (vhostItem!=null)
			            	{
			            		// New and reused items go through the same reset-then-set
			            		// sequence; only the notification sent to the list differs.
			            		vhostItem.reset();
			            		vhostItem.setVisited(true);
				    			vhostItem.setName(vhostName);
				    			if (connLimit!=null)
				    				vhostItem.setConnectionLimit(Integer.parseInt(connLimit));
				    			vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(configDir));
				    			if (newItem)
				    				vhostList.notifyVHostItemCreate(vhostItem);
				    			else
				    				vhostList.notifyVHostItemUpdate(vhostItem);
			            	}
			            	
			            	WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());
			            }
			            else
			            	WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.regionMatches("",896/243)+fileName+Base64.lastIndexOf(-54-27,""));
			    	}
	            }
	        }
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.regionMatches("",-25-(-13))+fileName+""+"",e);
	    }  	
	}	
}
