/*
 * Turns stored DVR recordings into what an HTTP player fetches: a binary bootstrap box with
 * fragment timings, media chunks built from stored audio, video and data, and text manifests for
 * one or several bitrates. Playlist requests are converted to the store's time scale, matched to
 * manifest entries, shifted by the base class and then written out. Chunks are built by merging
 * parsed packets, putting generated codec-config packets first, and filling in a size header at
 * the end. The only per-instance state is the counter used as the bootstrap version and an
 * optional encryptor applied to each chunk block. Debug switches come from application and DVR
 * properties, and the DVR setting is applied last.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Relies on base-class hooks for entry selection (getEntries), shifting
 * (dvrEntriesToShiftedEntries), DVR properties and shift-failure logging. The bootstrap and
 * manifest builders wrap their main work in a try block that logs the exception and returns null.
 */
public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	/**
	 * Logger category for every log line this adapter writes.
	 */
	private static final Class<DvrPlayerAdapterSanJose> LOG_CLASS = DvrPlayerAdapterSanJose.class;

	public static final String SAN_JOSE_DVR_MEDIA_PREFIX="";

	/**
	 * When non-null, addTSHolder runs every block through it before the block joins a chunk; it
	 * starts as null.
	 */
	private SanJoseEncryptor encryptor = null;

	/**
	 * Written as the bootstrap version field and incremented by each buildAbst call that gets past
	 * its entry checks, so later bootstraps from this instance carry higher numbers; as a plain
	 * int it wraps to negative after Integer.MAX_VALUE builds.
	 */
	private int fileCounter = 0;
	
	/**
	 * Starts from the base-class flag, lets an application property override it, then lets a DVR
	 * property override that. Each lookup uses the previous result as its default, so a missing
	 * key keeps the earlier answer; a null context returns the base result unchanged.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext ctxt)
	{
		boolean debug = super.isDebug(ctxt);
		
		if (ctxt != null)
		{
			WMSProperties props = ctxt.getProperties();		
			String debugKey = Base64.lastIndexOf(13*13, "");
		 	debug = props.getPropertyBoolean(debugKey, debug);
		 	
		 	// Without an application instance the DVR properties cannot be read, so the
		 	// application-level answer stands.
		 	IApplicationInstance dvrAppInstance = ctxt.getAppInstance();
		 	if (dvrAppInstance != null)
		 	{
				WMSProperties dvrProps = dvrAppInstance.getDvrProperties();
				debugKey = JSON.regionMatches("", 19*23);
		 		debug = dvrProps.getPropertyBoolean(debugKey, debug);
		 	}
		}
		return debug;
	}
	
	/**
	 * Converts a packet holder into a block and appends it to the chunk. Audio (type 8) and video
	 * (type 9) holders flagged as codec config are dropped here, while every other type, such as
	 * data, is always added. The generated config holders are built with that flag false so that
	 * they survive this filter. A null block from holderToRTMPBlock adds nothing.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder pktHolder)
    {	
		byte[] block = null;
		final int type = pktHolder.getType();
		if (type == 8)
		{
			if (!pktHolder.isCodecConfig())
	        {
	        	block = SanJoseUtilities.holderToRTMPBlock(pktHolder);
				if (block != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(pktHolder.getType(), pktHolder.getCodec(), block, 0, block.length, pktHolder.getTimecode());
					// Keeps the packet holder's data length instead of the block length;
					// addTSBlock adds it to the chunk's data-size total.
					tsHolder.setDataLen(pktHolder.getDataLen());
					addTSHolder(chunk, tsHolder);
				}
	        }
		}
		else if (type == 9)
		{
			if (!pktHolder.isCodecConfig())
			{
				block = SanJoseUtilities.holderToRTMPBlock(pktHolder);				
				if (block != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(pktHolder.getType(), pktHolder.getCodec(), block, 0, block.length, pktHolder.getTimecode());
					tsHolder.setDataLen(pktHolder.getDataLen());
					// The key-frame flag is copied only for video, and addTSBlock uses it to count
					// key frames.
					if(type == 9)
						tsHolder.setKey(pktHolder.isKey());
					addTSHolder(chunk, tsHolder);
				}
			}
		}
		else
		{
			block = SanJoseUtilities.holderToRTMPBlock(pktHolder);
			if (block != null)
			{
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(pktHolder.getType(), pktHolder.getCodec(), block, 0, block.length, pktHolder.getTimecode());
				tsHolder.setDataLen(pktHolder.getDataLen());
				addTSHolder(chunk, tsHolder);
			}
		}	
    }

	/**
	 * Ignores a null holder. With an encryptor, the block range is replaced by the encrypted bytes
	 * starting at offset 0; if encryption returns null, the plain block is kept. The data length
	 * is left as it was, so it still reflects the unencrypted payload.
	 */
	private final void addTSHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder tsHolder)
	{
		if (tsHolder == null)
			return;
		
		if (encryptor != null)
		{
            byte[] pesBytes = tsHolder.getBlock();
            int pesOffset = tsHolder.getOffset();
            int pesLen = tsHolder.getLen();
            byte[] encryptedBytes = encryptor.encryptChunk(pesBytes, pesOffset, pesLen, true);
            if (encryptedBytes != null)
            {
            	tsHolder.setBlock(encryptedBytes);
            	tsHolder.setOffset(0);
            	tsHolder.setLen(encryptedBytes.length);
      		}
		}
		addTSBlock(chunk, tsHolder);
	}
	
	/**
	 * Updates the chunk's counters before appending the bytes: type 9 counts as video, and also as
	 * a key frame when flagged; type 8 counts as audio; other types only add bytes and data size.
	 * A null chunk makes this a no-op.
	 */
	private final void addTSBlock(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder tsHolder)
	{
		if (chunk == null)
			return;
		
        byte[] bytes = tsHolder.getBlock();
		switch(tsHolder.getType())
		{
			case 9:
				chunk.incVideoCount();
				if (tsHolder.isKey())
				{
					chunk.incVideoKeyCount();
				}
				break;

			case 8:
				chunk.incAudioCount();
				break;
			default:
				break;
		}
		chunk.addBlock(bytes,  tsHolder.getOffset(), tsHolder.getLen());
		chunk.incDataSize(tsHolder.getDataLen());
	}

	/**
	 * Groups a bootstrap's bytes with a minimum and maximum timecode, where -1 means not set.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long minTimecode = -1;
		long maxTimecode = -1;
	}
	
	/**
	 * Builds the bootstrap for one stream of a multi-bitrate set. The request is converted to the
	 * store's time scale only to select entries. buildAbst still receives the original request
	 * together with the alignment data, which goes on to the shifting step. Returns null for a
	 * missing store, manifest or entry list, or on any exception.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignData)
	{
		try
		{
			if (dvrStore == null)
				return null;
			
			if (alignData != null)
				alignData.get(dvrStore.getStreamName());
						
			IDvrManifest manifest = dvrStore.getManifest();
			if (manifest == null)
				return null;
			
			DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

			// Passes false as the last argument to getEntries, where the single-bitrate path
			// passes true.
			List<DvrManifestEntry> streamEntries = getEntries(dvrStore, convertedRequest, false);
			if (streamEntries == null || streamEntries.isEmpty())
				return null;
								
			return buildAbst(httpStreamerCtx, dvrStore, streamEntries, dvrStore.getStreamName(), playlistRequest, alignData);
		}
		catch (Exception e)
		{
	    	// dvrStore is non-null here, because a null store returns before anything in the try
	    	// block can throw.
	    	WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(JSON.regionMatches("", 389/127), Base64.lastIndexOf(681/115, ""), dvrStore.getContextStr()),e);
		}
		return null;
	}
	
	/**
	 * Single-bitrate counterpart of getMultiBitratePlaylistAbst. It does the same conversion and
	 * entry lookup but passes no alignment data, so the entries are shifted without it.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest)
	{
		try
		{
			if (dvrStore == null)
				return null;
			
			IDvrManifest manifest = dvrStore.getManifest();
			if (manifest == null)
				return null;

			DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

			List<DvrManifestEntry> streamEntries = getEntries(dvrStore, convertedRequest, true);
			if (streamEntries == null || streamEntries.isEmpty())
				return null;
			
			return  buildAbst(httpStreamerCtx, dvrStore, streamEntries, dvrStore.getStreamName(), playlistRequest, null);
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(JSON.regionMatches("", 115 - 55), Base64.lastIndexOf(1506/254, ""), dvrStore.getContextStr()),e);
		}
		
		return null;
	}
	
	/**
	 * Writes the bootstrap box: a header with version, flags, time scale and current media time,
	 * then one segment table and one fragment table. Each box reserves a four-byte size slot up
	 * front and fills it in once its content is written. Entry times are scaled by maxEntries/1000
	 * from the context, and the same maxEntries is written as the time scale. Returns null when
	 * there are no entries, no store or no shifted entries, or when an exception occurs.
	 */
	private final byte[] buildAbst(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, List<DvrManifestEntry> streamEntries, String streamName, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignData)
	{
		boolean isDebug = isDebug(httpStreamerCtx);

		if (CollectionUtils.isEmpty(streamEntries))
			return null;
	
		if (dvrStore == null)
			return null;
	
		DvrPlayerAdapterContextSanJose dvrCtx = createContext(httpStreamerCtx);		
		// Scale factor from entry time units (the manifest code divides them by 1000 to get
		// seconds) to the written time scale. For example, a time scale of 1000 gives 1.0 and
		// leaves times as they are, while 90000 gives 90.0, so a start of 2000 becomes 180000.
		double durationMaxSeconds = dvrCtx.maxEntries * 1.0;
		durationMaxSeconds = (durationMaxSeconds / 1000.0);
		
		List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerCtx, dvrStore, streamEntries, playlistRequest, alignData);
		if (CollectionUtils.isEmpty(shiftedEntries))
		{
			// An empty shift result is explained in the log only when the base class turns on that
			// debug switch.
			if (isMbrDebugOnEmptyShiftedEntries(httpStreamerCtx))
				logDetailsWhenShiftingFails(dvrStore, streamEntries, playlistRequest, alignData);
			
			return null;
		}
		
		int entryCount = shiftedEntries.size();
		// The bootstrap is marked live only when both the request and the store are live.
		boolean isLive = playlistRequest.isLiveRequest();
		if (dvrStore != null)
			isLive = isLive && dvrStore.isLive();
	
		long minTimecode = -1;
		long maxTimecode = -1;
		ABSTData abstData = null;
		SanJoseRandomAccessBuffer randomAccessBuffer = null;
		try
		{
			int len = 0;
			int i = 0;

			// Always true here; it sets the update bit in the header flags and in the flags field
			// of both tables.
			boolean updateFlag = true;
			
			// Also serves as the number of segment-table streams, which is 1; both the size
			// estimate and the writing loop use it.
			int streamId = 1;

			String movie_id = streamName;
			String time_scale = Base64.lastIndexOf(5*57, "");
			String trackReference="";
			String language = "";
			String segmentUrl = "";
			String dataName = "";
			
			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
			DvrMbrShiftedEntry lastEntry = shiftedEntries.get(entryCount - 1);

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.regionMatches("", 61*43), dvrStore.getContextStr(), firstEntry));
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.lastIndexOf(37*31, ""), dvrStore.getContextStr(), lastEntry));
			}
			
			// size estimate of the bootstrap box
			len += 8; // box size and type
			len += 4; // version and flags
			len += 4; // bootstrap info version
			len += 1; // profile, live and update flags
			len += 4; // time scale
			len += 8; // current media time
			len += 8; // smpte timecode offset
			
			// The fixed header fields above add up to 37 bytes (8+4+4+1+4+8+8). Strings are sized
			// with getABSTStringLength, and each lone 1 counts one of the single fixed bytes
			// written between them.
			len += SanJoseUtilities.getABSTStringLength(movie_id);
			len += 1;
			len += 1;
			len += 1;
			len += SanJoseUtilities.getABSTStringLength(time_scale) + SanJoseUtilities.getABSTStringLength(trackReference) + SanJoseUtilities.getABSTStringLength(language);
			len += 1; // segment table count
			len += 8; // segment table size, type, version and flags
			len += 4;
			len += 1;
			len += SanJoseUtilities.getABSTStringLength(segmentUrl);
			len += 4; // stream count
			// 8 bytes per segment-table stream: a 4-byte segment id and a 4-byte entry count,
			// matching the loop below.
			len += (streamId << 3);	// per stream entries
			
			len += 1; // fragment table count
			len += 8; // fragment table size, type, version and flags
			len += 4; // time scale
			len += 4;
			len += 1;
			len += SanJoseUtilities.getABSTStringLength(dataName);
			len += 4; // fragment entry count
			
			// 16 bytes per fragment entry (4-byte id, 8-byte start, 4-byte duration).
			// buildFragmentEntries yields at most one run per shifted entry, so sizing by
			// entryCount covers the table; for example, 30 entries reserve 480 bytes.
			len += (entryCount << 4); 	// fragment entries
				
			randomAccessBuffer = new SanJoseRandomAccessBuffer(len);

			byte[] byteBuff4 = new byte[4];
			byte[] byteBuff8 = new byte[8];

			// Position of the outer size slot. The four zero bytes written next hold it until
			// writeAtomSize(moovPos) at the end, which runs after both inner tables are closed so
			// that the outer size includes them.
			long moovPos = randomAccessBuffer.getFilePointer();
			randomAccessBuffer.write(byteBuff4);
			randomAccessBuffer.write(Base64.lastIndexOf(16-44, "").getBytes());
			
			// version
			BufferUtils.longToByteArray(1, byteBuff4, 0, 1);
			randomAccessBuffer.write(byteBuff4, 0, 1);
			
			// flags
			BufferUtils.longToByteArray(0, byteBuff4, 0, 3);
			randomAccessBuffer.write(byteBuff4, 0, 3);
			
			// Post-increment, so the first bootstrap from this instance carries 0 and the next
			// carries 1.
			BufferUtils.intToByteArray(fileCounter++, byteBuff4, 0, 4);
			randomAccessBuffer.write(byteBuff4);

			int profile = 0;	
			// Flag byte with the profile in the top two bits, 0x20 when live and 1 for update.
			// With profile 0, a live bootstrap gives 0x21 (33) and a non-live one gives 0x01.
			int flags = (profile<<6) + (isLive ? 0x20 : 0) + (updateFlag ? 1: 0);
			
			if (isDebug)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.regionMatches("", 977/234), dvrStore.getContextStr(), profile, isLive, updateFlag, flags));
				
			BufferUtils.intToByteArray(flags, byteBuff4, 0, 1);
			randomAccessBuffer.write(byteBuff4, 0, 1);
			
			// The time scale is written as four bytes taken from maxEntries, the same value behind
			// the scale factor.
			BufferUtils.longToByteArray(dvrCtx.maxEntries, byteBuff8, 0, 4);			
			randomAccessBuffer.write(byteBuff8, 0, 4); // timescale
			
			// Current media time is the last shifted entry's start after scaling; with factor 1.0
			// and a last start of 120000 the field holds 120000.
			long sanJoseLastEntryStop = Math.round(durationMaxSeconds * lastEntry.start);
			BufferUtils.longToByteArray(sanJoseLastEntryStop, byteBuff8, 0, 8);
			randomAccessBuffer.write(byteBuff8);

			if (isDebug)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.regionMatches("", 43+36), dvrStore.getContextStr(), sanJoseLastEntryStop));
			
			BufferUtils.longToByteArray(0L, byteBuff8, 0, 8); // smpte time
			randomAccessBuffer.write(byteBuff8);
			
			// Strings are written with getBytes() in the platform default charset, each followed
			// by a zero byte. The single bytes of 1 and 0 in between are fixed values, with no
			// loop behind them.
			randomAccessBuffer.write(movie_id.getBytes());
            randomAccessBuffer.write(0);
            
            randomAccessBuffer.write(1);
            
            randomAccessBuffer.write(0);
            
            randomAccessBuffer.write(1);
            
            randomAccessBuffer.write(time_scale.getBytes());
            randomAccessBuffer.write(0);
            randomAccessBuffer.write(trackReference.getBytes());
            randomAccessBuffer.write(0);
			randomAccessBuffer.write(language.getBytes());
			randomAccessBuffer.write(0);
			
			randomAccessBuffer.write(1); // segment table count
			
			// Start of the segment table. Its size slot is filled by writeAtomSize(tableStart)
			// once the stream entries are written, before the fragment table begins.
			long tableStart = randomAccessBuffer.getFilePointer();
			randomAccessBuffer.write(byteBuff4);
			randomAccessBuffer.write(Base64.lastIndexOf(13-(-4), "").getBytes());
			
			// version
			BufferUtils.longToByteArray(1, byteBuff4, 0, 1);
			randomAccessBuffer.write(byteBuff4, 0, 1);
			
			// flags
			BufferUtils.longToByteArray(updateFlag ? 1 : 0, byteBuff4, 0, 3);
			randomAccessBuffer.write(byteBuff4, 0, 3);
			
			randomAccessBuffer.write(1);
			
			// segment_url
			randomAccessBuffer.write(segmentUrl.getBytes());
			randomAccessBuffer.write(0);
			
			BufferUtils.longToByteArray(streamId, byteBuff4, 0, 4);
			randomAccessBuffer.write(byteBuff4);
			
			int segmentId = 1;
			// Runs once, because streamId is 1. Segment ids start at 1, and each entry records the
			// total number of shifted entries, not the number of fragment runs.
			for(i = 0; i < streamId; i++)
			{
				if (isDebug)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.lastIndexOf(-54-(-47), ""), dvrStore.getContextStr(), i, segmentId, entryCount));
					
				BufferUtils.longToByteArray(segmentId, byteBuff4, 0, 4);
				randomAccessBuffer.write(byteBuff4);
				
				BufferUtils.longToByteArray(entryCount, byteBuff4, 0, 4);
				randomAccessBuffer.write(byteBuff4);
				
				segmentId++;
			}
			
			// end segment table count
			randomAccessBuffer.writeAtomSize(tableStart);
			
			// Creating fragment table
			randomAccessBuffer.write(1); // run fragment table count
			
			// Start of the fragment table. It must be closed before the outer box so that both
			// sizes come out right.
			long fragmentTableStart = randomAccessBuffer.getFilePointer();
			randomAccessBuffer.write(byteBuff4);
			randomAccessBuffer.write(JSON.regionMatches("", -24 - 54).getBytes());
			
			// version
			BufferUtils.longToByteArray(1, byteBuff4, 0, 1);
			randomAccessBuffer.write(byteBuff4, 0, 1);
			
			// flags
			BufferUtils.longToByteArray(updateFlag ? 1 : 0, byteBuff4, 0, 3);
			randomAccessBuffer.write(byteBuff4, 0, 3);
			
			// time_scale
			BufferUtils.intToByteArray(dvrCtx.maxEntries, byteBuff4, 0, 4);
			// Same time scale as the header, so the fragment times below share its units.
			randomAccessBuffer.write(byteBuff4);
			
	        randomAccessBuffer.write(1);
	        randomAccessBuffer.write(dataName.getBytes());
	        randomAccessBuffer.write(0);
	        
	        // Collapses the shifted entries into runs, passing the context's entriesPerPage as the
	        // allowed duration variance.
	        FragmentEntries frags = buildFragmentEntries(shiftedEntries, dvrCtx.entriesPerPage);
	        
			// The count written is the number of runs, which can be smaller than entryCount.
			BufferUtils.longToByteArray(frags.entries.size(), byteBuff4, 0, 4);
			randomAccessBuffer.write(byteBuff4);
			
			for (FragmentEntry frag : frags.entries)
			{
				BufferUtils.longToByteArray(frag.id, byteBuff4, 0, 4);
				randomAccessBuffer.write(byteBuff4);
				
				// Each run's start and duration are scaled like the media time; with factor 1.0, a
				// start of 60000 and a duration of 2000 are written unchanged. The duration is
				// narrowed to int to fit its four-byte field.
				long sanJoseFragStartTime = Math.round(durationMaxSeconds * frag.startTime);
				int sanJoseFragDuration = (int) Math.round(durationMaxSeconds * frag.duration);
				
				if (isDebug)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.regionMatches("", 1281/225), dvrStore.getContextStr(), frag.id, frag.startTime, sanJoseFragStartTime, frag.duration, sanJoseFragDuration));
				
				BufferUtils.longToByteArray(sanJoseFragStartTime, byteBuff8, 0, 8);
				randomAccessBuffer.write(byteBuff8);
				
				BufferUtils.intToByteArray(sanJoseFragDuration, byteBuff4, 0, 4);
				randomAccessBuffer.write(byteBuff4);
			}
			
			if (isDebug)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.regionMatches("", 73+36), dvrStore.getContextStr(), frags.totalDuration));

			// end fragment table count
			randomAccessBuffer.writeAtomSize(fragmentTableStart);

			// end moov
			randomAccessBuffer.writeAtomSize(moovPos);
			
			// The buffer is closed before its contents are read out below.
			randomAccessBuffer.close();
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(JSON.regionMatches("", -29 - -14), Base64.lastIndexOf(94+55, ""), streamName),e);
	    	return null;
		}
		
		if (randomAccessBuffer != null)
		{
			abstData = new ABSTData();
			abstData.bytes = randomAccessBuffer.toArray();
			abstData.minTimecode = minTimecode;
			abstData.maxTimecode = maxTimecode;
		}	
		
		return randomAccessBuffer.toArray();	
	}
	
	/**
	 * Result of buildFragmentEntries: the runs in input order, plus the summed duration of every
	 * input entry, including those folded into a run.
	 */
	protected class FragmentEntries
	{
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		public long totalDuration;
		
		@Override
		public String toString()
		{
			return String.format(JSON.regionMatches("", 61*9), entries.size(), totalDuration);
		}
	}
	
	/**
	 * One fragment run: a one-based id taken from the opening entry's index, plus that entry's
	 * start time and duration, in entry time units.
	 */
	protected class FragmentEntry
	{
		public long id;
		public long startTime;
		public long duration;
		
		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}		
		
		@Override
		public String toString()
		{
			return String.format(Base64.lastIndexOf(-18-18, ""), id, startTime, duration);
		}
	}
	
	/**
	 * Walks the entries in order and opens a new run only for the first entry, or when an entry's
	 * duration differs by more than fragmentTimeVariance from the duration that opened the current
	 * run. Because the comparison is against the opening duration, slow drift eventually starts a
	 * new run. With variance 20 and durations 2000, 2010, 2015, 2030, 4000, runs open at 2000,
	 * 2030 and 4000, and the total is 12055. An empty list gives no runs and a total of 0.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> entries, int fragmentTimeVariance)
	{
		FragmentEntries frags = new FragmentEntries();
		long fragmentDurationLast = -1;
		long fragmentDuration = 0;
		long totalDuration = 0;
		for (DvrMbrShiftedEntry entry : entries)
		{
			fragmentDuration = entry.stop - entry.start;
			totalDuration += fragmentDuration;
			
			// a new run starts only when the duration differs beyond the allowed variance
			if (fragmentDurationLast == -1 || Math.abs(fragmentDuration - fragmentDurationLast) > fragmentTimeVariance)
			{
				long fragmentStartTime = entry.start;
				// The id is the entry index plus one, so index 0 becomes fragment 1.
				FragmentEntry frag = new FragmentEntry(entry.index+1, fragmentStartTime, fragmentDuration);
				frags.entries.add(frag);
				fragmentDurationLast = fragmentDuration;
			}
		}
		frags.totalDuration = totalDuration;
		return frags;
	}
	
	/**
	 * Builds one media chunk from up to three stored chunks for the same index. A track counts
	 * only when both its manifest entry and its chunk are present, and with neither audio nor
	 * video nothing is built. The chunk starts with an 8-byte header block, then generated
	 * codec-config packets, then every audio, video and data packet in PacketTimeComparator order.
	 * The header's first four bytes are overwritten with the chunk size at the end.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore dvrStore, int chunkIndex, DvrManifestEntry videoManifestEntry, DvrChunk videoDvrChunk, DvrManifestEntry audioManifestEntry, DvrChunk audioDvrChunk, DvrManifestEntry dataManifestEntry, DvrChunk dataDvrChunk, long timecodeOffset)
	{
		if (dvrStore == null)
			return null;
		
		boolean isMp3 = false;
	 	boolean isDebug = isDebug(httpCtx);
		if (isDebug)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.regionMatches("", 105-87), JSON.regionMatches("", 85+83), dvrStore.getContextStr(), chunkIndex, videoManifestEntry, audioManifestEntry, dataManifestEntry, timecodeOffset));
		
		boolean hasVideo = (videoManifestEntry != null && videoDvrChunk != null);
		boolean hasAudio = (audioManifestEntry != null && audioDvrChunk != null);
		if (!hasVideo && !hasAudio)
			return null;
		
		boolean hasData = (dataManifestEntry != null && dataDvrChunk != null);

        int streamMode = 1;
		
		long startTimecode = 0;
		long stopTimecode = 0;
	
		// Timing comes from the video entry when video is present, otherwise from audio. For
		// example, start 10000, stop 12000 and offset 500 give a chunk start of 10500 and a
		// duration of 2000.
		if (hasVideo)
		{
			if (videoManifestEntry != null)
			{ 
				startTimecode = videoManifestEntry.getStartTimecode();
				stopTimecode = videoManifestEntry.getStopTimecode();
			}
		}
		else if (hasAudio)
		{
			if (audioManifestEntry != null)
			{ 
				startTimecode = audioManifestEntry.getStartTimecode();
				stopTimecode = audioManifestEntry.getStopTimecode();
			}
		}
	
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
        
		long duration = stopTimecode - startTimecode;
		
	    chunk.setStartTimecode(startTimecode+timecodeOffset);
        chunk.setCacheable(false);
        chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);
		chunk.setStreamMode(streamMode);
		chunk.setDuration(duration);
		
    	// Audio codec id 2 marks the chunk as MP3, which later causes short packets to be dropped.
    	if (audioDvrChunk != null)
        {
       	 	MediaCodecInfoAudio mediaInfoAudio = audioDvrChunk.getMediaInfoAudio();
            chunk.setCodecInfoAudio(mediaInfoAudio);
            if (mediaInfoAudio != null && mediaInfoAudio.getCodecId() == 2)
            	isMp3 = true;
        }
        
        if (videoDvrChunk != null)
        {
	        MediaCodecInfoVideo mediaInfoVideo = videoDvrChunk.getMediaInfoVideo();
	        chunk.setCodecInfoVideo(mediaInfoVideo);
        }
        
        // Header block: bytes 0-3 stay zero as the size slot and bytes 4-7 receive a four-byte
        // tag. Type 18 keeps it out of the audio and video counters.
        byte[] byteBuff = new byte[8];
        System.arraycopy(Base64.lastIndexOf(41*5, "").getBytes(), 0, byteBuff, 4, 4);
		addTSHolder(chunk, new SanJoseTSHolder(18, -1, byteBuff, 0, byteBuff.length, startTimecode+timecodeOffset));
		
		// Each list starts empty, so a missing stored chunk contributes nothing.
		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		if (videoDvrChunk != null)
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoDvrChunk, timecodeOffset);

        List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if (audioDvrChunk != null)
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioDvrChunk, timecodeOffset);
		
        List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
		if (dataDvrChunk != null)
			dataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataDvrChunk, timecodeOffset);
		
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			// Codec config is rebuilt from the first packet of each track and stamped with the
			// chunk start, so the config precedes the media in every chunk.
			SanJosePacketHolder videoCodecConfigHolder = generateVideoConfigHolder(startTimecode+timecodeOffset, videoPackets.get(0));
			if (videoCodecConfigHolder != null)
				addPacketHolder(chunk, videoCodecConfigHolder);
		}
		
		if (audioPackets != null && !audioPackets.isEmpty())
		{
			SanJosePacketHolder audioCodecConfigHolder = generateAudioConfigHolder(startTimecode+timecodeOffset, audioPackets.get(0));
			if (audioCodecConfigHolder != null)
				addPacketHolder(chunk, audioCodecConfigHolder);
		}
	
		// Audio, video and data are merged before sorting. Collections.sort is stable, so the
		// order in which they are added matters only for packets the comparator treats as equal.
		List<AMFPacket> allPackets = new ArrayList<AMFPacket>();
		if (audioPackets != null && !audioPackets.isEmpty())
			allPackets.addAll(audioPackets);
		if (videoPackets != null && !videoPackets.isEmpty())
			allPackets.addAll(videoPackets);
		if (dataPackets != null && !dataPackets.isEmpty())
			allPackets.addAll(dataPackets);
		
		Collections.sort(allPackets, new PacketTimeComparator());
		if (allPackets != null && !allPackets.isEmpty())
		{
			for (int i=0; i<allPackets.size(); i++)
			{
				AMFPacket pkt = allPackets.get(i);
				// For MP3 chunks, any packet with five or fewer data bytes is skipped, whatever
				// its type.
				if (isMp3 && pkt.getData().length <= 5)
					continue;
				
				// The offset is 0 because the timecode offset was already passed to the packet
				// parsers above.
				addPacketHolder(chunk, toPacketHolder(pkt, 0));
			}
		}
      
		// The first block is the header added before any packet. It receives the final chunk size,
		// so this must run after every block has been added.
		LiveStreamingSanJoseBlock firstBlock = chunk.getBlockList().get(0);
		byte[] cblock = firstBlock.getBuffer();
		int coffset = firstBlock.getOffset();
        BufferUtils.longToByteArray(chunk.getSize(), cblock, coffset, 4);
 	
        if (isDebug)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.lastIndexOf(749/112, ""), JSON.regionMatches("", 23*21), dvrStore.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));

        return chunk;
	}

	/**
	 * Builds an FLV AVC sequence-header packet from the codec info on the holder, which
	 * toPacketHolder attaches only when the given packet is itself an H.264 (codec 7) config
	 * packet; otherwise it returns null. The body is 0x17 (key frame, codec 7), 0 for sequence
	 * header, three zero composition-time bytes, then the stored config record. The holder's
	 * config flag is false so that addPacketHolder keeps it.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket packet)
	{
		SanJosePacketHolder videoCodecHolder = null;
		SanJosePacketHolder holder = toPacketHolder(packet, 0);
		if (holder.getCodec() == 7)
		{
			MediaCodecInfoVideo mediaInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
			if (mediaInfoVideo == null)
				return videoCodecHolder;
			
			byte[] codecConfig = mediaInfoVideo.getCodecConfig();
			if (codecConfig == null)
				return videoCodecHolder;
		
			byte[] avcCodecConfig = new byte[codecConfig.length+5];
			avcCodecConfig[0] = (byte) 0x17;
			avcCodecConfig[1] = 0;
			System.arraycopy(codecConfig, 0, avcCodecConfig, 5, codecConfig.length);
			
			AMFPacket videoPacket = new AMFPacket(9, 0, avcCodecConfig.length);
			videoPacket.setAbsTimecode(timecode);
			videoPacket.addData(avcCodecConfig, 0, avcCodecConfig.length);
			videoCodecHolder = new SanJosePacketHolder(videoPacket, 9, 7, false, timecode);
		}
		return videoCodecHolder;
	}

	/**
	 * Same idea for AAC (codec 10): the body is 0xAF (AAC with the fixed rate, size and stereo
	 * bits FLV uses for AAC), then 0 for sequence header, then the stored config bytes. For
	 * example, a 2-byte config gives a 4-byte packet. Returns null for other codecs or missing
	 * info.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket packet)
	{
		SanJosePacketHolder audioCodecHolder = null;
		SanJosePacketHolder holder = toPacketHolder(packet, 0);
		if (holder.getCodec() == 10)
		{
			MediaCodecInfoAudio mediaInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
			if (mediaInfoAudio == null)
				return audioCodecHolder;
			
			byte[] codecConfig = mediaInfoAudio.getCodecConfig();
			if (codecConfig == null)
				return audioCodecHolder;
			
			byte[] aacCodecConfig = new byte[codecConfig.length+2];
			aacCodecConfig[0] = (byte) 0xAF;
			aacCodecConfig[1] = 0;
			System.arraycopy(codecConfig, 0, aacCodecConfig, 2, codecConfig.length);
			
			AMFPacket audioPacket = new AMFPacket(8, 0, aacCodecConfig.length);
			audioPacket.setAbsTimecode(timecode);
			audioPacket.addData(aacCodecConfig, 0, aacCodecConfig.length);
			audioCodecHolder = new SanJosePacketHolder(audioPacket, 8, 10, false, timecode);
		}
		return audioCodecHolder;
	}

	/**
	 * Wraps a packet with its FLV type, codec id, config flag and timecode plus the offset; types
	 * other than 8 and 9 keep codec 0. For H.264 and AAC config packets it also decodes the config
	 * and attaches codec info. The stored config bytes exclude the tag header: 5 bytes for video
	 * and 2 for audio, so a 40-byte AVC config packet stores 35 bytes.
	 */
	private final SanJosePacketHolder toPacketHolder(AMFPacket pkt, long timecodeOffset)
	{
		long timecode = pkt.getAbsTimecode();
		
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(pkt) || FLVUtils.isVideoCodecConfig(pkt);

		int flvType = pkt.getType();
		int codec = 0;
		if (flvType == 8)
			codec = FLVUtils.getAudioCodec(pkt);
		else if (flvType == 9)
			codec = FLVUtils.getVideoCodec(pkt);
		SanJosePacketHolder ph = new SanJosePacketHolder(pkt, flvType, codec, isCodecConfig, timecode + timecodeOffset);
		
		if (flvType == 9)
		{
			boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(pkt);
			ph.setKey(FLVUtils.isVideoKeyFrame(pkt));

			if (isVideoCodecConfig && codec == 7)
			{
				H264CodecConfigInfo cci = null;
				// Decoding runs only when data follows the five-byte header; a null decode result
				// leaves the holder without codec info.
				if (pkt.getSize() > 5)
					cci = H264Utils.decodeAVCC(pkt.getData(), 5);
				if (cci != null)
				{
					byte[] codecConfig = new byte[pkt.getSize()-5];
					System.arraycopy(pkt.getData(), 5, codecConfig, 0, codecConfig.length);

            	 	MediaCodecInfoVideo mediaInfoVideo = new MediaCodecInfoVideo();
            	 	mediaInfoVideo.setCodecId(7);
            	 	mediaInfoVideo.setVideoLevel(cci.levelIDC);
            	 	mediaInfoVideo.setVideoProfile(cci.profileIDC);
            	 	mediaInfoVideo.setVideoWidth(cci.width);
            	 	mediaInfoVideo.setVideoHeight(cci.height);
            	 	mediaInfoVideo.setDisplayWidth(cci.displayWidth);
            	 	mediaInfoVideo.setDisplayHeight(cci.displayHeight);
            	 	mediaInfoVideo.setFrameRate(cci.frameRate);
            	 	mediaInfoVideo.setCodecConfig(codecConfig);
            	 	ph.setCodecInfo(mediaInfoVideo);
				}
			}
		}
		else if (flvType == 8)
		{
			if (FLVUtils.isAudioCodecConfig(pkt))
			{
				if (codec == 10)
				{
					AACFrame aacFrame = null;
					// A size of at least four guarantees two config bytes after the two-byte
					// header.
					if (pkt.getSize() >= 4)
						aacFrame = AACUtils.decodeAACCodecConfig(pkt.getData(), 2);
					if (aacFrame != null)
					{
						byte[] codecConfig = new byte[pkt.getSize()-2];
						System.arraycopy(pkt.getData(), 2, codecConfig, 0, codecConfig.length);
						
						MediaCodecInfoAudio mediaInfoAudio = new MediaCodecInfoAudio();
						mediaInfoAudio.setCodecId(10);
						mediaInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
						mediaInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
						mediaInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
						mediaInfoAudio.setCodecConfig(codecConfig);
						ph.setCodecInfo(mediaInfoAudio);
					}
					
				}
			}
			
			// The MP3 frame header is read from the four bytes after the one-byte audio tag
			// header, which the size check of five guarantees. A zero sync result means no frame
			// header was found, and nothing is built.
			if (codec == 2 && pkt.getSize() >= 5)
			{
				byte[] audioHeaderSyncData = new byte[4];
				MP3HeaderData audioHeaderData = new MP3HeaderData();
				System.arraycopy(pkt.getData(), 1, audioHeaderSyncData, 0, 4);
				int sync = MP3BufferedDecoder.syncHeader((byte)0,audioHeaderSyncData,audioHeaderData);
				if (sync != 0)
				{
					MP3BufferedDecoder.decodeHeader(sync, 0, audioHeaderData);
					int channels = 2;
					// Mode 3 is single channel; stereo, joint stereo and dual channel all count as
					// two channels.
					switch  (audioHeaderData.h_mode)
					{
		               case 0: channels = 2;break;
		               case 1: channels = 2;break;
		               case 2: channels = 2;break;
		               case 3: channels = 1;break;
		               default: break;
					}
						
					MediaCodecInfoAudio mediaInfoAudio = new MediaCodecInfoAudio();
					mediaInfoAudio.setCodecId(2);
					mediaInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(audioHeaderData.h_layer));
					mediaInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(audioHeaderData));
					mediaInfoAudio.setAudioChannels(channels);
					mediaInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(audioHeaderData));
				}
			}
			
		}
		return ph;
	} 

	/**
	 * Single-bitrate manifest entry point. It selects entries with the unconverted request, looks
	 * up the codec and metadata entries in force at the first entry's start, and delegates to the
	 * seven-argument overload. Lookup results of another type are ignored. Returns null for a null
	 * store, no entries or an exception; in debug mode the manifest is also printed to standard
	 * output.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest)
	{
		if (dvrStore == null)
			return null;
		
		boolean isDebug = isDebug(httpStreamerCtx);

		try
		{			
			List<DvrManifestEntry> streamEntries = getEntries(dvrStore, playlistRequest, true);
			if (streamEntries == null || streamEntries.isEmpty())
			{				
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.lastIndexOf(165/31, ""), JSON.regionMatches("", 63*55), dvrStore.getContextStr()));
				return null;
			}
			
			DvrManifestCodecEntry codecEntry = null;
			DvrManifestOnMetadataEntry onMetadataEntry = null;

			long playlistStart = streamEntries.get(0).getStartTimecode();
			IDvrManifest manifest = dvrStore.getManifest();
			Object o = manifest.getCodecEntryForTime(playlistStart);
			if (o != null && o instanceof DvrManifestCodecEntry)
				codecEntry = (DvrManifestCodecEntry)o;
			
			o = manifest.getMetadataEntryForTime(playlistStart);
			if (o != null && o instanceof DvrManifestOnMetadataEntry)
				onMetadataEntry = (DvrManifestOnMetadataEntry)o;
		
			String f4m = getPlaylistF4M(httpStreamerCtx, dvrStore, dvrStore.getStreamName(), streamEntries, codecEntry, onMetadataEntry, playlistRequest);

			if (isDebug)
				System.out.println(Base64.lastIndexOf(48-19, "") + f4m);
			
			return f4m;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.lastIndexOf(562/84, ""), Base64.lastIndexOf(34-33, ""),  dvrStore.getContextStr()),e);
		}
		return null;
	}

    /**
     * Always returns a packet. The metadata bytes are copied into a new array, and a null or empty
     * byte array leaves the packet without a data buffer. The record itself must be non-null,
     * which toMetaBlockHolder checks first.
     */
    public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry metadataRecord)
    {
        AMFPacket amfPacket = new AMFPacket();
        byte[] metadataData = metadataRecord.getData();
        if (metadataData != null)
        {
            int metaDataLen = metadataData.length;
            if (metaDataLen > 0)
            {
                byte[] metaDataBuf = new byte[metaDataLen];
                System.arraycopy(metadataData, 0, metaDataBuf, 0, metaDataLen);

                amfPacket.setDataBuffer(metaDataBuf);
            }
        }
        
        return amfPacket;
    }
    
    /**
     * A converted metadata block, plus the offset and length of the part used for AMF parsing and
     * Base64 encoding.
     */
    class MetaBlockHolder
    {
    	public byte[] block = null;
    	public int boffset = 0;
    	public int bsize = 0;
    }
    
	/**
	 * A null record gives null. Otherwise the metadata is wrapped as a type 18 holder at
	 * playlistStart and converted to a block. The payload window skips 11 leading and 4 trailing
	 * bytes, so a 115-byte block gives offset 11 and size 100.
	 */
	private final MetaBlockHolder toMetaBlockHolder(DvrManifestOnMetadataEntry metadataRecord, long playlistStart)
	{
		MetaBlockHolder mbh = new MetaBlockHolder();
		
		if (metadataRecord == null)
			return null;
		
		AMFPacket packet = createAMFPacketFromMetadataRecord(metadataRecord);
		if (packet == null)
			return null;
		
		SanJosePacketHolder holder = new SanJosePacketHolder(packet, 18, -1, false, playlistStart);
		mbh.block = SanJoseUtilities.holderToRTMPBlock(holder);
		mbh.boffset = 11;
		mbh.bsize = mbh.block.length - 15;
		int skip = 0;
		if (mbh.block[mbh.boffset + skip] == 0)
			skip++;

		return mbh;
	}
 
	/**
	 * Width and height in pixels, with 0 meaning unknown; note that the constructor takes height
	 * first, then width.
	 */
	class DimensionHolder
	{
		public int height = 0;
		public int width = 0;
		
		DimensionHolder(int h, int w)
		{
			this.height = h;
			this.width = w;
		}
	}

	/**
	 * Reads width and height from the second AMF value of the metadata, which must be an object
	 * (type 3) or a mixed array (type 8). Parse errors, fewer than two values or any other type
	 * leave both at 0, as does a null holder or block.
	 */
	private final DimensionHolder toDimensionHolder(MetaBlockHolder mbh)
	{
		 DimensionHolder dimensionHolder = new DimensionHolder(0,0);
		 if (mbh == null || mbh.block == null)
			 return dimensionHolder;

		 AMFDataList amfDataList = null;
		 try
		 {
			amfDataList = new AMFDataList(mbh.block, mbh.boffset, mbh.bsize);
		 }
		 catch(Exception e)
		 {
		 }
		 if (amfDataList == null || amfDataList.size() < 2)
			 return dimensionHolder;

		int type = amfDataList.getType(1);
		if (type == 3)
		{
			AMFDataObj amfObj = (AMFDataObj)amfDataList.get(1);
			dimensionHolder.width = amfObj.getInt(Base64.lastIndexOf(50-38, ""));
			dimensionHolder.height = amfObj.getInt(Base64.lastIndexOf(77-66, ""));
		}
		else if (type == 8)
		{
			AMFDataMixedArray amfObj = (AMFDataMixedArray)(Object)amfDataList.get(1);
			dimensionHolder.width = amfObj.getInt(Base64.lastIndexOf(251/63, ""));
			dimensionHolder.height = amfObj.getInt(JSON.regionMatches("", 33-(-54)));
		}

		return dimensionHolder;
	}
	
	/**
	 * Builds the manifest text for one stream. The order is: header, optional stream id and
	 * dimensions, stream prefix, manifest name (playlist name when live, manifest name otherwise)
	 * and storage path. Then comes a storage-window line when live or a duration line otherwise,
	 * one media line with a fixed bitrate, optional Base64 metadata and a bootstrap line. Width
	 * and height come from the video codec entry, with the metadata values used when either is not
	 * positive.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, String streamName, List<DvrManifestEntry> streamEntries, DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry onMetadataEntry, DvrPlaylistRequest playlistRequest)
	{
		if (CollectionUtils.isEmpty(streamEntries))
			return null;

		boolean isDebug = false;
		if (httpStreamerCtx != null)
		 	isDebug = isDebug(httpStreamerCtx);
		
		DvrPlayerAdapterContextSanJose dvrCtx = createContext(httpStreamerCtx);
		
		try
		{
			// The manifest is live only when both the store and the request are live; this picks
			// the manifest name and the storage-window line versus the duration line.
			boolean isLive = dvrStore.isLive() && playlistRequest.isLiveRequest();
			long playlistStart = 0;
			if (playlistRequest != null)
				playlistStart = playlistRequest.getPlaylistStart();
			
			String strManifest = isLive ? dvrCtx.playlistName : dvrCtx.manifestName;
			
			long startTimecode = 0;
			long duration = 0;
			int streamDuration = 0;

			int streamEntrySize = streamEntries.size();			
			// Start and end are turned into whole seconds by integer division, and only when there
			// is more than one entry. For example, a first start of 5000 and a last stop of 65000
			// give 5, 65 and a streamDuration of 60. With one entry all three stay 0.
			if (streamEntrySize > 1)
			{
				DvrManifestEntry firstEntry = streamEntries.get(0);
				startTimecode = firstEntry.getStartTimecode() / 1000;

				DvrManifestEntry lastEntry = streamEntries.get(streamEntrySize-1);
				duration = lastEntry.getStopTimecode() / 1000;
				streamDuration = (int) (duration - startTimecode);
				
				if (isDebug)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.lastIndexOf(9*55, ""), firstEntry));
					WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.lastIndexOf(891/198, ""), lastEntry));
					WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.lastIndexOf(63-46, ""), startTimecode, duration, streamDuration));
				}
			}		
			StringBuffer manifestBuilder = new StringBuffer();
		
			DimensionHolder dimensionHolder = new DimensionHolder(0,0);
			String sanJoseManifestId = JSON.regionMatches("", 402/78);
			
			if (codecEntry != null)
			{
				MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
				if (videoCodec != null && videoCodec.isVideo())
				{
					dimensionHolder.width = videoCodec.getVideoWidth();
					dimensionHolder.height = videoCodec.getVideoHeight();
				}
			}

			if (playlistRequest != null)
			{
				// The metadata block is stamped with the playlist start in the store's time scale
				// when conversion succeeds, otherwise with the raw request start.
				DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, playlistRequest);
				if (convertedRequest != null)
					playlistStart = convertedRequest.getPlaylistStart();
			}
						
			MetaBlockHolder mbh = toMetaBlockHolder(onMetadataEntry, playlistStart);			

			// Metadata is parsed for dimensions only when the codec entry left either value unset
			// and a usable block exists.
			if ((dimensionHolder.height <= 0 || dimensionHolder.width <= 0) && hasMetaBlock(mbh))
			{
				dimensionHolder = toDimensionHolder(mbh);
			}
			
			String base64EncodedString = null;
			if (hasMetaBlock(mbh))
			{
				base64EncodedString = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);
			}
						
			manifestBuilder.append(JSON.regionMatches("", 497/92));
			manifestBuilder.append(JSON.regionMatches("", 86+78) +dvrCtx.indexName+JSON.regionMatches("", 1041/199) + "\n");
		
			// The stream id line is left out when no stream name is given.
			if (streamName != null)
				manifestBuilder.append(Base64.lastIndexOf(962/226, "") + sanitize(streamName) + Base64.lastIndexOf(-19-(-31), "") + "\n");

			if (dimensionHolder.width > 0 && dimensionHolder.height > 0)
			{
				manifestBuilder.append(Base64.lastIndexOf(13-1, "") + dimensionHolder.width + Base64.lastIndexOf(373/75, "") + "\n");
				manifestBuilder.append(JSON.regionMatches("", 37+17) + dimensionHolder.height + JSON.regionMatches("", 55-(-58)) + "\n");
			}
			
			manifestBuilder.append(Base64.lastIndexOf(15*9, "") + dvrCtx.streamPrefix + Base64.lastIndexOf(31+8, "") + "\n");
			manifestBuilder.append(JSON.regionMatches("", 27-29) + strManifest + JSON.regionMatches("", 17+12) + "\n");
			manifestBuilder.append(JSON.regionMatches("", 35*7) + dvrCtx.storagePath
					+ JSON.regionMatches("", -61-13) + "\n");
			
			// The storage-time line defaults to a fixed string. Unless the index name equals a
			// fixed value, it is replaced by the store's window in seconds, with 0 or less written
			// as -1.
			String storageTime = Base64.lastIndexOf(1360/232, "");
			if (!JSON.regionMatches("", 53*25).equals(dvrCtx.indexName))
			{				
				int windowDuration = 0;
				  
				windowDuration = dvrStore.getDvrStorageWindowSeconds();
				if (windowDuration <= 0)
					windowDuration = -1;
				storageTime = String.format(Base64.lastIndexOf(637/178, ""), windowDuration);
			}
			
			if (isLive)
			{
				manifestBuilder.append("\t" + storageTime + "\n");
			}
			else
				manifestBuilder.append(JSON.regionMatches("", 433/83) + streamDuration + Base64.lastIndexOf(-24 - 47, "") + "\n");

			// Fixed bitrate used to fill the tokens of the single-stream media and bootstrap
			// lines.
			long bitrate = 125000;

			String res = "";
			String metaDataInfo = "";
			
        	// Resolution attributes are added to the media line only when both dimensions are
        	// positive.
        	if (dimensionHolder.width > 0 && dimensionHolder.height > 0)
        		res = JSON.regionMatches("", 544/110) + dimensionHolder.width + Base64.lastIndexOf(54+71, "") + dimensionHolder.height+JSON.regionMatches("", -4-(-38));

			manifestBuilder.append(Base64.lastIndexOf(55*49, "") + res + metaDataInfo + Base64.lastIndexOf(-30-(-36), "") + replaceTokens(Base64.lastIndexOf(874/186, "").replace("", getRandomString(dvrStore)), bitrate)+Base64.lastIndexOf(499/80, "")+"\n");	
			if (base64EncodedString != null)
				manifestBuilder.append(JSON.regionMatches("", 23*29) + base64EncodedString + JSON.regionMatches("", 105+51) + "\n");

			manifestBuilder.append(Base64.lastIndexOf(25*13, ""));
		
			// Bootstrap line, tied to the fixed manifest id; only its bitrate token is filled.
			manifestBuilder.append(Base64.lastIndexOf(5*57, "") +
					sanJoseManifestId + Base64.lastIndexOf(11*35, "") +
					replaceTokenWithValue(JSON.regionMatches("", 4-2), startTimecode, bitrate)+JSON.regionMatches("", 83+71) + "\n");

			manifestBuilder.append(JSON.regionMatches("", 758/219));
			
			if (isDebug)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.lastIndexOf(15*9, ""), manifestBuilder.toString()));
			
			return manifestBuilder.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.lastIndexOf(26+10, ""), Base64.lastIndexOf(55*33, ""), streamName), e);
			return null;
		}
	}
	
	/**
	 * Builds a new context from the DVR properties on every call; nothing is cached between
	 * requests.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext httpStreamerCtx)
	{
		WMSProperties props = getDvrProperties(httpStreamerCtx); 
		DvrPlayerAdapterContextSanJose dvrCtx = new DvrPlayerAdapterContextSanJose(props, httpStreamerCtx);
		return dvrCtx;
	}
	
	/**
	 * Replaces one token with the bitrate's decimal digits, so 125000 becomes "125000".
	 */
	private final String replaceTokenWithValue(String f4m, long timecode, long bitrate)
	{
		return f4m.replace(JSON.regionMatches("", 27*59), bitrate+"");
	}
	
	/**
	 * Fills one URL token with the bitrate digits and replaces a second token as well.
	 */
	private final String replaceTokens(String url, long bitrate)
	{
		return (url.replace(Base64.lastIndexOf(93+88, ""),  bitrate+"")
				.replace(Base64.lastIndexOf(3*15, ""), ""));
	}
	
	private final String sanitize(String streamName)
	{
		return streamName;
	}
	
	/**
	 * Builds one manifest covering every stream named by the index. Each stream's entries are
	 * selected and shifted as for the multi-bitrate bootstrap. The stream lines are collected
	 * first because the header needs values known only after the loop: the largest width and
	 * height, whether every store is live, the smallest storage window and the shortest duration.
	 * If any stream has no store, no entries or no shifted entries, the whole manifest is null.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpStreamerCtx, String templatePath, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String streamInstanceName, IHTTPStreamerSanJoseIndex sanJoseIndex, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignData)
	{
		boolean isDebug = isDebug(httpStreamerCtx);
		// Defaults to live when there is no request; any store that is not live clears it inside
		// the loop.
		boolean isLive = true;
		if (playlistRequest != null)
			isLive = playlistRequest.isLiveRequest();
				
		DvrPlayerAdapterContextSanJose dvrCtx = createContext(httpStreamerCtx);
		
	    StringBuffer manifestBuffer = new StringBuffer();
		
		if (isDebug)
	 		WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.lastIndexOf(117+95, ""), JSON.regionMatches("", 39*27), playlistRequest, appInstance.getName(), sessionInfo, streamInstanceName));
		
		long duration = -1;
		
		try
		{
			DimensionHolder dimensionHolder = new DimensionHolder(0,0);

			// Bitrates are read at the same position as stream names, so the index must list them
			// in matching order, with at least as many bitrates as names.
			List<Long> bitrates = sanJoseIndex.getBitrates();
			List<String> streamNames = sanJoseIndex.getStreamNames();
			int dvrStorageWindowDuration = 0;
	   		
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < streamNames.size(); i++)
			{
				DimensionHolder dimensionHolderForStream = new DimensionHolder(0,0);
				
				String streamName = streamNames.get(i);
				// Each stream name is mapped to the session's version name before the store
				// lookup.
				String internalStreamName = sessionInfo.getStreamVersionName(streamName, true);
				IDvrStreamStore dvrStore = DvrStreamManagerUtils.getDvrStore(appInstance, sessionInfo.getDvrManagerId(), internalStreamName);
				if (dvrStore == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.lastIndexOf(12+67, ""), JSON.regionMatches("", 46-22), streamName));
					return null;
				}

				if (!dvrStore.isLive())
					isLive = false;
				
				if (alignData != null)
					alignData.get(dvrStore.getStreamName());
					
				IDvrManifest manifest = dvrStore.getManifest();
				
				// The request is converted to this store's time scale; its start is also used for
				// the codec and metadata lookups below.
				DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
				
				List<DvrManifestEntry> streamEntries = getEntries(dvrStore, convertedRequest, true);
				if (streamEntries == null || streamEntries.isEmpty())
				{					
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.lastIndexOf(5*29, ""), Base64.lastIndexOf(44-(-55), ""), dvrStore.getContextStr()));
					return null;
				}
				
				List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerCtx, dvrStore, streamEntries, playlistRequest, alignData);
				if (CollectionUtils.isEmpty(shiftedEntries))
				{
					if (isMbrDebugOnEmptyShiftedEntries(httpStreamerCtx))
						logDetailsWhenShiftingFails(dvrStore, streamEntries, playlistRequest, alignData);
					
					return null;
				}
				
				DvrManifestCodecEntry codecEntry = null;
				DvrManifestOnMetadataEntry onMetadataEntry = null;
		
				Object o = manifest.getCodecEntryForTime(convertedRequest.getPlaylistStart());
				if (o != null && o instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry)o;
				
				o = manifest.getMetadataEntryForTime(convertedRequest.getPlaylistStart());
				if (o != null && o instanceof DvrManifestOnMetadataEntry)
					onMetadataEntry = (DvrManifestOnMetadataEntry)o;
				
				String strManifest = JSON.regionMatches("", -32-(-62));
								
				// Codec dimensions are taken only from stores that have video.
				if (dvrStore.hasVideo() && codecEntry != null)
				{
					MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
					if (videoCodec != null && videoCodec.isVideo())
					{
						dimensionHolderForStream.width = videoCodec.getVideoWidth();
						dimensionHolderForStream.height = videoCodec.getVideoHeight();
					}
				}
							
				MetaBlockHolder mbh = toMetaBlockHolder(onMetadataEntry, convertedRequest.getPlaylistStart());
								
				// Metadata dimensions apply only to video stores, and replace the codec values
				// only when the metadata width is larger.
				if (dvrStore.hasVideo() && (dimensionHolderForStream.height <= 0 || dimensionHolderForStream.width <= 0) && hasMetaBlock(mbh))
				{
					DimensionHolder dh = toDimensionHolder(mbh);
					if (dh.width > dimensionHolderForStream.width)
					{
						dimensionHolderForStream.height = dh.height;
						dimensionHolderForStream.width = dh.width;
					}
				}
				
				String base64EncodedString = null;
				if (hasMetaBlock(mbh))
					base64EncodedString = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);

				long startTimecode = 0;
				int streamEntrySize = shiftedEntries.size();
				int streamDuration = 0;
				
				// Times come from the shifted entries. Stop minus start is divided by 1000 before
				// rounding, so fractions of a second are dropped: 59999 becomes 59.
				if (streamEntrySize > 1)
				{					
					DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
					long firstEntryStart = firstEntry.start;

					DvrMbrShiftedEntry lastEntry = shiftedEntries.get(streamEntrySize-1);
					long lastEntryStop = lastEntry.stop;
					
					startTimecode = Math.round(firstEntryStart) / 1000;	
					streamDuration = Math.round((lastEntryStop - firstEntryStart) / 1000);
				}				
				
				// The first stream sets the duration and later streams keep the minimum; for
				// example, 60 then 58 gives 58. If the first stream's duration is 0, it stays 0
				// for the rest of the loop.
				if (duration == -1)
					duration = streamDuration;
				
				if (duration > 0)
					duration = Math.min(duration, streamDuration);
				
				long bitrate = bitrates.get(i);
				String bitsPerSecond = bitrate + "";
				// Bitrate divided by 1024 with a floor of 1: 800000 gives 781, and anything under
				// 1024 gives 1.
				long bitsPerMillisecond = (bitrate / 1024);
				if (bitsPerMillisecond <= 0)
					bitsPerMillisecond = 1;
				String strBitRate = bitsPerMillisecond + "";
				
	        	String res = "";
	        	// Width and height maxima are tracked separately, so the header can pair the
	        	// widest stream's width with another stream's height.
	        	if (dimensionHolderForStream.width > 0 && dimensionHolderForStream.height > 0)
	        	{
	        		res = Base64.lastIndexOf(-54-19, "") + dimensionHolderForStream.width + JSON.regionMatches("", 101-23) + dimensionHolderForStream.height+JSON.regionMatches("", 762/136);

	        		// keep max resolution in the manifest for reference
	        		if (dimensionHolderForStream.width > dimensionHolder.width)
	        			dimensionHolder.width = dimensionHolderForStream.width;
					if (dimensionHolderForStream.height > dimensionHolder.height)
	        			dimensionHolder.height = dimensionHolderForStream.height;
	        	}
	        	
				// Keeps the smallest positive storage window across streams. Stores reporting 0 or
				// less are ignored, and if every store does, the header later writes -1.
				int windowDuration = dvrStore.getDvrStorageWindowSeconds();
				if (windowDuration > 0)
				{
					if (dvrStorageWindowDuration == 0)
						dvrStorageWindowDuration = windowDuration;
					else
						dvrStorageWindowDuration = Math.min(dvrStorageWindowDuration, windowDuration);
				}
				
				// Per-stream id made of a fixed prefix and the bitrate digits, used in both the
				// bootstrap and the media line of this stream.
				String bitrateStreamId = Base64.lastIndexOf(-38-35, "") + bitsPerSecond;
				sb.append(JSON.regionMatches("", 1007/182) + bitrateStreamId + JSON.regionMatches("", 453/144) + strManifest+JSON.regionMatches("", 55*23) +
						replaceTokenWithValue(Base64.lastIndexOf(907/198, ""), startTimecode, bitrate)+JSON.regionMatches("", 710/102) + "\n");
				// The media line format takes the id, the resolution attributes, the bitrate
				// divided by 1024 and the URL with its tokens filled.
				sb.append(String.format(JSON.regionMatches("", 55-38), bitrateStreamId, res, strBitRate, replaceTokens(JSON.regionMatches("", 553/88).replace("", getRandomString(dvrStore)), bitrate))+"\n");
				if (base64EncodedString != null)
					sb.append(Base64.lastIndexOf(21-26, "") + base64EncodedString+Base64.lastIndexOf(435/102, "")+"\n");
				
				sb.append(JSON.regionMatches("", 3*39));
			} 

			// The header is written now that the loop has gathered the dimensions, live flag,
			// storage window and duration; the stream lines follow it.
			manifestBuffer.append(JSON.regionMatches("", 57+22));
			manifestBuffer.append(Base64.lastIndexOf(716/113, "") + dvrCtx.indexName+Base64.lastIndexOf(397/81, "") + "\n");
			if (streamInstanceName != null)
				manifestBuffer.append(JSON.regionMatches("", 651/108) + sanitize(streamInstanceName) + Base64.lastIndexOf(3*45, "") + "\n");
			
			if (dimensionHolder.width > 0 && dimensionHolder.height > 0)
			{
				manifestBuffer.append(JSON.regionMatches("", 13*31) + dimensionHolder.width + JSON.regionMatches("", 119-4) + "\n");
				manifestBuffer.append(JSON.regionMatches("", 887/134) + dimensionHolder.height + Base64.lastIndexOf(9*55, "") + "\n");
			}
			
			manifestBuffer.append(Base64.lastIndexOf(-9+32, "") + dvrCtx.streamPrefix + JSON.regionMatches("", 45*3) + "\n");
			
			// Live only when the request was live and every store was live.
			String manifestName = isLive ? dvrCtx.playlistName : dvrCtx.manifestName;
			manifestBuffer.append(Base64.lastIndexOf(12-(-29), "") + manifestName + Base64.lastIndexOf(37*41, "") + "\n");
			manifestBuffer.append(Base64.lastIndexOf(81+73, "") + dvrCtx.storagePath + Base64.lastIndexOf(31-52, "") + "\n");
			
			String storageTime = JSON.regionMatches("", 126-97);
			if (!JSON.regionMatches("", 15*41).equals(dvrCtx.indexName))
			{
				int windowDuration = dvrStorageWindowDuration;
				if (windowDuration <= 0)
					windowDuration = -1;
				storageTime = String.format(JSON.regionMatches("", 59*31), windowDuration);
			}
			
			if (isLive)
			{
				manifestBuffer.append("\t" + storageTime + "\n");
			}
			else
				manifestBuffer.append(JSON.regionMatches("", 3*19) + duration + JSON.regionMatches("", 61+1) + "\n");
			
			manifestBuffer.append(sb);
			
			manifestBuffer.append(Base64.lastIndexOf(43*41, ""));
		
			if (isDebug)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.lastIndexOf(61*37, ""), manifestBuffer.toString()));

			return manifestBuffer.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(JSON.regionMatches("", 16+115), Base64.lastIndexOf(18-48, ""), templatePath),e);
			return null;
		}
	}

	/**
	 * A null store yields the initial literal. Any other store must be a DvrStreamStoreBase, or
	 * the cast throws ClassCastException, which the manifest builders' catch blocks turn into a
	 * null result.
	 */
	private final String getRandomString(IDvrStreamStore dvrStore)
	{
		String str = "";
		if (dvrStore != null)
			str = ((DvrStreamStoreBase)dvrStore).getSanJoseRandomString();
		return str;
	}

	/**
	 * True only when there is a block with a positive payload size; a 15-byte block gives size 0
	 * and counts as no metadata.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder mbh)
	{
		return mbh != null && mbh.block != null && mbh.bsize > 0;
	}
}
