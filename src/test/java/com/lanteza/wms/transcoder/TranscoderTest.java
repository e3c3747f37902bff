/*
 * Checks how the transcoder module behaves when its native library and licence are absent. The
 * live transcoder factory gives no transcoder, template loading and the parameter tables stop
 * early, the availability check and the encoder listener fail, and the thumbnail HTTP provider
 * answers 404. Parameter value parsing is tested directly on holders filled by holder. publish and
 * request build a publishing clientless stream and a raw GET passed through
 * HTTPRequestAdapter.service. The tests share StreamTestHost's host, so each one uses its own
 * application instance and stream names.
 */
package com.lanteza.wms.transcoder;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeParameterHolder;
import com.lanteza.wms.transcoder.model.TranscoderNativeParameterValue;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public class TranscoderTest
{
	/**
	 * Makes a stream visible as published without any client: it takes the next free index of the
	 * instance's map, marks it open and not playing, and names it before startPublishing so it
	 * publishes under that name.
	 */
	static IMediaStream publish(IApplicationInstance appInstance, String name)
	{
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setName(name);
		stream.startPublishing();
		return stream;
	}

	@Test
	public void liveTranscoderFromFactoryRefusesWithoutLicence() throws Exception
	{
		// The test only holds if MediaStreamBase.sinfo has no entries yet when it starts.
		assertTrue(MediaStreamBase.sinfo.isEmpty());
		IApplicationInstance appInstance = StreamTestHost.appInstance("trans1");
		IMediaStream stream = publish(appInstance, "src1");

		// the definition as the vhost's transcoder list loader would register it
		LiveStreamTranscoderItem item = new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName());
		// The definition is put straight into the definitions map, and the next line confirms that
		// the lookup by name returns this same instance.
		appInstance.getVHost().getLiveStreamTranscoderList().getLiveStreamTranscoderDefs().put("transcoder", item);
		assertSame(item, appInstance.getVHost().getLiveStreamTranscoderList().getLiveStreamTranscoderDef("transcoder"));

		// what LiveReceiver.initTranscoderRunner asks the factory for: the transcoder's session fields load the
		// native library before the constructor's licence check runs; without the library the factory gives none
		ILiveStreamTranscoder transcoder = LiveStreamTranscoderFactory.createInstance(stream, item, 1);
		assertNull(transcoder);
		// A refused transcoder also leaves nothing attached to the stream under the definition's
		// name.
		assertNull(stream.getLiveStreamTranscoder("transcoder"));
		try
		{
			// LinkageError covers both UnsatisfiedLinkError and NoClassDefFoundError, so either
			// failure of the session fields passes; reaching fail means an instance was built.
			new LiveStreamTranscoder();
			fail("transcoder made without the native library and licence");
		}
		catch (LinkageError e)
		{
		}
	}

	@Test
	public void templateLoadStopsAtHiddenQuery() throws Exception
	{
		// The template goes in its own temporary directory, so the path of the missing file next
		// to it surely does not exist.
		File dir = Files.createTempDirectory("w6tr").toFile();
		File template = new File(dir, "transrate.xml");
		FileWriter w = new FileWriter(template);
		w.write("<Root><Transcode><Encodes><Encode><Enable>true</Enable><Name>360p</Name><StreamName>mp4:${SourceStreamName}_360p</StreamName>"
			+ "<Video><Codec>H.264</Codec><Bitrate>850000</Bitrate></Video><Audio><Codec>PassThru</Codec></Audio></Encode></Encodes></Transcode></Root>");
		w.close();
		try
		{
			TranscoderStream transcoderStream = new TranscoderStream();
			// the template parses, but the query that finds its encodes is a hidden string
			assertFalse(TranscoderStreamUtils.loadTemplate(null, transcoderStream, template.getPath()));
			// A failed load adds no destination, so lookup by the encode's name "360p" finds
			// nothing.
			assertTrue(transcoderStream.getDestinations().isEmpty());
			assertNull(transcoderStream.getDestination("360p"));
			// a missing template is no error either
			assertFalse(TranscoderStreamUtils.loadTemplate(null, transcoderStream, new File(dir, "none.xml").getPath()));
		}
		finally
		{
			// The file is deleted before the directory, because File.delete removes a directory
			// only when it is empty.
			template.delete();
			dir.delete();
		}
	}

	@Test
	public void encoderParameterValuesParse()
	{
		TranscoderNativeParameterHolder integer = holder(TranscoderNativeParameterValue.DATATYPE_INTEGER, 0, 10007);
		// Surrounding spaces are trimmed: " 42 " gives longValue 42, and the holder's setting
		// index 10007 is carried into the value.
		TranscoderNativeParameterValue v = integer.toParamValue(" 42 ");
		assertEquals(42, v.longValue);
		assertEquals(10007, v.getSettingIndex());
		// Text that is not a number, and null, both give no value at all rather than a zero.
		assertNull(integer.toParamValue("fast"));
		assertNull(integer.toParamValue(null));

		TranscoderNativeParameterHolder array = holder(TranscoderNativeParameterValue.DATATYPE_DOUBLE, 3, 1);
		// With array length 3 the comma list "1.5, 2" fills the first two slots, and the third
		// slot stays 0.0.
		v = array.toParamValue("1.5, 2");
		assertArrayEquals(new double[] { 1.5, 2.0, 0.0 }, v.doubleValues, 0.0);

		TranscoderNativeParameterHolder flag = holder(TranscoderNativeParameterValue.DATATYPE_BOOLEAN, 0, 2);
		// Boolean text is compared without regard to case: "TRUE" gives 1 and "no" gives 0.
		assertEquals(1, flag.toParamValue("TRUE").longValue);
		assertEquals(0, flag.toParamValue("no").longValue);

		// a setting without a type gives a value of no type, which the resolvers leave out
		assertEquals(TranscoderNativeParameterValue.DATATYPE_NONE, holder(TranscoderNativeParameterValue.DATATYPE_NONE, 0, 3).toParamValue("1").dataType);
	}

	@Test
	public void parameterTablesStopAtHiddenTypeSeparator()
	{
		try
		{
			// Class.forName runs the static initialiser. The first failure shows as
			// ExceptionInInitializerError, and any later load in the same JVM shows as
			// NoClassDefFoundError, so both are accepted.
			Class.forName("com.lanteza.wms.transcoder.model.TranscoderNativeParameterInfo");
			fail("tables built");
		}
		catch (Throwable e)
		{
			// the array-length separator of the native type names is a hidden string
			assertTrue(e.toString(), e instanceof ExceptionInInitializerError || e instanceof NoClassDefFoundError);
		}
	}

	@Test
	public void vodEncoderAndListenerWithoutNativeLibrary() throws Exception
	{
		// the availability check: the OS/architecture property names are hidden strings
		try
		{
			LiveStreamTranscoder.isTranscoderAvailable(false);
			fail("availability decided");
		}
		catch (IllegalArgumentException e)
		{
		}
		// the server listener loader makes the listener by class name; the native library cannot be loaded
		try
		{
			// Creating the listener by class name runs its class initialisation, which is where
			// the library load fails.
			IServerNotify listener = (IServerNotify)Class.forName("com.lanteza.wms.transcoder.encoder.ServerListenerEncoder").newInstance();
			fail("native library loaded: " + listener);
		}
		catch (UnsatisfiedLinkError | NoClassDefFoundError e)
		{
		}
	}

	@Test
	public void thumbnailProviderAnswersNotFoundWithoutFrame() throws Exception
	{
		IVHost vhost = StreamTestHost.vhost();
		IApplicationInstance appInstance = StreamTestHost.appInstance("thumbs");
		// The stream exists and publishes, but no transcoder is attached to it, so the provider
		// has no frame to return.
		publish(appInstance, "cam9");

		HostPort hostPort = new HostPort();
		IHTTPProvider provider = (IHTTPProvider)Class.forName("com.lanteza.wms.transcoder.httpprovider.HTTPTranscoderThumbnail").newInstance();
		((IHTTPProvider2)provider).setRequestFilters("*");
		hostPort.addHttpProvider(provider);
		((IHTTPProvider2)provider).init();

		// The application parameter carries the application and the instance name joined by a
		// slash.
		String path = "transcoderthumbnail?application=" + StreamTestHost.APP + "/thumbs&streamname=cam9&format=jpeg&size=320x180";
		// the provider is reached (without one the adapter answers 200); no transcoder, no frame: 404
		RtmpResponseMessage resp = request(vhost, hostPort, path);
		assertEquals(404, resp.getResponseCode());
	}

	/**
	 * Fills the holder's public fields directly, so the parsing in toParamValue is tested without
	 * the native parameter tables.
	 */
	static TranscoderNativeParameterHolder holder(int dataType, int arrLength, int settingIndex)
	{
		TranscoderNativeParameterHolder h = new TranscoderNativeParameterHolder();
		h.dataType = dataType;
		h.dataArrLength = arrLength;
		h.settingIndex = settingIndex;
		return h;
	}

	/** the request as ServerHandler hands it to HTTPRequestAdapter (behind the licence check) */
	static RtmpResponseMessage request(IVHost vhost, HostPort hostPort, String path)
	{
		// A full request head: the request line, a Host header and the blank line that ends the
		// head.
		byte[] header = ("GET /" + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes();
		RtmpRequestMessage req = new RtmpRequestMessage();
		ByteBuffer body = ByteBuffer.allocate(header.length);
		body.put(header);
		// The flip sets the buffer's limit to the bytes written and its position to 0, so the
		// adapter reads the head from the start.
		body.flip();
		req.setBody(body);
		req.setHeaderLength(header.length);
		// A GET has no body, so the content length is 0 and the header length is the whole buffer.
		req.setContentLength(0);
		req.setPath(path);
		req.setVHost(vhost);
		req.setHostPort(hostPort);
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(req, resp);
		return resp;
	}
}
