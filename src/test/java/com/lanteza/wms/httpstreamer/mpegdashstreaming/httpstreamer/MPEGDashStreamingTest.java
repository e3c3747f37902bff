/*
 * Exercises the MPEG-DASH streamer through a virtual host that setUp builds once. setUp registers
 * the streamer and packetizer definitions, creates and initializes the adapter, and opens one
 * application instance that all tests share through static fields. Live tests push synthetic AAC
 * packets into packetizers with feedAudio and read back the repeater items, which an edge stream
 * then replays from their serialized form. HTTP tests call the adapter's service method with proxy
 * IoSessions, both for GET requests and for idle passes whose session timings decide whether a
 * connection is closed. The remaining tests build a VOD index by hand and check its manifest and
 * bitrate lookups, and check the MP4 header sizes against the bytes written.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItemH264;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater.MPEGDashStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater.MPEGDashStreamerLiveRepeaterReceiver;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashWriterHandler;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * Part 006 joined to a virtual host: the adapter made from the HTTP streamer list the way
 * VHostUtils.loadHTTPStreamerAdapter makes it, its application context made by ApplicationInstance, the live
 * packetizer made by MediaStreamMap.getLiveStreamPacketizer. No HTTP origin is configured, so the origin licence
 * check is not entered.
 */
public class MPEGDashStreamingTest
{
	/**
	 * The vhost name and the definition keys; the streamer key also names the application context
	 * requested in audioIndex.
	 */
	static final String VHOST = "_w2dash_";
	static final String STREAMER = "mpegdashstreaming";
	static final String PACKETIZER = "mpegdashstreamingpacketizer";

	static IVHost vhost;
	static IHTTPStreamerAdapter adapter;
	static IApplicationInstance appInstance;

	/**
	 * The vhost is created, its pools sized and then initialized on a temporary home; the client
	 * id generator is initialized before any session is made.
	 */
	@BeforeClass
	public static void setUp() throws Exception
	{
		File home = Files.createTempDirectory("w2dash").toFile();
		VHost newHost = (VHost)VHostSingleton.getInstance(VHOST, true);
		newHost.setCoreTransportPoolSize(2);
		newHost.setCoreHandlerPoolSize(2);
		newHost.setFileIOPoolSize(2);
		VHostSingleton.init(VHOST, home.getPath());
		vhost = newHost;
		// what Server.startServer does before any id is handed out
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());

		// the definitions HTTPStreamerConfigUtils/LiveStreamPacketizerUtils put in the vhost lists
		HTTPStreamerItem item = new HTTPStreamerItem(STREAMER, HTTPStreamerAdapterMPEGDashStreamer.class.getName());
		// The context class that audioIndex later gets through getHTTPStreamerApplicationContext.
		item.setApplicationContextClass(HTTPStreamerApplicationContextMPEGDashStreamer.class.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(STREAMER, item);
		vhost.getHTTPStreamerList().getOrder().add(STREAMER);
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(PACKETIZER,
				new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerMPEGDash.class.getName()));

		// VHostUtils.loadHTTPStreamerAdapter once the (hidden) mount element names are read
		HTTPStreamerItem httpDef = vhost.getHTTPStreamerList().getHTTPStreamerDef(STREAMER);
		// The adapter class comes from the definition by reflection, and the adapter is registered
		// with the vhost before init runs.
		adapter = (IHTTPStreamerAdapter)Class.forName(httpDef.getBaseClass()).newInstance();
		adapter.setID(STREAMER);
		adapter.setHTTPStreamerItem(httpDef);
		adapter.setVHost(vhost);
		adapter.setProperties(httpDef.getProperties());
		vhost.putHTTPStreamerAdapter(adapter.getID(), adapter);
		adapter.init();

