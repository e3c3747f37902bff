package com.lanteza.wms.stream.record;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.StreamTestHost;

/**
 * Recording a published stream: a record stream made by the factory takes the packets into its RecordReceiver,
 * which writes through the media writer the writer list gives for the stream's extension. The hand-over to the
 * writer thread (MediaStreamRecordWriter) keys its queue by hidden strings, so the test stops before it.
 */
public class MediaStreamRecordTest
{
	/**
	 * First byte 0x12 is an FLV video tag header. The high nibble 1 marks a key frame and the low
	 * nibble 2 is the codec id that getPublishVideoCodecId reports.
	 */
	static final byte[] KEY = new byte[] { 0x12, 11, 12, 13, 14, 15 };
	/**
	 * The high nibble 2 is the codec id that getPublishAudioCodecId reports.
	 */
	static final byte[] AUDIO = new byte[] { (byte)0x2F, 1, 2 };	// MP3 audio

	@Test
	public void publishedStreamTakenForRecording() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("rec1");
		IMediaStream stream = MediaStreamFactory.createStream("record", appInstance.getStreams(), 9101);
		assertTrue(stream instanceof MediaStreamRecord);
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(true);
		stream.setName("show", "flv");
		stream.startPublishing();

		StreamTestHost.publishVideo(stream, KEY, 0);
		stream.setAudioTC(20, true);
		stream.setAudioSize(AUDIO.length);
		stream.startAudioPacket();
		stream.addAudioData(AUDIO, 0, AUDIO.length);

		assertEquals(2, stream.getPublishVideoCodecId());
		assertEquals(2, stream.getPublishAudioCodecId());
		// Once a packet is complete, the missing count goes back to the whole packet size (6), not
		// 0.
		assertEquals(KEY.length, stream.getVideoMissing());

		File file = stream.getStreamFileForWrite();
		assertEquals("show.flv", file.getName());
		// Both sides are made canonical so that relative and absolute forms of the storage path
		// compare equal.
		assertEquals(new File(appInstance.getStreamStoragePath()).getCanonicalFile(), file.getParentFile().getCanonicalFile());

		// the writer the receiver makes for the stream's extension
		IMediaWriter writer = MediaWriterFactory.getInstance(appInstance.getVHost().getMediaWriters(), stream.getExt(), stream);
		assertTrue(writer instanceof MediaWriterFLV);
	}

	@Test
	public void partialPacketWaitsForItsMissingBytes() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("rec2");
		IMediaStream stream = MediaStreamFactory.createStream("record", appInstance.getStreams(), 9102);
		stream.setOpen(true);
		stream.setName("part", "flv");
		stream.startPublishing();
		stream.setVideoTC(0, true);
		stream.setVideoSize(KEY.length);
		stream.startVideoPacket();
		stream.addVideoData(KEY, 0, 2);
		// 6 declared bytes minus the 2 given leave 4 missing. The codec id stays -1 until the
		// packet is whole.
		assertEquals(4, stream.getVideoMissing());
		assertEquals(-1, stream.getPublishVideoCodecId());
		// Offset 2 and length 4 give the remaining bytes of the 6-byte packet.
		stream.addVideoData(KEY, 2, 4);
		assertEquals(KEY.length, stream.getVideoMissing());
		assertEquals(2, stream.getPublishVideoCodecId());
	}
}
