/*
 * Store-bound hook that decides whether to store a chunk, given the last, current and next chunks
 * and their packet holders.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

public interface IDvrChunkInterceptorDelegate
{
	public void init(IDvrStreamStore store);
	public boolean shouldStoreChunk(int lastChunk, DvrPacketHolder lastPh, int curChunk, DvrPacketHolder curPh, int nextChunk, DvrPacketHolder nextPh);
}
