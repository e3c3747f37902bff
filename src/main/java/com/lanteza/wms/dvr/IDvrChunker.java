/*
 * Turns timestamps into chunk group identifiers and group times, with a settable group duration.
 */
package com.lanteza.wms.dvr;


public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long timestamp);
	public long calculateChunkGroupTime(long timestamp);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int duration);
}
