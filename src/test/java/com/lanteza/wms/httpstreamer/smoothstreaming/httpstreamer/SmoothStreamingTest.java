package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater.SmoothStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater.SmoothStreamerLiveRepeaterReceiver;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * Part 008 joined to a virtual host: the adapter made from the HTTP streamer list the way
 * VHostUtils.loadHTTPStreamerAdapter makes it, its application context made by ApplicationInstance, the live
 * packetizer by MediaStreamMap.getLiveStreamPacketizer. No HTTP origin is set, so the origin licence check is
 * not entered.
 */
public class SmoothStreamingTest
{
	static final String VHOST = "_w3smooth_";
	static final String STREAMER = "smoothstreaming";
	static final String PACKETIZER = "smoothstreamingpacketizer";

	static VHost vhost;
	static IHTTPStreamerAdapter adapter;
	static IApplicationInstance appInstance;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// A fresh temporary directory is the vhost home, so the application folder made below
		// starts empty on every run.
		File home = Files.createTempDirectory("w3smooth").toFile();
		vhost = (VHost)VHostSingleton.getInstance(VHOST, true);
		vhost.setCoreTransportPoolSize(2);
		vhost.setCoreHandlerPoolSize(2);
		VHostSingleton.init(VHOST, home.getPath());
		// The client id generator is initialised with empty properties before any stream or
		// session is created in these tests.
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());

		// the definitions HTTPStreamerConfigUtils/LiveStreamPacketizerUtils put in the vhost lists
		HTTPStreamerItem item = new HTTPStreamerItem(STREAMER, HTTPStreamerAdapterSmoothStreamer.class.getName());
		item.setApplicationContextClass(HTTPStreamerApplicationContextSmoothStreamer.class.getName());
		// The definition map is what getHTTPStreamerDef reads back below. The streamer is also
		// appended to the order list, as the list loaders do.
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(STREAMER, item);
		vhost.getHTTPStreamerList().getOrder().add(STREAMER);
		LiveStreamPacketizerItem lspItem = new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerSmoothStreaming.class.getName());
		lspItem.setLiveRepeaterPlayerClass(SmoothStreamerLiveRepeaterPlayer.class.getName());
		lspItem.setLiveRepeaterReceiverClass(SmoothStreamerLiveRepeaterReceiver.class.getName());
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(PACKETIZER, lspItem);
		// repeaterPlayerMadeFromPacketizerDefinition creates its stream through this "live" entry
		// and expects a MediaStreamLivePlay player.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay"));

		// VHostUtils.loadHTTPStreamerAdapter once the (hidden) mount element names are read
		HTTPStreamerItem httpDef = vhost.getHTTPStreamerList().getHTTPStreamerDef(STREAMER);
		// The adapter is loaded by the class name stored in the definition, so the test needs that
		// name to be loadable and to have a public no-argument constructor.
		adapter = (IHTTPStreamerAdapter)Class.forName(httpDef.getBaseClass()).newInstance();
		adapter.setID(STREAMER);
		adapter.setHTTPStreamerItem(httpDef);
		adapter.setVHost(vhost);
		adapter.setProperties(httpDef.getProperties());
		// The adapter is registered before init. adapterAndApplicationContextMadeFromStreamerList
		// checks that the vhost returns this same instance.
		vhost.putHTTPStreamerAdapter(adapter.getID(), adapter);
		adapter.init();

		// The application folder is made under the vhost home before getApplication asks for the
		// application.
		new File(Application.getApplicationPath(vhost, "w3smooth")).mkdirs();
		appInstance = vhost.getApplication("w3smooth").getAppInstance("_definst_");
	}

	/** the IoSession ServerHandler hands on: its session info under the (hidden) attribute name */
	static IoSession ioSession(final RtmpSessionInfo info)
	{
		// getAttribute returns the given session info whatever key is asked. hashCode is fixed and
		// equals is identity, so the proxy can be used as a map key. Every other method returns
		// false, 0, 0L or null by its return type. Only boolean, int and long primitives are
		// covered; a null for any other primitive return type makes the proxy call throw.
		return (IoSession)Proxy.newProxyInstance(SmoothStreamingTest.class.getClassLoader(), new Class[] { IoSession.class }, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getAttribute": return info;
				case "hashCode": return 1;
				case "equals": return proxy == args[0];
				default: break;
			}
			Class<?> r = method.getReturnType();
			if (r == boolean.class)
				return false;
			if (r == int.class)
				return 0;
			if (r == long.class)
				return 0L;
			return null;
		});
	}

	static RtmpResponseMessage serve(String path)
	{
		// The header ends in a blank line and has no body, so the header length covers the whole
		// buffer and the content length is 0.
		byte[] header = ("GET /" + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes();
		RtmpRequestMessage req = new RtmpRequestMessage();
		ByteBuffer body = ByteBuffer.allocate(header.length);
		body.put(header);
		// flip sets the limit to the written bytes and the position back to 0, so the reader
		// starts at the request line.
		body.flip();
		req.setBody(body);
		req.setHeaderLength(header.length);
		req.setContentLength(0);
		req.setPath(path);
		req.setVHost(vhost);
		req.setType(2);
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		adapter.service(ioSession(new RtmpSessionInfo(false, "")), req, resp);
		return resp;
	}

	/**
	 * The adapter made from the streamer list is kept by the vhost, and the application instance
	 * makes the adapter's application context from the streamer definition.
	 */
	@Test
	public void adapterAndApplicationContextMadeFromStreamerList() throws Exception
	{
		assertTrue(adapter instanceof HTTPStreamerAdapterSmoothStreamer);
		assertSame(adapter, vhost.getHTTPStreamerAdapter(STREAMER));
		assertTrue(appInstance.getHTTPStreamerApplicationContext(STREAMER, true) instanceof HTTPStreamerApplicationContextSmoothStreamer);
	}

	/**
	 * Manifest and fragment requests through service: the request header is read with hidden names, so no
	 * URL reaches the manifest handler and the request is not answered with content.
	 */
	@Test
	public void manifestAndFragmentRequestsThroughService()
	{
		// The manifest path takes the form application/instance/stream/Manifest. The fragment path
		// adds QualityLevels(bitrate)/Fragments(track=time). Both are expected to answer 404.
		RtmpResponseMessage manifest = serve("w3smooth/_definst_/mp4:sample.mp4/Manifest");
		RtmpResponseMessage fragment = serve("w3smooth/_definst_/mp4:sample.mp4/QualityLevels(128000)/Fragments(audio=0)");
		assertEquals(404, manifest.getResponseCode());
		assertEquals(404, fragment.getResponseCode());
	}

	/**
	 * The live packetizer is made from the packetizer list by MediaStreamMap, but its packet handler's time
	 * scale is a hidden number string, so construction stops and no packetizer is kept.
	 */
	@Test
	public void livePacketizerCreationStopsAtHiddenTimeScale()
	{
		// Both the creating and the non-creating lookup return null, so a failed construction
		// leaves nothing in the stream map.
		assertNull(appInstance.getStreams().getLiveStreamPacketizer("cam", PACKETIZER, true));
		assertNull(appInstance.getStreams().getLiveStreamPacketizer("cam", PACKETIZER, false));
	}

	/**
	 * A play stream set to repeat through the Smooth packetizer takes the repeater player whose class name the
	 * packetizer definition holds (LiveStreamPacketizerUtils stores it from the config).
	 */
	@Test
	public void repeaterPlayerMadeFromPacketizerDefinition()
	{
		IMediaStream stream = MediaStreamFactory.createStream("live", appInstance.getStreams(), 7);
		stream.setName("edge");
		assertTrue(stream.getPlayer() instanceof MediaStreamLivePlay);
		stream.initLiveStreamRepeating(PACKETIZER, PACKETIZER);
		// The live player must be of the repeater player class set on lspItem in setUp.
		assertTrue(((MediaStreamLivePlay)stream.getPlayer()).getLivePlayer() instanceof SmoothStreamerLiveRepeaterPlayer);
		assertEquals(PACKETIZER, stream.getLiveStreamRepeater());
	}
}
