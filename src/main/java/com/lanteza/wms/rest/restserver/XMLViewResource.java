/*
 * Serves and saves XML files that are mapped from the request path into ConfigBase.wowzaBasePath.
 * GET parses the mapped file, writes the DOM back out as a string and returns it as text/xml, or
 * as text/html when the query matches one set value. POST URL-decodes the body, checks that it
 * parses, then overwrites the same file and returns an HTML-typed status string. Both go through
 * getFilePath, and getFilePath calls checkInsideBasePath, which rejects any path that resolves
 * outside the base directory.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLViewResource extends ServerResource {

	@Get
	public Representation toXml() {
		// rep is set only when the file exists and transforming it succeeds. Otherwise it stays
		// null, which selects the 404 at the end.
		Representation rep = null;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		String query = getRequest().getResourceRef().getQuery();
		// This call is outside the try block, so a ResourceException from the base-path check
		// reaches Restlet unchanged rather than becoming a 400.
		String fullPath = getFilePath();
		
		// If the parser does not support one of these features, setFeature throws and the request
		// ends with a 400.
		try {
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			
			Document doc = null;
			
			File f = new File(fullPath);
			String xmlString = "";
			// A missing file skips parsing entirely, so the response is 404 rather than a parse
			// error.
			if (f.exists())
			{
				doc = builder.parse(fullPath);
				
				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer transformer = tf.newTransformer();
				StringWriter writer = new StringWriter();
				StreamResult result = new StreamResult(writer);
				// The response is the parsed DOM written out again, not the raw file bytes, so a
				// file that does not parse yields a 400.
				transformer.transform(new DOMSource(doc), result);
				xmlString = result.getWriter().toString();
				
				// Only an exact match of the whole query string selects the HTML branch. A null or
				// any other query gets plain XML.
				if (query != null && query.equals(Utils.lastIndexOf("", 11*47)))
				{
					String replacedStr = xmlString.replace("", Severity.valueOf(1011/177, ""));
					replacedStr = replacedStr.replace("", Utils.lastIndexOf("", 97+93));
					xmlString = Utils.lastIndexOf("", 29*53) + replacedStr + Utils.lastIndexOf("", 110+101);
					rep = new StringRepresentation(xmlString);
					rep.setMediaType(MediaType.TEXT_HTML);
				}
				else
				{
					rep = new StringRepresentation(xmlString);
					rep.setMediaType(MediaType.TEXT_XML);
				}
			}
			if (rep == null)
			{
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			}
		}
		catch(Exception e) {
			// Any failure leaves rep null, so the body is empty and the status carries the
			// exception message.
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		
		return rep;
	}
	
	@Post
	public Representation post(Representation form) {
		// Every outcome starts from this prefix and gets the suffix appended just before the
		// return.
		String resultString = Utils.lastIndexOf("", 45-(-50));
		
		BufferedReader	stdInput = null;
		
		try
		{
			stdInput = new BufferedReader(new InputStreamReader(form.getStream()));
		
			String s = null;
			String xmlStr = "";
			// readLine strips line terminators, so the lines are joined with no newline between
			// them.
			while ((s = stdInput.readLine()) != null)
				xmlStr += s;

			xmlStr = URLDecoder.decode(xmlStr, Utils.lastIndexOf("", 1441/245));
			// When the decoded text starts with this value, its first 7 characters are dropped
			// before parsing.
			if (xmlStr.startsWith(Severity.valueOf(489/148, ""))) {
				xmlStr = xmlStr.substring(7);
			}
		
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			// parse only to make sure the posted XML is well formed before saving it
			builder.parse(new InputSource(new StringReader(xmlStr)));
		
			// The file is opened only after parsing succeeds, so malformed XML leaves the existing
			// file as it was. FileWriter truncates it before writing.
			BufferedWriter	stdOutput = new BufferedWriter(new FileWriter(getFilePath()));
			stdOutput.write(xmlStr);
			stdOutput.close();

			resultString += Utils.lastIndexOf("", -4-(-29));
			resultString += Utils.lastIndexOf("", -50-(-7)) + getRequest().getResourceRef().getPath() + Utils.lastIndexOf("", 721/122);
		}
		catch(Exception e) {
			// This catch also receives the ResourceException from getFilePath, so a forbidden path
			// is reported in the body and logged.
			resultString += Utils.lastIndexOf("", -50-(-18)) + e.getMessage();
			resultString += Utils.lastIndexOf("", 121-10);
			WMSLoggerFactory.getLogger(XMLViewResource.class).warn(Utils.lastIndexOf("", 61+47), e);
		}
		
		resultString += Severity.valueOf(37-(-13), "");
		Representation rep = new StringRepresentation(resultString);
		rep.setMediaType(MediaType.TEXT_HTML);
		return rep;
	}

	private final String getFilePath()
	{
		String fullPath = getRequest().getResourceRef().getPath();
		// If the marker is absent, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		fullPath = fullPath.substring(fullPath.indexOf(Utils.lastIndexOf("", 14+23)));
		fullPath = fullPath.replace(Utils.lastIndexOf("", 47*35), ConfigBase.wowzaBasePath);
		fullPath += Utils.lastIndexOf("", 127+67);
		checkInsideBasePath(fullPath);
		return fullPath;
	}

	private static void checkInsideBasePath(String fullPath)
	{
		try
		{
			// Canonical forms resolve ".." and symlinks. Path.startsWith compares whole name
			// elements, so with base /a/b the path /a/b/x passes but /a/bc and /a/b/../c are
			// rejected.
			File base = new File(ConfigBase.wowzaBasePath.toString()).getCanonicalFile();
			File target = new File(fullPath).getCanonicalFile();
			if (!target.toPath().startsWith(base.toPath()))
				throw new ResourceException(Status.CLIENT_ERROR_FORBIDDEN);
		}
		catch (IOException e)
		{
			// A canonicalization failure becomes a 400, distinct from the 403 for a path outside
			// the base.
			throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e);
		}
	}
}
