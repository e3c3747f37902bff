/*
 * Publisher tests publish through an existing application instance and check that the stream map
 * holds or drops the stream. Stream tests run scheduled playlists on the shared test host, each on
 * its own instance and channel name. A Recorder listener collects start and stop events, and the
 * tests poll it against a deadline before calling closeAndWait and asserting. The stream type
 * added before the class runs lives on the shared static host, so it stays for every later test in
 * the same JVM.
 */
package com.lanteza.wms.stream.publish;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Publishing API: Publisher.createInstance publishes into an application instance's stream map; Stream.createInstance
 * runs a scheduled playlist through the publishing providers.
 */
public class PublisherTest
{
	static final byte[] KEY = new byte[] { 0x12, 41, 42, 43 };

	@BeforeClass
	public static void defaultStreamType() throws Exception
	{
		// the publisher's default stream type name is a hidden string; the stream type loader would list the type under it
		StreamTestHost.vhost().getStreamTypes().getStreamDefs().put("", new StreamItem("", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay"));
	}

	@Test
	public void packetsPublishedIntoInstanceReachItsLiveStream() throws Exception
	{
		IVHost vhost = StreamTestHost.vhost();
		// The publisher binds to the same instance object the host hands out for "pub1", as the
		// next assertion checks.
		Publisher publisher = Publisher.createInstance(vhost, StreamTestHost.APP, "pub1");
		assertNotNull(publisher);
		IApplicationInstance appInstance = publisher.getAppInstance();
		assertSame(StreamTestHost.appInstance("pub1"), appInstance);
		// The type is set before publish(), so the stream that publish makes is a MediaStreamLive.
		publisher.setStreamType("live");

		publisher.publish("feed");
		IMediaStream stream = publisher.getStream();
		assertTrue(stream instanceof MediaStreamLive);
		assertSame(stream, appInstance.getStreams().getStream("feed"));

		// the stream is held by the stream map, so the licence counts it: with no licence the packets stop there
		try
		{
			publisher.addVideoData(KEY, 0);
		}
		catch (RuntimeException e)
		{
			// the refusal notice is a hidden encoded string that does not decode here
		}
		// The maximum timecode still reaches 40 although the stream kept no play packets, so the
		// publisher tracks timecodes on its own side.
		publisher.addVideoData(KEY, 40);
		stream.flush();
		assertEquals(0, stream.getPlayPackets().size());
		assertEquals(40, publisher.getMaxTimecode());

		// Unpublishing takes "feed" out of the stream map; close() follows and ends the publisher.
		publisher.unpublish();
		assertNull(appInstance.getStreams().getStream("feed"));
		publisher.close();
	}

	@Test
	public void noPublisherForMissingApplication() throws Exception
	{
		// An unknown application name yields null rather than an exception.
		assertNull(Publisher.createInstance(StreamTestHost.vhost(), "no-such-application", "x"));
	}

	/**
	 * Events are stored as "start|stop name index" in a synchronized list, because the test thread
	 * polls the list while the playlist may be adding to it.
	 */
	static class Recorder implements IStreamActionNotify
	{
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		public void onPlaylistItemStart(Stream stream, PlaylistItem item)
		{
			events.add("start " + item.getName() + " " + item.getIndex());
		}

		public void onPlaylistItemStop(Stream stream, PlaylistItem item)
		{
			events.add("stop " + item.getName() + " " + item.getIndex());
		}
	}

	@Test
	public void scheduledPlaylistOfTwoItemsPlaysInOrder() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("sched1");
		MediaStreamMap streams = appInstance.getStreams();
		// two live sources the items name (published, without packets yet)
		for (String name : new String[] { "srcA", "srcB" })
		{
			// Stream ids come from the letter's char code: 'A' (65) gives 9365 and 'B' (66) gives
			// 9366. Both stay clear of the ids used in the other tests.
			IMediaStream src = MediaStreamFactory.createStream("live", streams, 9300 + name.charAt(3));
			src.setOpen(true);
			src.setName(name);
		}

		Stream stream = Stream.createInstance(appInstance, "channel");
		assertNotNull(stream);
		assertEquals("channel", stream.getPublisher().getStream().getName());
		assertSame(stream.getPublisher().getStream(), streams.getStream("channel"));

		Recorder recorder = new Recorder();
		stream.addListener(recorder);
		// With millisecond times, the 300 lengths below mean 0.3 s per item, so both items finish
		// well inside the 10 s wait.
		stream.setTimesInMilliseconds(true);
		stream.setRepeat(false);
		stream.setUnpublishOnEnd(true);
		// The first call passes true and the second false; the recorded indexes 0 and 1 show that
		// srcB follows srcA in the same playlist.
		stream.play("srcA", -2, 300, true);
		stream.play("srcB", -2, 300, false);

		long end = System.currentTimeMillis() + 10000;
		while (recorder.events.size() < 4 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// closeAndWait runs before the asserts. With unpublish-on-end set, "channel" must be gone
		// from the map by then.
		stream.closeAndWait();

		assertEquals("start srcA 0", recorder.events.get(0));
		assertEquals("stop srcA 0", recorder.events.get(1));
		assertEquals("start srcB 1", recorder.events.get(2));
		assertEquals("stop srcB 1", recorder.events.get(3));
		assertNull(streams.getStream("channel"));
	}

	@Test
	public void missingLiveSourceMovesToNextItem() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("sched2");
		Stream stream = Stream.createInstance(appInstance, "channel2");
		Recorder recorder = new Recorder();
		stream.addListener(recorder);
		stream.setRepeat(false);
		stream.setUnpublishOnEnd(true);
		// The clock starts before play. Both absent sources must be passed over within 1.5 s, even
		// though their lengths, counted in seconds here, are 60.
		long start = System.currentTimeMillis();
		stream.play("absent1", -2, 60, true);
		stream.play("absent2", -2, 60, false);

		long end = start + 1500;
		while (recorder.events.size() < 4 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		stream.closeAndWait();
		assertEquals(4, recorder.events.size());
		assertEquals("start absent2 1", recorder.events.get(2));
		// not held for the 60 s length of the items
		assertTrue(System.currentTimeMillis() - start < 1500);
	}

	@Test
	public void playlistFileStopsAtItsHiddenTagNames() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("sched3");
		File xml = File.createTempFile("w5playlist", ".xml");
		xml.deleteOnExit();
		FileWriter w = new FileWriter(xml);
		w.write("<playlist repeat=\"false\"><video src=\"srcA\" start=\"-2\" length=\"5\"/></playlist>");
		w.close();
		Stream stream = Stream.createInstance(appInstance, "channel3");
		assertFalse(stream.play(xml.getPath()));
		assertEquals(0, stream.getPlaylist().size());
		stream.closeAndWait();
	}

	@Test
	public void playlistEditsKeepIndexesAndTheCurrentItem() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("sched4");
		IMediaStream src = MediaStreamFactory.createStream("live", appInstance.getStreams(), 9350);
		src.setOpen(true);
		src.setName("srcA");

		Stream stream = Stream.createInstance(appInstance, "channel4");
		Recorder recorder = new Recorder();
		stream.addListener(recorder);
		stream.setTimesInMilliseconds(true);
		// A 5000 ms length keeps srcA as the current item for the whole run of edits below.
		stream.play("srcA", -2, 5000, true);
		// Waiting for the first start event makes sure getCurrentItem is set before it is read.
		long end = System.currentTimeMillis() + 1500;
		while (recorder.events.isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals("srcA", stream.getCurrentItem().getName());

		// Trace of the edits: inserting at index 1 gives [srcA 0, srcC 1]. Inserting after srcA
		// then shifts srcC to index 2. "absent" is not in the list, so that insert is refused.
		assertTrue(stream.addToPlaylist(1, "srcC", -2, 1000));
		assertTrue(stream.addToPlaylist("srcA", "srcB", -2, 1000));
		assertFalse(stream.addToPlaylist("absent", "srcD", -2, 1000));
		assertEquals("[srcA 0, srcB 1, srcC 2]", names(stream.getPlaylist()));

		// Removing index 1 drops srcB and renumbers srcC to 1.
		assertTrue(stream.removeFromPlaylist(1));
		assertEquals("[srcA 0, srcC 1]", names(stream.getPlaylist()));
		// the item playing now stays
		assertFalse(stream.removeFromPlaylist("srcA"));
		// Index 0 is the current item, so removing it by index is refused, the same as by name.
		assertFalse(stream.removeFromPlaylist(0));
		assertEquals("[srcA 0, srcC 1]", names(stream.getPlaylist()));
		stream.closeAndWait();
	}

	/**
	 * Joins each item's name and index in list order; List.toString gives the "[a, b]" form the
	 * asserts compare against.
	 */
	static String names(List<PlaylistItem> items)
	{
		List<String> names = new ArrayList<String>();
		for (PlaylistItem item : items)
			names.add(item.getName() + " " + item.getIndex());
		return names.toString();
	}
}
