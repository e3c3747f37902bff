/*
 * Exercises push publishing against a test host: an RTP pusher is built from its class name the
 * way the module builds one, pointed at a loopback UDP socket and connected, and the test checks
 * that connecting adds exactly one RTP session and that disconnecting removes it. While the stream
 * refuses packets, nothing reaches the socket. Further tests cover how profiles are stored and
 * refused for the RTMP and HTTP pushers, how the module hooks into RTSP sessions, the profile file
 * loader, the watchdog's expiry of cross sessions, the map index counter, and the HTTP byte writer
 * against a stub ingest server.
 */
package com.lanteza.wms.pushpublish.module;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishCrossSession;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTP;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTSPActionNotify;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.vhost.IVHost;

import stubhosts.ingest.HTTPIngestServer;

public class PushPublishTest
{
	/**
	 * Subclass whose only job is to expose the inherited actionListeners list, so a test can see
	 * which notify object the module attached to a session.
	 */
	static class ListenedSession extends RTPSession
	{
		ListenedSession(String id)
		{
			super(id);
		}

		List<IRTSPActionNotify> listeners()
		{
			return actionListeners;
		}
	}

	/**
	 * Takes the map's next stream index, opens a clientless stream of type "live" as a publisher
	 * (play off), names it, and starts publishing. Pushers created later read the stream's name to
	 * pick their destination name.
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

	/** what ModulePushPublish.startSessions does with a profile's class name */
	static IPushPublish createSession(String className, IApplicationInstance appInstance, IMediaStream stream, HashMap<String, String> profileProps) throws Exception
	{
		// newInstance needs a public no-argument constructor, and it passes on whatever the
		// constructor throws, which the licence test below relies on. Init gets an empty second
		// map and false as its last flag.
		IPushPublish pushPublish = (IPushPublish)Class.forName(className).newInstance();
		pushPublish.init(appInstance, stream.getName(), stream, profileProps, new HashMap<String, String>(), false);
		return pushPublish;
	}

	@Test
	public void rtpPushSessionConnectsToLoopbackDestination() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("push1");
		IMediaStream stream = publish(appInstance, "cam1");
		RTPSessions rtpSessions = appInstance.getVHost().getRTPContext().getSessions();
		// The sessions present before connect are recorded so that subtracting them afterwards
		// leaves only the session that connect added.
		List<RTPSession> before = rtpSessions.getSessions();

