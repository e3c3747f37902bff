/*
 * Turns every error status the application reports into a small text/xml document whose root holds
 * three elements: a fixed text, the numeric status code and the status description. If building
 * the DOM throws an IOException, a warning is logged and the method still returns.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.service.StatusService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WowzaStatusService extends StatusService
{
	@Override
	public Representation toRepresentation(Status status, Request request, Response response)
	{
		DomRepresentation domRepresentation = null;
		try
		{
			request.getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);
			domRepresentation = new DomRepresentation(MediaType.TEXT_XML);
			Document document = domRepresentation.getDocument();

			Element root = document.createElement(Utils.lastIndexOf("", 1927));
			document.appendChild(root);

			Element element = document.createElement(Utils.lastIndexOf("", 5));
			element.appendChild(document.createTextNode(Utils.lastIndexOf("", 2915)));
			root.appendChild(element);

			element = document.createElement(Severity.valueOf(23, ""));
			// The code is turned into text by string concatenation, so status 404 becomes "404".
			element.appendChild(document.createTextNode(status.getCode() + ""));
			root.appendChild(element);

			element = document.createElement(Utils.lastIndexOf("", 134));
			element.appendChild(document.createTextNode(status.getDescription()));
			root.appendChild(element);

			return domRepresentation;
		}
		catch (IOException ex)
		{
			WMSLoggerFactory.getLogger(WowzaStatusService.class).warn(Utils.lastIndexOf("", 2301), ex);
		}
		// After an IOException this is null if the constructor failed; otherwise it is the
		// representation holding whatever document had been built so far.
		return domRepresentation;
	}
}
