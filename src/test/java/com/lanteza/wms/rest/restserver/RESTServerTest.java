package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.user.UsersConfig;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

public class RESTServerTest
{
	/**
	 * Binds an ephemeral port and closes the socket at once, so the port is free only until
	 * something else takes it.
	 */
	private static int freePort() throws Exception
	{
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * Returns the status of GET /v1/servers; a null user sends no Authorization header, otherwise
	 * "user:password" goes out Base64 encoded as HTTP Basic.
	 */
	private static int get(int port, String user, String password) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/v1/servers").openConnection();
		if (user != null)
			conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
		conn.setConnectTimeout(2000);
		conn.setReadTimeout(5000);
		int status = conn.getResponseCode();
		conn.disconnect();
		return status;
	}

	// the REST port is reached through the basic authenticator (users from the admin password file) and then the licence filter
	@Test
	public void restPortThroughAuthenticatorAndLicenceFilter() throws Exception
	{
		// Jetty 9.4 needs a newer slf4j than the 1.4.3 that MINA brings in: log to stderr in the test
		File dir = Files.createTempDirectory("rest").toFile();
		// Set before the password file path is asked for, so the users file ends up under the temp
		// directory.
		ConfigBase.wowzaBasePath = dir.getPath() + File.separator + "base-";
		File usersFile = new File(UsersConfig.getUserPasswordFile());
		usersFile.getParentFile().mkdirs();
		FileWriter w = new FileWriter(usersFile);
		// The credentials used below (admin / secret) must match this line.
		w.write("# users\nadmin secret admin\n");
		w.close();

		RESTConfig config = new RESTConfig();
		config.enable = true;
		config.port = freePort();
		config.ipAddress = "127.0.0.1";
		config.basicAuthEnabled = true;
		config.digestEnabled = false;

		RESTServer server = new RESTServer(dir.getPath(), config);
		server.start();
		try
		{
			// Both a missing header and a wrong password are turned away with 401.
			assertEquals(401, get(config.port, null, null));
			assertEquals(401, get(config.port, "admin", "wrong"));
			// past the authenticator: the licence filter answers, the route is not reached without the licensed feature
			int status = get(config.port, "admin", "secret");
			assertEquals(400, status);
		}
		finally
		{
			// In finally, so the port is released even when an assertion fails.
			server.stop();
		}
	}
}
