/*
 * Tests security modules against a test application instance. PreviousPublish stands in for the
 * module below in the chain and counts the publish calls that reach it. addFunction registers a
 * public method by reflection into a ModuleFunctions chain under its own name. The first test
 * shows that the authenticate module, stacked above PreviousPublish, keeps an unauthenticated
 * publish from reaching it, while a chain without that module lets the publish through. The other
 * tests check that the secure connection module stops a plain client, that the secure token page
 * returns an encrypted token for the one stored GUID, and that play without a token answer shuts
 * the client down.
 */
package com.lanteza.wms.security;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.util.ModuleUtils;

import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Method;

import org.apache.mina.common.ByteBuffer;

import org.junit.Test;

public class SecurityModulesTest
{
	/** the module below the authenticate module in the application's chain */
	public static class PreviousPublish
	{
		/**
		 * The tests read this count to see whether a publish was passed down the chain.
		 */
		public int calls = 0;

		public void publish(IClient client, RequestFunction function, AMFDataList params)
		{
			calls++;
		}
	}

	static void addFunction(ModuleFunctions mods, Object module, String name) throws Exception
	{
		// getMethod finds only public methods whose parameters are exactly IClient,
		// RequestFunction and AMFDataList, and throws NoSuchMethodException otherwise.
		Method m = module.getClass().getMethod(name, IClient.class, RequestFunction.class, AMFDataList.class);
		mods.add(name, new ModuleFunction(module.getClass(), m, name, module));
	}

	static Client client(IApplicationInstance appInstance, int id)
	{
		Client client = new Client(appInstance.getVHost(), id);
		// Binds the client to the instance so modules reading its application see the test one.
		client.setAppInstance(appInstance);
		return client;
	}

	@Test
	public void authenticateModuleRefusesPublishOfUnauthenticatedClient() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("sec1");
		// the loader registers functions by a hidden return type name: it adds nothing
		assertNull(ModuleUtils.addModuleToApp(appInstance, "rtmpAuthenticate", ModuleRTMPAuthenticate.class.getName()));

		// the chain the loader would build: core publish below, the authenticate module on top
		ModuleFunctions mods = appInstance.getModFunctions();
		PreviousPublish previous = new PreviousPublish();
		// The order matters: the module added later sits above the earlier one under the same
		// name.
		addFunction(mods, previous, "publish");
		addFunction(mods, new ModuleRTMPAuthenticate(), "publish");

		AMFDataList params = new AMFDataList();
		params.add("publish");
		params.add(0);
		params.add("cam9");
		// invoke returns true, yet the count stays at 0, so the call was handled on top and not
		// passed down.
		assertTrue(mods.invoke("publish", client(appInstance, 601), new RequestFunction(), params));
		assertEquals(0, previous.calls);

		// without the authenticate module on top the publish goes through
		ModuleFunctions plain = new ModuleFunctions();
		addFunction(plain, previous, "publish");
		assertTrue(plain.invoke("publish", client(appInstance, 602), new RequestFunction(), params));
		assertEquals(1, previous.calls);
	}

	@Test
	public void requireSecureConnectionRejectsPlainClient() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("sec2");
		ModuleRequireSecureConnection module = new ModuleRequireSecureConnection();
		module.onAppStart(appInstance);
		Client plain = client(appInstance, 611);
		// A new client accepts by default, so the later false comes from onConnect alone.
		assertTrue(plain.isAcceptConnection());
		module.onConnect(plain, new RequestFunction(), new AMFDataList());
		assertFalse(plain.isAcceptConnection());
	}

	@Test
	public void secureTokensPageHandsOutEncryptedToken() throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance("_secureTokenTest_", true);
		((VHost)vhost).setByteArrayOutputStreamBaseClassPath("com.lanteza.util.FasterByteArrayOutputStream");
		SecureTokenManager manager = SecureTokenManager.getInstance(vhost);
		// the request parameters cannot be read (hidden charset): the page asks for its default install id,
		// itself a hidden string; the definition is filled the way a loader would
		manager.getSecureTokenDefs().put("", new SecureTokenDef("", "shared-secret"));

		HostPort hostPort = new HostPort();
		IHTTPProvider2 provider = (IHTTPProvider2)Class.forName("com.lanteza.wms.security.HTTPSecureTokens").newInstance();
		// The filter "*" matches any path; the provider is then added to the host port,
		// initialised and bound, in that order.
		provider.setRequestFilters("*");
		hostPort.addHttpProvider(provider);
		provider.init();
		provider.onBind(vhost, hostPort);

		byte[] header = "GET /securetoken HTTP/1.1\r\n\r\n".getBytes();
		RtmpRequestMessage req = new RtmpRequestMessage();
		ByteBuffer body = ByteBuffer.allocate(header.length);
		body.put(header);
		body.flip();
		req.setBody(body);
		// The body holds only the header, so the header length equals the body length and the
		// content length is 0.
		req.setHeaderLength(header.length);
		req.setContentLength(0);
		req.setPath("securetoken");
		req.setVHost(vhost);
		req.setHostPort(hostPort);
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(req, resp);

		ByteBuffer out = resp.getBody();
		byte[] data = new byte[out.remaining()];
		out.get(data);
		String encrypted = new String(data);
		assertEquals(1, manager.getTokenList().size());
		String guid = manager.getTokenList().keySet().iterator().next();
		assertEquals(32, guid.length());
		assertFalse(encrypted.contains(guid));
		// Decrypting with the same key and trimming the surrounding whitespace gives back the
		// stored 32-character GUID.
		assertEquals(guid, TEA.decrypt(encrypted, "shared-secret").trim());
	}

	@Test
	public void playWithoutSecureTokenAnswerIsRefusedWhenATokenKeyIsSet() throws Exception
	{
		IApplicationInstance appInstance = StreamTestHost.appInstance("sec3");
		ModuleRTMPAuthenticate module = new ModuleRTMPAuthenticate();
		// the key onAppStart reads under a hidden property name
		java.lang.reflect.Field key = ModuleRTMPAuthenticate.class.getDeclaredField("secureTokenKey");
		key.setAccessible(true);
		key.set(module, "shared-secret");
		// a client that came in by the password path: no token was handed out nor answered
		Client client = client(appInstance, 621);
		AMFDataList params = new AMFDataList();
		params.add("play");
		params.add(0);
		params.add("cam9");
		module.play(client, new RequestFunction(), params);
		// The play was refused by marking the client for shutdown.
		assertTrue(client.isShutdownClient());
	}
}
