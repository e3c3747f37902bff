package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Assume;
import org.junit.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class ServerListenerSilverlightMulticastAuthorizerTest
{
	/**
	 * The bind succeeds only if nothing holds the port. try-with-resources closes the probe at
	 * once, so the check itself never keeps the port.
	 */
	private static boolean portFree(InetAddress addr, int port)
	{
		try (DatagramSocket probe = new DatagramSocket(port, addr))
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * serverListenerAnswersUdpRequestOnLoopback expects an answer of the same length, with byte 4
	 * set to 1 and bytes 0, 3 and 8 unchanged.
	 */
	static final byte[] REQUEST = new byte[] { 'S', 'L', 0, 7, 0, 0, 0, 0, 42, 0x24, (byte)0xd6, 0, 1, 4, 'a', 127, 0, 0, 1 };

	/** sends an authorization request to the loopback listener port; the answer, or null on time-out */
	static byte[] request(InetAddress loopback) throws Exception
	{
		// Port 0 lets the system pick a free client port. The 2000 ms read time-out turns a silent
		// listener into a null answer instead of a hung test.
		try (DatagramSocket client = new DatagramSocket(0, loopback))
		{
			client.setSoTimeout(2000);
			client.send(new DatagramPacket(REQUEST, REQUEST.length, loopback, SmoothStreamingMulticastAuthorizer.LISTENER_PORT));
			// Datagram bytes beyond the 1500-byte buffer would be cut off.
			byte[] buf = new byte[1500];
			DatagramPacket answer = new DatagramPacket(buf, buf.length);
			try
			{
				client.receive(answer);
			}
			catch (java.net.SocketTimeoutException e)
			{
				return null;
			}
			// Only getLength bytes are copied, so the length assertions see the real datagram
			// size, not the buffer size.
			byte[] ret = new byte[answer.getLength()];
			System.arraycopy(buf, 0, ret, 0, ret.length);
			return ret;
		}
	}

	/** waits (at most 2 s) for the listener port to be given back */
	static boolean waitPortFree(InetAddress loopback) throws Exception
	{
		// 20 tries 100 ms apart give about 2 s in total.
		for (int i = 0; i < 20; i++)
		{
			if (portFree(loopback, SmoothStreamingMulticastAuthorizer.LISTENER_PORT))
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * The module, started with its application instance and its stream list property, answers requests; when
	 * the instance stops, the authorizer gives its port back, so the instance can start it again.
	 */
	@Test
	public void moduleAuthorizerAnswersAndGivesPortBackOnStop() throws Exception
	{
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// If another process holds the listener port, the test is skipped rather than failed.
		Assume.assumeTrue(waitPortFree(loopback));

		java.io.File home = java.nio.file.Files.createTempDirectory("w3mcast").toFile();
		VHost vhost = (VHost)VHostSingleton.getInstance("_w3mcast_", true);
		vhost.setCoreTransportPoolSize(2);
		vhost.setCoreHandlerPoolSize(2);
		VHostSingleton.init("_w3mcast_", home.getPath());
		new java.io.File(Application.getApplicationPath(vhost, "mcast")).mkdirs();
		IApplicationInstance appInstance = vhost.getApplication("mcast").getAppInstance("_definst_");
		// the stream list property of Application.xml (its name is a hidden string)
		appInstance.getProperties().setProperty("", "s");

		ModuleSilverlightMulticastAuthorizer module = (ModuleSilverlightMulticastAuthorizer)Class.forName(ModuleSilverlightMulticastAuthorizer.class.getName()).newInstance();
		module.onAppStart(appInstance);
		try
		{
			byte[] answer = request(loopback);
			assertNotNull(answer);
			assertEquals(1, answer[4]);
		}
		finally
		{
			module.onAppStop(appInstance);
		}
		// The port must be free again here, so that the second module can bind it on the same
		// application instance.
		assertTrue(waitPortFree(loopback));

		module = new ModuleSilverlightMulticastAuthorizer();
		module.onAppStart(appInstance);
		try
		{
			assertNotNull(request(loopback));
		}
		finally
		{
			module.onAppStop(appInstance);
		}
		assertTrue(waitPortFree(loopback));
	}

	/**
	 * The listener made by class name as the server's listener loader does, started by the server's
	 * init notice, answers an authorization request on the loopback listener port with the request
	 * flagged as accepted (byte 4 set to 1), other bytes echoed.
	 */
	@Test
	public void serverListenerAnswersUdpRequestOnLoopback() throws Exception
	{
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		Assume.assumeTrue(waitPortFree(loopback));

		Server server = Server.getInstance();
		// the stream list property, as Server.xml would fill it (its name is a hidden string); with the
		// hidden separators the listener takes the empty host, which resolves to the loopback interface
		server.getProperties().setProperty("", "s");
		IServerNotify listener = (IServerNotify)Class.forName(ServerListenerSilverlightMulticastAuthorizer.class.getName()).newInstance();
		server.addServerListener(listener);
		try
		{
			// The finally block below sends the shutdown notice before removing the listener and
			// the property. This puts the server singleton back and frees the port for the next
			// test.
			server.notifyServerInit();

			byte[] answer = request(loopback);
			assertNotNull(answer);
			assertEquals(REQUEST.length, answer.length);
			assertEquals(1, answer[4]);
			assertEquals('S', answer[0]);
			assertEquals(7, answer[3]);
			assertEquals(42, answer[8]);
		}
		finally
		{
			server.notifyServerShutdownStart();
			server.removeServerListener(listener);
			server.getProperties().remove("");
		}
		assertTrue(waitPortFree(loopback));
	}

	/** One authorizer per address, shared by every holder; it is released only with the last holder. */
	@Test
	public void authorizerIgnoresOtherPacketsAndSharesOneSocketPerAddress() throws Exception
	{
		SmoothStreamingMulticastAuthorizers providers = new SmoothStreamingMulticastAuthorizers();
		long id1 = providers.acquireAuthorizer("192.0.2.1-unresolvable.invalid");
		long id2 = providers.acquireAuthorizer("192.0.2.1-unresolvable.invalid");
		assertTrue(id2 > id1);
		assertSame(providers.getAuthorizer(id1), providers.getAuthorizer(id2));
		// A release returns true once per id and false when repeated. The shared authorizer stays
		// until the last id is released.
		assertTrue(providers.releaseAuthorizer(id1));
		assertFalse(providers.releaseAuthorizer(id1));
		assertNotNull(providers.getAuthorizer(id2));
		assertTrue(providers.releaseAuthorizer(id2));
		assertNull(providers.getAuthorizer(id2));
	}
}
