package com.lanteza.wms.stream.live;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.StreamTestHost;

/**
 * Live receive and play: a live stream made by the factory from the stream type list (MediaStreamLive with its
 * LiveReceiver), packets handed to a LivePlayer of a client's play stream through the client's response turn.
 */
public class MediaStreamLiveTest
{
	static final byte[] KEY = new byte[] { 0x12, 11, 12, 13, 14, 15 };	// Sorenson key frame
	static final byte[] INTER = new byte[] { 0x22, 21, 22, 23 };			// Sorenson inter frame

	@Test
	public void liveReceivedAndPlayedToClient() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("live1");
		appInstance.setStreamType("live");
		MediaStreamMap streams = appInstance.getStreams();

		// the live stream (not one the licence counts: made directly by the factory, behind the receive check)
		IMediaStream source = MediaStreamFactory.createStream("live", streams, 9001);
		assertTrue(source instanceof MediaStreamLive);
		source.setOpen(true);
		source.setPlay(false);
		source.setName("cam1");
		// Packets reach the play list only after flush.
		StreamTestHost.publishVideo(source, KEY, 0);
		source.flush();

		// the client's play command: it joins the live stream at its newest packet
		Client client = StreamTestHost.client(appInstance, 101);
		IMediaStream play = StreamTestHost.playCommand(client, 1, "cam1");
		assertTrue(play.getPlayer() instanceof MediaStreamLivePlay);
		assertEquals("cam1", play.getName());
		// The first turn is empty: the player joined at the newest packet and nothing has been
		// published since.
		assertEquals(0, StreamTestHost.respond(client).length);

		StreamTestHost.publishVideo(source, INTER, 40);
		StreamTestHost.publishVideo(source, KEY, 80);
		source.flush();
		// All three packets are kept, including the one published before the client joined.
		assertEquals(3, source.getPlayPackets().size());
		assertEquals(80, source.getLastKeyFrame().getAbsTimecode());
		assertEquals(2, source.getPublishVideoCodecId());
		assertSame(source, streams.getStream("cam1"));

		// the player starts at a key frame: the inter frame before it is not sent
		byte[] out = StreamTestHost.respond(client);
		assertTrue(StreamTestHost.contains(out, KEY));
		assertFalse(StreamTestHost.contains(out, INTER));

		StreamTestHost.publishVideo(source, INTER, 120);
		source.flush();
		// This turn sends only what came after the previous turn, so the key frame is not sent
		// again.
		out = StreamTestHost.respond(client);
		assertTrue(StreamTestHost.contains(out, INTER));
		assertFalse(StreamTestHost.contains(out, KEY));
	}

	@Test
	public void packetCompleteOnlyWhenAllBytesArrived() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("live2");
		IMediaStream source = MediaStreamFactory.createStream("live", appInstance.getStreams(), 9002);
		source.setOpen(true);
		source.setName("cam2");

		source.setVideoTC(0, true);
		source.setVideoSize(KEY.length);
		source.startVideoPacket();
		// Only 4 of the 6 bytes arrive: 6 - 4 = 2 still missing, and flush must not release the
		// partial packet.
		source.addVideoData(KEY, 0, 4);
		assertEquals(2, source.getVideoMissing());
		source.flush();
		assertNull(source.getLastKeyFrame());

		source.addVideoData(KEY, 4, 2);
		// Once the last 2 bytes arrive, the missing count reads back the full packet size.
		assertEquals(KEY.length, source.getVideoMissing());
		source.flush();
		assertEquals(1, source.getPlayPackets().size());
		assertArrayEquals(KEY, source.getLastKeyFrame().getData());
	}

	@Test
	public void licenceStopsPacketsOfCountedStream() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("live3");
		MediaStreamMap streams = appInstance.getStreams();
		// a stream held by the stream map is counted by the licence: with no licence its packets are refused
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setName("cam3");
		// The first publish may throw the refusal; the second is outside the try and must be
		// refused without throwing.
		try
		{
			StreamTestHost.publishVideo(stream, KEY, 0);
		}
		catch (RuntimeException e)
		{
			// the refusal notice is a hidden encoded string that does not decode here
		}
		StreamTestHost.publishVideo(stream, KEY, 40);
		stream.flush();
		assertEquals(0, stream.getPlayPackets().size());
		assertNull(stream.getLastKeyFrame());
	}

	@Test
	public void liveRecordStreamReceivesLivePackets() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("live4");
		IMediaStream stream = MediaStreamFactory.createStream("live-record", appInstance.getStreams(), 9004);
		assertTrue(stream instanceof MediaStreamLiveRecord);
		assertTrue(stream.getPlayer() instanceof MediaStreamLivePlay);
		stream.setOpen(true);
		stream.setName("cam4");
		StreamTestHost.publishVideo(stream, KEY, 0);
		StreamTestHost.publishVideo(stream, INTER, 40);
		stream.flush();
		// The live-record stream keeps both the key frame and the inter frame.
		assertEquals(2, stream.getPlayPackets().size());
		assertEquals(2, stream.getPublishVideoCodecId());
	}
}
