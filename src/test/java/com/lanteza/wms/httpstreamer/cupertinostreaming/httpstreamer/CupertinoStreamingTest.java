/*
 * Drives the Cupertino streamer through a virtual host that setUp builds once. setUp registers the
 * streamer, packetizer and MP3 reader definitions, creates and initializes the adapter by
 * reflection, and opens one application instance that every test shares through static fields. VOD
 * tests write synthetic MP3 files into that instance's storage path and index them through a
 * session from the adapter's session factory, with FileBytesReader supplying the file bytes to the
 * registered reader. Live tests feed synthetic audio, video and data packets to a packetizer or
 * its packet handler and check the resulting chunks byte by byte. The last tests push raw GET
 * requests through the adapter's service method using a proxy IoSession.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.io.RandomAccessReaderBase;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * Part 004 joined to a virtual host: the adapter made from the HTTP streamer list the way
 * VHostUtils.loadHTTPStreamerAdapter makes it, the application context made by ApplicationInstance, the live
 * packetizer made by MediaStreamMap.getLiveStreamPacketizer, VOD media read through the vhost's media reader list.
 * Requests enter behind the licence check of ServerHandler (the adapter's service, as dispatchAndRespond calls it).
 */
public class CupertinoStreamingTest
{
	/**
	 * The streamer and packetizer constants are the keys under which the definitions are stored
	 * and later looked up by getHTTPStreamerDef, getLiveStreamPacketizer and
	 * getHTTPStreamerApplicationContext.
	 */
	static final String VHOST = "_w1cupertino_";
	static final String STREAMER = "cupertinostreaming";
	static final String PACKETIZER = "cupertinostreamingpacketizer";

	/**
	 * Filled once by setUp and shared by every test, so tests that write files or create streams
	 * use their own names (sample.mp3, retry.mp3, w1live, w1restart, w1edge) to keep apart.
	 */
	static IVHost vhost;
	static IHTTPStreamerAdapter adapter;
	static IApplicationInstance appInstance;

	/** a configured random access reader class (named by the reader properties): reads the file the stream's file mapper names */
	public static class FileBytesReader extends RandomAccessReaderBase
	{
		/**
		 * Resolved in init and read whole in open; exists, lastModified and length consult it
		 * directly, so they answer before open is called.
		 */
		private File file = null;
		/**
		 * The whole file contents while open; null means closed, which isOpen and read both test.
		 */
		private byte[] data = null;

		public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
		{
			super.init(appInstance, stream, basePath, mediaName, mediaExtension);
			// The stream maps media name, extension and its query string to a file, so the reader
			// sees the file that writeMp3 put in the instance's storage path.
			file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		}

