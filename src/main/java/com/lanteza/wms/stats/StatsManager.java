/*
 * Periodically samples machine, server, virtual host and application statistics and stores them,
 * with rollups into coarser time levels. A single scheduler thread runs this object every five
 * seconds, aligned to wall-clock boundaries, and builds one timestamped entry per source. Entries
 * go into a shared pending list, and a worker on the server's handler thread pool drains that
 * list. For each entry, the worker opens the matching database, writes the entry at level 0 and
 * then calls rollup. rollup recomputes min, max and average rows for the current minute, hour and
 * day.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.stats.CurrentMachineStatistics;
import com.lanteza.wms.rest.stats.MonitoringConfig;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseApplication;
import com.lanteza.wms.stats.database.StatsDatabaseMachine;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.database.StatsDatabaseVHost;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryApplication;
import com.lanteza.wms.stats.entry.StatsEntryMachine;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.entry.StatsEntryVHost;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class StatsManager implements IStatsManager, Runnable
{
	/**
	 * True only after startManager has scheduled the first run with monitoring enabled; run checks
	 * it so a pending run after stopManager does not reschedule itself.
	 */
	private boolean started = false;

	private IServer server = null;
	private IStatsDatabaseManager statsDatabaseManager = null;
	private ScheduledExecutorService scheduler = null;
	private ScheduledFuture<?> scheduledTask = null;
	/**
	 * Created lazily by getInstance on first use; later calls return the same object.
	 */
	private static IStatsManager instance = null;
	private boolean debugLogging = false;
	private ThreadPool threadPool = null;
	/**
	 * Queue shared between the collecting thread and the worker; every access is guarded by
	 * synchronizing on this list.
	 */
	private List<StatsEntry> pendingEntries = new ArrayList<StatsEntry>();
	/**
	 * Set when a worker has been handed to the thread pool and cleared when that worker finishes,
	 * so at most one worker is started per non-empty stretch of the queue.
	 */
	private boolean workerQueued = false;

	public static IStatsManager getInstance()
	{
		WMSLoggerFactory.getLogger(null).debug(Severity.valueOf(353 / 91, ""));
		if (instance == null)
		{
			instance = new StatsManager();
		}
		return instance;
	}

	@Override
	public void startManager(IServer server)
	{
		// The configuration is reloaded on every call, so the debug flags below are refreshed even
		// when the manager is already running.
		MonitoringConfig config = new MonitoringConfig();
		config.loadObject();
		
		if (!started)
		{
			this.server = server;

			// A database manager injected earlier through setStatsDatabaseManager is kept; a
			// default one is built only when none was set.
			if (statsDatabaseManager == null)
				statsDatabaseManager = new StatsDatabaseManager();

			threadPool = server.getHandlerThreadPool();
			
			// The scheduler is built once and reused across stop and start, since stopManager only
			// cancels the pending task.
			if (scheduler == null)
			{
				scheduler = Executors.newScheduledThreadPool(1,
						new ThreadFactory()
						{
							@Override
							public Thread newThread(Runnable runnable)
							{
								Thread thread = Executors.defaultThreadFactory()
										.newThread(runnable);
								// Daemon thread, so a pending statistics run does not keep the JVM
								// alive.
								thread.setDaemon(true);
								thread.setName(Utils.lastIndexOf("", 49 - 54));
								return thread;
							}
						});
			}

			// When monitoring is disabled nothing is scheduled and started stays false, so a later
			// call can still start the manager.
			if (config.isEnabled())
			{
				scheduledTask = scheduler.schedule(this, getDelayToNextInterval(),
						TimeUnit.MILLISECONDS);
				started = true;
			}
		}

		statsDatabaseManager.setDebugLogging(config.isStatsDatabaseManagerDebugEnabled());
		setDebugLogging(config.isStatsManagerDebugEnabled());

		logInfo(Severity.valueOf(417 / 137, "") + config.isEnabled());
	}

	@Override
	public void stopManager()
	{
		// Clearing started first means a run already executing returns early on its next
		// invocation instead of rescheduling.
		if (started)
		{
			started = false;

			if (scheduledTask != null)
			{
				scheduledTask.cancel(true);
				scheduledTask = null;
			}

			logInfo(Severity.valueOf(5 - 25, ""));
		}
	}

	@Override
	public void setStatsDatabaseManager(IStatsDatabaseManager statsDatabaseManager)
	{
		this.statsDatabaseManager = statsDatabaseManager;
	}

	@Override
	public IStatsDatabaseManager getStatsDatabaseManager()
	{
		return statsDatabaseManager;
	}

	/**
	 * Runs as a one-shot scheduled task that reschedules itself at the end, so each sample lands
	 * on the next five-second boundary rather than drifting with execution time.
	 */
	@Override
	public void run()
	{
		if (!started)
		{
			logError(Severity.valueOf(15 * 7, ""));
			return;
		}

		// If storage is unavailable this tick collects nothing but still reschedules, so sampling
		// resumes once storage returns.
		if (statsDatabaseManager.isStorageAvailable())
		{
			// One second-normalized timestamp is shared by every entry of this tick, so all
			// sources line up on the same time key.
			DateTime dt = StatsUtilsDateTime.getNormalizedToSeconds(StatsUtilsDateTime.getNow());

			addMachineEntry(dt);
			addServerEntry(dt);

			for (String vhostName : (List<String>)(List)VHostSingleton.getVHostNames())
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
					continue;

				addVHostEntry(dt, vhost);

				for (String applicationName : (List<String>)vhost.getApplicationFolderNames())
				{
					IApplication application = null;
					// Applications whose folder exists but are not loaded get a fresh Application
					// object, so each application folder still produces an entry for every tick.
					if (vhost.isApplicationLoaded(applicationName))
						application = vhost.getApplication(applicationName);
					else
						application = new Application(applicationName, vhost);

					if (application == null)
						continue;

					addApplicationEntry(dt, vhostName, application);
				}
			}
		}

		scheduledTask = scheduler.schedule(this, getDelayToNextInterval(),
				TimeUnit.MILLISECONDS);
	}

	private final void addMachineEntry(DateTime dt)
	{
		StatsEntryMachine statsEntry = new StatsEntryMachine();
		statsEntry.setDateTime(dt);

		CurrentMachineStatistics machineStatistics = new CurrentMachineStatistics();
		machineStatistics.loadObject();
		statsEntry.setCPUUsage(machineStatistics.getCpuUser());
		// Byte values are converted to whole megabytes with truncation, e.g. 5,000,000 bytes /
		// 1,048,576 gives 4.
		statsEntry.setDiskUsage((int)(machineStatistics.getDiskUsed() / (1024 * 1024)));
		statsEntry.setMemoryUsage((int)(machineStatistics.getMemoryUsed() / (1024 * 1024)));

		queueEntry(statsEntry);
	}

	private final void addApplicationEntry(DateTime dt, String vhostName, IApplication application)
	{
		StatsEntryApplication statsEntry = new StatsEntryApplication();
		statsEntry.setVHost(vhostName);
		statsEntry.setApplicationName(application.getName());
		statsEntry.setDateTime(dt);
		// Byte rates become whole kilobytes by truncating division, e.g. 3000.0 / 1024.0 = 2.93,
		// stored as 2.
		statsEntry.setBandwidthIn((int)(application.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		statsEntry.setBandwidthOut((int)(application.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));
		// Each protocol count reads the application's connection counter at the index passed here,
		// so the pairing of index and setter decides which protocol each column holds.
		statsEntry.setCupertinoConnectionCount((int)application.getConnectionCounter(2).getCurrent());
		statsEntry.setMPEGDashConnectionCount((int)application.getConnectionCounter(6).getCurrent());
		statsEntry.setSanJoseConnectionCount((int)application.getConnectionCounter(4).getCurrent());
		statsEntry.setSmoothConnectionCount((int)application.getConnectionCounter(3).getCurrent());
		statsEntry.setRTMPConnectionCount((int)application.getConnectionCounter(0).getCurrent());
		statsEntry.setRTSPConnectionCount((int)application.getConnectionCounter(1).getCurrent());
		statsEntry.setWebMConnectionCount((int)application.getConnectionCounter(5).getCurrent());

		queueEntry(statsEntry);
	}

	private final void addServerEntry(DateTime dt)
	{
		StatsEntryServer statsEntry = new StatsEntryServer();
		Server server = Server.getInstance();

		statsEntry.setDateTime(dt);
		statsEntry.setConnectionCount((int)server.getConnectionCounter().getCurrent());
		statsEntry.setBandwidthIn((int)(server.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		statsEntry.setBandwidthOut((int)(server.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));
		// Heap usage comes from the JVM memory bean and is stored in whole megabytes like the
		// machine figures.
		statsEntry.setHeapMemory((int)(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / (1024 * 1024)));

		queueEntry(statsEntry);
	}

	private final void addVHostEntry(DateTime dt, IVHost vhost)
	{
		StatsEntryVHost statsEntry = new StatsEntryVHost();

		statsEntry.setBandWidthIn((int)(vhost.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		statsEntry.setBandwidthOut((int)(vhost.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));

		// sum the current connections of all protocol counters
		int connectionCount = 0;
		for (int i = 0; i < 8; i++)
		{
			connectionCount += vhost.getConnectionCounter(i).getCurrent();
		}
		statsEntry.setConnectionCount(connectionCount);
		statsEntry.setVHost(vhost.getName());
		statsEntry.setDateTime(dt);

		queueEntry(statsEntry);
	}

	@Override
	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}

	/**
	 * Adds the entry under the lock and starts a worker only if none is queued; an entry added
	 * while a worker is active is picked up by that worker's drain loop.
	 */
	private final void queueEntry(StatsEntry statsEntry)
	{
		boolean createWorker = false;
		synchronized (pendingEntries)
		{
			pendingEntries.add(statsEntry);

			if (workerQueued == false)
			{
				logDebug(Severity.valueOf(48 - -13, "") + statsEntry + Utils.lastIndexOf("", 29 - 59));
				workerQueued = true;
				createWorker = true;
			}
			else
			{
				logDebug(Severity.valueOf(1 + 59, "") + statsEntry + Severity.valueOf(112 + 48, ""));
			}
		}

		// The worker is submitted outside the lock so the thread pool call does not hold up the
		// collecting thread.
		if (createWorker)
			threadPool.execute(new StatsManagerWorker());
	}

	// milliseconds until the next 5 second boundary
	private final long getDelayToNextInterval()
	{
		DateTime current = StatsUtilsDateTime.getNow();
		long delayToNextInterval = 5000L;
		// Example: at a millisecond clock of 12,345,678 the remainder is 678, giving a delay of
		// 4322; exactly on a boundary the remainder is 0 and the delay is a full 5000.
		return delayToNextInterval - (current.getMillis() % delayToNextInterval);
	}

	/**
	 * For each of levels 0 to 2, reads the current period's data and builds three entries holding
	 * the per-field minimum, maximum and average, then writes them to the next level. Level 0
	 * aggregates raw rows; levels 1 and 2 combine the three stored rows of that level as min of
	 * minimums, max of maximums and average of averages.
	 */
	@Override
	public void rollup(IStatsDatabase<?> database)
	{
		for (int level = 0; level < 3; level++)
		{
			StatsEntry[] statsEntries = new StatsEntry[3];
			int[] fieldData = null;
			int[][] stats = null;
			long[] sum = null;

			logDebug(Severity.valueOf(86 + 77, "") + StatsUtilsStrings.getLevelName(level));
			for (int idx = 0; idx < 3; idx++)
			{
				// The entry class follows the database type so that field count and setFieldData
				// match that database's layout.
				if (database instanceof StatsDatabaseServer)
					statsEntries[idx] = new StatsEntryServer();
				else if (database instanceof StatsDatabaseMachine)
					statsEntries[idx] = new StatsEntryMachine();
				else if (database instanceof StatsDatabaseVHost)
					statsEntries[idx] = new StatsEntryVHost();
				else if (database instanceof StatsDatabaseApplication)
					statsEntries[idx] = new StatsEntryApplication();
				else
					statsEntries[idx] = new StatsEntry();

				if (idx == 0)
				{
					stats = new int[3][statsEntries[0].getFieldCount()];
					sum = new long[statsEntries[0].getFieldCount()];
				}

				// row 0 holds minimums, row 1 maximums, row 2 averages
				switch (idx)
				{
					// Minimums start at Integer.MAX_VALUE so the first value read always replaces
					// them.
					case 0:
						for (int i = 0; i < stats[0].length; i++)
							stats[idx][i] = Integer.MAX_VALUE;
						break;
					case 1:
						for (int i = 0; i < stats[0].length; i++)
							stats[idx][i] = 0;
						break;
					case 2:
						for (int i = 0; i < stats[0].length; i++)
							sum[i] = 0;
						break;
				}
			}

			DateTime statsTime = null;
			// The period start is the current minute, hour or day; the day start is shifted by the
			// local UTC hour offset.
			switch (level)
			{
				case 0:
					statsTime = StatsUtilsDateTime.getNormalizedToMinutes();
					break;
				case 1:
					statsTime = StatsUtilsDateTime.getNormalizedToHours();
					break;
				case 2:
					int offset = StatsUtilsDateTime.getHoursOffsetFromUTC();
					statsTime = StatsUtilsDateTime.getNormalizedToDays().plusHours(offset);
					break;
			}

			List<StatsEntry> lsStatsEntry = null;

			logDebug(Utils.lastIndexOf("", 42 - -7) + statsTime);

			switch (level)
			{
				case 0:
				{
					// Raw level 0 rows are read from table 0 since the period start, and all three
					// statistics come from the same rows.
					lsStatsEntry = (List<StatsEntry>)database.read(level,
							0, statsTime, null);

					logDebug(Severity.valueOf(724 / 226, "") + lsStatsEntry.size()
							+ Severity.valueOf(63 - 30, ""));

					for (StatsEntry statsEntry : lsStatsEntry)
					{
						logDebug(Severity.valueOf(-34 - -23, "") + statsEntry);
						fieldData = statsEntry.getFieldData();
						for (int idx = 0; idx < statsEntry.getFieldCount(); idx++)
						{
							if (stats[0][idx] > fieldData[idx])
								stats[0][idx] = fieldData[idx];

							if (stats[1][idx] < fieldData[idx])
								stats[1][idx] = fieldData[idx];

							sum[idx] += fieldData[idx];
						}
					}

					for (int idx = 0; idx < stats[2].length; idx++)
					{
						// Integer average with truncation, e.g. a sum of 7 over 2 entries gives 3.
						stats[2][idx] = (int)(sum[idx] / lsStatsEntry.size());
					}
				}
					break;
				case 1:
				case 2:
					// Here the level holds separate min, max and average tables, and idx selects
					// both the table read and the statistic it feeds; averaging the averages
					// weighs each row equally, e.g. averages 10 and 20 give 15.
					for (int idx = 0; idx < 3; idx++)
					{
						lsStatsEntry = (List<StatsEntry>)database.read(level, idx, statsTime, null);
						logDebug(Utils.lastIndexOf("", 43 * 3) + StatsUtilsStrings.getTableAndLevelName(level, idx)
								+ Utils.lastIndexOf("", 109 + 33) + lsStatsEntry.size()
								+ Utils.lastIndexOf("", 1 + 115));

						for (StatsEntry statsEntry : lsStatsEntry)
						{
							if (idx == 0)
								logDebug(Severity.valueOf(741 / 186, "") + statsEntry);

							fieldData = statsEntry.getFieldData();
							for (int i = 0; i < statsEntry.getFieldCount(); i++)
							{
								switch (idx)
								{
									case 0:
										if (stats[0][i] > fieldData[i])
											stats[0][i] = fieldData[i];
										break;
									case 1:
										if (stats[1][i] < fieldData[i])
											stats[1][i] = fieldData[i];
										break;
									case 2:
										sum[i] += fieldData[i];
										break;
								}
							}
						}

						if (idx == 2)
						{
							for (int i = 0; i < stats[2].length; i++)
							{
								stats[2][i] = (int)(sum[i] / lsStatsEntry.size());
							}
						}
					}
					break;
			}

			// Results for level N are written to level N + 1 with the period start time, so level
			// 2 feeds level 3.
			int nextLvl = level + 1;

			logDebug(Utils.lastIndexOf("", 61 + 107) + StatsUtilsStrings.getLevelName(nextLvl));
			for (int idx = 0; idx < 3; idx++)
			{
				statsEntries[idx].setFieldData(stats[idx]);
				statsEntries[idx].setDateTime(statsTime);
				logDebug(Severity.valueOf(64 + 32, "") + StatsUtilsStrings.getTableName(idx)
						+ Utils.lastIndexOf("", 7 * 5) + statsEntries[idx]);
			}

			database.write(nextLvl, statsEntries);
		}

	}

	/**
	 * Debug output is written at info level, but only while debugLogging is set.
	 */
	public void logDebug(String message)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Severity.valueOf(-66 - -38, "") + message);
	}

	public void logInfo(String message)
	{
		WMSLoggerFactory.getLogger(null).info(Severity.valueOf(-34 + 53, "") + message);
	}

	public void logWarn(String message)
	{
		WMSLoggerFactory.getLogger(null).warn(Severity.valueOf(512 / 103, "") + message);
	}

	public void logError(String message)
	{
		WMSLoggerFactory.getLogger(null).error(Severity.valueOf(-51 - 25, "") + message);
	}

	@Override
	public boolean isEnabled()
	{
		return started;
	}

	/**
	 * Drains the pending queue one entry at a time until it is empty, routing each entry to its
	 * database and rolling that database up after a successful write.
	 */
	private class StatsManagerWorker implements Runnable
	{
		@Override
		public void run()
		{
			// The thread is renamed while working and restored at the end because it belongs to
			// the server's handler pool.
			String curName = Thread.currentThread().getName();
			Thread.currentThread().setName(Severity.valueOf(89 + 6, ""));
			logDebug(Utils.lastIndexOf("", 614 / 105));

			try
			{
				// If storage is unavailable the queue is not drained; its entries stay pending
				// until a later queueEntry starts another worker.
				if (statsDatabaseManager.isStorageAvailable() == true)
				{
					StatsEntry statsEntry = null;

					do
					{
						synchronized (pendingEntries)
						{
							// Only the removal happens under the lock; the slow database work runs
							// outside it so collection is not blocked.
							if (pendingEntries.size() > 0)
							{
								statsEntry = pendingEntries.remove(0);
								logDebug(Utils.lastIndexOf("", -46 - 41) + statsEntry);
							}
							else
								statsEntry = null;
						}

						if (statsEntry != null)
						{
							IStatsDatabase<?> statsDB = null;

							// Any entry that is not a server, machine or virtual host entry is
							// treated as an application entry.
							if (statsEntry instanceof StatsEntryServer)
								statsDB = statsDatabaseManager.serverGetDatabase();
							else if (statsEntry instanceof StatsEntryMachine)
								statsDB = statsDatabaseManager.machineGetDatabase();
							else if (statsEntry instanceof StatsEntryVHost)
							{
								statsDB = statsDatabaseManager.vhostGetDatabase(((StatsEntryVHost)statsEntry)
												.getVHost());
							}
							else
							{
								statsDB = statsDatabaseManager.applicationGetDatabase(((StatsEntryApplication)statsEntry)
										.getVHost(), ((StatsEntryApplication)statsEntry).getApplicationName());
							}

							if (statsDB != null)
							{
								try
								{
									if (statsDB.open() == true)
									{
										StatsEntry statsEntryWrite[] = new StatsEntry[1];
										statsEntryWrite[0] = statsEntry;
										// The entry is written at level 0, and rollup runs only
										// when that write succeeds.
										if (statsDB.write(0, statsEntryWrite))
											rollup(statsDB);
										else
										{
											logError(Utils.lastIndexOf("", 34 - 21) + statsEntryWrite[0]);
										}
									}
									else
										logError(Utils.lastIndexOf("", 39 - 7) + statsDB.getFilename());
								}
								catch (Exception e)
								{
									logError(Utils.lastIndexOf("", 231 / 52), e);
								}
								finally
								{
									// Close happens for every opened or failed database; close
									// failures are swallowed so the drain loop continues.
									if (statsDB != null)
									{
										try
										{
											statsDB.close();
										}
										catch (Exception e)
										{
										}
									}
								}
							}
							else
								logError(Severity.valueOf(30 - -29, "") + statsEntry);
						}
					} while (statsEntry != null);
				}
			}
			catch (Exception e)
			{
				logError(Utils.lastIndexOf("", -1 - 7), e);
			}

			// Cleared after the loop so the next queueEntry call submits a new worker.
			workerQueued = false;
			logDebug(Utils.lastIndexOf("", -29 - 20));
			Thread.currentThread().setName(curName);
		}

		/**
		 * Uses the enclosing manager's debugLogging flag, so setDebugLogging also controls worker
		 * output.
		 */
		public void logDebug(String message)
		{
			if (debugLogging)
				WMSLoggerFactory.getLogger(null).debug(Utils.lastIndexOf("", 51 * 5) + message);
		}

		public void logError(String message)
		{
			WMSLoggerFactory.getLogger(null).error(Utils.lastIndexOf("", 47 * 5) + message);
		}

		public void logError(String message, Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Severity.valueOf(-59 - 6, "") + message, e);
		}
	}

}
