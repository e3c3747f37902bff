/*
 * Each test runs on its own application instance with stream type "mediacaster". The first
 * publishes a key frame into a live stream named by the cast id of "camera.stream", then checks
 * that a client's play stream for that name joins it and writes the frame in one response turn.
 * The second plays a name that no stream was published under and expects play() to fail with
 * nothing written.
 */
package com.lanteza.wms.stream.mediacaster;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.StreamTestHost;

/**
 * Playing a pulled stream: the play stream of type "mediacaster" plays the per-cast live stream whose name is the
 * media caster id of the played name.
 */
public class MediaStreamMediaCasterPlayTest
{
	static final byte[] KEY = new byte[] { 0x12, 31, 32, 33, 34 };

	@Test
	public void pulledStreamPlayedThroughItsCastName() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("cast1");
		appInstance.setStreamType("mediacaster");

		// The same id helper the player uses for the played name is used here, so the live stream
		// is stored under the name the player will look up.
		String castName = MediaCasterItem.getIdString("camera.stream", null, null);
		IMediaStream cast = MediaStreamFactory.createStream("live", appInstance.getStreams(), 9201);
		cast.setOpen(true);
		cast.setName(castName);
		StreamTestHost.publishVideo(cast, KEY, 0);
		// The flush puts the key frame among the stream's play packets before the client's player
		// joins, so the first response turn has a frame to send.
		cast.flush();

		Client client = StreamTestHost.client(appInstance, 301);
		IMediaStream play = StreamTestHost.playStream(client, 1, "camera.stream", "flv", -2, -1);
		assertTrue(play.getPlayer() instanceof MediaStreamMediaCasterPlay);
		assertTrue(play.getPlayer().play());

		byte[] out = StreamTestHost.respond(client);
		assertTrue(StreamTestHost.contains(out, KEY));
	}

	@Test
	public void nothingPlayedWhileTheCastStreamIsMissing() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("cast2");
		appInstance.setStreamType("mediacaster");
		Client client = StreamTestHost.client(appInstance, 302);
		IMediaStream play = StreamTestHost.playStream(client, 1, "absent.stream", "flv", -2, -1);
		// With no live stream under the cast id, play() returns false and the response turn then
		// yields zero bytes.
		assertFalse(play.getPlayer().play());
		assertEquals(0, StreamTestHost.respond(client).length);
	}
}
