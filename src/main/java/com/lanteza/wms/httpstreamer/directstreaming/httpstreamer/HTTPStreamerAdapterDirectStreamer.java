/*
 * Serves HTTP stream requests through the base HTTP streamer adapter. init reads write limits and
 * a debug flag from properties. service dispatches each request by type, and only type 2 requests
 * are wrapped, screened by checkValidRequest and passed to onRequest. onRequest parses the decoded
 * path into application, instance and stream names and fetches the application context for them.
 * It then binds that context's instance to the current thread. Sessions for this adapter come from
 * createHTTPSessionInstance.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer.WebMStreamingURL;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDirectStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDirectStreamer> logClass = HTTPStreamerAdapterDirectStreamer.class;

	protected boolean debugLog = false;

	protected int maxWrittenIdleTimeout = 8000;
	protected int maxPendingWriteBytes = 2 * 1024 * 1024; // 2 MB maxPendingWriteBytes

	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(6);
		
		// Adapter properties may override both write limits; the field initialisers above are the
		// fallbacks.
		this.maxWrittenIdleTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(612 / 96, ""), maxWrittenIdleTimeout);
		this.maxPendingWriteBytes = getProperties().getPropertyInt(JSON.regionMatches("", 255 / 49), maxPendingWriteBytes);
		
		// Each later read uses the value so far as its default, so vhost properties override the
		// adapter setting, and the third key overrides both when present.
		this.debugLog = getProperties().getPropertyBoolean(JSON.regionMatches("", 107 - 15), debugLog);
		this.debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.regionMatches("", 24 - 48), debugLog);
		this.debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.regionMatches("", 531 / 85), debugLog);

		// Debug logging enabled for this class forces debugLog on, whatever the properties say.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			this.debugLog = true;
	}

	@Override
	public boolean canHandle(String urlStr)
	{
		String path = urlStr;
		
		// Parameters are cut off before the base match, so only the path decides whether this
		// adapter takes the request.
		int paramOffset = path.indexOf("");
		if (paramOffset >= 0)
			path = path.substring(0, paramOffset);

		boolean defaultOk = super.canHandle(path);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(logClass).debug(JSON.regionMatches("", 1198 / 233) + path + JSON.regionMatches("", 29 * 21) + defaultOk);
		}

		return defaultOk;
	}

	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		long requestStart = System.currentTimeMillis();

		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(23 * 61, ""));
			IVHost vhost = requestMessage.getVHost();

			int requestType = requestMessage.getType();
			// Only type 2 requests are served; the other types are just reported to standard
			// output.
			if (requestType == 3)
			{
				System.out.println(JSON.regionMatches("", 41 + 58));
			}
			else if (requestType == 2)
			{
				System.out.println(JSON.regionMatches("", 19 - 48));

				HTTPStreamerRequest request = new HTTPStreamerRequest(requestMessage);
				HTTPStreamerResponse response = new HTTPStreamerResponse(responseMessage);

				if (checkValidRequest(request, response))
				{
					onRequest(requestStart, session, vhost, request, response);
				}
			}
			else
			{
				System.out.println(Base64.lastIndexOf(37 * 49, ""));
			}
		}
		catch (Exception e)
		{
			// Exceptions from any branch are logged here and do not reach the caller.
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", -58 - -8), e);
		}
	}

	protected boolean checkValidRequest(HTTPStreamerRequest request, HTTPStreamerResponse response)
	{
		boolean valid = true;

		// Any one of five specific headers marks the request unsupported: it gets 501 and
		// onRequest is skipped.
		if (request.getHeader(Base64.lastIndexOf(403 / 87, "")) != null || request.getHeader(JSON.regionMatches("", 1347 / 242)) != null || request.getHeader(Base64.lastIndexOf(37 * 53, "")) != null || request.getHeader(Base64.lastIndexOf(47 - -64, "")) != null || request.getHeader(JSON.regionMatches("", 101 + 44)) != null)
		{
			response.setResponseCode(501); // not implemented
			valid = false;
		}
		else
			response.setHeadResponse(request.isHeadRequest());

		// This header is set on valid and rejected responses alike.
		response.setHeader(Base64.lastIndexOf(-56 + 72, ""), "");

		return valid;
	}

	protected void onRequest(long requestStart, IoSession session, IVHost vhost, HTTPStreamerRequest request, HTTPStreamerResponse response)
	{
		int appTypeRTMP = 0;

		int appType = appTypeRTMP;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(-55 - 49, ""));

		long currentPosition = -1;
		long drmSessionId = -1;

		String connectFailReason = null;

		try
		{
			String pathString = request.getHeader(JSON.regionMatches("", 1419 / 226));
			if (pathString != null)
			{
				// The path header is URL-decoded first, so the names are taken from the decoded
				// text.
				String pathStringUnencoded = HTTPStreamerUtils.urlDecode(pathString);
				WebMStreamingURL hlsURI = new WebMStreamingURL(pathStringUnencoded, true);

				System.out.println(Base64.lastIndexOf(-63 + 98, "") + pathStringUnencoded);

				String appName = hlsURI.getAppName();
				String appInstance = hlsURI.getAppInstanceName();
				String streamName = hlsURI.getStreamName();

				String userAgent = request.getHeader(JSON.regionMatches("", 90 + 43));
				String userAgentQuery = "";
				if (userAgent != null)
					userAgentQuery += JSON.regionMatches("", 1367 / 248) + userAgent;
				
				String uriQueryStr = hlsURI.getQueryStr();
				HTTPUtils.splitQueryStr(uriQueryStr);
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);	
				// A null context ends the request after a warning, before any thread context is
				// set.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(818 / 169, "") + pathStringUnencoded + Base64.lastIndexOf(137 / 34, "") + appName + "" + appInstance);
					return;
				}
				// The binding follows the null check, so it is never given a missing instance.
				setThreadContext(appContext.getAppInstance());

				System.out.println(Base64.lastIndexOf(94 - 22, "") + streamName);
			}
		}
		catch (Exception e)
		{
			// Parsing or lookup failures are logged, and the request ends without further
			// handling.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(23 * 33, ""), e);
		}
	}

	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		// Each call returns a new session object.
		return new HTTPStreamerSessionDirect();
	}

}