		public void open() throws IOException
		{
			// Loads the entire file into memory and rewinds the inherited position pos, so a
			// reopen reads from the start again.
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
			// A read at the end of the data, or after close, reports -1 the way an InputStream
			// does.
			if (data == null || pos >= data.length)
				return -1;
			// Copies at most what remains: with 417,000 bytes, pos 416,900 and length 4,096, n is
			// 100 and the next call returns -1.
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

	/**
	 * Runs once before all tests. The vhost object is created, its pool sizes are set, and only
	 * then is it initialized on a temporary home directory.
	 */
	@BeforeClass
	public static void setUp() throws Exception
	{
		File home = Files.createTempDirectory("w1home").toFile();
		VHost newHost = (VHost)VHostSingleton.getInstance(VHOST, true);
		newHost.setCoreTransportPoolSize(2);
		newHost.setCoreHandlerPoolSize(2);
		newHost.setFileIOPoolSize(2);
		VHostSingleton.init(VHOST, home.getPath());
		vhost = newHost;
		// what Server.startServer does before any id is handed out
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());

		// the HTTP streamer and packetizer definitions HTTPStreamerConfigUtils/LiveStreamPacketizerUtils put in the lists
		HTTPStreamerItem item = new HTTPStreamerItem(STREAMER, HTTPStreamerAdapterCupertinoStreamer.class.getName());
		// The context class is what appInstance.getHTTPStreamerApplicationContext instantiates
		// later; the VOD test checks the result with instanceof.
		item.setApplicationContextClass(HTTPStreamerApplicationContextCupertinoStreamer.class.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(STREAMER, item);
		// The streamer goes into the order list as well as the definition map, as the list loader
		// would put it.
		vhost.getHTTPStreamerList().getOrder().add(STREAMER);
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(PACKETIZER,
				new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerCupertino.class.getName()));

		// the cupertino MP3 reader under the name HTTPStreamerCupertinoIndexFile asks for (extension + hidden suffix)
		MediaReaderItem reader = new MediaReaderItem("mp3", "com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderMP3Cupertino");
		reader.setFileExtension("mp3");
		reader.getProperties().setProperty("", FileBytesReader.class.getName());
		// Stored under the mp3 key, so the .mp3 files written by writeMp3 are read through this
		// reader, which gets its bytes from FileBytesReader.
		newHost.getMediaReaders().getMediaReaderDefs().put("mp3", reader);

		// VHostUtils.loadHTTPStreamerAdapter once the (hidden) mount element names are read
		HTTPStreamerItem httpDef = vhost.getHTTPStreamerList().getHTTPStreamerDef(STREAMER);
		// The adapter is whatever class the definition names; the later IHTTPSessionFactory and
		// session casts rely on it being the Cupertino adapter.
		adapter = (IHTTPStreamerAdapter)Class.forName(httpDef.getBaseClass()).newInstance();
		adapter.setID(STREAMER);
		adapter.setHTTPStreamerItem(httpDef);
		adapter.setVHost(vhost);
		adapter.setProperties(httpDef.getProperties());
		vhost.putHTTPStreamerAdapter(adapter.getID(), adapter);
		// init runs only after the id, item, vhost and properties are set and the adapter is
		// registered with the vhost.
		adapter.init();

		// The application directory is created first, so it exists on disk when getApplication
		// looks up w1hls.
		new File(Application.getApplicationPath(vhost, "w1hls")).mkdirs();
		appInstance = vhost.getApplication("w1hls").getAppInstance("_definst_");
	}

	/**
	 * Concatenates each block's slice (buffer, offset, len) in list order, giving the chunk's
	 * payload as one array.
	 */
	static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	/** 1000 MPEG-1 layer III frames, 128 kbps, 44.1 kHz, mono: 417 bytes and 1152 samples each (26.122 s) */
	static void writeMp3(String name) throws IOException
	{
		// Files go into the shared instance's stream storage path, the directory FileBytesReader
		// resolves through the stream.
		File content = new File(appInstance.getStreamStoragePath());
		content.mkdirs();
		// An MPEG-1 layer III frame is 144 × bitrate / sample rate bytes plus padding: 144 ×
		// 128000 / 44100 = 417.96, truncated to 417 with the padding bit clear.
		byte[] frame = new byte[417];
		// 0xFF 0xFB is the frame sync with MPEG-1, layer III and no CRC. The rest of each frame
		// stays zero, so the sync pair occurs only at frame starts.
		frame[0] = (byte)0xFF;
		frame[1] = (byte)0xFB;
		frame[2] = (byte)0x90;
		frame[3] = (byte)0xC0;
		try (FileOutputStream out = new FileOutputStream(new File(content, name)))
		{
			// 1000 frames × 1152 samples / 44100 Hz gives 26.122 s of audio in 417,000 bytes of
			// file.
			for (int i = 0; i < 1000; i++)
				out.write(frame);
		}
	}

	/** the session as HTTPStreamerAdapterBase.getOrCreateSession makes it through the adapter's session factory */
	static HTTPStreamerSessionCupertino vodSession(String id)
	{
		// The casts require the adapter to be a session factory that makes
		// HTTPStreamerSessionCupertino sessions. Id, vhost, adapter and app instance are set
		// before the session is used for indexing.
		HTTPStreamerSessionCupertino session = (HTTPStreamerSessionCupertino)((IHTTPSessionFactory)adapter).createHTTPSessionInstance();
		session.setSessionId(id);
		session.setVHost(vhost);
		session.setHTTPStreamerAdapter(adapter);
		session.setAppInstance(appInstance);
		return session;
	}

