package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerADPCM;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerG711ALaw;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2190H263;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MP3;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MPEG2;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3106MPEG4;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerScreenCodec;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerSorensonVideo3;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerSpeex;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.STUNMessage;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4LATM;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2250MP3;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTSPServerTest
{
	private static final String VHOST_NAME = "_defaultVHost_";

	// an RTSP DESCRIBE sent to the server's host port: the licence check of the server handler stands before the RTSP server,
	// so without a licence no RTSP answer comes back
	@Test
	public void describeBehindLicenceGate() throws Exception
	{
		Path home = Files.createTempDirectory("w8rtsp");
		Files.createDirectories(home.resolve("conf"));
		for (String name : new String[] {"Server.xml", "VHosts.xml", "VHost.xml", "Application.xml", "log4j.properties"})
			Files.copy(new File("conf", name).toPath(), home.resolve("conf").resolve(name), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty(Bootstrap.PROP_APPHOME, home.toString());

		// the vhost item and host port are put in place the way the (hidden-name) loaders would
		Server server = Server.getInstance();
		VHostItem vhostItem = new VHostItem();
		vhostItem.setName(VHOST_NAME);
		vhostItem.setConfigDir(home.toString());
		server.getVHostList().getVHostMap().put(VHOST_NAME, vhostItem);
		final int port;
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		IVHostNotify listener = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost)
			{
			}

			public void onVHostInit(IVHost vhost)
			{
				HostPort hostPort = new HostPort();
				hostPort.setIpAddress("127.0.0.1");
				hostPort.setPort(port);
				((VHost)vhost).getHostPortsList().add(hostPort);
			}

			public void onVHostShutdownStart(IVHost vhost)
			{
			}

			public void onVHostShutdownComplete(IVHost vhost)
			{
			}

			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
			{
			}
		};
		VHostSingleton.addVHostListener(listener);
		Bootstrap.start();
		try
		{
			assertTrue(server.isRunning());
			int read = 0;
			try (Socket socket = new Socket())
			{
				socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
				socket.setSoTimeout(1500);
				OutputStream out = socket.getOutputStream();
				out.write(("DESCRIBE rtsp://127.0.0.1:" + port + "/live/myStream RTSP/1.0\r\nCSeq: 2\r\nAccept: application/sdp\r\n\r\n").getBytes("US-ASCII"));
				out.flush();
				InputStream in = socket.getInputStream();
				try
				{
					read = in.read();
				}
				catch (SocketTimeoutException e)
				{
					read = -2;
				}
				catch (java.net.SocketException e)
				{
					read = -1;
				}
			}
			assertTrue("no RTSP answer without a licence: " + read, read < 0);
			// no RTSP session was made by the RTSP server
			assertEquals(0, VHostSingleton.getInstance(VHOST_NAME).getRTPContext().getSessions().size());
		}
		finally
		{
			Bootstrap.stop();
			VHostSingleton.removeApplicationListener(listener);
			System.clearProperty(Bootstrap.PROP_APPHOME);
		}
	}

	// an RTP packet with timestamp 80 at 8000 Hz handed to each depacketizer (time sync taken from the RTP timecode):
	// the adjusted timecode that RTCP event handlers ask for is then 10 ms, not -1
	@Test
	public void depacketizersGiveAdjTimecode() throws Exception
	{
		IRTPDePacketizer[] depacketizers = {new RTPDePacketizerADPCM(), new RTPDePacketizerG711ALaw(), new RTPDePacketizerSpeex(),
			new RTPDePacketizerRFC2250MP3(), new RTPDePacketizerRFC3106MPEG4(), new RTPDePacketizerRFC2250MPEG2(),
			new RTPDePacketizerRFC2190H263(), new RTPDePacketizerScreenCodec(), new RTPDePacketizerSorensonVideo3()};
		for (IRTPDePacketizer depacketizer : depacketizers)
		{
			RTPStream rtpStream = new RTPStream(null, "myStream");
			rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
			RTPTrack track = new RTPTrack("1");
			rtpStream.addTrack(track);
			track.setTimescale(8000);
			track.setChannelCount(1);
			byte[] packet = new byte[12 + 160];
			packet[0] = (byte)0x80;
			packet[7] = 80;
			depacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
			assertEquals(depacketizer.getClass().getSimpleName(), 10, ((IRTPTimecodeProvider)depacketizer).getAdjTimecode(track));
		}
	}

	// an H.264 access unit delimiter that carries the picture's I slice (a non-IDR NAL unit) after a start code:
	// the slice header is read where the slice starts, so the packet is taken as a key frame
	@Test
	public void audWithISliceIsKeyFrame()
	{
		byte[] nalUnits = {0, 0, 0, 10, 0x09, (byte)0xF0, 0, 0, 0, 1, 0x41, (byte)0xB8, 0x04, 0x11};
		RTPPacket packet = new RTPPacket();
		packet.setFrameType(2);
		packet.setFixH264WrappingProblems(false);
		packet.addFragment(new PacketFragment(nalUnits, 0, nalUnits.length));
		packet.getH264CodecConfigInfo(null);
		assertEquals(1, packet.getFrameType());
	}

	// an H.264 codec config packet made from SPS and PPS is taken as the video codec config (sequence header)
	@Test
	public void h264CodecConfigPacketIsSequenceHeader()
	{
		byte[] sps = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA};
		byte[] packet = RTPUtils.formatH264CodecConfigPacket(sps, Arrays.asList(new byte[] {0x68, (byte)0xCE, 0x3C, (byte)0x80}), null);
		assertTrue(FLVUtils.isVideoCodecConfig(packet[0] & 0xff, packet[1] & 0xff));
	}

	// MPEG-2 video RTP packets whose MPEG-2 header sets q_scale_type but not the composite display flag: no composite
	// display word is skipped, so the payload starts at the sequence header and the track gets its codec config
	@Test
	public void mpeg2HeaderWithoutCompositeDisplay() throws Exception
	{
		RTPDePacketizerRFC2250MPEG2 depacketizer = new RTPDePacketizerRFC2250MPEG2();
		RTPStream rtpStream = new RTPStream(null, "myStream");
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("1");
		rtpStream.addTrack(track);
		track.setTimescale(90000);
		byte[] payload = {0x04, 0, 0x39, 0, 0x3F, (byte)0xFF, (byte)0xCD, 0x66,
			0, 0, 1, (byte)0xB3, 0x16, 0x01, 0x20, 0x23, (byte)0xFF, (byte)0xFF, (byte)0xE3, (byte)0x80,
			0, 0, 1, 0, 0, 0x0F, (byte)0xFF, (byte)0xF8, 0, 0, 1, 1, 0x12, 0x34};
		for (int ts = 1; ts <= 3; ts++)
		{
			byte[] packet = new byte[12 + payload.length];
			packet[0] = (byte)0x80;
			packet[7] = (byte)(ts * 30);
			System.arraycopy(payload, 0, packet, 12, payload.length);
			depacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
		}
		assertTrue(track.getCodecConfig() != null && track.getCodecConfig()[3] == (byte)0xB3);
	}

	// a binding request whose 5-byte username is padded to 8: the attributes after it are read at their place,
	// so the priority comes back and a fingerprint that does not match is found wrong
	@Test
	public void stunAttributesAfterPaddedUsername() throws Exception
	{
		STUNMessage request = new STUNMessage(STUNMessage.STUN_BINDING_REQUEST);
		request.addAttributeUsername("ab:cd");
		request.addAttributePriority(7935);
		request.addAttributeFingerprint();
		byte[] data = request.serialize();
		STUNMessage parsed = STUNMessage.parseSTUNMessage(data, 0, data.length);
		assertEquals(3, parsed.getAttributes().size());
		assertEquals(STUNMessage.STUN_ATTR_PRIORITY, parsed.getAttributes().get(1).getType());
		assertEquals(STUNMessage.STUN_ATTR_FINGERPRINT, parsed.getAttributes().get(2).getType());
		assertTrue(STUNMessage.isSTUNMessageValid(data, 0, data.length, ""));
		data[data.length - 1] ^= 1;
		assertFalse(STUNMessage.isSTUNMessageValid(data, 0, data.length, ""));
	}

	// a DESCRIBE on a session set to redirect gets the one redirect reply, and the connection is closed after it
	@Test
	public void describeRedirectOneReply() throws Exception
	{
		RTPSession session = new RTPSession("s");
		session.addRTSPStream(new RTPStream(null, "myStream"));
		session.setRedirectSession(true);
		session.setRedirectSessionCode(302);
		session.setRedirectSessionURL("rtsp://127.0.0.1/live/other");
		RTSPResponseMessages responses = new RTSPResponseMessages(null);
		RTSPCore.describe(session, new RTSPRequestMessage(null, new byte[0], 0, 0), responses);
		assertEquals(1, responses.getMessageCount());
		assertEquals(302, responses.getMessages().get(0).getResponseCode());
		assertTrue(responses.isDidClose());
	}

	// an interleaved packet read while an OPTIONS request is deferred is handled once, when that request is done
	@Test
	public void readArrivingWhileARequestIsDeferredIsHandledOnce() throws Exception
	{
		RtmpSessionInfo info = new RtmpSessionInfo(false, "");
		final int[] packets = new int[1];
		info.addRTPInterleaveHandler(0, (IRTPMessageHandler)(addr, buffer, offset, length) -> packets[0]++);
		RtmpRequestMessage pending = new RtmpRequestMessage(info, StreamTestHost.VHOST, 34, false);
		pending.setBody(ByteBuffer.wrap("OPTIONS rtsp://127.0.0.1/live RTSP/1.0\r\nCSeq: 1\r\n\r\n".getBytes()));
		info.setPendingRequest(pending);
		RtmpRequestMessage request = new RtmpRequestMessage(info, StreamTestHost.VHOST, 34, false);
		request.setType(2);
		request.setBody(ByteBuffer.wrap(new byte[] {'$', 0, 0, 2, 7, 7}));
		RTSPRequestAdapter.service(null, request, new RtmpResponseMessage(StreamTestHost.VHOST));
		assertFalse(info.isPendingRequest());
		assertEquals(1, packets[0]);
	}

	// an interleaved audio track of a stream in an RTSP session, to packetize onto
	private static RTPTrack interleavedTrack()
	{
		RTPStream rtpStream = new RTPStream(null, "myStream");
		rtpStream.setSession(new RTPSession("s"));
		RTPTrack track = new RTPTrack("1");
		rtpStream.addTrack(track);
		track.setInterleaved(true);
		return track;
	}

	// an AAC frame of 1600 bytes goes out as one LATM packet: RTP header, length prefix 6 x 0xFF then 70, the frame;
	// an MP3 frame of 2000 bytes goes out in two fragments, the second with fragment offset 1356 in its MPEG audio header
	@Test
	public void packetizersLargeAudioFrames() throws Exception
	{
		RTPTrack track = interleavedTrack();
		RTPPacketizerMPEG4LATM latm = new RTPPacketizerMPEG4LATM();
		latm.init(null, null);
		latm.getDescribeInfo(track, null, null, null, 1, 44100);
		AMFPacket aac = new AMFPacket(AMFPacket.TYPE_8_AUDIO, 0, 2 + 1600);
		aac.getData()[0] = (byte)0xAF;
		aac.getData()[1] = 1;
		aac.getData()[2 + 1599] = 0x55;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		latm.handleAMFPacket(out, null, track, aac, 0);
		byte[] sent = out.toByteArray();
		assertEquals(4 + 12 + 7 + 1600, sent.length);
		assertEquals((byte)0xFF, sent[4 + 12 + 5]);
		assertEquals(70, sent[4 + 12 + 6]);
		assertEquals(0x55, sent[sent.length - 1]);

		RTPPacketizerRFC2250MP3 mp3 = new RTPPacketizerRFC2250MP3();
		mp3.init(null, null);
		AMFPacket mp3Frame = new AMFPacket(AMFPacket.TYPE_8_AUDIO, 0, 1 + 2000);
		mp3Frame.getData()[0] = 0x2F;
		out.reset();
		mp3.handleAMFPacket(out, null, track, mp3Frame, 0);
		sent = out.toByteArray();
		assertEquals(4 + 16 + 1356 + 4 + 16 + 644, sent.length);
		int second = 4 + 16 + 1356 + 4;
		assertEquals(0, sent[4 + 14] | sent[4 + 15]);
		assertEquals(1356, ((sent[second + 14] & 0xFF) << 8) | (sent[second + 15] & 0xFF));
	}
}
