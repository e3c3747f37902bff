package com.lanteza.wms.standalone.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rest.restserver.RESTConfig;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;

public class RESTLicenseUpdateServerTest
{
	// the REST settings as the loader fills them from Server.xml's REST section
	static class TestRESTConfig extends RESTConfig
	{
		/**
		 * Basic and digest are off, so a request without credentials reaches the licence filter.
		 */
		TestRESTConfig(int port)
		{
			enable = true;
			this.port = port;
			ipAddress = "127.0.0.1";
			basicAuthEnabled = false;
			digestEnabled = false;
		}
	}

	// the licence update server's route on its own port: the request comes through the server and stops at the licence filter
	@Test
	public void routeOnOwnPortBehindLicenceFilter() throws Exception
	{
		// Jetty 9.4 needs a newer slf4j than the 1.4.3 that MINA brings in: log to stderr in the test
		int port;
		// The probe is closed before the server binds the same port.
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		RESTLicenseUpdateServer server = new RESTLicenseUpdateServer("unused", new TestRESTConfig(port));
		server.start();
		try
		{
			// start must have made the REST application.
			assertTrue(server.restApp != null);
			HttpURLConnection conn = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/restinfo").openConnection();
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(5000);
			int status = conn.getResponseCode();
			conn.disconnect();
			// no licensed feature: the filter answers before the route
			assertEquals(400, status);
		}
		finally
		{
			// In finally, so the port is released even when an assertion fails.
			server.stop();
		}
	}
}