	@Test
	public void vodPlaylistAndSegmentOfMp3File() throws Exception
	{
		writeMp3("sample.mp3");

		// Passing true lets the instance create the context if it does not exist yet.
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext(STREAMER, true);
		assertTrue(appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer);

		HTTPStreamerSessionCupertino session = vodSession("w1vod");

		// Indexes sample.mp3 through the registered MP3 reader; the retry test shows that a failed
		// indexing returns null here.
		IHTTPStreamerCupertinoIndex index = session.getIndex(appContext, session, "sample.mp3", "mp3", "sample", 0, 0, 0, null, null);
		assertNotNull(index);
		CupertinoStreamingRendition rendition = new CupertinoStreamingRendition(false, false, false);
		List<String> lines = Arrays.asList(index.getPlaylistStr(rendition).split("\n"));
		// tag names are hidden strings: the computed values remain (target duration, two 10 s chunks, the rest)
		assertEquals("10", lines.get(1));
		assertEquals(2, Collections.frequency(lines, "10.0"));
		assertTrue(lines.contains("6.122"));

		// media_1.aac asks for the first chunk. At 26.122 ms per frame, 10 s needs 10000 / 26.122
		// ≈ 382.8, so 383 frames reaching 383 × 26.122 = 10,004.9 ms.
		LiveStreamPacketizerCupertinoChunk chunk = index.getChunk("media_1.aac", rendition, 0, false);
		assertNotNull(chunk);
		assertEquals(10000, chunk.getDuration());
		assertEquals(383, chunk.getAudioCount());
		byte[] data = bytes(chunk);
		int frames = 0;
		// Counts 0xFF 0xFB pairs, stopping one byte early so data[i + 1] stays in range. Since
		// frame bodies are zero, each pair marks one frame, so 383 means the chunk carries exactly
		// the counted frames.
		for (int i = 0; i + 1 < data.length; i++)
			if ((data[i] & 0xff) == 0xFF && (data[i + 1] & 0xff) == 0xFB)
				frames++;
		assertEquals(383, frames);
	}

	/**
	 * Checks that an exception during the first indexing gives null and that a later request
	 * indexes the file again.
	 */
	@Test
	public void failedIndexingIsNotServedFromTheCacheLater() throws Exception
	{
		writeMp3("retry.mp3");
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext(STREAMER, true);
		HTTPStreamerSessionCupertino session = vodSession("w1retry");
		// the VOD transcoder session HTTPStreamerAdapterBase sets: its first indexing fails
		session.setTranscoderVODSession(new TranscoderVODSession(appInstance, session)
		{
			// Only the call that sees calls at 0 throws; every later index call does nothing.
			int calls = 0;

			public void index(IHTTPStreamerApplicationContext context, String version)
			{
				if (calls++ == 0)
					throw new IllegalStateException("transcoder not ready");
			}
		});
		// First request: the transcoder's exception ends in a null index.
		assertNull(session.getIndex(appContext, session, "retry.mp3", "mp3", "retry", 0, 0, 0, null, null));
		// the next request indexes again and gets an open index that serves chunks
		IHTTPStreamerCupertinoIndex index = session.getIndex(appContext, session, "retry.mp3", "mp3", "retry", 0, 0, 0, null, null);
		// The second request gets the same 383-frame first chunk as sample.mp3, since writeMp3
		// writes both files with the same bytes.
		assertEquals(383, index.getChunk("media_1.aac", new CupertinoStreamingRendition(false, false, false), 0, false).getAudioCount());
	}

