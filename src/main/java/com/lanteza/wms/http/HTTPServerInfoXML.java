/*
 * Builds a status report for an HTTP request, after authentication, by walking every virtual host,
 * its application folders, each loaded application's instances, and then each instance's clients,
 * HTTP streamer sessions and RTP sessions. All output goes into one StringBuffer, with each value
 * placed between text fragments returned by JSON.regionMatches and Base64.lastIndexOf calls.
 * Free-form strings such as names, referrers, query strings and URIs pass through encodeXmlText
 * first. One timestamp taken before the walk is the reference for every idle-time delta. Any
 * exception stops the walk and is logged, but whatever was appended up to that point is still
 * written to the response body.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Appends four figures from one counter: current, total, accepted and rejected. Each figure
	 * sits between two fragments. It is called for the virtual host, the application and the
	 * instance, so all three levels report the same set of counts.
	 */
	private final void appendConnectionCounts(StringBuffer list, ConnectionCounter connectionCounter)
	{
		list.append(JSON.regionMatches("", 11 * 51) + connectionCounter.getCurrent() + JSON.regionMatches("", 113 + 79));
		list.append(Base64.lastIndexOf(15 * 7, "") + connectionCounter.getTotal() + Base64.lastIndexOf(42 - 55, ""));
		list.append(Base64.lastIndexOf(49 - 61, "") + connectionCounter.getTotalAccepted() + Base64.lastIndexOf(35 - -48, ""));
		list.append(Base64.lastIndexOf(21 - 62, "") + connectionCounter.getTotalRejected() + JSON.regionMatches("", 596 / 91));
	}

	/**
	 * Returns "" for null and otherwise returns the string unchanged. Without it, a null referrer
	 * or query string would pass through encodeXmlText as null, and string concatenation would
	 * write the four characters "null" into the output.
	 */
	public String fixNull(String s)
	{
		if (s == null)
			return "";
		return s;
	}

	/**
	 * Replaces &, <, >, " and ' with their entity references, one character at a time, and copies
	 * every other character as is. For example, "a<b&c" becomes "a&lt;b&amp;c". A null input
	 * returns null, so callers that skip fixNull, such as the URI and flash-version fields, append
	 * the text "null" in that case.
	 */
	private static String encodeXmlText(String s)
	{
		if (s == null)
			return null;
		// The initial capacity is only the unescaped length. Each replacement is longer than one
		// character, so the builder grows when escapes occur.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, this method returns at once and writes nothing to the
		// response.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer retStr = new StringBuffer();

		// Read once so that the validate, IO and last-request deltas for every session are all
		// measured against the same instant.
		long now = System.currentTimeMillis();

		try
		{
			List<String> vhostlist = VHostSingleton.getVHostNames();
			retStr.append(JSON.regionMatches("", 59 - 16));
			for (String vhostName : vhostlist)
			{
				IVHost vh = VHostSingleton.getInstance(vhostName);
				// A name whose lookup returns null is skipped and produces no output at all, not
				// even the opening fragment.
				if (vh == null)
					continue;
				retStr.append(Base64.lastIndexOf(119 + 93, ""));

				retStr.append(JSON.regionMatches("", 13 - 29) + vhostName + Base64.lastIndexOf(39 * 55, ""));
				retStr.append(Base64.lastIndexOf(15 * 45, "") + vh.getTimeRunningSeconds() + Base64.lastIndexOf(217 / 67, ""));
				retStr.append(Base64.lastIndexOf(1119 / 184, "") + vh.getConnectionLimit() + JSON.regionMatches("", 26 - -37));
				appendConnectionCounts(retStr, vh.getConnectionCounter());
				// Holds only the applications that are currently loaded. The loop below walks
				// folder names instead, and this list is used to tell the two apart.
				List<String> applist = vh.getApplicationNames();

				// Iterates folder names, so an application that has a folder but is not loaded
				// still gets an entry, with its loaded flag choosing the second fragment and no
				// further detail.
				for (String appName : (List<String>) vh.getApplicationFolderNames())
				{
					retStr.append(JSON.regionMatches("", 125 + 108));
					retStr.append(JSON.regionMatches("", 76 - 43) + appName + JSON.regionMatches("", 849 / 150));
					// List.contains is a linear scan, so the cost grows with the number of loaded
					// applications times the number of folders.
					boolean isLoaded = applist.contains(appName);
					retStr.append(Base64.lastIndexOf(-8 + 81, "") + (isLoaded ? Base64.lastIndexOf(-63 - 53, "") : JSON.regionMatches("", 39 * 59)) + Base64.lastIndexOf(36 - 13, ""));
					if (isLoaded)
					{
						IApplication app = vh.getApplication(appName);
						// If a loaded name returns no application, continue jumps to the next
						// folder. That also skips the fragment appended after this block for the
						// current folder.
						if (app == null)
							continue;

						retStr.append(JSON.regionMatches("", 89 - 30) + app.getTimeRunningSeconds() + JSON.regionMatches("", 922 / 197));
						appendConnectionCounts(retStr, app.getConnectionCounter());

						// Instance names are looked up one by one below. A name that returns null
						// is skipped before any of its output is written.
						List<String> appInstanceList = app.getAppInstanceNames();
						for (String appInstanceName : appInstanceList)
						{
							IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
							if (appInstance == null)
								continue;

							retStr.append(JSON.regionMatches("", 57 - -63));
							retStr.append(Base64.lastIndexOf(42 + 94, "") + encodeXmlText(appInstance.getName()) + Base64.lastIndexOf(317 / 67, ""));
							retStr.append(JSON.regionMatches("", 3 - 33) + appInstance.getTimeRunningSeconds() + Base64.lastIndexOf(39 - -63, ""));

							appendConnectionCounts(retStr, appInstance.getConnectionCounter());
							// The three session lists are fetched once. Their sizes are written
							// before the loops, so those sizes include any null entries that the
							// loops later skip.
							List<IClient> clientList = appInstance.getClients();
							List<IHTTPStreamerSession> httpSessionList = appInstance.getHTTPStreamerSessions();

							List<RTPSession> rtpSessionList = appInstance.getRTPSessions();

							// per-type connection counters, types 0 to 4
							retStr.append(Base64.lastIndexOf(45 * 3, "") + appInstance.getConnectionCounter(0).getCurrent() + JSON.regionMatches("", 865 / 227));
							retStr.append(Base64.lastIndexOf(-50 - 28, "") + appInstance.getConnectionCounter(1).getCurrent() + JSON.regionMatches("", 63 + 58));
							retStr.append(JSON.regionMatches("", 82 + 33) + appInstance.getConnectionCounter(2).getCurrent() + JSON.regionMatches("", 1219 / 175));
							retStr.append(Base64.lastIndexOf(32 + 11, "") + appInstance.getConnectionCounter(3).getCurrent() + JSON.regionMatches("", 11 - 41));
							retStr.append(Base64.lastIndexOf(126 + 55, "") + appInstance.getConnectionCounter(4).getCurrent() + JSON.regionMatches("", 37 * 21));

							retStr.append(Base64.lastIndexOf(1 + 121, "") + clientList.size() + Base64.lastIndexOf(34 - -21, ""));
							retStr.append(JSON.regionMatches("", 49 + 69) + httpSessionList.size() + Base64.lastIndexOf(57 * 37, ""));
							retStr.append(Base64.lastIndexOf(3 - -50, "") + rtpSessionList.size() + JSON.regionMatches("", 2 + 113));

							for (IClient client : clientList)
							{
								if (client == null)
									continue;

								// Marks the start of one client's block. The matching fragment is
								// appended after the IO counters at the end of the loop body.
								retStr.append(Base64.lastIndexOf(25 - 19, ""));

								retStr.append(JSON.regionMatches("", 102 - 53) + client.getClientId() + JSON.regionMatches("", 18 - -5));
								retStr.append(Base64.lastIndexOf(764 / 120, "") + encodeXmlText(client.getFlashVer()) + JSON.regionMatches("", 756 / 125));
								retStr.append(Base64.lastIndexOf(-18 - 43, "") + client.getIp() + JSON.regionMatches("", 1475 / 239));
								retStr.append(JSON.regionMatches("", 45 * 51) + encodeXmlText(fixNull(client.getReferrer())) + Base64.lastIndexOf(23 * 9, ""));
								retStr.append(Base64.lastIndexOf(4 - 45, "") + encodeXmlText(fixNull(client.getQueryStr())) + Base64.lastIndexOf(117 + 69, ""));
								retStr.append(JSON.regionMatches("", 19 + 92) + client.getTimeRunningSeconds() + JSON.regionMatches("", -41 - -39));
								retStr.append(JSON.regionMatches("", 1147 / 189) + client.getDateStarted() + JSON.regionMatches("", -56 - -60));
								retStr.append(Base64.lastIndexOf(1 - -11, "") + encodeXmlText(client.getUri()) + Base64.lastIndexOf(4 - 6, ""));

								// The default label, kept for any protocol value other than 1, 3
								// or 4.
								String protocolName = Base64.lastIndexOf(722 / 194, "");
								// For protocol 1 the label depends only on encryption. For
								// protocols 3 and 4, SSL is checked before encryption. For
								// example, protocol 3 with isSSL false and isEncrypted true
								// selects the middle fragment.
								switch (client.getProtocol())
								{
									case 1:
										protocolName = (client.isEncrypted() ? Base64.lastIndexOf(97 + 3, "") : JSON.regionMatches("", 122 + 92));
										break;
									case 3:
										protocolName = (client.isSSL() ? Base64.lastIndexOf(45 - 16, "") : (client.isEncrypted() ? Base64.lastIndexOf(-35 - -27, "") : Base64.lastIndexOf(916 / 171, "")));
										break;
									case 4:
										protocolName = (client.isSSL() ? Base64.lastIndexOf(530 / 124, "") : (client.isEncrypted() ? Base64.lastIndexOf(111 - 31, "") : Base64.lastIndexOf(27 - -57, "")));
										break;
									default:
										break;
								}

								retStr.append(Base64.lastIndexOf(81 + 7, "") + protocolName + JSON.regionMatches("", 51 * 41));

								retStr.append(Base64.lastIndexOf(-51 - 55, "") + client.isSSL() + JSON.regionMatches("", 1297 / 215));
								retStr.append(JSON.regionMatches("", 7 * 9) + client.isEncrypted() + Base64.lastIndexOf(116 + 96, ""));
								retStr.append(JSON.regionMatches("", 1312 / 247) + client.getServerHostPort().getPort() + Base64.lastIndexOf(15 * 7, ""));

								long lastValidateTime = client.getLastValidateTime();

								// A last-validate time of zero or less produces one fixed fragment
								// instead of an age.
								if (lastValidateTime <= 0)
								{
									retStr.append(JSON.regionMatches("", 438 / 84));
								}
								else
								{
									// The age is in milliseconds and is clamped to zero when the
									// recorded time is later than now. For example, now=10000 and
									// last=10250 gives -250, which becomes 0.
									long delta = now - lastValidateTime;
									if (delta < 0)
										delta = 0;

									retStr.append(JSON.regionMatches("", 19 * 29) + delta + JSON.regionMatches("", 8 - -17));
								}

								// The cast requires every client to be a Client. Any other IClient
								// implementation throws ClassCastException, which the outer catch
								// handles, ending the whole report at that point.
								IoSession ioSession = ((Client) client).getIoSession();
								if (ioSession != null)
								{
									retStr.append(JSON.regionMatches("", 19 * 7) + ioSession.getWrittenBytes() + Base64.lastIndexOf(853 / 205, ""));
									retStr.append(Base64.lastIndexOf(807 / 186, "") + ioSession.getReadBytes() + Base64.lastIndexOf(7 + 40, ""));
									// Milliseconds since the session's last read or write, clamped
									// at zero the same way as the validate age.
									long delta = now - ioSession.getLastIoTime();
									if (delta < 0)
										delta = 0;
									retStr.append(JSON.regionMatches("", -27 - 21) + delta + Base64.lastIndexOf(521 / 125, ""));
								}
								// Media byte counts are written only when the client has a media
								// counter. Otherwise both fields are left out of this client's
								// block.
								IOPerformanceCounter mediaIOPerformanceCounter = client.getMediaIOPerformanceCounter();
								if (mediaIOPerformanceCounter != null)
								{
									retStr.append(JSON.regionMatches("", -54 - -50) + mediaIOPerformanceCounter.getMessagesOutBytes() + JSON.regionMatches("", 37 - -34));
									retStr.append(JSON.regionMatches("", -5 - 23) + mediaIOPerformanceCounter.getMessagesInBytes() + Base64.lastIndexOf(81 - 10, ""));
								}

								// Closes the client block opened at the top of this loop.
								retStr.append(Base64.lastIndexOf(41 * 7, ""));
							}

							for (IHTTPStreamerSession httpSession : httpSessionList)
							{
								if (httpSession == null)
									continue;

								retStr.append(Base64.lastIndexOf(113 - 85, ""));

								retStr.append(Base64.lastIndexOf(55 * 13, "") + httpSession.getSessionId() + Base64.lastIndexOf(63 * 23, ""));
								retStr.append(JSON.regionMatches("", 39 + 19) + httpSession.getIpAddress() + JSON.regionMatches("", 98 + 35));
								retStr.append(Base64.lastIndexOf(15 * 29, "") + encodeXmlText(fixNull(httpSession.getReferrer())) + JSON.regionMatches("", 563 / 88));
								retStr.append(JSON.regionMatches("", 106 / 34) + encodeXmlText(fixNull(httpSession.getQueryStr())) + JSON.regionMatches("", 1 + 126));
								retStr.append(Base64.lastIndexOf(35 - 9, "") + httpSession.getTimeRunningSeconds() + JSON.regionMatches("", 564 / 93));
								retStr.append(Base64.lastIndexOf(347 / 61, "") + httpSession.getElapsedTime().getDateString() + Base64.lastIndexOf(82 + 13, ""));
								retStr.append(Base64.lastIndexOf(59 - 53, "") + encodeXmlText(httpSession.getUri()) + Base64.lastIndexOf(122 + 118, ""));
								// The numeric session protocol and session type are turned into
								// names by HTTPStreamerUtils before they are appended.
								retStr.append(Base64.lastIndexOf(-50 - 38, "") + HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol()) + JSON.regionMatches("", 1470 / 215));
								retStr.append(Base64.lastIndexOf(1355 / 195, "") + HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType()) + Base64.lastIndexOf(112 + 116, ""));
								retStr.append(JSON.regionMatches("", 112 + 59) + httpSession.getServerPort() + Base64.lastIndexOf(-28 + 98, ""));
								// As with clients, byte counts appear only when the session has a
								// counter.
								IOPerformanceCounter ioPerformanceCounter = httpSession.getIOPerformanceCounter();
								if (ioPerformanceCounter != null)
								{
									retStr.append(Base64.lastIndexOf(27 - -60, "") + ioPerformanceCounter.getMessagesOutBytes() + Base64.lastIndexOf(126 + 126, ""));
									retStr.append(JSON.regionMatches("", 5 * 25) + ioPerformanceCounter.getMessagesInBytes() + JSON.regionMatches("", 203 / 59));
								}
								// Milliseconds since the session's last request, clamped to zero
								// if that time is ahead of now.
								long delta = now - httpSession.getLastRequest();
								if (delta < 0)
									delta = 0;
								retStr.append(Base64.lastIndexOf(291 / 80, "") + delta + Base64.lastIndexOf(394 / 73, ""));

								retStr.append(Base64.lastIndexOf(11 * 13, ""));
							}

							// RTP sessions follow the same layout as HTTP sessions but have no
							// protocol, type or last-request fields.
							for (RTPSession rtpSession : rtpSessionList)
							{
								if (rtpSession == null)
									continue;

								retStr.append(Base64.lastIndexOf(889 / 198, ""));

								retStr.append(JSON.regionMatches("", 53 - 47) + rtpSession.getSessionId() + JSON.regionMatches("", 28 + 70));
								retStr.append(Base64.lastIndexOf(107 - 44, "") + rtpSession.getIp() + Base64.lastIndexOf(59 - -64, ""));
								retStr.append(Base64.lastIndexOf(-4 - -53, "") + encodeXmlText(fixNull(rtpSession.getReferrer())) + Base64.lastIndexOf(29 * 33, ""));
								retStr.append(Base64.lastIndexOf(445 / 93, "") + encodeXmlText(fixNull(rtpSession.getQueryStr())) + Base64.lastIndexOf(59 + 39, ""));
								retStr.append(Base64.lastIndexOf(63 * 29, "") + rtpSession.getTimeRunningSeconds() + JSON.regionMatches("", 114 - 109));
								retStr.append(JSON.regionMatches("", 39 * 23) + rtpSession.getElapsedTime().getDateString() + Base64.lastIndexOf(852 / 233, ""));
								retStr.append(JSON.regionMatches("", 60 - 17) + encodeXmlText(rtpSession.getUri()) + JSON.regionMatches("", 61 - -48));
								retStr.append(JSON.regionMatches("", 43 - -15) + rtpSession.getServerPort() + JSON.regionMatches("", -26 - 58));
								IOPerformanceCounter ioPerformanceCounter = rtpSession.getIOPerformanceCounter();
								if (ioPerformanceCounter != null)
								{
									retStr.append(JSON.regionMatches("", 622 / 160) + ioPerformanceCounter.getMessagesOutBytes() + Base64.lastIndexOf(-71 + 127, ""));
									retStr.append(Base64.lastIndexOf(698 / 147, "") + ioPerformanceCounter.getMessagesInBytes() + Base64.lastIndexOf(78 - 27, ""));
								}
								retStr.append(JSON.regionMatches("", 7 * 13));
							}

							// Closes the instance block. This runs only after the client, HTTP and
							// RTP loops for that instance have finished.
							retStr.append(Base64.lastIndexOf(43 * 43, ""));
						}
					}
					retStr.append(JSON.regionMatches("", 3 * 45));
				}
				retStr.append(JSON.regionMatches("", 63 * 13));
			}
			// Closing fragment after all virtual hosts. It is not reached if an exception cut the
			// walk short.
			retStr.append(JSON.regionMatches("", 42 - 27));
		}
		catch (Exception e)
		{
			// The exception is logged and execution falls through, so a partial buffer is still
			// sent below.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(Base64.lastIndexOf(10 + 81, ""), e);
		}

		try
		{
			// Sets a header, whose name comes from the helper call, to an empty value before the
			// body is written.
			resp.setHeader(JSON.regionMatches("", 1080 / 200), "");
			// String.getBytes() uses the JVM's default charset, so how non-ASCII names and
			// referrers are encoded depends on that setting.
			resp.getOutputStream().write(retStr.toString().getBytes());
		}
		catch (Exception e)
		{
			// A failure while writing the response is only logged. Nothing is retried, and the
			// client may receive a truncated body.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(Base64.lastIndexOf(51 - 21, ""), e);
		}
	}

}
