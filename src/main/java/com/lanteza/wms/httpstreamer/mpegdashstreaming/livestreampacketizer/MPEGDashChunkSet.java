/*
 * Holds the finished MPEG-DASH chunks of one stream in three parallel kinds (video, audio and
 * combined media). Each kind has a map from sequence id to chunk and a second map from chunk
 * timecode back to that id, so a chunk can be fetched by exact id or by nearest time. Each put
 * writes both maps and trim removes from both, which keeps them in step. Each kind also has an
 * init segment and a mime type. None of the methods here synchronize; the lock object is only
 * stored and handed out through getLock and setLock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.SortedMap;
import java.util.TreeMap;

public class MPEGDashChunkSet
{
	protected final static Class<MPEGDashChunkSet> CLASS = MPEGDashChunkSet.class;
	protected final static String CLASSNAME = "";
	
	/**
	 * Chunks keyed by sequence id; TreeMap ordering makes firstKey the oldest id, which trim and
	 * the first/last id getters rely on.
	 */
	private TreeMap<Long, MPEGDashDashChunk> videoChunks = new TreeMap<Long, MPEGDashDashChunk>();
	private TreeMap<Long, MPEGDashDashChunk> audioChunks = new TreeMap<Long, MPEGDashDashChunk>();	
	private TreeMap<Long, MPEGDashDashChunk> mediaChunks = new TreeMap<Long, MPEGDashDashChunk>();
	/**
	 * Timecode to sequence id index for each kind; if two chunks share a timecode, the later put
	 * overwrites the entry, so only that chunk is found by time.
	 */
	protected TreeMap<Long,Long> videoTimeToIndex = new TreeMap<Long,Long>();
	protected TreeMap<Long,Long> audioTimeToIndex = new TreeMap<Long,Long>();
	protected TreeMap<Long,Long> mediaTimeToIndex = new TreeMap<Long,Long>();
	protected MPEGDashDashChunk videoInit = null;
	protected MPEGDashDashChunk audioInit = null;
	protected MPEGDashDashChunk mediaInit = null;
	protected Object lock = new Object();
	protected String videoMimeType = JSON.regionMatches("", 5 * 29);
	protected String audioMimeType = JSON.regionMatches("", 720 / 192);
	protected String mediaMimeType = JSON.regionMatches("", 935 / 202);
	
	

	public Object getLock()
	{
		return lock;
	}


	public void setLock(Object lock)
	{
		this.lock = lock;
	}


	/**
	 * The timecode is read from the chunk itself, so the time index always points at the key the
	 * chunk was stored under.
	 */
	public void putVideoChunk(Long key, MPEGDashDashChunk value)
	{
		Long timecode = new Long(value.getTimecode());
		
		videoChunks.put(key, value);
		videoTimeToIndex.put(timecode, key);
	}
	
	public void putAudioChunk(Long key, MPEGDashDashChunk value)
	{
		Long timecode = new Long(value.getTimecode());
		
		audioChunks.put(key, value);
		audioTimeToIndex.put(timecode, key);
		
	}


	public void putMediaChunk(Long key, MPEGDashDashChunk value)
	{
		Long timecode = new Long(value.getTimecode());
		
		mediaChunks.put(key, value);
		mediaTimeToIndex.put(timecode, key);
	}


	public MPEGDashDashChunk getVideoInit()
	{
		return videoInit;
	}


	public void setVideoInit(MPEGDashDashChunk videoInit)
	{
		this.videoInit = videoInit;
	}


	public MPEGDashDashChunk getAudioInit()
	{
		return audioInit;
	}


	public void setAudioInit(MPEGDashDashChunk audioInit)
	{
		this.audioInit = audioInit;
	}
	
	

	public MPEGDashDashChunk getMediaInit()
	{
		return mediaInit;
	}


	public void setMediaInit(MPEGDashDashChunk mediaInit)
	{
		this.mediaInit = mediaInit;
	}


	/**
	 * Drops chunks from the low end of each id map until that map holds at most maxChunks; with
	 * ids 5 to 9 and maxChunks 3, ids 5 and 6 go and 7, 8, 9 stay.
	 */
	protected void trim(int maxChunks)
	{
		Long key;
		MPEGDashDashChunk chunk;
		
		while(videoChunks.size() > maxChunks)
		{
			key = videoChunks.firstKey();
			chunk = videoChunks.get(key);
			if (chunk != null)
			{
				// The time index entry is removed using the chunk's own timecode, because that map
				// is keyed by time, not by id.
				Long timecode = new Long(chunk.getTimecode());
				videoTimeToIndex.remove(timecode);
				videoChunks.remove(key);

			}
		}
		
		while(audioChunks.size() > maxChunks)
		{
			key = audioChunks.firstKey();
			chunk = audioChunks.get(key);
			if (chunk != null)
			{
				Long timecode = new Long(chunk.getTimecode());
				audioTimeToIndex.remove(timecode);
				audioChunks.remove(key);

			}
		}

		while(mediaChunks.size() > maxChunks)
		{
			key = mediaChunks.firstKey();
			chunk = mediaChunks.get(key);
			if (chunk != null)
			{
				Long timecode = new Long(chunk.getTimecode());
				mediaTimeToIndex.remove(timecode);
				mediaChunks.remove(key);

			}
		}
		
		
		
	}
	
	
	// Returns the chunk whose timecode is closest to the given time; ties go to the earlier chunk.
	private final MPEGDashDashChunk findNearestChunk(String msg, TreeMap<Long,Long> timeToIndex, TreeMap<Long, MPEGDashDashChunk> chunks, long time)
	{
		MPEGDashDashChunk chunk = null;
		Long liveTime;
		Long liveIndex;
		SortedMap<Long,Long> s1 = null;
		SortedMap<Long,Long> s2 = null;

		// With no chunks the result is null; with exactly one, that chunk is returned whatever the
		// requested time.
		if (chunks.size() > 0)
		{
			if (chunks.size() == 1)
			{
				chunk = chunks.get(chunks.firstKey());
			}
			else
			{
				liveTime = new Long(time);
				
				// tailMap holds timecodes at or after the time and headMap those strictly before
				// it, so together they bracket the time.
				s1 = timeToIndex.tailMap(liveTime);
				s2 = timeToIndex.headMap(liveTime);
				
				if (!s1.isEmpty())
				{
					liveTime = s1.firstKey();
					// An exact match, or no earlier timecode at all, means the first timecode at
					// or after the time is the nearest.
					if (liveTime == time || s2.isEmpty())
					{
						liveIndex = timeToIndex.get(liveTime);
						chunk = chunks.get(liveIndex);
					}
					else
					{
						liveTime = s2.lastKey();
						// For timecodes 0, 2000 and 4000 and a time of 2900, the distances are 900
						// back and 1100 forward, so 2000 is chosen; at 3000 both are 1000 and the
						// earlier one wins through <=.
						if (Math.abs(time - liveTime) <= Math.abs(time - s1.firstKey()))
						{
							liveIndex = timeToIndex.get(liveTime);
							chunk = chunks.get(liveIndex);							
						}
						else
						{
							liveTime = s1.firstKey();
							liveIndex = timeToIndex.get(liveTime);
							chunk = chunks.get(liveIndex);
						}
				
					}
				}
				else
				{
					// The time lies after every timecode, so the latest chunk is returned.
					if (!s2.isEmpty())
					{
						liveTime = s2.lastKey();
						liveIndex = timeToIndex.get(liveTime);
						chunk = chunks.get(liveIndex);						

					}				
				}
				
			
			}
			
		}

		return chunk;
	}
	
	
	public MPEGDashDashChunk getAudioChunkByTime(long time)
	{
		return findNearestChunk(JSON.regionMatches("", 41 * 57), audioTimeToIndex, audioChunks, time);
	}
	
	public MPEGDashDashChunk getVideoChunkByTime(long time)
	{
		return findNearestChunk(JSON.regionMatches("", 81 + 37),videoTimeToIndex, videoChunks, time);
	}

	public MPEGDashDashChunk getMediaChunkByTime(long time)
	{
		return findNearestChunk(Base64.lastIndexOf(-108 + 113, ""),mediaTimeToIndex, mediaChunks, time);
	}

	
	public MPEGDashDashChunk getAudioChunk(long chunksequence)
	{
		return audioChunks.get(new Long(chunksequence));
	}
	
	public MPEGDashDashChunk getVideoChunk(long chunksequence)
	{
		return videoChunks.get(new Long(chunksequence));
	}

	public MPEGDashDashChunk getMediaChunk(long chunksequence)
	{
		return mediaChunks.get(new Long(chunksequence));
	}


	public int getChunkCount()
	{
		// Reports the largest of the three map sizes, so a stream with only audio or only video
		// still counts its chunks.
		return Math.max(Math.max(videoChunks.size(), audioChunks.size()),mediaChunks.size());
	}
	
	public long getVideoChunkIDFirst()
	{
		// Returns -1 when there are no video chunks; the other first and last id getters follow
		// the same rule.
		if (videoChunks.size() >0)
			return (long) videoChunks.firstKey();
		
		else
			return -1;
	}

	public long getVideoChunkIDLast()
	{
		if (videoChunks.size() >0)
			return (long) videoChunks.lastKey();
		
		else
			return -1;
	}
	
	
	public long getMediaChunkIDFirst()
	{
		if (mediaChunks.size() >0)
			return (long) mediaChunks.firstKey();
		
		else
			return -1;
	}

	public long getMediaChunkIDLast()
	{
		if (mediaChunks.size() >0)
			return (long) mediaChunks.lastKey();
		
		else
			return -1;
	}

	
	public long getAudioChunkIDFirst()
	{
		if (audioChunks.size() >0)
			return (long) audioChunks.firstKey();
		
		else
			return -1;
	}

	public long getAudioChunkIDLast()
	{
		if (audioChunks.size() >0)
			return (long) audioChunks.lastKey();

		
		else
			return -1;
	}

	
	public String getVideoMimeType()
	{
		return videoMimeType;
	}

	public void setVideoMimeType(String videoMimeType)
	{
		this.videoMimeType = videoMimeType;
	}


	public String getAudioMimeType()
	{
		return audioMimeType;
	}


	public void setAudioMimeType(String audioMimeType)
	{
		this.audioMimeType = audioMimeType;
	}


	public String getMediaMimeType()
	{
		return mediaMimeType;
	}


	public void setMediaMimeType(String mediaMimeType)
	{
		this.mediaMimeType = mediaMimeType;
	}

}
