/*
 * Tracks one RTSP-over-HTTP tunnel: the GET connection that receives responses and the POST
 * connections whose base64 bodies carry requests. requestToSessionId reads the x-sessioncookie
 * header that links them, and getResponseSession finds the tunnel through the session info stored
 * on a POST connection. handleMessage collects base64 characters across POST data in
 * pendingBase64, decodes complete groups and passes the decoded requests to RTSPRequestAdapter.
 * The instance monitor guards the connections, the pending text and closeTime. closeTime is -1
 * while a GET connection is attached and otherwise records when it was lost.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * RTSP tunnelled over HTTP: one GET connection carries the responses, POST connections carry the base64 encoded
 * requests. Both are tied together by the x-sessioncookie header.
 */
public class RTSPTunnelingSession
{
	public static final String HEADER_SESSIONCOOKIE = "x-sessioncookie";

	private RTPContext rtpContext = null;
	private String rtspTunnelingSessionId = null;
	private IoSession responseSession = null;
	private List<IoSession> postSessions = new ArrayList<IoSession>();
	private StringBuffer pendingBase64 = new StringBuffer();
	private long closeTime = -1;

	public RTSPTunnelingSession(RTPContext rtpContext, String rtspTunnelingSessionId)
	{
		this.rtpContext = rtpContext;
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public synchronized long getCloseTime()
	{
		return closeTime;
	}

	public synchronized IoSession getResponseSession()
	{
		return responseSession;
	}

	public synchronized void setResponseSession(IoSession responseSession)
	{
		this.responseSession = responseSession;
		this.closeTime = -1;
	}

	/**
	 * Copies bytes 0 up to the body's limit using absolute gets, so the body's position does not
	 * move; a missing body gives an empty array.
	 */
	private static byte[] getRequestBytes(RtmpRequestMessage request)
	{
		ByteBuffer body = request.getBody();
		if (body == null)
			return new byte[0];
		int limit = body.limit();
		byte[] bytes = new byte[limit];
		for(int i=0;i<limit;i++)
			bytes[i] = body.get(i);
		return bytes;
	}

	/**
	 * Offset of the first byte after the HTTP header (after the empty line), or -1.
	 */
	private static int getHeaderEnd(byte[] bytes)
	{
		// The i+3 bound keeps the four-byte look-ahead inside the array: e.g. for 10 bytes with CR
		// LF CR LF at offsets 6 to 9, the result is 10.
		for(int i=0;i+3<bytes.length;i++)
		{
			if (bytes[i] == '\r' && bytes[i+1] == '\n' && bytes[i+2] == '\r' && bytes[i+3] == '\n')
				return i + 4;
		}
		return -1;
	}

	/**
	 * The tunnelling session id of the request: its x-sessioncookie header.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession session, RtmpRequestMessage request)
	{
		byte[] bytes = getRequestBytes(request);
		int headerEnd = getHeaderEnd(bytes);
		// Without a blank line, the whole body is treated as header text; ISO-8859-1 maps each
		// byte to one char.
		String header = new String(bytes, 0, headerEnd < 0 ? bytes.length : headerEnd, java.nio.charset.StandardCharsets.ISO_8859_1);
		String[] lines = header.split("\r\n");
		for(String line : lines)
		{
			int colon = line.indexOf(':');
			if (colon <= 0)
				continue;
			// Header names match case-insensitively, and only the first matching line counts; an
			// empty value means no cookie.
			if (line.substring(0, colon).trim().equalsIgnoreCase(HEADER_SESSIONCOOKIE))
			{
				String value = line.substring(colon + 1).trim();
				return value.length() == 0 ? null : value;
			}
		}
		return null;
	}

	private static RTSPTunnelingSession getTunnelingSession(IVHost vhost, IoSession session)
	{
		if (vhost == null || session == null)
			return null;
		Object info = session.getAttribute(ServerHandler.WMSSESSIONINFO);
		if (!(info instanceof RtmpSessionInfo))
			return null;
		// The tunnel id is read from the connection's session info; the tunnel itself is looked up
		// in the virtual host's RTP context.
		String sessionId = ((RtmpSessionInfo)info).getRTSPTunnelingSessionId();
		if (sessionId == null)
			return null;
		return vhost.getRTPContext().getRTSPTunnelingSession(sessionId);
	}

	/**
	 * The GET connection that takes the responses to requests arriving on the given POST connection.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession postSession)
	{
		RTSPTunnelingSession tunnelingSession = getTunnelingSession(vhost, postSession);
		return tunnelingSession == null ? null : tunnelingSession.getResponseSession();
	}

	/**
	 * Decodes the base64 requests of a POST connection and runs them.
	 */
	public void handleMessage(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response, boolean newSession)
	{
		byte[] bytes = getRequestBytes(request);
		int start = 0;
		synchronized(this)
		{
			// Only the first data of a POST connection carries an HTTP header, which is skipped.
			// If the header's end is not found, all of that first data is skipped.
			if (newSession)
			{
				if (!postSessions.contains(session))
					postSessions.add(session);
				int headerEnd = getHeaderEnd(bytes);
				start = headerEnd < 0 ? bytes.length : headerEnd;
			}
		}

		byte[] decoded = null;
		synchronized(this)
		{
			// Keeps only letters, digits and '+', '/', '=', dropping line breaks and other
			// separators. The kept characters are appended to text left over from earlier calls.
			for(int i=start;i<bytes.length;i++)
			{
				char c = (char)(bytes[i] & 0xFF);
				if (Character.isLetterOrDigit(c) || c == '+' || c == '/' || c == '=')
					pendingBase64.append(c);
			}
			// decode whole groups of 4; the rest waits for the next POST data
			int usable = pendingBase64.length() - (pendingBase64.length() % 4);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (usable > 0)
			{
				// a padded group ends one encoded block; each block is decoded on its own
				int pad = pendingBase64.indexOf("=");
				// E.g. 10 pending characters with the first '=' at index 6: usable is 8 and end is
				// (6/4+1)*4 = 8. So 8 characters are decoded and 2 stay pending for the next POST
				// data.
				int end = (pad >= 0 && pad < usable) ? (pad / 4 + 1) * 4 : usable;
				String chunk = pendingBase64.substring(0, end);
				pendingBase64.delete(0, end);
				usable -= end;
				try
				{
					// A chunk that fails to decode is logged and dropped, and decoding continues
					// with the next chunk.
					byte[] part = java.util.Base64.getDecoder().decode(chunk);
					out.write(part, 0, part.length);
				}
				catch (IllegalArgumentException e)
				{
					WMSLoggerFactory.getLogger(RTSPTunnelingSession.class).warn("Bad base64 data in tunnelled RTSP: " + rtspTunnelingSessionId);
				}
			}
			decoded = out.toByteArray();
		}

		// The request runs outside the monitor, so request handling does not hold this tunnel's
		// lock.
		if (decoded != null && decoded.length > 0)
			RTSPRequestAdapter.handleMessage(session, request, response, false, false, decoded, 0, decoded.length);
	}

	public void handleIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTSPRequestAdapter.handleIdle(session, request, response);
	}

	public void closeSessionPOST(IVHost vhost, IoSession session)
	{
		synchronized(this)
		{
			postSessions.remove(session);
		}
	}

	/**
	 * Clears the response connection only if it is the one being closed, so closing an older GET
	 * after a newer one was set leaves the newer one in place.
	 */
	public void closeSessionGET(IVHost vhost, IoSession session)
	{
		synchronized(this)
		{
			if (responseSession == session)
			{
				responseSession = null;
				closeTime = System.currentTimeMillis();
			}
		}
	}

	public void closeAllPOSTSessions()
	{
		List<IoSession> sessions = null;
		synchronized(this)
		{
			// The list is emptied under the lock and the connections are closed after it is
			// released, so no close runs while the monitor is held.
			sessions = new ArrayList<IoSession>(postSessions);
			postSessions.clear();
		}
		for(IoSession session : sessions)
			session.close();
	}

	public void shutdown()
	{
		closeAllPOSTSessions();
		IoSession session = null;
		synchronized(this)
		{
			session = responseSession;
			responseSession = null;
			// Keeps an earlier close time if the GET connection had already been lost.
			if (closeTime < 0)
				closeTime = System.currentTimeMillis();
		}
		if (session != null)
			session.close();
	}
}
