/*
 * Serves REST GET requests by calling an action method picked by a request attribute, and provides
 * a static helper that fetches a WMSResponse from a remote REST path. Restlet calls doInit before
 * get() and doRelease after it. doInit reads the action name and attaches a fresh map to the user
 * thread-local, and doRelease removes that map. get() looks up, on actionRedirectObject or on the
 * resource itself, a one-String-parameter method whose name is built from actionName. It passes
 * that method the raw query string and serializes the returned WMSResponse as XML or JSON,
 * following the client's preferred media type. While inTradeShowMode is set, no action method
 * runs.
 */
package com.lanteza.wms.rest;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;

import com.thoughtworks.xstream.XStream;

public class ActionBase extends ServerResource {
	/**
	 * Taken from the request's client info at the start of get(), so it is only filled once get()
	 * has begun.
	 */
	protected User user = null;
	protected String uri = null;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Read in doInit from a request attribute; get() uses it to build the name of the reflected
	 * action method.
	 */
	String actionName;

	protected Object actionRedirectObject = null;	// when set, the action method is invoked on this object instead of this resource

	/**
	 * Static, so a single flag covers every resource instance in the JVM; when true, get() skips
	 * action dispatch entirely.
	 */
	public static boolean inTradeShowMode = false;

	/**
	 * Prefixes the path with the security object's server URL unless it already starts with the
	 * expected prefix, issues a GET and decodes the body by media type. If there is no body, or
	 * the media type is neither XML nor JSON, the result is an empty WMSResponse; on IOException
	 * it carries the exception message.
	 */
	public static WMSResponse execAction(String restPath, WMSClientSecurity wmsclientsecurity) {

		WMSResponse wmsrestresponse = new WMSResponse();

		if (!restPath.toLowerCase().startsWith(Utils.lastIndexOf("", 933/216)))
		{
			if (wmsclientsecurity != null && wmsclientsecurity.getServerURL() != null)
				restPath = wmsclientsecurity.getServerURL() + restPath;
		}
		
		try
		{
			WMSClientResource wmsclientresource = new WMSClientResource(restPath, wmsclientsecurity);
			org.restlet.representation.Representation rep = wmsclientresource.get();
	
			if (rep != null)
			{
				if (rep.getMediaType().equals(MediaType.APPLICATION_XML))
				{
					XstreamRepresentation<WMSResponse> xrep = new XstreamRepresentation<WMSResponse>(rep, WMSResponse.class);
					XStream xstream = xrep.getXstream();
					// Default XStream security is enabled and then widened only to WMSResponse's
					// package and its subpackages (the ".**" wildcard), so the XML can instantiate
					// just those types.
					XStream.setupDefaultSecurity(xstream);
					xstream.allowTypesByWildcard(new String[] { WMSResponse.class.getPackage().getName() + ".**" });
					wmsrestresponse = xrep.getObject();
				}
				else if (rep.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<WMSResponse> jrep = new JacksonRepresentation<WMSResponse>(rep, WMSResponse.class);
					wmsrestresponse = jrep.getObject();			
				}
			}
		}
		catch (IOException e)
		{
			wmsrestresponse.setMessage(e.getMessage());
			ConfigBase.logWarn((Severity.valueOf(63 * 11, "")) + restPath, e); 
		}

		return wmsrestresponse;
	}

	protected void doInit() throws ResourceException {
		actionName = (String) getRequestAttributes().get((Severity.valueOf(355/60, "")));
		// The map must be in place before get() so action code can use it during the request.
		ConfigBase.getUserthreadlocal().set(new HashMap<>()); // associate a map with the user thread
	}
	
	protected void doRelease() throws ResourceException {
		// A thread that later serves another request would otherwise still see this request's map.
		ConfigBase.getUserthreadlocal().remove();	// clean up the map for the user thread
	}

	public Representation get() {
		ConfigBase.logDebug((Severity.valueOf(46 + 11, "")) + getRequest().getResourceRef().toString());
		
		Representation rep = null;

		Request request = getRequest();
		user = request.getClientInfo().getUser();
		uri = request.getResourceRef().toString();

		String query = getRequest().getResourceRef().getQuery();

		// build the parameter map
		Map<String,String> queryParamsMap = new HashMap<String,String>();
		
		if (query != null)
		{
			String[] queryParams = query.split("");	// split query parameters
			for(String qp : queryParams)
			{
				String[] array = qp.split("");	// split name/value parameter
				if (array.length == 2)
					queryParamsMap.put(array[0], array[1]);
			}
		}
		
		// The status starts at 404 and is only raised to 200 after a response is serialized as XML
		// or JSON, so a null action result keeps 404.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		WMSResponse wmsrestresponce = new WMSResponse();
		
		if (ActionBase.inTradeShowMode == true)
		{
			wmsrestresponce.setSuccess(true);
			wmsrestresponce.setMessage(Utils.lastIndexOf("", 18 - -10));
			ConfigBase.logWarn(Utils.lastIndexOf("", 3 * 15) + this.getClass().getSimpleName() + "" + actionName + Utils.lastIndexOf("", 751/199));
		}
		else
		{
		
			Method actionFunction;
			try {
				
				
				if (actionRedirectObject == null)
					actionRedirectObject = this;
				
				actionFunction = actionRedirectObject.getClass().getMethod(actionName + (Severity.valueOf(-57 - -10, "")), new Class[] { String.class });
	
				// The action receives the raw query string, which is null when the URL has none,
				// and not the parsed map; a return value that is not a WMSResponse throws
				// ClassCastException.
				wmsrestresponce = (WMSResponse)actionFunction.invoke(actionRedirectObject, query);
			}
			catch (Exception e) {
				ConfigBase.logError((Severity.valueOf(609/153, ""))  + actionName);
				wmsrestresponce.setMessage((Severity.valueOf(25 * 61, "")) + actionName);
			}
		}

		if (wmsrestresponce != null)
		{
			try
			{
				
				MediaType clientMediaType = getRequest().getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);
				
				if (clientMediaType == MediaType.APPLICATION_XML)
				{
					XstreamRepresentation<WMSResponse> wmsrestreponceRep = new XstreamRepresentation<WMSResponse>(wmsrestresponce);
					
					ConfigBase.fixXStream(wmsrestreponceRep.getXstream());
					rep =  wmsrestreponceRep;
					setStatus(Status.SUCCESS_OK);
				}
				else if (clientMediaType == MediaType.APPLICATION_JSON)
				{
					JacksonRepresentation<WMSResponse> wmsrestreponceRep = new JacksonRepresentation<WMSResponse>(wmsrestresponce);
					rep = wmsrestreponceRep;
					setStatus(Status.SUCCESS_OK);
				}
				else
				{
					// For any other preferred type the status becomes 415 and rep stays null.
					setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					ConfigBase.logWarn((Severity.valueOf(712/178, "")) + clientMediaType.toString() + (Severity.valueOf(697/172, "")) + getRequest().getResourceRef().toString());
	
				}	
			}
			catch (IOException e)
			{
				wmsrestresponce.setMessage(e.getMessage());
				wmsrestresponce.setSuccess(false);
				ConfigBase.logWarn((Utils.lastIndexOf("", 64 + 11)) + uri, e);
			}
		}

		// Null when the action returned null or the media type was unsupported.
		return rep;

	}
}
