/*
 * Builds the request URL, reads the XML reply and copies the text of four elements into an
 * EZDRMKeyResponse; a non-200 status or any exception yields null.
 */
package com.lanteza.wms.drm.module.ezdrm;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Key requests to the EZDRM key service: an HTTP GET of the service URL with the account's
 * username and password, answered by an XML document holding the key's values.
 */
public class EZDRMUtils
{
	public static EZDRMKeyResponse keyRequest(String serviceUrl, String username, String password, int requestTimeout)
	{
		HttpURLConnection connection = null;
		try
		{
			String query = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
			// Joins with & when the service URL already has a query, otherwise with ?; e.g. a URL
			// ending in ?id=5 gets &username=... appended.
			URL url = new URL(serviceUrl + (serviceUrl.indexOf('?') >= 0 ? "&" : "?") + query);
			connection = (HttpURLConnection)url.openConnection();
			// The same timeout, in milliseconds, bounds both connecting and reading.
			connection.setConnectTimeout(requestTimeout);
			connection.setReadTimeout(requestTimeout);
			// getResponseCode sends the request; any status other than 200 returns null, and the
			// finally block still disconnects.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			InputStream in = connection.getInputStream();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Doctype declarations, XInclude and entity expansion are turned off before the reply
			// is parsed.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(in);
			in.close();

			EZDRMKeyResponse response = new EZDRMKeyResponse();
			response.keyId = getValue(doc, "KeyId");
			response.contentKey = getValue(doc, "ContentKey");
			response.keyChecksum = getValue(doc, "KeyChecksum");
			response.licenseURL = getValue(doc, "LicenseURL");
			return response;
		}
		catch (Exception e)
		{
			// Only serviceUrl is logged, which does not include the appended credential query.
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error("EZDRMUtils.keyRequest: " + serviceUrl, e);
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
		return null;
	}

	/**
	 * Returns the trimmed text of the first element with that tag anywhere in the document, or
	 * null when there is none; e.g. an element KeyId with text " abc " gives "abc".
	 */
	private static String getValue(Document doc, String tagName)
	{
		NodeList nodes = doc.getElementsByTagName(tagName);
		if (nodes.getLength() == 0)
			return null;
		return nodes.item(0).getTextContent().trim();
	}
}
