/*
 * Ties one stream id to a media caster started on demand and tracks who uses it: a lock count from
 * acquire and release, the registered players and the last use time. Acquiring or registering a
 * player starts the caster through MediaCasterFactory if none runs and the item is still valid;
 * doWatchdog and shutdown mark it invalid and stop it, and it cannot start again unless
 * setValid(true) is called. Shared state is guarded by one private lock, while calls into the
 * caster and the application's notify methods run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private long uniqueId = 0;
	private String mediaCasterId = null;
	private String streamExt = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private MediaCasterItem mediaCasterDef = null;
	private MediaCasterStreamMap mediaCasterStreamMap = null;
	private IMediaCaster mediaCaster = null;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	/**
	 * Raised by acquire and lowered by release; while above zero, doWatchdog keeps the item.
	 */
	private int lockCount = 0;
	/**
	 * Once false, startMediaCaster no longer creates a caster.
	 */
	private boolean valid = true;
	/**
	 * Set at construction and on every acquire, release and player change; doWatchdog measures
	 * idle time from it.
	 */
	private long lastUseTime = System.currentTimeMillis();
	private Object lock = new Object();

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	/**
	 * Must run before the first acquire or registerPlayer; with a null definition no caster is
	 * ever created.
	 */
	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, MediaCasterStreamMap mediaCasterStreamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterStreamMap = mediaCasterStreamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	private IApplicationInstance getAppInstance()
	{
		if (mediaCasterStreamMap == null)
			return null;
		return mediaCasterStreamMap.getApplicationInstance();
	}

	// create the MediaCaster if it is not running yet; called holding lock
	private IMediaCaster startMediaCaster()
	{
		// Returns the running caster, or null when the item is invalid, has no definition or the
		// factory returns null.
		if (mediaCaster == null && valid && mediaCasterDef != null)
		{
			IApplicationInstance appInstance = getAppInstance();
			mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterDef, appInstance, mediaCasterId, streamExt);
			// The create notice is sent only when the application instance is an
			// ApplicationInstance.
			if (mediaCaster != null && appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaCasterCreate(mediaCaster);
		}
		return mediaCaster;
	}

	private void stopMediaCaster(boolean deleteStream)
	{
		IMediaCaster oldMediaCaster = null;
		// The caster is taken out under the lock and shut down outside it, so a slow shutdown does
		// not block other callers and only one caller gets the old caster.
		synchronized(lock)
		{
			oldMediaCaster = mediaCaster;
			mediaCaster = null;
		}

		if (oldMediaCaster == null)
			return;

		try
		{
			// A failed shutdown is logged, and the destroy notice is still sent.
			oldMediaCaster.shutdown(deleteStream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.shutdown: " + mediaCasterId, e);
		}

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance instanceof ApplicationInstance)
			((ApplicationInstance)appInstance).notifyMediaCasterDestroy(oldMediaCaster);
	}

	public void acquire()
	{
		synchronized(lock)
		{
			lockCount++;
			lastUseTime = System.currentTimeMillis();
			startMediaCaster();
		}
	}

	/**
	 * Refreshes the use time and starts the caster without changing the lock count.
	 */
	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			lastUseTime = System.currentTimeMillis();
			startMediaCaster();
		}
	}

	public void release()
	{
		synchronized(lock)
		{
			// The count never goes below zero, so an extra release does nothing.
			if (lockCount > 0)
				lockCount--;
			lastUseTime = System.currentTimeMillis();
		}
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		IMediaCaster caster = null;
		synchronized(lock)
		{
			// A player already in the list is not added twice, but the caster is still asked to
			// register it again.
			if (!players.contains(player))
				players.add(player);
			lastUseTime = System.currentTimeMillis();
			caster = startMediaCaster();
		}

		if (caster != null)
		{
			caster.registerPlayer(player);
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaCasterRegisterPlayer(caster, player);
		}
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster caster = null;
		synchronized(lock)
		{
			players.remove(player);
			lastUseTime = System.currentTimeMillis();
			// Unlike registerPlayer, this never starts a caster.
			caster = mediaCaster;
		}

		if (caster != null)
		{
			caster.unregisterPlayer(player);
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaCasterUnRegisterPlayer(caster, player);
		}
	}

	/**
	 * Runs the MediaCaster watchdog. Returns true when the item should be dropped by the owning map:
	 * the MediaCaster asks for it while nobody holds a lock, or nobody has used the item (no locks, no players) for the idle timeout.
	 * The item is shut down in that case.
	 */
	public boolean doWatchdog()
	{
		// The caster's own watchdog runs outside the lock; its result stands unless the item is
		// locked.
		IMediaCaster caster = getMediaCaster();
		boolean release = false;
		if (caster != null)
			release = caster.doWatchdog();

		synchronized(lock)
		{
			// a locked item stays
			if (lockCount > 0)
				release = false;
			else if (players.size() <= 0)
			{
				// With the default 12000 ms, an item with no players and no locks that was last
				// used 10000 ms ago stays, and at 12000 ms it is dropped; with no definition the
				// timeout is 0, so it is dropped on the first check.
				long idleTimeout = (mediaCasterDef == null) ? 0 : mediaCasterDef.getConnectionTimeout();
				if ((System.currentTimeMillis() - lastUseTime) >= idleTimeout)
					release = true;
			}
			// Marking invalid under the lock stops a concurrent acquire from starting a new caster
			// before the old one is stopped.
			if (release)
				valid = false;
		}

		if (release)
			stopMediaCaster(true);

		return release;
	}

	public void reset()
	{
		// The caster is read under the lock, but forceReset runs outside it.
		IMediaCaster caster = getMediaCaster();
		if (caster != null)
			caster.forceReset();
	}

	public void shutdown(boolean force)
	{
		synchronized(lock)
		{
			valid = false;
			// A forced shutdown also clears the lock count and the players; without force they are
			// left as they were.
			if (force)
			{
				lockCount = 0;
				players.clear();
			}
		}
		stopMediaCaster(true);
	}

	public IMediaCaster getMediaCaster()
	{
		synchronized(lock)
		{
			return mediaCaster;
		}
	}

	public long getUniqueId()
	{
		return uniqueId;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public MediaCasterStreamMap getMediaCasterStreamMap()
	{
		return mediaCasterStreamMap;
	}

	public int getLockCount()
	{
		synchronized(lock)
		{
			return lockCount;
		}
	}

	public int getPlayerCount()
	{
		synchronized(lock)
		{
			return players.size();
		}
	}

	public List<IMediaStreamPlay> getPlayers()
	{
		synchronized(lock)
		{
			// A copy, so callers can iterate it without holding the lock.
			return new ArrayList<IMediaStreamPlay>(players);
		}
	}

	public boolean isValid()
	{
		synchronized(lock)
		{
			return valid;
		}
	}

	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}
}
