/*
 * Adapts an MP3 reader to segmented HTTP delivery. indexFile copies the reader's duration,
 * metadata and audio codec details into an index item and splits the play range into fixed-length
 * time parts. fillChunk later fills one part's chunk with framed MP3 audio. Both methods hold the
 * inherited lock and share the reader's current sample position, so fillChunk seeks only when that
 * position is far from the requested part. Part length comes from properties that are read once,
 * on the first indexFile call.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	private int retryDelayMs = 500;
	/**
	 * Length in milliseconds of each index part; half of it is also fillChunk's tolerance for
	 * continuing to read without a seek.
	 */
	private int indexChunkMs = 10000;

	/**
	 * Cleared after the first call even when there is no application context, so the defaults then
	 * stay for the life of this reader.
	 */
	private boolean propertiesPending = true;
    
    /**
     * Each setting is read from the application properties first and then from the HTTP streamer
     * properties, so the second source wins; a missing key keeps the value already held.
     */
    private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
    {
			
    	if (propertiesPending)
		{
			IHTTPStreamerApplicationContext appCtx = indexItem.getIndex().getApplicationContext();
			if (appCtx != null)
			{
				WMSProperties props = appCtx.getProperties();
				WMSProperties httpProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				
				this.retryDelayMs = props.getPropertyInt(JSON.regionMatches("", 20 - 33), this.retryDelayMs);
				this.retryDelayMs = httpProps.getPropertyInt(JSON.regionMatches("", 3 * 35), this.retryDelayMs);
				this.indexChunkMs = props.getPropertyInt(Base64.lastIndexOf(61 * 19, ""), this.indexChunkMs);
				this.indexChunkMs = httpProps.getPropertyInt(Base64.lastIndexOf(106, ""), this.indexChunkMs);
			}
			propertiesPending = false;
		}
    }
    
	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
    {
    	loadProperties(indexItem);
    	synchronized(lock)
    	{
			try
			{
				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = Base64.lastIndexOf(79 - 3, "");
	
				if (metaDataStr != null)
					indexItem.setMetaData(metaDataStr);
					
				indexItem.setDuration(this.duration);
				indexItem.setMimeType(mimeType);
		
				MediaCodecInfoAudio codecInfoAudio = indexItem.getCodecInfoAudio();
				
				codecInfoAudio.setAudioChannels(this.channels);
				codecInfoAudio.setAudioSampleFrequency(this.frequency);
				codecInfoAudio.setAudioSamplesPerFrame(this.samplesPerFrame);
				codecInfoAudio.setCodecId(2);	
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(this.layers));

				if (this.streamSize > 0 && this.duration > 0)
				{
					// Byte count times 8 times 1000 over milliseconds gives bits per second, e.g.
					// 1,000,000 bytes over 62,500 ms gives 128,000.
					int bitRate = (int)((this.streamSize * 8 * 1000) / this.duration);
					indexItem.setAudioBitrate(bitRate);
					indexItem.setCalculatedBitrate(bitRate);
				}
				
				// generate the index items
				long offset = indexItem.getPlayStart();
				long duration = indexItem.getPlayDuration();
				indexItem.getPlaySeek();
				
				long currentTC = 0;
				// A zero or negative play start is treated as starting at timecode 0.
				if (offset > 0)
					currentTC = offset;
				
		    	long endTC = this.duration;
		    	// A positive play duration clips the end to that window, but never past the file's
		    	// own duration.
		    	if (duration > 0)
		    		endTC = Math.min(this.duration, offset+duration);

		    	int partIndex = 0;
		    	do
		    	{
		    		long indexTC = indexChunkMs;
		    		// Only the last part is shortened, e.g. a 25,000 ms range with 10,000 ms parts
		    		// gives 0–10,000, 10,000–20,000 and 20,000–25,000.
		    		if (currentTC+indexTC > endTC)
		    			indexTC = endTC - currentTC;
		    		// Needed because the do-while runs once even when the start is already at or
		    		// past the end; this keeps zero-length or negative parts out of the index.
		    		if (indexTC <= 0)
		    			break;
	    			
		    		// Audio parts reuse the H.264 part type, with video sample bounds set to -1.
		    		HTTPStreamerSanJoseIndexItemH264 h264Item = new HTTPStreamerSanJoseIndexItemH264();
		    		// Part numbers start at 1.
		    		h264Item.setIndex(++partIndex);
		    		
		    		h264Item.setStartTimecode(currentTC);
		    		h264Item.setStopTimecode(currentTC+indexTC);
		    		h264Item.setStartVideoSample(-1);
		    		h264Item.setLastVideoSample(-1);
		    		indexItem.addIndexItem(h264Item);
		    		
		    		currentTC += indexTC;
		    	}
		    	while (currentTC < endTC);
		    	
		    	IHTTPStreamerSession streamerSession = indexItem.getIndex().getHttpStreamerSession();
		    	if (streamerSession != null)
		    	{
		    		// The file duration is passed in seconds rather than milliseconds.
		    		HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), this.length, (double)this.duration/1000.0);
		    		streamerSession.putFileInfo(indexItem.getStreamName(), fileInfo);
		    	}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.lastIndexOf(907 / 225, ""), e);
			}		
    	}
	}    

	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem itemPart, LiveStreamPacketizerSanJoseChunk chunk, int partIndex)
	{
		synchronized(lock)
		{
			try
			{
				long startTC = itemPart.getStartTimecode();
				long stopTC = itemPart.getStopTimecode();
				
				chunk.setStartTimecode(startTC);
				chunk.setDuration(stopTC - startTC);
				chunk.setStreamMode(2);
				
				long audioTC = sample2TC(this.currentSample);
				
				// With a 20,000 ms start and 10,000 ms parts, a position from 20,000 to 24,999 is
				// read on directly; anything earlier or later triggers a seek.
				if (audioTC < startTC || audioTC >= (startTC+(indexChunkMs/2)))
				{
	    			PlaylistSeekResult seekResult = seek(startTC, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						audioTC = sample2TC(this.currentSample);
					}
				}
				
				// Reading stops at end of stream, at a bad frame size, or once the next frame's
				// timecode reaches the stop time, so the last frame may run past stopTC.
				do
				{
					this.h = this.bitstream.readFrame();
					if (this.h == null)
						break;
				
					int frameSize = this.bitstream.framesize;

					if (frameSize <= 0)
					{
						// The flag limits this error to one log per reader.
						if (!this.bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 51 * 27) + this.bitstream.framesize + JSON.regionMatches("", 205 / 54));
							this.bitrateErrorSent = true;
						}
						
						break;
					}
					
					int sampleDataSize = frameSize + 5;
					if (sampleDataSize > 0)
					{
						// Each frame is laid out as one packet header byte, then the sync header,
						// then the frame body.
						byte[] mp3Frame = new byte[1/*prefixSyncSize*/ + this.syncHeader.length + frameSize];
						
						int offset = 0;
						this.h.getSyncHeader(this.syncHeader);
						mp3Frame[offset++] = this.packetHeader[0];
						System.arraycopy(this.syncHeader, 0, mp3Frame, offset, this.syncHeader.length);
						offset += this.syncHeader.length;
						System.arraycopy(this.bitstream.frame_bytes, 0, mp3Frame, offset, frameSize); 
						offset += frameSize;
					
						// Each frame becomes an RTMP message of type 8, stamped with the timecode
						// of its first sample.
						chunk.addRTMPHeader(8, mp3Frame.length, audioTC); 
						chunk.addBlock(mp3Frame, 0, mp3Frame.length); 
						chunk.addRTMPFooter(mp3Frame.length);
					}
		
					this.bitstream.closeFrame();
					this.currentSample += this.samplesPerFrame;
					
					audioTC = sample2TC(this.currentSample);
				}
				while (audioTC < stopTC);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.lastIndexOf(-65 - -60, ""), e);
			}		
		}
	}
}
