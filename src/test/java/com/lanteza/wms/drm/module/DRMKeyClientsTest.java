/*
 * Tests the DRM key-service clients against local stub servers, and the small helpers around them.
 * Each client test starts a stub, sends one request through the client's static helper with a 1–2
 * s timeout, and checks two things: the parsed response, and the stub's own record (its stored
 * key, license URL or request count). Tests that keep a stub running stop it in a finally block,
 * so its port is released even when an assertion fails. The remaining tests cover the licence
 * refusal of the module constructors, the shared stream-name map cache, the XML value cutter and
 * the completeness rule of a key response.
 */
package com.lanteza.wms.drm.module;

import static org.junit.Assert.*;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.module.buydrm.BuyDRMKeyResponse;
import com.lanteza.wms.drm.module.buydrm.BuyDRMStreamNameMapFile;
import com.lanteza.wms.drm.module.buydrm.BuyDRMStreamNameMapFiles;
import com.lanteza.wms.drm.module.buydrm.BuyDRMUtils;
import com.lanteza.wms.drm.module.buydrm.ModuleDRMBuyDRM;
import com.lanteza.wms.drm.module.ezdrm.EZDRMKeyResponse;
import com.lanteza.wms.drm.module.ezdrm.EZDRMUtils;
import com.lanteza.wms.drm.module.ezdrm.ModuleDRMEZDRM;
import com.lanteza.wms.drm.module.verimatrix.ModuleDRMVerimatrix;
import com.lanteza.wms.drm.module.verimatrix.VerimatrixKeyResponse;
import com.lanteza.wms.drm.module.verimatrix.VerimatrixResource;
import com.lanteza.wms.drm.module.verimatrix.VerimatrixUtils;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.MediaStreamBase;

import org.junit.Test;

import stubhosts.drm.BuyDRMKeyServer;
import stubhosts.drm.EZDRMKeyServer;
import stubhosts.drm.VerimatrixKeyServer;

