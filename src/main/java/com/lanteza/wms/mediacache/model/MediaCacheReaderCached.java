/*
 * Serves reads of a cached media item block by block, picking one of three paths per block: copy
 * from a block another reader is already fetching, read the block from the local cache file, or
 * fetch it from the item's source and submit it to the cache for writing. The `lock` monitor
 * guards the file handle shared by open, close and read. The item's sync lock guards the
 * pending-write and in-cache bookkeeping. When the item has no media file, the whole request goes
 * straight to the source. After each read, `pos` advances by the bytes copied and read-ahead may
 * fire once per block; open must run first so `length` is set.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheReaderCached extends MediaCacheReaderBase implements IMediaCacheReader
{
	/**
	 * Copied from the item in open; read clamps every request against it, so until open runs it is
	 * 0 and read returns 0.
	 */
	protected long length = 0L;
	/**
	 * Handle on the item's cache file, opened lazily by ensureOpen; while it is non-null it is
	 * counted in MediaCache.openFileCount.
	 */
	protected RandomAccessFile filePtr = null;
	/**
	 * Block id at which read-ahead last fired, so repeated reads inside the same block do not
	 * trigger it again; -1 means it has not fired yet.
	 */
	protected long lastReadAheadBlockId = -1;
	/**
	 * Set by close; a later read of a stored block may reopen the file through ensureOpen, and
	 * this flag makes that read close it again afterwards.
	 */
	protected boolean isClose = false;
	protected Object lock = new Object();

	public MediaCacheReaderCached()
	{
	}

	public void open()
	{
		length=mediaCacheItem.length();

		openFile(mediaCacheItem.getMediaFile());
	}

    /**
     * Closes any held handle and decrements the open-file count, then opens mediaFile if it is
     * non-null. The count is incremented only after the constructor succeeds, so on failure
     * filePtr stays null and the count is unchanged.
     */
    private final void openFile(File mediaFile) 
    {
        synchronized(lock)
        {
			if (filePtr != null)
			{
				try
				{
					filePtr.close();
					MediaCache.openFileCount.decrementAndGet();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(60 - -34, "") + mediaCacheItem.getMediaName() + Base64.lastIndexOf(526 / 156, ""), e);
				}

				// Cleared even when close threw, so a handle that failed to close is not reused.
				filePtr = null;
			}		
			
            try 
            {
                if (mediaFile != null)
                {
                	filePtr = new WowzaRandomAccessFile(mediaFile, "");
                	MediaCache.openFileCount.incrementAndGet();
                }
            } 
            catch (Exception e) 
            {
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 1103 / 219) + mediaCacheItem.getMediaName() + Base64.lastIndexOf(943 / 223, ""), e);                
            }
        }
    }

    /**
     * Returns whether a usable handle exists, opening mediaFile only when none is held. Java
     * monitors are reentrant, so read can call this while it already holds `lock`.
     */
    private final boolean ensureOpen(File mediaFile) 
    {
        synchronized(lock)
        {
			if (filePtr == null)
				openFile(mediaFile);

			return filePtr != null;            	
        }
    }

    private final void closeFile() 
    {
        synchronized(lock)
        {
			if (filePtr != null)
			{
				try
				{
					filePtr.close();
					MediaCache.openFileCount.decrementAndGet();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-17 + 25, ""), e);
				}
			}

			filePtr = null;			
        }
    }

	/**
	 * Holding `lock` makes the close and the flag change atomic with respect to the stored-block
	 * read path, which checks isClose under the same monitor.
	 */
	public void close()
	{
        synchronized(lock)
        {
    		closeFile();		
    		isClose = true;        	
        }
	}

	public long length()
	{
		return mediaCacheItem.length();
	}

	public long lastModified()
	{
		return mediaCacheItem.lastModified();
	}

	/**
	 * Copies up to len bytes starting at pos into buf at offset, returns the number copied and
	 * advances pos by it; fewer than len come back at end of item or when a block cannot be fully
	 * delivered.
	 */
	public int read(byte[] buf, int offset, int len)
	{
		int n = 0;

		int l = len;
		// Example: length 1000, pos 900, len 200 gives l = 100; when pos is already at or past
		// length, l <= 0 and nothing is read.
		if (pos+l > length)
			l = (int) (length - pos);

		if (l <= 0)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(27 * 23, ""));
			return 0;
		}

		IMediaCacheSource cacheSource = mediaCacheItem.getMediaCacheSource();
		MediaCache cache = cacheSource.getMediaCache();
		MediaCachePerformanceCounter perfCountTotal = cache.getPerformanceCount();
		MediaCachePerformanceCounter perfCountItem = mediaCacheItem.getMediaCacheSource().getPerformanceCount();

		File mediaFile = mediaCacheItem.getMediaFile();

		if (mediaFile != null)
		{
			// Gives the first block id and the number of blocks covering the range pos .. pos+l.
			MediaCacheBlockPtr blockPtr = mediaCacheItem.getBlockPtr(pos, l);
			
			long baseBlockId = blockPtr.getBlockId();
			long readBlocks = blockPtr.getBlockCount();

			for (int i = 0; i < readBlocks; i++)
			{
				// Example with blockSize 262144, baseBlockId 1, pos 300000, l 500000: the first
				// block has pos1 262144 and len2 224288, the second has pos1 524288 and len2
				// 262144, and the third has pos1 786432 and len2 13568, which together make
				// 500000.
				long blockSize = blockPtr.getBlockSize();

				long pos1 = (baseBlockId+i)*blockSize;			// start of this block
				long pos2 = pos1;													// starting offset 
				if (pos2 < pos)		// if the original request falls in the middle of this block
					pos2 = pos;
				
				long len2 = l - (pos2-pos);	// total remaining length

				if (len2 > blockSize-(pos2-pos1))	// if the request runs past the end of this block ...
					len2 = blockSize - (pos2-pos1);	// only copy from the rest of this block
		
				// Full block size except for the item's last block, which is cut at length; this
				// is how many bytes a source fetch reads. Example: length 600000 and pos1 524288
				// give blockLen 75712.
				long blockLen = blockSize;

				if (pos1+blockLen > length)
					blockLen = length-pos1;
				
				MediaCacheBlockPtr writeBlockPtr = null;
				MediaCacheBlockPtr pendingWriteBlockPtr = null;
				
				boolean blockFound = false;

				WMSReadWriteLock syncLock = mediaCacheItem.getSyncLock();
                // The write lock makes the check for a pending or cached block and the
                // registration of a new pending write one step, so only one reader claims the
                // fetch of a given block and the others find its pending entry.
                syncLock.writeLock().lock();
                
				try
				{
					// check for a pending write of this block first,
					// then whether the block is already in the disk cache
					pendingWriteBlockPtr = mediaCacheItem.getPendingWrites(baseBlockId+i);

					if (pendingWriteBlockPtr == null)
					{
						blockFound = mediaCacheItem.isBlockInCache(baseBlockId+i);
						
						if (!blockFound)
						{
		                	MediaCachePendingRequestTracker pendingRequestTracker = cache.getPendingWriteRequestTracker();
		                	// A fetch slot is reserved only when the tracker accepts blockLen more
		                	// pending bytes; otherwise writeBlockPtr stays null and this block is
		                	// read from the source without being cached.
		                	if (pendingRequestTracker.incPendingRequestSizeIfOK(blockLen))
		                	{
		                		writeBlockPtr = new MediaCacheBlockPtr();
		                		
		                		writeBlockPtr.blockId = baseBlockId+i;
		                		writeBlockPtr.blockSize = blockSize;
		                		writeBlockPtr.blockCount = 1;
		                		writeBlockPtr.bufferOffset = 0;
		                		writeBlockPtr.bufferLen = blockLen;
		                		// readResult 0 means the fetch is in progress, 1 means buffer and
		                		// bufferOffset hold the block, and 2 means the fetch failed.
		                		writeBlockPtr.readResult = 0;
		                		
		                		writeBlockPtr.setPendingRequestTracker(pendingRequestTracker);
		                		
		                		mediaCacheItem.addPendingWrites(writeBlockPtr);
		                		mediaCacheItem.incPendingWriteCount();
		                	}
						}
					}
				}
				catch (Exception e)
				{
					// Builds the log text from the exception and its top stack frame.
					String className = Base64.lastIndexOf(91 - 38, "");
					Throwable fillInStackTrace = e;
					
	                if (fillInStackTrace != null)
	                {
	                	StackTraceElement traceBack[] = fillInStackTrace.getStackTrace();
	                	if (traceBack != null && traceBack.length > 0)
	                		className = traceBack[0].getClassName()+""+traceBack[0].getMethodName()+""+traceBack[0].getFileName()+""+traceBack[0].getLineNumber()+"";
	                	
	                	className=fillInStackTrace.toString()+Base64.lastIndexOf(61 * 43, "")+className+"";
	                }
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(41 * 25, "")+className+Base64.lastIndexOf(74 + 32, ""), e);
				}
				finally
				{
	                syncLock.writeLock().unlock();
				}
				
				boolean readFlag = false;

				if (pendingWriteBlockPtr != null)
				{
					perfCountTotal.incHitPendingWrites(len2);
					perfCountItem.incHitPendingWrites(len2);
					perfCountTotal.incReadCache(len2);
					perfCountItem.incReadCache(len2);

					byte[] readBuf=null;
					long readOffset=0;
					
					// wait until the pending read of this block has finished
					while(true)
					{
						// Waits at most 1 ms per pass; case 0 continues the enclosing while loop,
						// so the thread keeps checking until the fetching reader sets readResult
						// to 1 or 2 and its notifyAll wakes it.
						synchronized(pendingWriteBlockPtr)
						{
							if (pendingWriteBlockPtr.getReadResult() == 0)
							{
								try
				                {
				                    pendingWriteBlockPtr.wait(1);
				                }
				                catch (Exception e)
				                {
				                    WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1085 / 234, ""), e);
				                }
							}
						}
						
						synchronized(pendingWriteBlockPtr)
						{
							switch(pendingWriteBlockPtr.getReadResult())
							{
								case 0:
									continue;
								case 1:
									readBuf = pendingWriteBlockPtr.getBuffer();
									readOffset = pendingWriteBlockPtr.getBufferOffset();
									break;
								default:
									break;
							}
						}
						
						break;
					}
					
					// On readResult 2, readBuf stays null, readFlag stays false and the block loop
					// stops.
					if (readBuf != null)
					{
						System.arraycopy(readBuf,(int)(readOffset+(pos2-pos1)), buf,(int)(offset+(pos2-pos)), (int)len2);
						n += len2;
						readFlag = true;
					}
				}
				else if (blockFound)
				{
					perfCountTotal.incHitStore(len2);
					perfCountItem.incHitStore(len2);
					perfCountTotal.incReadCache(len2);
					perfCountItem.incReadCache(len2);
					
					int blockRead = 0;
					
					int remLen = (int) len2;
					
					// Holding `lock` across the seek and the reads stops another thread from
					// moving the shared file position in between.
					synchronized(lock)
					{
						if (ensureOpen(mediaFile))
						{
							try
							{
								filePtr.seek(pos2);
							}
							catch (Exception e)
							{
				                WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-35 - 39, "") + mediaCacheItem.getMediaName() + "" + filePtr + "" + buf + JSON.regionMatches("", 489 / 83), e);
							}
											
							// Repeats until len2 bytes have arrived or a read returns 0 or less,
							// which covers end of file and a caught exception that leaves
							// blockNRead at 0.
							while (true)
							{
								int blockNRead = 0;
								try
								{
									blockNRead = filePtr.read(buf, (int)(offset+(pos2-pos)+blockRead), remLen);
								}
								catch (Exception e)
								{
					                WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 70 + 32) + mediaCacheItem.getMediaName() + "" + filePtr + "" + buf + Base64.lastIndexOf(105 - 1, ""), e);
								}
								if (blockNRead <= 0)
									break;
								
								blockRead += blockNRead;
								remLen -= blockNRead;

								if (remLen > 0)
									continue;
								
								break;
							}

							// If close ran while this reader held the file, drop the handle that
							// ensureOpen may have reopened.
							if (isClose)
								closeFile();
						}
					}
					
					n += blockRead;
					
					if (blockRead == len2)
						readFlag = true;
				}
				else
				{
					if (writeBlockPtr != null)
					{
						boolean readResultReady = false;
						
						try
						{
							perfCountTotal.incMissNotInCache(len2);
							perfCountItem.incMissNotInCache(len2);
							perfCountTotal.incReadSource(blockLen);
							perfCountItem.incReadSource(blockLen);
						}
						catch (Exception e)
						{
							(WMSLoggerFactory.getLogger(null)).error(JSON.regionMatches("", -30 - -23), e);
						}
						
						MediaCacheReadResult readResult = null;
						
						try
						{
							// Fetches the whole block from pos1 so it can be cached, then copies
							// only the requested slice into buf.
							readResult = mediaCacheItem.read(new MediaCacheReadContext(this), pos1, (int)(blockLen));
							// Only a full block counts as ready; a short read is treated as a
							// failure for both this caller and any waiters.
							readResultReady = readResult.len == blockLen;
						}
						catch (Exception e)
						{
	                        WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 40 - 14), e);
						}
						
						if (readResultReady)
						{
							try
							{
								System.arraycopy(readResult.buffer,(int)(readResult.offset+(pos2-pos1)), buf, (int)(offset+(pos2-pos)), (int)len2);
								n += len2;
								readFlag = true;
							}
							catch(Exception e)
							{
		                        WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 78 - 13), e);
							}
						}
						
						// Publishes the outcome to readers waiting on this block, on failure as
						// well, so that their wait loops end.
						try
						{
							synchronized(writeBlockPtr)
							{
								if (readResultReady)
								{
									writeBlockPtr.buffer = readResult.buffer;
									writeBlockPtr.bufferOffset = readResult.offset;
									writeBlockPtr.readResult = 1;
								}
								else
								{
									writeBlockPtr.readResult = 2;
								}
									
								writeBlockPtr.notifyAll();
							}
						}
						catch(Exception e)
						{
	                        WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 53 * 15), e);
						}

						boolean writeRequestSubmitted = false;
						
						if (readResultReady)
						{
							try
							{
								cache.submitWrite(mediaCacheItem, writeBlockPtr);
								writeRequestSubmitted = true;
							}
							catch(Exception e)
							{
			                    WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 911 / 203), e);
							}
						}

						// When no write was submitted, the reservation is undone by releasing the
						// tracker bytes and removing the pending entry under the sync lock, so a
						// later read can try this block again.
						if (!writeRequestSubmitted)
						{
							try
							{
								MediaCachePendingRequestTracker prt = writeBlockPtr.getPendingRequestTracker();	
								if (prt != null)
									prt.decPendingRequestSize(writeBlockPtr.getBufferLen());
								
							    WMSReadWriteLock syncLock2 = mediaCacheItem.getSyncLock();
				                syncLock2.writeLock().lock();
				                
								try
								{
									mediaCacheItem.decPendingWriteCount();
									mediaCacheItem.removePendingWrites(baseBlockId+i);
								}
								catch(Exception e)
								{
				                    WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(11 * 53, ""), e);
								}
								finally
								{
					                syncLock2.writeLock().unlock();
								}
							}
							catch(Exception e)
							{
			                    WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(50 + 18, ""), e);
							}
						}
					}
					else
					{
						// No fetch slot was available, so the slice is read straight into buf from
						// the source and is not cached.
						perfCountTotal.incMissWriteFull(len2);
						perfCountItem.incMissWriteFull(len2);
						perfCountTotal.incReadSource(len2);
						perfCountItem.incReadSource(len2);
						
						long readBytes = mediaCacheItem.read(new MediaCacheReadContext(this), pos2, buf, offset+(int)(pos2-pos), (int)len2);
						n += readBytes;
											
						if (readBytes == len2)
							readFlag = true;
					}
				}
				
				// Stops at the first block that was not fully delivered, so bytes after a gap are
				// never returned.
				if (!readFlag)
					break;
			}
			
			// Read-ahead is judged at the position after this read and fires at most once per
			// block while reads stay in that block.
			if (cacheSource.isReadAhead())
			{
				long currentPos = pos+n;
				long currentBlockId = mediaCacheItem.posToBlock(currentPos);
				
				if (currentBlockId != lastReadAheadBlockId)
				{
					int readAheadThreshold = cacheSource.getReadAheadThreshold();
					if (mediaCacheItem.isReadAheadTrigger(currentPos, readAheadThreshold))
					{
						lastReadAheadBlockId = currentBlockId;
						mediaCacheItem.tiggerReadAhead(currentPos);
					}
				}	
			}
		}
		else
		{
			// The item has no media file, so the clamped request is read entirely from the source
			// with no block handling.
			perfCountTotal.incMissStoreFull(l);
			perfCountItem.incMissStoreFull(l);
			perfCountTotal.incReadSource(l);
			perfCountItem.incReadSource(l);
			
			n += mediaCacheItem.read(new MediaCacheReadContext(this), pos, buf, offset, l);
		}

		// pos advances only by the bytes actually delivered, so a short read leaves the next read
		// at the first missing byte.
		pos += n;
		
		if (n != len)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(592 / 181, "")+n+""+len);

		return n;
	}
}
