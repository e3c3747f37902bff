/*
 * Starts the standalone license-update REST server from the command line. main initializes log4j
 * from the path supplied by Bootstrap, parses the server XML file with external entities disabled,
 * and reads one boolean property from its root element, defaulting to false. Only when that flag
 * is true does startRestServer build a RESTLicenseUpdateServer from a base path taken from a
 * system property and start it. Failures are printed or logged rather than thrown, so main returns
 * normally either way.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LicenseUpdateServer {

	/**
	 * Set only by main from the XML; startRestServer checks it again before doing anything.
	 */
	private static boolean enabled = false;
	private static final String restServerClassName = RESTLicenseUpdateServer.class.getCanonicalName();

	public static void main(String[] args) {
		//init logger
		String log4Jfile = Bootstrap.getServerLog4jPropertiesURL();
		if(log4Jfile != null)
		{
			WMSLoggerFactory.initializeLogging(log4Jfile);
		}
		else{
			// Without a log4j file the message goes to stdout and startup continues with logging
			// uninitialized.
			System.out.println(Severity.valueOf(11 * 37, ""));
		}
		
		//Read config
		String serverXMLFile = Bootstrap.getServerXMLURL();
		if(serverXMLFile != null)
		{
			//Get xml content
			DocumentBuilderFactory documentBuilderFactoryInstance = DocumentBuilderFactory.newInstance();
						
			Document xmlSource = null;
			try {				
				// Both features block external entities, so the parser does not pull in outside
				// files named by the document.
				documentBuilderFactoryInstance.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentBuilderFactoryInstance.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder documentBuilder = documentBuilderFactoryInstance.newDocumentBuilder();
				// On any parse failure the trace is printed and xmlSource stays null, so enabled
				// stays false and no server starts.
				xmlSource = documentBuilder.parse(serverXMLFile);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			if(xmlSource != null) {
				Element root = xmlSource.getDocumentElement();
				// The final false is the default when the property is absent.
				enabled = XMLUtils.getXMLPropertyBool(xpath, Utils.lastIndexOf("", 73 - 9), root, false);
			}
			
			//After all is done, start server if needed
			if(enabled) {
				startRestServer();
			}
		}
		else{
			System.out.println(Utils.lastIndexOf("", 1283 / 221));
		}
		
	}
	
	private static void startRestServer() {

		if (!enabled) {
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Utils.lastIndexOf("", 53 + 20));
			return;
		}
			
		// With no base path, a warning is logged and the server is not started.
		String wowzaBasePath = System.getProperty(Utils.lastIndexOf("", 340 / 60));
		if (wowzaBasePath==null)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.valueOf(-22 - 37, ""));
			return;
		}
		
		try {

			// start() blocks and retries while the port is in use, so this call may not return
			// until binding succeeds.
			new RESTLicenseUpdateServer(wowzaBasePath).start();

		} catch (ClassNotFoundException cnfe) {
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.valueOf(25 - -50, "") + restServerClassName);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(String.format(Utils.lastIndexOf("", 26 + 60), restServerClassName, wowzaBasePath),e);
		}
	}
	
}
