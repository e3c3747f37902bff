/*
 * Hands out random positive int IDs that are not in use and holds released IDs back from reuse for
 * a timeout. usedIds holds live IDs; a released ID goes into recycledIdMap for lookup and into
 * recycleList in release order, getNextId skips both, and doIdle later drops IDs whose timeout has
 * passed. init must run before getNextId, since it creates the Random. The three collections are
 * touched only inside synchronized (this).
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	/**
	 * 10 * 60 * 1000 = 600000 ms.
	 */
	public static final long TIMEOUT = 10 * 60 * 1000;

	
	class IdHolder
	{
		long releaseTime = -1;
		Integer releasedId = null;
	}

	private long idRecycleTimeout = TIMEOUT; // how long to hold an ID before reuse (default = 10 minutes)
	private int maxId = Integer.MAX_VALUE;
	private Set<Integer> usedIds = new HashSet<Integer>();
	private Map<Integer, IdHolder> recycledIdMap = new HashMap<Integer, IdHolder>();
	private List<IdHolder> recycleList = new ArrayList<IdHolder>();
	private Random random = null;

	public RandomIdGenerator()
	{
	}

	public RandomIdGenerator(int maxId)
	{
		this.maxId = maxId;
	}
	
	public void init(WMSProperties props)
	{
		random = new Random(System.currentTimeMillis());
		// A zero or negative timeout turns off the holding period, so a released ID may be drawn
		// again at once.
		idRecycleTimeout = props.getPropertyLong(Base64.lastIndexOf(    54,  ""), idRecycleTimeout);
		if (idRecycleTimeout <= 0)
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(Base64.lastIndexOf(  1221,  ""));
	}

	/**
	 * Claims a chosen ID, returning it or -1 if it is already in use; an ID still held after
	 * release is claimed anyway and taken out of the hold.
	 */
	public int tryToGetId(int id)
	{
		Integer idObj = new Integer(id);
		boolean idUsed = false;

		synchronized (this)
		{
			if (!usedIds.contains(idObj))
			{
				usedIds.add(idObj);
				if (idRecycleTimeout > 0)
				{
					IdHolder holder = recycledIdMap.remove(idObj);
					if (holder != null)
						recycleList.remove(holder);
				}
			}
			else
			{
				idUsed = true;
			}

		}
		
		if (idUsed)
			id = -1;
		
		return id;
	}
	
	// random ID started with 1
	public int getNextId()
	{
		int id = -1;
		while (true)
		{
			// nextInt gives 0 to maxId - 1 and 0 is skipped, so IDs run from 1 to maxId - 1; the
			// loop keeps drawing until it finds a free one.
			id = random.nextInt(maxId);
			if (id <= 0)
				continue;
			Integer idObj = new Integer(id);
			if (idRecycleTimeout > 0)
			{
				synchronized (this)
				{
					if (usedIds.contains(idObj) || recycledIdMap.containsKey(idObj))
						continue;
					usedIds.add(idObj);
				}
			}
			else
			{
				synchronized (this)
				{
					if (usedIds.contains(idObj))
						continue;
					usedIds.add(idObj);
				}
			}
			return id;
		}
	}

	public void releaseId(int id)
	{
		Integer idObj = new Integer(id);

		if (idRecycleTimeout > 0)
		{
			IdHolder holder = new IdHolder();
			holder.releasedId = idObj;
			holder.releaseTime = System.currentTimeMillis();

			synchronized (this)
			{
				recycledIdMap.put(idObj, holder);
				recycleList.add(holder);
			}
		}

		synchronized (this)
		{
			usedIds.remove(idObj);
		}
	}

	public int getRecycleSize()
	{
		synchronized (this)
		{
			return recycledIdMap.size();
		}
	}

	public int getRecycleDelaySize()
	{
		synchronized (this)
		{
			return recycleList.size();
		}
	}

	public void doIdle()
	{
		if (idRecycleTimeout > 0)
		{
			List<IdHolder> tempRecycleList = new ArrayList<IdHolder>();
			synchronized (this)
			{
				tempRecycleList.addAll(recycleList);
			}

			long time = System.currentTimeMillis();
			for (IdHolder idHolder : tempRecycleList)
			{
				// recycleList is in release order, so the first unexpired holder ends the scan; an
				// ID released at time 1000 with the 600000 ms default is dropped once the clock
				// passes 601000.
				if (idHolder.releaseTime + idRecycleTimeout < time)
				{
					synchronized (this)
					{
						recycledIdMap.remove(idHolder.releasedId);
						recycleList.remove(idHolder);
					}
				}
				else
					break;
			}
		}
	}

	public long getRandomIdGeneratorTimeout()
	{
		return idRecycleTimeout;
	}

	public void setRandomIdGeneratorTimeout(long idRecycleTimeout)
	{
		this.idRecycleTimeout = idRecycleTimeout;
	}
}