	// H.264 sequence parameter set: baseline, level 1.3, 320x240
	static byte[] sps()
	{
		// The SPS is built as a string of '0' and '1' characters and packed into bytes at the end,
		// which makes the Exp-Golomb fields easy to append.
		StringBuilder sb = new StringBuilder();
		// NAL header 0x67 gives nal_ref_idc 3 and type 7 (sequence parameter set); then
		// profile_idc 66 (baseline), the constraint flags and level_idc 13 (level 1.3).
		appendBits(sb, 0x67, 8);
		appendBits(sb, 66, 8);
		appendBits(sb, 0xC0, 8);
		appendBits(sb, 13, 8);
		// seq_parameter_set_id 0, log2_max_frame_num_minus4 0, pic_order_cnt_type 2 (which carries
		// no further fields), max_num_ref_frames 1.
		for (int ue : new int[] {0, 0, 2, 1})
			appendUE(sb, ue);
		// gaps_in_frame_num_value_allowed_flag 0.
		sb.append('0');
		// pic_width_in_mbs_minus1 19: (19 + 1) × 16 = 320 pixels.
		appendUE(sb, 19);
		// pic_height_in_map_units_minus1 14: (14 + 1) × 16 = 240 lines, because frame_mbs_only is
		// set next.
		appendUE(sb, 14);
		// frame_mbs_only_flag 1, direct_8x8_inference_flag 1, frame_cropping_flag 0,
		// vui_parameters_present_flag 0.
		sb.append("1100");
		// rbsp_stop_one_bit, then zero bits up to the next byte boundary.
		sb.append('1');
		while (sb.length() % 8 != 0)
			sb.append('0');
		// Each group of 8 characters parses as an unsigned value; the byte cast keeps the low 8
		// bits, so 0xC0 becomes -64 as a Java byte.
		byte[] out = new byte[sb.length() / 8];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte)Integer.parseInt(sb.substring(i * 8, i * 8 + 8), 2);
		return out;
	}

	static void appendBits(StringBuilder sb, int value, int count)
	{
		// Most significant bit first: appendBits(sb, 13, 8) appends 00001101.
		for (int i = count - 1; i >= 0; i--)
			sb.append((value >> i) & 1);
	}

	static void appendUE(StringBuilder sb, int value)
	{
		// Unsigned Exp-Golomb code: value + 1 in binary, preceded by one fewer zeros than its bit
		// length. For 2, x = 3 (11) and the code is 011; for 19, x = 20 (10100) and the code is
		// 000010100.
		int x = value + 1;
		int len = 32 - Integer.numberOfLeadingZeros(x);
		for (int i = 0; i < len - 1; i++)
			sb.append('0');
		appendBits(sb, x, len);
	}

