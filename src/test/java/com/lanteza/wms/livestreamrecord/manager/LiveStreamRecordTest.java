/*
 * Tests live stream recording. A stream is published and fed groups of pictures (one key frame,
 * then inter frames 40 ms apart). It is recorded through the vhost's record manager or directly by
 * the FLV, media-writer and MP4 recorders. Written files are parsed back into video tags to check
 * their count, timecodes and key-frame starts. The helpers publish, gop and videoTags are shared
 * by the recording tests; gop only feeds a stream made by publish, and a recorder's file is parsed
 * only after stopRecording. A last test checks how an empty crontab hour field steps.
 */
package com.lanteza.wms.livestreamrecord.manager;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMediaWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.util.crontab.CrontabField;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveStreamRecordTest
{
	/**
	 * By the FLV video tag layout, the first data byte's high nibble is the frame type, so
	 * videoTags reports 0x12 for a key frame and 0x22 for an inter frame.
	 */
	static final byte[] KEY = new byte[] { 0x12, 1, 2, 3, 4, 5 };
	static final byte[] INTER = new byte[] { 0x22, 1, 2, 3 };

	static IMediaStream publish(IApplicationInstance appInstance, String name, int id)
	{
		// The stream is registered in the application instance's stream map under the given id, so
		// the manager can find it by name.
		IMediaStream stream = MediaStreamFactory.createStream("live", appInstance.getStreams(), id);
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setName(name);
		return stream;
	}

	/**
	 * The first frame is KEY and the rest INTER, at tc, tc+40, and so on; for example gop(stream,
	 * 120, 4) writes 120, 160, 200, 240. The final flush hands the packets on to listeners.
	 */
	static void gop(IMediaStream stream, long tc, int frames)
	{
		for (int i = 0; i < frames; i++)
		{
			byte[] frame = (i == 0) ? KEY : INTER;
			stream.setVideoTC(tc + i * 40, true);
			stream.setVideoSize(frame.length);
			stream.startVideoPacket();
			stream.addVideoData(frame, 0, frame.length);
		}
		stream.flush();
	}

	/** FLV video tags: (timecode, first data byte) of each tag after the 9 byte header */
	static List<long[]> videoTags(File f) throws Exception
	{
		byte[] d = Files.readAllBytes(f.toPath());
		assertEquals('F', d[0]);
		assertEquals('L', d[1]);
		assertEquals('V', d[2]);
		List<long[]> tags = new ArrayList<long[]>();
		// Skips the 9-byte header and the 4-byte PreviousTagSize0 that follows it.
		int pos = 9 + 4;
		// A tag is read only if its whole 11-byte header is present.
		while (pos + 11 <= d.length)
		{
			int type = d[pos] & 0xff;
			int size = ((d[pos + 1] & 0xff) << 16) | ((d[pos + 2] & 0xff) << 8) | (d[pos + 3] & 0xff);
			// The 24-bit timestamp gets the extended byte as bits 24-31; the long mask keeps that
			// shift from turning the value negative.
			long tc = ((d[pos + 4] & 0xff) << 16) | ((d[pos + 5] & 0xff) << 8) | (d[pos + 6] & 0xff) | ((d[pos + 7] & 0xffL) << 24);
			if (type == 9)
				tags.add(new long[] { tc, d[pos + 11] & 0xff });
			// Moves past the header, the data and the trailing 4-byte previous-tag size.
			pos += 11 + size + 4;
		}
		// The file must end exactly on a tag boundary, so a truncated last tag fails here.
		assertEquals(d.length, pos);
		return tags;
	}

	@Test
	public void vhostManagerRecordsLiveStreamToFLV() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("rec1");
		IMediaStream stream = publish(appInstance, "cam1", 901);
		gop(stream, 0, 3);

		ILiveStreamRecordManager manager = appInstance.getVHost().getLiveStreamRecordManager();
		StreamRecorderParameters params = new StreamRecorderParameters(appInstance);
		File dir = Files.createTempDirectory("rec").toFile();
		params.outputPath = dir.getPath();
		params.segmentationType = "none";
		IStreamRecorder recorder = manager.startRecording(appInstance, "cam1", params);
		assertSame(recorder, manager.getRecorder(appInstance, "cam1"));
		// Polls up to 100 times at 50 ms (about 5 s) for the recorder to reach state 2 before more
		// frames are sent.
		for (int i = 0; i < 100 && recorder.getRecorderState() != 2; i++)
			Thread.sleep(50);
		assertEquals(2, recorder.getRecorderState());
		gop(stream, 120, 4);
		Thread.sleep(200);
		assertEquals(StreamRecorderParameters.DEFAULT_SEGMENTDURATION, recorder.getSegmentDuration());
		manager.stopRecording(appInstance, "cam1");
		assertNull(manager.getRecorder(appInstance, "cam1"));

		File out = new File(recorder.getCurrentFile());
		assertEquals(dir, out.getParentFile());
		List<long[]> tags = videoTags(out);
		// recording starts at the last key frame in the buffer, moved to zero, and takes everything after it
		assertEquals(7, tags.size());
		assertEquals(0, tags.get(0)[0]);
		assertEquals(0x12, tags.get(0)[1]);
		// Tag 4 is the second frame of the later group: 120 + 40 = 160, kept unshifted.
		assertEquals(120 + 40, tags.get(4)[0]);
		assertEquals(0x22, tags.get(6)[1]);
	}

	@Test
	public void secondStartReplacesRunningRecorderAndUnknownStreamWaits() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("rec4");
		IMediaStream stream = publish(appInstance, "cam4", 904);
		gop(stream, 0, 2);
		ILiveStreamRecordManager manager = appInstance.getVHost().getLiveStreamRecordManager();
		File dir = Files.createTempDirectory("recrepl").toFile();
		StreamRecorderParameters params = new StreamRecorderParameters(appInstance);
		params.outputPath = dir.getPath();
		params.segmentationType = "none";
		IStreamRecorder first = manager.startRecording(appInstance, "cam4", params);
		// Starting again under the same name gives a new recorder. The first drops to state 1, and
		// the map keeps only the second.
		IStreamRecorder second = manager.startRecording(appInstance, "cam4", params);
		assertNotSame(first, second);
		assertEquals(1, first.getRecorderState());
		assertSame(second, manager.getRecorder(appInstance, "cam4"));

		// a stream not yet published gets a recorder that waits for it
		IStreamRecorder waiting = manager.startRecording(appInstance, "notyet", new StreamRecorderParameters(appInstance));
		assertNull(waiting.getStream());
		// Two entries: cam4's replacement and the waiting notyet recorder.
		assertEquals(2, manager.getRecordersMap(appInstance).size());
		manager.stopRecording(appInstance, "cam4");
		manager.stopRecording(appInstance, "notyet");
		assertTrue(manager.getRecordersMap(appInstance).isEmpty());
	}

	@Test
	public void flvRecorderSplitsBySize() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("rec2");
		IMediaStream stream = publish(appInstance, "cam2", 902);
		gop(stream, 0, 2);
		File dir = Files.createTempDirectory("recsplit").toFile();

		// as StreamRecorder.startInternalRecorder starts a size-segmented FLV recording
		LiveStreamRecorderFLV recorder = new LiveStreamRecorderFLV();
		recorder.init(appInstance);
		recorder.startRecordingSegmentBySize(stream, new File(dir, "cam2.flv").getPath(), null, 60);
		for (int g = 1; g <= 4; g++)
		{
			// Each pause gives the recorder's thread time to write before the next group, so the
			// size limit is crossed between groups.
			Thread.sleep(120);
			gop(stream, g * 400, 3);
		}
		Thread.sleep(120);
		recorder.stopRecording();

		File[] files = dir.listFiles();
		assertTrue("segments: " + files.length, files.length > 1);
		assertTrue(recorder.getSegmentNumber() > 0);
		for (File f : files)
		{
			List<long[]> tags = videoTags(f);
			assertFalse(tags.isEmpty());
			// Every segment must open on a key frame, so splits happen only there.
			assertEquals(0x12, tags.get(0)[1]);
		}
	}

	@Test
	public void mediaWriterRecorderWritesThroughTheVHostWriter() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("rec5");
		IMediaStream stream = publish(appInstance, "cam5", 905);
		gop(stream, 0, 2);
		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter();
		recorder.setMediaWriterType("flv");
		recorder.init(appInstance);
		// No output path is passed, so the file name comes from the recorder and is read back via
		// getCurrentFile.
		recorder.startRecording(stream, null, false);
		Thread.sleep(150);
		gop(stream, 120, 3);
		Thread.sleep(150);
		recorder.stopRecording();

		// a new file with its FLV header, from the key frame on, at the stream's times
		List<long[]> tags = videoTags(new File(recorder.getCurrentFile()));
		// The 2 buffered frames (0, 40) plus 3 new ones (120, 160, 200) make 5. Tag 2 is the new
		// key frame, and times are not moved.
		assertEquals(5, tags.size());
		assertEquals(0x12, tags.get(2)[1]);
		assertEquals(40, tags.get(1)[0]);
		assertEquals(120, tags.get(2)[0]);
		assertEquals(200, tags.get(4)[0]);
	}

	@Test
	public void mp4RecorderStopsAtItsHiddenFileOpenMode() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("rec3");
		IMediaStream stream = publish(appInstance, "cam3", 903);
		gop(stream, 0, 2);
		File dir = Files.createTempDirectory("recmp4").toFile();
		LiveStreamRecorderMP4 recorder = new LiveStreamRecorderMP4();
		recorder.init(appInstance);
		recorder.startRecording(stream, new File(dir, "cam3.mp4").getPath(), false);
		// the MP4 output is opened with a hidden RandomAccessFile mode: the recorder fails and writes nothing
		assertEquals(-1, recorder.getRecorderState());
		assertNull(recorder.getCurrentFile());
		recorder.stopRecording();
		// Because the open failed, the temporary directory stays empty.
		assertEquals(0, dir.listFiles().length);
	}

	// a segment schedule's hour field left empty takes every hour: it starts at 0 and steps on up to 23
	@Test
	public void scheduleFieldForAllValuesStepsToItsLast()
	{
		CrontabField hour = new CrontabField(false);
		hour.init(CrontabField.HOUR_FIELD, "");
		// With no value given the field spans 0 to 23, so reset yields the first value, 0.
		assertEquals(0, hour.reset());
		hour.set(22);
		assertEquals(23, hour.incrememnt());
		// Stepping past 23 yields -1, marking the end of the range rather than wrapping to 0.
		assertEquals(-1, hour.incrememnt());
	}
}
