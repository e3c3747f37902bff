/*
 * Tests the server's start and stop, a session idle pass that gets reentered, and a SIP read that
 * meets a deferred request. The first test builds a temporary home folder, registers a vhost item,
 * and adds a listener that gives the vhost a host port when it initializes; it then checks that
 * the port is bound after start and released after stop. The other two tests drive ServerHandler
 * and SIPRequestAdapter directly, with a proxy session and a hand-built session info. tearDown
 * undoes the shared state each test may leave: the running server, the vhost listener and the home
 * property.
 */
package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class BootstrapTest
{
	private static final String VHOST_NAME = "_defaultVHost_";

	/**
	 * Kept in a field so tearDown can remove it even when an assertion fails before the test's
	 * end.
	 */
	private IVHostNotify listener = null;

	@After
	public void tearDown()
	{
		// Stopping here makes each test start from a stopped server, and clearing the property
		// keeps one test's home from leaking into the next.
		Bootstrap.stop();
		if (listener != null)
			VHostSingleton.removeApplicationListener(listener);
		System.clearProperty(Bootstrap.PROP_APPHOME);
	}

	/**
	 * Binding port 0 lets the system choose a free port, which is released when the socket closes,
	 * so another process could still take it before the test binds it.
	 */
	public static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * Any IOException, whether a refused connection or the 1000 ms timeout, counts as the port not
	 * accepting.
	 */
	public static boolean accepts(int port)
	{
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * A home folder with the conf files, set as the start's home, and a vhost item in the server's list:
	 * VHosts.xml names its elements through hidden strings, so its loader stops before reading an entry
	 * and the item is put in place the way the loader would.
	 */
	public static Path homeWithVHost(String vhostName) throws IOException
	{
		Path home = Files.createTempDirectory("lanteza-home");
		Files.createDirectories(home.resolve("conf"));
		// The files are copied from a conf folder relative to the working directory, so the tests
		// must run from the project root.
		for (String name : new String[] {"Server.xml", "VHosts.xml", "VHost.xml", "Application.xml", "log4j.properties"})
			Files.copy(new File("conf", name).toPath(), home.resolve("conf").resolve(name), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty(Bootstrap.PROP_APPHOME, home.toString());
		VHostItem vhostItem = new VHostItem();
		vhostItem.setName(vhostName);
		vhostItem.setConfigDir(home.toString());
		// Putting the item under the same name replaces any item that an earlier call left in the
		// shared server's map.
		Server.getInstance().getVHostList().getVHostMap().put(vhostName, vhostItem);
		return home;
	}

	@Test
	public void startCreatesTheServerAndItsVHostBindsItsHostPortAndStopReleasesThem() throws Exception
	{
		Path home = homeWithVHost(VHOST_NAME);
		assertEquals(home.toFile().getAbsolutePath(), Bootstrap.getServerHome(Bootstrap.CONFIGHOME));
		assertTrue(Bootstrap.getServerXMLURL().endsWith("conf/Server.xml"));

		// VHost.xml names its host ports through hidden strings: the host port is put in place the way its loader would.
		Server server = Server.getInstance();

		final int port = freePort();
		// onVHostInit adds the host port while the vhost is initializing, so that start binds the
		// port as one acceptor.
		listener = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost)
			{
			}

			public void onVHostInit(IVHost vhost)
			{
				HostPort hostPort = new HostPort();
				hostPort.setIpAddress("127.0.0.1");
				hostPort.setPort(port);
				((VHost)vhost).getHostPortsList().add(hostPort);
			}

			public void onVHostShutdownStart(IVHost vhost)
			{
			}

			public void onVHostShutdownComplete(IVHost vhost)
			{
			}

			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
			{
			}
		};
		VHostSingleton.addVHostListener(listener);

		// Stopping first means start runs from a fresh state even if an earlier test left the
		// server running.
		Bootstrap.stop();
		Bootstrap.start();
		assertTrue(server.isRunning());
		VHost vhost = (VHost)VHostSingleton.getInstance(VHOST_NAME);
		assertNotNull(vhost);
		assertTrue(server.isVHostRunning(VHOST_NAME));
		assertEquals(1, vhost.getAcceptors().size());
		assertTrue(accepts(port));

		Bootstrap.stop();
		assertFalse(server.isRunning());
		assertNull(VHostSingleton.getInstance(VHOST_NAME));
		// The port is polled up to 20 times with 100 ms between tries, about 2 s in all, before
		// the test fails.
		for (int i = 0; i < 20 && accepts(port); i++)
			Thread.sleep(100);
		if (accepts(port))
			fail("host port still bound after stop: " + port);
	}

	@Test
	public void messageQueuedBehindAnIdleMarkerDuringAnIdlePassIsHandled() throws Exception
	{
		VHost vhost = (VHost)StreamTestHost.vhost();
		final ServerHandler handler = new ServerHandler(StreamTestHost.VHOST, false, new HostPort(), Server.getInstance());
		// One-element arrays let the proxy's lambda and the test share mutable state.
		final Object[] attribute = new Object[1];
		final RtmpRequestMessage message = new RtmpRequestMessage();
		final boolean[] reentered = new boolean[1];
		// The proxy keeps a single attribute whatever its key: setAttribute stores the value and
		// getAttribute returns it.
		IoSession session = (IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IoSession.class}, (p, m, a) -> {
			if (m.getName().equals("setAttribute"))
				attribute[0] = a[1];
			if (m.getName().equals("getAttribute"))
				return attribute[0];
			// while the idle pass runs, the next idle event and then a read arrive and are queued
			if (m.getName().equals("getLastReadTime") && !reentered[0])
			{
				// The flag is set before the nested calls so the nested idle pass does not reenter
				// a second time.
				reentered[0] = true;
				handler.sessionIdle((IoSession)p, IdleStatus.BOTH_IDLE);
				handler.messageReceived((IoSession)p, message);
			}
			Class<?> r = m.getReturnType();
			// A proxy returning null for a primitive return type would throw a
			// NullPointerException, so false, 0 or 0L is returned instead.
			return r == boolean.class ? (Object)false : r == int.class ? (Object)0 : r == long.class ? (Object)0L : null;
		});
		// This call must come first: its setAttribute call fills attribute[0], which is then read
		// as the session info.
		handler.sessionCreated(session);
		try
		{
			RtmpSessionInfo info = (RtmpSessionInfo)attribute[0];
			info.setProtocol(37); // an open HTTP streaming session
			info.setOpen(true);
			handler.sessionIdle(session, IdleStatus.BOTH_IDLE);
			assertTrue(reentered[0]);
			assertTrue(info.isMessageQueueEmpty());
			assertEquals(0, info.getInHandler());
			assertNotNull(message.getVHost()); // the read was dispatched
		}
		finally
		{
			// Removing the session in finally keeps it out of the shared test vhost for later
			// tests.
			vhost.removeSession(session);
		}
	}

	@Test
	public void sipReadArrivingWhileARequestIsDeferredIsHandledOnce() throws Exception
	{
		RtmpSessionInfo info = new RtmpSessionInfo(false, "");
		final int[] packets = new int[1];
		// Each interleaved packet delivered on channel 0 increments the counter, so the test can
		// check that the read was handled exactly once.
		info.addRTPInterleaveHandler(0, (IRTPMessageHandler)(addr, buffer, offset, length) -> packets[0]++);
		// a deferred request that is done with on its next try
		RtmpRequestMessage pending = new RtmpRequestMessage(info, StreamTestHost.VHOST, 40, false);
		pending.setBody(ByteBuffer.wrap("OPTIONS sip:a@b SIP/2.0\r\nCSeq: 1 OPTIONS\r\n\r\n".getBytes()));
		info.setPendingRequest(pending);
		// the next read: one interleaved packet on channel 0
		RtmpRequestMessage request = new RtmpRequestMessage(info, StreamTestHost.VHOST, 40, false);
		request.setType(2);
		// '$' marks the packet, 0 is the channel, the bytes 0 and 2 give a length of 2, and 7, 7
		// is that two-byte payload.
		request.setBody(ByteBuffer.wrap(new byte[] {'$', 0, 0, 2, 7, 7}));
		SIPRequestAdapter.service(null, request, new RtmpResponseMessage(StreamTestHost.VHOST));
		assertFalse(info.isPendingRequest());
		assertEquals(1, packets[0]);
		assertFalse(info.isLeftover());
	}
}
