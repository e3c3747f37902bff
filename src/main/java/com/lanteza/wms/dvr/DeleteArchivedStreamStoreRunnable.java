/*
 * Deletes one archived store's file system when run and logs whether that worked. It then reports
 * the store, the file system and the result back to the stream manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Deletes an archived stream store asynchronously from a stream manager. 
 */

public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> logClass = DeleteArchivedStreamStoreRunnable.class;
	
	private IDvrStreamManager streamManager = null;
	protected IDvrFileSystem fileSystem = null;
	protected IDvrStreamStore store = null;
	
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem)
	{
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}
	
	@Override
	public void run()
	{
		boolean succeeded = false;

		try
		{
			succeeded = fileSystem.deleteFileSystem();
		}
		catch (Exception error)
		{
			// An exception leaves succeeded false, so after this error entry the warning below is
			// logged as well.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 513/86), Base64.lastIndexOf(-41 - -30, ""), streamManager.getContextStr(), fileSystem.getBasePath(), error.getMessage()), error);
		}
		
		if (succeeded)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 510/85), JSON.regionMatches("", -29 - 3), streamManager.getContextStr(), fileSystem.getBasePath()));
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 87 + 43), JSON.regionMatches("", 30 - 45), streamManager.getContextStr(), fileSystem.getBasePath()));
		}
		
		// Reached after success, failure and a caught exception alike, so the manager learns the
		// outcome for this store in each of those cases.
		this.streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, succeeded);
	}
}
