/*
 * Reads values out of DOM configuration trees. Small getters find a node by tag name or XPath and
 * return its trimmed text, and typed getters parse that text with a default for missing or bad
 * values. loadConfigProperies turns Property elements into typed WMSProperties entries. Failures
 * are logged or swallowed and turned into defaults rather than thrown.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM / XPath helpers used to read the XML configuration files.
 */
public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	/**
	 * First element below the given element with the tag name, or null.
	 */
	public static Node getNodeByTagName(Element element, String tagName)
	{
		if (element == null)
			return null;
		// Matches all descendants in document order, not only direct children, so a deeper element
		// of the same name can be returned if it comes first.
		NodeList list = element.getElementsByTagName(tagName);
		if (list == null || list.getLength() == 0)
			return null;
		return list.item(0);
	}

	/**
	 * Text content of a node (its text children), trimmed; null for no node.
	 */
	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		StringBuilder sb = new StringBuilder();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			// Only the node's own text and CDATA children count, so for <A>x<B>y</B></A> the
			// result is x, unlike getTextContent below, which would give xy.
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				sb.append(child.getNodeValue());
		}
		return sb.toString().trim();
	}

	public static String getNodeValue(Element element)
	{
		return getNodeValue((Node)element);
	}

	public static String getNodeValueByTagName(Element element, String tagName)
	{
		return getNodeValue(getNodeByTagName(element, tagName));
	}

	/**
	 * Version attribute of a configuration root element.
	 */
	public static String getVersion(Element root)
	{
		if (root == null)
			return null;
		String version = root.getAttribute("version");
		// getAttribute gives an empty string when the attribute is absent; both that and an empty
		// value map to null.
		return (version == null || version.length() == 0) ? null : version;
	}

	public static boolean getXMLPropertyExists(XPath xPath, String path, Element element)
	{
		try
		{
			Node node = (Node)xPath.evaluate(path, element, XPathConstants.NODE);
			return node != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static String getXMLPropertyStr(XPath xPath, String path, Element element)
	{
		return getXMLPropertyStr(xPath, path, element, null);
	}

	/**
	 * Text of the node at path, or the default when the node does not exist.
	 */
	public static String getXMLPropertyStr(XPath xPath, String path, Element element, String defaultValue)
	{
		try
		{
			Node node = (Node)xPath.evaluate(path, element, XPathConstants.NODE);
			if (node == null)
				return defaultValue;
			String value = node.getTextContent();
			// getTextContent joins the text of all descendants, so a node with child elements
			// returns their text together.
			return value == null ? defaultValue : value.trim();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.getXMLPropertyStr: " + path, e);
			return defaultValue;
		}
	}

	public static int getXMLPropertyInt(XPath xPath, String path, Element element, int defaultValue)
	{
		String value = getXMLPropertyStr(xPath, path, element, null);
		if (value == null || value.length() == 0)
			return defaultValue;
		try
		{
			// Text such as 12k fails to parse and gives the default without any log entry.
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static long getXMLPropertyLong(XPath xPath, String path, Element element, long defaultValue)
	{
		String value = getXMLPropertyStr(xPath, path, element, null);
		if (value == null || value.length() == 0)
			return defaultValue;
		try
		{
			return Long.parseLong(value);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static boolean getXMLPropertyBool(XPath xPath, String path, Element element, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xPath, path, element, null);
		if (value == null || value.length() == 0)
			return defaultValue;
		// Any non-empty value other than true, yes or 1 (case ignored for the first two) gives
		// false, not the default.
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1");
	}

	/**
	 * Load the Property entries (Name, Value, optional Type) found at path below the element.
	 */
	public static void loadConfigProperies(Element element, String path, WMSProperties props)
	{
		try
		{
			XPath xPath = newXPathFactory().newXPath();
			NodeList list = (NodeList)xPath.evaluate(path, element, XPathConstants.NODESET);
			if (list != null)
				loadConfigProperies(list, props);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.loadConfigProperies: " + path, e);
		}
	}

	public static void loadConfigProperies(NodeList list, WMSProperties props)
	{
		if (list == null || props == null)
			return;
		for (int i = 0; i < list.getLength(); i++)
		{
			Node node = list.item(i);
			if (!(node instanceof Element))
				continue;
			Element propElem = (Element)node;
			String name = getNodeValueByTagName(propElem, "Name");
			String value = getNodeValueByTagName(propElem, "Value");
			String type = getNodeValueByTagName(propElem, "Type");
			// Entries without a Name are skipped; a missing Value becomes an empty string.
			if (name == null || name.length() == 0)
				continue;
			if (value == null)
				value = "";
			// Variables are expanded before conversion, so ${...} can supply the text of a typed
			// value.
			value = SystemUtils.expandEnvironmentVariables(value);
			try
			{
				// An empty or unknown Type stores the text. Boolean is true only for true in any
				// case, so it never fails, while Integer, Long and Double parse the trimmed text
				// and throw on bad input.
				if (type == null || type.length() == 0 || type.equalsIgnoreCase("String"))
					props.setProperty(name, value);
				else if (type.equalsIgnoreCase("Boolean"))
					props.setProperty(name, Boolean.valueOf(value.trim().equalsIgnoreCase("true")));
				else if (type.equalsIgnoreCase("Integer"))
					props.setProperty(name, Integer.valueOf(value.trim()));
				else if (type.equalsIgnoreCase("Long"))
					props.setProperty(name, Long.valueOf(value.trim()));
				else if (type.equalsIgnoreCase("Double"))
					props.setProperty(name, Double.valueOf(value.trim()));
				else
					props.setProperty(name, value);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(XMLUtils.class).warn("XMLUtils.loadConfigProperies: bad value for " + name + ": " + value);
				// A value that fails to convert is logged and still stored as the raw string, so
				// the property exists with type String.
				props.setProperty(name, value);
			}
		}
	}
}
