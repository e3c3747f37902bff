/*
 * Checks the statistics manager in two ways: started by the server with a database manager whose
 * storage root is a temp directory, and rolling raw samples up into coarser levels. The rollup
 * test uses an in-memory database, so the roll-up arithmetic can be read back directly from
 * per-level, per-table lists instead of files.
 */
package com.lanteza.wms.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;

public class StatsManagerTest
{
	// the server database kept in memory: the file database stops at its hidden file mode
	static class MemoryServerDatabase extends StatsDatabaseServer
	{
		/**
		 * Keyed "level/table", so level 1 table 2 is "1/2".
		 */
		Map<String, List<StatsEntryServer>> tables = new HashMap<String, List<StatsEntryServer>>();

		/**
		 * Creates a missing table as an empty list, so reads and writes never see null.
		 */
		List<StatsEntryServer> table(int level, int table)
		{
			String key = level + "/" + table;
			if (!tables.containsKey(key))
				tables.put(key, new ArrayList<StatsEntryServer>());
			return tables.get(key);
		}

		@Override
		public List<StatsEntryServer> read(int level, int table, DateTime startTime, DateTime endTime)
		{
			// Only the start bound filters: entries at or after startTime are returned, in
			// insertion order.
			List<StatsEntryServer> ret = new ArrayList<StatsEntryServer>();
			for (StatsEntryServer e : table(level, table))
				if (!e.getDateTime().isBefore(startTime))
					ret.add(e);
			return ret;
		}

		@Override
		public boolean write(int level, StatsEntry[] fieldData)
		{
			// Entry i of the array goes to table i of the level, so one call with three entries
			// fills tables 0, 1 and 2.
			for (int i = 0; i < fieldData.length; i++)
			{
				// Stores a new entry with a clone of the field data, so later changes to the
				// caller's entry do not alter what was written.
				StatsEntryServer e = new StatsEntryServer(fieldData[i].getDateTime());
				e.setFieldData(fieldData[i].getFieldData().clone());
				table(level, i).add(e);
			}
			return true;
		}
	}

	// the server starts the manager with its storage root: sampling scheduled
	@Test
	public void startedWithStorageRoot() throws Exception
	{
		// A fresh directory per run, so earlier runs leave nothing behind.
		File dir = Files.createTempDirectory("stats").toFile();
		IStatsDatabaseManager statsDatabaseManager = StatsDatabaseManager.getInstance();
		statsDatabaseManager.setStorageRoot(dir.getPath());
		// the storage check stops at its hidden temp file prefix; sampling is scheduled anyway

		IStatsManager statsManager = StatsManager.getInstance();
		statsManager.setStatsDatabaseManager(statsDatabaseManager);
		statsManager.startManager(Server.getInstance());
		try
		{
			assertTrue(statsManager.isEnabled());
			assertTrue(statsManager.getStatsDatabaseManager() == statsDatabaseManager);
		}
		finally
		{
			// Stopping in finally keeps the scheduled sampling from outliving a failed assertion.
			statsManager.stopManager();
		}
		assertTrue(!statsManager.isEnabled());
	}

	// 5 second samples of the current minute rolled up into the minute level as minimum, maximum and average
	@Test
	public void samplesRolledUpToMinMaxAverage() throws Exception
	{
		// Samples fall within one minute, so all three roll into the same minute entry stamped
		// with this time.
		DateTime base = StatsUtilsDateTime.getNormalizedToMinutes();
		MemoryServerDatabase db = new MemoryServerDatabase();
		// Samples at 0, 5 and 10 s with heap 100, 101 and 102.
		int[] counts = {2, 4, 9};
		for (int i = 0; i < counts.length; i++)
		{
			StatsEntryServer entry = new StatsEntryServer(base.plusSeconds(5 * i));
			entry.setConnectionCount(counts[i]);
			entry.setHeapMemory(100 + i);
			db.write(0, new StatsEntry[]{entry});
		}

		// Reads level 0 and writes level 1 as tables 0, 1 and 2 for minimum, maximum and average,
		// then rolls level 1 into level 2.
		StatsManager.getInstance().rollup(db);

		StatsEntryServer min = db.table(1, 0).get(0);
		StatsEntryServer max = db.table(1, 1).get(0);
		StatsEntryServer avg = db.table(1, 2).get(0);
		assertEquals(2, min.getConnectionCount());
		assertEquals(9, max.getConnectionCount());
		// (2 + 4 + 9) / 3 = 5, and heap (100 + 101 + 102) / 3 = 101.
		assertEquals(5, avg.getConnectionCount());
		assertEquals(101, avg.getHeapMemory());
		assertEquals(base.getMillis(), avg.getDateTime().getMillis());
		// the hour level takes the minute level's tables in turn
		assertEquals(2, db.table(2, 0).get(0).getConnectionCount());
		assertEquals(9, db.table(2, 1).get(0).getConnectionCount());
	}
}
