package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class BootstrapTest
{
	private static final String VHOST_NAME = "_defaultVHost_";

	private IVHostNotify listener = null;

	@After
	public void tearDown()
	{
		Bootstrap.stop();
		if (listener != null)
			VHostSingleton.removeApplicationListener(listener);
		System.clearProperty(Bootstrap.PROP_APPHOME);
	}

	/**
	 * Port 0 lets the OS choose; the socket is closed before returning, so the port is only known
	 * to be free at the moment of the call.
	 */
	public static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * True only if a TCP connect to loopback succeeds within one second; refusal, timeout or any
	 * other I/O error gives false.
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
		for (String name : new String[] {"Server.xml", "VHosts.xml", "VHost.xml", "Application.xml", "log4j.properties"})
			Files.copy(new File("conf", name).toPath(), home.resolve("conf").resolve(name), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty(Bootstrap.PROP_APPHOME, home.toString());
		VHostItem vhostItem = new VHostItem();
		vhostItem.setName(vhostName);
		vhostItem.setConfigDir(home.toString());
		// The item goes into the shared server's vhost map and stays there until a caller removes
		// it.
		Server.getInstance().getVHostList().getVHostMap().put(vhostName, vhostItem);
		return home;
	}

	@Test
	public void startCreatesTheServerAndItsVHostBindsItsHostPortAndStopReleasesThem() throws Exception
	{
		Path home = homeWithVHost(VHOST_NAME);
		// The configured home resolves to the temp folder set through PROP_APPHOME.
		assertEquals(home.toFile().getAbsolutePath(), Bootstrap.getServerHome(Bootstrap.CONFIGHOME));
		assertTrue(Bootstrap.getServerXMLURL().endsWith("conf/Server.xml"));

		// VHost.xml names its host ports through hidden strings: the host port is put in place the way its loader would.
		Server server = Server.getInstance();

		final int port = freePort();
		listener = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost)
			{
			}

			// The port is added at vhost init, and the test expects exactly one acceptor from it
			// after start.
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

		// Stopped first so the start runs from a stopped server, whatever an earlier test left
		// running.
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
		// Unbinding may finish after stop returns: up to 20 checks 100 ms apart, about two
		// seconds, before failing.
		for (int i = 0; i < 20 && accepts(port); i++)
			Thread.sleep(100);
		if (accepts(port))
			fail("host port still bound after stop: " + port);
	}
}
