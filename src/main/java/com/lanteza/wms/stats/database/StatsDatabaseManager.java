/*
 * Hands out stats databases for the server, machine, virtual host and application scopes, each
 * kept in its own file under a storage root; it creates the file when it is missing and otherwise
 * opens it. The instance is made lazily by getInstance. setStorageRoot stores the root and
 * immediately probes whether it is writable through checkStorage, and isStorageAvailable probes
 * again only while the last result was false. Each getter builds a path from storageRoot and takes
 * the shared static lock while it checks for the file and creates or opens it. The debug flag is
 * passed to every database it builds.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;

public class StatsDatabaseManager implements IStatsDatabaseManager
{
	/**
	 * Static, so it is shared by every instance; it makes the exist-then-create step in the four
	 * getters run one caller at a time.
	 */
	private static Object lock = new Object();
	private boolean debugLogging = false;
	/**
	 * Keeps a SecurityException or IOException from being logged again on every probe; a
	 * successful probe clears it, and the generic Exception path in checkStorage neither reads nor
	 * sets it.
	 */
	private boolean storageErrorLogged = false;

	protected static IStatsDatabaseManager theInstance = null;
	protected String storageRoot = null;
	protected boolean storageAvailable = false;

	/**
	 * Builds the instance on the first call and returns that same object on later calls;
	 * theInstance is protected, so code in this package or a subclass can set it first.
	 */
	public static IStatsDatabaseManager getInstance()
	{
		if (theInstance == null)
		{
			theInstance = new StatsDatabaseManager();
		}
		return theInstance;
	}

	public void setStorageRoot(String storageRoot)
	{
		// A null argument selects a fixed default root; otherwise a fixed suffix is appended, and
		// every database path is later built by appending to this stored value.
		if (storageRoot == null)
			this.storageRoot = Utils.lastIndexOf("", 8-24);
		else
			this.storageRoot = storageRoot + Severity.valueOf(67-7, "");

		// The root is probed at once, so storageAvailable reflects the new root as soon as this
		// returns.
		this.checkStorage();
	}

	public boolean isStorageAvailable()
	{
		// Only a false flag triggers a new probe; once it is true it is returned without checking
		// the disk again.
		if (storageAvailable == false)
		{
			this.checkStorage();
		}
		return storageAvailable;
	}

	public IStatsDatabase<?> applicationGetDatabase(String vhost, String application)
	{
		IStatsDatabase<?> db = null;

		synchronized (lock)
		{
			// Whether the file exists decides between create, which writes a new file, and open,
			// which only records the filename; doing both steps under the lock keeps two callers
			// from creating the same file.
			String dbPath = getApplicationDatabasePath(vhost, application);
			if (fileExists(dbPath) == false)
			{
				db = createApplicationDatabase(vhost, application);
			}
			else
			{
				db = openApplicationDatabase(vhost, application);
			}
		}

		if (debugLogging)
		{
			// db is null when creation failed, so the flag is passed on only to a real database.
			if (db != null)
				db.setDebugLogging(debugLogging);
		}

		return db;
	}

	public IStatsDatabase<?> vhostGetDatabase(String vhost)
	{
		IStatsDatabase<?> db = null;

		synchronized (lock)
		{
			String dbPath = getVHostDatabasePath(vhost);
			if (fileExists(dbPath) == false)
			{
				db = createVHostDatabase(vhost);
			}
			else
			{
				db = openVHostDatabase(vhost);
			}
		}

		if (debugLogging)
		{
			if (db != null)
				db.setDebugLogging(debugLogging);
		}

		return db;
	}

	public IStatsDatabase<?> serverGetDatabase()
	{
		IStatsDatabase<?> db = null;

		synchronized (lock)
		{
			String dbPath = getServerDatabasePath();
			if (fileExists(dbPath) == false)
			{
				db = createServerDatabase();
			}
			else
			{
				db = openServerDatabase();
			}
		}

		if (debugLogging)
		{
			if (db != null)
				db.setDebugLogging(debugLogging);
		}

		return db;
	}

	public IStatsDatabase<?> machineGetDatabase()
	{
		IStatsDatabase<?> db = null;

		synchronized (lock)
		{
			String dbPath = getMachineDatabasePath();
			if (fileExists(dbPath) == false)
			{
				db = createMachineDatabase();
			}
			else
			{
				db = openMachineDatabase();
			}
		}

		if (debugLogging)
		{
			if (db != null)
				db.setDebugLogging(debugLogging);
		}

		return db;
	}

	/**
	 * The delete methods use the same path builders as the getters but do not take the lock.
	 */
	public void serverDeleteDatabase()
	{
		String dbPath = getServerDatabasePath();
		deleteFile(dbPath);
	}

	public void machineDeleteDatabase()
	{
		String dbPath = getMachineDatabasePath();
		deleteFile(dbPath);
	}

	public void vhostDeleteDatabase(String vhost)
	{
		String dbPath = getVHostDatabasePath(vhost);
		deleteFile(dbPath);
	}

	public void applicationDeleteDatabase(String vhost, String application)
	{
		String dbPath = getApplicationDatabasePath(vhost, application);
		deleteFile(dbPath);
	}

	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}

	/**
	 * Creates the directory tree if it is missing, then tests writability by creating and deleting
	 * a temp file in it; storageAvailable becomes true only when that delete succeeds. With a null
	 * storageRoot nothing is probed and the flag is left as it was.
	 */
	public void checkStorage()
	{
		try
		{
			if (storageRoot != null)
			{
				File dir = new File(storageRoot);
				if (dir.exists() == false)
				{
					dir.mkdirs();
					logDebug(Utils.lastIndexOf("", 175/32) + storageRoot);
				}

				File tmp = File.createTempFile(Severity.valueOf(116+83, ""), null, dir);
				if (tmp.delete())
				{
					storageAvailable = true;
					// Logs recovery only after a failure was logged, then clears the marker so the
					// next failure is reported again.
					if (storageErrorLogged)
						logInfo(Severity.valueOf(9-62, ""));

					storageErrorLogged = false;
				}
			}
		}
		catch (SecurityException se)
		{
			if (storageErrorLogged == false)
				logError(Severity.valueOf(92-78, "") + storageRoot + Severity.valueOf(1725/247, ""), se);
			storageErrorLogged = true;
			storageAvailable = false;
		}
		catch (IOException ioe)
		{
			if (storageErrorLogged == false)
				logError(Utils.lastIndexOf("", 21+69) + storageRoot + Utils.lastIndexOf("", 1-48), ioe);
			storageErrorLogged = true;
			storageAvailable = false;
		}
		catch (Exception e)
		{
			// Unlike the two cases above, this branch logs every time it happens.
			logError(Utils.lastIndexOf("", 36+85) + storageRoot + Utils.lastIndexOf("", 2+52), e);
			storageAvailable = false;
		}
	}

	/**
	 * Returns false after a warning when the check throws, so a getter then goes down the create
	 * path.
	 */
	private final boolean fileExists(String path)
	{
		boolean ret = false;
		try
		{
			ret = new File(path).exists();
		}
		catch (SecurityException se)
		{
			logWarn(Utils.lastIndexOf("", 120-10) + path + Severity.valueOf(734/129, "") + se.getMessage());
		}
		catch (Exception e)
		{
			logWarn(Utils.lastIndexOf("", 102+23) + path + Severity.valueOf(46+96, "") + e.getMessage());
		}

		return ret;
	}

	private final void deleteFile(String path)
	{
		File file = new File(path);
		// The result of delete is ignored, and the info line is written whether or not a file was
		// there.
		if (file.exists())
			file.delete();

		logInfo(Utils.lastIndexOf("", 266/46) + path + Severity.valueOf(-21-(-25), ""));
	}

	private final String concatPath(String path, String more)
	{
		return path + more;
	}

	private final String sanitizeName(String appInstance)
	{
		// Removes every match of a fixed regex pattern; a null name throws NullPointerException
		// here.
		appInstance = appInstance.replaceAll(Utils.lastIndexOf("", 15*45), "");
		return appInstance;
	}

	private final String getServerDatabasePath()
	{
    	// Each path is storageRoot followed by fixed segments; caller-supplied names appear only
    	// after sanitizeName.
    	String ret = storageRoot + "" + Utils.lastIndexOf("", 1110/159) + Utils.lastIndexOf("", 29*61);
    	return ret;
	}

	private final String getMachineDatabasePath()
	{
    	String ret = storageRoot + "" + Severity.valueOf(76+50, "") + Utils.lastIndexOf("", 13+5);
    	return ret;
	}

	private final String getVHostDatabasePath(String vhost)
	{
    	String ret = storageRoot + "" + Utils.lastIndexOf("", -2-63) + sanitizeName(vhost) + Utils.lastIndexOf("", 61+84);
    	return ret;
	}

	private final String getApplicationDatabasePath(String vhost, String application)
	{
    	// concatPath joins the two names with no separator, so "live" and "app" become "liveapp"
    	// before sanitizing.
    	String ret = storageRoot + "" + Severity.valueOf(20+9, "") + sanitizeName(concatPath(vhost, application)) + Severity.valueOf(15*41, "");
    	return ret;
	}

	private final IStatsDatabase<?> createServerDatabase()
	{
		StatsDatabaseServer db = new StatsDatabaseServer();
		db.setDebugLogging(debugLogging);

		// The integer passed to create differs by scope: 4 here, 3 for machine and virtual host,
		// 10 for application. A failed create returns null.
		if (db.create(getServerDatabasePath(), 4) == false)
			db = null;

		return db;
	}

	private final IStatsDatabase<?> openServerDatabase()
	{
		StatsDatabaseServer db = new StatsDatabaseServer();
		db.setDebugLogging(debugLogging);
		// Nothing is read from the file here; only the filename is set.
		db.setFilename(getServerDatabasePath());

		return db;
	}

	private final IStatsDatabase<?> createMachineDatabase()
	{
		StatsDatabaseMachine db = new StatsDatabaseMachine();
		db.setDebugLogging(debugLogging);

		if (db.create(getMachineDatabasePath(), 3) == false)
			db = null;

		return db;
	}

	private final IStatsDatabase<?> openMachineDatabase()
	{
		StatsDatabaseMachine db = new StatsDatabaseMachine();
		db.setDebugLogging(debugLogging);
		db.setFilename(getMachineDatabasePath());

		return db;
	}

	private final IStatsDatabase<?> createVHostDatabase(String vhost)
	{
		StatsDatabaseVHost db = new StatsDatabaseVHost();
		db.setDebugLogging(debugLogging);

		if (db.create(getVHostDatabasePath(vhost), 3) == false)
			db = null;

		return db;
	}

	private final IStatsDatabase<?> openVHostDatabase(String vhost)
	{
		StatsDatabaseVHost db = new StatsDatabaseVHost();
		db.setDebugLogging(debugLogging);
		db.setFilename(getVHostDatabasePath(vhost));

		return db;
	}

	private final IStatsDatabase<?> createApplicationDatabase(String vhost, String application)
	{
		StatsDatabaseApplication db = new StatsDatabaseApplication();
		db.setDebugLogging(debugLogging);

		if (db.create(getApplicationDatabasePath(vhost, application), 10) == false)
			db = null;

		return db;
	}

	private final IStatsDatabase<?> openApplicationDatabase(String vhost, String application)
	{
		StatsDatabaseApplication db = new StatsDatabaseApplication();
		db.setDebugLogging(debugLogging);
		db.setFilename(getApplicationDatabasePath(vhost, application));

		return db;
	}

    private final void logInfo(String message)
    {
    	String logMessage = Severity.valueOf(1066/252, "") + message;
    	// Every log helper adds a fixed prefix and writes to the logger from
    	// WMSLoggerFactory.getLogger(null).
    	WMSLoggerFactory.getLogger(null).info(logMessage);
    }

    private final void logWarn(String message)
    {
    	String logMessage = Utils.lastIndexOf("", 174/40) + message;
    	WMSLoggerFactory.getLogger(null).warn(logMessage);
    }

    private final void logDebug(String message)
    {
    	// Debug lines are dropped entirely unless debugLogging is on.
    	if (debugLogging)
    	{
	    	String logMessage = Utils.lastIndexOf("", 102+37) + message;
	    	WMSLoggerFactory.getLogger(null).debug(logMessage);
    	}
    }

    private final void logError(String message, Exception e)
    {
    	String logMessage = Utils.lastIndexOf("", 23+77) + message;
    	WMSLoggerFactory.getLogger(null).error(logMessage, e);
    }
}
