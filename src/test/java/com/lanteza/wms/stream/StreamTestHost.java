package com.lanteza.wms.stream;

import java.io.File;
import java.nio.file.Files;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * Test fixture: a virtual host started the way the server starts it (VHostSingleton), its pool sizes and
 * stream type / media reader / media writer lists filled directly the way the (hidden-name) config loaders would.
 */
public class StreamTestHost
{
	public static final String VHOST = "w5streams";
	public static final String APP = "streamapp";

	/**
	 * The host is built once and shared by every test in the JVM, so each test uses its own
	 * instance name to keep state apart.
	 */
	private static IVHost vhost = null;

	public static synchronized IVHost vhost() throws Exception
	{
		if (vhost == null)
		{
			// the server start seeds its id generator before any host is made
			Server.getInstance().getClientIdGenerator().init(Server.getInstance().getProperties());
			// deleteOnExit removes a directory only if it is empty by then.
			File home = Files.createTempDirectory("w5home").toFile();
			home.deleteOnExit();
			VHost newHost = (VHost)VHostSingleton.getInstance(VHOST, true);
			// Pool sizes are set between getInstance and init, before the host is started.
			newHost.setCoreTransportPoolSize(2);
			newHost.setCoreHandlerPoolSize(2);
			newHost.setFileIOPoolSize(2);
			VHostSingleton.init(VHOST, home.getPath());

			// These five types are the ones MediaStreamFactoryTest checks one by one.
			StreamList types = newHost.getStreamTypes();
			addType(types, "live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay");
			addType(types, "file", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.file.MediaStreamFilePlay");
			addType(types, "record", "com.lanteza.wms.stream.record.MediaStreamRecord", "com.lanteza.wms.stream.file.MediaStreamFilePlay");
			addType(types, "live-record", "com.lanteza.wms.stream.live.MediaStreamLiveRecord", "com.lanteza.wms.stream.live.MediaStreamLivePlay");
			addType(types, "mediacaster", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay");

			newHost.getMediaReaders().getMediaReaderDefs().put("mp4", reader("mp4", "com.lanteza.wms.mediareader.h264.MediaReaderH264"));
			newHost.getMediaReaders().getMediaReaderDefs().put("mp3", reader("mp3", "com.lanteza.wms.mediareader.mp3.MediaReaderMP3"));
			newHost.getMediaWriters().getMediaWriterDefs().put("flv", new MediaWriterItem("flv", "com.lanteza.wms.mediawriter.flv.MediaWriterFLV"));
			newHost.getMediaWriters().getMediaWriterDefs().put("mp4", new MediaWriterItem("mp4", "com.lanteza.wms.mediawriter.h264.MediaWriterH264"));

			new File(Application.getApplicationPath(newHost, APP)).mkdirs();
			// Assigned only after setup finishes, so a failure part way leaves vhost null and the
			// next call tries again.
			vhost = newHost;
		}
		return vhost;
	}

	private static void addType(StreamList types, String name, String baseClass, String playClass)
	{
		types.getStreamDefs().put(name, new StreamItem(name, baseClass, playClass));
	}

	private static MediaReaderItem reader(String name, String baseClass)
	{
		MediaReaderItem item = new MediaReaderItem(name, baseClass);
		// The file extension equals the reader name, so an "mp3" file maps to the "mp3" reader.
		item.setFileExtension(name);
		return item;
	}

	public static IApplicationInstance appInstance(String instanceName) throws Exception
	{
		IApplication app = vhost().getApplication(APP);
		return app.getAppInstance(instanceName);
	}

	/** a video packet handed to the stream the way the RTMP and publisher code does: timecode, size, start, data */
	public static void publishVideo(IMediaStream stream, byte[] frame, long tc)
	{
		stream.setVideoTC(tc, true);
		stream.setVideoSize(frame.length);
		stream.startVideoPacket();
		stream.addVideoData(frame, 0, frame.length);
	}

	/** a connected client of the application instance (initClient gives it the instance's stream type) */
	public static Client client(IApplicationInstance appInstance, int clientId)
	{
		Client client = new Client(appInstance.getVHost(), clientId);
		client.setAppInstance(appInstance);
		((ApplicationInstance)appInstance).initClient(client);
		return client;
	}

	/** a play stream of the client, made by the stream map, with the name set the way the play command sets it */
	public static IMediaStream playStream(Client client, int streamId, String name, String ext, double start, double len)
	{
		IMediaStream play = client.getAppInstance().getStreams().getStream(client, streamId, true);
		play.setOpen(true);
		play.setPlay(true);
		play.setName(name, null, ext, "", start, len, 1);
		client.addPlayStreams(play);
		return play;
	}

	/** the RTMP createStream and play commands of the client: the stream map makes the stream, ModuleCore.play plays the name */
	public static IMediaStream playCommand(Client client, int streamId, String name)
	{
		IMediaStream play = client.getAppInstance().getStreams().getStream(client, streamId, true);
		RequestFunction function = new RequestFunction();
		function.setSrc(streamId);
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem("play"));
		// The list follows the RTMP play command: command name, transaction id 0, a null command
		// object, then the stream name.
		params.add(new AMFDataItem(0));
		params.add(new AMFDataItem());
		params.add(new AMFDataItem(name));
		ModuleCore.play(client, function, params);
		return play;
	}

	/** one response turn of the RTMP adapter: collect the play responses and let each player write */
	public static byte[] respond(Client client)
	{
		// Play responses are collected before output, so players that became ready this turn also
		// write.
		client.getPlayResponse();
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		// An empty array means no player wrote anything, which the tests read as nothing played.
		client.getRespStreams().output(out, client);
		return out.toByteArray();
	}

	/**
	 * A plain byte search. For example, contains({1,2,3}, {2,3}) matches at i = 1; an empty part
	 * matches at i = 0.
	 */
	public static boolean contains(byte[] data, byte[] part)
	{
		outer:
		for (int i = 0; i + part.length <= data.length; i++)
		{
			for (int j = 0; j < part.length; j++)
				if (data[i + j] != part[j])
					continue outer;
			return true;
		}
		return false;
	}
}
