package com.lanteza.wms.timedtext;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.live.module.ModuleOnTextDataToCEA608;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderWriterFactoryTest;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.srt.TimedTextReaderSRT;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Captions: live onTextData text turned into CEA-608 in the H.264 SEI of the video and decoded back;
 * an SRT file read by the reader TimedTextReaderFactory picks from the vhost reader list.
 */
public class TimedTextTest
{
	static IApplicationInstance appInstance;
	static File storage;

	@BeforeClass
	public static void setUp() throws Exception
	{
		File home = Files.createTempDirectory("w4tt").toFile();
		IVHost vhost = VHostSingleton.getInstance("_w4ttTest_", true);
		try
		{
			VHostSingleton.init("_w4ttTest_", home.getAbsolutePath());
		}
		catch (Exception e)
		{
			// the home path is set first; the rest of the start needs the (hidden) config files
		}
		// The application folder is made before getApplication is asked for "live".
		new File(Application.getApplicationPath(vhost, "live")).mkdirs();
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		storage = new File(home, "content");
		storage.mkdirs();
		appInstance.setStreamStorageDir(storage.getAbsolutePath());
	}

	static AMFPacket keyFrame(long timecode)
	{
		// FLV video body: 0x17 is a key frame (1) with codec 7 (AVC). 0x01 marks an AVC NAL unit
		// packet, followed by a 3-byte composition time of 0. Then comes a 4-byte NAL length of 2
		// and a 2-byte NAL starting 0x65 (type 5, IDR slice). That makes 11 bytes in all.
		byte[] data = new byte[] {0x17, 0x01, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)0x88};
		AMFPacket packet = new AMFPacket(9, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/** text given to ModuleOnTextDataToCEA608 on one stream, decoded from the video SEI on a downstream one */
	static List<TimedTextEntry> roundTrip(String name, String text) throws Exception
	{
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(name);

		// the module as the application loads it, then its stream hook
		ModuleOnTextDataToCEA608 module = new ModuleOnTextDataToCEA608();
		module.onAppStart(appInstance);
		module.onStreamCreate(stream);

		// downstream, the decoder ModuleCEA608ToOnTextData puts on a stream, with a listener of its own
		IMediaStream downstream = new MediaStreamDisconnected();
		downstream.init(appInstance.getStreams(), 0, new WMSProperties());
		downstream.setName(name + "_out");
		final List<TimedTextEntry> decoded = new ArrayList<TimedTextEntry>();
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(downstream);
		decoder.addCaptionListener(new ICEA608CaptionListener()
		{
			public void onCaptionsAdded(ICEA608Decoder captionDecoder, ArrayList<TimedTextEntry> captions)
			{
				decoded.addAll(captions);
			}

			public void onXDSAdded(ICEA608Decoder captionDecoder, ArrayList<XDSCommand> commands)
			{
			}
		});

		module.addClosedCaptionText(stream, text);
		for (int i = 0; i < 4; i++)
		{
			// One SEI holder per frame goes first to the source stream, where the module writes
			// its commands, and then to the downstream decoder. The order of the two calls
			// therefore matters.
			H264SEIMessages sei = new H264SEIMessages();
			// Timecodes 0, 33, 66 and 99 ms, about 30 frames per second.
			AMFPacket frame = keyFrame(i * 33);
			((MediaStream)stream).notifyVideoH264Packet(frame, sei);
			((MediaStream)downstream).notifyVideoH264Packet(frame, sei);
		}
		// a later frame after the idle time flushes the decoder
		((MediaStream)downstream).notifyVideoH264Packet(keyFrame(2000), new H264SEIMessages());
		return decoded;
	}

	@Test
	public void onTextDataToCEA608AndBack() throws Exception
	{
		List<TimedTextEntry> decoded = roundTrip("captions", "Hello caption world");
		// The whole text comes back as one caption entry.
		assertEquals(1, decoded.size());
		assertEquals("Hello caption world", decoded.get(0).getText().trim());
	}

	@Test
	public void longTextWrapsAtSpacesAndSpansFrames() throws Exception
	{
		// 43 characters: broken at the last space within 32 columns, more commands than fit one SEI message
		List<TimedTextEntry> decoded = roundTrip("wrap", "The quick brown fox jumps over the lazy dog");
		assertEquals(1, decoded.size());
		String[] lines = decoded.get(0).getText().trim().split("\n");
		assertEquals(2, lines.length);
		// "The quick brown fox jumps over" is 30 characters. Adding " the" would make 34, past the
		// 32 columns, so the break falls before "the".
		assertEquals("The quick brown fox jumps over", lines[0].trim());
		assertEquals("the lazy dog", lines[1].trim());
	}

	@Test
	public void srtReaderChosenByFactoryOpensTheFile() throws Exception
	{
		// One SRT cue, shown from 1.0 s to 2.5 s.
		Files.write(new File(storage, "movie.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,500\nHello\n\n".getBytes("UTF-8"));

		// what MediaReaderUtils puts in the vhost's reader list for the srt reader
		MediaReaderItem item = new MediaReaderItem("srt", TimedTextReaderSRT.class.getName());
		item.setFileExtension("srt");
		item.getProperties().setProperty("", MediaReaderWriterFactoryTest.MemoryFileReader.class.getName());
		// The factory looks readers up by extension, so the definition is registered under "srt".
		appInstance.getVHost().getMediaReaders().getMediaReaderDefs().put("srt", item);

		ITimedTextReader reader = TimedTextReaderFactory.getInstance(appInstance, appInstance.getStreamStoragePath(), "movie", "srt");
		assertTrue(reader instanceof TimedTextReaderSRT);
		assertTrue(reader.exists());
		reader.open();
		assertTrue(reader.isOpen());
		assertTrue(reader.hasValidContents());
		// parsing goes on with the caption character set, whose default name is a hidden string
		reader.close();
		// After close, the reader reports not open.
		assertFalse(reader.isOpen());
	}
}
