/*
 * Produces Cupertino (M3U8) playlists and transport-stream chunks from DVR recordings. Playlist
 * requests go through the two request-based getAbsolutePlaylist variants, which fetch manifest
 * entries and hand them to the list-based getAbsolutePlaylist. That variant shifts the entries for
 * multi-bitrate alignment, writes the header lines, and leaves segment lines to buildSegmentList
 * and key lines to buildKeyTag. Segment data takes a separate path: convertDvrChunks parses stored
 * chunks into AMF packets, corrects audio timecodes on a 90 kHz clock, groups the packets into
 * holders and feeds a DvrCupertinoTSPacketizer that fills a LiveStreamPacketizerCupertinoChunk.
 * Both paths build a fresh DvrPlayerAdapterContextCupertino per call and consult the store's
 * optional encryption delegate.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino  extends DvrPlayerAdapterBase  
{
	private static final Class<DvrPlayerAdapterCupertino> logClass			= DvrPlayerAdapterCupertino.class;
	/**
	 * Passed as the first format argument of every log message in this class.
	 */
	private	static final Object	logPrefix 					= JSON.regionMatches("", 10 - 22);

	/**
	 * Per-instance monitor that serializes setting the encryption method on the shared encryption
	 * info and creating the encryptor in convertDvrChunks.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Static, so the cap of eight logged encryptor failures is shared by all adapter instances and
	 * never resets.
	 */
	private static int encryptorErrorCount = 0;
    
    @Override
    protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
    {
    	// Each later lookup uses the value found so far as its default: first the base setting,
    	// then the application properties, then the application instance's DVR properties, which
    	// therefore have the final say when present.
    	boolean isDebug = super.isDebug(appContext);
    	if (appContext != null)
    	{
    		isDebug = appContext.getProperties().getPropertyBoolean(JSON.regionMatches("", 643 / 156), isDebug);
        	if (appContext.getAppInstance() != null)
        		isDebug = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.lastIndexOf(33 + 65, ""), isDebug);
    	}
    	return isDebug;
    }
    
    
	/**
	 * Entry point for a single-bitrate playlist. It returns null on a missing store, a missing
	 * request, no matching entries or any exception, and never throws.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, boolean useAudio, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlayList) 
    {
    	if (dvrStreamStore == null)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(871 / 176, ""), logPrefix, dvrStreamStore));
    		return null;
    	}
    	
    	if (isDebug(appContext))
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(51 - 14, ""), logPrefix, dvrStreamStore.getContextStr(), playlistRequest));
    	
		if (playlistRequest == null)
			return null;

		// Entries are looked up with the request converted to the DVR time scale through the
		// manifest's time map. The original request is still passed on, because the list variant
		// reads its live flag and playlist start itself.
		DvrPlaylistRequest timeScaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);

		List<DvrManifestEntry> dvrEntries = null;
		try
		{
			dvrEntries = getEntries(dvrStreamStore, timeScaledRequest, true);
			
			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;
			
			return getAbsolutePlaylist(appContext, dvrStreamStore, useAudio, dvrEntries, playlistRequest, mbrPlayList);
		}		
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(42 - -2, ""), logPrefix, dvrStreamStore.getContextStr()), e);
		}
		
		return null;
    }

	/**
	 * Multi-bitrate counterpart of getAbsolutePlaylist. It differs in the final false argument to
	 * getEntries and in selecting audio-only entries when useAudio is set.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, boolean useAudio, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlayList)
    {
    	if (isDebug(appContext))
    		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 28 - 4), logPrefix, dvrStreamStore.getContextStr(), playlistRequest));
    	
    	if (dvrStreamStore == null)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(759 / 165, ""), logPrefix, dvrStreamStore));
    		return null;
    	}

    	DvrPlaylistRequest timeScaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);

		List<DvrManifestEntry> dvrEntries = null;
		try
		{
	    	if (useAudio)
	    	{
				// Type 8 is the FLV audio tag type, so audio-only renditions list only entries of
				// that type.
				dvrEntries = getEntries(8, dvrStreamStore, timeScaledRequest, false);
				if (dvrEntries == null || dvrEntries.isEmpty())
					return null;

	    		return getAbsolutePlaylist(appContext, dvrStreamStore, useAudio, dvrEntries, playlistRequest, mbrPlayList);
	    	}
	    	else
	    	{
	    		dvrEntries = getEntries(dvrStreamStore, timeScaledRequest, false);
				if (dvrEntries == null || dvrEntries.isEmpty())
					return null;

	    		return getAbsolutePlaylist(appContext, dvrStreamStore, useAudio, dvrEntries, playlistRequest, mbrPlayList);
	    	}		
		}		
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 1183 / 195), logPrefix, dvrStreamStore.getContextStr()), e);
		}
	
		return null;
    }
    
    
	/**
	 * Builds the playlist text from resolved manifest entries. Null or empty entries, a null
	 * request and an empty shift result all yield null, and any exception is logged and also
	 * yields null.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, boolean useAudio, List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		try
		{
			if (dvrEntries == null || dvrEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(-41 - 44, ""), logPrefix));
				return null;
			}

			if (playlistRequest == null)
				return null;

			boolean liveRequest = playlistRequest.isLiveRequest();
			DvrPlaylistAlignmentEntry mbrAlignment = null;
			
			if (dvrStreamStore != null)
			{
				// A request is treated as live only if both the request and the store are live.
				// With no store, the request's own flag stands.
				liveRequest = liveRequest && dvrStreamStore.isLive();
				
				if (mbrPlaylistAlignment != null)
					mbrAlignment = mbrPlaylistAlignment.get(dvrStreamStore.getStreamName());
			}

			DvrPlayerAdapterContextCupertino adapterContext = getDvrAdapterContext(appContext);
			
			// Adapter-context overrides beat the computed live flag, and forcing live takes
			// precedence when both overrides are set.
			if (adapterContext.forceLivePlaylist)
				liveRequest = true;
			else if (adapterContext.forceNonLivePlaylist)
				liveRequest = false;
			
			// Entries are shifted using the whole multi-bitrate alignment, while mbrAlignment, the
			// alignment entry for this stream name, is passed only to buildSegmentList.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appContext, dvrStreamStore, dvrEntries, playlistRequest, mbrPlaylistAlignment);
			
			if (CollectionUtils.isEmpty(shiftedEntries))
			{
				if (this.isMbrDebugOnEmptyShiftedEntries(appContext))
					logDetailsWhenShiftingFails(dvrStreamStore, dvrEntries, playlistRequest, mbrPlaylistAlignment);
				
				return null;
			}							
			
			// The first shifted entry's index is written into the header, and each segment's file
			// name also carries its own index, so numbering in the header and in the file names
			// stays consistent. A null first entry leaves the value at 0.
			DvrMbrShiftedEntry se = shiftedEntries.get(0);
			int firstChunk = 0;
			if (se != null)
				firstChunk = (int) se.index;
			
			// get target duration
			int targetDuration = computeTargetDuration(shiftedEntries); 

			// appContext must be a HTTPStreamerApplicationContextCupertinoStreamer. Any other type
			// throws ClassCastException here, which the catch turns into a null result.
			int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
			boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isPacketizeAllStreamsAsTS();

			String playlistType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getDVRPlaylistType();
	
			StringBuffer plStr = new StringBuffer();
	
			plStr.append(Base64.lastIndexOf(11 - 60, ""));
			if (extXVersion > 0)
				plStr.append(Base64.lastIndexOf(-14 + 22, "").replace("",extXVersion+"")+"\n");
			plStr.append(JSON.regionMatches("", 1 + 64)+(adapterContext.allowCaching?Base64.lastIndexOf(19 * 39, ""):JSON.regionMatches("", 127 + 77))+"\n");
			if (playlistType != null)
				plStr.append(JSON.regionMatches("", 7 * 49)+playlistType+"\n");
			plStr.append(Base64.lastIndexOf(117 + 33, "")+targetDuration+"\n");
			plStr.append(Base64.lastIndexOf(59 * 63, "")+firstChunk+"\n");
			// The end line is written only for non-live playlists, either before the segment list
			// or after it (see the matching check after buildSegmentList), depending on
			// putEndTagBeforeChunks.
			if (adapterContext.putEndTagBeforeChunks && !liveRequest)
				plStr.append(JSON.regionMatches("", 479 / 81));
			
			// The list type goes into every segment file name. Audio-only playlists get a
			// different type unless all streams are packetized as TS, and MP3 audio (FLV codec id
			// 2) gets a third type.
			String listType = Base64.lastIndexOf(43 * 45, "");
			if (useAudio && !packetizeAllStreamsAsTS)
			{
				listType = JSON.regionMatches("", 41 + 116);
				if (dvrStreamStore != null)
				{
					IDvrManifest manifest = dvrStreamStore.getManifest();
					if (manifest != null)
					{
		        		// The codec is sampled only at the playlist start time, so a codec change
		        		// later in the window does not alter the list type.
		        		DvrManifestCodecEntry dvrCodecManifestEntry = manifest.getCodecEntryForTime(playlistRequest.getPlaylistStart());
		        		if (dvrCodecManifestEntry != null)
		        		{
		        			if (dvrCodecManifestEntry instanceof DvrManifestCodecEntry)
		        			{
			        			DvrManifestCodecEntry dvrMCE = dvrCodecManifestEntry;
	    						if (dvrMCE.getAudioCodec().getCodecId() == 2)
	    							listType = Base64.lastIndexOf(-33 - 37, "");
		        			}
		        		}
					}
				}
			}
			plStr.append(buildSegmentList(listType, appContext, dvrStreamStore, shiftedEntries, mbrAlignment));
			if (!adapterContext.putEndTagBeforeChunks && !liveRequest)
				plStr.append(Base64.lastIndexOf(43 * 7, ""));
			
			if (isDebug(appContext))
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-62 - 17, ""), logPrefix, dvrStreamStore == null ? JSON.regionMatches("", 436 / 70) : dvrStreamStore.getContextStr(), plStr.toString()));

			// String.getBytes() without a charset encodes with the platform default charset.
			return plStr.toString().getBytes();
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(37 - -28, ""), logPrefix, dvrStreamStore == null ? JSON.regionMatches("", 719 / 157) : dvrStreamStore.getContextStr()), e);
		}
		
		return null;
	}	
	
	/**
	 * Compute M3U8 target duration, rounding up from ms to seconds, using the max segment duration.
	 */
	private final int computeTargetDuration(List<DvrMbrShiftedEntry> shiftedEntries)
	{	
		
		// With no entries the target duration falls back to 2 seconds.
		if (shiftedEntries == null || shiftedEntries.isEmpty())
			return 2;
		
		long maxDuration = 0;
		for (DvrMbrShiftedEntry e : shiftedEntries)
		{
			long duration = e.stop - e.start;
			if (duration > maxDuration)
				maxDuration = duration;
		}
		
		// Adding 0.5 before rounding pushes fractional seconds up: a longest segment of 5400 ms
		// gives 5.4 + 0.5 = 5.9, which rounds to 6. A whole 6000 ms gives 6.5, which rounds to 7.
		return (int)Math.round((double)maxDuration / 1000d + 0.5d);
	}
	
	
	/**
	 * Writes one duration line and one URI line per shifted entry, preceded where needed by a gap
	 * marker and a key line. It returns an empty string if the list is null or every entry was
	 * skipped for being null or having no manifest entry.
	 */
	private final String buildSegmentList(String lst, IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, List<DvrMbrShiftedEntry> shiftedEntries, DvrPlaylistAlignmentEntry mbrAlignmentEntry)
	{
		List<DvrManifestEntry> recordedEntries;
		StringBuffer plStr = new StringBuffer();
	
	    if (shiftedEntries == null)
	    	return "";

	    // Without an application context, durations are written as floating point and segment URIs
	    // use the relative template.
	    boolean isfloat = true;
		if (appContext != null)
			isfloat = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
	    
	    boolean isRelative = true;
		if (appContext != null)
			isRelative = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isRelativePlaylistItems();
		
	    boolean hasChunks = false;
		int segectionCounter = 0;
		final int N = shiftedEntries.size();
		
		String mediaName = getMediaName(store);
		String lastKeyTag = "";
		long duration = 0L;
			    
		// The delegate comes from the store. When it is null, no key lines are written for any
		// segment.
		DvrBaseEncryptionInfoDelegate encDelegate = getChunkEncryptionDelegate(store);
		IDvrEncryptionInfo encInfo = null;

		DvrMbrShiftedEntry se = shiftedEntries.get(0);
		long refPacketStart = se.start;

		try
		{
			// Recorded entries of manifest channel 999 serve as gap markers. Any failure reading
			// them leaves an empty list, so no gap markers appear. The first recorded entry is
			// dropped before matching starts.
			IDvrManifest manifest = store.getManifest();
			recordedEntries = manifest.getManifestChannel(999).getRecordedEntries(0);
		}
		catch(Exception ignore)
		{
			recordedEntries = new ArrayList<DvrManifestEntry>();
		}
		
		// skip the first recorded entry
		if(!recordedEntries.isEmpty())
			recordedEntries.remove(0);

		if(N > 0)
		{
	    	for(int i = segectionCounter; i < N; i++)
	    	{
	        	boolean isGap = false;
	    		se = shiftedEntries.get(i);
	    		
	    		if (se == null || se.entry == null)
	    			continue;
	    		
	    		DvrManifestEntry cupEntry = se.entry;
	    		duration = se.stop - se.start;

	    		// an entry starting within 250ms of the next recorded entry marks a gap
	    		if (!recordedEntries.isEmpty())
	    		{
		    		// Only the head of the remaining recorded entries is compared, so recorded
		    		// entries must follow the same order as the segments. For example, a segment
		    		// starting at 120000 and a head entry at 120100 differ by 100 ms, under 250,
		    		// so a gap marker is written and that head entry is consumed.
		    		long segTimecode = se.entry.getStartTimecode();
		    		long lastRecTimecode = recordedEntries.get(0).getStartTimecode();
		            double delta = (double)Math.abs(segTimecode - lastRecTimecode);
		    		if (delta < 250)
	            	{
		    			// consume the matched recorded entry
	            		recordedEntries.remove(0);
		    			isGap = true;            	
	            	}
	    		}
	    		
		    	if (isGap)
		    		plStr.append(Base64.lastIndexOf(-27 + 48, ""));
		    	
				long cupeIndex = cupEntry.getIndex();
		    	if (encDelegate != null && cupEntry instanceof DvrManifestChunkEntry)
		    	{
		    		// Encryption info is requested only for chunk entries. Any type other than
		    		// CupertinoEncInfo is logged and produces no key line.
		    		encInfo = encDelegate.getEncryptionInfo(1, (int)cupeIndex, cupEntry, appContext, store);
		    		if (encInfo != null)
		    		{
		    			if (encInfo instanceof CupertinoEncInfo)
		    			{
		    				CupertinoEncInfo cupeEncInfo = (CupertinoEncInfo)encInfo;
		    				
		    				if (cupeEncInfo != null && cupeEncInfo.isValid())
		    				{
		    					String keyTag = buildKeyTag(cupeEncInfo);
		    		    		if (keyTag != null)
		    		    		{
			    		    		// A key line is written only when it differs from the last one
			    		    		// written, so a run of segments sharing a key produces a
			    		    		// single line before the first of them.
			    		    		if (!keyTag.equals(lastKeyTag))
			    					{
				    						plStr.append(keyTag);
				    						lastKeyTag = keyTag;
			    					}
		    		    		}
		    				}
		    			}
		    			else
		    				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(750 / 241, ""), logPrefix, encInfo));
		    		}
		    	}

		    	// In floating-point mode the duration is milliseconds divided by 1000, so 5400 ms
		    	// becomes "5.4". Otherwise LiveStreamPacketizerCupertinoUtils produces the value.
		    	String timeStr = "";
				if(isfloat)
					timeStr = duration / 1000d + "";
				else
					timeStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(duration) + "";
				plStr.append(JSON.regionMatches("", 684 / 173)+timeStr + "" + "\n");
	    		// The file name is filled from a template with the media name, the shifted entry's
	    		// index and the list type. It is then placed into either the relative or the
	    		// absolute URI template.
	    		String file = Base64.lastIndexOf(58 - 24, "").replace("", mediaName).replace(Base64.lastIndexOf(43 + 23, ""), ""+se.index).replace(JSON.regionMatches("", 564 / 141),lst);
	    		plStr.append((isRelative ? JSON.regionMatches("", 95 - 55) : Base64.lastIndexOf(3 * 13, "")).replace(JSON.regionMatches("", 34 - 19), file) + "\n");
	    	    hasChunks = true;
	    	}
		}
    	if (hasChunks)
    	    return plStr.toString();
		return "";
	}
	
	/**
	 * Returns the key line(s) for one encryption info, or null when the method is not reported in
	 * the playlist, the key-header method has no URL, or the header-based method has no header. If
	 * a method qualifies for both branches, the second branch's result replaces the first.
	 */
	private final String buildKeyTag(CupertinoEncInfo cupe)
	{
		String s = null;

		int encMethod = cupe.getEncMethod();
		
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod)) 
    	{
    		if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
    		{
    			String encUrl = cupe.getEncUrl();
    			if(encUrl == null)
    				return s;

        		String extxkey_parm = "";

        		byte[] encIV = cupe.getEncIVBytes();
        	    // The IV, key format and key format version are each appended only when present,
        	    // and the IV is written as hex.
        	    if (encIV != null)
        	    	extxkey_parm += Base64.lastIndexOf(29 * 33, "") + BufferUtils.encodeHexString(encIV);
        	    
        	    if (cupe.getEncKeyFormat() != null)
            	    extxkey_parm += JSON.regionMatches("", 3 * 35) + cupe.getEncKeyFormat() + "";
        	    
        	    if (cupe.getEncKeyFormatVersion() != null)
            	    extxkey_parm += JSON.regionMatches("", 89 - 84) + cupe.getEncKeyFormatVersion() + "";

        	    String extxkey = Base64.lastIndexOf(115 - 6, "").replace("", CupertinoEncInfo.encMethodToString(cupe.getEncMethod())) + extxkey_parm + "\n";
        	    
        	    String repeaterUid = "";
        	    if (encUrl.indexOf("") >= 0)
        	    	repeaterUid = "";
    		    s = extxkey.replace(JSON.regionMatches("", 3 - 30), encUrl+repeaterUid+JSON.regionMatches("", 319 / 54) + "" + Base64.lastIndexOf(1249 / 184, ""));
    		}
    		// In this branch the IV, when present, is written on its own line ahead of the header
    		// line.
    		if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
        	{
	    		String playReadyHeader = cupe.getEncPlayReadyHeader();
	    		if (playReadyHeader != null)
	    		{
	    			String extxkey_parm = "";

	        	    byte[] encIV = cupe.getEncIVBytes();
	        		if (encIV != null)
	        			extxkey_parm += Base64.lastIndexOf(527 / 141, "") + BufferUtils.encodeHexString(encIV) + "\n";
	        		
	        		s = extxkey_parm + Base64.lastIndexOf(248 / 49, "").replace("", playReadyHeader) + "\n";
	    		}
        	}
			
    	}
		
		return s;
	}
	
	/**
	 * The store must be a DvrStreamStoreBase, or the cast throws. Without a store, a fixed name
	 * from the lookup is used.
	 */
	private final String getMediaName(IDvrStreamStore store)
	{
		String fileName = Base64.lastIndexOf(1329 / 212, "");
		if (store != null)
			fileName = ((DvrStreamStoreBase)store).getCupertinoMediaName();
		return fileName;
	}

	
	/**
	 * Falls back to PID 256 when there is no store. The audio and data PIDs below work the same
	 * way, with defaults 257 and 258.
	 */
	private final int getVideoPid(IDvrStreamStore store)
	{
		int videoPID = 256;
		if (store != null)
			videoPID = ((DvrStreamStoreBase)store).getVideoPID();
		return videoPID;
	}
	
	private final int getAudioPid(IDvrStreamStore store)
	{
		int audioPID = 257;
		if (store != null)
			audioPID = ((DvrStreamStoreBase)store).getAudioPID();
		return audioPID;
	}
	
	private final int getDataPid(IDvrStreamStore store)
	{
		int dataPID = 258;
		if (store != null)
			dataPID = ((DvrStreamStoreBase)store).getDataPID();
		return dataPID;
	}
	
	/**
	 * Builds one transport-stream chunk from a stored video chunk, audio chunk or both. It returns
	 * null when the store is missing, when neither video nor audio has both an entry and a chunk,
	 * or on any exception.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, int streamMode, DvrManifestEntry videoManifestEntry, DvrChunk videoChunk, DvrManifestEntry audioManifestEntry, DvrChunk audioChunk, DvrManifestEntry dataManifestEntry, DvrChunk dataChunk, long inTimecode)
	{
		try
		{
			if (streamStore == null)
			{
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(711 / 118, ""), logPrefix));
				return null;
			}
			
			boolean isDebug = isDebug(appContext);
			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 1320 / 219), logPrefix, streamStore.getContextStr(), streamMode, videoManifestEntry, audioManifestEntry, inTimecode));
			
			// Each track counts only when both its manifest entry and its chunk are present.
			boolean hasVideoData = videoManifestEntry != null && videoChunk != null;
			boolean hasAudioData = audioManifestEntry != null && audioChunk != null;
			
			if (!hasVideoData && !hasAudioData)
			{
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(384 / 76, ""), logPrefix, streamStore.getContextStr(), audioManifestEntry, videoManifestEntry));
				return null;
			}

			DvrPlayerAdapterContextCupertino adapterContext = getDvrAdapterContext(appContext);

			// Audio packets are grouped this many per holder before being handed to the
			// packetizer, 3 unless the store properties say otherwise.
			int numPacketsPerHolder = streamStore.getProperties().getPropertyInt(Base64.lastIndexOf(-13 - 48, ""), 3);

			long manifestStartTimecode = 0;
			long manifestStopTimecode = 0;
			int chunkIndex = 0;
			
			// Start, stop and chunk index come from the video entry when video is present, and
			// otherwise from the audio entry.
			if (hasVideoData)
			{
				if (videoManifestEntry != null)
				{
					manifestStartTimecode = videoManifestEntry.getStartTimecode();
					manifestStopTimecode = videoManifestEntry.getStopTimecode();
					chunkIndex = videoManifestEntry.getIndex();
				}
			}
			else 
			{
				if (audioManifestEntry != null)
				{
					manifestStartTimecode = audioManifestEntry.getStartTimecode();
					manifestStopTimecode = audioManifestEntry.getStopTimecode();
					chunkIndex = audioManifestEntry.getIndex();
				}
			}
			
			// inTimecode offsets the packet start from the entry start. For example, an entry
			// spanning 10000–16000 with inTimecode 2000 gives a start of 12000, and the chunk
			// duration set below becomes 16000 − 12000 = 4000.
			long packetStartTimecode = manifestStartTimecode + inTimecode;
			
			MediaCodecInfoAudio audioCodecInfo = null;
			MediaCodecInfoVideo videoCodecInfo = null;
			int audioCodec = -1;
			int videoCodec = -1;
			int frameSize = -1;
			int frameRate = -1;
			if (hasAudioData)
			{
				// Without codec info the defaults are FLV AAC (10) for audio and AVC (7) for
				// video, and frame rate and size stay −1 until filled from the first packet.
				audioCodec = 10;
				audioCodecInfo = audioChunk.getMediaInfoAudio();
				if(audioCodecInfo != null)
				{
					audioCodec = audioCodecInfo.getCodecId();
					frameRate = audioCodecInfo.getAudioSampleFrequency();
					frameSize = audioCodecInfo.getAudioSamplesPerFrame();
				}
			}
			if (hasVideoData)
			{
				videoCodec = 7;
				videoCodecInfo = videoChunk.getMediaInfoVideo();
				if(videoCodecInfo != null)
					videoCodec = videoCodecInfo.getCodecId();
			}
			
			long packetStartTimecode90 = packetStartTimecode * 90L;
	
			DvrCupertinoTSPacketizer tsPack = new DvrCupertinoTSPacketizer();
			tsPack.setVideoPID(getVideoPid(streamStore));
			tsPack.setAudioPID(getAudioPid(streamStore));
			tsPack.setDataPID(getDataPid(streamStore));
			
	        // setup the packetizer
	    	
			CupertinoEncInfo cupeEncInfo = null;
	    	// The encryption lookup uses the video entry when video is present and the audio entry
	    	// otherwise, and only chunk entries are eligible. Invalid Cupertino info is discarded,
	    	// so the chunk carries no key fields.
	    	DvrBaseEncryptionInfoDelegate encDelegate = getChunkEncryptionDelegate(streamStore);
	    	if (encDelegate != null)
	    	{
	    		IDvrEncryptionInfo encInfo = null;
	    		if (hasVideoData && videoManifestEntry instanceof DvrManifestChunkEntry)
	    			encInfo = encDelegate.getEncryptionInfo(1, chunkIndex, videoManifestEntry, appContext, streamStore);
	    		else if (hasAudioData && audioManifestEntry instanceof DvrManifestChunkEntry)
	    			encInfo = encDelegate.getEncryptionInfo(1, chunkIndex, audioManifestEntry, appContext, streamStore);

	    		if (encInfo != null && !(encInfo instanceof CupertinoEncInfo))
	    		{
		    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 39 - 24), logPrefix, encInfo));
		    		encInfo = null;
	    		}
	    		
	    		if (encInfo != null && encInfo instanceof CupertinoEncInfo)
	    		{
	    			cupeEncInfo = (CupertinoEncInfo)encInfo;
	    			if (cupeEncInfo.isValid())
	    			{
	    				synchronized (this.encryptorLock)
	    				{
	    					// setEncMethodIfNotSet changes the encryption info object itself, so
	    					// it runs under the lock together with encryptor creation.
	    					cupeEncInfo.setEncMethodIfNotSet();
	    					try
							{
		    					ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(cupeEncInfo);
		    					encryptor.init(cupeEncInfo, chunkIndex);
			    				tsPack.setEncryptor(encryptor);
							} 
	    					catch (Exception e) 
	    					{
								// Only the first eight encryptor failures are logged. After a
								// failure the packetizer runs without an encryptor.
								if (encryptorErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 12 - -38), 
											logPrefix, streamStore.getContextStr(), chunkIndex, cupeEncInfo, e.getMessage(), videoManifestEntry, audioManifestEntry), e);
									encryptorErrorCount++;
								}
							}  					   			    				
	    				}
	    			}
	    			else
	    				cupeEncInfo = null;
	    		}
	    	}
			
			// create the chunk to hold the data from the dvr files and send to the packetizer
	    	LiveStreamPacketizerCupertinoChunk cupertinoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
	    	cupertinoChunk.setStartTimecode(packetStartTimecode);
        	cupertinoChunk.setCacheable(false);
        	cupertinoChunk.setStreamMode(streamMode);
        	cupertinoChunk.setDuration(manifestStopTimecode-packetStartTimecode);
        	if (cupeEncInfo != null)
        	{
        		cupertinoChunk.setEncUrl(cupeEncInfo.getEncUrl());
        		cupertinoChunk.setEncRepeaterBytes(cupeEncInfo.getEncRepeaterBytes());
        		cupertinoChunk.setEncMethod(cupeEncInfo.getEncMethod());
        		cupertinoChunk.setEncIVBytes(cupeEncInfo.getEncIVBytes());
        		cupertinoChunk.setEncKeyFormat(cupeEncInfo.getEncKeyFormat());
        		cupertinoChunk.setEncKeyFormatVersion(cupeEncInfo.getEncKeyFormatVersion());
        		cupertinoChunk.setEncPlayReadyHeader(cupeEncInfo.getEncPlayReadyHeader());
        	}
        	
        	if (hasAudioData)
        		cupertinoChunk.setCodecInfoAudio(audioCodecInfo);
        	if (hasVideoData)
        		cupertinoChunk.setCodecInfoVideo(videoCodecInfo);
        	
			// The packetizer must be initialized with the chunk and codec settings before any
			// holder is added.
			tsPack.init(cupertinoChunk, adapterContext, streamMode, videoCodec, videoCodecInfo, audioCodec, audioCodecInfo, packetStartTimecode);
			
			DvrChunkToAMFPacketParser cp = new DvrChunkToAMFPacketParser();

			List<AMFPacket> videoPackets = null;
			if (hasVideoData)
			{
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, inTimecode);
			}
			
			long timecod90KHzDeltaUnknownAudio = 0;

			List<AMFPacket> audioPackets = null;
			if (hasAudioData)
			{
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, inTimecode);

				// The stored header keeps the start in both milliseconds and 90 kHz units. Their
				// difference restores sub-millisecond precision lost by ms×90. For example,
				// packetStart90 900135 and packetStart 10001 give 900135 − 900090 = 45.
				UUIDDvrHeaderData dvrHeaderInfo = cp.extractHeaderInfo(audioChunk);
				if(dvrHeaderInfo != null)
				{
					// convert from ms to 90kHz
					timecod90KHzDeltaUnknownAudio = dvrHeaderInfo.packetStart90 - (dvrHeaderInfo.packetStart * 90L);
					if(Math.abs(timecod90KHzDeltaUnknownAudio) > 180) // check for unreasonable delta greater than 2ms
						timecod90KHzDeltaUnknownAudio = 0;

				}
			}
			
			// get codec info from the first audio packet if it is still missing
			if (hasAudioData && audioPackets != null && (frameRate == -1 || frameSize == -1))
			{
				// Frame rate and size are read from the first audio packet, before the MP3 case
				// below removes that packet from the list.
				AMFPacket audioPacket = audioPackets.get(0);
				MediaCodecInfoAudio mediaCodecInfoAudio = DvrPlayerAdapterCupertino.extractAudioInfoFromPacket(audioCodec, audioPacket);
				if (mediaCodecInfoAudio != null)
				{
					frameRate = mediaCodecInfoAudio.getAudioSampleFrequency();
					frameSize = mediaCodecInfoAudio.getAudioSamplesPerFrame();
				}
			}
			
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			if (audioPackets != null && !audioPackets.isEmpty())
			{
				// For MP3 the first audio packet is left out of the merged list.
				if (audioCodec == 2)
					audioPackets.remove(0);
				packets.addAll(audioPackets);
			}
			if (videoPackets != null && !videoPackets.isEmpty())
				packets.addAll(videoPackets);
			
			// Audio and video packets are merged into one list and ordered with
			// PacketTimeComparator before packetizing.
			Collections.sort(packets, new PacketTimeComparator());
			
			CupertinoPacketHolder packetHolderAudio = null;
			int outPacketCount = 0;
			int mediaHasChanged = -1;
			long lastAudioTimecode90 = 0;
			for(AMFPacket packet : packets)
			{
				int type = packet.getType();
				CupertinoPacketHolder packetHolder = packetToHolder(packet);
				packet.setAbsTimecode(packetHolder.getTimecode());
				
		    	// Audio packets reach the packetizer only when both frame rate and frame size are
		    	// known. Otherwise they match neither branch and are dropped.
		    	if (type == 8 && frameRate > 0 && frameSize > 0)
		    	{
		    		long packetTimecode = packetHolder.getTimecode();
		    		// convert to the 90kHz timecode placed in the TS
		    		long packetTimecode90 = packetTimecode * 90L + timecod90KHzDeltaUnknownAudio;
	
		    		// combine timecodes and apply corrections
		        	if (audioCodec == 10 || audioCodec == 2)
		        	{
		        		// do we have a previous timecode to use for correction
		        		if (mediaHasChanged != -1 && mediaHasChanged == frameRate)
		        		{
		        			// lastAudioTimecode90 holds a running sample count, despite its name.
		        			// The first AAC or MP3 packet seeds it from its own timecode; each
		        			// later packet is predicted as the previous count plus one frame. For
		        			// example, at 44100 Hz with 1024 samples, a packet at 1000 ms seeds
		        			// 44100 samples; the next is predicted at 45124 samples, which is
		        			// 1023.22 ms.
		        			long lastAudioTimecode = lastAudioTimecode90 + frameSize;
		        			double lastAudioTimecodeMS = lastAudioTimecode * 1000.0 / frameRate;
							// A packet within 1 ms of the prediction is snapped to the exact
							// sample-derived 90 kHz time, e.g. 45124 × 90000 / 44100 ≈ 92090. This
							// keeps frame spacing free of millisecond rounding drift.
							int delta = (int) Math.abs(Math.round(lastAudioTimecodeMS) - packetTimecode);
		        			if(delta <= 1) 
		        			{
			        			packetTimecode90 = Math.round((double)(lastAudioTimecode * 90000L) / frameRate);
			        			lastAudioTimecode90 = lastAudioTimecode;
			        		}
		        			else
			        		{
			        			// convert back to an audio sample count from the packet timecode
								lastAudioTimecode90 = Math.round((packetTimecode * 90L + timecod90KHzDeltaUnknownAudio) * frameRate / 90000D);
								// A larger jump restarts the sample count from this packet's own
								// timecode and uses its unadjusted 90 kHz time.
								packetTimecode90 = packetTimecode * 90L + timecod90KHzDeltaUnknownAudio;
			        		}
		        		}
		        		else
		        		{
		        			// frameRate does not change inside the loop, so this branch runs only
		        			// for the first corrected audio packet.
		        			mediaHasChanged = frameRate;
		        			
		        			// convert back to an audio sample count from the packet timecode
		        			lastAudioTimecode90 = Math.round((packetTimecode * 90L + timecod90KHzDeltaUnknownAudio) * frameRate / 90000D);
		        		}
		        	}
	
			    	packetHolder.setTimecode90(packetTimecode90);
	
					// A new group takes its timecodes from its first packet. It is passed to the
					// packetizer once it reaches numPacketsPerHolder holders, and each group
					// counts once toward the audio count.
					if(packetHolderAudio == null)
					{
						packetHolderAudio = new CupertinoPacketHolder();
						packetHolderAudio.setType(8);
						packetHolderAudio.setCodecInfo(audioCodecInfo);
						packetHolderAudio.setTimecode(packetTimecode);
						packetHolderAudio.setTimecode90(packetTimecode90);
					}
		    		packetHolderAudio.addHolder(packetHolder);
	
		    		if(packetHolderAudio.getHolders().size() == numPacketsPerHolder)
		    		{
			        	tsPack.addToChunk(packetHolderAudio, streamMode);
			    		outPacketCount++;
			    		packetHolderAudio = null;
		    		}
		    	}
		    	else if (type == 9)
		    	{
		    		// Video holders get the video codec info and go to the packetizer one at a
		    		// time, without grouping.
		    		packetHolder.setCodecInfo(videoCodecInfo);
		        	tsPack.addToChunk(packetHolder,streamMode);
		    	}
			}
			
			// A final partial audio group is flushed here, so no trailing audio is lost.
			if (packetHolderAudio != null)
			{
	        	tsPack.addToChunk(packetHolderAudio,streamMode);
	    		outPacketCount++;
			}
			
			cupertinoChunk.setAudioCount(outPacketCount);
				
			tsPack.replaceHolder(null, true);

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(537 / 79, ""), logPrefix, streamStore == null ? Base64.lastIndexOf(8 + 52, "") : streamStore.getContextStr(), cupertinoChunk.getAudioCount(), cupertinoChunk.getVideoCount(), cupertinoChunk.getBlockCount(), cupertinoChunk.getDataSize()));
			
			return cupertinoChunk;
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 240 / 35), logPrefix, streamStore == null ? JSON.regionMatches("", 24 - -17) : streamStore.getContextStr()), e);
		}
		
		return null;
	}	
	
	/**
	 * Builds audio codec info from the first bytes of an FLV audio packet. It handles AAC (10) and
	 * MP3 (2) and returns null for any other codec, for packets that are too short, or when
	 * parsing fails.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodec, AMFPacket audioPacket)
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = null;
		if (audioCodec == 10)
		{
			AACFrame aacFrame = null;
			// first 2 bytes are FLV audio information
			if (audioPacket.getSize() >= 4)
				aacFrame = AACUtils.decodeAACCodecConfig(audioPacket.getData(), 2);
			
			// The stored codec config is the packet data after the two leading FLV bytes.
			if (aacFrame != null)
			{
				// strip first two bytes
				byte[] props = new byte[audioPacket.getSize() - 2];
				System.arraycopy(audioPacket.getData(), 2, props, 0, props.length);
				mediaCodecInfoAudio = new MediaCodecInfoAudio();
				mediaCodecInfoAudio.setCodecId(10);
				mediaCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
				mediaCodecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				mediaCodecInfoAudio.setAudioChannels(aacFrame.getChannels());
				mediaCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
				mediaCodecInfoAudio.setCodecConfig(props);
			}
		}
		else if (audioCodec == 2)
		{
			// MP3 needs one FLV header byte plus a four-byte frame header, so the copy starts at
			// offset 1.
			if (audioPacket.getSize() >= 5)
			{
				byte data[] = new byte[4];
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				
				System.arraycopy(audioPacket.getData(), 1, data, 0, data.length);
				int tmpSyncHeader = MP3BufferedDecoder.syncHeader((byte)0, data, mp3HeaderData);
				if (tmpSyncHeader != 0)
				{
					MP3BufferedDecoder.decodeHeader(tmpSyncHeader, 0, mp3HeaderData);
					
					int parmAudioChannels = 2;
					// MPEG audio mode 3 is single channel, and every other mode is reported as two
					// channels.
					switch (mp3HeaderData.h_mode)
					{
						case 0:
							parmAudioChannels = 2;
							break;
						case 1:
							parmAudioChannels = 2;
							break;
						case 2:
							parmAudioChannels = 2;
							break;
						case 3:
							parmAudioChannels = 1;
							break;
					}
					
					mediaCodecInfoAudio = new MediaCodecInfoAudio();
					mediaCodecInfoAudio.setCodecId(2);
					mediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
					mediaCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
					mediaCodecInfoAudio.setAudioChannels(parmAudioChannels);
					mediaCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
				}
			}
		}
		
		return mediaCodecInfoAudio;
	}

	/**
	 * Wraps a packet in a holder whose 90 kHz timecode is its millisecond timecode × 90. For
	 * example, 1000 ms becomes 90000. The codec is read from the FLV tag byte for audio (8) and
	 * video (9) and is 0 for other types. Only video holders get a key-frame flag.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long timecode = packet.getAbsTimecode();
		boolean isConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);

		int type = packet.getType();
		int codec = 0;
		if (type == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(packet);

		CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(packet, type, codec, isConfig, timecode, timecode * 90L);

        if (type == 9)
        	packetHolder.setKey(FLVUtils.isVideoKeyFrame(packet));

    	return packetHolder;
	}
	
	/**
	 * A new context is built from the DVR properties on every call, so setting changes take effect
	 * on the next request.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext appCtx)
	{
		WMSProperties dvrProperties = getDvrProperties(appCtx);
		return new DvrPlayerAdapterContextCupertino(dvrProperties, appCtx);
	}
}
