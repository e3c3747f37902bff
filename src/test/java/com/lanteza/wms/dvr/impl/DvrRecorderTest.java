package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrSimplePlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterReceiver;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class DvrRecorderTest
{
	static final String VHOST = "w3dvr";
	static final String PACKETIZER = "dvrstreamingpacketizer";
	static final String RECORDER = "dvrrecorder";
	static final String REPEATER = "dvrstreamingrepeater";

	static VHost vhost = null;

	@BeforeClass
	public static void startHost() throws Exception
	{
		File home = Files.createTempDirectory("w3dvr").toFile();
		Server.getInstance().getClientIdGenerator().init(Server.getInstance().getProperties());
		vhost = (VHost)VHostSingleton.getInstance(VHOST, true);
		vhost.setCoreTransportPoolSize(2);
		vhost.setCoreHandlerPoolSize(2);
		VHostSingleton.init(VHOST, home.getPath());
		// what the (hidden-name) config loaders would register
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay"));
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(PACKETIZER, new LiveStreamPacketizerItem(PACKETIZER, DvrLiveStreamManager.class.getName()));
		LiveStreamPacketizerItem repeater = new LiveStreamPacketizerItem(REPEATER, DvrLiveStreamManager.class.getName());
		repeater.setRepeater(true);
		repeater.setLiveRepeaterPlayerClass(DvrLiveRepeaterPlayer.class.getName());
		repeater.setLiveRepeaterReceiverClass(DvrLiveRepeaterReceiver.class.getName());
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(REPEATER, repeater);
		vhost.getDvrRecorderList().getDvrRecorderDefs().put(RECORDER, new DvrRecorderItem(RECORDER, LiveStreamDvrRecorder.class.getName()));
		new File(Application.getApplicationPath(vhost, "dvr")).mkdirs();
	}

	static IApplicationInstance appInstance(String name)
	{
		IApplicationInstance appInstance = vhost.getApplication("dvr").getAppInstance(name);
		appInstance.setLiveStreamPacketizerList(PACKETIZER);
		appInstance.setDvrRecorderList(RECORDER);
		return appInstance;
	}

	/**
	 * The recorder named in the application's recorder list is made by MediaStreamMap.getDvrRecorder but its
	 * licence check (no licence info) refuses it, so none is kept; the DVR stream manager is made from the
	 * vhost's packetizer list as a packetizer, kept by stream name, and is a recorder for this application.
	 */
	@Test
	public void recorderStopsAtLicenceAndManagerIsMadeAsPacketizer() throws Exception
	{
		IApplicationInstance appInstance = appInstance("rec");
		MediaStreamMap streams = appInstance.getStreams();

		assertNull(streams.getDvrRecorder("cam", RECORDER, true));
		assertTrue(streams.getDvrRecorders().isEmpty());

		ILiveStreamPacketizer lsp = streams.getLiveStreamPacketizer("cam", PACKETIZER, true);
		assertTrue(lsp instanceof DvrLiveStreamManager);
		IDvrStreamManager manager = (IDvrStreamManager)lsp;
		assertSame(lsp, streams.getLiveStreamPacketizer("cam", PACKETIZER, false));
		assertEquals("cam", manager.getStreamBaseName());
		assertTrue(manager.canRecord());
		assertFalse(manager.isRecording());
		assertSame(appInstance, manager.getApplicationInstance());
	}

	static class ChunkLog implements IDvrPacketWriter
	{
		List<long[]> chunks = new ArrayList<long[]>(); // {start timecode, end timecode, holder count}

		public void init(String recorderName, String recorderKey, IApplicationInstance appInstance, DvrRecorderItem item) {}
		public void sendOnMetadata(long timecode, AMFPacket packet) {}
		public void startChunk(int chunkType, int videoCodecId, int audioCodecId, long packetTimecode, long packetTimecodeUTC)
		{
			assertEquals(10, audioCodecId);
			chunks.add(new long[] { packetTimecode, -1, 0 });
		}
		public void endChunk(long videoTimecode, long audioTimecode) { chunks.get(chunks.size() - 1)[1] = videoTimecode; }
		public void addToChunk(DvrPacketHolder holder)
		{
			assertEquals(8, holder.getType());
			chunks.get(chunks.size() - 1)[2] += holder.isGroup() ? holder.getHolders().size() : 1;
		}
		public void setCodecInfoAudio(MediaCodecInfoAudio info) {}
		public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {}
		public boolean canRecordAudio() { return true; }
		public boolean canRecordVideo() { return false; }
		public boolean canRecordData() { return false; }
	}

	static DvrAMFPacket audio(long tc, byte[] body)
	{
		AMFPacket p = new AMFPacket(8, 1, body.length);
		System.arraycopy(body, 0, p.getData(), 0, body.length);
		p.setTimecodes(tc, tc);
		return new DvrAMFPacket(p, 1000000L + tc);
	}

	/**
	 * The recorder's packet handler (behind the recorder's licence check: the handler is what the recorder
	 * feeds) cuts a published AAC stream into chunks closed once the 2 s target duration is reached; each
	 * chunk starts where the previous one ended and holds all frames in between; the last stays open.
	 */
	@Test
	public void packetHandlerCutsAudioIntoTargetDurationChunks() throws Exception
	{
		IApplicationInstance appInstance = appInstance("chunks");
		IMediaStream stream = MediaStreamFactory.createStream("live", appInstance.getStreams(), 5);
		stream.setName("cam");
		stream.setPublishAudioCodecId(10);

		ChunkLog log = new ChunkLog();
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.setChunkWriter(log);
		handler.initCapabilities(true, false, false);
		handler.startStream(stream);

		// AAC LC 44.1 kHz stereo config, then 1024-sample frames (~23.2 ms) for 7 s
		handler.handlePacket(stream, audio(0, new byte[] { (byte)0xaf, 0, 0x12, 0x10 }));
		int frames = 0;
		for (long tc = 0; tc < 7000; tc = Math.round((++frames) * 1024 * 1000.0 / 44100))
			handler.handlePacket(stream, audio(tc, new byte[] { (byte)0xaf, 1, 0x21, 0x10, 0x04, 0x60, (byte)frames }));

		assertEquals(3, log.chunks.size());
		long[] first = log.chunks.get(0);
		long[] second = log.chunks.get(1);
		assertEquals(0, first[0]);
		assertEquals(first[1], second[0]);
		assertTrue("end " + first[1], first[1] >= 2000 && first[1] < 2100);
		assertTrue("frames " + first[2], first[2] >= 87);
		assertEquals(second[1], log.chunks.get(2)[0]);
		assertEquals(-1, log.chunks.get(2)[1]);
	}

	/**
	 * After a publisher restart with lower timecodes (more than ten late audio frames reset the handler), the
	 * restarted stream's data packets are recorded again, as its audio is.
	 */
	@Test
	public void dataRecordedAfterRestartWithLowerTimecodes() throws Exception
	{
		IMediaStream stream = MediaStreamFactory.createStream("live", appInstance("restart").getStreams(), 6);
		stream.setName("cam");
		stream.setPublishAudioCodecId(10);
		final int[] dataCount = new int[1];
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.setChunkWriter(new ChunkLog()
		{
			public void addToChunk(DvrPacketHolder holder) { if (holder.getType() == 18) dataCount[0]++; }
			public boolean canRecordData() { return true; }
		});
		handler.initCapabilities(true, false, true);
		handler.startStream(stream);
		handler.handlePacket(stream, audio(0, new byte[] { (byte)0xaf, 0, 0x12, 0x10 }));
		for (int run = 0; run < 2; run++)
		{
			int frames = 0;
			for (long tc = 0; tc < 5000; tc = Math.round((++frames) * 1024 * 1000.0 / 44100))
			{
				handler.handlePacket(stream, audio(tc, new byte[] { (byte)0xaf, 1, 0x21, 0x10, 0x04, 0x60, (byte)frames }));
				if (frames == (run == 0 ? 108 : 43)) // 2.5 s into the first run, 1 s into the restarted one
				{
					AMFPacket p = new AMFPacket(18, 1, 4);
					System.arraycopy(new byte[] { 2, 0, 1, 'x' }, 0, p.getData(), 0, 4);
					p.setTimecodes(tc, tc);
					handler.handlePacket(stream, new DvrAMFPacket(p, 1000000L + tc));
				}
			}
		}
		assertEquals(2, dataCount[0]);
	}

	/**
	 * The DVR byte reader keeps the whole response, header and content, when its header arrives over two socket reads.
	 */
	@Test
	public void byteReaderKeepsHeaderReadInParts() throws Exception
	{
		final String header = "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\n";
		final ServerSocket server = new ServerSocket(0);
		new Thread()
		{
			public void run()
			{
				try (ServerSocket ss = server; Socket s = ss.accept())
				{
					s.getInputStream().read(new byte[4096]);
					OutputStream out = s.getOutputStream();
					out.write(header.substring(0, 17).getBytes());
					out.flush();
					Thread.sleep(200);
					out.write((header.substring(17) + "hello").getBytes());
					out.flush();
				}
				catch (Exception e) {}
			}
		}.start();
		class Reader extends HTTPDvrByteReader
		{
			String read;
			Reader()
			{
				super("127.0.0.1", server.getLocalPort());
				connect();
				SendResult result = sendRequest("GET /c HTTP/1.1\r\n\r\n".getBytes(), 0, false);
				read = new String(result.buffer, 0, (int)result.headerLength + 5);
			}
		}
		assertEquals(header + "hello", new Reader().read);
	}

	/**
	 * A play stream of a DVR edge set to repeat takes the DVR repeater player whose class name the repeater's
	 * packetizer definition holds.
	 */
	@Test
	public void repeaterPlayerMadeFromPacketizerDefinition() throws Exception
	{
		IApplicationInstance appInstance = appInstance("edge");
		IMediaStream stream = MediaStreamFactory.createStream("live", appInstance.getStreams(), 9);
		stream.setName("cam");
		stream.initLiveStreamRepeating(PACKETIZER, REPEATER);
		assertTrue(((MediaStreamLivePlay)stream.getPlayer()).getLivePlayer() instanceof DvrLiveRepeaterPlayer);
	}

	/**
	 * A play call of the DVR repeater player of a client's stream, with the origin's store playable, sends the
	 * stream start message and reports the bytes it wrote.
	 */
	@Test
	public void repeaterPlayerReportsBytesSent() throws Exception
	{
		IApplicationInstance appInstance = appInstance("origin");
		IDvrStreamManager manager = (IDvrStreamManager)appInstance.getStreams().getLiveStreamPacketizer("cam", PACKETIZER, true);
		DvrRepeaterStreamStore store = new DvrRepeaterStreamStore(manager, "cam");
		store.init();
		manager.setDefaultStreamingStore(store);
		IMediaStream stream = MediaStreamFactory.createStream("live", appInstance.getStreams(), 11);
		stream.setClient(StreamTestHost.client(appInstance, 3101));
		stream.setName("cam");
		stream.initLiveStreamRepeating(PACKETIZER, REPEATER);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int sent = ((MediaStreamLivePlay)stream.getPlayer()).getLivePlayer().play(out, new AMFObj(4), new AMFObj(5), new AMFObj(6), new long[8]);
		assertTrue("sent " + out.size(), out.size() > 0);
		assertEquals(out.size(), sent);
	}

	static DvrPlaylistRequest request(DvrBasePlaylistRequestDelegate delegate, DvrRepeaterStreamStore store, String value)
	{
		HashMap<String, String> query = new HashMap<String, String>();
		if (value != null)
			query.put("", value); // start and duration parameter names are hidden strings
		return delegate.getDvrPlaylistRequest(null, store, query);
	}

	/**
	 * The start/duration playlist delegate, made by the factory from its class name, reads a range of a store's
	 * recorded chunks (the repeater store the manager makes, filled with the entries the origin sends):
	 * whole range without query, requested start and start+duration inside it, clamped to its end.
	 */
	@Test
	public void playlistRangeOfStoredChunks() throws Exception
	{
		IApplicationInstance appInstance = appInstance("playlist");
		IDvrStreamManager manager = (IDvrStreamManager)appInstance.getStreams().getLiveStreamPacketizer("cam", PACKETIZER, true);
		DvrRepeaterStreamStore store = new DvrRepeaterStreamStore(manager, "cam");
		store.init();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < 5; i++)
			entries.add(new DvrManifestChunkEntry(8, i, 1000 + i * 2000, 3000 + i * 2000, i * 2000, 5000000L + i * 2000, new DvrChunkArtifact("c", "a" + i, 100)));
		store.addManifestEntries(entries);

		DvrBasePlaylistRequestDelegate delegate = DvrPlaylistRequestDelegateFactory.createInstance(DvrStartDurationPlaylistRequestDelegate.class.getName());
		assertTrue(delegate instanceof DvrStartDurationPlaylistRequestDelegate);

		DvrPlaylistRequest all = request(delegate, store, null);
		assertEquals(1000, all.getPlaylistStart());
		assertEquals(11000, all.getPlaylistEnd());

		DvrPlaylistRequest part = request(delegate, store, "4000");
		assertEquals(4000, part.getPlaylistStart());
		assertEquals(8000, part.getPlaylistEnd());

		DvrPlaylistRequest clamped = request(delegate, store, "9000");
		assertEquals(9000, clamped.getPlaylistStart());
		assertEquals(11000, clamped.getPlaylistEnd());

		DvrPlaylistRequest after = request(delegate, store, "20000");
		assertEquals(11000, after.getPlaylistStart());
		assertEquals(11000, after.getPlaylistEnd());

		DvrPlaylistRequest before = request(delegate, store, "100");
		assertEquals(1000, before.getPlaylistStart());
		assertEquals(1000, before.getPlaylistEnd());

		assertNull(DvrPlaylistRequestDelegateFactory.createInstance(DvrChunkUtcDelegateFactory.class.getName()));
	}

	static class UtcStore extends DvrRepeaterStreamStore
	{
		final AMFPacket[] seen = new AMFPacket[2]; // {audio, video} packets the UTC delegate got

		UtcStore(IDvrStreamManager manager)
		{
			super(manager, "cam");
			utcDelegate = new IDvrChunkUtcDelegate()
			{
				public void init(IDvrStreamStore store) {}
				public long determineUtcTime(long shared, long aUtc, long aAmfUtc, AMFPacket audio, long vUtc, long vAmfUtc, AMFPacket video)
				{
					seen[0] = audio;
					seen[1] = video;
					return shared;
				}
			};
		}

		void chunkTimes(DvrPacketHolder a, DvrPacketHolder v) { determineUtcTimes(a, v, null); }
	}

	/**
	 * A configured UTC delegate, asked for the UTC time of a chunk with audio and video, is handed the chunk's
	 * first audio packet and its first video packet.
	 */
	@Test
	public void utcDelegateGetsAudioAndVideoPackets() throws Exception
	{
		UtcStore store = new UtcStore((IDvrStreamManager)appInstance("utc").getStreams().getLiveStreamPacketizer("cam", PACKETIZER, true));
		AMFPacket a = new AMFPacket(8, 1, 0);
		AMFPacket v = new AMFPacket(9, 1, 0);
		store.chunkTimes(new DvrPacketHolder(a, 8, 10, false, 0, 0), new DvrPacketHolder(v, 9, 7, false, 0, 0));
		assertSame(a, store.seen[0]);
		assertSame(v, store.seen[1]);
	}

	/**
	 * A multi-bitrate alignment asked for the playlist index of a store whose alignment entry is not added yet
	 * answers -1, the "no index" answer of an entry.
	 */
	@Test
	public void alignmentWithoutEntryHasNoPlaylistIndex() throws Exception
	{
		IDvrStreamManager manager = (IDvrStreamManager)appInstance("mbr").getStreams().getLiveStreamPacketizer("cam", PACKETIZER, true);
		DvrRepeaterStreamStore store = new DvrRepeaterStreamStore(manager, "cam");
		DvrMbrSimplePlaylistAlignment alignment = new DvrMbrSimplePlaylistAlignment(Arrays.asList(500000L), Arrays.<IDvrStreamStore>asList(store));
		assertEquals(-1, alignment.getPlaylistIndexByStoreIndex(store, 3));
	}

	/**
	 * An alignment entry whose trailing gap (filled by another store's first chunk, index 0, kept as -0) is removed
	 * still maps its own store's chunks to their playlist indexes.
	 */
	@Test
	public void removingTrailingGapKeepsStoreIndexMapping() throws Exception
	{
		IDvrStreamManager manager = (IDvrStreamManager)appInstance("mbr").getStreams().getLiveStreamPacketizer("cam", PACKETIZER, true);
		DvrPlaylistAlignmentEntry entry = new DvrPlaylistAlignmentEntry(null, new DvrRepeaterStreamStore(manager, "cam"), 500000L);
		entry.addSpan(0, 0, 0, 0);
		entry.addGaps(10, new DvrMbrAlternateEntry(null, null), -0, 20000, 0);
		entry.removeAlternatesOnEnd();
		assertEquals(4, entry.getPlaylistIndex(4));
		assertEquals(10, entry.getNextPlaylistIndex());
	}
}
