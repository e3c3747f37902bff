/*
 * A media stream that hands each incoming audio, video and data packet to a RecordReceiver instead
 * of keeping it itself. Each add method reads the current timecode and size for its track under
 * the shared lock, then calls the receiver outside that lock. init configures the receiver and
 * then calls its init, so it has to run before packets arrive. Length and size come from the
 * superclass while playing and from the receiver otherwise. reset, resetNoLookup and trim do
 * nothing, and play always returns false.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	/**
	 * Built in the constructor and bound to this stream, so it exists before init configures it.
	 */
	private RecordReceiver recordReceiver = null;
	
	public MediaStreamRecord()
	{
		recordReceiver = new RecordReceiver(this);
	}
	
	public void init(MediaStreamMap mediaStreamMap, int streamId, WMSProperties props)
	{
        super.init(mediaStreamMap, streamId, props);
        
        // Both flags default to false when the property is absent, and both are set on the
        // receiver before its init is called.
        boolean versionFile = getProperties().getPropertyBoolean(JSON.regionMatches("", 11 - -9), false);
        boolean waitForKeyFrame = getProperties().getPropertyBoolean(Base64.lastIndexOf(1190 / 248, ""), false);
        
        recordReceiver.setVersionFile(versionFile);
        recordReceiver.setWaitForVideoKeyFrame(waitForKeyFrame);
       
        recordReceiver.init();
	}

	public void resetRecord()
	{
		recordReceiver.resetRecord();
	}
	
    public void addVideoData(byte[] vh, int vc, int l)
    {
    	long time;
    	int size;
    	
		// The timecode and size are read together under the lock so they form one consistent pair;
		// the receiver call runs after the lock is released.
		synchronized (lock)
		{
	    	time = videoTC;
	    	size = videoSize;
		}
		
    	recordReceiver.addVideoData(vh, vc, l, size, time);
    }
   
    public void addDataData(byte[] dh, int dc, int l)
    {
    	long time;
    	int size;
    	
		synchronized (lock)
		{
	    	time = dataTC;
	    	size = dataSize;
		}
		
    	recordReceiver.addDataData(dh, dc, l, size, time);
    }

    public void addAudioData(byte[] ah, int ac, int l)
    {
    	long time;
    	int size;
    	
		synchronized (lock)
		{
	    	time = audioTC;
	    	size = audioSize;
		}
		
    	recordReceiver.addAudioData(ah, ac, l, size, time);
    }

    public int getAudioMissing()
    {
    	int size;
    	
    	synchronized (lock)
    	{
			size = audioSize;
    	}
    	// Only the size is read under the lock; the receiver works out the missing count from it.
    	return recordReceiver.getAudioMissing(size);
    }
    
    public int getVideoMissing()
    {
    	int size;

    	synchronized (lock)
    	{
    		size = videoSize;
    	}

    	return recordReceiver.getVideoMissing(size);
    }
    
    public int getDataMissing()
    {
    	int size;

    	synchronized (lock)
    	{
    		size = dataSize;
    	}

    	return recordReceiver.getDataMissing(size);
    }

    public void publish()
    {
    	recordReceiver.publish();
		// Calls the superclass reset directly, because this class's own reset does nothing.
		super.reset();
    }
    
    public boolean play()
    {
    	// Playback is not supported on this stream.
    	return false;
    }
 
	public void reset()
	{		
	}

	public void resetNoLookup()
	{
		
	}
	
    public void trim()
    {
    }
    
    public void updateLoggingValues()
    {
    	super.updateLoggingValues();
    	
    	if (!isPlay())
    		recordReceiver.updateLoggingValues();
    }

	public double length()
	{
		double length = 0;
		
		// isPlay decides the source: the superclass while playing, the receiver while recording.
		if (isPlay())
			length = super.length();
		else
			length = recordReceiver.length();
		
		return length;
	}

	public long size()
	{
		long size = 0;
		// Same choice as in length: the superclass while playing, otherwise the receiver.
		if (isPlay())
			size = super.size();
		else
			size = recordReceiver.size();
		
		return size;
	}

	public void startPublishing()
	{
		recordReceiver.startPublishing();
	}

	public void stopPublishing()
	{
		recordReceiver.stopPublishing();
	}

	public void setVersionFile(boolean versionFile)
	{
		recordReceiver.setVersionFile(versionFile);
	}

	public void startAudioPacket()
	{
		recordReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		recordReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		recordReceiver.startDataPacket();
	}

	public int getPublishVideoCodecId()
	{
		return recordReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return recordReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int codecId)
	{
		recordReceiver.setVideoCodecId(codecId);
	}

	public void setPublishAudioCodecId(int codecId)
	{
		recordReceiver.setAudioCodecId(codecId);
	}
}
