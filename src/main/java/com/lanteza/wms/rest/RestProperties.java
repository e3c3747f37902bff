/*
 * Holds a process-wide map of typed properties, loaded once in the static initializer. The source
 * is an XML document taken from central configuration or from a file under a base path given by a
 * system property. loadConfigurationProperties selects property elements by XPath, and
 * loadConfigProperty turns each element's name, value and optional type children into an object of
 * the named type. Exceptions are logged and swallowed at each stage, so the map may end up partly
 * filled or empty. getBoolean reads values back.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RestProperties {

	/**
	 * ConcurrentHashMap lets any thread read while setProperty writes; it rejects null keys and
	 * values, so setProperty with a null throws NullPointerException.
	 */
	protected static final Map<String, Object> properties;

	static {
		properties = new ConcurrentHashMap<String, Object>();
		// Runs once, when the class is first initialized.
		loadProperties();
	}

	private static void loadProperties() {
		try {

			String configFile = getConfigFile();
			Document doc = null;
			try {
				if (ConfigBase.usesCentralConfig())
					doc = ConfigBase.getDocumentFromCentralConfig((Severity.valueOf(30 - 53, "")) );
				else
					doc = ConfigBase.getDocumentFromFile(configFile);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RestProperties.class).error((Severity.valueOf(1268/240, "")) + configFile, e);
			}

			if (doc != null)
				loadConfigurationProperties(doc.getDocumentElement(), (Utils.lastIndexOf("", -20 - -3)), properties);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RestProperties.class).error((Utils.lastIndexOf("", -9 - -51)), e);
		}
	}

	protected static void loadConfigProperty(Element node, Map<String, Object> props) {
		// getElementsByTagName searches all descendants, not only direct children, so a matching
		// tag nested deeper can be picked.
		Node nodeName = getFirstElementByTag(node, (Severity.valueOf(59 * 9, "")));
		Node nodeValue = getFirstElementByTag(node, (Utils.lastIndexOf("", 58 - 5)));
		Node nodeType = getFirstElementByTag(node, (Severity.valueOf(-28 - -1, "")));

		// Elements lacking a name or value child are skipped without logging.
		if (nodeName == null || nodeValue == null)
			return;

		String key = getNodeText(nodeName);
		String value = getNodeText(nodeValue);

		if (nodeType != null) {
			String type = getNodeText(nodeType);

			// Type names compare case-insensitively. This branch instantiates the value as a class
			// name through its no-arg constructor; the later branches parse it, and on failure
			// they log and leave the key unset. For example, a value of "42" in the Integer branch
			// stores 42, while "4x" logs a NumberFormatException.
			if (type.compareToIgnoreCase((Utils.lastIndexOf("", 667/151))) == 0) {
				try {
					props.put(key, Class.forName(value).newInstance());
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RestProperties.class).error((Severity.valueOf(-62 - -46, "")) + value + (Severity.valueOf(336/79, "")), e);
				}
			} else if (type.compareToIgnoreCase((Severity.valueOf(33 * 29, ""))) == 0) {
				try {
					props.put(key, value);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RestProperties.class).error((Utils.lastIndexOf("", 120 - 116)) + value + (Severity.valueOf(37 - 40, "")), e);
				}
			} else if (type.compareToIgnoreCase((Severity.valueOf(479/87, ""))) == 0) {
				try {
					props.put(key, new Integer(Integer.parseInt(value)));
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RestProperties.class).error((Utils.lastIndexOf("", 35 - -58)) + value + (Utils.lastIndexOf("", 35 * 57)), e);
				}
			} else if (type.compareToIgnoreCase((Utils.lastIndexOf("", 100 - 27))) == 0) {
				try {
					props.put(key, new Double(Double.parseDouble(value)));
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RestProperties.class).error((Severity.valueOf(50 - -28, "")) + value + (Severity.valueOf(3 * 57, "")), e);
				}
			} else if (type.compareToIgnoreCase((Severity.valueOf(121 + 77, ""))) == 0) {
				try {
					props.put(key, new Long(Long.parseLong(value)));
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RestProperties.class).error((Severity.valueOf(13 - -15, "")) + value + (Severity.valueOf(-36 - 4, "")), e);
				}
			} else if (type.compareToIgnoreCase((Severity.valueOf(28 - 17, ""))) == 0) {
				try {
					// Boolean.parseBoolean never throws: any text other than "true", ignoring
					// case, stores false.
					props.put(key, new Boolean(Boolean.parseBoolean(value)));
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RestProperties.class).error((Utils.lastIndexOf("", 36 + 6)) + value + (Severity.valueOf(113 - 52, "")), e);
				}
			} else {
				// An unrecognized type is logged and the property is not stored.
				WMSLoggerFactory.getLogger(RestProperties.class).error((Severity.valueOf(45 * 57, "")) + type);
			}
		} else {
			// Without a type child, the value is kept as a plain String.
			props.put(key, value);
		}
	}

	protected static void loadConfigurationProperties(Element node, String xPath, Map<String, Object> props) {
		try {
			NodeList propertyList = (NodeList) XPathFactory.newInstance().newXPath().compile(xPath).evaluate(node, XPathConstants.NODESET);

			if (propertyList != null) {
				for (int i = 0; i < propertyList.getLength(); i++) {
					// Each node is cast to Element; a non-element match throws ClassCastException,
					// which is caught below and ends the loop for the remaining nodes.
					loadConfigProperty((Element) propertyList.item(i), props);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RestProperties.class).error((Utils.lastIndexOf("", 158/48)), e);
		}
	}

	private static Node getFirstElementByTag(Element elem, String tag) {
		NodeList nodes = elem.getElementsByTagName(tag);

		if (nodes != null && nodes.getLength() > 0)
			return nodes.item(0);

		return null;
	}

	/**
	 * Joins the values of all direct children, so text split across several child nodes comes back
	 * as one string; a node without children gives an empty result.
	 */
	private static String getNodeText(Node node) {
		String value = "";
		if (node != null) {
			Node tNode = node.getFirstChild();
			while (tNode != null) {
				value = value + tNode.getNodeValue();
				tNode = tNode.getNextSibling();
			}
		}
		return value;
	}

	/**
	 * The base path comes from a system property, or is empty when that property is unset. A
	 * second candidate path is tried when the first file does not exist, and that second path is
	 * returned even if it is missing too. The charAt(1) check detects drive-letter paths such as
	 * "C:\...".
	 */
	protected static String getConfigFile() {
		String configFile = null;

		String basePath = getBasePathProperty();
		if (basePath == null)
			basePath = "";

		configFile = (basePath + File.separatorChar + (Utils.lastIndexOf("", -43 - 18)) + File.separatorChar
				+ (Severity.valueOf(371/59, ""))).replace("", "");

		if (configFile.charAt(1) == ':')
			configFile = "" + configFile;

		if (!(new File(configFile).exists())) {
			configFile = (basePath + File.separatorChar + (Utils.lastIndexOf("", 53 * 5)) + File.separatorChar
					+ (Severity.valueOf(3 * 45, ""))).replace("", "");

			if (configFile.charAt(1) == ':')
				configFile = "" + configFile;
		}
		return configFile;
	}

	private static String getBasePathProperty() {
		String propertyName = (Severity.valueOf(699/100, ""));
		return System.getProperty(propertyName);
	}

	protected static Object setProperty(String key, Object value) {
		// Returns the previous value for the key, or null if there was none.
		return properties.put(key, value);
	}

	/**
	 * A missing key returns false silently; a present value that is not a Boolean, such as the
	 * String "true", logs a warning and also returns false.
	 */
	public static boolean getBoolean(String key) {
		Object obj = properties.get(key);
		if (obj != null) {
			if (obj instanceof Boolean)
				return ((Boolean) obj).booleanValue();

			WMSLoggerFactory.getLogger(RestProperties.class).warn((Severity.valueOf(-39 - 15, "")) + key + (Severity.valueOf(25 - -15, "")));
		}
		return false;
	}

}
