/*
 * Tests that build a media cache from a configuration and check how sources and caches are found.
 * The server-listener test fills the listener's private config by reflection, starts it with the
 * server's init notice, then opens readers through RandomAccessReaderFactory against a local file
 * and a loopback origin thread. The sources test checks prefix matching in insertion order, and
 * the application test starts MediaCacheImpl beside a cache stored in the server properties.
 * Caches live in shared Server and application properties, so each test removes them in its
 * finally block.
 */
package com.lanteza.wms.mediacache.impl;

import static org.junit.Assert.*;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheSources;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.Server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class MediaCacheTest
{
	/**
	 * Passed by name, so RandomAccessReaderFactory loads the reader class itself as configured
	 * code would.
	 */
	static final String READER_CLASS = "com.lanteza.wms.mediacache.impl.MediaCacheRandomAccessReader";

	/**
	 * itemClass is the cache item class the source uses; basePath is what the source path reports
	 * and, for HTTP, what request paths are built under.
	 */
	static MediaCacheConfigSourceItem source(String name, String prefix, String basePath, String itemClass)
	{
		MediaCacheConfigSourceItem item = new MediaCacheConfigSourceItem();
		item.setName(name);
		item.setPrefix(prefix);
		item.setBasePath(basePath);
		item.setBaseClass(itemClass);
		return item;
	}

	/** the origin: a loopback socket that records what the cache item sends and closes */
	static class Origin extends Thread
	{
		/**
		 * Port 0 with backlog 5 on loopback: the system picks a free port, read back through
		 * getLocalPort.
		 */
		final ServerSocket server;
		/**
		 * A StringBuffer, because the origin thread appends while the test thread reads.
		 */
		final StringBuffer received = new StringBuffer();

		Origin() throws Exception
		{
			server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
			// Daemon, so a thread blocked in accept never keeps the JVM alive.
			setDaemon(true);
		}

		public void run()
		{
			// The loop ends only after the test closes the socket: accept then throws, the catch
			// swallows it and isClosed is checked again.
			while (!server.isClosed())
			{
				try (Socket s = server.accept())
				{
					// A client that keeps the connection open without sending more would block
					// read forever; after 300 ms the timeout is caught and the bytes read so far
					// are still recorded.
					s.setSoTimeout(300);
					InputStream in = s.getInputStream();
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] b = new byte[1024];
					try
					{
						int n;
						while ((n = in.read(b)) > 0)
							buf.write(b, 0, n);
					}
					catch (Exception e)
					{
					}
					// Every connection is appended, so received holds all requests seen so far.
					received.append(buf.toString());
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	@Test
	public void serverListenerBuildsCacheAndReaderFactoryReachesSources() throws Exception
	{
		File home = Files.createTempDirectory("mediacache").toFile();
		File media = new File(home, "content");
		media.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(media, "clip.mp4")))
		{
			out.write(new byte[4096]);
		}
		// Started before the config is filled because the HTTP source's base path needs the chosen
		// port.
		Origin origin = new Origin();
		origin.start();

		// created by class name as ServerUtils.loadServerListener does
		IServerNotify listener = (IServerNotify)Class.forName("com.lanteza.wms.mediacache.impl.MediaCacheServerListener").newInstance();
		// the config file name is hidden: fill the listener's config the way MediaCacheUtils.loadConfigFile would
		Field f = MediaCacheServerListener.class.getDeclaredField("config");
		f.setAccessible(true);
		// The listener's own config object: sources and stores added here are what the init notice
		// builds the cache from, as the source path assertion below shows.
		MediaCacheConfig config = (MediaCacheConfig)f.get(listener);
		MediaCacheConfigStoreItem store = new MediaCacheConfigStoreItem();
		store.setPath(new File(home, "store").getPath());
		// 10 × 1024 × 1024 = 10485760 bytes.
		store.setMaxSize(10L * 1024 * 1024);
		config.getStoreList().addItem(store);
		config.getSourceList().putSource("http", source("http", "http/", "http://127.0.0.1:" + origin.server.getLocalPort() + "/media/", "com.lanteza.wms.mediacache.impl.MediaCacheItemHTTPImpl"));
		config.getSourceList().putSource("file", source("file", "file/", media.getPath() + File.separator, "com.lanteza.wms.mediacache.impl.MediaCacheItemFileImpl"));

		Server server = Server.getInstance();
		server.addServerListener(listener);
		try
		{
			server.notifyServerInit();
			MediaCache cache = MediaCacheImpl.getMediaCache();
			assertNotNull(cache);
			assertEquals(2, cache.getSourceNames().size());
			assertTrue(new File(home, "store").isDirectory());
			assertEquals("http://127.0.0.1:" + origin.server.getLocalPort() + "/media/", cache.getSource("http").getSourcePath());

			// the file item stops at its hidden open mode: no item is kept and the reader reports no media
			IRandomAccessReader fileReader = RandomAccessReaderFactory.createInstance(null, READER_CLASS, "", "file/clip.mp4", "mp4", null);
			assertTrue(fileReader instanceof MediaCacheRandomAccessReader);
			assertFalse(fileReader.exists());
			assertNull(cache.getCacheItem("file/clip.mp4"));

			// the HTTP item asks the origin for the path under the source's base path (request line text is hidden)
			IRandomAccessReader httpReader = RandomAccessReaderFactory.createInstance(null, READER_CLASS, "", "http/clip.mp4", "mp4", null);
			assertNotNull(httpReader);
			// The received text is the failure message, so a failing run shows what was actually
			// sent.
			assertTrue(origin.received.toString(), origin.received.toString().contains("/media/clip.mp4"));
			// The origin closes without answering, so the reader sees no content.
			assertEquals(0, httpReader.length());
		}
		finally
		{
			// Shutdown notice first, then listener removal; the property removal keeps this server
			// cache from reaching later tests, and closing the socket ends the origin thread.
			server.notifyServerShutdownStart();
			server.removeServerListener(listener);
			server.getProperties().remove(MediaCacheServerListener.PROP_MEDIACACHE);
			origin.server.close();
		}
	}

	@Test
	public void sourceChosenByPrefixInOrderAndEmptyPrefixTakesAll()
	{
		MediaCacheSources sources = new MediaCacheSources();
		MediaCacheSourceBasic http = new MediaCacheSourceBasic();
		http.setPrefix("http/");
		MediaCacheSourceBasic all = new MediaCacheSourceBasic();
		all.setPrefix("");
		MediaCacheSourceBasic file = new MediaCacheSourceBasic();
		file.setPrefix("file/");
		sources.addSource("http", http);
		sources.addSource("all", all);
		sources.addSource("file", file);
		assertSame(http, sources.getSource("http/a.mp4"));
		// "all" has an empty prefix and was added before "file", so it matches every path and
		// wins.
		assertSame(all, sources.getSource("file/a.mp4"));
		sources.removeSource("all");
		assertSame(file, sources.getSource("file/a.mp4"));
		// With the catch-all gone, a path matching no prefix gives null.
		assertNull(sources.getSource("other/a.mp4"));
	}

	@Test
	public void applicationCacheFromStartServesItsReadersBeforeServerCache() throws Exception
	{
		com.lanteza.wms.application.IApplicationInstance appInstance = com.lanteza.wms.stream.StreamTestHost.appInstance("cache1");
		File home = Files.createTempDirectory("appcache").toFile();
		MediaCacheImpl impl = new MediaCacheImpl();
		Field f = MediaCacheImpl.class.getDeclaredField("config");
		f.setAccessible(true);
		MediaCacheConfig config = (MediaCacheConfig)f.get(impl);
		MediaCacheConfigStoreItem store = new MediaCacheConfigStoreItem();
		store.setPath(new File(home, "store").getPath());
		store.setMaxSize(1024L * 1024);
		config.getStoreList().addItem(store);
		config.getSourceList().putSource("files", source("files", "files/", home.getPath() + File.separator, "com.lanteza.wms.mediacache.impl.MediaCacheItemFileImpl"));

		MediaCache serverCache = new MediaCache();
		// Stored in the server properties, so getMediaCache with a null instance returns this
		// cache.
		Server.getInstance().getProperties().setProperty(MediaCacheImpl.PROP_MEDIACACHE, serverCache);
		impl.start(appInstance);
		try
		{
			MediaCache appCache = MediaCacheImpl.getMediaCache(appInstance, true);
			assertNotNull(appCache);
			assertNotSame(serverCache, appCache);
			assertSame(appCache, MediaCacheImpl.getMediaCache(appInstance));
			assertSame(serverCache, MediaCacheImpl.getMediaCache((com.lanteza.wms.application.IApplicationInstance)null));
			assertEquals(java.util.Arrays.asList("files"), appCache.getSourceNames());
			assertTrue(new File(home, "store").isDirectory());

			MediaCacheRandomAccessReader reader = (MediaCacheRandomAccessReader)RandomAccessReaderFactory.createInstance(appInstance, READER_CLASS, "", "files/a.mp4", "mp4", null);
			Field c = MediaCacheRandomAccessReader.class.getDeclaredField("mediaCache");
			c.setAccessible(true);
			// A reader made for the application instance holds the application cache, not the
			// server one.
			assertSame(appCache, c.get(reader));
		}
		finally
		{
			// The cache is stopped before its properties are removed from both the application and
			// the server.
			impl.stop();
			appInstance.getApplication().getProperties().remove(MediaCacheImpl.PROP_MEDIACACHE);
			Server.getInstance().getProperties().remove(MediaCacheImpl.PROP_MEDIACACHE);
		}
	}
}