		// Port 0 gives a free ephemeral port on loopback. This socket is the RTP destination, and
		// anything the pusher sends would arrive here.
		DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try
		{
			IPushPublish pushPublish = createSession(PushPublishRTP.class.getName(), appInstance, stream, new HashMap<String, String>());
			IPushPublishSession session = pushPublish.createPushPublishSession();
			session.setStream(stream);
			assertEquals(IPushPublish.PUSHPUBLISHTYPE_RTP, session.getType());
			assertSame(pushPublish, session.getPushPublishImpl());
			// The profile map is empty, so the destination name falls back to the source stream's
			// name.
			assertEquals("cam1", ((PushPublishBase)pushPublish).getDstStreamName());

			// destination host and port as the profile's (hidden-name) settings would give them
			((PushPublishBase)pushPublish).setHostname("127.0.0.1");
			((PushPublishBase)pushPublish).setPort(udp.getLocalPort());
			pushPublish.connect();

			PushPublishRTP rtp = (PushPublishRTP)pushPublish;
			assertEquals("127.0.0.1", rtp.getmRtpDestination().getHost());
			assertEquals(udp.getLocalPort(), rtp.getmRtpDestination().getStreamPort());
			List<RTPSession> after = rtpSessions.getSessions();
			after.removeAll(before);
			assertEquals(1, after.size());
			RTPSession rtpSession = after.get(0);
			assertEquals("cam1", rtpSession.getRTSPStream().getStreamName());
			assertEquals("127.0.0.1", rtpSession.getRTSPStream().getOutHost());

			// the live stream's licence gate refuses the packets, so nothing goes out
			try
			{
				// A small video frame is pushed through the stream's packet path. Any runtime
				// exception from the refusal is swallowed, so only the checks below decide the
				// outcome.
				byte[] frame = new byte[] { 0x17, 1, 0, 0, 0, 0, 0, 0, 5, 0x65, 1, 2 };
				stream.setVideoTC(0, true);
				stream.setVideoSize(frame.length);
				stream.startVideoPacket();
				stream.addVideoData(frame, 0, frame.length);
			}
			catch (RuntimeException e)
			{
				// the refusal's message is a hidden name string
			}
			// No play packets may be queued. The 300 ms receive must then time out, and a timeout
			// is the passing outcome.
			assertTrue(stream.getPlayPackets() == null || stream.getPlayPackets().isEmpty());
			udp.setSoTimeout(300);
			try
			{
				udp.receive(new DatagramPacket(new byte[2048], 2048));
				fail("a packet went out behind the licence gate");
			}
			catch (SocketTimeoutException e)
			{
			}

			pushPublish.disconnect();
			// Disconnect must take the RTP session back out of the vhost's session list.
			assertFalse(rtpSessions.getSessions().contains(rtpSession));
		}
		finally
		{
			udp.close();
		}
	}

	@Test
	public void rtmpAndHTTPSessionsFromProfilesRefuseWithoutLicence() throws Exception
	{
		// Precondition: the static sinfo is empty, and the licence refusals below depend on it.
		assertTrue(MediaStreamBase.sinfo.isEmpty());
		IVHost vhost = StreamTestHost.vhost();
		PushPublishContext context = vhost.getPushPublishContext();
		// The vhost returns the same context object on every call, so profiles put here are
		// visible to later lookups.
		assertSame(context, vhost.getPushPublishContext());

		String[] classNames = { "com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP", "com.lanteza.wms.pushpublish.protocol.cupertino.PushPublishHTTPCupertinoAkamai" };
		for (String className : classNames)
		{
			// profiles are stored under lower-case names and looked up by the map entry's name lower-cased
			HashMap<String, String> profile = new HashMap<String, String>();
			profile.put("class", className);
			context.putProfileData(className.toLowerCase(Locale.ENGLISH), profile);
			// Upper-casing and then lower-casing the name gives the stored key again, so the
			// lookup finds the same map.
			assertSame(profile, context.getProfileData(className.toUpperCase(Locale.ENGLISH).toLowerCase(Locale.ENGLISH)));
			try
			{
				Class.forName(className).newInstance();
				fail(className + " made without a licence");
			}
			catch (Exception e)
			{
				// Class.newInstance passes the constructor's refusal on; its message is a hidden name string
				assertTrue(e.toString(), e instanceof LicensingException || e instanceof NumberFormatException);
			}
		}
	}

	@Test
	public void moduleJoinsRTSPSessionsAndLoaderStopsAtHiddenNames() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("push2");
		// the module loader finds no special function: their names are hidden strings
		assertNull(ModuleUtils.addModuleToApp(appInstance, "pushPublish", ModulePushPublish.class.getName()));

		ModulePushPublish module = new ModulePushPublish();
		module.onAppStart(appInstance);
		try
		{
			ListenedSession rtpSession = new ListenedSession("w6test");
			// The RTP session create hook attaches exactly one listener, and that listener is a
			// PushPublishRTSPActionNotify.
			module.onRTPSessionCreate(rtpSession);
			assertEquals(1, rtpSession.listeners().size());
			assertTrue(rtpSession.listeners().get(0) instanceof PushPublishRTSPActionNotify);
			// DESCRIBE goes from the session's listener to the module; the session has no stream, nothing changes
			rtpSession.setQueryStr("a=b");
			// Both arguments are null, so the describe path must cope with a bare session.
			rtpSession.onDescribe(null, null);
			assertNull(rtpSession.getRTSPStream());
		}
		finally
		{
			module.onAppStop(appInstance);
		}
	}

	@Test
	public void profileFileLoaderStopsAtHiddenQuery() throws Exception
	{
		File dir = Files.createTempDirectory("w6pp").toFile();
		File file = new File(dir, "PushPublishProfiles.xml");
		FileWriter w = new FileWriter(file);
		w.write("<Root><PushPublishProfiles><PushPublishProfile><Name>rtmp</Name></PushPublishProfile></PushPublishProfiles></Root>");
		w.close();
		IVHost vhost = StreamTestHost.vhost();
		// The loader returns false and stores no profile under "rtmp". The file is deleted before
		// its directory, because the directory must be empty to delete.
		assertFalse(PushPublishUtils.loadConfigFile(vhost, file.getPath()));
		assertNull(vhost.getPushPublishContext().getProfileData("rtmp"));
		file.delete();
		dir.delete();
	}

	@Test
	public void crossSessionsAndMapIndexes() throws Exception
	{
		PushPublishContext context = new PushPublishContext(null);
		// A one-element array lets the anonymous class read a flag that the test flips later.
		final boolean[] valid = { true };
		IPushPublishCrossSession keep = new IPushPublishCrossSession() { public boolean isSessionValid() { return true; } };
		IPushPublishCrossSession expire = new IPushPublishCrossSession() { public boolean isSessionValid() { return valid[0]; } };
		context.putCrossSession("keep", keep);
		context.putCrossSession("expire", expire);
		// A null entry stays absent on lookup.
		context.putCrossSession("none", null);
		// First watchdog pass: both sessions report valid, so both are kept.
		context.doWatchdog();
		assertSame(expire, context.getCrossSession("expire"));
		assertNull(context.getCrossSession("none"));
		valid[0] = false;
		// Second pass: "expire" now reports invalid and is dropped, while "keep" stays.
		context.doWatchdog();
		assertNull(context.getCrossSession("expire"));
		assertSame(keep, context.getCrossSession("keep"));

		// Each call advances the index by one, e.g. 5 then 6.
		int first = context.getNextMapIndex();
		assertEquals(first + 1, context.getNextMapIndex());
	}

	@Test
	public void ingestUploadStopsAtHiddenRequestLine() throws Exception
	{
		HTTPIngestServer ingest = new HTTPIngestServer();
		ingest.start();
		try
		{
			// the byte writer the HTTP pusher uploads chunks and playlists with
			HTTPByteReader writer = new HTTPByteReader("127.0.0.1", ingest.getPort());
			// One retry with one-second timeouts keeps the failed upload short.
			writer.setMaxRetries(1);
			writer.setConnectionTimeout(1000);
			writer.setReadTimeout(1000);
			HTTPByteReaderResult result = writer.write("/live/cam1/chunklist.m3u8", "#EXTM3U\n");
			writer.close();
			// A null result and a non-2xx status are both accepted as the upload not succeeding.
			assertTrue(result == null || result.status < 200 || result.status >= 300);
			// The stub server recorded no request path.
			assertTrue(ingest.getPaths().isEmpty());
		}
		finally
		{
			// The stub is stopped in finally, so its port is freed even when an assertion fails.
			ingest.stop();
		}
	}
}