public class DRMKeyClientsTest
{
	@Test
	public void ezdrmClientFetchesKeyFromReplacementServer() throws Exception
	{
		EZDRMKeyServer server = new EZDRMKeyServer();
		server.addAccount("user", "secret");
		server.start();
		try
		{
			// The client answers null when it gets no key, as the later wrong-password and
			// no-server cases show; a non-null response here means the stub accepted the account.
			EZDRMKeyResponse resp = EZDRMUtils.keyRequest(server.getBaseURL() + "keys", "user", "secret", 2000);
			assertNotNull(resp);
			// the values as ModuleDRMEZDRM.getPlayReadyLicense decodes them
			byte[] keyId = BufferUtils.decodeHexString(resp.keyId);
			// The key ID arrives as hex text, so 32 hex characters decode to the 16 bytes checked
			// here.
			assertEquals(16, keyId.length);
			assertArrayEquals(server.getKey(resp.keyId), Base64.decode(resp.contentKey));
			assertEquals(8, Base64.decode(resp.keyChecksum).length);
			assertEquals(server.getLicenseURL(resp.keyId), resp.licenseURL);

			// the account keeps its key; a wrong password gets none
			assertEquals(resp.keyId, EZDRMUtils.keyRequest(server.getBaseURL() + "keys", "user", "secret", 2000).keyId);
			assertNull(EZDRMUtils.keyRequest(server.getBaseURL() + "keys", "user", "wrong", 2000));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void ezdrmClientWithoutServerGivesNoKey() throws Exception
	{
		EZDRMKeyServer server = new EZDRMKeyServer();
		// Starting and then stopping the stub yields a base URL whose port nothing listens on; the
		// client must return null there rather than throw.
		server.start();
		String url = server.getBaseURL();
		server.stop();
		assertNull(EZDRMUtils.keyRequest(url, "user", "secret", 1000));
	}

	@Test
	public void buyDRMClientStopsAtHiddenRequestMethod() throws Exception
	{
		BuyDRMKeyServer server = new BuyDRMKeyServer();
		server.start();
		try
		{
			BuyDRMKeyResponse resp = BuyDRMUtils.keyRequestFast(server.getBaseURL(), "user", "secret", null, null, null, 2000);
			// the HTTP method name is a hidden string: the request never leaves, no key comes back
			assertEquals(0, resp.code);
			assertFalse(resp.isGood());
			// A request count of zero at the stub shows the client gave up before connecting,
			// which a rejected request would not show.
			assertEquals(0, server.getRequestCount());
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void verimatrixClientStopsAtHiddenURLParts() throws Exception
	{
		VerimatrixKeyServer server = new VerimatrixKeyServer();
		server.start();
		try
		{
			VerimatrixKeyResponse resp = VerimatrixUtils.vermatrixKeyFileRequest("127.0.0.1", server.getPort(), 2000, false, "live/stream", "1", 7, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
			// the URL scheme and separators are hidden strings: no valid URL is made, no request is sent
			assertFalse(resp.isGoodKey());
			assertNull(resp.key);
			assertEquals(0, server.getRequestCount());
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void keyModulesRefuseWithoutLicence()
	{
		// The test relies on the static licence info still being empty; if anything in the same
		// JVM fills it first, a constructor may succeed and the fail call below trips.
		assertTrue(MediaStreamBase.sinfo.isEmpty());
		Class<?>[] modules = { ModuleDRMEZDRM.class, ModuleDRMBuyDRM.class, ModuleDRMVerimatrix.class };
		for (Class<?> c : modules)
		{
			try
			{
				// Reflection wraps any exception thrown inside the constructor in
				// InvocationTargetException, so the catch below unwraps it with getCause.
				c.getConstructor().newInstance();
				fail(c.getName() + " made without a licence");
			}
			catch (java.lang.reflect.InvocationTargetException e)
			{
				// the refusal's message is a hidden name string, so the refusal may surface while it is made
				Throwable cause = e.getCause();
				assertTrue(c.getName() + ": " + cause, cause instanceof LicensingException || cause instanceof NumberFormatException);
			}
			catch (Exception e)
			{
				fail(e.toString());
			}
		}
	}

	@Test
	public void buyDRMStreamNameMapsShareOneFileAndStopAtHiddenCommentMarker() throws Exception
	{
		java.io.File file = java.io.File.createTempFile("w6streammap", ".txt");
		try
		{
			java.io.FileWriter w = new java.io.FileWriter(file);
			w.write("stream1=content1\n");
			w.close();
			BuyDRMStreamNameMapFiles files = BuyDRMStreamNameMapFiles.getInstance();
			BuyDRMStreamNameMapFile mapFile = files.getMapFile(file);
			// A different but equal File for the same path returns the same instance, so the
			// singleton caches map files by path.
			assertSame(mapFile, files.getMapFile(new java.io.File(file.getPath())));
			assertSame(files, BuyDRMStreamNameMapFiles.getInstance());
			// the comment marker is a hidden string, so every line reads as a comment: no entry maps
			assertNull(mapFile.findMap("stream1"));
		}
		finally
		{
			file.delete();
		}
	}

	@Test
	public void buyDRMValueCutting()
	{
		StringBuilder xml = new StringBuilder("<r><KeyID>abc</KeyID><ContentKey>KEY</ContentKey><Empty></Empty></r>");
		// The cutter finds the start key, then the first ">" after it and the "<" before
		// "</KeyID>". For the sample buffer this yields the text between them, "abc".
		assertEquals("abc", BuyDRMUtils.fastGetXMLValue(xml, "<KeyID", "</KeyID>", ">", "<"));
		assertEquals("KEY", BuyDRMUtils.fastGetXMLValue(xml, "<ContentKey", "</ContentKey>", ">", "<"));
		// a value whose end lies past the key's end is not taken
		assertNull(BuyDRMUtils.fastGetXMLValue(new StringBuilder("<a></a><b>x</b>"), "<a", "</a>", "<b>", "</b>"));
		// A start key that does not occur gives null, not an empty string.
		assertNull(BuyDRMUtils.fastGetXMLValue(xml, "<Missing", "</Missing>", ">", "<"));
	}

	@Test
	public void buyDRMResponseIsGoodOnlyWhenComplete()
	{
		BuyDRMKeyResponse resp = new BuyDRMKeyResponse();
		resp.code = 200;
		resp.keyId = "AB";
		resp.contentKey = "CD";
		resp.keyChecksum = "EF";
		// With code 200 and three of the four strings set, the missing license URL alone makes the
		// response not good.
		assertFalse(resp.isGood());
		resp.licenseURL = "http://127.0.0.1/l";
		assertTrue(resp.isGood());
		resp.code = 500;
		assertFalse(resp.isGood());
		resp.code = 200;
		// An empty key ID counts as missing, just as null does.
		resp.keyId = "";
		assertFalse(resp.isGood());
	}
}
