package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * Part 005: the direct streaming adapter made from the vhost's HTTP streamer list, its application context made by
 * ApplicationInstance, a request handed to its service behind the licence check of ServerHandler.
 */
public class DirectStreamerAdapterTest
{
	/**
	 * Shared by every check below as the streamer id, the list key and the adapter's ID, so the
	 * three stay equal.
	 */
	static final String STREAMER = "directstreaming";

	@Test
	public void requestThroughServiceReachesOnRequest() throws Exception
	{
		File home = Files.createTempDirectory("w1direct").toFile();
		VHost vhost = (VHost)VHostSingleton.getInstance("_w1direct_", true);
		vhost.setCoreTransportPoolSize(1);
		vhost.setCoreHandlerPoolSize(1);
		vhost.setFileIOPoolSize(1);
		VHostSingleton.init("_w1direct_", home.getPath());

		// the definition HTTPStreamerConfigUtils puts in the list, then VHostUtils.loadHTTPStreamerAdapter's steps
		HTTPStreamerItem item = new HTTPStreamerItem(STREAMER, HTTPStreamerAdapterDirectStreamer.class.getName());
		item.setApplicationContextClass(HTTPStreamerApplicationContextDirectStreamer.class.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(STREAMER, item);
		HTTPStreamerItem httpDef = vhost.getHTTPStreamerList().getHTTPStreamerDef(STREAMER);
		IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter)Class.forName(httpDef.getBaseClass()).newInstance();
		adapter.setID(STREAMER);
		adapter.setHTTPStreamerItem(httpDef);
		adapter.setVHost(vhost);
		adapter.setProperties(httpDef.getProperties());
		vhost.putHTTPStreamerAdapter(adapter.getID(), adapter);
		adapter.init();
		// Once init has run, the factory must hand out the direct session type.
		assertTrue(((IHTTPSessionFactory)adapter).createHTTPSessionInstance() instanceof HTTPStreamerSessionDirect);

		new File(Application.getApplicationPath(vhost, "w1direct")).mkdirs();
		IApplicationInstance appInstance = vhost.getApplication("w1direct").getAppInstance("_definst_");
		assertTrue(appInstance.getHTTPStreamerApplicationContext(STREAMER, true) instanceof HTTPStreamerApplicationContextDirectStreamer);

		// the session info is read under a (hidden) attribute name: once by service, once more by onRequest
		final RtmpSessionInfo info = new RtmpSessionInfo(false, "");
		// Counts every getAttribute call, whatever key is asked for. The final check expects
		// exactly two reads, so one more lookup on the path through service changes the count.
		final AtomicInteger infoReads = new AtomicInteger();
		IoSession session = (IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IoSession.class}, (proxy, method, args) -> {
			if (method.getName().equals("getAttribute"))
			{
				infoReads.incrementAndGet();
				return info;
			}
			Class<?> r = method.getReturnType();
			// A handler that returns null for a method with a primitive return type makes the
			// proxy throw NullPointerException. So boolean, int and long calls get false, 0 and
			// 0L, and object results stay null.
			return r == boolean.class ? (Object)false : r == int.class ? (Object)0 : r == long.class ? (Object)0L : null;
		});

		String path = "w1direct/_definst_/sample.mp4/media.webm";
		// Path and header are plain ASCII, so getBytes gives one byte a character and
		// header.length is the header size in bytes.
		byte[] header = ("GET /" + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes();
		RtmpRequestMessage req = new RtmpRequestMessage();
		ByteBuffer body = ByteBuffer.allocate(header.length);
		body.put(header);
		// flip sets the limit to the bytes written and the position back to 0. Without it the
		// buffer would show nothing left to read.
		body.flip();
		req.setBody(body);
		// The body is header only: its length equals the buffer size and no content follows it.
		req.setHeaderLength(header.length);
		req.setContentLength(0);
		req.setPath(path);
		req.setVHost(vhost);
		req.setType(2);
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		adapter.service(session, req, resp);

		// valid request (no 501), handed on to onRequest; the URL header is decoded with a hidden charset name,
		// so onRequest finds no path to parse and prints nothing more
		assertEquals(2, infoReads.get());
		assertEquals(200, resp.getResponseCode());
	}
}
