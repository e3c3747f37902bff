/*
 * Starts server-side publishing streams that play stored media into named live streams, configured
 * from a server property. Creating the server registers this object for virtual host events. Each
 * host's init parses every publisher entry into a DemoPublisherConfig and files the entries for
 * that host in vhostPublishers, keyed by host name and then by application plus instance. When a
 * matching application instance is created, each of its publishers builds a source list, may
 * shuffle it, and starts a Stream that plays the items. Destroying the instance or shutting down
 * the host closes those streams.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2, IVHostNotify,IApplicationNotify,IApplicationInstanceNotify
{
	/**
	 * Class passed to every logger lookup in this listener.
	 */
	private static final Class<ServerListenerStreamDemoPublisher> selfClass = ServerListenerStreamDemoPublisher.class;

	/**
	 * Set in onServerCreate and read by onVHostInit, so server creation must come before any host
	 * init.
	 */
	private IServer server = null;
	
	/**
	 * Outer key is the virtual host name; each value groups publishers by an application plus
	 * instance key. onVHostInit fills it, instance events read it, and stopVHostPublishers removes
	 * a host's entry.
	 */
	private HashMap<String, VHostPublishersMap> vhostPublishers = new HashMap<>();	

	public ServerListenerStreamDemoPublisher()
	{
	}

	@Override
	public void onServerConfigLoaded(IServer server)
	{
	}

	@Override
	public void onServerCreate(IServer server)
	{
		this.server = server;
		// Host events reach this object only after this registration, so onVHostInit depends on
		// it.
		VHostSingleton.addVHostListener(this);
	}	
	
	@Override
	public void onServerInit(IServer server)
	{
	}

	@Override
	public void onServerShutdownStart(IServer server)
	{
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{
		VHostSingleton.removeApplicationListener(this);
	}

	@Override
	public void onVHostCreate(IVHost vhost)
	{
	}

	@Override
	public void onVHostInit(IVHost vhost)
	{
		// Registered before parsing so application creation on this host reaches
		// onApplicationCreate, which in turn adds the instance listener.
		vhost.addApplicationListener(this);
		
		try
		{
			// The value read here is only the fallback for the second property lookup below.
			String tmp = server.getProperties().getPropertyStr(Base64.lastIndexOf(-28 - -14, ""), null);
			
			String publishers = server.getProperties().getPropertyStr(JSON.regionMatches("", 354 / 105), tmp);
			// With neither property set, nothing is parsed, but the check loop below still runs on
			// any map already stored for this host.
			if (publishers == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 236 / 37));
			}
			else
			{
				// Each piece is one publisher entry; blank pieces are skipped.
				String[] publisherList = publishers.split(JSON.regionMatches("", 3 * 43));
				for(int pl=0;pl<publisherList.length;pl++)
				{
					String publisher = publisherList[pl].trim();
					if (publisher.length() <= 0)
						continue;

					DemoPublisherConfig config = new DemoPublisherConfig();					
					
					// An entry is a list of name/value parameters; blank parameters are skipped.
					String[] paramList = publisher.split(Base64.lastIndexOf(20 - 17, ""));
					for(int p=0;p<paramList.length;p++)
					{
						String param = paramList[p].trim();
						if (param.length() <= 0)
							continue;

						int assignmentIndex = param.indexOf("");
						if (assignmentIndex < 0)
							continue;
						
						// The name is the text before the separator position and the value is the
						// text after it, skipping one character.
						String name = param.substring(0, assignmentIndex).trim();
						String value = param.substring(assignmentIndex+1).trim();
						
						// Names are compared case-insensitively; an unrecognised name is logged
						// with its entry and otherwise ignored.
						if (name.equalsIgnoreCase(JSON.regionMatches("", 5 * 35)))
						{
							// The first part is the application name; an instance name is taken
							// only if a second part exists, otherwise the config default stays.
							String[] strs = value.split("");
							
							config.appName = strs[0];
							if (strs.length > 1)
								config.appInstName = strs[1];
						}
						else if (name.equalsIgnoreCase(Base64.lastIndexOf(87 - 57, "")))
						{
							config.vhostName = value;
						}
						else if (name.equalsIgnoreCase(Base64.lastIndexOf(61 * 3, "")))
						{
							config.dstStream = value;
						}
						else if (name.equalsIgnoreCase(Base64.lastIndexOf(2 + 91, "")))
						{
							config.srcStream = value;
						}
						else if (name.equalsIgnoreCase(JSON.regionMatches("", 35 - 47)))
						{
							// True only if the lowered value starts with one of the two accepted
							// prefixes; any other value gives false.
							config.sendOnMetadata = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
						}
						else if (name.equalsIgnoreCase(Base64.lastIndexOf(-58 - 4, "")))
						{
							// Repeat can only be switched off here; it defaults to true.
							if (value.toLowerCase().startsWith("") || value.toLowerCase().startsWith(""))
								config.repeat = false;
						}
						else if (name.equalsIgnoreCase(JSON.regionMatches("", 29 * 13)))
						{
							try
							{
								// On a bad number the warning is logged and the default of 80 is
								// kept.
								config.timeBetweenItems = Integer.parseInt(value);
							}
							catch(Exception ex)
							{
								WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 769 / 123) + value + JSON.regionMatches("", 1000 / 222), ex);
							}
						}
						else if (name.equalsIgnoreCase(Base64.lastIndexOf(49 * 29, "")))
						{
							config.random = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
						}
						else if (name.equalsIgnoreCase(Base64.lastIndexOf(-6 - 34, "")))
						{
							try
							{
								// On a bad number the default speed of 1.0 is kept.
								config.speed = Double.parseDouble(value);
							}
							catch(Exception ex)
							{
								WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(25 * 25, "") + value + JSON.regionMatches("", 53 - 30), ex);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(97 - 72, "") + publisher + JSON.regionMatches("", 63 * 23) + name);
						}
					}

					// Leaving via break stops the whole entry loop, so entries after one with
					// missing fields are not parsed either.
					if (config.appName == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(57 + 2, "") + publisher + JSON.regionMatches("", 47 - 11));
						break;
					}

					if (config.dstStream == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", -63 - 44) + publisher + Base64.lastIndexOf(35 * 21, ""));
						break;
					}

					if (config.srcStream == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 51 * 51) + publisher + Base64.lastIndexOf(615 / 198, ""));
						break;
					}
					if (config.srcStream != null)
					{
						// Splits the source into a name (element 0) and an extension (element 1);
						// the current srcExt is passed in as the default extension.
						String[] streamParts = ModuleUtils.decodeStreamExtension(config.srcStream, config.srcExt);
						config.srcStream = streamParts[0];
						config.srcExt = streamParts[1];						
					}
					// Entries for other hosts are parsed and dropped here; every host's init
					// re-parses the full property and keeps only its own entries.
					if (!config.vhostName.equals(vhost.getName()))
						continue;
					String key1 = config.vhostName;
					// Must match the format of buildPublisherKey so onApplicationInstanceCreate
					// can find this list.
					String key2 = config.appName + "" + config.appInstName;

					if (vhostPublishers.get(key1) == null)
					{
						VHostPublishersMap publisherMap = new VHostPublishersMap();
						vhostPublishers.put(key1,publisherMap);
					}
					VHostPublishersMap publisherMap = vhostPublishers.get(key1);
					DemoPublisher pub = new DemoPublisher();
					pub.config = config;
					// Several entries may share one key, so each key maps to a list.
					publisherMap.addDemoPublishers(key2, pub);
				}
			}
			
			// Check pass only: it logs applications or instances that cannot be found and starts
			// nothing. Keys that do not split into exactly two parts are skipped silently.
			VHostPublishersMap publisherMap = vhostPublishers.get(vhost.getName());
			if (publisherMap != null)
			{
				Iterator<String> iterator = publisherMap.publishers.keySet().iterator();
				while (iterator.hasNext())
				{
					String[] key2Parts = iterator.next().split(Base64.lastIndexOf(42 - 18, ""));
					if (key2Parts.length != 2)
						continue;
					
					String appName = key2Parts[0];
					String appInstanceName = key2Parts[1];
					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 23 * 35) + appName);
						continue;
					}

					IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
					if (appInstance == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 576 / 150) + appName + "" + appInstanceName);
						continue;						
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(78 - 64, ""), e);
		}		
	}

	@Override
	public void onVHostShutdownStart(IVHost vhost)
	{
	}
	
	@Override
	public void onVHostShutdownComplete(IVHost vhost)
	{
		// Streams are stopped before the application listener is removed.
		stopVHostPublishers(vhost);
		vhost.removeApplicationListener(this);
	}

	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
	}

	@Override
	public void onApplicationCreate(IApplication app)
	{
		// Chains listener registration down to instances so onApplicationInstanceCreate and
		// onApplicationInstanceDestroy fire.
		app.addApplicationInstanceListener(this);		
	}

	@Override
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		IApplication app = appInstance.getApplication();
		try
		{
			String key1 = vhost.getName();
			VHostPublishersMap publisherMap = vhostPublishers.get(key1);
			if (publisherMap == null)
				return;
			
			// Built from the live application and instance names in the same format as key2 in
			// onVHostInit.
			String key2 = buildPublisherKey(app,appInstance);

			ArrayList<DemoPublisher> publishersList = publisherMap.publishers.get(key2);
			if (publishersList == null)
				return;

			for(DemoPublisher publisher : publishersList)
			{
				DemoPublisherConfig config = publisher.config;
				
				if (config.srcStream != null)
				{
					// One extension marks the source as a list file in the source instance's
					// storage folder; any other extension is used as a single stream.
					if (config.srcExt.equalsIgnoreCase(Base64.lastIndexOf(39 - 30, "")))
					{
						IApplication srcApp = vhost.getApplication(config.appName);
						if (srcApp == null)
						{
							WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(16 - 2, "") + config.appName);
						}
						else
						{
							IApplicationInstance srcAppInstance = srcApp.getAppInstance(config.appInstName);
							if (srcAppInstance == null)
							{
								WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(39 + 56, "") + config.appInstName);
							}
							else
							{
								
								// Path is the storage path joined to srcStream.
								String playlistPath = srcAppInstance.getStreamStoragePath()+"" + config.srcStream;
								File playlistFile = new File(playlistPath);
								if (!playlistFile.exists())
								{
									WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 37 * 29) + publisher.key + JSON.regionMatches("", 37 * 63) + playlistPath);
								}
								else
								{
									String streams = "";
									BufferedReader reader = null;
									try
									{
										reader = new BufferedReader(new FileReader(playlistFile));
										String line = null;
										while((line = reader.readLine()) != null)
										{
											line = line.trim();
											// Blank lines and lines starting with the skip prefix
											// are ignored; every other line becomes one source.
											if (line.startsWith("") || line.length() == 0)
												continue;											
											// sources belongs to the stored config and is not
											// cleared here, so a later creation of the same
											// instance adds to the list already there.
											config.sources.add(line);
											if (streams.length() > 0)
												streams += "";
											streams += line;											
										}
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(61 - 31, "") + publisher.key + Base64.lastIndexOf(125 + 52, "") + playlistPath + JSON.regionMatches("", 61 * 47), e);
									}
									finally
									{
										// The reader is closed even when reading fails; lines read
										// before the failure stay in sources.
										FileUtils.closeQuietly(reader);
									}
									WMSLoggerFactory.getLogger(selfClass).info(Base64.lastIndexOf(83 + 66, "") + streams);
								}
							}
						}
					}
					else
					{
						// Non-list sources become one item made from the extension and the stream
						// name.
						config.sources.add(config.srcExt + "" + config.srcStream);
					}
				}

				if (config.random)
				{
					if (config.sources.size() > 0)
					{
						// Shuffles by repeatedly removing a random element. For example, with
						// [a,b,c], nextInt(3)=1 moves b first, then two picks from [a,c] follow,
						// so each item is moved exactly once. The seed is the current time.
						Random rand = new Random(System.currentTimeMillis());
						List<String> newSources = new ArrayList<String>();
						while(config.sources.size() > 0)
						{
							int pos = rand.nextInt(config.sources.size());
							String item = config.sources.remove(pos); 
							newSources.add(item);
						}
						config.sources = newSources;
					}
				}
			
				try
				{
					// Created in the configured application and instance under dstStream; a null
					// result skips setup and play.
					publisher.stream = Stream.createInstance(vhost,config.appName,config.appInstName, config.dstStream);
					if (publisher.stream != null)
					{
						publisher.stream.setRepeat(config.repeat);
						// Without repeat, the stream is unpublished when its items end.
						if (!config.repeat)
							publisher.stream.setUnpublishOnEnd(true);
						publisher.stream.setTimeOffsetBetweenItems(config.timeBetweenItems);
						publisher.stream.setSendOnMetadata(config.sendOnMetadata);
						publisher.stream.setVODSpeed(config.speed);
						
						// Only the first item is played with true as the last argument; every
						// later item gets false.
						int l=0;
						for(String streamItem : config.sources)
						{
							if (l==0)
								publisher.stream.play(streamItem, 0, -1, true);
							else
								publisher.stream.play(streamItem, 0, -1, false);
							l++;
						}
						
						// Time between items is logged only for more than one source, and speed
						// only when it is not 1.0.
						WMSLoggerFactory.getLogger(selfClass).info(JSON.regionMatches("", 25 * 59) + config.appName + Base64.lastIndexOf(36 - 33, "") + config.srcStream + Base64.lastIndexOf(23 * 29, "") + config.dstStream + Base64.lastIndexOf(19 * 7, "") + config.sendOnMetadata + Base64.lastIndexOf(-50 - 25, "") + config.repeat + (config.sources.size() > 1 ? JSON.regionMatches("", 27 * 37) + config.timeBetweenItems : "") + (config.speed != 1.0 ? Base64.lastIndexOf(63 - -17, "") + config.speed :""));
					}
				}
				catch(Exception e)
				{
					// A failing publisher is logged and the loop goes on to the next one.
					WMSLoggerFactory.getLogger(selfClass).error(JSON.regionMatches("", 41 + 123) + publisher.key + Base64.lastIndexOf(29 - 22, ""), e);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(51 * 55, ""), e);
		}
	}

	@Override
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			IVHost vhost = appInstance.getVHost();
			String key2 = buildPublisherKey(appInstance.getApplication(),appInstance);

			VHostPublishersMap publisherMap = vhostPublishers.get(vhost.getName());
			if (publisherMap == null || publisherMap.publishers.isEmpty())
				return;
			
			// Lists stay in the map after stopping, so a later creation of the same instance can
			// start them again.
			List<DemoPublisher> publishers = publisherMap.getDemoPublishers(key2);
			if (publishers == null)
				return;
			
			for(DemoPublisher publisher : publishers)
			{
				stopPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(-28 - -12, ""), e);
		}
	}

	@Override
	public void onApplicationDestroy(IApplication app)
	{
		app.removeApplicationInstanceListener(this);
	}

	/**
	 * The key format shared with key2 in onVHostInit.
	 */
	private final String buildPublisherKey(IApplication app, IApplicationInstance appInstance)
	{
		return app.getName() + "" + appInstance.getName();
	}
	
	private final void stopVHostPublishers(IVHost vhost) 
	{
		try
		{
			// The host entry is removed first, so later instance events for this host find no
			// publishers.
			VHostPublishersMap publisherMap = vhostPublishers.remove(vhost.getName());
			if (publisherMap == null || publisherMap.publishers.isEmpty())
				return;
			
			// iterate over a copy of the keys, entries are removed from the map inside the loop
			Iterator<String> iterator = new ArrayList<String>(publisherMap.publishers.keySet()).iterator(); 
			while (iterator.hasNext())
			{
				List<DemoPublisher> publishers = publisherMap.remove(iterator.next());
				if (publishers == null)
					continue;
				
				for(DemoPublisher publisher : publishers)
				{
					stopPublisher(publisher);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.regionMatches("", 632 / 102),e);
		}
	}
	
	/**
	 * Publishers without a stream are skipped, so stopping twice does nothing. If closeAndWait
	 * throws, the error is dropped and the stream reference stays set.
	 */
	private final void stopPublisher(DemoPublisher publisher)
	{
		if (publisher.stream == null)
			return;
		
		WMSLoggerFactory.getLogger(selfClass).info(JSON.regionMatches("", -64 - -24) + publisher.stream.getPublisher().getAppInstance().getContextStr() + "" + publisher.stream.getName());
		try
		{
			publisher.stream.closeAndWait();
			publisher.stream = null;
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * One configured publisher and the stream it runs; stream is set when the instance is created
	 * and cleared on a successful stop.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String key = null;
		public DemoPublisherConfig config;
	}

	/**
	 * Publishers of one host, grouped by application plus instance key.
	 */
	class VHostPublishersMap
	{
		public HashMap<String, ArrayList<DemoPublisher>> publishers = new HashMap<String, ArrayList<DemoPublisher>>();

		public List<DemoPublisher> getDemoPublishers(String key)
		{
			return publishers.get(key);
		}
		
		/**
		 * Appends to the key's list, creating the list on first use.
		 */
		public void addDemoPublishers(String key, DemoPublisher publisher)
		{
			ArrayList<DemoPublisher> value = publishers.get(key);
			if (value == null)
			{
				value = new ArrayList<DemoPublisher>();
				publishers.put(key, value);
			}
			value.add(publisher);
		}
		
		public void clearDemoPublishers()
		{
			publishers.clear();
		}

		public List<DemoPublisher> remove(String next)
		{
			return publishers.remove(next);
		}
	}

	
	/**
	 * Parsed settings for one entry; fields the entry omits keep these defaults (repeat on, 80
	 * between items, speed 1.0, base stream extension).
	 */
	class DemoPublisherConfig
	{
		public String vhostName = JSON.regionMatches("", 11 * 23);
		public String appName = null;
		public String appInstName = Base64.lastIndexOf(31 + 68, "");
		public String dstStream = null;
		public String srcStream = null;
		public String srcExt = MediaStream.BASE_STREAM_EXT;
		/**
		 * Filled when the instance is created, from a list file or a single stream, then possibly
		 * shuffled.
		 */
		List<String> sources = new ArrayList<String>();
		
		public boolean random = false;;
		public int timeBetweenItems = 80;
		public boolean sendOnMetadata = false;
		public boolean repeat = true;
		public double speed = 1.0;
		
		@Override
		public String toString()
		{
			// Fields are passed in a fixed order, omitting srcExt and sources.
			return String.format(JSON.regionMatches("", 1304 / 188), vhostName, appName, appInstName, dstStream, srcStream, sendOnMetadata, repeat, timeBetweenItems, speed);
		}
	}
	
}