	static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		// Absolute and relative timecodes get the same value, so the receiver sees no offset
		// between them.
		packet.setAbsTimecode(timecode);
		packet.setTimecode(timecode);
		packet.setDataBuffer(data);
		return packet;
	}

	/**
	 * Builds the AVC sequence header: a 5-byte video tag prefix (0x17 key frame with AVC, packet
	 * type 0, composition time 0), then an AVCDecoderConfigurationRecord.
	 */
	static byte[] avcConfig()
	{
		byte[] sps = sps();
		byte[] pps = {0x68, (byte)0xCE, 0x38, (byte)0x80};
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0x17); o.write(0); o.write(0); o.write(0); o.write(0);
		// Record version 1, then profile, compatibility and level copied from SPS bytes 1 to 3.
		// 0xFF declares 4-byte NAL length fields, and 0xE1 declares one SPS.
		o.write(1); o.write(sps[1]); o.write(sps[2]); o.write(sps[3]); o.write(0xFF); o.write(0xE1);
		// The SPS length is written as two bytes, with only the low byte taken from sps.length;
		// the SPS here is only a few bytes long.
		o.write(0); o.write(sps.length); o.write(sps, 0, sps.length);
		// One PPS, with its own two-byte length and bytes.
		o.write(1); o.write(0); o.write(pps.length); o.write(pps, 0, pps.length);
		return o.toByteArray();
	}

	static byte[] videoFrame(boolean key)
	{
		byte[] nal = new byte[200];
		// 0x65 is an IDR slice NAL (type 5) and 0x41 a non-IDR slice (type 1); the bytes i × 7 + 1
		// are arbitrary payload.
		nal[0] = (byte)(key ? 0x65 : 0x41);
		for (int i = 1; i < nal.length; i++)
			nal[i] = (byte)(i * 7 + 1);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Tag prefix: 0x17 for a key frame or 0x27 for an inter frame, AVC packet type 1 (NAL
		// units), composition time 0.
		o.write(key ? 0x17 : 0x27); o.write(1); o.write(0); o.write(0); o.write(0);
		// Four-byte big-endian NAL length, matching the 4-byte length size declared in avcConfig;
		// 200 fits in the last byte, so the first three are zero.
		o.write(0); o.write(0); o.write(0); o.write(nal.length);
		o.write(nal, 0, nal.length);
		return o.toByteArray();
	}

	static int pid(byte[] ts, int offset)
	{
		// The 13-bit PID spans the low 5 bits of header byte 1 and all of byte 2.
		return ((ts[offset + 1] & 0x1f) << 8) | (ts[offset + 2] & 0xff);
	}

	/** the PSI section of the TS packet at offset (after the pointer field) */
	static byte[] section(byte[] ts, int offset)
	{
		int start = offset + 4;
		// When adaptation-field-control bit 0x20 is set, skips the adaptation field and its length
		// byte.
		if ((ts[offset + 3] & 0x20) != 0)
			start += 1 + (ts[offset + 4] & 0xff);
		// Skips the pointer field and the filler bytes it counts, landing on table_id.
		start += 1 + (ts[start] & 0xff);
		// section_length is the low 12 bits of the next two bytes and counts everything after
		// them, CRC included, so the copy spans 3 + length bytes.
		int length = ((ts[start + 1] & 0x0f) << 8) | (ts[start + 2] & 0xff);
		return Arrays.copyOfRange(ts, start, start + 3 + length);
	}

	/** MPEG-2 CRC-32 over a section including its CRC: 0 when the CRC is right */
	static int crc32(byte[] data)
	{
		// Starts with all ones and uses polynomial 0x04C11DB7, most significant bit first, with no
		// final inversion. Feeding the stored CRC through with the section leaves 0 when it
		// matches.
		int crc = 0xFFFFFFFF;
		for (byte b : data)
		{
			// Each byte enters the top 8 bits; a negative int means the top bit is set, which
			// decides whether the polynomial is XORed in after the shift.
			crc ^= (b & 0xff) << 24;
			for (int i = 0; i < 8; i++)
				crc = (crc < 0) ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	/**
	 * Feeds 30 s of synthetic H.264 and AAC to the live packetizer and checks the first finished
	 * chunk as an MPEG transport stream: 188-byte packets, PAT and PMT with valid CRCs, the stream
	 * types and the continuity counters.
	 */
	@Test
	public void livePacketizerMakesTransportStreamChunks() throws Exception
	{
		ILiveStreamPacketizer packetizer = appInstance.getStreams().getLiveStreamPacketizer("w1live", PACKETIZER, true);
		assertTrue(packetizer instanceof LiveStreamPacketizerCupertino);
		// A second lookup with create false must return the very same instance.
		assertTrue(packetizer == appInstance.getStreams().getLiveStreamPacketizer("w1live", PACKETIZER, false));

		// A disconnected stream with an id, properties and a name is enough to serve as the packet
		// source.
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName("w1live");

		// what LiveStreamPacketizerRunner hands on: 30 s of H.264 (10 fps, key frame every 2 s) and AAC
		packetizer.startStream(stream);
		// 8, 9 and 18 are the RTMP audio, video and data message types; the video and audio
		// sequence headers go first, both at time 0.
		packetizer.handlePacket(stream, packet(9, 0, avcConfig()));
		// 0xAF with second byte 0 is an AAC sequence header; the raw frames below use second byte
		// 1.
		packetizer.handlePacket(stream, packet(8, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10}));
		byte[] aac = new byte[60];
		aac[0] = (byte)0xAF;
		aac[1] = 1;
		long audioTime = 0;
		// Frame f is at f × 100 ms (10 fps) and is a key frame when f is a multiple of 20, every 2
		// s. Before each video frame, all audio up to and including its time goes out in 23 ms
		// steps, so packets arrive in timecode order.
		for (int f = 0; f < 300; f++)
		{
			long videoTime = f * 100;
			for (; audioTime <= videoTime; audioTime += 23)
				packetizer.handlePacket(stream, packet(8, audioTime, aac));
			packetizer.handlePacket(stream, packet(9, videoTime, videoFrame(f % 20 == 0)));
		}

		LiveStreamPacketizerCupertino cupertino = (LiveStreamPacketizerCupertino)packetizer;
		// Chunks finish outside this thread, so the test polls for up to 400 × 50 ms = 20 s until
		// two exist.
		for (int i = 0; i < 400 && cupertino.getChunkCount() < 2; i++)
			Thread.sleep(50);
		assertEquals(2, cupertino.getChunkCount());

		LiveStreamPacketizerCupertinoChunk chunk = cupertino.getChunkById(cupertino.getFirstChunkId());
		assertEquals(10005, chunk.getDuration());
		assertEquals(101, chunk.getVideoCount());
		byte[] ts = bytes(chunk);
		assertTrue(ts.length > 0);
		// Transport stream packets are 188 bytes long, each starting with sync byte 0x47.
		assertEquals(0, ts.length % 188);
		for (int i = 0; i < ts.length; i += 188)
			assertEquals(0x47, ts[i]);
		// program association table (PID 0) then the program map table it names, both with a valid CRC
		assertEquals(0, pid(ts, 0));
		byte[] pat = section(ts, 0);
		assertEquals(0, crc32(pat));
		// In the PAT section, bytes 8 and 9 hold the first program number and bytes 10 and 11 its
		// 13-bit PMT PID, which the second TS packet must carry.
		int pmtPid = ((pat[10] & 0x1f) << 8) | (pat[11] & 0xff);
		assertEquals(pmtPid, pid(ts, 188));
		byte[] pmt = section(ts, 188);
		// table_id 2 marks a PMT.
		assertEquals(2, pmt[0]);
		assertEquals(0, crc32(pmt));
		// elementary streams: H.264 (0x1B) and AAC (0x0F)
		assertEquals(0x1B, pmt[12]);
		// These offsets assume program_info_length 0 and no descriptors on the first stream:
		// stream_type at 12, its PID at 13 and 14, ES info length at 15 and 16, the next
		// stream_type at 17.
		assertEquals(0x0F, pmt[17]);
		int videoPid = ((pmt[13] & 0x1f) << 8) | (pmt[14] & 0xff);
		// continuity counters advance per PID for packets with payload
		int[] counters = new int[8192];
		// One counter for each of the 8192 possible 13-bit PIDs; -1 means not seen yet.
		Arrays.fill(counters, -1);
		for (int i = 0; i < ts.length; i += 188)
		{
			int p = pid(ts, i);
			// Packets without payload (bit 0x10 clear) do not advance the counter, so they are
			// skipped.
			if ((ts[i + 3] & 0x10) == 0)
				continue;
			int cc = ts[i + 3] & 0x0f;
			// The 4-bit counter wraps, so 0 follows 15.
			if (counters[p] >= 0)
				assertEquals((counters[p] + 1) & 0x0f, cc);
			counters[p] = cc;
		}
		// At least one payload packet must have been seen on the video PID.
		assertTrue(counters[videoPid] >= 0);
		// streaming stops at the playlist: the packetizer looks its HTTP streamer context up under a hidden name
	}

	/**
	 * Checks that a data event timed before one already delivered still reaches handleHolder once
	 * a timecode restart has reset the stream.
	 */
	@Test
	public void dataEventsPassAgainAfterTimecodesRestart() throws Exception
	{
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName("w1restart");
		// the packet handler LiveStreamPacketizerCupertino feeds: note the data events it hands on
		List<Long> data = new ArrayList<>();
		CupertinoPacketHandler handler = new CupertinoPacketHandler()
		{
			public void handleHolder(IMediaStream s, CupertinoPacketHolder holder)
			{
				// Records only data holders (type 18), with their timecodes.
				if (holder.getType() == 18)
					data.add(holder.getTimecode());
			}
		};
		handler.startStream(stream);
		handler.handlePacket(stream, packet(9, 0, videoFrame(true)));
		handler.handlePacket(stream, packet(18, 5000, new byte[] {2, 0, 1, 'x'}));
		// A key frame at 0, data at 5000 ms and an inter frame at 6000 ms set up the running
		// timeline.
		handler.handlePacket(stream, packet(9, 6000, videoFrame(false)));
		// the source restarts its timecodes: eleven late frames reset the stream
		for (int i = 0; i < 11; i++)
			handler.handlePacket(stream, packet(9, 100 + i, videoFrame(false)));
		// A key frame and a data event at 300 ms follow the reset; the assertion expects both
		// events, 5000 and then 300, in arrival order.
		handler.handlePacket(stream, packet(9, 200, videoFrame(true)));
		handler.handlePacket(stream, packet(18, 300, new byte[] {2, 0, 1, 'x'}));
		assertEquals(Arrays.asList(5000L, 300L), data);
	}

	/** a repeater item in the layout CupertinoRepeaterHolder.deserialize reads (start, TS packet, end) */
	static byte[] repeaterItem(int type, long timecode, long sequence, int chunkId, byte[] tsData) throws IOException
	{
		// The header fields go into their own buffer first, because the item starts with the
		// header's length.
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(header);
		// A leading 1, then the type (1 start, 3 TS packet, 2 end), timecode, sequence number and
		// chunk id, written big-endian by DataOutputStream.
		out.writeByte(1);
		out.writeByte(type);
		out.writeLong(timecode);
		out.writeLong(sequence);
		out.writeInt(chunkId);
		if (type == 1)
		{
			out.writeInt(1); // stream mode TS
			out.writeInt(7);
			out.writeInt(10);
			out.writeInt(0); // not encrypted
			out.writeUTF("");
			out.writeInt(0);
			out.writeInt(0);
			out.writeUTF("");
			out.writeUTF("");
			out.writeUTF("");
			out.writeUTF("");
		}
		else if (type == 3)
		{
			out.writeByte(9);
			out.writeByte(7);
			out.writeByte(1);
			out.writeInt(tsData.length);
			// Converts the millisecond timecode to the 90 kHz MPEG clock: 10 ms becomes 900 ticks.
			out.writeLong(timecode * 90);
		}
		// Flushed before header.size() is read, so every field is counted.
		out.flush();
		ByteArrayOutputStream item = new ByteArrayOutputStream();
		// Two-byte big-endian header length; write(int) keeps only the low 8 bits of each value.
		item.write(header.size() >> 8);
		item.write(header.size());
		header.writeTo(item);
		// Only the TS item carries packet bytes after the header; the start and end items pass
		// null.
		if (tsData != null)
			item.write(tsData);
		return item.toByteArray();
	}

	/** one video message of the edge stream, the way the RTMP reader hands it to the stream */
	static void sendVideo(IMediaStream stream, byte[] data, long timecode)
	{
		// Size and timecode are set before addVideoData hands the bytes over as one complete
		// message.
		stream.setVideoSize(data.length);
		stream.setVideoTC(timecode);
		stream.addVideoData(data, 0, data.length);
	}

	/**
	 * Checks that an edge stream given the three repeater items for chunk 1 rebuilds that chunk,
	 * with its duration from the end item's timecode and its bytes equal to the TS packets
	 * carried.
	 */
	@Test
	public void repeaterEdgeStreamRebuildsChunksFromOriginItems() throws Exception
	{
		// the edge packetizer definition with the repeater receiver class LiveStreamPacketizerUtils stores
		LiveStreamPacketizerItem edgeItem = new LiveStreamPacketizerItem("cupertinostreamingrepeater", LiveStreamPacketizerCupertino.class.getName());
		edgeItem.setLiveRepeaterReceiverClass("com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater.CupertinoStreamerLiveRepeaterReceiver");
		// The definition is flagged as a repeater before the edge stream starts repeating with it.
		edgeItem.setRepeater(true);
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(edgeItem.getName(), edgeItem);

		// the edge stream LiveMediaStreamReceiver plays into: repeating starts with the packetizer/repeater names
		IMediaStream stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 7, new WMSProperties());
		stream.setName("w1edge");
		// Repeating starts with the definition name and the streamer name; the edge packetizer is
		// then found under the definition name.
		stream.initLiveStreamRepeating(edgeItem.getName(), STREAMER);

		// Three 188-byte TS packets, each with only its 0x47 sync byte set.
		byte[] ts = new byte[188 * 3];
		for (int i = 0; i < 3; i++)
			ts[i * 188] = 0x47;
		// Start, TS data and end items for chunk 1 with sequence numbers 1, 2 and 3; the end item
		// at 10000 ms gives the duration checked below.
		sendVideo(stream, repeaterItem(1, 0, 1, 1, null), 0);
		sendVideo(stream, repeaterItem(3, 0, 2, 1, ts), 0);
		sendVideo(stream, repeaterItem(2, 10000, 3, 1, null), 10);

		// With create false, the packetizer must already exist, made while the edge stream
		// received the items.
		ILiveStreamPacketizer packetizer = appInstance.getStreams().getLiveStreamPacketizer("w1edge", edgeItem.getName(), false);
		assertTrue(packetizer instanceof LiveStreamPacketizerCupertino);
		assertTrue(packetizer.isRepeaterEdge());
		LiveStreamPacketizerCupertinoChunk chunk = ((LiveStreamPacketizerCupertino)packetizer).getChunkById(1);
		assertNotNull(chunk);
		assertEquals(10000, chunk.getDuration());
		assertEquals(1, chunk.getVideoCount());
		// The chunk body is the 564 bytes sent, unchanged.
		assertTrue(Arrays.equals(ts, bytes(chunk)));
	}

	/** the IoSession ServerHandler hands on: its session info under the (hidden) attribute name */
	static IoSession ioSession(final RtmpSessionInfo info)
	{
		// A dynamic proxy stands in for the MINA session; every getAttribute call returns the
		// given session info, whatever the key.
		return (IoSession)Proxy.newProxyInstance(CupertinoStreamingTest.class.getClassLoader(), new Class[] {IoSession.class}, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getAttribute": return info;
				case "hashCode": return 1;
				// Identity equality and a fixed hash let the proxy work as a map key.
				case "equals": return proxy == args[0];
				case "toString": return "w1session";
				default: break;
			}
			// Other methods return zero for boolean, int and long return types, because a proxy
			// returning null for a primitive return type throws NullPointerException; object
			// returns get null.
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

	static RtmpResponseMessage serve(IHTTPStreamerAdapter target, String path)
	{
		// A minimal HTTP/1.1 GET with a Host header, ending in the blank line.
		byte[] header = ("GET /" + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes();
		RtmpRequestMessage req = new RtmpRequestMessage();
		ByteBuffer body = ByteBuffer.allocate(header.length);
		body.put(header);
		// flip sets the limit to the written length and rewinds to 0, so the request can be read
		// from the start.
		body.flip();
		req.setBody(body);
		req.setHeaderLength(header.length);
		req.setContentLength(0);
		req.setPath(path);
		req.setVHost(vhost);
		req.setType(2);
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		// Calls service directly with a session info built from false and an empty string; the
		// answer is read from resp afterwards.
		target.service(ioSession(new RtmpSessionInfo(false, "")), req, resp);
		return resp;
	}

	/**
	 * Reaches setResponseBody through an anonymous adapter subclass and checks that a range
	 * starting at 0 but shorter than the body is sent as partial content.
	 */
	@Test
	public void byteRangeFromStartOfPartOfBodyIsPartial() throws Exception
	{
		// the response stream class is named by a hidden string; set as the vhost config loader would
		((VHost)vhost).setByteArrayOutputStreamBaseClassPath("com.lanteza.util.FasterByteArrayOutputStream");
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		int sent = new HTTPStreamerAdapterCupertinoStreamer()
		{
			int send() throws IOException
			{
				return setResponseBody(new byte[100], new HTTPStreamerByteRange(0, 10), new HTTPStreamerResponse(resp));
			}
		}.send();
		// Of the 100-byte body only the 10 range bytes are sent, and the code is 206 Partial
		// Content instead of 200.
		assertEquals(10, sent);
		assertEquals(206, resp.getResponseCode());
	}

	@Test
	public void playlistAndKeyRequestsThroughServiceAreAnswered404() throws Exception
	{
		// the request header is decoded with a hidden charset name: no URL reaches the adapter, it answers 404
		assertEquals(404, serve(adapter, "w1hls/_definst_/mp3:sample.mp3/playlist.m3u8").getResponseCode());
		// A key request takes the same path and is also answered 404.
		assertEquals(404, serve(adapter, "w1hls/_definst_/mp3:sample.mp3/key1234.key").getResponseCode());
	}
}
