/*
 * Keeps the state of one Smooth Streaming HTTP session and builds the media indexes the session
 * serves. getIndex builds an index on the first request for a key and caches it in a map, and
 * shutdown closes and drops every cached index. indexTranscoderVOD builds a separate transcoder
 * VOD index from the session's VOD destinations. That index gets at most one audio entry and one
 * entry per usable video destination, each under a unique bitrate string, written into the order
 * list and map the base class supplies. The index cache is guarded by locking the map itself, and
 * the VOD work runs under the VOD session's lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
    /**
     * Cache of built indexes by index key. Every read and write locks on this map. Only getIndex
     * adds entries, and only after a build succeeds; getIndex reloads and closeIndexes remove
     * them.
     */
    private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
    private SmoothStreamingLivePlaylist livePlaylist = null;

    public HTTPStreamerSessionSmoothStreamer()
    {
        super();
        connectionHolder.setConnectionType(3);
        this.setSessionProtocol(0);
        this.setSessionTimeout(50000);
   }

    /**
     * Copies and clears the map under the lock, then closes each index outside it. Slow closes
     * therefore do not block getIndex, and a getIndex that runs meanwhile sees an empty cache and
     * builds a new index.
     */
    private final void closeIndexes()
    {
        List<IHTTPStreamerSmoothStreamerIndex> indexList = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
        synchronized (indexes)
        {
            indexList.addAll(indexes.values());
            indexes.clear();
        }
        for (IHTTPStreamerSmoothStreamerIndex index : indexList)
            index.close();
    }

    @Override
    public void shutdown()
    {
        // Cached indexes are released before the base shutdown runs. The log entry is written only
        // for validated sessions, with the logging values set just before the info call and
        // cleared right after it.
        closeIndexes();

        super.shutdown();

        if(isValidated())
        {
            updateLoggingValues();
            WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.lastIndexOf(59 * 51, ""), "", 200, getSessionId());
            clearLoggingValues();
        }	
    }

    public boolean containsIndex(String indexKey)
    {
        boolean result;
        // The answer is a snapshot: another thread can add or remove the key once the lock is
        // released.
        synchronized (indexes)
        {
            result = indexes.containsKey(indexKey);
        }
        return result;
    }

    /**
     * Returns the cached index for indexKey or builds a new one. Content type 2 selects the
     * playlist index and any other type selects the file index; init, open and indexFile then run
     * in that order, followed by indexing of the session's transcoder VOD session, if it has one.
     * The whole build holds the map lock, so a concurrent request for the same key waits and then
     * reuses the result, while requests for other keys also wait.
     */
    public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String mediaPath, String indexKey, long actualStartTime, long startTimeOffset, long duration, String version)
    {
        IHTTPStreamerSmoothStreamerIndex indexObj = null;

        IApplicationInstance appInstance = appContext.getAppInstance();
        synchronized (indexes)
        {
            indexObj = indexes.get(indexKey);
            // An origin session whose cached index asks for a media list reload loses that entry,
            // and the code below rebuilds it.
            if (indexObj != null && httpSession != null && httpSession.isHTTPOrigin() && indexObj.isReloadMediaList())
            {
                indexObj = null;
                indexes.remove(indexKey);
            }
            
            if (indexObj == null)
            {
                boolean success = false;
                try
                {
                    int mediaContentType = appInstance.getMediaReaderContentType(mediaPath);
                    if (mediaContentType == 2)
                        indexObj = new HTTPStreamerSmoothStreamerIndexPlaylist();
                    else
                        indexObj = new HTTPStreamerSmoothStreamerIndexFile();
                    indexObj.init(httpSession, appContext, mediaPath, indexKey, actualStartTime, startTimeOffset, duration, version);
                    indexObj.open();
                    indexObj.indexFile();

                    TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
                    if(transcoderVODSession != null)
                    	transcoderVODSession.index(appContext, version);
                    
                    // The index is cached only after every step succeeds, so a failed build leaves
                    // no entry and the next request tries again.
                    indexes.put(indexKey, indexObj);
                    success = true;
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.lastIndexOf(576 / 111, ""), e);
                }

                // On any failure the partly built index is closed, errors from close are
                // swallowed, and the caller receives null.
                if (!success)
                {
                    try
                    {
                        if (indexObj != null)
                            indexObj.close();
                    }
                    catch (Exception e)
                    {
                    }
                    indexObj = null;
                }
            }
        }

        return indexObj;
    }

    @Override
    public void updateLoggingValues()
    {
        super.updateLoggingValues();

        // Adds one global log value on top of the ones the base class sets.
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 855 / 221), "");
    }

    @Override
    public void clearLoggingValues()
    {
        super.clearLoggingValues();
    }
    
    public SmoothStreamingLivePlaylist getLivePlaylist()
    {
    	return livePlaylist;
    }

    public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
    {
    	this.livePlaylist = livePlaylist;
    }

    /**
     * Both fragment logging hooks do nothing in this class.
     */
    public void logVODFragment(SmoothStreamerFragmentId id, PacketFragmentList packetFragments)
    {
    }

    public void logLiveFragment(SmoothStreamerFragmentId id, PacketFragmentList packetFragments)
    {
    }

    public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession) 
    {
    	// The cast throws ClassCastException if the session passed in is not of this class.
    	appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
    }

    public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
    	appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
    }
    
	/**
	 * Builds a transcoder VOD index with at most one audio entry and one entry per enabled,
	 * non-audio-only video destination. Each entry is keyed by a bitrate string that is unique
	 * within the map. Nothing happens when the session has no transcoder VOD session.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String mediaName)
	{
		TranscoderVODSession vodSession = getTranscoderVODSession();
		if(vodSession == null)
			return;

		List<TranscoderVODDestination> destinations = vodSession.getVODDestinations();
		
		// The order list and map come from the base session. This method only appends to them; it
		// never clears them.
		List<String> vodIndexDestinationsOrder = this.getTranscoderVODIndexDestinationsOrder();
		Map<String,HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> vodIndexDestinationsMap = this.getTranscoderVODIndexDestinationsMap();

		HTTPStreamerSmoothStreamerTranscoderVODIndex vodIndex = new HTTPStreamerSmoothStreamerTranscoderVODIndex();
		
		// The source audio and video bitrates and codec info are read before taking the lock.
		// Passthrough destinations take their bitrate and size from these values.
		int audioBitrate = vodSession.getAudioBitrate();
		int videoBitrate = vodSession.getVideoBitrate();
		MediaCodecInfoAudio audioCodecInfo = vodSession.getCodecInfoAudio();
		MediaCodecInfoVideo videoCodecInfo = vodSession.getCodecInfoVideo();
		
		synchronized(vodSession.getLock())
		{
			// The new index is attached to the session under the VOD lock, before it is filled.
			this.setTranscoderVODIndex(vodIndex);
			
			TranscoderVODDestination passthroughAudioDestination = null;
			TranscoderVODDestination passthroughAudioVidoOutDestination = null;
			int passthroughAudioBitrate = 0;
			TranscoderVODDestination passthroughAudioVidoOutAudioBitrate = null;
			int passthroughAudioVideoOutVideoBitrate = 0;
			int transcodedAudioBitrate = 0;
			
			// The first pass fills three audio slots, and the first match wins each slot.
			// Passthrough audio qualifies only when the source audio bitrate is positive and codec
			// info exists, and it uses the source bitrate. Non-passthrough audio qualifies only
			// with codec 10 and a positive bitrate, and it uses that destination's bitrate. An
			// audio-only destination of either kind goes to passthroughAudioVidoOutDestination
			// first.
			for(TranscoderVODDestination destination : destinations)
			{
				TranscoderStreamDestination streamDestination = destination.getStreamDestination();
				if(streamDestination == null)
					continue;
				
				TranscoderStreamDestinationAudio audioDestination = streamDestination.getAudio();
				if(audioDestination != null && !audioDestination.isDisable())
				{
					if(audioDestination.isPassThrough())
					{
						// use audio passthrough destination
						if (audioBitrate > 0 && audioCodecInfo != null) 
						{
							if (destination.isAudioOnly() && passthroughAudioVidoOutDestination == null)
							{
								passthroughAudioVidoOutDestination = destination;
								passthroughAudioVideoOutVideoBitrate = audioBitrate;
							}
							else if(passthroughAudioDestination == null)
							{
								passthroughAudioDestination = destination;
								passthroughAudioBitrate = audioBitrate;
							}
						}
					}
					else if(audioDestination.getBitrate() > 0 && audioDestination.getCodec() == 10)
					{
						if (destination.isAudioOnly() && passthroughAudioVidoOutDestination == null)
						{
							passthroughAudioVidoOutDestination = destination;
							passthroughAudioVideoOutVideoBitrate = audioDestination.getBitrate();
						}
						else if(passthroughAudioVidoOutAudioBitrate == null)
						{
							passthroughAudioVidoOutAudioBitrate = destination;
							transcodedAudioBitrate = audioDestination.getBitrate();					
						}
					}
				}
				
			}
				
			TranscoderVODDestination selectedDestination = null;
			int selectedBitrate = 0;
			
			// Priority: the audio-only slot, then the passthrough slot, then the transcoded slot.
			// If all three are empty, a warning is logged and no audio entry is added.
			if(passthroughAudioVidoOutDestination != null)
			{
				selectedBitrate = passthroughAudioVideoOutVideoBitrate;
				selectedDestination = passthroughAudioVidoOutDestination;
			}
			else if(passthroughAudioDestination != null)
			{
				selectedBitrate = passthroughAudioBitrate;
				selectedDestination = passthroughAudioDestination;
			}
			else if(passthroughAudioVidoOutAudioBitrate != null)
			{
				selectedBitrate = transcodedAudioBitrate;
				selectedDestination = passthroughAudioVidoOutAudioBitrate;
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.regionMatches("", 27 - 4)+getStreamName()+JSON.regionMatches("", 117 - 38));
			}

			if(selectedBitrate > 0)
			{
				// Keys must be unique, so the bitrate goes up by 1 until it is free. For example,
				// if "128000" is already present, the audio entry is stored as 128001.
				while(vodIndexDestinationsMap.containsKey(""+selectedBitrate))
					selectedBitrate++;
				
				vodIndex.audioBitrate = selectedBitrate;
				
				HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destinationIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
				destinationIndex.setTranscoderVODDestination(selectedDestination);
				destinationIndex.setBitrate(selectedBitrate);
				destinationIndex.isAudio = true;
	
				vodIndexDestinationsOrder.add(""+selectedBitrate);							// maintain order independent from key order
				vodIndexDestinationsMap.put(""+selectedBitrate, destinationIndex);			// use map to look up destination by bitrate key
			}
				
			// The second pass adds video entries. Passthrough video uses the source video bitrate
			// and display size. Transcoded video needs codec 7 and a positive bitrate, and uses
			// the frame size holder's actual size. Destinations with no positive width and height
			// get no entry.
			for(TranscoderVODDestination destination : destinations)
			{
				TranscoderStreamDestination streamDestination = destination.getStreamDestination();
				if(streamDestination == null)
					continue;
				
				TranscoderStreamDestinationVideo videoDestination = streamDestination.getVideo();
				if(videoDestination != null && !videoDestination.isDisable() && !destination.isAudioOnly())
				{
					int videoWidth = 0;
					int videoHeight = 0;
					// Reset for each destination, because the same variable held the audio
					// bitrate.
					selectedBitrate = 0;
					boolean isVideoTranscode = false;

					if(videoDestination != null && !videoDestination.isDisable() && !destination.isAudioOnly())
					{
						if(videoDestination.isPassThrough())
						{
							if(videoBitrate > 0 && videoCodecInfo != null)
							{
								selectedBitrate += videoBitrate;
								
								if(videoCodecInfo.getDisplayWidth() > 0 && videoCodecInfo.getDisplayHeight() > 0)
								{
									videoWidth = videoCodecInfo.getDisplayWidth();
									videoHeight = videoCodecInfo.getDisplayHeight();
								}
							}
						}
						else if(videoDestination.getBitrate() > 0 && videoDestination.getCodec() == 7)
						{
							selectedBitrate += videoDestination.getBitrate();
							isVideoTranscode = true;
							
							TranscoderVideoFrameSizeHolder frameSizeHolder = destination.getVideoFrameSizeHolder();
							if(frameSizeHolder != null)
							{
								if(frameSizeHolder.getActualWidth() > 0 && frameSizeHolder.getActualHeight() > 0)
								{
									videoWidth = (int)frameSizeHolder.getActualWidth();
									videoHeight = (int)frameSizeHolder.getActualHeight();
								}
							}
						}
					}

					if(videoWidth > 0 && videoHeight > 0)
					{
						// Collision example: if the audio entry already holds "96000" and a video
						// destination also reports 96000, the video entry becomes "96001".
						while(vodIndexDestinationsMap.containsKey(""+selectedBitrate))
							selectedBitrate++;
						
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destinationIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
						destinationIndex.setTranscoderVODDestination(destination);
						destinationIndex.setBitrate(selectedBitrate);
						destinationIndex.isVideo = true;
						destinationIndex.isVideoTranscode = isVideoTranscode;
						destinationIndex.width = videoWidth;
						destinationIndex.height = videoHeight;
						
						if(isVideoTranscode)
						{
							// For transcoded video, the codec private data is the first SPS and
							// the first PPS from the encoder's AVCC bytes, each preceded by a
							// 4-byte 00 00 00 01 start code, then hex-encoded. Example: a 20-byte
							// SPS and a 4-byte PPS give 4+20+4+4 = 32 bytes.
							byte avccBytes[] = vodSession.getVideoTranscoderAVCCBytes(destination);
							if(avccBytes != null)
							{
								H264CodecConfigParts parts = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
								if(parts != null)
								{
									if(parts.sps != null && parts.ppss != null)
									{
										byte pps[] = parts.ppss.get(0);
										byte codecPrivateData[] = new byte[4 + parts.sps.length + 4 + pps.length];
										
										int pos = 0;
										// The new array starts zero-filled, so setting byte 3 to 1
										// completes the start code.
										codecPrivateData[pos+3] = 1;pos += 4;
										System.arraycopy(parts.sps, 0, codecPrivateData, pos, parts.sps.length); pos += parts.sps.length;
										codecPrivateData[pos+3] = 1;pos += 4;
										System.arraycopy(pps, 0, codecPrivateData, pos, pps.length); pos += pps.length;
										
										destinationIndex.codecPrivateData = BufferUtils.encodeHexString(codecPrivateData);
									}
								}
							}							
						}
	
						vodIndexDestinationsOrder.add(""+selectedBitrate);							// maintain order independent from key order
						vodIndexDestinationsMap.put(""+selectedBitrate, destinationIndex);			// use map to look up destination by bitrate key
	
						// Tracks the largest frame by pixel area. For example, 1280x720 (921600)
						// replaces 960x540 (518400); on a tie the earlier size stays.
						if(videoWidth*videoHeight > vodIndex.maxWidth*vodIndex.maxHeight)
						{
							vodIndex.maxWidth = videoWidth;
							vodIndex.maxHeight = videoHeight;
						}
					}
				}
			}
		}
	}

}
