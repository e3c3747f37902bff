/*
 * Checks that streams are built from the virtual host's stream type list, where each type names a
 * base stream class and an optional play class. Each test takes its own application instance, so
 * types registered by one test do not reach another. The cases covered are: the built-in types,
 * picking the instance's stream type for a client stream, passing configured properties to the
 * stream, and getting null for an unknown type or a class that cannot be loaded.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.live.MediaStreamLiveRecord;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Streams are made by MediaStreamFactory from the stream type list of the virtual host (base class + play class).
 */
public class MediaStreamFactoryTest
{
	@Test
	public void eachStreamTypeMadeFromTheList() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("factory1");
		MediaStreamMap streams = appInstance.getStreams();

		assertStream(streams, "live", MediaStreamLive.class, MediaStreamLivePlay.class);
		// Base class and play class vary separately: "file" and "mediacaster" share
		// MediaStreamLive and differ only in their player.
		assertStream(streams, "file", MediaStreamLive.class, MediaStreamFilePlay.class);
		assertStream(streams, "record", MediaStreamRecord.class, MediaStreamFilePlay.class);
		assertStream(streams, "live-record", MediaStreamLiveRecord.class, MediaStreamLivePlay.class);
		assertStream(streams, "mediacaster", MediaStreamLive.class, MediaStreamMediaCasterPlay.class);
	}

	/**
	 * Compares exact classes, so a subclass would fail. It also checks that 500 is kept as the
	 * source and that the player points back to its stream.
	 */
	private void assertStream(MediaStreamMap streams, String type, Class<?> baseClass, Class<?> playClass)
	{
		IMediaStream stream = MediaStreamFactory.createStream(type, streams, 500);
		assertEquals(baseClass, stream.getClass());
		assertEquals(type, stream.getStreamType());
		assertEquals(500, stream.getSrc());
		assertSame(streams, stream.getStreams());
		assertEquals(playClass, stream.getPlayer().getClass());
		assertSame(stream, stream.getPlayer().getParent());
	}

	@Test
	public void clientStreamGetsTheInstanceStreamType() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("factory2");
		appInstance.setStreamType("record");
		// Client 201, stream id 3, with the instance type set to "record" just before, so the
		// stream comes out as MediaStreamRecord.
		IMediaStream stream = appInstance.getStreams().getStream(StreamTestHost.client(appInstance, 201), 3, true);
		assertTrue(stream instanceof MediaStreamRecord);
		assertEquals("record", stream.getStreamType());
		// Asking again with the same client number and id returns the stream already made, not a
		// second one.
		assertSame(stream, appInstance.getStreams().getStream(StreamTestHost.client(appInstance, 201), 3, true));
	}

	@Test
	public void typePropertiesReachTheStream() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("factory3");
		// No play class is given, so the stream gets no player.
		StreamItem item = new StreamItem("live-props", "com.lanteza.wms.stream.live.MediaStreamLive", null);
		item.setProperty("someStreamProperty", "42");
		appInstance.getVHost().getStreamTypes().getStreamDefs().put(item.getName(), item);

		IMediaStream stream = MediaStreamFactory.createStream("live-props", appInstance.getStreams(), 7);
		// The property is stored as the string "42" and read back as the int 42.
		assertEquals(42, stream.getProperties().getPropertyInt("someStreamProperty", 0));
		assertNull(stream.getPlayer());
	}

	@Test
	public void unknownTypeOrMissingClassGivesNoStream() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("factory4");
		assertNull(MediaStreamFactory.createStream("no-such-type", appInstance.getStreams(), 1));

		// The type is listed, but its class name cannot be loaded; this also yields null rather
		// than an exception.
		appInstance.getVHost().getStreamTypes().getStreamDefs().put("broken", new StreamItem("broken", "com.lanteza.NoSuchStream", null));
		assertNull(MediaStreamFactory.createStream("broken", appInstance.getStreams(), 1));
	}
}
