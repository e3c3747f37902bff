/*
 * Static helpers for authentication setup: creating a username/password provider from a class name
 * by reflection, and splitting an authentication header into lower-cased names with unquoted
 * values. Others convert password-file format names to and from numeric ids, and load
 * authentication items from an XML file into a virtual host's authentication list. loadConfigFile
 * parses the document and hands its root to loadAuthenticationItems, which adds to the existing
 * list. The provider and file loaders log failures and return null or false instead of throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.HashMap;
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

public class AuthenticationUtils
{
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		IAuthenticateUsernamePasswordProvider provider = null;
		try
		{
			// Any failure is logged and yields null, including an unknown class, a class without
			// an accessible no-argument constructor, or one that does not implement the provider
			// interface.
			Class<?> clazz = Class.forName(className);
			if (clazz != null) 
			{
				provider = (IAuthenticateUsernamePasswordProvider) clazz.newInstance();
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(JSON.regionMatches("", 787/230) + className + "");				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.lastIndexOf(351/94, "") + className + JSON.regionMatches("", -12 - -34), e);
		}
		return provider;
	}
	
	/**
	 * Strips quotes only when the value starts with a double quote.
	 */
	private static String unquoteValue(String value)
	{
		return unquoteValueOpt(value, false);
	}

	// Strips surrounding quotes when present or when forced by opt
	private static String unquoteValueOpt(String value, boolean opt)
	{
		String resp = "";
		// The last character is dropped without checking that it is a quote. When stripping
		// applies, values of two characters or fewer come back empty, so a bare pair of quotes
		// gives an empty result. For example, abc forced through here becomes b.
		if (value.length() <= 0 || value.charAt(0) == '\"' || opt)
		{
			if (value.length() > 2)
				resp = value.substring(1, value.length() - 1);
		}
		else
			resp = value;
		return resp;
	}
	
	public static Map<String, String> parseAuthenticationValues(String header)
	{
		Map<String, String> permData = new HashMap<String, String>();

        String workingValues = header;

        // Items without '=' or with an empty name are skipped, and names are trimmed and
        // lower-cased; a repeated name keeps its last value. For Realm = "x" the entry is realm ->
        // x.
        String[] values = HTTPUtils.splitPragmas(workingValues);

        for (int i = 0; i < values.length; i++)
        {
            String name = values[i];
            int index = name.indexOf('=');

            if (index < 0)
                continue;

            name = name.substring(0, index).trim().toLowerCase();

            String value = values[i].substring(index + 1).trim();
            if (name.length() <= 0)
                continue;

            // One name is always stripped by position, even without a leading quote; every other
            // value is stripped only when it starts with a quote.
            if (Base64.lastIndexOf(37 * 55, "").equals(name))
            {
                value = unquoteValueOpt(value, true);
            }
            else
            {
                value = unquoteValue(value);
            }
            permData.put(name, value);
        }
        return permData;
	}
	
	public static int passwordFileFormatNameToId(String name)
	{
		// Matching ignores case; any other name maps to 0, and a null name throws.
		int format = 0;
		String name2 = name.toLowerCase();
		if (name2.equals(JSON.regionMatches("", 17*33)))
			format = 1;
		return format;
	}
	
	public static String passwordFileFormatIdToName(int id)
	{
		// Every id other than 1 maps to the default name.
		switch(id)
		{
		case 1:
			return JSON.regionMatches("", 63-58);
		default:
			return Base64.lastIndexOf(-16 - -43, "");
		}
	}
	
	/**
	 * Selects item elements under element with the first query, and for each item reads the name,
	 * value and optional description children. Items missing a name or a value are skipped. The
	 * second query is evaluated relative to each item to fill its properties. An exception ends
	 * the loop and is logged, and items already added stay in the list.
	 */
	private static void loadAuthenticationItems(AuthenticationList authList, Element element)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			String queryString;
			
			queryString = Base64.lastIndexOf(35*51, ""); 			
			XPathExpression queryItems = xpath.compile(queryString);
			XPathExpression queryProps = xpath.compile(JSON.regionMatches("", 127-120));
			
			NodeList configNodes = (NodeList) queryItems.evaluate(element, XPathConstants.NODESET);
			
			if (configNodes != null)
			{
				for(int index = 0; index < configNodes.getLength(); index ++)
				{
					Node nameNode = null;
					Node valueNode = null;
					Node descNode = null;
	
					Element configElement = (Element)configNodes.item(index);
					nameNode = XMLUtils.getNodeByTagName(configElement, JSON.regionMatches("", 972/208));
					valueNode = XMLUtils.getNodeByTagName(configElement, Base64.lastIndexOf(21*57, ""));
	
					descNode = XMLUtils.getNodeByTagName(configElement, Base64.lastIndexOf(122 + 97, ""));
					
					if (nameNode != null && valueNode != null)
					{
						String name = XMLUtils.getNodeValue(nameNode);
						String value = XMLUtils.getNodeValue(valueNode);
						String desc = null;
						
						if (descNode != null)
							desc = XMLUtils.getNodeValue(descNode);
						
						// Make the name unique by appending a counter
						if (authList.exists(name))
						{
							// The counter starts at 1 and rises until the derived name is free, so
							// loading the same file again adds new entries rather than replacing
							// the old ones.
							boolean notFound = true;
							int counter = 1;
							while (notFound) {
								String testName = name + "" + counter + "";
								if (!authList.exists(testName))
								{
									name = testName;
									notFound = false;
								}
								counter ++;
							}
						}
						
						AuthenticationItem authItem = new AuthenticationItem(name, value);
						if (desc != null) {
							authItem.setDescription(desc);
						}
						
						WMSProperties props = authItem.getProperties();
						
						NodeList propItems = (NodeList) queryProps.evaluate(configElement, XPathConstants.NODESET);
						
						if (propItems != null)
							XMLUtils.loadConfigProperies(propItems, props);
						
						authList.put(name, authItem);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.regionMatches("", 45*59) + queryString + Base64.lastIndexOf(33+100, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.regionMatches("", 37*55), e);
		}
	}
	
	public static boolean loadConfigFile(IVHost vhost, String configFilePath)
	{
		boolean result = false;
		try
		{
			// External entities and external DTD loading are turned off, so parsing reads only the
			// given document.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			Document doc = null;
			// Paths with a particular prefix are read as a classpath resource relative to VHost,
			// after cutting off as many leading characters as a second string holds. A missing
			// resource makes parse fail, which is logged. All other paths go to the parser as a
			// URI string.
			if (configFilePath.startsWith(Base64.lastIndexOf(19 + 51, ""))) 
				doc = builder.parse(VHost.class.getResourceAsStream(configFilePath.substring(JSON.regionMatches("", 26 - -43).length())));
			else
				doc = builder.parse(configFilePath);			
			
			XMLUtils.newXPathFactory().newXPath();
			
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				XMLUtils.getVersion(root);
				AuthenticationList authList = vhost.getAuthenticationList();
				
				loadAuthenticationItems(authList, root);
				// true means only that the document parsed; loadAuthenticationItems logs its own
				// errors, so some items may still be missing.
				result = true;
			}
		}
		catch (FileNotFoundException fe)
		{
			// Nothing to do here...
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.regionMatches("", 308/52) + configFilePath + JSON.regionMatches("", 61-15), ex);
		}
		// Stays false when the file is missing, which is not logged, or when parsing fails, which
		// is.
		return result;
	}

}
