package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.io.RandomAccessReaderBase;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.impl.DvrRecordableStreamStore;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHandler;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * Part 007 joined to a virtual host: the adapter made from the HTTP streamer list the way
 * VHostUtils.loadHTTPStreamerAdapter makes it, its application context made by ApplicationInstance, the live
 * packetizer made by MediaStreamMap.getLiveStreamPacketizer. No HTTP origin is configured, so the origin licence
 * check is not entered.
 */
public class SanJoseStreamingTest
{
	static final String VHOST = "_w2sanjose_";
	static final String STREAMER = "sanjosestreaming";
	static final String PACKETIZER = "sanjosestreamingpacketizer";

	static IVHost vhost;
	static IHTTPStreamerAdapter adapter;
	static IApplicationInstance appInstance;

	/**
	 * the random access reader class the reader properties name: the project's DirectRandomAccessReader opens files
	 * with a hidden mode string, so this one reads the file the stream's file mapper names into memory
	 */
	public static class FileBytesReader extends RandomAccessReaderBase
	{
		private File file = null;
		private byte[] data = null;

		public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
		{
			super.init(appInstance, stream, basePath, mediaName, mediaExtension);
			file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		}

		public void open() throws IOException
		{
			data = Files.readAllBytes(file.toPath());
			pos = 0;
		}

		public void close()
		{
			data = null;
		}

		public boolean isOpen()
		{
			return data != null;
		}

		public int read(byte[] buffer, int offset, int length)
		{
			if (data == null || pos >= data.length)
				return -1;
			int n = (int)Math.min(length, data.length - pos);
			System.arraycopy(data, (int)pos, buffer, offset, n);
			pos += n;
			return n;
		}

		public boolean exists()
		{
			return file.exists();
		}

		public long lastModified()
		{
			return file.lastModified();
		}

		public long length()
		{
			return file.length();
		}
	}

	@BeforeClass
	public static void setUp() throws Exception
	{
		File home = Files.createTempDirectory("w2f4m").toFile();
		VHost newHost = (VHost)VHostSingleton.getInstance(VHOST, true);
		newHost.setCoreTransportPoolSize(2);
		newHost.setCoreHandlerPoolSize(2);
		newHost.setFileIOPoolSize(2);
		VHostSingleton.init(VHOST, home.getPath());
		vhost = newHost;
		// what Server.startServer does before any id is handed out
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());

		// the definitions HTTPStreamerConfigUtils/LiveStreamPacketizerUtils put in the vhost lists
		HTTPStreamerItem item = new HTTPStreamerItem(STREAMER, HTTPStreamerAdapterSanJoseStreamer.class.getName());
		item.setApplicationContextClass(HTTPStreamerApplicationContextSanJoseStreamer.class.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(STREAMER, item);
		vhost.getHTTPStreamerList().getOrder().add(STREAMER);
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(PACKETIZER,
				new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerSanJose.class.getName()));

		MediaReaderItem reader = new MediaReaderItem("mp3", "com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderMP3SanJose");
		reader.setFileExtension("mp3");
		// the random access reader class (the property name is a hidden string)
		reader.getProperties().setProperty("", FileBytesReader.class.getName());
		newHost.getMediaReaders().getMediaReaderDefs().put("", reader);

		// VHostUtils.loadHTTPStreamerAdapter once the (hidden) mount element names are read
		HTTPStreamerItem httpDef = vhost.getHTTPStreamerList().getHTTPStreamerDef(STREAMER);
		adapter = (IHTTPStreamerAdapter)Class.forName(httpDef.getBaseClass()).newInstance();
		adapter.setID(STREAMER);
		adapter.setHTTPStreamerItem(httpDef);
		adapter.setVHost(vhost);
		adapter.setProperties(httpDef.getProperties());
		vhost.putHTTPStreamerAdapter(adapter.getID(), adapter);
		adapter.init();

