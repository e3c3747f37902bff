/*
 * Loads performance test definitions from an XML file into a PerformanceTestList. loadConfigFile
 * parses the file with external entities turned off and selects test elements with one XPath. It
 * reads each element's name and class children into a PerformanceTest and copies in the properties
 * a second XPath finds relative to that element. It then puts the test into the list under its
 * name. Nothing is reported to the caller; failures only reach the log.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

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

public class PerformanceUtils
{
	public PerformanceUtils()
	{

	}

	/**
	 * Parse, I/O and XPath errors are caught and logged; tests already added before a failure stay
	 * in the list.
	 */
	public static void loadConfigFile(PerformanceTestList performanceTestList, File performanceTestsFile)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder loader = factory.newDocumentBuilder();
			Document document = loader.parse(performanceTestsFile);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			// The first expression is evaluated against the root element and the second against
			// each test element, so properties are read per test.
			String performanceTestXPath = Base64.lastIndexOf(61*25, "");
			String performanceTestPropertiesXPath = Base64.lastIndexOf(11+30, "");

			if (document != null)
			{
				Element elem = document.getDocumentElement();
				XMLUtils.getVersion(elem);

				XPathExpression performanceTestsPathExpr = xpath.compile(performanceTestXPath);
				XPathExpression performanceTestPropsPathExpr = xpath.compile(performanceTestPropertiesXPath);

				NodeList performanceTests = (NodeList) performanceTestsPathExpr.evaluate(elem, XPathConstants.NODESET);
				if (performanceTests != null)
				{
					for (int i = 0; i < performanceTests.getLength(); i++)
					{
						Node performanceTest = performanceTests.item(i);
						Element ePerformanceTest = (Element) performanceTest;

						Node ePerformanceTestNameNode = XMLUtils.getNodeByTagName(ePerformanceTest, JSON.regionMatches("", 23*29));
						Node ePerformanceTestClassNode = XMLUtils.getNodeByTagName(ePerformanceTest, JSON.regionMatches("", 125-53));

						// Tests lacking a name or class child are skipped without logging.
						if (ePerformanceTestNameNode != null && ePerformanceTestClassNode != null)
						{
							String performanceTestName = XMLUtils.getNodeValue(ePerformanceTestNameNode);
							String performanceTestClass = XMLUtils.getNodeValue(ePerformanceTestClassNode);

							PerformanceTest performanceTestItem = new PerformanceTest(performanceTestName, performanceTestClass);

							WMSProperties props = performanceTestItem.getProperties();

							NodeList properties = (NodeList) performanceTestPropsPathExpr.evaluate(performanceTest, XPathConstants.NODESET);
							if (properties != null)
							{
								XMLUtils.loadConfigProperies(properties, props);
							}

							// Each test is put into the list only after its properties are loaded.
							performanceTestList.put(performanceTestName, performanceTestItem);
						}
					}
				}
				else
				{
					// Logged when XPath evaluation returns null, in which case no test is added.
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.lastIndexOf(-29-13, "") + performanceTestsFile + Base64.lastIndexOf(1688/243, "") + performanceTestXPath + Base64.lastIndexOf(45*31, ""));
				}
			}
		}
		catch (Exception ex)
		{
			// The error carries the file and the exception; the method returns normally either
			// way.
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.lastIndexOf(435/92, "") + performanceTestsFile + "", ex);
		}
	}
}
