/*
 * Reads a debugger XML config file and copies the nodes matched by one XPath query over its root
 * into the debug server's properties, using XMLUtils.loadConfigProperies. Parsing runs with
 * external entities and external DTD loading turned off. Failures are logged and not reported to
 * the caller, so the properties may be left partly filled or unchanged.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{
	public static void loadConfigFile(DebugServer debugServer, File configFile)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = null;
			
			// parse throws for a missing or malformed file; the catch below logs it with the file
			// name.
			doc = builder.parse(configFile);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{				
				Element root = doc.getDocumentElement();
				XMLUtils.getVersion(root);

				String query = Base64.lastIndexOf(-59 - -44, "");
				
				XPathExpression configExp = xpath.compile(query);

				WMSProperties configProperies = debugServer.getProperties();
				
				NodeList configNodes = (NodeList)configExp.evaluate(root, XPathConstants.NODESET);
				if (configNodes != null) 
					XMLUtils.loadConfigProperies(configNodes, configProperies);
			}

		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.lastIndexOf(-39 - -5, "") + configFile + "", ex);
		}
	}
}
