package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 *	Implements the IDvrChunker interface for chunks named by their artifact type. 
 */
public class DvrArtifactChunker implements IDvrChunker
{
	protected DvrStreamStoreBase streamStore = null;
	private int chunkGroupDuration = 600;       // the duration of the artifact grouping in seconds.
	

	/**
	 * Constructs a new instance of DvrArtifactChunker.
	 * 
	 * @param streamStore the stream store the chunker is used for.
	 * @param chunkGroupDuration the duration of the artifact grouping in seconds.
	 */
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		
		int defaultChunkDuration = 600;
		if (chunkGroupDuration <= defaultChunkDuration/120)
		{
			String message = String.format(Base64.lastIndexOf(12 + 75, ""), chunkGroupDuration, defaultChunkDuration);
			
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(message);
			this.chunkGroupDuration = defaultChunkDuration;
		}
	}
	
	
	/**
	 * Returns a string identifier for the specified timestamp, built from the hours, minutes and seconds 
	 * of its chunk grouping time.
	 * 
	 * @param timestamp for the time to calculate the timecode grouping for.
	 * 
	 * @return the string identifier for the timecode grouping.
	 */
	@Override
	public String determineChunkGroupIdentifier(long timestamp)
	{
		long folderTimecode = calculateChunkGroupTime(timestamp);
		long hours = (folderTimecode / 3600L);
		long remainder = folderTimecode % 3600L;
		long minutes = (remainder / 60L);
		long seconds = (remainder % 60L);
		
		return String.format(Base64.lastIndexOf(17 - -54, ""), hours, minutes, seconds);
	}

	
	/**
	 * Calculates the time of the chunk grouping folder for the specified timestamp.
	 * 
	 * @param timestamp for the time to calculate the grouping for.
	 * 
	 * @return the chunk grouping time in seconds.
	 */
	@Override
	public long calculateChunkGroupTime(long timestamp)
	{
		return ((timestamp/1000) / chunkGroupDuration) * chunkGroupDuration;
	}

	
	/**
	 * Returns the duration of the artifact grouping in seconds.
	 * 
	 * @return the duration of the artifact grouping in seconds.
	 */
	@Override
	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	
	/**
	 * Sets the duration of the artifact grouping in seconds.
	 * 
	 * @param duration the duration of the artifact grouping in seconds.
	 */
	@Override
	public void setChunkGroupDuration(int duration)
	{
		chunkGroupDuration = duration;
	}
}
