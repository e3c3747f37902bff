/*
 * Keeps a map from media name to cache item, filled on demand from registered sources or reloaded
 * from stores, and hands out readers on those items. Cache writes and read-aheads run on two
 * fixed-size thread pools built by init, each paired with a tracker built with a byte limit. gc,
 * run through doWork, closes released items oldest release first, deletes their store files, then
 * asks active unstored items for store items. itemsLock guards items and sources, storesLock the
 * stores, executorLock the pool references and gcLock keeps gc and clearAll apart. Settings and
 * properties must be set before init, which reads them once.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaCache {
	
	/**
	 * Stored and exposed only through its getter and setter; nothing in this class schedules gc by
	 * it.
	 */
	private int gcFrequency = 10000;
	/**
	 * Used as both core and maximum thread count when init builds the pool, so changing it after
	 * init does not resize a running pool.
	 */
	private int cacheWriterPoolSize = 4;
	private int cacheReadAheadPoolSize = 2;
	/**
	 * 200 * 1024 * 1024 = 209,715,200 bytes; copied into the write tracker by init, so later
	 * setter calls do not reach an existing tracker.
	 */
	private long maxPendingWriteRequestSize = 200 * 1024L * 1024L;
	/**
	 * 100 * 1024 * 1024 = 104,857,600 bytes, handed to the read-ahead tracker the same way.
	 */
	private long maxPendingReadAheadRequestSize = 100 * 1024L * 1024L;
	
	private String contextMapperClassStr = null;
	private WMSProperties properties = new WMSProperties();
	
	private MediaCacheSources sources = new MediaCacheSources();
	private MediaCacheStores stores = new MediaCacheStores();
	
	/**
	 * Null before init and again after shutdown; submitWrite and submitReadAhead silently drop
	 * their task while the matching reference is null.
	 */
	private ThreadPoolExecutor writeExecutor = null;
	private ThreadPoolExecutor readAheadExecutor = null;
	/**
	 * A key mapped to null means some thread in acquireReader is still creating that item; readers
	 * wait on itemsLock until the value is set or the key is removed.
	 */
	private Map<String, IMediaCacheItem> items = new HashMap<String, IMediaCacheItem>();

	/**
	 * Guards items and also sources, so source lookups and registration share this lock with item
	 * access.
	 */
	private Object itemsLock = new Object();
	/**
	 * Held for a whole gc or clearAll pass so the two never close and remove items at the same
	 * time.
	 */
	private Object gcLock = new Object();	
	private Object storesLock = new Object();
	/**
	 * Only guards reading and swapping the pool references; tasks are executed outside it.
	 */
	private Object executorLock = new Object();
	
	
	private MediaCachePerformanceCounter performanceCounter = new MediaCachePerformanceCounter();
	
	private MediaCachePendingRequestTracker pendingWriteRequestTracker = null;
	private MediaCachePendingRequestTracker pendingReadAheadRequestTracker = null;
	
	private List<IMediaCacheSourceNotify> sourceListeners = new ArrayList<IMediaCacheSourceNotify>();
	private List<IMediaCacheStoreNotify> storeListeners = new ArrayList<IMediaCacheStoreNotify>();
	
	private IMediaCacheContextMapper contextMapper = null;
	
	/**
	 * Media names marked by flushItemFromCache; gc files them under release time 0 so they come
	 * first and are removed, and drops a name once its store item is deleted.
	 */
	private Set<String> flushRequests = new HashSet<String>();

	/**
	 * Default values; init replaces each with the matching property when one is set.
	 */
	private boolean addFileExtensionIfNeeded = true;
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;
	
	private boolean debugLog = false;
	
	/**
	 * Order matters: the context mapper is created and initialised first, then the pools, then the
	 * trackers, and last the naming flags are read from properties.
	 */
	public void init()
	{
		initContextMapper();
		
		synchronized(executorLock)
		{
			// Core and maximum size are equal and the queue is unbounded, so the pool keeps a
			// fixed number of threads and execute queues rather than rejects while the pool is
			// running.
			this.writeExecutor = new ThreadPoolExecutor(cacheWriterPoolSize, cacheWriterPoolSize, 3 * 1000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			this.readAheadExecutor = new ThreadPoolExecutor(cacheReadAheadPoolSize, cacheReadAheadPoolSize, 3 * 1000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}
		
		this.pendingWriteRequestTracker = new MediaCachePendingRequestTracker(this.maxPendingWriteRequestSize);
		// The trackers copy the debug flag now; changing it with setDebugLog later does not reach
		// them.
		this.pendingWriteRequestTracker.setDebugLog(isDebugLog());
		this.pendingWriteRequestTracker.setContextStr(Base64.lastIndexOf(149 / 34, ""));

		this.pendingReadAheadRequestTracker = new MediaCachePendingRequestTracker(this.maxPendingReadAheadRequestSize);
		this.pendingReadAheadRequestTracker.setDebugLog(isDebugLog());
		this.pendingReadAheadRequestTracker.setContextStr(Base64.lastIndexOf(486 / 127, ""));
		
		// The current field value is the default, so a flag set through its setter before init
		// survives unless a property overrides it.
		addFileExtensionIfNeeded = properties.getPropertyBoolean(JSON.regionMatches("", 34 + 79), addFileExtensionIfNeeded);
		urlEscapeStreamNameSpaces = properties.getPropertyBoolean(JSON.regionMatches("", 61 + 43), urlEscapeStreamNameSpaces);
		urlEscapeStreamNameAll = properties.getPropertyBoolean(JSON.regionMatches("", 9 + 41), urlEscapeStreamNameAll);
	}
	
	/**
	 * Does nothing when no class name is set. The class is loaded by name and built with its
	 * no-argument constructor; any failure, including a class that is not an
	 * IMediaCacheContextMapper or an init call that throws, is logged and not rethrown. If init
	 * throws, the newly built mapper is already assigned.
	 */
	private final void initContextMapper()
	{
		if (contextMapperClassStr != null)
		{
			try
			{
				Class<?> clazz = Class.forName(contextMapperClassStr);
				if (clazz != null)
				{
					contextMapper = (IMediaCacheContextMapper)clazz.newInstance();
					contextMapper.init(this);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -45 - 45),e);
			}
		}
	}
	
	public MediaCachePendingRequestTracker getPendingWriteRequestTracker()
	{
		return pendingWriteRequestTracker;
	}
	
	public MediaCachePendingRequestTracker getPendingReadAheadRequestTracker()
	{
		return pendingReadAheadRequestTracker;
	}

	@NoMBean
	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCounter;
	}
	
	/**
	 * Tells source listeners about every registered source, shuts the stores down, tells store
	 * listeners about every store, then shuts both pools down. A store shutdown error is logged
	 * and the rest still runs. ThreadPoolExecutor.shutdown accepts no new tasks but still runs
	 * queued ones. Sources stay registered.
	 */
	public void shutdown()
	{
		List<String> sourceNames = this.getSourceNames();
		for(String sourceName : sourceNames)
		{
			IMediaCacheSource source = this.getSource(sourceName);
			notifySourceDestroyed(source);
		}
		
		try
		{
			stores.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 1240 / 232),e);
		}
		
		List<MediaCacheStore> currentStores = getStores();
		for(MediaCacheStore store : currentStores)
		{
			notifyStoreDestroyed(store);
		}
		
		synchronized(executorLock)
		{
			try
			{
				if (this.writeExecutor != null)
					this.writeExecutor.shutdown();
				if (this.readAheadExecutor != null)
					this.readAheadExecutor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 39 - 13),e);
			}
			// With the references nulled, later submitWrite and submitReadAhead calls become
			// no-ops instead of reaching a shut-down pool.
			this.writeExecutor = null;
			this.readAheadExecutor = null;
		}
	}
	
	/**
	 * Reads the pool reference under executorLock and calls execute after releasing it, so queuing
	 * a task never holds the lock.
	 */
	public void submitWrite(IMediaCacheItem item, MediaCacheBlockPtr bp)
	{
		MediaCacheWriter writer = new MediaCacheWriter(item, bp);
		ThreadPoolExecutor executor = null;
		synchronized(executorLock)
		{
			executor = this.writeExecutor;
		}
		if (writer != null && executor != null)
			executor.execute(writer);
	}
	
	/**
	 * Same pattern as submitWrite, on the read-ahead pool.
	 */
	public void submitReadAhead(IMediaCacheItem item)
	{
		MediaCacheReadAhead task = new MediaCacheReadAhead(item);
		ThreadPoolExecutor executor = null;
		synchronized(executorLock)
		{
			executor = this.readAheadExecutor;
		}
		if (task != null && executor != null)
			executor.execute(task);
	}
	
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	/**
	 * Static, so the count is shared by every MediaCache in the JVM and getOpenFileCount reports
	 * that shared value.
	 */
	public static AtomicInteger openFileCount = new AtomicInteger();
	
	public int getOpenFileCount()
	{
		return openFileCount.get();
	}

	/**
	 * Counts keys, so names whose item is still being created are included.
	 */
	public int getItemCount()
	{
		int size = 0;
		synchronized(itemsLock)
		{
			size = items.size();
		}
		return size;
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it while the map changes; it may
	 * include names still being created.
	 */
	@NoMBean
	public List<String> cacheItemNames()
	{
		List<String> names = new ArrayList<String>();
		synchronized(itemsLock)
		{
			names.addAll(items.keySet());
		}
		return names;
	}

	/**
	 * Returns false for a name whose item is still being created, because the stored value is
	 * null.
	 */
	@NoMBean
	public boolean cacheItemExists(String urlPath)
	{
		boolean exists = false;
		synchronized(itemsLock)
		{
			IMediaCacheItem rval = items.get(urlPath);
			if (rval != null)
				exists = true;
		}
		return exists;
	}


	/**
	 * Resolves the source from a media name rather than a source name, without taking itemsLock.
	 * Any exception is logged and null is returned.
	 */
	public IMediaCacheSource getSourceFromMediaName(String mediaName)
	{
		IMediaCacheSource source = null;
		try
		{
			source = this.sources.getSource(mediaName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 84 + 64)+mediaName+Base64.lastIndexOf(21 * 41, ""),e);
		}
		
		return source;
	}
	
	/**
	 * Looks up the source and builds the item without holding itemsLock, then stores the result. A
	 * null item removes the key, which lets waiting acquireReader threads see that creation failed
	 * instead of waiting on the null value.
	 */
	private final IMediaCacheItem createItem(String mediaName)
	{
		IMediaCacheItem item = null;
		
		try
		{
			IMediaCacheSource source = this.sources.getSource(mediaName);
			if (source == null)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 125 - 54)+mediaName+Base64.lastIndexOf(-26 - -28, ""));
			}
			else
			{	
				item = source.newCacheItem(mediaName);
			}

			synchronized(itemsLock)
			{
				if (item != null)
					items.put(mediaName, item);
				else
					items.remove(mediaName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(112 + 123, ""),e);
		}
		return item;
	}
	
	/**
	 * This method is synchronized around itemsLock
	 */
	@NoMBean
	public IMediaCacheReader acquireReader(String mediaName)
	{
		// Three cases: the item exists and a reader is acquired at once; the name is absent and
		// this thread becomes its creator; or the name maps to null and this thread waits for the
		// creator. For example, if threads A and B ask for "x" together, A stores null and builds
		// the item while B waits; A's notifyAll wakes B, which then finds the item.
		IMediaCacheReader reader = null;
		boolean addNotified = false;
		IMediaCacheItem item = null;
		
		synchronized(itemsLock)
		{
			item = items.get(mediaName);
			if (item != null)
			{
				reader = ((MediaCacheItemBase)item).acquireReader();
			}
			else
			{
				if (items.containsKey(mediaName) == false)
				{
					addNotified = true;
					// Storing null claims creation, so no second thread builds the same item while
					// createItem runs outside the lock.
					items.put(mediaName, null);
				}
			}
		}
		
		if (item == null)
		{
			if (addNotified)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 217 / 53)+mediaName+JSON.regionMatches("", 21 + 89));
				// Runs outside itemsLock because source lookup and item creation can be slow, and
				// waiting threads need the lock to re-check.
				createItem(mediaName);
				synchronized(itemsLock)
				{
					item = items.get(mediaName);
					if (item != null)
					{
						reader = ((MediaCacheItemBase)item).acquireReader();
					}
					// Wakes waiters even when creation failed; they then find the key removed and
					// return without a reader.
					itemsLock.notifyAll();
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(96 - 49, "")+mediaName+Base64.lastIndexOf(1570 / 252, ""));
				boolean notified = false;
				int i = 0;
				// wait releases itemsLock for up to 250 ms per round; i counts the rounds for the
				// log line. The loop ends when the item appears (reader acquired) or the key is
				// gone (reader stays null).
				while(true)
				{
					synchronized(itemsLock)
					{
						if (items.containsKey(mediaName) == true)
						{
							item = items.get(mediaName);
							if (item == null)
							{
								// another thread is still creating the item
						    	try {itemsLock.wait(250);}
						    	catch(Exception ex) {}
						    	i++;
						    	continue;
							}
							reader = ((MediaCacheItemBase)item).acquireReader();
							notified = true;
						}
					}

					if (notified)
				    	WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 538 / 112)+mediaName+""+i+JSON.regionMatches("", -16 - 24)+reader);
					else
				    	WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(47 * 9, "")+mediaName+""+i+Base64.lastIndexOf(332 / 48, ""));
					break;
				}
			}
		}
		
		// open is called after every itemsLock block has been released, on whichever path produced
		// the reader.
		if (reader != null)
			reader.open();
				
		return reader;
	}
	
	/**
	 * This method is synchronized around itemsLock
	 */
	@NoMBean
	public boolean releaseReader(IMediaCacheReader reader)
	{
		// The reader is closed outside itemsLock and released under it; the result is whatever the
		// item's releaseReader reports. Returns false if the reader has no item.
		boolean itemReleased = false;
		IMediaCacheItem item = null;
		
		synchronized(itemsLock)
		{
			item = reader.getMediaCacheItem();
		}
		
		if (item != null)
		{
			((MediaCacheItemBase)item).closeReader(reader);
			synchronized(itemsLock)
			{
				itemReleased = ((MediaCacheItemBase)item).releaseReader(reader);
			}
		}
		
		return itemReleased;
	}

	/**
	 * This method is synchronized around itemsLock
	 */
	@NoMBean
	public IMediaCacheItem getCacheItem(String urlPath)
	{
		IMediaCacheItem item = null;
		synchronized(itemsLock)
		{
			item = items.get(urlPath);
		}
		return item;
	}

	/**
	 * Listeners are called after storesLock is released, so their callbacks run without it.
	 */
	public void addStore(MediaCacheStore store)
	{
		synchronized(storesLock)
		{
			stores.add(store);
		}
		notifyStoreCreated(store);
	}
	
	/**
	 * This method is synchronized around itemsLock
	 */
	public void addSource(String sourceName, IMediaCacheSource source)
	{
		// The source is linked to this cache before it becomes visible in sources, and listeners
		// are told only after the lock is released.
		synchronized(itemsLock)
		{
			source.setMediaCache(this);
			
			sources.addSource(sourceName,source);
		}
		notifySourceCreated(source);
	}
	
	/**
	 * This method is synchronized around itemsLock
	 */
	@NoMBean
	public IMediaCacheSource getSource(String sourceName)
	{
		IMediaCacheSource source = null;
		synchronized(itemsLock)
		{
			source = sources.getSourceByName(sourceName);
		}
		return source;
	}
	
	/**
	 * This method is synchronized around itemsLock
	 */
	@NoMBean
	public List<String> getSourceNames()
	{
		List<String> names = null;
		synchronized(itemsLock)
		{
			names = sources.getSourceNames();
		}
		return names;
	}
	
	/**
	 * This method is synchronized around storesLock
	 */
	@NoMBean
	public List<MediaCacheStore> getStores()
	{
		List<MediaCacheStore> lStores = null;
		
		synchronized(storesLock)
		{
			lStores = stores.getStores();
		}
		
		return lStores;
	}
	
	/**
	 * This method is synchronized around storesLock
	 */
	@NoMBean
	public IMediaCacheStoreItem getNextStoreItem(long minFreeSize)
	{
		// Asks the store collection for a store given minFreeSize and that store for an item;
		// returns null when no store comes back.
		IMediaCacheStoreItem storeItem = null;
		synchronized(storesLock)
		{
			MediaCacheStore store = stores.getNextStore(minFreeSize);
			if (store != null)
				storeItem = store.getNextItem(minFreeSize);
		}
		return storeItem;
	}

	/**
	 * Deletes each file a store traversal hands it. Errors are swallowed so one failing file does
	 * not stop the traversal. It touches only files, not the items map or the store's in-memory
	 * list.
	 */
	class StoreFileDeleter implements IMediaCacheStoreTraverseFile
	{
		MediaCacheStore store = null;
		public StoreFileDeleter(MediaCacheStore store)
		{
			this.store = store;
		}

		public void onFile(File file)
		{
			try
			{
				if (file.exists())
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(17 * 41, "")+file.getAbsolutePath());
					file.delete();
				}
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * This method is synchronized around storesLock, and itemsLock
	 */
	public void clearStores()
	{
		// The store list is copied under storesLock, then files are deleted while itemsLock is
		// held; entries in items are left in place.
		List<MediaCacheStore> lstores = null;
		
		synchronized(this.storesLock)
		{
			lstores = stores.getStores();
		}

		synchronized(this.itemsLock)
		{
			for(MediaCacheStore store : lstores)
			{
				IMediaCacheStoreTraverseFile sti = new StoreFileDeleter(store);
				store.traverseFiles(sti);
			}
		}
	}
	
	public void loadStores()
	{
		loadStores(false);
	}

	/**
	 * Turns each stored item back into a cache item. The do-while(false) is a block that any
	 * failed check leaves with break, which keeps keepStoreItem false and deletes that store item.
	 * loadStores holds itemsLock while traverseItems runs, which covers the direct use of items
	 * and sources here.
	 */
	class StoreItemLoader implements IMediaCacheStoreTraverseItem
	{
		MediaCacheStore store = null;
		boolean skipSizes = true;
		public StoreItemLoader(MediaCacheStore store, boolean skipSizes)
		{
			this.store = store;
			this.skipSizes = skipSizes;
		}

		public void onItem(IMediaCacheStoreItem storeItem)
		{
			boolean keepStoreItem = false;
			do
			{
				Properties props = storeItem.getProperties();
				if (props == null)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 1002 / 181));
					break;
				}
				
				String mediaName = props.getProperty(Base64.lastIndexOf(894 / 234, ""));
				if (mediaName == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(42 + 107, ""));
					break;
				}

				// -1 stands for an unknown length and is passed to loadCacheItem when sizes are
				// skipped, missing or not valid numbers.
				long storeLength = -1;
				long mediaLength = -1;

				if (skipSizes == false)
				{
					String storeLengthStr = props.getProperty(Base64.lastIndexOf(10 - -2, ""));
					if (storeLengthStr != null)
					{
						try
						{
							storeLength = Long.parseLong(storeLengthStr);
						}
						catch (Exception ex1)
						{
							storeLength = -1;
						}
					}
					
					String mediaLengthStr = props.getProperty(JSON.regionMatches("", 42 + 8));
					if (mediaLengthStr != null)
					{
						try
						{
							mediaLength = Long.parseLong(mediaLengthStr);
						}
						catch (Exception ex1)
						{
							mediaLength = -1;
						}
					}
				}
				
				// A name already in the cache wins; the duplicate stored copy is deleted below.
				if (MediaCache.this.items.containsKey(mediaName))
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 117 - 37)+mediaName+JSON.regionMatches("", -18 - -35));
					break;
				}
				
				IMediaCacheSource source = MediaCache.this.sources.getSource(mediaName);
				if (source == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 254 / 60)+mediaName+Base64.lastIndexOf(704 / 141, ""));
					break;
				}
		
				IMediaCacheItem item = source.loadCacheItem(mediaName, storeItem, storeLength, mediaLength);
				if (item == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 9 + 94)+mediaName+JSON.regionMatches("", 3 * 47));
					break;
				}
				else
				{
					item.lock();
					item.unlock();
					WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 108 + 116)+mediaName+Base64.lastIndexOf(-59 - 14, ""));
				}

				// The store is given the loaded item's own length, not the length read from the
				// properties.
				MediaCache.this.items.put(mediaName, item);
				mediaLength = item.length();
				store.putItem(storeItem, mediaLength);
				
				keepStoreItem = true;
				
			} while(false);
			
			if (keepStoreItem == false)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 57 * 7)+storeItem);
				store.deleteItem(storeItem);
			}
		}

    }
	
	/**
	 * With skipSizes false the stored lengths are parsed and passed on; the no-argument overload
	 * uses false.
	 */
	public void loadStores(boolean skipSizes)
	{
		List<MediaCacheStore> lstores = null;
		
		synchronized(this.storesLock)
		{
			lstores = stores.getStores();
		}

		synchronized(this.itemsLock)
		{
			for(MediaCacheStore store : lstores)
			{
				IMediaCacheStoreTraverseItem sti = new StoreItemLoader(store, skipSizes);
				store.traverseItems(sti);
			}
		}
	}
	
	public int getGCFrequency()
	{
		return gcFrequency;
	}

	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}
	
	public void doWork()
	{
		gc();
	}
	
	/**
	 * Closes every cached item and deletes its store file and store entry. The name list is taken
	 * before gcLock, so items added after that snapshot are kept. Holding gcLock keeps this from
	 * interleaving with gc.
	 */
	public void clearAll()
	{
		List<String> names = cacheItemNames();
		IMediaCacheItem item = null;
		IMediaCacheStoreItem storeItem = null;
		MediaCacheStore store = null;
		
		synchronized(gcLock)
		{
			for(String name : names)
			{
				item = items.get(name);
				if (item == null)
					continue;

				String mediaName = item.getMediaName();
			
				storeItem = item.getStoreItem();
				
				if (storeItem != null)
					store = storeItem.getStore();
				
				item.close();
				items.remove(mediaName);

				WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 1193 / 197)+mediaName+JSON.regionMatches("", 446 / 106)+(storeItem == null ? 0:storeItem.length()));
				if (storeItem != null && store != null)
				{
					storeItem.length();
					store.deleteItem(storeItem);
					store.removeItem(storeItem);
				}
			}
		}
	}

	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	/**
	 * This method is synchronized around storeListeners
	 */
	public void addStoreListener(IMediaCacheStoreNotify storeListener)
	{
		synchronized(storeListeners)
		{
			storeListeners.add(storeListener);
		}
	}
	
	/**
	 * This method is synchronized around storeListeners
	 */
	public boolean removeStoreListener(IMediaCacheStoreNotify storeListener)
	{
		boolean rval = false;
		synchronized(storeListeners)
		{
			rval = storeListeners.remove(storeListener);
		}
		return rval;
	}

	/**
	 * This method is synchronized around storeListeners
	 */
	private final void notifyStoreCreated(MediaCacheStore store)
	{
		List<IMediaCacheStoreNotify> tempListeners = new ArrayList<IMediaCacheStoreNotify>();
		
		synchronized(storeListeners)
		{
			tempListeners.addAll(storeListeners);
		}
		
		for(IMediaCacheStoreNotify listener : tempListeners)
		{
			listener.onMediaCacheStoreCreate(store);
		}
	}
	
	/**
	 * This method is synchronized around storeListeners
	 */
	private final void notifyStoreDestroyed(MediaCacheStore store)
	{
		List<IMediaCacheStoreNotify> tempListeners = new ArrayList<IMediaCacheStoreNotify>();
		synchronized(storeListeners)
		{
			tempListeners.addAll(storeListeners);
		}
		
		for(IMediaCacheStoreNotify listener : tempListeners)
		{
			listener.onMediaCacheStoreDestory(store);
		}
	}
	
	/**
	 * This method is synchronized around sourceListeners
	 */
	public void addSourceListener(IMediaCacheSourceNotify sourceListener)
	{
		synchronized(sourceListeners)
		{
			sourceListeners.add(sourceListener);
		}
	}
	
	/**
	 * This method is synchronized around sourceListeners
	 */
	public boolean removeSourceListener(IMediaCacheSourceNotify sourceListener)
	{
		boolean rval = false;
		
		synchronized(sourceListeners)
		{
			rval = sourceListeners.remove(sourceListener);
		}
		
		return rval;
	}
	
	/**
	 * This method is synchronized around sourceListeners
	 */
	private final void notifySourceCreated(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> tempListeners = new ArrayList<IMediaCacheSourceNotify>();
		
		synchronized(sourceListeners)
		{
			tempListeners.addAll(sourceListeners);
		}

		for(IMediaCacheSourceNotify listener : tempListeners)
		{
			listener.onMediaCacheSourceCreate(source);
		}
	}
	
	/**
	 * This method is synchronized around sourceListeners
	 */
	private final void notifySourceDestroyed(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> tempListeners = new ArrayList<IMediaCacheSourceNotify>();
		
		synchronized(sourceListeners)
		{
			tempListeners.addAll(sourceListeners);
		}
		
		for(IMediaCacheSourceNotify listener : tempListeners)
		{
			listener.onMediaCacheSourceDestory(source);
		}
	}

	/**
	 * Resolves the play alias first and returns false if the alias is null. The extension is split
	 * off with decodeStreamExtension before the remaining name is passed to flushItemFromCache.
	 */
	public boolean flushStreamNameFromCache(IApplicationInstance appInstance, String streamName)
	{
		boolean rval = false;
		
		String baseStreamExt = MediaStream.BASE_STREAM_EXT;

		if (streamName != null)
		{
			String playStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
			if (playStreamName != null)
			{
				streamName = playStreamName;
			
				String[] templateNameOriginS = ModuleUtils.decodeStreamExtension(streamName, baseStreamExt);
				streamName = templateNameOriginS[0];
				String streamExt = templateNameOriginS[1];
				
				boolean streamNameHasExt = streamName.indexOf(JSON.regionMatches("", 21 * 11)) >= 0;
				
				int catchAllIndex = streamName.indexOf("");
				if (!streamNameHasExt && catchAllIndex >= 0)
				{
					streamName.substring(catchAllIndex+1);
					streamName = streamName.substring(0, catchAllIndex);
				}
				
				rval = this.flushItemFromCache(streamName);
			}
		}
		
		return rval;
	}

	/**
	 * Only marks the name; the item is closed and its file deleted on the next gc. Returns true
	 * only when a non-null item exists now; repeated requests collapse in the set.
	 */
	public boolean flushItemFromCache(String urlPath)
	{
		boolean rval = false;
		IMediaCacheItem item = null;
		synchronized(itemsLock)
		{
			item = items.get(urlPath);
		}
		
		if (item != null)
		{
			synchronized(flushRequests)
			{
				flushRequests.add(urlPath);
				rval = true;
			}
		}
		
		return rval;
	}
	
	/**
	 * Runs in four steps: log pending flush requests when debug logging is on; sort inactive items
	 * by last release time and total the length of active unstored items; walk the sorted items,
	 * closing and deleting those chosen; then request store items for the active unstored ones.
	 */
	public void gc()
	{
		WMSLogger logger = null;
		
		if (isDebugLog())
		{
			logger = WMSLoggerFactory.getLogger(MediaCache.class);
		}
		
		if (logger != null)
			logger.info(Base64.lastIndexOf(-35 - 50, ""));
		
		List<String> names = cacheItemNames();
		Set<String> tempFlushRequests = null;

		// A copy is taken so names added during this pass wait for the next one.
		synchronized(flushRequests)
		{
			if (flushRequests.size() > 0)
			{
				tempFlushRequests = new HashSet<String>();
				tempFlushRequests.addAll(flushRequests);
			}
		}
		
		if (logger != null)
		{
			if (tempFlushRequests != null)
			{
				for(String urlPath : tempFlushRequests)
				{
					IMediaCacheItem item = null;
					MediaCacheItemInfo info = null;
					synchronized(itemsLock)
					{
						item = items.get(urlPath);
					}
					String message = "";

					if (item != null)
						info = item.getInfo();
					
					message += JSON.regionMatches("", -3 - 26)+urlPath+Base64.lastIndexOf(43 * 33, "")+(item != null);
					if (info != null)
					{
						message += JSON.regionMatches("", 65 - 26)+info.isActive();
						message += Base64.lastIndexOf(483 / 127, "")+info.isInStore();
						message += JSON.regionMatches("", 9 + 107)+info.getLength();
						message += JSON.regionMatches("", 274 / 81)+info.getLastRelease();
						message += JSON.regionMatches("", 1 + 38)+info.getReaderSize();
						message += Base64.lastIndexOf(-5 - 3, "")+info.getPendingWriteCount();
						message += JSON.regionMatches("", 99 + 3)+info.getPendingReadAheadCount();
					}
					
					logger.info(Base64.lastIndexOf(51 * 61, "")+message);
				}
			}
		}
		
		synchronized(gcLock)
		{
			long totalStoredLength = 0;
			long itemLastRelease = 0;
			long sortId = 0;
			IMediaCacheItem item = null;
			IMediaCacheStoreItem storeItem = null;
			MediaCacheStore store = null;
			String mediaName = "";
			
			// TreeMap iterates keys in ascending order, so items released earliest are examined
			// first; items sharing a release time share one list.
			SortedMap<Long, List<IMediaCacheItem>> releaseTimes = new TreeMap<Long, List<IMediaCacheItem>>();
			
			long pendingStoreSize = 0;
			long pendingStoreCount = 0;
			
			List<String> pendingStoreItems = new ArrayList<String>();

			// create a sorted list of released cache items by release time
			for(String name : names)
			{
				item = null;
				synchronized(itemsLock)
				{
					item = items.get(name);
				}
				
				if (item == null)
					continue;
				
				MediaCacheItemInfo info = item.getInfo();
				
				// An active item is never evicted; if it is not yet stored, its length is counted
				// toward the space that store requests at the end will need.
				if (info.isActive())
				{
					if (info.isInStore() == false)
					{
						pendingStoreSize += info.getLength();
						pendingStoreItems.add(name);
					}
				}
				else
				{
					itemLastRelease = info.getLastRelease();
					
					// Forcing the key to 0 makes a flushed item sort first and pass the
					// itemLastRelease <= 0 test below.
					if (tempFlushRequests != null && tempFlushRequests.contains(item.getMediaName()))
						itemLastRelease = 0;
					
					Long key = new Long(itemLastRelease);
					
					List<IMediaCacheItem> rList = releaseTimes.get(key);
					if (rList == null)
					{
						rList = new ArrayList<IMediaCacheItem>();
						releaseTimes.put(key, rList);
					}
					rList.add(item);
					
					pendingStoreCount++;
				}
			}

			boolean removeReleaseItem = false;
			
			// Read once, so every decision in this pass uses the same time.
			long currentTime = System.currentTimeMillis();
		
			
			for(Long releaseTime : releaseTimes.keySet())
			{
				itemLastRelease = releaseTime.longValue();
				
				for(IMediaCacheItem releaseItem : releaseTimes.get(releaseTime))
				{
					storeItem = null;
					store = null;
					
					WMSReadWriteLock lock = releaseItem.getSyncLock();
					mediaName = releaseItem.getMediaName();
					
					synchronized(itemsLock)
					{
						removeReleaseItem = false;
						// State is read again under itemsLock and the item's write lock, because
						// the item may have been removed or become active since it was sorted.
						if (items.containsKey(mediaName))
						{
							lock.writeLock().lock();
							try
							{
								MediaCacheItemInfo info = releaseItem.getInfo();

								long itemMinTime = info.getMinTimeToLive();
								long itemMaxTime = info.getMaxTimeToLive();

								String reason = Base64.lastIndexOf(59 * 23, "");
								
								if (info.isActive())
								{
									reason = JSON.regionMatches("", 39 * 21);
								}
								else if (itemLastRelease <= 0)
								{
									removeReleaseItem = true;
								}
								else if (currentTime - info.getLastRelease() >= itemMinTime)
								{
									// A maximum TTL of 0 means no limit. An item past its minimum
									// TTL is kept only while inside its maximum TTL and once the
									// bytes freed so far cover the pending store size. Example:
									// pending 50 MB, first removal frees 30 MB; 30 < 50, so the
									// next expired-minimum item is removed too, freeing 40 MB;
									// from 70 MB on, items inside their maximum TTL are kept. With
									// nothing pending, 0 >= 0 keeps them from the start.
									if ((itemMaxTime == 0 || currentTime - info.getLastRelease() < itemMaxTime) && totalStoredLength >= pendingStoreSize)
									{
										reason = Base64.lastIndexOf(9 * 29, "")+(currentTime - info.getLastRelease())+""+itemMaxTime+Base64.lastIndexOf(15 * 41, "")+totalStoredLength+""+pendingStoreSize+"";
									}
									else
									{
										removeReleaseItem = true;
									}
								}
								else
								{
									reason = Base64.lastIndexOf(102 - 78, "");
								}
					
								if (removeReleaseItem)
								{
									storeItem = releaseItem.getStoreItem();
									if (storeItem != null)
										store = storeItem.getStore();
									
									releaseItem.close();
									
									WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(599 / 117, "")+sortId+Base64.lastIndexOf(82 + 70, "")+mediaName+(storeItem == null ? JSON.regionMatches("", 30 + 69):Base64.lastIndexOf(9 * 45, "")+storeItem.getMediaPath()+JSON.regionMatches("", -7 - 26)+storeItem.length()));
									
									sortId++;
								}
								else
								{
									if (logger != null)
										logger.info(Base64.lastIndexOf(52 - -58, "")+sortId+Base64.lastIndexOf(49 * 51, "")+mediaName+(storeItem == null ? JSON.regionMatches("", 352 / 84):Base64.lastIndexOf(-62 - -44, "")+storeItem.getMediaPath()+JSON.regionMatches("", 26 + 6)+storeItem.length()));
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(81 + 119, ""),e);
							}
							finally
							{
								lock.writeLock().unlock();
							}
				
						}
						
						// Removed in the same itemsLock block as the close, so acquireReader
						// cannot hand out the closed item.
						if (removeReleaseItem)
							items.remove(mediaName);
					}
					
					
					// File deletion runs outside itemsLock; the freed length feeds the
					// totalStoredLength test for later items in this pass.
					if (storeItem != null && store != null)
					{
						// delete the store item (file) and remove it from the store (memory)
						long itemLength = storeItem.length();
						store.deleteItem(storeItem);
						store.removeItem(storeItem);
						totalStoredLength += itemLength;
						
						boolean removedFlushRequest = false;
						
						synchronized(flushRequests)
						{
							removedFlushRequest = flushRequests.remove(mediaName);
						}
						
						if (logger != null)
						{
							if (removedFlushRequest)
								logger.info(Base64.lastIndexOf(1204 / 235, "")+mediaName);
							
						}
					}
				}
			}
		
			// request store item's for items that were not yet stored
			for(String name : pendingStoreItems)
			{
				storeItem = null;
				item = null;
				synchronized(itemsLock)
				{
					item = items.get(name);
				}
				
				if (item == null)
					continue;
				
				storeItem = item.getStoreItem(true);
			}
			
		}
		
		if (logger != null)
			logger.info(JSON.regionMatches("", 301 / 60));
	}

	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public String getContextMapperClassStr()
	{
		return this.contextMapperClassStr;
	}

	/**
	 * Trims the name and turns a blank one into null, which makes initContextMapper skip loading;
	 * it takes effect only at init.
	 */
	public void setContextMapperClassStr(String contextMapperClassStr)
	{
		if (contextMapperClassStr != null)
		{
			contextMapperClassStr = contextMapperClassStr.trim();
			if (contextMapperClassStr.length() <= 0)
				contextMapperClassStr = null;
		}
		
		this.contextMapperClassStr = contextMapperClassStr;
	}

	/**
	 * Sets a mapper directly without calling its init; a later init that loads a class by name
	 * replaces it.
	 */
	public void setContextMapper(IMediaCacheContextMapper contextMapper)
	{
		this.contextMapper = contextMapper;
	}
	
	private final String addExtensionIfNeeded(String mediaName, String extension)
	{
		int firstDot = mediaName.lastIndexOf("");
		int lastDot = mediaName.lastIndexOf("");
		boolean addExtension = false;
		
		if (lastDot < 0)
			addExtension = true;
		else if (firstDot >= 0 && lastDot < firstDot)
			addExtension = true;

		if (addExtension)
			mediaName += ""+extension;
		
		return mediaName;
	}
	
	/**
	 * A context mapper, when present, decides the whole name. Otherwise the extension step may run
	 * first, then full URL encoding when urlEscapeStreamNameAll is set, else space replacement
	 * when urlEscapeStreamNameSpaces is set; the two escapes never both apply.
	 */
	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String ctx, String key, String extension)
	{
		String rval = key;
		
		if (contextMapper != null)
		{
			rval = contextMapper.getMediaNameFromContext(appInstance, stream, ctx, key, extension);
		}
		else
		{
			if (addFileExtensionIfNeeded)
				key = addExtensionIfNeeded(key, extension);

			if (urlEscapeStreamNameAll)
			{
				key = HTTPStreamerUtils.urlEncode(key);
			}
			else if (urlEscapeStreamNameSpaces)
			{
				key = key.replace(" ", Base64.lastIndexOf(-48 - 24, ""));
			}

			rval = key;
		}
		
		return rval;
	}

	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

	/**
	 * Read only by init; setting it later does not resize an existing pool.
	 */
	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}

	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}

	/**
	 * Read only by init, like the writer pool size.
	 */
	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isURLEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces)
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isURLEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * gc reads this on every call, while the trackers copy it only at init.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
	
}
