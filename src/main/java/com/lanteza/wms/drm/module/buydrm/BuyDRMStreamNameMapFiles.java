/*
 * Process-wide registry of map files: getInstance creates the single instance lazily under a lock,
 * and getMapFile returns the map file object for a path, building and caching it on first request.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// Holds one loaded stream name map per map file, shared by all application instances.
public class BuyDRMStreamNameMapFiles
{
	private static BuyDRMStreamNameMapFiles instance = null;
	private static final Object instanceLock = new Object();
	/**
	 * The delimiter is static, so setting it changes the value seen by every caller.
	 */
	private static String nameDelimeter = "";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		synchronized (instanceLock)
		{
			if (instance == null)
				instance = new BuyDRMStreamNameMapFiles();
			return instance;
		}
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static void setNameDelimeter(String nameDelimeter)
	{
		BuyDRMStreamNameMapFiles.nameDelimeter = nameDelimeter;
	}

	public synchronized BuyDRMStreamNameMapFile getMapFile(File file)
	{
		// A null file returns null, and nothing is cached for it.
		if (file == null)
			return null;
		// Entries are keyed by absolute path, so a relative name and an absolute name of the same
		// file share one entry.
		String key = file.getAbsolutePath();
		BuyDRMStreamNameMapFile mapFile = mapFiles.get(key);
		if (mapFile == null)
		{
			mapFile = new BuyDRMStreamNameMapFile(file);
			mapFiles.put(key, mapFile);
		}
		return mapFile;
	}
}
