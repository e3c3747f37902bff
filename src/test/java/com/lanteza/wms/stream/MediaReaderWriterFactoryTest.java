package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.io.RandomAccessReaderBase;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRecommendedBufferSize;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameSynchronizedText;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Media files read by the readers MediaReaderFactory makes from the vhost's reader list and
 * written by the writers MediaWriterFactory makes from the writer list.
 */
public class MediaReaderWriterFactoryTest
{
	/**
	 * A random access reader named by the reader property (the way a configured reader class is): it holds
	 * the bytes of the file the stream's file mapper names. The program's own file reader stops at its
	 * (hidden) file open mode.
	 */
	public static class MemoryFileReader extends RandomAccessReaderBase
	{
		private File file = null;
		private byte[] data = null;

		public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
		{
			super.init(appInstance, stream, basePath, mediaName, mediaExtension);
			file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		}

		public void open() throws IOException
		{
			data = Files.readAllBytes(file.toPath());
			pos = 0;
		}

		public void close()
		{
			data = null;
		}

		public boolean isOpen()
		{
			return data != null;
		}

		public int read(byte[] buffer, int offset, int length)
		{
			if (data == null || pos >= data.length)
				return -1;
			int n = (int)Math.min(length, data.length - pos);
			System.arraycopy(data, (int)pos, buffer, offset, n);
			pos += n;
			return n;
		}

		public boolean exists()
		{
			return file.exists();
		}

		public long lastModified()
		{
			return file.lastModified();
		}

		public long length()
		{
			return file.length();
		}
	}

	static IVHost vhost;
	static IApplicationInstance appInstance;
	static File storage;

	@BeforeClass
	public static void setUp() throws Exception
	{
		File home = Files.createTempDirectory("w4media").toFile();
		storage = new File(home, "content");
		storage.mkdirs();
		vhost = VHostSingleton.getInstance("_w4mediaTest_", true);
		try
		{
			VHostSingleton.init("_w4mediaTest_", home.getAbsolutePath());
		}
		catch (Exception e)
		{
			// the home path is set first; the rest of the start needs the (hidden) config files
		}
		new File(com.lanteza.wms.application.Application.getApplicationPath(vhost, "vod")).mkdirs();
		appInstance = vhost.getApplication("vod").getAppInstance("_definst_");
		appInstance.setStreamStorageDir(storage.getAbsolutePath());

		// what MediaReaderUtils/MediaWriterUtils put in the lists for each reader/writer of the config file
		vhost.getMediaReaders().getMediaReaderDefs().put("mp3", readerItem("mp3", MediaReaderMP3.class, MemoryFileReader.class));
		vhost.getMediaReaders().getMediaReaderDefs().put("mp4", readerItem("mp4", MediaReaderH264.class, DirectRandomAccessReader.class));
		vhost.getMediaWriters().getMediaWriterDefs().put("flv", writerItem("flv", MediaWriterFLV.class));
		vhost.getMediaWriters().getMediaWriterDefs().put("mp4", writerItem("mp4", MediaWriterH264.class));
	}

	static MediaReaderItem readerItem(String name, Class<?> readerClass, Class<?> randomAccessReaderClass)
	{
		MediaReaderItem item = new MediaReaderItem(name, readerClass.getName());
		item.setFileExtension(name);
		// the reader properties are read under a hidden key: the config loader fills it the same way
		item.getProperties().setProperty("", randomAccessReaderClass.getName());
		return item;
	}

	static MediaWriterItem writerItem(String name, Class<?> writerClass)
	{
		MediaWriterItem item = new MediaWriterItem(name, writerClass.getName());
		item.setFileExtension(name);
		return item;
	}

	static IMediaStream stream(String name, String ext)
	{
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(name, null, ext, "", 0, -1, 1);
		return stream;
	}

