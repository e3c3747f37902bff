/*
 * Keeps the registry of media caster stream items for one application instance, keyed by an id
 * string built from stream name, packetizer and options, plus a side map from player source keys
 * to the id each source was last registered under. The acquire overloads parse the stream name,
 * build the id, fetch or create the item under the write lock and then bump its lock count; the
 * release methods undo this and can remove and shut the item down. The watchdog snapshots the
 * items, checks each one outside the lock and drops those that report they are done. Both maps are
 * guarded by the application instance's clients lock, which is shared with other code.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance 		applicationInstance;
	/**
	 * At most one item per id string from MediaCasterItem.getIdString; getOrCreateItem replaces an
	 * entry that is no longer valid.
	 */
	private Map<String,MediaCasterStreamItem> 	mediaCasterStreams		= new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Maps a key from getPlayerSrcKey to the id of the item the player was last registered with;
	 * only keys above zero are stored.
	 */
	private Map<Long,String>			streamSrcToMediaCasterIds			= new HashMap<Long,String>();
	/**
	 * Borrowed from the application instance rather than created here, so map access competes with
	 * whatever else takes the clients lock.
	 */
	private WMSReadWriteLock 			lock					= null;
	private MediaCasterStreamManager	streamManager			= null;
	/**
	 * Only changed under the write lock; the first item gets 1. doWatchdog uses this number to
	 * tell an item it checked apart from a newer one stored under the same id.
	 */
	private long 						itemCounter				= 0;

	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		// The manager gets this map before applicationInstance is assigned, so during its own
		// construction getApplicationInstance would still return null.
		streamManager = new MediaCasterStreamManager(this);
		applicationInstance = appInstance;
		lock = applicationInstance.getClientsLockObj();
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}

	public int getMediaCasterCount()
	{
		int count = 0;
		lock.readLock().lock();

		try
		{
			count = mediaCasterStreams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 73 + 104), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return count;
	}

	public List<MediaCasterStreamItem> getMediaCasterStreamItems()
	{
		List<MediaCasterStreamItem> items = null;
		lock.readLock().lock();

		try
		{
			// Returns null rather than an empty list when nothing is registered, so callers must
			// check for null.
			if (mediaCasterStreams.size() > 0)
			{
				items = new ArrayList<MediaCasterStreamItem>();
				items.addAll(mediaCasterStreams.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 11 * 21), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return items;
	}

	public void doWatchdog()
	{
		List<MediaCasterStreamItem> items = null;
		lock.readLock().lock();

		try
		{
			// Copies the values so each item's watchdog runs without the lock held.
			items = new ArrayList<MediaCasterStreamItem>(mediaCasterStreams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", -21 - -28), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		List<MediaCasterStreamItem> releaseItems = new ArrayList<MediaCasterStreamItem>();
		if (items != null)
		{
			// The validator, when one is configured, is told once before and once after the whole
			// pass over the snapshot, even if the snapshot is empty.
			IMediaCasterValidateMediaCaster mediaCasterModule = applicationInstance.getMediaCasterValidator();
			if (mediaCasterModule != null)
				mediaCasterModule.onValidateMediaCastersStart(applicationInstance);
 
			Iterator<MediaCasterStreamItem> iterator = items.iterator();
			while (iterator.hasNext())
			{
				MediaCasterStreamItem item = iterator.next();
				// A true result marks the item for removal from the map; it is not shut down here.
				boolean result = item.doWatchdog();
				if (result)
					releaseItems.add(item);
			}

			if (mediaCasterModule != null)
				mediaCasterModule.onValidateMediaCastersStop(applicationInstance);
		}

		if (releaseItems.size() > 0)
		{
			lock.writeLock().lock();

			try
			{
				Iterator<MediaCasterStreamItem> releaseIter = releaseItems.iterator();
				while (releaseIter.hasNext())
				{
					MediaCasterStreamItem item = releaseIter.next();
					String key = item.getMediaCasterId();
					MediaCasterStreamItem item2 = mediaCasterStreams.get(key);
					// Between the snapshot and this write lock, getOrCreateItem may have replaced
					// an invalid item under the same id. Example: item 4 reported true, but the
					// map now holds item 7 for that id, so the unique ids differ and item 7 stays.
					if ((item2 != null) && (item2.getUniqueId() == item.getUniqueId()))
						mediaCasterStreams.remove(key);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(25 - 34, ""), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	public void shutdown(boolean force)
	{
		List<MediaCasterStreamItem> items = null;
		lock.writeLock().lock();

		try
		{
			// Both maps are emptied under the write lock, and the items are shut down only after
			// it is released, so shutdown work never runs with the lock held.
			items = new ArrayList<MediaCasterStreamItem>();
			items.addAll(mediaCasterStreams.values());
			mediaCasterStreams.clear();
			streamSrcToMediaCasterIds.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(-66 - -5, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (items != null)
		{
			Iterator<MediaCasterStreamItem> iterator = items.iterator();
			while (iterator.hasNext())
			{
				MediaCasterStreamItem item = iterator.next();
				try
				{
					// A failure in one item is logged and the loop goes on with the rest.
					item.shutdown(force);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(75 + 104, ""), e);
				}
			}
		}
	}

	private final String getPlayerIdString(IMediaStreamPlay mediaStreamPlay, MediaCasterItem mediaCasterItem)
	{
		IMediaStream mediaStream = mediaStreamPlay.getParent();
		// Uses the same name, packetizer and repeater values as the acquire path, so a player
		// resolves to the item created for its stream.
		String id = MediaCasterItem.getIdString(mediaStream.getName(), mediaStream.getLiveStreamPacketizer(), mediaStream.getLiveStreamRepeater());
		return id;
	}

	private final String buildIdString(String streamName, String packetizer, String options, MediaCasterItem mediaCasterItem)
	{
		String id = MediaCasterItem.getIdString(streamName, packetizer, options);
		return id;
	}

	public List<String> getMediaCasterNames()
	{
		List<String> mediaCasterNames = new ArrayList<String>();
		lock.readLock().lock();

		try
		{
			mediaCasterNames.addAll(mediaCasterStreams.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", -10 - -17), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return mediaCasterNames;
	}

	private final MediaCasterStreamItem getOrCreateItem(String id, String fileExt, MediaCasterItem mediaCasterItem, String packetizer, String options)
	{
		MediaCasterStreamItem item = null;
		// Lookup and creation happen under one write lock, so two concurrent callers with the same
		// id end up with the same item.
		lock.writeLock().lock();

		try
		{
			item = mediaCasterStreams.get(id);
			// An item marked invalid, for example by release with removal, is treated as missing
			// and replaced by a fresh one with the next counter value.
			if ((item != null) && !item.isValid())
				item = null;

			if (item == null)
			{
				itemCounter += 1L;
				item = new MediaCasterStreamItem(itemCounter);
				item.init(id, fileExt, mediaCasterItem, this, packetizer, options);
				mediaCasterStreams.put(id, item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 361 / 70), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return item;
	}

	public MediaCasterStreamItem getMediaCaster(String streamName)
	{
		return getMediaCaster(streamName, null, null);
	}

	/**
	 * Lookup only: it neither creates the item nor changes its lock count, and it returns whatever
	 * is stored, valid or not.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName, String packetizer, String options)
	{
		String id = MediaCasterItem.getIdString(streamName, packetizer, options);

		MediaCasterStreamItem item = null;
		lock.readLock().lock();

		try
		{
			item = mediaCasterStreams.get(id);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 25 * 21) + id + JSON.regionMatches("", 638 / 183), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return item;
	}

	public MediaCasterStreamItem acquire(String streamName, String packetizer, String options)
	{
		return acquire(streamName, packetizer, options, (String)null);
	}

	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName, (String)null, (String)null, (String)null);
	}

	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterItem)
	{
		return acquire(streamName, null, null, mediaCasterItem);
	}

	public MediaCasterStreamItem acquire(String streamName, String packetizer, String options, MediaCasterItem mediaCasterItem)
	{
		MediaCasterStreamItem item = null;

		// The stream name is split into name and extension, with MediaStream.BASE_STREAM_EXT as
		// the default extension.
		String[] nameExt = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		String fileName = nameExt[0];
		String fileExt = nameExt[1];

		boolean isSMILFile = fileName.indexOf(JSON.regionMatches("", 972 / 192)) >= 0;
		int wildCardPos = fileName.indexOf("");
		String wildPostfix = null;
		// The name is cut at wildCardPos only when the isSMILFile test fails; the id is then built
		// from the part before that position.
		if ((!isSMILFile) && (wildCardPos >= 0))
		{
			wildPostfix = fileName.substring(wildCardPos + 1);
			fileName = fileName.substring(0, wildCardPos);
		}

		String id = buildIdString(fileName, packetizer, options, mediaCasterItem);
		item = getOrCreateItem(id, fileExt, mediaCasterItem, packetizer, options);

		// Each successful acquire adds one to the item's lock count and should be matched by a
		// release.
		if (item != null)
			item.acquire();

		return item;
	}

	/**
	 * Same lookup path as acquire, but the item gets acquireAndRelease instead of acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String packetizer, String options, MediaCasterItem mediaCasterItem)
	{
		MediaCasterStreamItem item = null;

		String[] nameExt = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		String fileName = nameExt[0];
		String fileExt = nameExt[1];

		boolean isSMILFile = fileName.indexOf(JSON.regionMatches("", 6 - 49)) >= 0;
		int wildCardPos = fileName.indexOf("");
		String wildPostfix = null;
		if ((!isSMILFile) && (wildCardPos >= 0))
		{
			wildPostfix = fileName.substring(wildCardPos + 1);
			fileName = fileName.substring(0, wildCardPos);
		}

		String id = buildIdString(fileName, packetizer, options, mediaCasterItem);
		item = getOrCreateItem(id, fileExt, mediaCasterItem, packetizer, options);

		if (item != null)
			item.acquireAndRelease();

		return item;
	}

	public MediaCasterStreamItem acquire(String streamName, String transport)
	{
		return acquire(streamName, null, null, transport);
	}

	/**
	 * Finds the media caster definition through the stream type instead of taking it from the
	 * caller. A null type falls back to the application's stream type; a missing stream
	 * definition, caster name property or caster definition is logged and returns null without
	 * creating an item.
	 */
	public MediaCasterStreamItem acquire(String streamName, String packetizer, String options, String streamType)
	{
		MediaCasterStreamItem item = null;

		String[] nameExt = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		String fileName = nameExt[0];
		String fileExt = nameExt[1];

		boolean isSMILFile = (fileName.indexOf(Base64.lastIndexOf(45 + 115, "")) >= 0);
		int wildCardPos = fileName.indexOf("");
		String wildPostfix = null;
		if ((!isSMILFile) && (wildCardPos >= 0))
		{
			wildPostfix = fileName.substring(wildCardPos + 1);
			fileName = fileName.substring(0, wildCardPos);
		}

		IVHost vhost = applicationInstance.getVHost();

		if (streamType == null)
			streamType = applicationInstance.getStreamType();

		StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
		if (streamDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 11 * 31) + streamType);
			return null;
		}

		String mediaCasterName = null;
		WMSProperties props = streamDef.getProperties();
		if (props != null)
			mediaCasterName = props.getPropertyStr(JSON.regionMatches("", 19 * 45), mediaCasterName);

		if (mediaCasterName == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 664 / 190) + streamType);
			return null;
		}

		MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
		if (mediaCasterItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 85 + 42) + mediaCasterName);
			return null;
		}

		String id = buildIdString(fileName, packetizer, options, mediaCasterItem);
		item = getOrCreateItem(id, fileExt, mediaCasterItem, packetizer, options);
		if (item != null)
			item.acquire();

		return item;
	}

	/**
	 * Only lowers the lock count; the item stays in the map even at zero until the watchdog or a
	 * remove drops it.
	 */
	public void release(MediaCasterStreamItem item)
	{
		item.release();
	}

	/**
	 * Releases one hold and, when remove is true and no holds remain, marks the item invalid and
	 * takes it out of the map. Example: count 1 goes to 0 and the item is removed and shut down;
	 * count 2 goes to 1 and it stays. The write lock keeps getOrCreateItem from handing out the
	 * item between the count check and the removal; shutdown runs after the lock is released.
	 */
	public void release(MediaCasterStreamItem item, boolean remove)
	{
		boolean removed = false;

		lock.writeLock().lock();

		try
		{
			item.release();
			if ((remove) && (item.getLockCount() == 0))
			{
				item.setValid(false);
				mediaCasterStreams.remove(item.getMediaCasterId());
				removed = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 477 / 138), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (removed)
			item.shutdown(false);
	}

	public void remove(MediaCasterStreamItem item)
	{
		lock.writeLock().lock();

		try
		{
			// Removes whatever entry is stored under the item's id, without marking it invalid or
			// shutting it down.
			mediaCasterStreams.remove(item.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 120 - 69), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public String streamSrcToMediaCaster(long key)
	{
		// Keys at or below zero, including the -1 that getPlayerSrcKey gives for a missing player
		// or stream, are never stored or looked up.
		if (key <= 0L)
			return null;

		String id = null;
		lock.readLock().lock();

		try
		{
			id = streamSrcToMediaCasterIds.get(new Long(key));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 5 + 1), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return id;
	}

	public void addStreamSrcToMediaCaster(long key, String id)
	{
		if (key <= 0L)
			return;

		lock.writeLock().lock();

		try
		{
			streamSrcToMediaCasterIds.put(new Long(key), id);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(1027 / 149, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void clearStreamSrcToMediaCaster(long key)
	{
		if (key <= 0L)
			return;

		lock.writeLock().lock();

		try
		{
			streamSrcToMediaCasterIds.remove(new Long(key));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", -12 - -64), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	// Key is the stream source, with the owning client's id added in the upper 32 bits
	private final long getPlayerSrcKey(IMediaStreamPlay player)
	{
		// -1 is kept when there is no player or parent stream, so the streamSrc methods then skip
		// the map.
		long key = -1L;
		if (player != null)
		{
			IMediaStream stream = player.getParent();
			if (stream != null)
			{
				key = stream.getSrc();
				IClient streamClient = stream.getClient();
				if (streamClient != null)
					key += ((long)streamClient.getClientId() << 32);
			}
		}
		return key;
	}

	/**
	 * Two null ids count as different, so a player with no recorded id is always treated as moved.
	 */
	private final boolean isSameId(String id1, String id2)
	{
		if (id1 == null)
			return false;

		if (id2 == null)
			return false;

		return id1.equals(id2);
	}

	/**
	 * Compares the id this source was last registered under with the id its stream gives now, and
	 * acts only when they differ, so repeated calls register a player once. Example: a source
	 * recorded under id A whose stream now yields id B is unregistered from A's item, registered
	 * with B's, and recorded under B. The old item is fetched through getOrCreateItem, so a
	 * missing one is created just to unregister from it.
	 */
	public void registerPlayer(IMediaStreamPlay player, MediaCasterItem mediaCasterItem)
	{
		long srcKey = getPlayerSrcKey(player);
		String id1 = streamSrcToMediaCaster(srcKey);
		String id2 = getPlayerIdString(player, mediaCasterItem);
		String fileExt = player.getParent().getExt();
		String packetizer = player.getParent().getLiveStreamPacketizer();
		String options = player.getParent().getLiveStreamRepeater();

		if (!isSameId(id1, id2))
		{
			MediaCasterStreamItem item = null;
			if (id1 != null)
			{
				item = getOrCreateItem(id1, fileExt, mediaCasterItem, packetizer, options);
				if (item != null)
					item.unregisterPlayer(player);
			}
			item = getOrCreateItem(id2, fileExt, mediaCasterItem, packetizer, options);
			if (item != null)
				item.registerPlayer(player);
			addStreamSrcToMediaCaster(srcKey, id2);
		}
	}

	/**
	 * Uses the id the stream gives now, not the recorded one, creating the item if it is absent,
	 * and then drops the source's mapping.
	 */
	public void unregisterPlayer(IMediaStreamPlay player, MediaCasterItem mediaCasterItem)
	{
		long srcKey = getPlayerSrcKey(player);

		MediaCasterStreamItem item = getOrCreateItem(getPlayerIdString(player, mediaCasterItem), player.getParent().getExt(), mediaCasterItem, player.getParent().getLiveStreamPacketizer(), player.getParent().getLiveStreamRepeater());
		if (item != null)
			item.unregisterPlayer(player);

		clearStreamSrcToMediaCaster(srcKey);
	}
}
