package com.lanteza.wms.http;

import static org.junit.Assert.*;

import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class HTTPProvidersTest
{
	/** what VHostUtils.loadHTTPProvider does once it has the class name and the request filter */
	static IHTTPProvider loadProvider(HostPort hostPort, String className, String filters) throws Exception
	{
		IHTTPProvider provider = (IHTTPProvider)Class.forName(className).newInstance();
		if (provider instanceof IHTTPProvider2)
			((IHTTPProvider2)provider).setRequestFilters(filters);
		hostPort.addHttpProvider(provider);
		if (provider instanceof IHTTPProvider2)
			((IHTTPProvider2)provider).init();
		return provider;
	}

	/** a vhost with the response stream class VHostUtils reads from VHost.xml (its XPath is hidden) */
	static IVHost vhost()
	{
		IVHost vhost = VHostSingleton.getInstance("_httpProvidersTest_", true);
		((VHost)vhost).setByteArrayOutputStreamBaseClassPath("com.lanteza.util.FasterByteArrayOutputStream");
		return vhost;
	}

	/** the request as ServerHandler.dispatchAndRespond hands it to HTTPRequestAdapter (behind the licence check) */
	static RtmpResponseMessage request(IVHost vhost, HostPort hostPort, String path)
	{
		byte[] header = ("GET /" + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes();
		RtmpRequestMessage req = new RtmpRequestMessage();
		ByteBuffer body = ByteBuffer.allocate(header.length);
		body.put(header);
		body.flip();
		req.setBody(body);
		req.setHeaderLength(header.length);
		req.setContentLength(0);
		req.setPath(path);
		req.setVHost(vhost);
		req.setHostPort(hostPort);
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(req, resp);
		return resp;
	}

	static String bodyOf(RtmpResponseMessage resp)
	{
		ByteBuffer b = resp.getBody();
		if (b == null)
			return null;
		byte[] data = new byte[b.remaining()];
		b.get(data);
		return new String(data);
	}

	@Test
	public void serverVersionAnswersThroughAdapter() throws Exception
	{
		IVHost vhost = vhost();
		HostPort hostPort = new HostPort();
		loadProvider(hostPort, "com.lanteza.wms.http.HTTPServerVersion", "*");
		String body = bodyOf(request(vhost, hostPort, "version"));
		assertNotNull(body);
		// the build ships release.properties with the pom's version
		assertFalse(ReleaseInfo.getVersion().isEmpty());
		assertTrue(body.contains(MediaStreamBase.SERVER_NAME + " " + ReleaseInfo.getVersion()));
		assertTrue(body.contains(ReleaseInfo.getBuildNumber()));
	}

	@Test
	public void requestDebuggerAnswersThroughAdapter() throws Exception
	{
		IVHost vhost = vhost();
		HostPort hostPort = new HostPort();
		loadProvider(hostPort, "com.lanteza.wms.http.HTTPRequestDebugger", "*");
		String body = bodyOf(request(vhost, hostPort, "debug"));
		assertNotNull(body);
		assertTrue(body.contains(ReleaseInfo.getVersion()));
	}

	@Test
	public void providerWithoutFilterIsSkippedForNext() throws Exception
	{
		IVHost vhost = vhost();
		HostPort hostPort = new HostPort();
		loadProvider(hostPort, "com.lanteza.wms.http.HTTPRequestDebugger", "");
		loadProvider(hostPort, "com.lanteza.wms.http.HTTPServerVersion", "*");
		String body = bodyOf(request(vhost, hostPort, "x"));
		assertNotNull(body);
		assertTrue(body.contains(MediaStreamBase.SERVER_NAME));

		HostPort none = new HostPort();
		loadProvider(none, "com.lanteza.wms.http.HTTPServerVersion", "");
		assertEquals(0, request(vhost, none, "x").getBodyLength());
	}

	@Test
	public void serverInfoXMLListsRunningHosts() throws Exception
	{
		com.lanteza.wms.stream.StreamTestHost.appInstance("info1");
		IVHost vhost = vhost();
		HostPort hostPort = new HostPort();
		loadProvider(hostPort, "com.lanteza.wms.http.HTTPServerInfoXML", "*");
		String body = bodyOf(request(vhost, hostPort, "serverinfo"));
		assertNotNull(body);
		assertTrue(body.contains(com.lanteza.wms.stream.StreamTestHost.VHOST));
		// application folders are found under a hidden folder name, so the listing ends at the hosts
		assertTrue(body.contains(vhost.getName()));
	}

	@Test
	public void localeIsTheFirstLanguageOfTheHeader() throws Exception
	{
		byte[] header = "GET /x HTTP/1.1\r\n\r\n".getBytes();
		RtmpRequestMessage req = new RtmpRequestMessage();
		req.setBody(ByteBuffer.wrap(header));
		req.setHeaderLength(header.length);
		req.setContentLength(0);
		// the header name is hidden: the request answers the browser's Accept-Language value for it
		HTTPRequest request = new HTTPRequest(req)
		{
			@Override
			public String getHeader(String name)
			{
				return "de-CH,de;q=0.9,en-US;q=0.8,en;q=0.7";
			}
		};
		assertEquals(new java.util.Locale("de", "CH"), request.getLocale());
	}

	static int answerCode(IVHost vhost, String providerClass) throws Exception
	{
		HostPort hostPort = new HostPort();
		IHTTPProvider provider = loadProvider(hostPort, providerClass, "*");
		provider.onBind(vhost, hostPort);
		return request(vhost, hostPort, "x").getResponseCode();
	}

	@Test
	public void pageProvidersAnswerThroughAdapter() throws Exception
	{
		IVHost vhost = vhost();
		// the request header text is read with a hidden charset name: the pages see no path and send the
		// browser on to their start page, the media list finds no stream
		assertEquals(302, answerCode(vhost, "com.lanteza.wms.http.streammanager.HTTPStreamManager"));
		assertEquals(302, answerCode(vhost, "com.lanteza.wms.livestreamrecord.http.HTTPLiveStreamRecord"));
		assertEquals(404, answerCode(vhost, "com.lanteza.wms.http.HTTPProviderMediaList"));
		assertEquals(200, answerCode(vhost, "com.lanteza.wms.security.HTTPSecureTokens"));
	}
}
