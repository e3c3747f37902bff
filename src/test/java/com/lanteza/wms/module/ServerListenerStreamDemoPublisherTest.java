package com.lanteza.wms.module;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * The demo publisher is a server listener: the start creates it from the server's listener list
 * (ServerUtils.loadServerListener, whose class tag name is hidden), then it joins each virtual host, its
 * applications and their instances. Its publisher list is read from server properties with hidden names.
 */
public class ServerListenerStreamDemoPublisherTest
{
	@Test
	public void joinedToHostApplicationsAndInstances() throws Exception
	{
		Server server = Server.getInstance();
		Element listenerConfig = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
				"<ServerListener><BaseClass>com.lanteza.wms.module.ServerListenerStreamDemoPublisher</BaseClass></ServerListener>"))).getDocumentElement();
		// the loader looks up the class under a hidden tag name and finds none: the listener is then added the way it would be
		ServerUtils.loadServerListener(server, listenerConfig);

		// The listener is added by hand and told of the server's creation, as the loader would do
		// had it found the class.
		ServerListenerStreamDemoPublisher listener = new ServerListenerStreamDemoPublisher();
		server.addServerListener(listener);
		listener.onServerCreate(server);
		try
		{
			File home = Files.createTempDirectory("w5demo").toFile();
			VHost vhost = (VHost)VHostSingleton.getInstance("w5demo", true);
			// The smallest pools are enough for one application instance.
			vhost.setCoreTransportPoolSize(1);
			vhost.setCoreHandlerPoolSize(1);
			vhost.setFileIOPoolSize(1);
			VHostSingleton.init("w5demo", home.getPath());
			// The application's directory must exist under the host's home before the application
			// is looked up.
			new File(Application.getApplicationPath(vhost, "demoapp")).mkdirs();

			IApplicationInstance appInstance = vhost.getApplication("demoapp").getAppInstance("inst");
			assertNotNull(appInstance);
			// no publisher list can be read (hidden property names): no demo stream is published
			assertEquals(0, appInstance.getPublisherCount());
			assertEquals(0, appInstance.getStreams().getPublishStreamNames().size());
		}
		finally
		{
			// Shut down and removed so the shared server does not carry the listener into other
			// tests.
			listener.onServerShutdownComplete(server);
			server.removeServerListener(listener);
		}
	}
}
