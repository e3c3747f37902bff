/*
 * Spreads idle clients over a group of IdleWorkerUtil workers. The settings are read only by
 * start, which builds workerCount workers, tells each listener about each worker and then starts
 * it, so changes made after start apply only at the next start after halt. registerIdleClient
 * hands clients out round robin and records each client's worker so that unregisterIdleClient
 * reaches the right one. halt stops every worker and forgets all clients, so clients must register
 * again after a restart.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Group of idle worker threads; idle clients are spread over the workers.
 */
public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> clientWorkers = new IdentityHashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();
	private int nextWorker = 0;
	private boolean started = false;

	public IdleWorkersUtil()
	{
	}

	public synchronized int getWorkerCount()
	{
		return workerCount;
	}

	public synchronized void setWorkerCount(int workerCount)
	{
		// Never below 1: a count of 0 or a negative count stores 1.
		this.workerCount = Math.max(workerCount, 1);
	}

	public synchronized int getPollFreq()
	{
		return pollFreq;
	}

	public synchronized void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public synchronized int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public synchronized void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public synchronized List<IdleWorkerUtil> getWorkers()
	{
		return new ArrayList<IdleWorkerUtil>(workers);
	}

	public void start()
	{
		List<IdleWorkerUtil> created = new ArrayList<IdleWorkerUtil>();
		List<IIdleWorkerNotify> notify = null;
		synchronized (this)
		{
			if (started)
				return;
			started = true;
			for (int i = 0; i < workerCount; i++)
			{
				IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, 0);
				worker.setMinimumWaitTime(minimumWaitTime);
				worker.setDaemon(true);
				workers.add(worker);
				created.add(worker);
			}
			notify = new ArrayList<IIdleWorkerNotify>(listeners);
		}
		// Listeners are called and threads started outside the lock, from a copy of the listener
		// list, so a listener may call this object's synchronized methods.
		for (IdleWorkerUtil worker : created)
		{
			for (IIdleWorkerNotify listener : notify)
				listener.onIdleWorkerCreate(worker);
			worker.start();
		}
	}

	public void halt()
	{
		List<IdleWorkerUtil> stopped = null;
		List<IIdleWorkerNotify> notify = null;
		synchronized (this)
		{
			stopped = new ArrayList<IdleWorkerUtil>(workers);
			workers.clear();
			clientWorkers.clear();
			started = false;
			notify = new ArrayList<IIdleWorkerNotify>(listeners);
		}
		// Each worker is halted before the listeners hear of its destruction.
		for (IdleWorkerUtil worker : stopped)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : notify)
				listener.onIdleWorkerDestroy(worker);
		}
	}

	/**
	 * Give the client to the next worker (round robin).
	 */
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		// A client given before start or after halt is ignored. A client already placed keeps its
		// worker; this is judged by the same object, not an equal object, because the map is
		// identity based.
		if (client == null || workers.isEmpty() || clientWorkers.containsKey(client))
			return;
		// With three workers, successive clients go to workers 0, 1, 2, 0. The modulo also keeps
		// the index in range after a restart with fewer workers.
		IdleWorkerUtil worker = workers.get(nextWorker % workers.size());
		nextWorker = (nextWorker + 1) % workers.size();
		worker.registerIdleClient(client);
		clientWorkers.put(client, worker);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		IdleWorkerUtil worker = clientWorkers.remove(client);
		if (worker != null)
			worker.unregisterIdleClient(client);
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}
}
