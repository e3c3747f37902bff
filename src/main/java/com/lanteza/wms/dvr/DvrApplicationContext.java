package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;

/**
 *	Helper class to hold the context used to initialize an application.
 */
public class DvrApplicationContext
{
	private IApplicationInstance applicationInstance = null;
	private String storageDir = JSON.regionMatches("", 63*11);
	private String archiveStrategy = JSON.regionMatches("", 103 + 54);
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl;
	private String storeName = "";
	
	/**
	 * Constructs a new instance of the DvrApplicationContext class.
	 * 
	 * @param applicationInstance	the application instance. 
	 */
	public DvrApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}
	
	/**
	 * Returns the storage dir to use.
	 * 
	 * @return the storage dir setting to use.
	 */
	public String getStorageDir()
	{
		return storageDir;
	}
	
	/**
	 * Sets the storage dir setting to use.
	 * 
	 * @param storageDir	the storage dir. 
	 */
	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}
	
	/**
	 * Returns the store name setting to use.
	 * 
	 * @return the store name.
	 */
	public String getStoreName()
	{
		return storeName;
	}

	/**
	 * Sets the store name setting to use.
	 * 
	 * @param storeName	the store name. 
	 */
	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}
	
	/**
	 * Returns the archive strategy setting for use.
	 * 
	 * @return the archive strategy setting to use.
	 */
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}
	
	/**
	 * Sets the archive strategy setting to use.
	 * 
	 * @param archiveStrategy	the archive strategy to use. 
	 */
	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	/**
	 * Returns the window duration in seconds.
	 * 
	 * @return the window duration setting to use.
	 */
	public int getWindowDuration()
	{
		return windowDuration;
	}
	
	/**
	 * Sets the window duration in seconds.
	 * 
	 * @param windowDuration	the duration in seconds of the DVR content buffer
	 */
	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}
	
	/**
	 * Returns the Chunk Origin URL to use, used for relaying chunks.
	 * 
	 * @return a URL to the Chunk Origin server to open the chunk stream from.
	 */
	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}
	
	/**
	 * Sets the Chunk Origin URL to use, used for relaying chunks.
	 *  
	 * @param urlToOriginServer	the new URL to relay chunks from.
	 */
	public void setRepeaterChunkOriginUrl(String urlToOriginServer)
	{
		this.repeaterChunkOriginUrl = urlToOriginServer;
	}


	/**
	 * Serialize the DvrApplicationContext to a string.
	 * 
	 * @return the DvrApplicationContext as a string.
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.regionMatches("", 22-5), storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
	}
}
