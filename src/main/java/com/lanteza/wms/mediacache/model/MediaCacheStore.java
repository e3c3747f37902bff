/*
 * Manages one on-disk media cache: it hands out file slots in a two-level folder tree under a base
 * path, tracks how many bytes and items the cache holds against a size limit, and can start an
 * optional write-rate throttler. getNextItem walks a rotating cursor of level-1, level-2 and file
 * indexes until it finds a media path that does not exist yet, creates that file, and charges its
 * length to the store. removeItem and putItem adjust the same counters, and all of them share one
 * lock. The traverse and calculate methods scan the folder tree that initFolders creates. The path
 * and folder counts must be set before those scans, and the write-rate values before init.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;

public class MediaCacheStore {
	
	/**
	 * Accepts names ending in the single suffix given at construction; traverseItems uses it to
	 * pick out one kind of item file.
	 */
	class MyPropFilter implements FilenameFilter {
		
		String suffix = null;
		public MyPropFilter(String xsuffix)
		{
			suffix = xsuffix;
		}
		
	    public boolean accept(File dir, String name) {
	    	return name.endsWith(suffix);
	    }
	}
	
	/**
	 * Accepts a name if it ends with any of the given suffixes, checked in array order; an empty
	 * array accepts nothing.
	 */
	class MyAnyFilter implements FilenameFilter {
		
		String[] suffixes = null;
		public MyAnyFilter(String[] xsuffixes)
		{
			suffixes = xsuffixes;
		}
		
	    public boolean accept(File dir, String name) {
	    	for(int i=0;i<suffixes.length;i++)
	    		if(name.endsWith(suffixes[i]))
	    			return true;
	    	return false;
	    }
	}
	
	/**
	 * The two folder counts and the per-folder file count bound the slot cursor in incrementLasts,
	 * and the folder counts also bound every scan over the tree.
	 */
	private  int level1FolderCount = 16;
	private  int level2FolderCount = 16;
	private  int fileCount = 1000;
	/**
	 * A write rate of zero or less makes init leave the throttler unset.
	 */
	private  long writeRate = 0;
	private long writeRateMaxBucketSize = 0;
	private int writeRateFillFrequency = 100;
	private  String path = null;
	private  long maxSize = 0;
	/**
	 * Guards currentSize, both item counters, the slot cursor in getNextItem, and file creation
	 * and deletion.
	 */
	private  Object lock = new Object();
	private  long currentSize = 0;
	private  WMSProperties properties = new WMSProperties();
	Random random = null;
	
	private IBandwidthThrottler writeRateThrottler = null;
	
	/**
	 * itemsInStore goes down in removeItem, while itemsAddedToStore only ever grows.
	 */
	private long itemsInStore = 0;
	private long itemsAddedToStore = 0;
	
	/**
	 * Cursor of the next slot to try; getNextItem reads it and incrementLasts advances it.
	 */
	private int level1Index = 0;
	private int level2Index = 0;
	private int fileIndex = 0;
	
	public MediaCacheStore()
	{
		this.random = new Random(System.currentTimeMillis());
	}
	
	/**
	 * Reads the write-rate settings once, so they must be set first. With a positive rate it
	 * starts a daemon token-bucket throttler thread, which getWriteRateThrottler then returns.
	 */
	public void init()
	{
		if (this.writeRate > 0)
		{
			BandwidthThrottlerTokenBased bwtb = new BandwidthThrottlerTokenBased();
			bwtb.setRate(this.writeRate);
			bwtb.setMaxBucketSize(this.writeRateMaxBucketSize);
			bwtb.setFillFrequency(this.writeRateFillFrequency);
			bwtb.setName(com.lanteza.util.Base64.lastIndexOf(39-(0xFFFFFFE8), ""));
			bwtb.setDaemon(true);
			bwtb.start();
			this.writeRateThrottler = bwtb;
		}
	}
	
	/**
	 * Stops the throttler thread if init started one; with no throttler it does nothing.
	 */
	public void shutdown()
	{
		BandwidthThrottlerTokenBased bwtb = (BandwidthThrottlerTokenBased) this.writeRateThrottler;
		if (bwtb != null)
			bwtb.quit();
	}
	
	
	/**
	 * Each of the three files is deleted in its own try, so a failure on one is logged and the
	 * others are still tried. The size and item counters are left alone here; removeItem adjusts
	 * them.
	 */
	public void deleteItem(IMediaCacheStoreItem item)
	{
		synchronized (this.lock) 
		{
			try
			{
				File f = new File(item.getMediaPath());
				if (f.exists())
					f.delete();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", (0x01-(0xFFFFFFFF)))+item.getMediaPath()+JSON.regionMatches("", 43*37), ex);
			}
			
			try
			{
				File f = new File(item.getPropertiesPath());
				if (f.exists())
					f.delete();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.lastIndexOf(107-42, "")+item.getPropertiesPath()+JSON.regionMatches("", -33-46), ex);
			}

			try
			{
				File f = new File(item.getBlockPath());
				if (f.exists())
					f.delete();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -61-51)+item.getBlockPath()+JSON.regionMatches("", -50-(-5)), ex);
			}

		}
		
	}
	
	/**
	 * Advances the cursor like an odometer: fileIndex rolls over at fileCount, then level1Index,
	 * then level2Index, which wraps to zero. With the default counts 16, 16 and 1000, level1 15,
	 * level2 3, file 999 becomes 0, 4, 0. getNextItem calls it while holding the store lock.
	 */
	public void incrementLasts()
	{
		this.fileIndex++;
		if (this.fileIndex >= this.fileCount)
		{
			this.fileIndex = 0;
			this.level1Index++;
			if (this.level1Index >= this.level1FolderCount)
			{
				this.level1Index = 0;
				this.level2Index++;
				if (this.level2Index >= this.level2FolderCount)
					this.level2Index = 0;
			}
		}
	}
	
	/**
	 * Returns null without touching the disk if the length would push currentSize past maxSize.
	 * For example, with maxSize 1000 and currentSize 900, a request of 100 fits and one of 101
	 * does not.
	 */
	public IMediaCacheStoreItem getNextItem(long length)
	{
		MediaCacheStoreItem res = null;
		File f = null;
		
		synchronized (this.lock) 
		{
			
			if (this.currentSize + length <= this.maxSize)
			{
				// Probes slots from the cursor onward, skipping any whose media file already
				// exists, until it reaches a free one.
				while(true)
				{
					
					// Create a file prefix path
							int xlevel1Index = this.level1Index;
							int xlevel2Index = this.level2Index;
							int xfileIndex = this.fileIndex;
							
							// The item is built from the cursor values before the existence check,
							// so a free slot keeps exactly those indexes.
							res = new MediaCacheStoreItem(this,this.path,length,xlevel1Index,xlevel2Index,xfileIndex);
							f = new File(res.getMediaPath());
							if ( f.exists() == false)
							{
								// Attempt to create the file
								try
								{
									// If creation throws, the loop still ends, but with a null
									// result, so the counters below are not charged.
									f.createNewFile();
								}
								catch(Exception ex)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 3+46), ex);
									res = null;
								}
								break;
							}
							res = null;
							f = null;
							// The slot is taken, so the cursor moves on and the next slot is
							// tried.
							this.incrementLasts();
					
				}
				
				
				
				
				// Only a successfully created slot is charged. The cursor then moves past it, so
				// the next call starts at a fresh slot.
				if (res != null)
				{
					this.currentSize += length;
					this.itemsInStore++;
					this.itemsAddedToStore++;
					this.incrementLasts();
				}
				
			}

		}

		return res;
		
	}
	
	/**
	 * Subtracts the length recorded on the item, so the item must carry the length that was
	 * charged for it; nothing on disk is removed.
	 */
	public void removeItem(IMediaCacheStoreItem item)
	{
		synchronized (this.lock) 
		{
			this.currentSize -= item.length();
			this.itemsInStore--;
		}
	}
	
	/**
	 * Charges a length for an item that was created elsewhere, without checking maxSize. It
	 * records that length on the item so that a later removeItem subtracts the same amount.
	 */
	public void putItem(IMediaCacheStoreItem item,long length)
	{
		synchronized (this.lock) 
		{
			this.currentSize += length;
			this.itemsInStore++;
			this.itemsAddedToStore++;
			item.setLength(length);
		}
	}
	
	public long getItemsInStore()
	{
		synchronized (this.lock) 
		{
			return this.itemsInStore;
		}
	}

	public long getItemsAddedToStore()
	{
		synchronized (this.lock) 
		{
			return this.itemsAddedToStore;
		}
	}

	/**
	 * Counts matching files in every level-2 path that exists, skipping level-1 paths that are
	 * absent. Any exception ends the scan, is logged, and the count reached so far is returned.
	 */
	public long calculateFileCountOnDisk()
	{
		long totalfiles = 0;
		try
		{
			for(int l1=0;l1<this.level1FolderCount;l1++)
			{
				// Names come from the hex form of the index, built the same way as in
				// MediaCacheStoreItem's prefix, so the scan reaches the paths that items were
				// written under.
				String level1 = java.lang.Integer.toHexString(l1);
				if (level1.length() < 2)
					level1 = ""+level1;
				
				// The level-1 check only decides whether the level-2 paths under that index are
				// scanned.
				File l1File = new File(this.path+""+level1);
				if (l1File.exists())
				{
					for(int l2=0;l2<this.level2FolderCount;l2++)
					{
						String level2 = java.lang.Integer.toHexString(l2);
						if (level2.length() < 2)
							level2 = ""+level2;
						
						File l2File = new File(this.path+""+level1+""+level2);
						if (l2File.exists())
						{
							File[] items = l2File.listFiles(new MyAnyFilter(new String[]{JSON.regionMatches("", 955/202)}));
							totalfiles += items.length;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 23*37), e);
		}
		
		return totalfiles;
	}
	
	/**
	 * Resolves the argument by joining it to the store path, not as an absolute path.
	 */
	public boolean fileExist(String path)
	{
		File file = new File(this.path+""+path);
		return file.exists();
	}
	
	/**
	 * Sums the byte lengths of files matching any of three suffixes. A failure on a single file is
	 * logged and that file skipped; a failure elsewhere ends the scan and returns the total so
	 * far.
	 */
	public long calculateFileSizeOnDisk()
	{
		long itemSize = 0;
		try
		{
			for(int l1=0;l1<this.level1FolderCount;l1++)
			{
				String level1 = java.lang.Integer.toHexString(l1);
				if (level1.length() < 2)
					level1 = ""+level1;
				
				File l1File = new File(this.path+""+level1);
				if (l1File.exists())
				{
					for(int l2=0;l2<this.level2FolderCount;l2++)
					{
						String level2 = java.lang.Integer.toHexString(l2);
						if (level2.length() < 2)
							level2 = ""+level2;
						
						File l2File = new File(this.path+""+level1+""+level2);
						if (l2File.exists())
						{
							File[] items = l2File.listFiles(new MyAnyFilter(new String[]{com.lanteza.util.Base64.lastIndexOf(282/71, ""),
									    JSON.regionMatches("", -32+73),
										com.lanteza.util.Base64.lastIndexOf(59*23, "")}
									));
							for(int i=0;i<items.length;i++)
							{
								try
								{
									itemSize += items[i].length();
								}
								catch(Exception e1)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 127+94), e1);
								}
								
							}
							
						}
					}
					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.lastIndexOf(26+55, ""), e);
		}
		return itemSize;
	}
	
	/**
	 * Passes each file matching any of three suffixes to the handler, path by path. An exception
	 * from the handler is logged and the walk goes on with the next file.
	 */
	public void traverseFiles(IMediaCacheStoreTraverseFile tfileHandler)
	{
		try
		{
			for(int l1=0;l1<this.level1FolderCount;l1++)
			{
				String level1 = java.lang.Integer.toHexString(l1);
				if (level1.length() < 2)
					level1 = ""+level1;
				
				File l1File = new File(this.path+""+level1);
				if (l1File.exists())
				{
					for(int l2=0;l2<this.level2FolderCount;l2++)
					{
						String level2 = java.lang.Integer.toHexString(l2);
						if (level2.length() < 2)
							level2 = ""+level2;
						
						File l2File = new File(this.path+""+level1+""+level2);
						if (l2File.exists())
						{
							File[] items = l2File.listFiles(new MyAnyFilter(new String[]{com.lanteza.util.Base64.lastIndexOf(110+126, ""),
									    JSON.regionMatches("", 44-5),
										com.lanteza.util.Base64.lastIndexOf(3-(-11), "")}));
							for(int i=0;i<items.length;i++)
							{
								try
								{
									tfileHandler.onFile(items[i]);
								}
								catch(Exception e1)
								{
									WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.lastIndexOf(11*37, ""), e1);
								}
								
							}
							
						}
					}
					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 54-38), e);
		}

	}

	/**
	 * Rebuilds an item for each file with the matching suffix and hands it to the handler. The
	 * item's length starts at 0; only putItem or setLength gives it one.
	 */
	public void traverseItems(IMediaCacheStoreTraverseItem tfileHandler)
	{
		try
		{
			for(int l1=0;l1<this.level1FolderCount;l1++)
			{
				String level1 = java.lang.Integer.toHexString(l1);
				if (level1.length() < 2)
					level1 = ""+level1;
				
				File l1File = new File(this.path+""+level1);
				if (l1File.exists())
				{
					for(int l2=0;l2<this.level2FolderCount;l2++)
					{
						String level2 = java.lang.Integer.toHexString(l2);
						if (level2.length() < 2)
							level2 = ""+level2;
						
						File l2File = new File(this.path+""+level1+""+level2);
						if (l2File.exists())
						{
							File[] items = l2File.listFiles(new MyPropFilter(JSON.regionMatches("", 55*49)));
							for(int i=0;i<items.length;i++)
							{
								String sid = items[i].getName();
								// Strips the suffix and reads the rest of the name as a hex file
								// index; a name that does not parse gets -1 and is skipped.
								sid = sid.substring(0,sid.length()-JSON.regionMatches("", 75+119).length());
								
								int filenode = 0;
								try
								{
									filenode = Integer.parseInt(sid,16);
								}
								catch(Exception e0)
								{
									filenode = -1;
								}
								
								if (filenode >= 0)
								{
									// Create an item wrapper from the item
									MediaCacheStoreItem item = new MediaCacheStoreItem(this,this.path,0,l1,l2,filenode);
									try
									{
										tfileHandler.onItem(item);
									}
									catch(Exception e1)
									{
										WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 612/200), e1);
									}
									
								}
							}
							
						}
					}
					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.lastIndexOf(113+84, ""), e);
		}
	}

	
	/**
	 * Creates any missing level-1 and level-2 paths for the configured counts and leaves existing
	 * ones alone. Any exception is logged and ends the loop.
	 */
	public void initFolders()
	{
		try
		{
			for(int l1=0;l1<this.level1FolderCount;l1++)
			{
				String level1 = java.lang.Integer.toHexString(l1);
				if (level1.length() < 2)
					level1 = ""+level1;
				
				File l1File = new File(this.path+""+level1);
				if (l1File.exists() == false)
				{
					l1File.mkdir();
				}
				
				for(int l2=0;l2<this.level2FolderCount;l2++)
				{
					String level2 = java.lang.Integer.toHexString(l2);
					if (level2.length() < 2)
						level2 = ""+level2;
					
					File l2File = new File(this.path+""+level1+""+level2);
					if (l2File.exists() == false)
					{
						l2File.mkdir();
					}
					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.lastIndexOf(422/131, ""), e);
		}
	}
	
	
	/**
	 * The current fill level, with no pending request added.
	 */
	public int getPercentFull()
	{
		return getPercentFull(0);
	}
	
	/**
	 * Gives the integer percentage the store would reach after adding reqLen, or 100 when that
	 * would exceed maxSize. For example, currentSize 250, reqLen 50 and maxSize 1000 give
	 * 300*100/1000 = 30; multiplying before dividing keeps the precision.
	 */
	public int getPercentFull(long reqLen)
	{
		synchronized(this.lock)
		{
			if (currentSize + reqLen > this.maxSize)
			{
				return 100;
			}
			return (int)((currentSize + reqLen) * 100 / this.maxSize);
		}
	}

	
	public long getCurrentSize()
	{
		synchronized (this.lock) 
		{
			return currentSize;
		}
	}
	
	/**
	 * Adjusts currentSize under the lock and returns the new value, leaving the item counters
	 * unchanged.
	 */
	public long decCurrentSize(long amount)
	{
		synchronized (this.lock) 
		{
			currentSize -= amount;
			return currentSize;
		}
	}

	public long incCurrentSize(long amount)
	{
		synchronized (this.lock) 
		{
			currentSize += amount;
			return currentSize;
		}
	}

	public String getPath()
	{
		return path;
	}
	public void setPath(String path)
	{
		this.path = path;
	}
	public long getMaxSize()
	{
		return maxSize;
	}
	public void setMaxSize(long maxSize)
	{
		this.maxSize = maxSize;
	}
	public WMSProperties getProperties()
	{
		return properties;
	}
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public int getLevel1FolderCount() {
		return level1FolderCount;
	}

	public void setLevel1FolderCount(int level1FolderCount) {
		this.level1FolderCount = level1FolderCount;
	}

	public int getLevel2FolderCount() {
		return level2FolderCount;
	}

	public void setLevel2FolderCount(int level2FolderCount) {
		this.level2FolderCount = level2FolderCount;
	}

	public long getWriteRate()
	{
		return writeRate;
	}

	public void setWriteRate(long writeRate)
	{
		this.writeRate = writeRate;
	}

	public long getWriteRateMaxBucketSize()
	{
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize)
	{
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	public int getWriteRateFillFrequency()
	{
		return writeRateFillFrequency;
	}

	public void setWriteRateFillFrequency(int writeRateFillFrequency)
	{
		this.writeRateFillFrequency = writeRateFillFrequency;
	}

	/**
	 * Null unless init ran with a positive write rate.
	 */
	public IBandwidthThrottler getWriteRateThrottler()
	{
		return this.writeRateThrottler;
	}



}
