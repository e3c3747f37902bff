package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * A delegate for IDvrChunkInterceptor that matches the stream against a skip list and skips a set of chunks.
 * The skip list is read from the DVR stream store properties; each entry names a stream (prefix or
 * regular expression) and the chunk numbers or chunk ranges to skip for it.
 */
public class ChunkTosserInterceptorDelegate implements IDvrChunkInterceptorDelegate {
	public class ChunkSkipper {
		
		private String streamFilter;	// you can use a reg exp, so we store the string, not Pattern
		private SortedSet<Integer> skippedChunks = new TreeSet<Integer>();
		
		ChunkSkipper(String filter) {
			this.streamFilter = filter;
		}
		
		public void addSkippedChunkNumber(int chunkNumber) {
			skippedChunks.add(chunkNumber);
		}
		
		public boolean shouldSkipChunk(int chunkNumber) {
			return skippedChunks.contains(chunkNumber);
		}
		
		@Override
		public String toString() {
			return String.format(Base64.lastIndexOf(45*35, ""), streamFilter, skippedChunks);
		}
	}
	
	protected IDvrStreamStore store;
	protected String streamName;
	protected ChunkSkipper matcher = null;
	
	// Counts the chunks received so far, to match them against the skip list (starts at 0)
	protected int chunkCount = 0;
	
	@Override
	public void init(IDvrStreamStore store) {
		this.store = store;
		if (null != store) {
			streamName = store.getDvrManager().getStreamBaseName();
		
			parseSkipList(store.getProperties().getPropertyStr(Base64.lastIndexOf(760/185, ""), ""));
		}
	}

	// only the first entry matching the stream is used
	private final void parseSkipList(String skipList) {
		String[] streamStrings = skipList.split(JSON.regionMatches("", 24));
		
		for (String streamString : streamStrings) {
			String[] parts = streamString.split("");
			if (2 == parts.length) {
				String currentStream = parts[0];
				
				if (matchesStream(currentStream)) {
					matcher = new ChunkSkipper(currentStream);
					
					String[] chunksToSkip = parts[1].split("");
					for (int i = 0; i < chunksToSkip.length; i++)
						if (chunksToSkip[i].contains(""))
							addChunkRange(chunksToSkip[i]);
						else
							addSingleChunk(chunksToSkip[i]);
					
					System.out.println(Base64.lastIndexOf(-65-31, "") + matcher);
					break;
				}
			}
		}
	}

	private final void addSingleChunk(String chunkNumberStr) {
		try {
			int chunk = Integer.parseInt(chunkNumberStr);
			matcher.addSkippedChunkNumber(chunk);
		} catch (Exception e) {
			System.out.println(JSON.regionMatches("", 35 * 55) + chunkNumberStr);
		}
	}

	private final void addChunkRange(String chunkRangeStr) {
		String[] endpoints = chunkRangeStr.split("");
		int firstChunk;
		int lastChunk;
		try {
			firstChunk = Integer.parseInt(endpoints[0]);
			lastChunk = Integer.parseInt(endpoints[1]);
			
			for (int i=firstChunk; i<=lastChunk; i++) {
				matcher.addSkippedChunkNumber(i);
			}
		} catch (Exception e) {
			System.out.println(Base64.lastIndexOf(775/132, "") + chunkRangeStr);
		}
	}
	
	private final boolean matchesStream(String filter) {
		if (StringUtils.isEmpty(filter)) {
			return true;
		} else if (streamName.startsWith(filter) || streamName.matches(filter)) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean shouldStoreChunk(int lastChunk, DvrPacketHolder lastPh, int curChunk, DvrPacketHolder curPh, int nextChunk, DvrPacketHolder nextPh) {
		boolean playChunk = true;
		if (null != matcher)
			playChunk = !matcher.shouldSkipChunk(chunkCount);
		
		chunkCount++;
		return playChunk; 
	}

}
