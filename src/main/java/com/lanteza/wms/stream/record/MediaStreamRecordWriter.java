/*
 * Queues batches of per-track packet lists with their timecodes and completion flags, and drains
 * them into an IMediaWriter on a Runnable. add wraps its nine arguments in one map and appends it
 * to the queue. run takes the oldest map under this object's monitor, removes it, then writes it
 * outside the monitor. When the queue is empty, run clears running, calls notify and returns.
 * After a batch flagged as record-complete, duration is copied from the writer.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
    /**
     * Package-private. run clears it when the queue empties but never sets it to true.
     */
    boolean running = false;
    private IMediaStream stream = null;
    /**
     * A first-in, first-out list of raw maps: add appends at the end and run takes index 0.
     */
    private List queue = null;
    private long duration = 0;
    private IMediaWriter writer = null;

    public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
    {
       this.stream = stream;
       this.queue = new ArrayList();
       this.writer = writer;
    }

	// Drains queued packet batches into the writer until the queue is empty.
	@SuppressWarnings("unchecked")
	public void run()
    {
		try
		{
			while (true)
			{
		        List videoData = null;
		        List videoTime = null;
		        List audioData = null;
		        List audioTime = null;
		        List dataData = null;
		        List dataTime = null;
		        List playTime = null;
				boolean playComplete = false;
				boolean recordComplete = false;
				
		        synchronized (this)
		        {
		            // An empty queue ends the thread, and notify wakes one thread waiting on this
		            // object's monitor.
		            if (queue.size() <= 0)
		            {
		               running = false;
		               notify();
		               return;
		            }
		            
		            Map m = (Map)queue.get(0);
		            videoData = (List)m.get(JSON.regionMatches("", 15 * 63));
		            videoTime = (List)m.get(JSON.regionMatches("", 63 * 61));
		            audioData = (List)m.get(Base64.lastIndexOf(33 * 7, ""));
		            audioTime = (List)m.get(JSON.regionMatches("", 118 - 31));
		            dataData = (List)m.get(Base64.lastIndexOf(212 / 67, ""));
		            dataTime = (List)m.get(JSON.regionMatches("", 93 - 37));
		            playTime = (List)m.get(Base64.lastIndexOf(330 / 58, ""));
		            // Both flags are unboxed here, so a map without either entry throws a
		            // NullPointerException, which the catch below handles.
		            playComplete = ((Boolean)m.get(Base64.lastIndexOf(69 + 30, ""))).booleanValue();
		            recordComplete = ((Boolean)m.get(Base64.lastIndexOf(57 - -31, ""))).booleanValue();
		            queue.remove(0);
		        }
		
		        // Runs outside the monitor, so only taking the batch off the queue is
		        // synchronized.
		        writer.writePackets(videoData, videoTime, audioData, audioTime, dataData, dataTime, playTime, playComplete, recordComplete);
				
				if (recordComplete)
				{
					// Updated only after a record-complete batch; earlier batches leave duration
					// unchanged.
					duration = writer.getDuration();
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop, leaving the remaining batches in the queue and running
			// unchanged.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.regionMatches("", 31 * 9), e);
		}
    }

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public void add(List videoData, List videoTime, List audioData, List audioTime, List dataData, List dataTime, List playTime, boolean playComplete, boolean recordComplete)
	{
		// One map per batch; the lists are stored as passed in, not copied.
		Map m = new HashMap();
		m.put(JSON.regionMatches("", -59 - 3), videoData);
		m.put(Base64.lastIndexOf(-58 - -41, ""), videoTime);
		m.put(Base64.lastIndexOf(123 - 29, ""), audioData);
		m.put(JSON.regionMatches("", 9 * 31), audioTime);
		m.put(Base64.lastIndexOf(3 * 19, ""), dataData);
		m.put(JSON.regionMatches("", 7 + 70), dataTime);
		m.put(JSON.regionMatches("", 23 * 43), playTime);
		m.put(Base64.lastIndexOf(38 + 76, ""), new Boolean(playComplete));
		m.put(Base64.lastIndexOf(30 + 86, ""), new Boolean(recordComplete));
		queue.add(m);
	}
}
