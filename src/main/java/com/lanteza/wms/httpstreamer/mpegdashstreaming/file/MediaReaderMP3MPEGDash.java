/*
 * Indexes an MP3 file for MPEG-DASH by splitting its play range into fixed-length time chunks. On
 * the first call, chunk lengths are read from properties, first the application's and then the
 * application instance's HTTP streamer properties, so the latter win. Under the reader lock,
 * indexFile then copies duration, MIME type and a derived bitrate onto the index item. It appends
 * one chunk entry per interval and records the file's length and duration in the session.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;

public class MediaReaderMP3MPEGDash extends MediaReaderMP3 implements IMediaReaderMPEGDash
{
    /**
     * Defaults, used when neither property set overrides them.
     */
    private int minChunkDuration = 500;
    private int chunkDuration = 10000;
    // true until the properties have been read once
    private boolean propertiesLoaded = true;
        
    private final void loadProperties(HTTPStreamerMPEGDashIndexItem indexItem)
    {
    	if (propertiesLoaded)
    	{
	    	// A null application context leaves the defaults in place. The flag below is still
	    	// cleared, so the properties are not tried again later.
	    	IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
	    	if (appContext != null)
	    	{
	    		WMSProperties appProps = appContext.getProperties();
	    		WMSProperties appInstProps = appContext.getAppInstance().getHTTPStreamerProperties();
	    		// Each value is read twice with the previous result as fallback. The instance
	    		// property wins when present, otherwise the application property, otherwise the
	    		// field default.
	    		minChunkDuration = appProps.getPropertyInt(JSON.regionMatches("",38 - -61), minChunkDuration);
	    		minChunkDuration = appInstProps.getPropertyInt(JSON.regionMatches("",-57 - -15), minChunkDuration);
	    		chunkDuration = appProps.getPropertyInt(JSON.regionMatches("",66 + 71), chunkDuration);
	    		chunkDuration = appInstProps.getPropertyInt(JSON.regionMatches("",31 * 7), chunkDuration);
	    	}
    		
	    	// Clearing the flag makes every later call skip the property reads.
	    	propertiesLoaded = false;
    	}
    }
    
	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		loadProperties(indexItem);
		
		// Holds the reader's inherited lock while its duration, size and length fields are read.
		synchronized (lock)
		{
			try
			{
				String mimeType = Base64.lastIndexOf(19 * 9,"");

				indexItem.setDuration(this.duration);
				indexItem.setMimeType(mimeType);
				// Derives bits per second from the byte size and duration, for example 500000
				// bytes over 25000 gives 500000*8*1000/25000 = 160000. The check skips the
				// division when the size or duration is 0.
				if (this.streamSize > 0 && this.duration > 0)
				{
					indexItem.setCalculatedBitrate((int) (this.streamSize * 8 * 1000 / this.duration));
				}
                long playStart = indexItem.getPlayStart();
                long playDuration = indexItem.getPlayDuration();
                indexItem.getPlaySeek();
                
                long startTimecode = 0;
                // A start of 0 or less begins at the file start.
                if (playStart > 0)
                	startTimecode = playStart;
                
                int itemIndex = 0;
                long stopTimecode = this.duration;
                // A positive play duration caps the end. With duration 25000, playStart 5000 and
                // playDuration 12000, the stop is min(25000, 17000) = 17000.
                if (playDuration > 0)
                {
                	stopTimecode = Math.min(this.duration,playStart+playDuration);
                }

                HTTPStreamerMPEGDashIndexItemH264 chunkItem = null;
                do
                {
                	long chunkDuration = this.chunkDuration;
                   
                	// The last chunk is shortened to end exactly at the stop. With chunkDuration
                	// 10000 over 0 to 25000, the chunks are 0-10000, 10000-20000 and 20000-25000.
                	if (startTimecode + chunkDuration > stopTimecode)
                	{
                		chunkDuration = stopTimecode - startTimecode;
                	}
                	// Stops without adding an item when nothing remains. If the start is already
                	// at or past the stop, no chunk is added at all.
                	if (chunkDuration <= 0)
                		break;
                	
                	chunkItem = new HTTPStreamerMPEGDashIndexItemH264();
                	// Chunk numbers start at 1 and increase by one per chunk.
                	chunkItem.setIndex(++itemIndex);
                    chunkItem.setStartTimecode(startTimecode);
                    chunkItem.setStopTimecode(startTimecode+chunkDuration);
                    
					// These chunks carry no sample range, so both sample fields hold -1.
					chunkItem.setStartVideoSample(-1);
					chunkItem.setLastVideoSample(-1);

                	indexItem.addIndexItem(chunkItem);
                	
                	startTimecode += chunkDuration;
                }
                while(startTimecode < stopTimecode);
                
                // Registers the file under its stream name, with the reader's length and the
                // duration divided by 1000.0.
                IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
                if (httpSession != null)
                    httpSession.putFileInfo(indexItem.getStreamName(), new HTTPStreamerFileInfo(indexItem.getStreamName(), this.length, (this.duration / 1000.0)));

			}
			catch(Exception e)
			{
				// Failures are logged only. Items already added stay on the index item.
				WMSLoggerFactory.getLogger(MediaReaderMP3MPEGDash.class).error(Base64.lastIndexOf(615 / 111,""), e);
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem chunkItem, MPEGDashDashChunk dashChunk)
	{		
		
	}
}