	/** MPEG-1 layer III, 44100 Hz, 128 kbps, joint stereo: 417 byte frames */
	static void writeMP3(File file, int frames) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file);
		byte[] frame = new byte[417];
		frame[0] = (byte)0xff;
		frame[1] = (byte)0xfb;
		frame[2] = (byte)0x90;
		frame[3] = (byte)0x64;
		for (int i = 0; i < frames; i++)
		{
			frame[416] = (byte)i; // marks the frame
			out.write(frame);
		}
		out.close();
	}

	@Test
	public void mp3FileReadThroughFactory() throws Exception
	{
		writeMP3(new File(storage, "tone.mp3"), 100);
		IMediaStream stream = stream("tone", "mp3");

		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), "MP3");
		assertTrue(reader instanceof MediaReaderMP3);
		reader.init(appInstance, stream, "mp3", appInstance.getStreamStoragePath(), "tone");
		reader.open(appInstance.getStreamStoragePath(), "tone");
		assertTrue(reader.isOpen());
		assertEquals(41700, reader.getLength());
		// 100 frames of 1152 samples at 44100 Hz
		assertEquals(Math.round(1000.0 * 1152 * 100 / 44100), reader.getDuration());
		reader.close();

		// the program's own use: stream length from the reader the factory makes
		assertEquals(2.612, StreamUtils.getStreamLength(stream), 0.0005);
	}

	static List<AMFPacket> readTo(IMediaReader reader, PlaylistCursor cursor, long maxTC)
	{
		List<AMFPacket> read = new ArrayList<AMFPacket>();
		cursor.getWriteControl().setMaxTC(maxTC);
		reader.writePackets(read, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
		return read;
	}

	@Test
	public void mp3SeekAndSavedStreamPositionResumeOnFrames() throws Exception
	{
		writeMP3(new File(storage, "seek.mp3"), 100);
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), "mp3");
		reader.init(appInstance, stream("seek", "mp3"), "mp3", appInstance.getStreamStoragePath(), "seek");
		reader.open(appInstance.getStreamStoragePath(), "seek");

		// seek to 1 s: the position of the next frame header and its sample
		PlaylistSeekResult seek = reader.seek(1000, 1);
		assertEquals(1000, seek.getResultTimecode(), 30);
		reader.setStreamPosition(seek.getStreamPos());
		PlaylistCursor cursor = new PlaylistCursor();
		List<AMFPacket> read = readTo(reader, cursor, 1);
		assertEquals(1, read.size());
		assertEquals(0xfb, read.get(0).getData()[2] & 0xff);

		// a saved position (a player switching streams) resumes at the next frame, not further on
		IMediaReaderStreamPosition saved = reader.getStreamPosition();
		AMFPacket next = readTo(reader, cursor, 1).get(0);
		reader.setStreamPosition(saved);
		List<AMFPacket> again = readTo(reader, cursor, 1);
		assertEquals(1, again.size());
		assertEquals(next.getAbsTimecode(), again.get(0).getAbsTimecode());
		assertEquals(next.getData()[next.getSize() - 1], again.get(0).getData()[again.get(0).getSize() - 1]);
		reader.close();
	}

	@Test
	public void factoriesFindItemsByLowerCaseNameOnly()
	{
		assertTrue(MediaWriterFactory.getInstance(vhost.getMediaWriters(), "MP4", stream("a", "mp4")) instanceof MediaWriterH264);
		assertNull(MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), "xyz"));
		assertNull(MediaWriterFactory.getInstance(vhost.getMediaWriters(), "xyz", stream("a", "flv")));
	}

	@Test
	public void mp4ReaderFindsFileTheMapperNames() throws Exception
	{
		File mp4 = new File(storage, "clip.mp4");
		Files.write(mp4.toPath(), new byte[] {0, 0, 0, 8, 'f', 'r', 'e', 'e'});
		IMediaStream stream = stream("clip", "mp4");

		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), "mp4");
		assertTrue(reader instanceof MediaReaderH264);
		reader.init(appInstance, stream, "mp4", appInstance.getStreamStoragePath(), "clip");
		// the configured reader class (DirectRandomAccessReader) points at content/clip.mp4
		assertEquals(8, reader.getLength());
		// reading stops here: the file open mode of DirectRandomAccessReader is a hidden string
		reader.open(appInstance.getStreamStoragePath(), "clip");
		assertFalse(reader.isOpen());
	}

	@Test
	public void id3FramesReadBackTheirLastFourByteField()
	{
		// body as serializeBody lays it out: encoding, language, formats, then text, 0, 4-byte time per line
		byte[] b = {3, 'e', 'n', 'g', 2, 1, 'o', 'n', 'e', 0, 0, 0, 3, (byte)0xe8, 't', 'w', 'o', 0, 0, 0, 7, (byte)0xd0};
		ID3V2FrameSynchronizedText sylt = new ID3V2FrameSynchronizedText();
		sylt.deserializeBody(b, 0, b.length);
		assertEquals(2, sylt.getContentDescriptors().size());
		assertEquals(2000, sylt.getContentDescriptors().get(1).getTimecode());

		ID3V2FrameRecommendedBufferSize rbuf = new ID3V2FrameRecommendedBufferSize();
		rbuf.setOffsetToNextTag(500);
		b = new byte[rbuf.getBodySize()];
		rbuf.serializeBody(b, 0);
		rbuf.setOffsetToNextTag(0);
		rbuf.deserializeBody(b, 0, b.length);
		assertEquals(500, rbuf.getOffsetToNextTag());
	}

	@Test
	public void speexPacketsAreValidatedFrameByFrame()
	{
		// narrowband mode 1 (43 bits) then a wideband layer of mode 1 (36 bits), padded to 10 bytes
		assertTrue(SpeexUtils.validatePacket(new byte[] {0x08, 0, 0, 0, 0, 0x12, 0, 0, 0, 0}, 0, 10));
		// narrowband mode 5 needs 300 bits: 80 are too few
		assertFalse(SpeexUtils.validatePacket(new byte[] {0x28, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, 10));
	}

	static ByteBuffer buf(int... bytes)
	{
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			b[i] = (byte)bytes[i];
		return ByteBuffer.wrap(b);
	}

	@Test
	public void mp3PacketsRecordedByFactoryWriterAsFLV() throws Exception
	{
		// audio packets as a player reads them from the MP3 reader (the way RTPPlayer.readTo asks for them)
		writeMP3(new File(storage, "song.mp3"), 50);
		IMediaStream playStream = stream("song", "mp3");
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), "mp3");
		reader.init(appInstance, playStream, "mp3", appInstance.getStreamStoragePath(), "song");
		reader.open(appInstance.getStreamStoragePath(), "song");
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistWriteControl writeControl = cursor.getWriteControl();
		writeControl.setMaxTC(60);
		List<AMFPacket> read = new ArrayList<AMFPacket>();
		reader.writePackets(read, cursor, writeControl, cursor.getWriteResults(), new long[8], null);
		reader.close();
		// frames of 1152 samples at 44100 Hz, up to the first at or past 60 ms
		assertEquals(4, read.size());
		assertEquals(78, read.get(3).getAbsTimecode());

		// recorded with one video packet: the writer lists hold each packet's time since the previous one of its kind
		IMediaStream stream = stream("rec", "flv");
		IMediaWriter writer = MediaWriterFactory.getInstance(vhost.getMediaWriters(), "flv", stream);
		assertTrue(writer instanceof MediaWriterFLV);

		List<ByteBuffer> audio = new ArrayList<ByteBuffer>();
		List<ByteBuffer> video = new ArrayList<ByteBuffer>();
		List<ByteBuffer> data = new ArrayList<ByteBuffer>();
		List<Long> audioTC = new ArrayList<Long>();
		List<Long> videoTC = new ArrayList<Long>();
		List<Long> dataTC = new ArrayList<Long>();
		long last = 0;
		for (AMFPacket packet : read)
		{
			audio.add(packet.getDataBuffer());
			audioTC.add(packet.getAbsTimecode() - last);
			last = packet.getAbsTimecode();
		}
		video.add(buf(0x12, 9, 9)); videoTC.add(20L);
		writer.writePackets(audio, video, data, audioTC, videoTC, dataTC, null, true, true);

		File flv = new File(storage, "rec.flv");
		assertTrue(flv.exists());
		InputStream in = new FileInputStream(flv);
		byte[] sig = new byte[3];
		assertEquals(3, in.read(sig));
		assertEquals("FLV", new String(sig));
		in.close();

		in = new FileInputStream(flv);
		assertTrue(FLVUtils.readHeader(in));
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		AMFPacket p;
		while ((p = FLVUtils.readChunk(in)) != null)
			packets.add(p);
		in.close();

		// header metadata, the empty audio packet written first, then the packets interleaved by time
		List<String> media = new ArrayList<String>();
		for (AMFPacket packet : packets)
		{
			if (packet.getType() == 8 || packet.getType() == 9)
				media.add(packet.getType() + "@" + packet.getTimecode() + ":" + packet.getSize());
		}
		assertEquals("[8@0:0, 8@0:418, 9@20:3, 8@26:418, 8@52:418, 8@78:418]", media.toString());
		// MP3 audio tag byte, then the frame header as read
		byte[] first = packets.get(2).getData();
		assertEquals(0x2f, first[0] & 0xff);
		assertEquals(0xff, first[1] & 0xff);
		assertEquals(0xfb, first[2] & 0xff);
	}
}