		new File(Application.getApplicationPath(vhost, "w2f4m")).mkdirs();
		appInstance = vhost.getApplication("w2f4m").getAppInstance("_definst_");
	}

	static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.setAbsTimecode(timecode);
		packet.setTimecode(timecode);
		packet.setDataBuffer(data);
		return packet;
	}

	static byte[] bytes(LiveStreamPacketizerSanJoseChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	static String hex(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	@Test
	public void vodManifestAndFragmentsOfMp3File() throws Exception
	{
		// 1000 MPEG-1 layer III frames, 128 kbps, 44.1 kHz, mono: 417 bytes and 1152 samples each (26.122 s);
		// the index item names the file from extension and name joined by a hidden separator
		File content = new File(appInstance.getStreamStoragePath());
		content.mkdirs();
		byte[] frame = new byte[417];
		frame[0] = (byte)0xFF;
		frame[1] = (byte)0xFB;
		frame[2] = (byte)0x90;
		frame[3] = (byte)0xC0;
		try (FileOutputStream out = new FileOutputStream(new File(content, "mp3sample.mp3")))
		{
			for (int i = 0; i < 1000; i++)
				out.write(frame);
		}

		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext(STREAMER, true);
		assertTrue(appContext instanceof HTTPStreamerApplicationContextSanJoseStreamer);

		// the session as HTTPStreamerAdapterBase.getOrCreateSession makes it through the adapter's session factory
		HTTPStreamerSessionSanJose session = (HTTPStreamerSessionSanJose)((IHTTPSessionFactory)adapter).createHTTPSessionInstance();
		session.setSessionId("w2vod");
		session.setVHost(vhost);
		session.setHTTPStreamerAdapter(adapter);
		session.setAppInstance(appInstance);

		IHTTPStreamerSanJoseIndex index = session.getIndex(appContext, session, "sample.mp3", "mp3", "sample", 0, 0, 0, null, null);
		assertNotNull(index);
		assertEquals(Arrays.asList("mp3sample"), index.getStreamNames());
		// manifest element names are hidden strings: the values remain (stream name, duration in s)
		List<String> lines = Arrays.asList(index.getPlaylistStr().split("\n"));
		assertEquals("sample", lines.get(0));
		assertEquals("26.122", lines.get(1));

		// bootstrap: 130 bytes, media time 26122 ms at timescale 1000, fragments 1..3 of 10 s, 10 s and 6.122 s
		int bitrate = index.getBitrates().get(0).intValue();
		String abst = hex(index.getABSTData("" + bitrate));
		assertEquals(130 * 2, abst.length());
		assertTrue(abst.contains("000003e8" + "000000000000660a"));
		assertTrue(abst.endsWith("00000001" + "0000000000000000" + "00002710"
				+ "00000002" + "0000000000002710" + "00002710"
				+ "00000003" + "0000000000004e20" + "000017ea"));

		// fragment 1: the 383 frames starting before 10 s, each an FLV audio tag (11 byte header, 418 bytes, 4 byte
		// size), behind an mdat header that covers the whole fragment
		LiveStreamPacketizerSanJoseChunk chunk = index.getChunk(bitrate, 1);
		assertNotNull(chunk);
		assertEquals(0, chunk.getStartTimecode());
		assertEquals(10000, chunk.getDuration());
		assertEquals(1 + 383 * 3, chunk.getBlockCount());
		byte[] data = bytes(chunk);
		assertEquals(8 + 383 * (11 + 418 + 4), data.length);
		assertEquals(hex(data).substring(0, 16), String.format("%08x", data.length) + "6d646174");
		assertEquals("08" + "0001a2" + "000000" + "00" + "000000", hex(data).substring(16, 38));
		assertEquals(String.format("%08x", 418 + 11), hex(data).substring(2 * (8 + 11 + 418), 2 * (8 + 11 + 418 + 4)));

		LiveStreamPacketizerSanJoseChunk last = index.getChunk(bitrate, 3);
		assertEquals(20000, last.getStartTimecode());
		assertEquals(6122, last.getDuration());
		assertEquals(1 + 234 * 3, last.getBlockCount());
		assertNull(index.getChunk(bitrate, 4));
	}

	@Test
	public void livePacketsReachTheChunkStartUpToTheFragmentBoxType() throws Exception
	{
		ILiveStreamPacketizer packetizer = appInstance.getStreams().getLiveStreamPacketizer("w2live", PACKETIZER, true);
		assertTrue(packetizer instanceof LiveStreamPacketizerSanJose);
		assertTrue(packetizer == appInstance.getStreams().getLiveStreamPacketizer("w2live", PACKETIZER, false));

		IMediaStream stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName("w2live");
		// the codec the publishing client announced
		stream.setPublishAudioCodecId(10);

		// 12 s of AAC (44.1 kHz, 1024 samples a frame) the way LiveStreamPacketizerRunner hands it on
		packetizer.startStream(stream);
		packetizer.handlePacket(stream, packet(8, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10}));
		byte[] aac = new byte[60];
		aac[0] = (byte)0xAF;
		aac[1] = 1;
		for (int i = 0; i < 520; i++)
			packetizer.handlePacket(stream, packet(8, i * 1024L * 1000L / 44100L, aac));
		// the packet sorter holds packets 600 ms (wall clock) before handing them on
		Thread.sleep(700);
		packetizer.handlePacket(stream, packet(8, 520 * 1024L * 1000L / 44100L, aac));

		LiveStreamPacketizerSanJose sanJose = (LiveStreamPacketizerSanJose)packetizer;
		List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		for (int i = 0; i < 400 && items.isEmpty(); i++)
		{
			Thread.sleep(25);
			sanJose.getRepeaterItemsSanJose(items, -1);
		}
		// the first chunk starts at 0; SanJosePacketHandler.beginChunk hands (sequence 1, video codec, audio codec)
		// into the writer's three track slots: no video (-1), AAC (10)
		SanJoseRepeaterHolder start = items.get(0);
		assertEquals(SanJoseRepeaterHolder.REPEATER_START, start.getRepeaterType());
		assertEquals(1, start.getChunkId());
		assertEquals(0, start.getTimecode());
		assertEquals(1, start.getVideoTrack());
		assertEquals(-1, start.getAudioTrack());
		assertEquals(10, start.getDataTrack());
		// its first block is headed by a box type that is a hidden string: no chunk is completed
		assertFalse(sanJose.isPlaylistReady());
		assertEquals("", sanJose.getPlaylistStr());
	}

	@Test
	public void dataEventsPassAgainAfterTimecodesRestart() throws Exception
	{
		IMediaStream stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName("w2restart");
		// the packet handler LiveStreamPacketizerSanJose feeds: note the data events it hands on
		List<Long> data = new ArrayList<>();
		SanJosePacketHandler handler = new SanJosePacketHandler()
		{
			public void handleHolder(IMediaStream s, SanJosePacketHolder holder)
			{
				if (holder.getType() == 18)
					data.add(holder.getTimecode());
			}
		};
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
		// the publisher starts again from 0
		handler.startStream(stream);
		handler.handlePacket(stream, packet(18, 100, event));
		assertEquals(Arrays.asList(5000L, 300L, 100L), data);
	}

	@Test
	public void dvrManifestOfStoredEntries() throws Exception
	{
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext(STREAMER, true);
		assertTrue(appContext instanceof HTTPStreamerApplicationContextSanJoseStreamer);

		// the DVR player adapter HTTPStreamerAdapterSanJoseStreamer.init made, a stored (not live) stream of 30 s
		Field field = HTTPStreamerAdapterBase.class.getDeclaredField("dvrPlayerAdapter");
		field.setAccessible(true);
		assertTrue(field.get(adapter) instanceof DvrPlayerAdapterSanJose);
		DvrPlayerAdapterSanJose dvrPlayer = (DvrPlayerAdapterSanJose)field.get(adapter);
		DvrRecordableStreamStore store = new DvrRecordableStreamStore(null, "w2dvr");
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestChunkEntry(9, 0, 0, 10000, 0, 0, null));
		entries.add(new DvrManifestChunkEntry(9, 1, 10000, 20000, 10000, 0, null));
		entries.add(new DvrManifestChunkEntry(9, 2, 20000, 30500, 20000, 0, null));
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setVideoWidth(320);
		video.setVideoHeight(240);
		DvrManifestCodecEntry codecEntry = new DvrManifestCodecEntry(0, 0, 0, 0, null, video);

		String f4m = dvrPlayer.getPlaylistF4M(appContext, store, store.getStreamName(), entries, codecEntry, null, null);
		// element names are hidden strings: the values remain, one a line (name, width, height, .., duration in s,
		// resolution with the bitrate token replaced, the bitrate of the media URL)
		List<String> lines = Arrays.asList(f4m.split("\n"));
		assertEquals("w2dvr", lines.get(1));
		assertEquals("320", lines.get(2));
		assertEquals("240", lines.get(3));
		assertEquals("30", lines.get(7));
		assertTrue(lines.get(8).startsWith("320240"));
		assertEquals("125000", lines.get(lines.size() - 1));

		// a single entry gives no span: the duration stays 0
		String single = dvrPlayer.getPlaylistF4M(appContext, store, store.getStreamName(), entries.subList(0, 1), null, null, null);
		assertTrue(Arrays.asList(single.split("\n")).contains("0"));
		assertNull(dvrPlayer.getPlaylistF4M(appContext, store, store.getStreamName(), new ArrayList<DvrManifestEntry>(), null, null, null));
	}

	/** the IoSession ServerHandler hands on: its session info under the (hidden) attribute name */
	static IoSession ioSession(final RtmpSessionInfo info)
	{
		return ioSession(info, System.currentTimeMillis(), 0, new int[1]);
	}

	static IoSession ioSession(final RtmpSessionInfo info, final long lastIoTime, final long scheduledWriteBytes, final int[] closed)
	{
		return (IoSession)Proxy.newProxyInstance(SanJoseStreamingTest.class.getClassLoader(), new Class[] {IoSession.class}, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getAttribute": return info;
				case "getLastIoTime": return lastIoTime;
				case "getScheduledWriteBytes": return (int)scheduledWriteBytes;
				case "close": closed[0]++; return null;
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
		adapter.service(ioSession(new RtmpSessionInfo(false, "")), request(path), resp);
		return resp;
	}

	/** an idle pass of the HTTP request adapter (request type 3) over a connection */
	static int idle(RtmpSessionInfo info, long lastIoTime, long scheduledWriteBytes, RtmpResponseMessage resp)
	{
		int[] closed = new int[1];
		RtmpRequestMessage idle = new RtmpRequestMessage();
		idle.setType(3);
		adapter.service(ioSession(info, lastIoTime, scheduledWriteBytes, closed), idle, resp);
		return closed[0];
	}

	@Test
	public void idlePassesCloseQuietConnectionsAndRetryPendingRequests()
	{
		long now = System.currentTimeMillis();
		RtmpSessionInfo info = new RtmpSessionInfo(false, "");
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		// nothing to write: kept within the keep-alive time (5 s), closed after it
		assertEquals(0, idle(info, now - 1000, 0, resp));
		assertEquals(1, idle(info, now - 6000, 0, resp));
		// bytes waiting: the first pass only notes them
		assertEquals(0, idle(info, now - 6000, 100, resp));
		assertEquals(100, info.getLastBytesToWriteBytes());
		// a pending request is served again (and answered 404 behind the hidden header charset)
		info.setPendingRequest(request("w2/_definst_/sample/manifest"));
		assertEquals(0, idle(info, now, 0, resp));
		assertFalse(info.isPendingRequest());
		assertEquals(404, resp.getResponseCode());
	}

	@Test
	public void manifestAndSegmentRequestsThroughServiceAreAnswered404()
	{
		// the request header is decoded with a hidden charset name: no URL reaches the adapter, it answers 404
		assertEquals(404, serve("w2f4m/_definst_/mp3:sample.mp3/manifest.f4m").getResponseCode());
		assertEquals(404, serve("w2f4m/_definst_/mp3:sample.mp3/media_b128000_w1Seg1-Frag1").getResponseCode());
	}
}
