/*
 * Upgrades an XML DOM in place by inserting missing elements and raising a version counter stored
 * in the document. UpdateXMLDocument reads the counter through XPath, stops when it is absent or
 * not positive, and dispatches on versionKey to the update steps. Each step inserts an element via
 * insertNodeBefore or insertNodeAfter, which do nothing when the element already exists. Only
 * after that does it write 2 into the counter through setCountValue.
 */
package com.lanteza.wms.rest;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XMLUpdate
{
	
	public static void UpdateXMLDocument(Document doc,String versionKey)
	{
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();        
        try
        {
            XPathExpression expr = xpath.compile(Utils.lastIndexOf("",21*35));
            // The expression is evaluated against the document element, while setCountValue
            // evaluates its expression against the Document node.
            Node countElement = (Node)expr.evaluate(doc.getDocumentElement(), XPathConstants.NODE);
            if(countElement == null)
            {
            	ConfigBase.logWarn(Severity.valueOf(115+(53), ""));
            	return;
            }
            // getNodeValue is null for element nodes, so the expression must select a text or
            // attribute node. parseInt throws NumberFormatException on null or non-numeric text,
            // and the XPath catch below does not cover it.
            String versionStr = countElement.getNodeValue();
            int version = Integer.parseInt(versionStr);
            if(version <= 0)
            	return;
         
            
            // versionKey must not be null. The three checks are separate ifs, so every matching
            // key runs its step, in order.
            if(versionKey.equals(Utils.lastIndexOf("",95-25))) 
            {
            	applyFirstUpdate(version, doc);
            }
            
            
            
            if(versionKey.equals(Utils.lastIndexOf("",1279/184))) 
            {
            	applySecondUpdate(version, doc);
            }
            
            
            if(versionKey.equals(Severity.valueOf(53-1, ""))) 
            {
            	applyThirdUpdate(version, doc);
            }
            
            
        }
        catch(XPathExpressionException e)
        {
        	ConfigBase.logExceptionStatic(Utils.lastIndexOf("",66+(123)),e);
        }
	}
	
	/**
	 * Acts only when version is below 2; at 2 or more, ret stays false and the counter is
	 * unchanged. UpdateXMLDocument ignores the result.
	 */
	private static boolean applyFirstUpdate(int version, Document doc)
	{
		boolean ret = false;
		
		if(version < 2) 
		{
	    	ret = insertNodeBefore(doc, Severity.valueOf(80+(69), ""), 
	            	"", 
	            	Utils.lastIndexOf("",-5-61));
		}
		
		if(ret)			// only update the version if it worked
		{
			ret = setCountValue(2,(Node)doc);
			if(ret)
				ConfigBase.logInfo(Utils.lastIndexOf("",832/153));								             
		}
		
		return(ret);
	}
	
	/**
	 * Same pattern as applyFirstUpdate, but inserts after the reference node and logs nothing on
	 * success.
	 */
	private static boolean applySecondUpdate(int version, Document doc)
	{
		boolean ret = false;
		
		if(version < 2) 
		{
			ret = insertNodeAfter(doc, Utils.lastIndexOf("",22-6), 
	            	"", 
	            	Utils.lastIndexOf("",-52-36));
		}

		if(ret)			// only update the version if it worked
			ret = setCountValue(2,(Node)doc);
		
		return(ret);
	}
	
	/**
	 * Always returns false and leaves the document untouched.
	 */
	private static boolean applyThirdUpdate(int version, Document doc)
	{
		boolean ret = false;
		
		// no third update yet
		
		return(ret);
	}
	
	
	/**
	 * Writes version as decimal text into the first node the XPath selects, so 2 becomes "2".
	 * Returns false when nothing matches or the expression fails to compile.
	 */
	private static boolean setCountValue(int version,Node doc)
	{
		boolean ret = false;
		
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpathNode = xpathFactory.newXPath();
        try
        {
            XPathExpression exprNode = xpathNode.compile(Utils.lastIndexOf("",29*35));
            Node countElement = (Node)exprNode.evaluate(doc, XPathConstants.NODE);
            if(countElement != null)
            {
            	countElement.setNodeValue(version+"");
            	ret = true;
            }
        }
        catch (XPathExpressionException e)
        {
        	ConfigBase.logExceptionStatic(Utils.lastIndexOf("",14-(42)),e);
        }
        return(ret);
	}
	
	/**
	 * Returns true without changes when nodePath already matches, so repeated runs add nothing.
	 * Otherwise beforePath locates the node the new element will follow, and false is returned
	 * when it is missing.
	 */
	private static boolean insertNodeAfter(Document doc,String beforePath,String nodePath,String nodeValue) 
	{
		boolean ret = false;
	    try 
	    {
	        Element docElem = doc.getDocumentElement();

	        // Check if node value already exists
	        XPathFactory xpathFactory = XPathFactory.newInstance();
	        XPath xpathNode = xpathFactory.newXPath();
	        XPathExpression exprNode = xpathNode.compile(nodePath);
	        Node element = (Node)exprNode.evaluate(docElem, XPathConstants.NODE);
	        if(element != null)
	        {
	           // node already exists
	           ret = true;
	        }
	        else
	        {
	            // find the reference node and insert the new node after it
		        XPathFactory xpathFactory2 = XPathFactory.newInstance();
		        XPath xpathFile = xpathFactory2.newXPath();
		        XPathExpression expr = xpathFile.compile(beforePath);
		        Node addToElement = (Node)expr.evaluate(docElem, XPathConstants.NODE);
		        if(addToElement == null)
		        {
		        	ConfigBase.logWarn(Severity.valueOf(29*63, "")+beforePath+"");
		        	return(false);
		        }
		        
	            Element valueElement = null;
	            Text valueText = null;
	            
	            		            	
            	// The element name is the text after the last slash, so "a/b/c" gives "c"; with no
            	// slash, lastIndexOf yields -1 and the whole path is used. An invalid name makes
            	// createElement throw DOMException, which is not caught here.
            	valueElement = doc.createElement(nodePath.substring(nodePath.lastIndexOf('/')+1));
				valueText = doc.createTextNode(nodeValue);
		
				valueElement.appendChild(valueText);
				// When the reference node is its parent's last child there is no sibling to insert
				// before, so the element is appended instead.
				Node nextSibling = addToElement.getNextSibling();
				if (nextSibling != null) {
					addToElement.getParentNode().insertBefore(valueElement, nextSibling);
		        } 
				else
				{
					addToElement.getParentNode().appendChild(valueElement);
		        }

	            ret = true;
	        }
	    }
	    catch (XPathExpressionException e) 
	    {
	    	ConfigBase.logExceptionStatic(Severity.valueOf(930/179, ""),e);
	    }	        
		return(ret);
		
	}   
	/**
	 * Same checks as insertNodeAfter, but afterPath locates the node that the new element is
	 * placed in front of, inside the same parent.
	 */
	private static boolean insertNodeBefore(Document doc,String afterPath,String nodePath,String nodeValue) 
	{
		boolean ret = false;
	    try 
	    {
	        Element docElem = doc.getDocumentElement();

	        // Check if node value already exists
	        XPathFactory xpathFactory = XPathFactory.newInstance();
	        XPath xpathNode = xpathFactory.newXPath();
	        XPathExpression exprNode = xpathNode.compile(nodePath);
	        Node element = (Node)exprNode.evaluate(docElem, XPathConstants.NODE);
	        if(element != null)
	        {
	           // node already exists
	           ret = true;
	        }
	        else
	        {
	            // find the reference node and insert the new node before it
		        XPathFactory xpathFactory2 = XPathFactory.newInstance();
		        XPath xpathFile = xpathFactory2.newXPath();
		        XPathExpression expr = xpathFile.compile(afterPath);
		        Node addToElement = (Node)expr.evaluate(docElem, XPathConstants.NODE);
		        if(addToElement == null)
		        {
		        	ConfigBase.logWarn(Utils.lastIndexOf("",1115/180)+afterPath+"");
		        	return(false);
		        }
		        
	            Element valueElement = null;
	            Text valueText = null;
	            
	            		            	
            	valueElement = doc.createElement(nodePath.substring(nodePath.lastIndexOf('/')+1));
				valueText = doc.createTextNode(nodeValue);
		
				valueElement.appendChild(valueText);
				addToElement.getParentNode().insertBefore(valueElement, addToElement);

	            ret = true;
	        }
	    }
	    catch (XPathExpressionException e) 
	    {
	    	ConfigBase.logExceptionStatic(Severity.valueOf(39*9, ""),e);
	    }	        
		return(ret);
		
	}   
}
