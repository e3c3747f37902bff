package com.lanteza.wms.commandinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceTest
{
	private static final String VHOST_NAME = "_cmdifVHost_";

	private final Server server = Server.getInstance();
	private IServerNotify2 listener = null;

	@After
	public void tearDown()
	{
		Bootstrap.stop();
		server.removeServerListener(listener);
		// Cleared so a later start in another test does not try to bind this test's port.
		server.setCommandInterfaceHostPort(null);
		server.getVHostList().getVHostMap().remove(VHOST_NAME);
		System.clearProperty(Bootstrap.PROP_APPHOME);
	}

	/**
	 * Reads until the server closes the connection; the 5 s read timeout ends a reply that never
	 * closes. ISO-8859-1 maps each byte to one char both ways.
	 */
	private static String send(int port, String request) throws IOException
	{
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(request.getBytes("ISO-8859-1"));
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			InputStream in = socket.getInputStream();
			for (int b; (b = in.read()) >= 0; )
				answer.write(b);
			return answer.toString("ISO-8859-1");
		}
	}

	@Test
	public void commandPortAnswersAndServerStopCommandStopsTheServer() throws Exception
	{
		// a home with the conf files, and the vhost item put in place the way the VHosts.xml loader would
		BootstrapTest.homeWithVHost(VHOST_NAME);

		// ServerUtils.loadConfigFile reads the command interface host port through a hidden XPath, so it yields none:
		// the port is set right after that loader, as it would have set it from Server.xml.
		final int port = BootstrapTest.freePort();
		listener = new IServerNotify2()
		{
			public void onServerConfigLoaded(IServer s)
			{
				HostPort hostPort = new HostPort();
				hostPort.setIpAddress("127.0.0.1");
				hostPort.setPort(port);
				s.setCommandInterfaceHostPort(hostPort);
			}
			public void onServerCreate(IServer s) {}
			public void onServerInit(IServer s) {}
			public void onServerShutdownStart(IServer s) {}
			public void onServerShutdownComplete(IServer s) {}
		};
		server.addServerListener(listener);

		Bootstrap.stop();
		Bootstrap.start();
		assertTrue(server.isVHostRunning(VHOST_NAME));

		// The server binds the port with a CommandInterfaceCommandHandler filled by the factory. The factory names
		// its seven commands through hidden strings, so a command named in plain text is not found: the handler answers 404.
		String answer = send(port, "GET /unknown HTTP/1.0\r\n\r\n");
		assertTrue(answer, answer.startsWith("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n"));
		// A request line with no path gets 400.
		assertEquals("HTTP/1.0 400 Bad Request", send(port, "GET\r\n\r\n").split("\r\n")[0]);

		// Past the hidden lookup: the commands the factory makes, in the order it adds them.
		final List<ICommandInterfaceCommand> made = new ArrayList<ICommandInterfaceCommand>();
		// This handler records each command instead of registering it, so the factory's output is
		// seen in the order it adds commands.
		CommandInterfaceCommandFactory.loadCommands(new CommandInterfaceCommandHandler(server)
		{
			public void addCommand(String name, ICommandInterfaceCommand command) { made.add(command); }
		});
		assertEquals(7, made.size());
		assertTrue(made.get(0) instanceof CommandInterfaceCommandServerStop);
		assertTrue(made.get(4) instanceof CommandInterfaceCommandApplicationStart);

		// Application start: its query parameter names and its default vhost name are hidden, so the default is
		// not a configured vhost: it stops there with 404 and no application is started.
		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		made.get(4).invoke(new CommandInterfaceRequestMessage(null, "/x"), response);
		assertEquals(404, response.getResponseCode());
		assertTrue(VHostSingleton.getInstance(VHOST_NAME).getApplicationNames().isEmpty());

		// Server stop names nothing hidden: it answers 200 and stops the server, releasing the command port.
		response = new CommandInterfaceResponseMessage();
		made.get(0).invoke(new CommandInterfaceRequestMessage(null, "/x"), response);
		assertEquals(200, response.getResponseCode());
		// The stop may finish after the 200 answer: up to 100 checks 100 ms apart, about ten
		// seconds.
		for (int i = 0; i < 100 && server.isRunning(); i++)
			Thread.sleep(100);
		assertFalse(server.isRunning());
		assertFalse(server.isVHostRunning(VHOST_NAME));
		// The command port may close a little after the server stops: up to about two seconds.
		for (int i = 0; i < 20 && BootstrapTest.accepts(port); i++)
			Thread.sleep(100);
		assertFalse("command port still bound after server stop", BootstrapTest.accepts(port));
	}
}
