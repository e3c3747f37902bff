/*
 * Result of an aligned lookup: the requested store and its playlist index, the store that actually
 * serves it, that store's index, and an offset between them.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry
{
	public IDvrStreamStore store = null;
	public long playlistIndex = -1;
	public IDvrStreamStore actualStore = null;
	public long actualStoreIndex = -1;
	public long delta = 0;

	public DvrMbrAlignedEntry(IDvrStreamStore store, long playlistIndex, IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.store = store;
		this.playlistIndex = playlistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}
}
