/*
 * Holds the caster host and port config and a processor count.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

public class MediaCasterSettings
{
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();
	/**
	 * Defaults to the number of processors the JVM sees.
	 */
	private int mediaCasterProcessorCount = Runtime.getRuntime().availableProcessors();

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}

	public void setMediaCasterHostPortConfig(HostPortConfig mediaCasterHostPortConfig)
	{
		this.mediaCasterHostPortConfig = mediaCasterHostPortConfig;
	}

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}
}
