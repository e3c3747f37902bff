/*
 * Tracks which fixed-size blocks of a source media file have been copied into a local cache store
 * file, using a byte mask whose 16-byte header holds the block size and block count, followed by
 * one bit per block. init either builds a fresh mask and property set and allocates a store item,
 * or adopts an existing store item after checking its properties and matching its recorded length
 * and last-modified time. Read-ahead requests and preload queue block ids. readAhead picks one
 * block under the write lock, reads it through a freshly acquired reader outside that lock,
 * publishes the result on a block pointer and submits it for writing. saveBlock writes those bytes
 * into the store file in throttled chunks and then sets the block's mask bits. One read-write lock
 * guards the counters, maps, queue and mask, while the reader list uses its own monitor.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class MediaCacheItemBase implements IMediaCacheItem {
	/**
	 * Mask header length: bytes 0 to 7 hold the block size and bytes 8 to 15 the block count, so
	 * the per-block bits start at this offset.
	 */
	public final static int MASK_HEADERSIZE = 16;
	/**
	 * Block n is recorded in mask byte 16 + n/8 at bit n%8; for example, block 10 is bit 2 of byte
	 * 17.
	 */
	public final static int MASK_BLOCKSPERBYTE = 8;
	/**
	 * Extra bytes reserved in a store item beyond the media bytes and the mask, sized to hold the
	 * properties.
	 */
	public final static int STORESIZE_PROPSEXTRA = 3 * 1024;

	protected IMediaCacheSource mediaCacheSource = null;
	protected WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	/**
	 * Usage count changed only by lock() and unlock(); it is separate from the read-write lock,
	 * and any value above zero makes getInfo report the item as active.
	 */
	protected int lockCount = 0;
	/**
	 * Time of the last unlock() or releaseReader(); while it is still -1, getInfo treats the item
	 * as active.
	 */
	protected long lastRelease = -1L;

	/**
	 * Guarded by readerLock, not by the read-write lock, so acquiring and releasing readers never
	 * waits on block bookkeeping.
	 */
	protected List<IMediaCacheReader> readers = new ArrayList<IMediaCacheReader>();
	protected Object readerLock = new Object();

	protected String mediaName = null;
	protected IMediaCacheStoreItem mediaCacheStoreItem = null;
	protected Properties props = new Properties();

	/**
	 * Empty until init or applyStoreItem; once built it is the 16-byte header followed by
	 * ceil(blockCount/8) bit bytes.
	 */
	protected byte[] blockMask = null;
	protected long blockSize = 0;
	protected long blockCount = 0;
	/**
	 * Blocks that have been claimed for reading and are waiting to be saved, keyed by block id;
	 * the read-ahead selection and tiggerReadAhead both skip ids found here.
	 */
	protected Map<Long, MediaCacheBlockPtr> pendingWrites = new HashMap<Long, MediaCacheBlockPtr>();

	protected String localPath = null;
	protected boolean isLocal = false;

	/**
	 * FIFO queue of requested block ids, which may contain duplicates; readAhead serves it before
	 * the preload cursor.
	 */
	protected List<Long> pendingReadAheads = new ArrayList<Long>();
	/**
	 * Next block the preload walk will consider; -1 means no preload is in progress.
	 */
	protected long preloadBlock = -1;
	/**
	 * Set by startReadAhead and cleared by readAhead when no work remains, so at most one
	 * read-ahead submission is outstanding per item.
	 */
	protected boolean isReadAheadRunning = false;
	protected boolean isOpen = true;

	protected long pendingWriteCount = 0;
	/**
	 * Defaults of 20 minutes and 1 minute in milliseconds; in this class they are only stored and
	 * reported through getInfo.
	 */
	protected long maxTimeToLive = 20 * 60 * 1000;
	protected long minTimeToLive = 1 * 60 * 1000;
	/**
	 * Cleared after the first missing-or-empty warning in init, so repeated init calls log that
	 * problem once.
	 */
	protected boolean reportMissing = true;

	/**
	 * Both stay -1 until set; validate compares them, as decimal strings, with the stored
	 * properties.
	 */
	protected long length = -1L;
	protected long lastModified = -1L;

	protected boolean debugLog = false;
	/**
	 * Timestamp of the last throughput log line in saveBlock, used to space those lines at least 5
	 * seconds apart.
	 */
	protected long lastDebugLog = -1;
	
	public MediaCacheItemBase() {
		
	}
	
	public String getMediaName() {
		return mediaName;
	}

	public WMSReadWriteLock getSyncLock() {
		return lock;
	}
	
	public IMediaCacheSource getMediaCacheSource() {
		return mediaCacheSource;
	}

	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource) {
		this.mediaCacheSource = mediaCacheSource;
	}

	/**
	 * The count is changed under the write lock so that getInfo and getPendingWriteCount see a
	 * consistent value.
	 */
	public void incPendingWriteCount() {
		lock.writeLock().lock();
		try {
			pendingWriteCount++;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(3,("")), e);
		} finally {
			lock.writeLock().unlock();
		} 
	}

	public void decPendingWriteCount() {
		lock.writeLock().lock();
		try {
			pendingWriteCount--;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-31,("")), e);
		} finally {
			lock.writeLock().unlock();
		} 
	}

	public long getPendingWriteCount() {
		long res = 0;
		lock.readLock().lock();
		try {
			res = pendingWriteCount;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1215,("")), e);
		} finally {
			lock.readLock().unlock();
		} 
		return res;
	}

	/**
	 * Keyed by the pointer's block id, so adding a second pointer for the same block replaces the
	 * first.
	 */
	public void addPendingWrites(MediaCacheBlockPtr mbp) {
		lock.writeLock().lock();
		try {
			pendingWrites.put(new Long(mbp.getBlockId()), mbp);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(2475,("")), e);
		} finally {
			lock.writeLock().unlock();
		} 
	}

	public MediaCacheBlockPtr removePendingWrites(long blockId) {
		MediaCacheBlockPtr mbp = null;
		lock.writeLock().lock();
		try {
			mbp = pendingWrites.remove(new Long(blockId));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches((""), 5),e);
		} finally {
			lock.writeLock().unlock();
		} 
		return mbp;
	}

	public boolean isPendingWrites(long blockId) {
		boolean res = false;
		lock.readLock().lock();
		try {
			res = pendingWrites.containsKey(new Long(blockId));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-1,("")), e);
		} finally {
			lock.readLock().unlock();
		} 
		return res;
	}

	public MediaCacheBlockPtr getPendingWrites(long blockId) {
		MediaCacheBlockPtr mbp = null;
		lock.readLock().lock();
		try {
			mbp = pendingWrites.get(new Long(blockId));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(195,("")), e);
		} finally {
			lock.readLock().unlock();
		} 
		return mbp;
	}

	/**
	 * Counts users of the item without holding the read-write lock afterwards; returns the count
	 * after incrementing.
	 */
	public int lock() {
		int lc = 0;
		lock.writeLock().lock();
		try {
			lc = ++lockCount;
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-13,("")), e);
		} finally {
			lock.writeLock().unlock();
		}
		return lc;
	}
	
	/**
	 * Returns the count after decrementing and stamps lastRelease, which getInfo reports as the
	 * time of last use.
	 */
	public int unlock() {
		int lc = 0;
		lock.writeLock().lock();
		try {
			lc = --lockCount;
			lastRelease = System.currentTimeMillis();		
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches((""), 4), e);
		} finally {
			lock.writeLock().unlock();
		}
		return lc;
	}

	public int getLockCount() {
		lock.readLock().lock();
		try {
			return lockCount;
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-46,("")), e);
			return lockCount;
		} finally {
			lock.readLock().unlock();
		}
	}

	abstract public boolean exists();
	
	/**
	 * Picks the reader type: a configured class name is instantiated by reflection and so needs a
	 * public no-argument constructor; otherwise isLocal chooses between the local and cached
	 * readers. The new reader is bound to this item and added to readers, where getInfo counts it
	 * until releaseReader removes it; null is returned when instantiation fails.
	 */
	protected IMediaCacheReader acquireReader() {
		IMediaCacheReader reader = null;

		synchronized(readerLock) {
			String readerClass = mediaCacheSource.getReaderClass();
	
			if (readerClass!=null) {				
				try {
					Class<?> cls = Class.forName(readerClass);
					if (cls==null){
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches((""), 144)+readerClass);
						return null;
					}
					reader = (IMediaCacheReader)cls.newInstance();
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(60,("")), e);
				}
			}
			else if(isLocal()) {
				reader = new MediaCacheReaderLocal();
			}
			else {
				reader = new MediaCacheReaderCached();
			}
	
			if (reader==null){
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches((""), 88)+readerClass);
				return null;
			}
			
			reader.setMediaCacheItem(this);

			readers.add(reader);
		}

		return reader;
	}
	
	/**
	 * Closing happens under the write lock; it does not remove the reader from the list, so
	 * callers also call releaseReader, as readAhead does.
	 */
	protected void closeReader(IMediaCacheReader reader) {
		lock.writeLock().lock();
		try {
			reader.close();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches((""), 437), e);
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns false if the reader was not registered; either way lastRelease is refreshed.
	 */
	protected boolean releaseReader(IMediaCacheReader reader) {
		boolean isRemoved = false;

		synchronized(readerLock) {
			lastRelease = System.currentTimeMillis();
			isRemoved = readers.remove(reader);
		}

		return isRemoved;
	}
									
	/**
	 * The reader count is read under readerLock before the read lock is taken, so the two locks
	 * are never held together here.
	 */
	public MediaCacheItemInfo getInfo() {
		MediaCacheItemInfo miInfo = new MediaCacheItemInfo();
		int readerSize = 0;
		synchronized(readerLock) {
			readerSize = readers.size();
		}

		lock.readLock().lock();
		try {
			// The item counts as active while anything uses or awaits it, or while it has never
			// been released (lastRelease still -1 or 0).
			boolean isActive = (lockCount>0 || readerSize>0 || pendingWriteCount>0 || pendingReadAheads.size()>0 || lastRelease<=0);
			long lastRelease = this.lastRelease;
			boolean inStore = (mediaCacheStoreItem!=null);
			long length = length();
		
			miInfo.setPendingReadAheadCount(pendingReadAheads.size());
			miInfo.setReaderSize(readerSize);
			miInfo.setPendingWriteCount(pendingWriteCount);
			miInfo.setActive(isActive);
			miInfo.setLastRelease(lastRelease);
			miInfo.setInStore(inStore);
			miInfo.setLength(length);
			miInfo.setMinTimeToLive(minTimeToLive);
			miInfo.setMaxTimeToLive(maxTimeToLive);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches((""), 59), e);
		} finally {
			lock.readLock().unlock();
		}
		return miInfo;
	}
	
	/**
	 * Adopts an existing store item and its properties, and succeeds only if four required
	 * property keys are present, the mask is longer than its 16-byte header, and validate()
	 * matches the stored length and last-modified time against the current ones. The store item
	 * and props are replaced before these checks, so on a false result they stay replaced.
	 */
	private final boolean applyStoreItem(IMediaCacheStoreItem msi) {
		boolean res = false;
		lock.writeLock().lock();
		try {
			mediaCacheStoreItem = msi;
			props = mediaCacheStoreItem.getProperties();
			
			if (props == null) {
				WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches((""), 3)+msi+JSON.regionMatches((""), 6)); 
			}
			else if (!props.containsKey(Base64.lastIndexOf(1045,(""))))  {
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-29,(""))+msi+Base64.lastIndexOf(10,("")));
			} 
			else if (!props.containsKey(JSON.regionMatches((""), 3))) {
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(2891,(""))+msi+Base64.lastIndexOf(45,("")));
			} 
			else if (!props.containsKey(JSON.regionMatches((""), 5))) {
				WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches((""), 114)+msi+JSON.regionMatches((""), 285)); 
			} 
			else if (!props.containsKey(JSON.regionMatches((""), 78)))  {
				WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches((""), 5)+msi+JSON.regionMatches((""), 45)); 
			} 
			else {
				blockMask = msi.getBlockMask();
				if (blockMask == null) {
					WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches((""), -108)+msi+JSON.regionMatches((""), 4)); 
				}
				else if (blockMask.length <= MASK_HEADERSIZE) {
					WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches((""), 1645)+msi+JSON.regionMatches((""), -15));
				}
				else {
					// Block size and count are read back from the mask header that init wrote with
					// longToByteArray.
					blockSize = BufferUtils.byteArrayToLong(blockMask, 0, 8);
					blockCount = BufferUtils.byteArrayToLong(blockMask, 8, 8);

					boolean isValid = validate();

					if (!isValid) {
						WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches((""), 187)+msi+JSON.regionMatches((""), 75)); 
					}
					else
						res = true;
				}
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches((""), 825), e);
		} finally {
			lock.writeLock().unlock();
		}
		return res;
	}
	
	public IMediaCacheStoreItem getStoreItem() {
		return getStoreItem(false);
	}
	
	/**
	 * Sizes a new store item; for example, with a length of 1,000,000 and a default block size of
	 * 65,536, blockCount = 15 + 1 = 16, the header is 16 + 2 = 18 bytes, and the result is
	 * 1,000,000 + 18 + 3,072 = 1,003,090. It also overwrites the blockSize and blockCount fields
	 * as it goes.
	 */
	private final long getRequiredStoreSize() {
		long sz = length();
		blockSize = mediaCacheSource.getDefaultBlockSize();
		blockCount = sz / blockSize + (sz % blockSize>0?1:0);
		long headerSize = (MASK_HEADERSIZE+(int)(blockCount/MASK_BLOCKSPERBYTE + (blockCount%MASK_BLOCKSPERBYTE>0?1:0)));
		return (sz+headerSize+STORESIZE_PROPSEXTRA);
	}
	
	/**
	 * Allocates only when asked and no store item exists yet: the cache supplies an item of the
	 * required size, which then receives the current mask, properties and length. If the cache
	 * supplies none, null is returned and a later call tries again; without allocation the current
	 * item, possibly null, is returned.
	 */
	public IMediaCacheStoreItem getStoreItem(boolean allocate) {
		IMediaCacheStoreItem res = null;
		lock.writeLock().lock();
		try {
			if (allocate && mediaCacheStoreItem==null) {
				MediaCache mc = mediaCacheSource.getMediaCache();
				long sz = length();
				res = mc.getNextStoreItem(getRequiredStoreSize());
				if (res!=null) {
					mediaCacheStoreItem = res;
					mediaCacheStoreItem.setBlockMask(blockMask);
					mediaCacheStoreItem.setProperties(props);
					mediaCacheStoreItem.initMedia(sz);
				}
			}
			else
				res = mediaCacheStoreItem;
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches((""), 5), e);
		} finally {
			lock.writeLock().unlock();
		}
		return res;
	}
	
	/**
	 * mediaName is set before any checks so that warnings can name the media; the debug flag comes
	 * from the cache-wide setting, which a source property can override.
	 */
	public boolean init(String mediaName, IMediaCacheStoreItem msi) {
		boolean res = false;

		this.mediaName = mediaName;
		
		debugLog = mediaCacheSource.getMediaCache().isDebugLog();
		debugLog = mediaCacheSource.getProperties().getPropertyBoolean(Base64.lastIndexOf(2365,("")), debugLog); 
		
		lock.writeLock().lock();
		try {
			boolean zExists = exists();
			long length = length();
			long lastModified = lastModified();
			
			// A missing source or one with a non-positive length leaves the result false and logs
			// once, using reportMissing.
			if (!zExists) {
				if (reportMissing) {
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(5,(""))+mediaName);
					reportMissing = false;
				}
			} else if (length <= 0) {
				if (reportMissing) {
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(255,(""))+length+JSON.regionMatches((""), -9)+mediaName);
					reportMissing = false;
				}
			} else if (msi == null) {
				// Fresh mask with all block bits clear; for example, a length of 200,000 and a
				// block size of 65,536 give 4 blocks (3 full blocks plus a 3,392-byte tail) and a
				// 16 + 1 = 17-byte mask.
				blockSize = mediaCacheSource.getDefaultBlockSize();
				blockCount = length / blockSize + (length % blockSize>0?1:0);
				int headerSize = (MASK_HEADERSIZE+(int)(blockCount/MASK_BLOCKSPERBYTE + (blockCount%MASK_BLOCKSPERBYTE>0?1:0)));
				blockMask = new byte[headerSize];
				BufferUtils.longToByteArray(blockSize, this.blockMask, 0, 8);
				BufferUtils.longToByteArray(blockCount, this.blockMask, 8, 8);
				props.setProperty(Base64.lastIndexOf(113,(""))	, length+"");
				props.setProperty(Base64.lastIndexOf(5,(""))	, lastModified+"");
				props.setProperty(JSON.regionMatches((""), -50)			, mediaName);
				props.setProperty(Base64.lastIndexOf(1749,(""))			, mediaCacheSource.getName());
				// Allocation can fail without changing the result; the store item is then
				// requested again later through getStoreItem(true), for example from getMediaFile.
				getStoreItem(true);
				res = true;
			} else {
				res = applyStoreItem(msi);
			}

		} catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(67,("")), e);
		} finally {
			lock.writeLock().unlock();
		}
		return res;
	}
	
	public boolean validate() {
		return validate(null);
	}

	/**
	 * Passes only when both properties exist and equal the current length and lastModified as
	 * decimal strings; a missing property gives false. Without an argument the item's own props
	 * are checked.
	 */
	public boolean validate(Properties storeProps) {
		boolean res = false;

		lock.readLock().lock();
		try {
			long length = length();
			long lastModified = lastModified();
			
			if (storeProps==null)
				storeProps = props;
			
			String pLength = storeProps.getProperty(Base64.lastIndexOf(3,("")));
			if (pLength != null) {
				String pLastModified = storeProps.getProperty(JSON.regionMatches((""), 1517)	);
				if (pLastModified != null) {
					if (pLength.equals(length+"") && pLastModified.equals(lastModified+"")) 	
						res = true;
				}
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches((""), 5), e);
		} finally {
			lock.readLock().unlock();
		}
		return res;
	}
	
	public long blockSize() {
		return blockSize;
	}
		
	/**
	 * Example: block 10 reads byte 16 + 1 = 17 with mask 0x04. An id past the end of the mask
	 * throws, which is logged and gives false.
	 */
	public boolean isBlockInCache(long blockId) {
		boolean res = false;

		lock.readLock().lock();
		try {
			long byteIndex = MASK_HEADERSIZE + blockId/MASK_BLOCKSPERBYTE;
			byte mask = (byte)(0x01<<(blockId%MASK_BLOCKSPERBYTE));		
			return ((blockMask[(int)byteIndex] & mask)==mask);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-110,("")), e);
		} finally {
			lock.readLock().unlock();
		}
		return res;
	}
	
	/**
	 * Sets one block's bit and sends only that single byte to the store item, allocating the item
	 * if it does not exist yet.
	 */
	protected void setBlockMask(long blockId) {
		long byteIndex = MASK_HEADERSIZE + blockId/MASK_BLOCKSPERBYTE;
		blockMask[(int)byteIndex] |= (0x01<<(blockId%MASK_BLOCKSPERBYTE));
		
		IMediaCacheStoreItem msi = getStoreItem(true);
		if (msi!=null) {
			msi.updateBlockMask(blockMask, byteIndex, 1);
		}
	}
	
	/**
	 * Sets bits for a run of blocks and sends the covering byte range to the store item; for
	 * example, block 6 with a count of 4 sets bits 6 and 7 of byte 16 and bits 0 and 1 of byte 17,
	 * then updates 2 bytes starting at 16.
	 */
	protected void setBlockMask(long blockId, long blockCount) {
		long firstByteIndex = MASK_HEADERSIZE + blockId/MASK_BLOCKSPERBYTE;
		long lastByteIndex = firstByteIndex;
		
		for(int i=0; i<blockCount; i++) {
			long byteIndex = lastByteIndex = MASK_HEADERSIZE + (blockId+i)/MASK_BLOCKSPERBYTE;
			blockMask[(int)byteIndex] |= (0x01<<((blockId+i)%MASK_BLOCKSPERBYTE));
		}

		IMediaCacheStoreItem msi = getStoreItem(true);
		if (msi!=null) {
			msi.updateBlockMask(blockMask, firstByteIndex, (lastByteIndex-firstByteIndex+1));
		}
	}
			
	/**
	 * Example: with a block size of 65,536, a position of 100,000 and a len of 50,000, the first
	 * block is 1 and the last is 149,999/65,536 = 2, so blockCount is 2. len should be at least 1
	 * for the range to make sense.
	 */
	public MediaCacheBlockPtr getBlockPtr(long position, long len) {
		MediaCacheBlockPtr mbp = new MediaCacheBlockPtr();
		long blockId1 = position/blockSize;
		long blockId2 = (position+len-1)/blockSize;

		mbp.blockId = blockId1;
		mbp.blockSize = blockSize;
		mbp.blockCount = blockId2-blockId1+1;
		
		return mbp;
	}
	
	public long length() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public long lastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	// Preload
	public void startReadAhead() {
		// The running flag is tested and set under the write lock so that only one caller submits;
		// the submission itself happens after the lock is released.
		boolean doRunReadAhead = false;
		
		MediaCache mc = getMediaCacheSource().getMediaCache();

		lock.writeLock().lock();
		try {
			if (!isReadAheadRunning) {
				isReadAheadRunning = true;
				doRunReadAhead = true;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(6,("")), e);
		} finally {
			lock.writeLock().unlock();
		} 
		
		if (doRunReadAhead) {
			mc.submitReadAhead(this);
		}
	}
	  
	public boolean isPendingReadAhead(long blockId) {
		boolean res = false;
		lock.readLock().lock();
		try {
			res = pendingReadAheads.contains(new Long(blockId));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(333,("")), e);
		} finally {
			lock.readLock().unlock();
		} 
		return res;
	}

	/**
	 * Duplicates are not filtered here, because tiggerReadAhead already skips queued, pending and
	 * cached blocks before calling.
	 */
	public void addReadAhead(long blockId) {
		Long ublockId = new Long(blockId);
		lock.writeLock().lock();
		try {
			pendingReadAheads.add(ublockId);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(4,("")), e);
		} finally {
			lock.writeLock().unlock();
		} 
		
		startReadAhead();
	}
	  
	/**
	 * Restarts the preload walk at block 0; readAhead serves queued requests first and then
	 * advances this cursor one block per pass.
	 */
	public void preload() {
		lock.writeLock().lock();
		try {
			preloadBlock = 0;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(70,("")), e);
		} finally {
			lock.writeLock().unlock();
		} 
		
		startReadAhead();
	}
	  
	 public long posToBlock(long position) {
		 return position/getBlockSize();
	 }
	
	/**
	 * readAhead is a percentage of a block. Example: with a block size of 65,536 and readAhead 50,
	 * a read at 100,000 has a threshold of 65,536 + 32,768 = 98,304, so it returns true.
	 */
	public boolean isReadAheadTrigger(long readPos, int readAhead) {
		long blockSize = getBlockSize();
		long baseOffset = readPos/blockSize*blockSize+(blockSize*readAhead)/100;
		return ((readPos > baseOffset));
	}
	
	public void tiggerReadAhead(long readPos) {
		
		// Targets the block after the one holding readPos; for example, 100,000 with 65,536-byte
		// blocks gives block 2. Nothing is queued past the last block.
		long nextBlockId = readPos/getBlockSize()+1;
		Long nextBlockIdl = new Long(nextBlockId);
		boolean doReadAhead = false;
			  
		if (nextBlockId<getBlockCount()) {
			lock.readLock().lock();
			try {
				doReadAhead = !pendingReadAheads.contains(nextBlockIdl) && !pendingWrites.containsKey(nextBlockIdl) && !this.isBlockInCache(nextBlockId);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(74,("")), e);
			} finally {
				lock.readLock().unlock();
			} 
		}
		
		if (doReadAhead) {
			addReadAhead(nextBlockId);
		}
	}
	
	public long getBlockSize() {
		return blockSize;
	}

	public long getBlockCount() {
		return blockCount;
	}

	/**
	 * Each call handles at most one block. Under the write lock it picks a block, reserves request
	 * budget with the tracker and registers a pending write. Outside that lock it reads the block,
	 * wakes any waiters on the pointer and submits the block for writing. It then resubmits itself
	 * while work remains.
	 */
	public void readAhead() {
		MediaCacheBlockPtr mbp = null;
		long blockId = -1;
		long requestSize = 0;
		long offset = 0;
		long size = 0;
		boolean startNext = false;
		
		MediaCache mc = getMediaCacheSource().getMediaCache();
		MediaCachePendingRequestTracker rcTracker = mc.getPendingReadAheadRequestTracker();
		
		lock.writeLock().lock();
		try {
			// getMediaFile allocates the store item when needed; after close(), or when no store
			// item can be had, no block is picked.
			if (isOpen && getMediaFile()!=null) {
				while(pendingReadAheads.size()>0) {
					// Queued ids that are already cached or already being written are dropped
					// here, so duplicates in the queue cost only a skip.
					blockId = pendingReadAheads.remove(0).longValue();
					if (!isBlockInCache(blockId) && !isPendingWrites(blockId)) 
						break;
					blockId = -1;
				}
				
				// The preload cursor advances past each block it examines and becomes -1 after the
				// last block, ending the walk.
				if (blockId<0 && preloadBlock>=0) {
					while(preloadBlock>=0) {
						blockId = preloadBlock;
						preloadBlock++;
						if (preloadBlock>=getBlockCount())
							preloadBlock = -1;
						if (!isBlockInCache(blockId) && !isPendingWrites(blockId)) 
							break;
						blockId = -1;
					}
				}
			}
			
			if (blockId>=0) {
				long fileLen = length();
				size = getBlockSize();
				offset = blockId*size;
				requestSize = size;

				// Trims the last block; for example, with a length of 200,000 and a block size of
				// 65,536, block 3 starts at 196,608 and requests 3,392 bytes.
				if (offset+requestSize > fileLen)
					requestSize = fileLen-offset;
				
				// When the tracker refuses the extra outstanding bytes, the block returns to the
				// head of the queue, so startNext stays true and it is retried on the next pass.
				if (rcTracker.incPendingRequestSizeIfOK(requestSize)) {
					mbp = new MediaCacheBlockPtr();
					mbp.blockId = blockId;
					mbp.blockSize = size;
					mbp.blockCount = 1;
					mbp.bufferOffset = 0;
					mbp.bufferLen  = requestSize;
					mbp.readResult = 0;
					mbp.setPendingRequestTracker(rcTracker);
					
					// Registering the pending write before the read starts keeps the queue, the
					// preload walk and tiggerReadAhead from claiming the same block again.
					addPendingWrites(mbp);

					incPendingWriteCount();	
				}
				else {
					// Push element back at front of the list
					pendingReadAheads.add(0, new Long(blockId));
				}
				startNext = pendingReadAheads.size()>0 || preloadBlock>=0;
			}

			// Clearing the flag under the same lock that checked for work lets the next
			// startReadAhead submit again without losing a wakeup.
			if (!startNext) {
				isReadAheadRunning = false;
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches((""), 4), e);
		} finally {
			lock.writeLock().unlock();
		} 

		// lock() marks the item as in use for the duration of the read, and unlock() in the
		// finally block restores the count even if a step throws.
		if (mbp != null) {
			MediaCachePerformanceCounter mcReadAheadCount = mc.getPerformanceCount();
			MediaCachePerformanceCounter mcItemReadAheadCount = getMediaCacheSource().getPerformanceCount();
			mcReadAheadCount.incReadSource(requestSize);
			mcItemReadAheadCount.incReadSource(requestSize);
			lock();
			try {
				IMediaCacheReader reader = null;
				boolean zWrite = false;
				
				try {
					reader = acquireReader();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(6,("")), e);
				}

				if (reader!=null) {
					boolean zRead = false;

					try {
						reader.open();
						zRead = true;
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches((""), -3), e);
					}

					if (zRead) {
						MediaCacheReadResult mrr = null;
						boolean zReadOk = false;
						try {
							mrr = read(new MediaCacheReadContext(reader), offset, (int)requestSize);
							// A short read counts as failure, so only complete blocks are written
							// to the cache.
							zReadOk = mrr.len == requestSize;
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(null).error(JSON.regionMatches((""), 193), e);
						}
		
						try {
							// readResult becomes 1 with the buffer attached on success and 2 on
							// failure; notifyAll wakes any thread waiting on this pointer for the
							// outcome.
							synchronized(mbp) {
								if (zReadOk) {
									mbp.buffer = mrr.buffer;
									mbp.bufferOffset = mrr.offset;
									mbp.readResult = 1;
								}
								else
									mbp.readResult = 2;
								mbp.notifyAll();
							}
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-36,("")), e);
						}
						
						if (zReadOk) {
							try {
								mc.submitWrite(this, mbp);
								zWrite = true;	
							}
							catch(Exception e) {
								WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1855,("")), e);
							}
						}
					}

					if (zRead) {
						try {
							closeReader(reader);
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-3,("")), e);
						}
					}
					try {
						releaseReader(reader);
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches((""), 188), e);

					}
				}
				
				// When the block never reached the write submission, this undoes the reservation:
				// the tracker release uses bufferLen, which equals the requestSize reserved, and
				// the pending write entry and count are removed, as saveBlock does after a
				// completed write.
				if (!zWrite) {
					try {
						MediaCachePendingRequestTracker rcPendingTracker = mbp.getPendingRequestTracker();
						if (rcPendingTracker != null) {
							rcPendingTracker.decPendingRequestSize(mbp.getBufferLen());
						}
						pendingWriteCount--;		
						removePendingWrites(mbp.getBlockId());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-98,("")), e);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches((""), -47), e);
			} finally {
				unlock();
			}
		}
		
		// Resubmission happens after every lock is released, so the next pass starts fresh.
		if (startNext)
			mc.submitReadAhead(this);
	}

	abstract public MediaCacheReadResult read(MediaCacheReadContext mrc, long offset, long len);
	
	/**
	 * Writes the pointer's buffer into the store media file at the block offset, in chunks the
	 * write throttler allows, sleeping between chunks. After the last byte it sets the mask bits
	 * for the blocks and releases the tracker reservation and the pending-write entry. If the file
	 * cannot be opened or no store item exists, it stops without touching the mask or counters.
	 */
	public void saveBlock(MediaCacheBlockPtr mbp) {
		long blockId = -1;
		boolean doExit = false;
		getMediaCacheSource().getMediaCache();
		MediaCacheStore mcs = this.getStoreItem().getStore();
		IBandwidthThrottler writeRateThrottler = mcs.getWriteRateThrottler();
		
		byte[] buffer = mbp.getBuffer();
		int offset = (int)mbp.getBufferOffset();
		long blockOffset = mbp.getBlockOffset();
		int total = 0;
		int allocation = 0;
		int remaining = (int)mbp.getBufferLen();
		// Sleep between chunks is half the throttler fill frequency, with 50 ms as the fallback;
		// for example, 100 gives 50, while 1 rounds down to 0 and so also becomes 50.
		int waitIncrement = mcs.getWriteRateFillFrequency();
		
		if (waitIncrement>0)
			waitIncrement/=2;
		if (waitIncrement<=0)
			waitIncrement=50;

		RandomAccessFile mediaFile = null;
		// The file is opened once for the whole block and counted in the cache-wide open-file
		// counter, which the close on exit decrements.
		File f = new File(mediaCacheStoreItem.getMediaPath());
		try {
			mediaFile = new WowzaRandomAccessFile(f, JSON.regionMatches((""), 1829)); 
			MediaCache.openFileCount.incrementAndGet();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches((""), 3)+f+Base64.lastIndexOf(4,("")),e);
		}

		
		while(true) {
			// Each chunk is written under the write lock, so mask updates and pending-write
			// bookkeeping stay consistent with the bytes on disk; the lock is released before
			// sleeping.
			lock.writeLock().lock();
			try {
				if (getStoreItem(true)==null) {
					doExit = true;
				}
				else if (mediaFile==null) {
					doExit = true;
				}
				else {
					allocation = remaining;
					if (writeRateThrottler!=null) {
						// The throttler may grant fewer bytes than remain, or none; a grant of 0
						// skips the write and retries after the sleep.
						allocation = (int)writeRateThrottler.getByteAllocation(allocation);
					}
					
					if (allocation>0) {
						try {
							mediaFile.seek(blockOffset+total);
							mediaFile.write(buffer, offset+total, allocation);
						} catch(Exception e) {
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(5,(""))+f.getAbsolutePath()+Base64.lastIndexOf(351,("")) + offset+Base64.lastIndexOf(3,(""))+total+""+ allocation+Base64.lastIndexOf(1,(""))+buffer.length+Base64.lastIndexOf(2,(""))+ blockOffset+Base64.lastIndexOf(4,(""))+ mediaFile.length()+Base64.lastIndexOf(35,(""))+mbp.getBufferLen()+" ",e); 
						}
			
						// Always flush/sync after each write to store
						FileDescriptor fd = mediaFile.getFD();
						if (fd!=null)
							fd.sync();
					}
					
					total += allocation;
					remaining -= allocation;
					if (remaining<=0) {
						try {
							blockId = mbp.getBlockId();
							// Bits are set only after the full length has gone out, so
							// isBlockInCache never reports a partly written block.
							setBlockMask(blockId, mbp.getBlockCount());
						} catch(Exception e) {
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(377,(""))+f.getAbsolutePath()+Base64.lastIndexOf(1333,("")) + offset+JSON.regionMatches((""), 88)+total+""+ allocation+JSON.regionMatches((""), -13)+buffer.length+Base64.lastIndexOf(197,("")) +blockOffset+JSON.regionMatches((""), 105)+ mediaFile.length()+Base64.lastIndexOf(4,(""))+mbp.getBufferLen()+Base64.lastIndexOf(6,(""))+blockId+ JSON.regionMatches((""), 1617)+mbp.getBlockCount()+" ",e); 
						}

						try {
							// Release the request size reserved when the block was read
							MediaCachePendingRequestTracker rcPendingTracker = mbp.getPendingRequestTracker();
							if (rcPendingTracker != null)
								rcPendingTracker.decPendingRequestSize(mbp.getBufferLen());
							pendingWriteCount--;		
							removePendingWrites(blockId);
						} catch(Exception e) {
							WMSLoggerFactory.getLogger(null).error(JSON.regionMatches((""), 16)+f.getAbsolutePath()+Base64.lastIndexOf(-19,(""))+ offset+JSON.regionMatches((""), 3)+total+""+ allocation+Base64.lastIndexOf(187,(""))+buffer.length+Base64.lastIndexOf(1155,(""))+ blockOffset+Base64.lastIndexOf(6,(""))+ mediaFile.length()+Base64.lastIndexOf(-104,(""))+mbp.getBufferLen()+JSON.regionMatches((""), -74)+blockId+JSON.regionMatches((""), 73)+mbp.getBlockCount()+" ",e); 
						}
						doExit = true;
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches((""), 5), e);
			} finally {
				lock.writeLock().unlock();
			} 
			
			if (doExit) {
				if (mediaFile!=null) {
					try {
						mediaFile.close();
						MediaCache.openFileCount.decrementAndGet();
					}
					catch(Exception e) {
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches((""), -38)+f+JSON.regionMatches((""), 5), e); 
					}
					mediaFile = null;
				}
				
				// Debug log
				if (debugLog) {
					if (writeRateThrottler!=null && writeRateThrottler instanceof BandwidthThrottlerTokenBased) {
						long currentTime = System.currentTimeMillis();
						
						// Logs at most every 5 seconds. The last figure is throughput as a
						// percentage of rate, truncated to two decimals; for example, 512 against
						// 1,024 gives 50.0.
						if (lastDebugLog<0 || currentTime-lastDebugLog>5000) {
							lastDebugLog = currentTime;
							
							double tp = ((BandwidthThrottlerTokenBased)writeRateThrottler).getThroughput()/1024.0;
							double rt = ((BandwidthThrottlerTokenBased)writeRateThrottler).getRate()/1024;
							
		 					WMSLoggerFactory.getLogger(null).info(JSON.regionMatches((""), 33)+mediaCacheSource.getName()+Base64.lastIndexOf(10,(""))+((BandwidthThrottlerTokenBased)writeRateThrottler).getBucketSize()+JSON.regionMatches((""), 1595)+((BandwidthThrottlerTokenBased)writeRateThrottler).getMaxBucketSize()+JSON.regionMatches((""), 5)+tp+JSON.regionMatches((""), 6)+rt+JSON.regionMatches((""), 3339)+(long)(tp*100d*100d/rt)/100d+""); 
						}
					}
				}
				break;
			}
			
			try { Thread.sleep(waitIncrement); } catch(Exception e) {}
		}		
	}
		
	/**
	 * Allocates the store item if none exists, so calling this can reserve cache space; it returns
	 * null when the cache has none to give.
	 */
	public File getMediaFile() {
		IMediaCacheStoreItem psi = getStoreItem(true);
		if (psi!=null) {	
			return new File(psi.getMediaPath());
		}
		else
			return null;
	}

	/**
	 * After close, readAhead stops picking new blocks; a block already claimed still finishes its
	 * read and write.
	 */
	public void close() {
		lock.writeLock().lock();
		try {
			isOpen = false;
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches((""), 8), e);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public long getMinTimeToLive() {
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive) {
		this.minTimeToLive = minTimeToLive;
	}

	public long getMaxTimeToLive() {
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive) {
		this.maxTimeToLive = maxTimeToLive;
	}
	
	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
  
	public boolean isLocal() {
		return isLocal;
	}

	/**
	 * Affects only readers created afterwards, because acquireReader checks this flag when it
	 * picks a reader type.
	 */
	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}	
}
