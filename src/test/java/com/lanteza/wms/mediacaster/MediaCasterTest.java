package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.module.ModuleMediaCasterStreamMonitorAdvanced;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.LanguageDescriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.RegistrationDescriptor;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.HostPortSSLConfig;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MediaCasterTest
{
	// a stream pulled in: the application instance's media caster map makes the item, the item makes the caster by the factory
	@Test
	public void acquireCreatesCasterByFactory() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("w8caster");
		MediaCasterStreamMap map = appInstance.getMediaCasterStreams();
		MediaCasterItem rtpDef = new MediaCasterItem("rtp", RTPMediaCaster.class.getName(), "rtp");
		int before = map.getMediaCasterCount();

		MediaCasterStreamItem item = map.acquire("myStream.sdp", rtpDef);
		assertNotNull(item);
		assertTrue(item.getMediaCaster() instanceof RTPMediaCaster);
		assertEquals(before + 1, map.getMediaCasterCount());
		// acquired again under the same name: the same item and caster
		assertTrue(map.acquire("myStream.sdp", rtpDef) == item);

		MediaCasterItem shoutcastDef = new MediaCasterItem("shoutcast", ShoutCastReceiver.class.getName(), "shoutcast");
		MediaCasterStreamItem other = map.acquire("radio.mp3", shoutcastDef);
		assertTrue(other.getMediaCaster() instanceof ShoutCastReceiver);

		map.release(item, true);
		map.release(item, true);
		map.release(other, true);
	}

	// a media caster definition naming no loadable class gives an item without a caster
	@Test
	public void unknownCasterClassGivesNoCaster() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("w8caster2");
		MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire("x.stream", new MediaCasterItem("none", "com.lanteza.NoSuchCaster", "none"));
		assertNotNull(item);
		assertNull(item.getMediaCaster());
		appInstance.getMediaCasterStreams().release(item, true);
	}

	// a bad stream whose name group links to further groups: the monitor's reset pass gathers all linked names
	@Test
	public void monitorResetFollowsLinkedNameGroups() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("w8caster4");
		IMediaStream stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("w8bad");
		IMediaCaster caster = (IMediaCaster)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaCaster.class},
				(p, m, a) -> m.getName().equals("getStream") ? stream : m.getName().equals("hashCode") ? (Object)1 : m.getName().equals("equals") ? (Object)(p == a[0]) : null);
		ModuleMediaCasterStreamMonitorAdvanced monitor = new ModuleMediaCasterStreamMonitorAdvanced()
		{
			{
				streamMonitorResetNameGroups = true; // read under a hidden property name
				badStreams.add(caster);
			}
		};
		// the caster's key is made with hidden strings: the test takes it as the monitor makes it
		Method key = ModuleMediaCasterStreamMonitorAdvanced.class.getDeclaredMethod("getCasterKey", IMediaCaster.class);
		key.setAccessible(true);
		MediaStreamMapGroup group = new MediaStreamMapGroup();
		group.setName("w8group");
		group.add((String)key.invoke(monitor, caster));
		for (int i = 0; i < 4; i++)
		{
			group.add("w8b" + i);
			MediaStreamMapGroup linked = new MediaStreamMapGroup();
			linked.setName("w8linked" + i);
			linked.add("w8b" + i);
			linked.add("w8c" + i);
			appInstance.getStreams().addNameGroup(linked);
		}
		appInstance.getStreams().addNameGroup(group);
		monitor.onValidateMediaCastersStop(appInstance);
	}

	// the live repeater edge's secure connection: a keystore that cannot be read gives no connection, not one in the clear
	@Test
	public void secureConnectWithoutContextConnectsNot() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("w8caster3");
		HostPortSSLConfig cfg = new HostPortSSLConfig();
		cfg.setKeyStorePath(new File("target", "missing.jks").getAbsolutePath());
		cfg.setKeyStorePass("password");
		ServerSocket origin = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try
		{
			NetConnection nc = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
			assertNull(nc.connect("127.0.0.1", origin.getLocalPort(), true, cfg, 2000, null));
		}
		finally
		{
			origin.close();
		}
	}

	// the live repeater edge shares a secure connector per SSL setting: settings with other protocols get other connectors
	@Test
	public void secureSettingsWithOtherProtocolsDiffer()
	{
		HostPortSSLConfig tls11 = new HostPortSSLConfig();
		tls11.setCipherSuites(new String[] {"TLS_AES_128_GCM_SHA256"});
		tls11.setProtocols(new String[] {"TLSv1.1"});
		HostPortSSLConfig tls12 = new HostPortSSLConfig();
		tls12.setCipherSuites(new String[] {"TLS_AES_128_GCM_SHA256"});
		tls12.setProtocols(new String[] {"TLSv1.2"});
		assertNotEquals(tls11.getUniqueId(), tls12.getUniqueId());
	}

	// an RTSP pull whose PLAY reply gives RTP-Info has a sender report made for each track: a whole RTCP SR packet
	@Test
	public void senderReportForTrackIsWholePacket()
	{
		RTPTrack track = new RTPTrack("1");
		track.setSSRC(0x11223344L);
		byte[] sr = RTCPUtils.createSenderReport(track, RTCPUtils.toNtpTime(1000L), 90000, 0, 0);
		assertEquals(200, sr[1] & 0xff);
		assertEquals(sr.length, ((sr[3] & 0xff) + 1) * 4);
		assertEquals(0x11223344L, BufferUtils.byteArrayToLong(sr, 4, 4));
		assertEquals(90000, BufferUtils.byteArrayToLong(sr, 16, 4));
	}

	// an MPEG-TS video packet holding three MPEG-2 pictures (I, B, B) is split per picture: the I picture,
	// followed by two B pictures, is shown after them like every other frame followed by B pictures
	@Test
	public void mpeg2PicturesSplitFromOnePacketAllGetTheirOffsets()
	{
		byte[] data = new byte[27];
		int[] pics = {0x08, 0x18, 0x18};
		for (int p = 0; p < 3; p++)
		{
			data[p * 9 + 2] = 1;
			data[p * 9 + 5] = (byte)pics[p];
			data[p * 9 + 6] = data[p * 9 + 7] = data[p * 9 + 8] = (byte)0xff;
		}
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(data));
		packet.setTimecodeMillis(1000);
		List<RTPPacket> frames = MPEG2Utils.formatPacket(packet, 1000);
		assertEquals(3, frames.size());
		assertEquals(1000, frames.get(0).getTimecodeMillis());
		assertEquals(120, frames.get(0).getTimeoffset());
		assertEquals(0, frames.get(1).getTimeoffset());
	}

	// CRC-32/MPEG-2 over the first len bytes
	private static int crc32(byte[] b, int len)
	{
		int crc = -1;
		for (int i = 0; i < len; i++)
			for (int bit = 7; bit >= 0; bit--)
				crc = ((crc ^ ((b[i] >> bit) & 1) << 31) < 0) ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		return crc;
	}

	// a PSI section (version 0, current, section 0 of 0) with its CRC
	private static byte[] section(int tableId, int tableIdExt, int... body)
	{
		byte[] s = new byte[8 + body.length + 4];
		s[0] = (byte)tableId;
		s[1] = (byte)(0xb0 | (s.length - 3) >> 8);
		s[2] = (byte)(s.length - 3);
		s[3] = (byte)(tableIdExt >> 8);
		s[4] = (byte)tableIdExt;
		s[5] = (byte)0xc1;
		for (int i = 0; i < body.length; i++)
			s[8 + i] = (byte)body[i];
		ByteBuffer.wrap(s).putInt(s.length - 4, crc32(s, s.length - 4));
		return s;
	}

	// a 188-byte TS packet that starts with the given sections (pointer field 0), stuffed with 0xff
	private static byte[] tsPacket(int pid, byte[]... sections)
	{
		byte[] p = new byte[188];
		Arrays.fill(p, (byte)0xff);
		p[0] = 0x47;
		p[1] = (byte)(0x40 | pid >> 8);
		p[2] = (byte)pid;
		p[3] = 0x10;
		p[4] = 0;
		int pos = 5;
		for (byte[] s : sections)
		{
			System.arraycopy(s, 0, p, pos, s.length);
			pos += s.length;
		}
		return p;
	}

	// the packets through the MPEG-TS demultiplexer the way the MPEG-TS depacketizer drives it: program 1's PMT is
	// watched once the PAT is read; gives the PMTs read
	private static List<ProgramMapTable> demux(byte[]... packets) throws Exception
	{
		MPEG2MPTS mpts = new MPEG2MPTS();
		List<ProgramMapTable> pmts = new ArrayList<ProgramMapTable>();
		mpts.listen((IMPEG2StreamListener)Proxy.newProxyInstance(IMPEG2StreamListener.class.getClassLoader(), new Class<?>[] {IMPEG2StreamListener.class}, (proxy, method, args) -> {
			if (method.getName().equals("patAvailable"))
				mpts.startStreamPMT(((ProgramAssociationTable)args[0]).programs.get(1));
			else if (method.getName().equals("pmtAvailable"))
				pmts.add((ProgramMapTable)args[0]);
			return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
		}));
		mpts.startStreamPAT();
		for (byte[] packet : packets)
			mpts.processNewBuffer(packet, 0, packet.length);
		return pmts;
	}

	// the PMTs of programs 2 and 1 in one packet of their shared PID: the second section is read where the first ends,
	// so program 1's PMT (H.264 on PID 0x101) is found
	@Test
	public void secondSectionInPacketReadWhereFirstEnds() throws Exception
	{
		byte[] pat = tsPacket(0, section(0, 1, 0, 1, 0xe1, 0, 0, 2, 0xe1, 0));
		byte[] pmts = tsPacket(0x100, section(2, 2, 0xe2, 1, 0xf0, 0, 0x1b, 0xe2, 1, 0xf0, 0), section(2, 1, 0xe1, 1, 0xf0, 0, 0x1b, 0xe1, 1, 0xf0, 0));
		List<ProgramMapTable> found = demux(pat, pmts);
		assertEquals(1, found.size());
		assertEquals(1, found.get(0).programNo);
		assertEquals(0x101, found.get(0).PCR_PID);
		assertEquals(0x1b, found.get(0).streams.get(0x101).streamType);
	}

	// a PMT whose program descriptors (registration "CUEI") and whose AAC stream's descriptors (language "eng") each end
	// in one stray byte: the descriptors before it are kept and the table is read, with no failure and no endless loop
	@Test(timeout = 10000)
	public void descriptorLoopEndingInStrayByteRead() throws Exception
	{
		byte[] pat = tsPacket(0, section(0, 1, 0, 1, 0xe1, 0));
		byte[] pmt = tsPacket(0x100, section(2, 1, 0xe1, 2, 0xf0, 7, 5, 4, 'C', 'U', 'E', 'I', 0, 0x0f, 0xe1, 2, 0xf0, 7, 10, 4, 'e', 'n', 'g', 0, 0));
		List<ProgramMapTable> found = demux(pat, pmt);
		assertEquals(1, found.size());
		assertEquals(0x43554549, ((RegistrationDescriptor)found.get(0).programDescriptors.get(5).get(0)).formatIdentifier);
		assertTrue(((LanguageDescriptor)found.get(0).streams.get(0x102).descriptors.get(10).get(0)).codes.containsKey("eng"));
	}

	// a TS packet whose adaptation field (no splicing point) carries private data AA BB and an extension with a piecewise
	// rate of 0x3abcde and a seamless splice of type 2 at DTS 0x123456789: each field is read at its own place
	@Test
	public void adaptationFieldReadAtItsPlaces()
	{
		long dts = 0x123456789L;
		int[] field = {0x47, 0x01, 0x01, 0x30, 14, 0x03, 2, 0xaa, 0xbb, 9, 0x7f, 0xfa, 0xbc, 0xde,
			0x20 | (int)(dts >> 29) & 0x0e | 1, (int)(dts >> 22) & 0xff, (int)(dts >> 14) & 0xfe | 1, (int)(dts >> 7) & 0xff, (int)(dts << 1) & 0xfe | 1};
		byte[] packet = new byte[188];
		for (int i = 0; i < field.length; i++)
			packet[i] = (byte)field[i];
		AdaptationField af = new MPEG2MPTS().new MPEG2MPTSBuffer(packet, 0, packet.length).readPacket().adaptationFieldRead();
		assertArrayEquals(new byte[] {(byte)0xaa, (byte)0xbb}, af.privateData);
		assertEquals(0x3abcde, af.piecewiseRate);
		assertEquals(2, af.spliceType);
		assertEquals(dts, af.dtsNextAU);
	}
}
