/*
 * Tests authentication methods that guard an HTTP provider, and the password file reader.
 * askGuarded binds a version provider to a fresh host port with the given authentication method
 * and sends one GET through HTTPRequestAdapter. Its response code shows whether the method let the
 * request through. passwordFile writes text into a file in its own temporary folder for the file
 * tests.
 */
package com.lanteza.wms.authentication;

import static org.junit.Assert.*;

import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class AuthenticationTest
{
	static File passwordFile(String text) throws Exception
	{
		// A new temporary folder on each call keeps the files of separate tests apart.
		File f = new File(Files.createTempDirectory("auth").toFile(), "publish.password");
		try (FileOutputStream out = new FileOutputStream(f))
		{
			out.write(text.getBytes("UTF-8"));
		}
		return f;
	}

	/** a version page on a host port guarded by the given method, asked once through HTTPRequestAdapter */
	static RtmpResponseMessage askGuarded(IVHost vhost, String method) throws Exception
	{
		HostPort hostPort = new HostPort();
		IHTTPProvider2 provider = (IHTTPProvider2)Class.forName("com.lanteza.wms.http.HTTPServerVersion").newInstance();
		provider.setRequestFilters("*");
		provider.setAuthenticationMethod(method);
		hostPort.addHttpProvider(provider);
		provider.init();
		provider.onBind(vhost, hostPort);

		byte[] header = "GET /version HTTP/1.1\r\nAuthorization: Basic dXNlcjpwYXNz\r\n\r\n".getBytes();
		RtmpRequestMessage req = new RtmpRequestMessage();
		// The whole header goes into the body buffer, and flip sets the limit at its end and the
		// position back to 0 so it is read from the start. A content length of 0 marks that no
		// body follows the header.
		ByteBuffer body = ByteBuffer.allocate(header.length);
		body.put(header);
		body.flip();
		req.setBody(body);
		req.setHeaderLength(header.length);
		req.setContentLength(0);
		req.setPath("version");
		req.setVHost(vhost);
		req.setHostPort(hostPort);
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(req, resp);
		return resp;
	}

	@Test
	public void authenticationMethodsGuardHTTPProvider() throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance("_authTest_", true);
		((VHost)vhost).setByteArrayOutputStreamBaseClassPath("com.lanteza.util.FasterByteArrayOutputStream");
		// the entries AuthenticationUtils.loadConfigFile would make from the vhost's authentication file (its XPaths are hidden)
		AuthenticationItem basic = new AuthenticationItem("basic", "com.lanteza.wms.authentication.AuthenticateBasic");
		vhost.getAuthenticationList().put("basic", basic);
		vhost.getAuthenticationList().put("block", new AuthenticationItem("block", "com.lanteza.wms.authentication.AuthenticateBlock"));

		// the request header text cannot be read (its charset name is hidden), so no credentials arrive: refused
		RtmpResponseMessage resp = askGuarded(vhost, "basic");
		assertEquals(401, resp.getResponseCode());
		assertEquals(0, resp.getBodyLength());

		resp = askGuarded(vhost, "block");
		assertEquals(403, resp.getResponseCode());
		assertEquals(0, resp.getBodyLength());

		// an unknown method makes no handler: the page is served
		resp = askGuarded(vhost, "none-such");
		assertEquals(200, resp.getResponseCode());
		assertTrue(resp.getBodyLength() > 0);
	}

	@Test
	public void passwordFileLinesCommentsGroupsAndReload() throws Exception
	{
		// The text holds a comment line, a user with a password and two comma-separated groups, a
		// blank line, and a user with a name only.
		File f = passwordFile("# users\nalice secret live,vod\n\nbob\n");
		AuthenticationPasswordFile pf = AuthenticationPasswordFiles.getInstance().getPasswordFile(f);
		// The File and its path string return the same instance.
		assertSame(pf, AuthenticationPasswordFiles.getInstance().getPasswordFile(f.getPath()));
		assertEquals("secret", pf.getPassword("alice"));
		assertEquals(Arrays.asList("live", "vod"), pf.getGroupVals().get("alice"));
		assertTrue(pf.userExists("bob"));
		assertNull(pf.getPassword("bob"));
		// The comment line is not read as a user.
		assertFalse(pf.userExists("# users"));

		try (FileOutputStream out = new FileOutputStream(f))
		{
			out.write("alice changed-password\n".getBytes("UTF-8"));
		}
		// Moving the timestamp forward two seconds makes the rewrite visible even where the file
		// system keeps coarse modification times. The next getPassword then returns the new
		// content, and bob, absent from it, is gone.
		f.setLastModified(f.lastModified() + 2000);
		assertEquals("changed-password", pf.getPassword("alice"));
		assertFalse(pf.userExists("bob"));

		// a user saved with groups and no password reads back as saved, not with the groups as its password
		assertTrue(pf.addUser("bob", null, Arrays.asList("live", "vod")));
		// A fresh instance reads the file back, so the checks cover what addUser wrote to disk.
		AuthenticationPasswordFile readBack = new AuthenticationPasswordFile(f);
		assertEquals("changed-password", readBack.getPassword("alice"));
		assertTrue(readBack.userExists("bob"));
		assertNull(readBack.getPassword("bob"));
		assertEquals(Arrays.asList("live", "vod"), readBack.getGroupVals().get("bob"));
	}
}