		// The directory is created first, so the w2dash application exists when getApplication
		// looks it up.
		new File(Application.getApplicationPath(vhost, "w2dash")).mkdirs();
		appInstance = vhost.getApplication("w2dash").getAppInstance("_definst_");
	}

	/**
	 * Types 8, 9 and 18 are audio, video and data; relative and absolute timecodes get the same
	 * value.
	 */
	static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.setAbsTimecode(timecode);
		packet.setTimecode(timecode);
		packet.setDataBuffer(data);
		return packet;
	}

	/** 12 s of AAC (44.1 kHz, 1024 samples a frame) the way LiveStreamPacketizerRunner hands it on */
	static List<MPEGDashRepeaterHolder> feedAudio(ILiveStreamPacketizer packetizer, IMediaStream stream) throws Exception
	{
		// The AAC sequence header (0xAF, 0) comes before 520 raw 60-byte frames (0xAF, 1).
		packetizer.startStream(stream);
		packetizer.handlePacket(stream, packet(8, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10}));
		byte[] aac = new byte[60];
		aac[0] = (byte)0xAF;
		aac[1] = 1;
		// Frame i is at i × 1024 × 1000 / 44100 ms, truncated in long arithmetic: frame 430 is at
		// 9984 ms, frame 431 at 10007 ms and frame 519 at 12051 ms.
		for (int i = 0; i < 520; i++)
			packetizer.handlePacket(stream, packet(8, i * 1024L * 1000L / 44100L, aac));
		// the packet sorter holds packets 600 ms (wall clock) before handing them on
		Thread.sleep(700);
		// One more frame, at 12074 ms, arrives after the 700 ms wait, which is longer than the
		// sorter's 600 ms hold.
		packetizer.handlePacket(stream, packet(8, 520 * 1024L * 1000L / 44100L, aac));
		LiveStreamPacketizerMPEGDash dash = (LiveStreamPacketizerMPEGDash)packetizer;
		List<MPEGDashRepeaterHolder> items = new ArrayList<MPEGDashRepeaterHolder>();
		// Polls for up to 200 × 50 ms = 10 s, refilling the list each time, until the last item
		// reaches 10000 ms; if that never happens, the list is returned as it stands.
		for (int i = 0; i < 200; i++)
		{
			items.clear();
			dash.getRepeaterItemsMPEGDash(items, -1);
			// The size check guards the empty list before its last item is read.
			if (items.size() > 0 && items.get(items.size() - 1).getTimecode() >= 10000)
				break;
			Thread.sleep(50);
		}
		return items;
	}

	/**
	 * Counts the items of one repeater type.
	 */
	static int count(List<MPEGDashRepeaterHolder> items, int type)
	{
		int n = 0;
		for (MPEGDashRepeaterHolder item : items)
			if (item.getRepeaterType() == type)
				n++;
		return n;
	}

	@Test
	public void livePacketsAreCutIntoTenSecondChunkUpToTheFragmentAtoms() throws Exception
	{
		ILiveStreamPacketizer packetizer = appInstance.getStreams().getLiveStreamPacketizer("w2live", PACKETIZER, true);
		assertTrue(packetizer instanceof LiveStreamPacketizerMPEGDash);
		// Asking again with create false must return the same instance.
		assertTrue(packetizer == appInstance.getStreams().getLiveStreamPacketizer("w2live", PACKETIZER, false));

		IMediaStream stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName("w2live");
		// the codec the publishing client announced
		stream.setPublishAudioCodecId(10);

		// The first item must be the start of chunk 1 at 0 ms, carrying codec id 10 (AAC) as
		// announced for the stream; exactly one audio codec info item appears in the list.
		List<MPEGDashRepeaterHolder> items = feedAudio(packetizer, stream);
		MPEGDashRepeaterHolder start = items.get(0);
		assertEquals(MPEGDashRepeaterHolder.REPEATER_START, start.getRepeaterType());
		assertEquals(1, start.getChunkId());
		assertEquals(0, start.getTimecode());
		assertEquals(10, start.getAudioCodec());
		assertEquals(1, count(items, MPEGDashRepeaterHolder.REPEATER_SETCODECINFOAUDIO));
		// chunk 1 ends with the first frame that reaches the 10 s target: frames 0 .. 431 (0 .. 10007 ms)
		assertEquals(432, count(items, MPEGDashRepeaterHolder.REPEATER_TS));
		// The last item is frame 431 at 10007 ms, the first frame at or past the 10 s target, so
		// the 432 TS items are frames 0 through 431.
		assertEquals(10007, items.get(items.size() - 1).getTimecode());
		// the fragment is then written with MP4 box types that are hidden strings: no chunk is stored
		assertEquals(0, ((LiveStreamPacketizerMPEGDash)packetizer).getChunkCount());
		assertFalse(((LiveStreamPacketizerMPEGDash)packetizer).isPlaylistReady());
	}

	@Test
	public void dataEventsPassAgainAfterTimecodesRestart() throws Exception
	{
		IMediaStream stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName("w2restart");
		// the packet handler MPEGDashWriterHandler feeds: note the data events it hands on
		List<Long> data = new ArrayList<>();
		LiveStreamPacketizerPacketHandler handler = new LiveStreamPacketizerPacketHandler()
		{
			public void handleHolder(IMediaStream s, LiveStreamPacketizerPacketHolder holder)
			{
				if (holder.getType() == 18)
					data.add(holder.getTimecode());
			}
		};
		// A chunk writer is attached before startStream and before any packet.
		handler.setChunkWriter(new MPEGDashWriterHandler());
		// Minimal AVC video tags: 0x17 key frame or 0x27 inter frame, packet type 1, zero
		// composition time and a single payload byte.
		byte[] key = {0x17, 1, 0, 0, 0, 1};
		byte[] inter = {0x27, 1, 0, 0, 0, 1};
		byte[] event = {2, 0, 1, 'x'};
		handler.startStream(stream);
		handler.handlePacket(stream, packet(9, 0, key));
		handler.handlePacket(stream, packet(18, 5000, event));
		handler.handlePacket(stream, packet(9, 6000, inter));
		// the source restarts its timecodes: eleven late frames reset the stream
		for (int i = 0; i < 11; i++)
			handler.handlePacket(stream, packet(9, 100 + i, inter));
		handler.handlePacket(stream, packet(9, 200, key));
		handler.handlePacket(stream, packet(18, 300, event));
		// Both events reach handleHolder in arrival order, the one at 300 ms although it is
		// earlier than 5000 ms.
		assertEquals(Arrays.asList(5000L, 300L), data);
	}

	@Test
	public void repeaterEdgeReceiverReplaysTheOriginItems() throws Exception
	{
		// The origin packetizer is created and fed as in the live test, so its items are a start
		// item, codec info and TS items up to about 10 s.
		ILiveStreamPacketizer origin = appInstance.getStreams().getLiveStreamPacketizer("w2origin", PACKETIZER, true);
		IMediaStream originStream = new MediaStreamLive();
		originStream.init(appInstance.getStreams(), 0, new WMSProperties());
		originStream.setName("w2origin");
		originStream.setPublishAudioCodecId(10);
		List<MPEGDashRepeaterHolder> originItems = feedAudio(origin, originStream);

		// the edge packetizer definition with the repeater player and receiver classes LiveStreamPacketizerUtils stores
		LiveStreamPacketizerItem edgeItem = new LiveStreamPacketizerItem("mpegdashstreamingrepeater", LiveStreamPacketizerMPEGDash.class.getName());
		edgeItem.setLiveRepeaterPlayerClass(MPEGDashStreamerLiveRepeaterPlayer.class.getName());
		edgeItem.setLiveRepeaterReceiverClass(MPEGDashStreamerLiveRepeaterReceiver.class.getName());
		// The edge definition names both repeater classes and is stored under its own name, which
		// initLiveStreamRepeating then uses for both of its arguments.
		edgeItem.setRepeater(true);
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(edgeItem.getName(), edgeItem);

		MediaStreamLive edge = new MediaStreamLive();
		edge.init(appInstance.getStreams(), 7, new WMSProperties());
		edge.setName("w2edge");
		edge.initLiveStreamRepeating(edgeItem.getName(), edgeItem.getName());

		// each origin item travels as one video message: serialized header, then packet data
		int sent = 0;
		for (MPEGDashRepeaterHolder item : originItems)
		{
			// serialize yields a header slice and, for items with packet data, a data slice; the
			// two are joined into one message.
			MPEGDashRepeaterHolderSerialized s = item.serialize();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(s.getHeader(), s.getHoffset(), s.getHlen());
			if (s.getData() != null)
				out.write(s.getData(), s.getDoffset(), s.getDlen());
			byte[] message = out.toByteArray();
			edge.setVideoSize(message.length);
			// Each message carries the origin item's timecode.
			edge.setVideoTC(item.getTimecode());
			edge.addVideoData(message, 0, message.length);
			// Only the first 60 items are sent, so the checks compare against
			// originItems.subList(0, 60) and item 59.
			if (++sent == 60)
				break;
		}

		// create false: the edge packetizer must already exist from repeating.
		ILiveStreamPacketizer packetizer = appInstance.getStreams().getLiveStreamPacketizer("w2edge", edgeItem.getName(), false);
		assertTrue(packetizer instanceof LiveStreamPacketizerMPEGDash);
		List<MPEGDashRepeaterHolder> edgeItems = new ArrayList<MPEGDashRepeaterHolder>();
		((LiveStreamPacketizerMPEGDash)packetizer).getRepeaterItemsMPEGDash(edgeItems, -1);
		assertEquals(MPEGDashRepeaterHolder.REPEATER_START, edgeItems.get(0).getRepeaterType());
		assertEquals(10, edgeItems.get(0).getAudioCodec());
		// Every TS item among the 60 sent must reappear on the edge.
		assertEquals(count(originItems.subList(0, 60), MPEGDashRepeaterHolder.REPEATER_TS), count(edgeItems, MPEGDashRepeaterHolder.REPEATER_TS));
		MPEGDashRepeaterHolder last = edgeItems.get(edgeItems.size() - 1);
		assertEquals(originItems.get(59).getTimecode(), last.getTimecode());
		// The last edge item must match origin item 59 in both timecode and packet bytes.
		assertTrue(Arrays.equals(originItems.get(59).getHolder().getPacket().getData(), last.getHolder().getPacket().getData()));
	}

	/** the IoSession ServerHandler hands on: its session info under the (hidden) attribute name */
	/** the repeater player's first play call for a client sends the stream start message and reports its bytes */
	@Test
	public void repeaterPlayerReportsBytesSent() throws Exception
	{
		// The packetizer is created before the stream is set up and pointed at it by name.
		appInstance.getStreams().getLiveStreamPacketizer("w2play", PACKETIZER, true);
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 8, new WMSProperties());
		stream.setName("w2play");
		stream.setLiveStreamPacketizer(PACKETIZER);
		// A client from StreamTestHost is attached to the stream before the player is initialized
		// on it.
		stream.setClient(StreamTestHost.client(appInstance, 3201));
		MPEGDashStreamerLiveRepeaterPlayer player = new MPEGDashStreamerLiveRepeaterPlayer();
		player.init(stream, appInstance.getStreams());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// play must write at least one byte into out and return exactly the number of bytes
		// written.
		int sent = player.play(out, new AMFObj(4), new AMFObj(5), new AMFObj(6), new long[8]);
		assertTrue("sent " + out.size(), out.size() > 0);
		assertEquals(out.size(), sent);
	}

	/**
	 * Default session: last I/O now, nothing scheduled for writing, and close calls counted into
	 * an array that is then dropped.
	 */
	static IoSession ioSession(final RtmpSessionInfo info)
	{
		return ioSession(info, System.currentTimeMillis(), 0, new int[1]);
	}

	/**
	 * The int[] lets the lambda count close calls, since captured variables must be effectively
	 * final.
	 */
	static IoSession ioSession(final RtmpSessionInfo info, final long lastIoTime, final long scheduledWriteBytes, final int[] closed)
	{
		return (IoSession)Proxy.newProxyInstance(MPEGDashStreamingTest.class.getClassLoader(), new Class[] {IoSession.class}, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getAttribute": return info;
				case "getLastIoTime": return lastIoTime;
				// Cast to int because the proxy must return the boxed form of the method's int
				// return type; returning a Long would throw ClassCastException.
				case "getScheduledWriteBytes": return (int)scheduledWriteBytes;
				case "close": closed[0]++; return null;
				case "hashCode": return 1;
				case "equals": return proxy == args[0];
				default: break;
			}
			// Zero for primitive return types, since returning null for a primitive return type
			// throws NullPointerException.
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

	/**
	 * Builds a raw GET request the way service receives it: header bytes in a flipped MINA buffer,
	 * header length set, no body.
	 */
	static RtmpRequestMessage request(String path)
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
		req.setType(2);
		return req;
	}

	static RtmpResponseMessage serve(String path)
	{
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		// An ordinary request of type 2, sent through the adapter with a fresh default session.
		adapter.service(ioSession(new RtmpSessionInfo(false, "")), request(path), resp);
		return resp;
	}

	/** an idle pass of the HTTP request adapter (request type 3) over a connection */
	static int idle(RtmpSessionInfo info, long lastIoTime, long scheduledWriteBytes, RtmpResponseMessage resp)
	{
		// A fresh counter for each pass, so the return value counts only this pass's close calls.
		int[] closed = new int[1];
		RtmpRequestMessage idle = new RtmpRequestMessage();
		// Type 3 marks the idle pass; the request has no body or path.
		idle.setType(3);
		adapter.service(ioSession(info, lastIoTime, scheduledWriteBytes, closed), idle, resp);
		return closed[0];
	}

	@Test
	public void idlePassesCloseQuietConnectionsAndRetryPendingRequests()
	{
		// All ages are measured from this one reading of the clock.
		long now = System.currentTimeMillis();
		RtmpSessionInfo info = new RtmpSessionInfo(false, "");
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		// nothing to write: kept within the keep-alive time (5 s), closed after it
		assertEquals(0, idle(info, now - 1000, 0, resp));
		// 6 s without I/O exceeds the 5 s keep-alive and nothing is waiting, so the connection is
		// closed once.
		assertEquals(1, idle(info, now - 6000, 0, resp));
		// bytes waiting: the first pass only notes them
		assertEquals(0, idle(info, now - 6000, 100, resp));
		// With 100 bytes scheduled, the same old connection stays open and the session info
		// records the 100 bytes.
		assertEquals(100, info.getLastBytesToWriteBytes());
		// a pending request is served again (and answered 404 behind the hidden header charset)
		info.setPendingRequest(request("w2/_definst_/sample/manifest"));
		// The idle pass takes up the pending request: the flag is cleared and the answer lands in
		// resp.
		assertEquals(0, idle(info, now, 0, resp));
		assertFalse(info.isPendingRequest());
		assertEquals(404, resp.getResponseCode());
	}

	@Test
	public void manifestAndSegmentRequestsThroughServiceAreAnswered404()
	{
		// the request header is decoded with a hidden charset name: no URL reaches the adapter, it answers 404
		assertEquals(404, serve("w2dash/_definst_/mp3:sample.mp3/manifest.mpd").getResponseCode());
		// A segment request is answered 404 the same way.
		assertEquals(404, serve("w2dash/_definst_/mp3:sample.mp3/chunk_ctaudio_cfm4s_rid1_cs0_mpd.m4s").getResponseCode());
	}

	/** a VOD index of one 128 kbps audio rendition in three 10 s chunks, as a media reader's indexFile leaves it */
	static HTTPStreamerMPEGDashIndex audioIndex(String name)
	{
		// The session is made by the adapter's factory, then given its id, vhost, adapter and app
		// instance.
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext(STREAMER, true);
		HTTPStreamerSessionMPEGDash session = (HTTPStreamerSessionMPEGDash)((IHTTPSessionFactory)adapter).createHTTPSessionInstance();
		session.setSessionId(name);
		session.setVHost(vhost);
		session.setHTTPStreamerAdapter(adapter);
		session.setAppInstance(appInstance);
		// The anonymous subclass is declared with var so that its extra item() method can be
		// called; item() returns the first entry of the inherited order list.
		var index = new HTTPStreamerMPEGDashIndex() {
			HTTPStreamerMPEGDashIndexItem item() { return order.get(0); }
		};
		// item() reads order.get(0) after init, so init must leave at least one rendition there or
		// the call throws IndexOutOfBoundsException.
		index.init(appContext, session, "w2dash", "mp4", name, 0, -1, 0, null, null);
		HTTPStreamerMPEGDashIndexItem item = index.item();
		// Total and audio bitrate are both 128000, the value the lookup and manifest tests search
		// for.
		item.setBitrate(128000);
		item.setBitrateAudio(128000);
		// Three chunks numbered 1 to 3, covering 0 to 10000, 10000 to 20000 and 20000 to 30000 ms.
		for (int i = 1; i <= 3; i++)
		{
			HTTPStreamerMPEGDashIndexItemH264 chunk = new HTTPStreamerMPEGDashIndexItemH264();
			chunk.setIndex(i);
			chunk.setStartTimecode((i - 1) * 10000L);
			chunk.setStopTimecode(i * 10000L);
			item.addIndexItem(chunk);
		}
		// indexFile must report success before the index is handed out.
		assertTrue(index.indexFile(session, name));
		return index;
	}

	@Test
	public void vodAudioOnlyManifestDescribesTheRepresentation()
	{
		// a manifest of type 2 for the audio alone carries the representation with its bitrate
		String mpd = audioIndex("w2vodmpd").getManifest(2, 4).getManifest();
		// The manifest text is the assertion message, so a failure shows it.
		assertTrue(mpd, mpd.contains("128000"));
	}

	@Test
	public void vodBitrateLookupsNameTheStream()
	{
		HTTPStreamerMPEGDashIndex index = audioIndex("w2vodrate");
		String name = index.getStreamNames().get(0);
		// Both the total and the audio bitrate string map to the rendition's stream name.
		assertEquals(name, index.bitrateStrToStreamName("128000"));
		assertEquals(name, index.bitrateAudioStrToStreamName("128000"));
		// A bitrate that no rendition has yields null.
		assertEquals(null, index.bitrateStrToStreamName("64000"));
	}

	@Test
	public void initSegmentHeaderSizesFollowEachAtomsOwnVersion()
	{
		// 64-bit track and media headers under a 32-bit movie header
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		// Version 1 selects the 64-bit time fields in both tkhd and mdhd; the writer context keeps
		// its defaults.
		media.tkhdVersion = 1;
		media.mdhdVersion = 1;
		// 256 bytes is more than a version-1 tkhd (104 bytes) or mdhd (44 bytes) needs.
		byte[] frame = new byte[256];
		// Each write at offset 0 returns the bytes it wrote, which must equal the size that the
		// matching size method computes.
		assertEquals(MP4FragmentWriter.getTKHDSize(media), MP4FragmentWriter.writeAtomTKHD(frame, 0, new MP4FragmentWriterContext(), media));
		assertEquals(MP4FragmentWriter.getMDHDSize(media), MP4FragmentWriter.writeAtomMDHD(frame, 0, new MP4FragmentWriterContext(), media));
	}
}
