package com.lanteza.wms.stream.file;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestHost;

/**
 * Playing a file to a client's stream: the play stream of type "file" gets a MediaStreamFilePlay from the stream type
 * list. Its setName builds the file URL with URLUtils.pathToFileURL, whose URL prefix is a hidden string: the URL
 * cannot be made, so the item never reaches the playlist and nothing is played.
 */
public class MediaStreamFilePlayTest
{
	// MPEG-1 layer III, 128 kbit/s, 44.1 kHz frames of 417 bytes with a silent payload
	static void writeMp3(File file, int frames) throws Exception
	{
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		for (int i = 0; i < frames; i++)
		{
			// Every frame carries the same four header bytes followed by zeros; 20 frames make 20
			// * 417 = 8340 bytes.
			byte[] frame = new byte[417];
			frame[0] = (byte)0xFF;
			frame[1] = (byte)0xFB;
			frame[2] = (byte)0x90;
			frame[3] = (byte)0x64;
			out.write(frame);
		}
		out.close();
	}

	@Test
	public void fileItemStopsAtTheHiddenURLPrefix() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("file1");
		appInstance.setStreamType("file");
		writeMp3(new File(appInstance.getStreamStoragePath(), "song.mp3"), 20);

		Client client = StreamTestHost.client(appInstance, 401);
		IMediaStream play = StreamTestHost.playStream(client, 1, "song", "mp3", 0, -1);
		MediaStreamFilePlay filePlay = (MediaStreamFilePlay)play.getPlayer();

		assertEquals("song", play.getName());
		assertEquals("mp3", play.getExt());
		assertEquals(0, filePlay.getPlaylist().size());
		// play() still returns true with an empty playlist; the empty response below shows nothing
		// was sent.
		assertTrue(filePlay.play());
		assertEquals(0, StreamTestHost.respond(client).length);
		assertEquals(0.0, filePlay.length(), 0.0);
	}

	@Test
	public void closedStreamPlaysNothing() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("file2");
		appInstance.setStreamType("file");
		Client client = StreamTestHost.client(appInstance, 402);
		IMediaStream play = StreamTestHost.playStream(client, 1, "song", "mp3", 0, -1);
		// Closing the stream after its name is set is enough to make play() refuse.
		play.setOpen(false);
		assertFalse(play.getPlayer().play());
		play.getPlayer().shutdown();
		// After shutdown the playlist is null, not an empty list.
		assertNull(((MediaStreamFilePlay)play.getPlayer()).getPlaylist());
	}
}
