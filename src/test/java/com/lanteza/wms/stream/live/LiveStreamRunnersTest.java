package com.lanteza.wms.stream.live;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

/**
 * The packetizer runner of a live stream: packets go, in order, to the packetizers named for the stream, each made
 * on the first packet by the stream map from the host's packetizer list. (The stream's packetizer list is split by
 * a hidden separator in LiveReceiver, so the runner is given its names here the way LiveReceiver hands them on.)
 */
public class LiveStreamRunnersTest
{
	public static class RecordingPacketizer extends LiveStreamPacketizerBase
	{
		/**
		 * Static, because the instance is made by class name from the host list; the event indexes
		 * below assume no other test adds events.
		 */
		static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
		{
			events.add(getPacketizerName() + " " + stream.getName() + " " + packet.getAbsTimecode());
		}

		public void internalStartStream(IMediaStream stream)
		{
			events.add(getPacketizerName() + " start " + stream.getName());
		}
	}

	static AMFPacket packet(long tc)
	{
		AMFPacket packet = new AMFPacket(9, 1, 2);
		packet.addData(new byte[] { 0x12, 1 }, 0, 2);
		packet.setTimecodes(tc, tc);
		return packet;
	}

	@Test
	public void packetsHandedInOrderToTheListedPacketizer() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("runner1");
		appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("recpack",
				new LiveStreamPacketizerItem("recpack", RecordingPacketizer.class.getName()));

		IMediaStream stream = MediaStreamFactory.createStream("live", appInstance.getStreams(), 9401);
		stream.setOpen(true);
		stream.setName("packetized");

		LiveStreamPacketizerRunner runner = new LiveStreamPacketizerRunner(stream, appInstance.getVHost().getHandlerThreadPool());
		Map<String, ILiveStreamPacketizer> names = new HashMap<String, ILiveStreamPacketizer>();
		// Values start null; on the first packet the runner fills in an instance only for names
		// the host lists.
		names.put("recpack", null);
		names.put("not-listed", null);
		runner.setLiveStreamPacketizers(names);
		runner.handlePacket(packet(0));
		runner.handlePacket(packet(40));

		long end = System.currentTimeMillis() + 10000;
		// Handling runs on the handler pool, so the test polls up to 10 s for the start event and
		// two packets.
		while (RecordingPacketizer.events.size() < 3 && System.currentTimeMillis() < end)
			Thread.sleep(10);

		assertEquals("recpack start packetized", RecordingPacketizer.events.get(0));
		assertEquals("recpack packetized 0", RecordingPacketizer.events.get(1));
		assertEquals("recpack packetized 40", RecordingPacketizer.events.get(2));
		// The stream map must hand back the same instance the runner holds.
		ILiveStreamPacketizer made = appInstance.getStreams().getLiveStreamPacketizer("packetized", "recpack", false);
		assertSame(made, runner.getLiveStreamPacketizers().get("recpack"));
		assertNull(runner.getLiveStreamPacketizers().get("not-listed"));
		// Shut down here because the host, and so its packetizers, outlive the test.
		made.shutdown();
	}
}
