/*
 * Declares the multi-bitrate playlist alignment contract: entries by stream name or bitrate,
 * mapping between store and playlist indexes, lookups by index or time that return the serving
 * store, and neighbouring bitrates. It also exposes the time scale and minimum gap size used to
 * compare streams.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
	public WMSProperties getProperties();
	public void add(DvrPlaylistAlignmentEntry entry);
	public DvrPlaylistAlignmentEntry get(String streamName);
	public int size();
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long storeIndex);
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long playlistIndex);
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time);
	public void recalculateHighwater();
	/**
	 * The manager calls this with true once, right after it creates an alignment.
	 */
	public void recalculateAlignment(boolean fullRebuild);
	public String getId();
	public int getAlignmentType();
	public Set<Long> getBitRates();
	public Set<Long> getLowerBitRates(Long bitrate);
	public Set<Long> getHigherBitRates(Long bitrate);
	public IDvrStreamStore getStore(Long bitrate);
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate);
	public IDvrConstants.DvrTimeScale getTimeScale();
	public int getMinimumGapSize();
}
