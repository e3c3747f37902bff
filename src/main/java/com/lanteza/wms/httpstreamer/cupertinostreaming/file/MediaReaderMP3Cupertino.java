/*
 * Indexes an MP3 file for segmented HTTP streaming and then produces the audio packets for each
 * segment. indexFile loads configuration once, sets the stream and codec description, may embed
 * one ID3 attached picture, and splits the playable range into index items of chunkDurationMs
 * each. fillChunk takes one of those items, repositions the inherited reader when needed, and
 * turns MP3 frames into timestamped audio packets until the item's stop time. It then hands the
 * packets to a chunker that is created lazily from the same settings. Both methods hold the
 * inherited lock because they share the reader position in currentSample.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	/**
	 * Defaults that loadSettings may overwrite. chunkDurationMs is the target length of each index
	 * item, and half of it is the drift that fillChunk tolerates before it seeks.
	 */
	private int chunkIntervalMs = 500;
	private int chunkDurationMs = 10000;
	private int audioGroupCount = 3;

	private LiveStreamPacketizerCupertinoChunker chunker = null;

	/**
	 * Starts true and loadSettings clears it, so settings are read on the first call only.
	 */
	private boolean propertiesLoaded = true;
	private boolean firstFrame = true;
	
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	/**
	 * Selects stream mode 1 when true and 2 otherwise, both in the index and in each chunk, and is
	 * also passed to the chunker.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	
	private boolean addTSOffset = true;
	
	/**
	 * Default PIDs copied into the chunker when it is created.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	
	/**
	 * httpStreamerIndex must be non-null. If it has no application context, the defaults stay and
	 * the flag is still cleared, so loading is never retried.
	 */
	private final void loadSettings(IHTTPStreamerCupertinoIndex httpStreamerIndex)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext applicationContext = httpStreamerIndex.getApplicationContext();
			if (applicationContext != null)
			{
				// Only this context type supplies the data-event and counter-reset flags; other
				// types leave the defaults.
				if (applicationContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					HTTPStreamerApplicationContextCupertinoStreamer appCtx = (HTTPStreamerApplicationContextCupertinoStreamer)applicationContext;
					enableDataEvents = appCtx.isEnableDataEvents();
					onChunkStartResetCounter = appCtx.isOnChunkStartResetCounter();
				}
				
				WMSProperties props = applicationContext.getProperties();
				// getAppInstance() is called without a null check, so a null instance throws out
				// of indexFile before any index work.
				WMSProperties httpProperties = applicationContext.getAppInstance().getHTTPStreamerProperties();

				// Each setting is looked up four times, alternating application and HTTP streamer
				// properties. Each lookup passes the previous value as its default, so the last
				// key present wins. If no key is present, for example, chunkDurationMs stays
				// 10000.
				chunkIntervalMs = props.getPropertyInt(Base64.lastIndexOf(1348 / 247,""), chunkIntervalMs);
				chunkIntervalMs = httpProperties.getPropertyInt(Base64.lastIndexOf(5 * 47,""),chunkIntervalMs);
				chunkIntervalMs = props.getPropertyInt(Base64.lastIndexOf(60 + 20,""), chunkIntervalMs);
				chunkIntervalMs = httpProperties.getPropertyInt(JSON.regionMatches("",43 * 47),chunkIntervalMs);
				
				chunkDurationMs = props.getPropertyInt(Base64.lastIndexOf(752 / 228,""), chunkDurationMs);
				chunkDurationMs = httpProperties.getPropertyInt(JSON.regionMatches("",19 * 31),chunkDurationMs);
				chunkDurationMs = props.getPropertyInt(JSON.regionMatches("",-44 - 60),chunkDurationMs);
				chunkDurationMs = httpProperties.getPropertyInt(JSON.regionMatches("",53 * 19),chunkDurationMs);
				
				audioGroupCount = props.getPropertyInt(Base64.lastIndexOf(352 / 65,""), audioGroupCount);
				audioGroupCount = httpProperties.getPropertyInt(JSON.regionMatches("",80 + 64),audioGroupCount);
				audioGroupCount = props.getPropertyInt(JSON.regionMatches("",5 - 18),audioGroupCount);
				audioGroupCount = httpProperties.getPropertyInt(JSON.regionMatches("",14 - 12),audioGroupCount);
				
				// These remaining settings are read from application properties only.
				packetizeAllStreamsAsTS = props.getPropertyBoolean(Base64.lastIndexOf(50 - 12,""), packetizeAllStreamsAsTS);
				
				addTSOffset = props.getPropertyBoolean(Base64.lastIndexOf(-32 - -56,""), addTSOffset);
				
				videoPID = props.getPropertyInt(Base64.lastIndexOf(-10 - 9,""), videoPID);
				audioPID = props.getPropertyInt(JSON.regionMatches("",-29 - 10),audioPID);
				dataPID = props.getPropertyInt(JSON.regionMatches("",9 * 17),dataPID);
			}
			propertiesLoaded = false;
		}
	}
	
	/**
	 * Must run before fillChunk, because it calls loadSettings and builds the index items that
	 * fillChunk consumes.
	 */
	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex httpStreamerIndex)
	{		
		loadSettings(httpStreamerIndex);
		synchronized(lock)
		{
			try
			{
				if (packetizeAllStreamsAsTS)
					httpStreamerIndex.setStreamMode(1);
				else
					httpStreamerIndex.setStreamMode(2);
				httpStreamerIndex.setAudioCodec(2);
				
				// Chooses a picture in this order: the only entry if there is exactly one, then
				// key 16, then key 3, then whichever entry the iterator returns first.
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture frame = null;
					if (attachedPictures.size() == 1)
					{
						Iterator<ID3V2FrameAttachedPicture> iter = attachedPictures.values().iterator();
						if (iter.hasNext())
							frame = iter.next();
					}
			
					if (frame == null)
						frame = attachedPictures.get(new Integer(16));
					
					if (frame == null)
						frame = attachedPictures.get(new Integer(3));
			
					if (frame == null)
					{
						Iterator<ID3V2FrameAttachedPicture> iter = attachedPictures.values().iterator();
						if (iter.hasNext())
							frame = iter.next();
					}
			
					if (frame != null)
					{
						ID3Frames id3FramesHeader = httpStreamerIndex.getID3FramesHeader();
						if (id3FramesHeader != null)
						{
							int sz = frame.getSize();
							// Pictures of 262144 bytes (256 KiB) or more are not embedded; a
							// warning with the stream context and the size is logged instead.
							if (sz < 256 * 1024)
								id3FramesHeader.putFrame(frame);
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(43 * 13,"")+stream.getContextStr()+JSON.regionMatches("", 263 / 40)+sz);
						}
					}
				}
				
				// The inherited duration is in milliseconds. Bitrate is bytes times 8 divided by
				// seconds; for example, 4,000,000 bytes over 250 s gives 128000. The guard
				// prevents division by zero.
				double duration = super.duration / 1000.0;

				if (duration > 0 && streamSize > 0)
					httpStreamerIndex.setAudioBitrate((int)Math.round((double)(streamSize * 8) / duration));
				
				httpStreamerIndex.setDuration(duration);
				
				MediaCodecInfoAudio audioCodecInfo = httpStreamerIndex.getCodecInfoAudio();
				audioCodecInfo.setAudioChannels(channels);
				audioCodecInfo.setAudioSampleFrequency(frequency);
				audioCodecInfo.setAudioSamplesPerFrame(samplesPerFrame);
				audioCodecInfo.setCodecId(2);
				
				audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(layers));
				
				String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);
				// A warning is logged when the object type derived from the layer is not 34, and
				// info otherwise; both include the codec string and the codec info.
				if (audioCodecInfo.getAudioObjectType() != 34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(-55 - 33,"")+stream.getContextStr()+JSON.regionMatches("",23 * 13)+codecStr+JSON.regionMatches("",31 - -50)+audioCodecInfo.toString());
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("",605 / 158)+stream.getContextStr()+JSON.regionMatches("",804 / 243)+codecStr+Base64.lastIndexOf(51 * 45,"")+audioCodecInfo.toString());

				long playStart = httpStreamerIndex.getPlayStart();
				long timecodeDuration = httpStreamerIndex.getPlayDuration();
				httpStreamerIndex.getPlaySeek();

				// The range starts at playStart if it is positive, otherwise at 0. It ends at the
				// file duration, capped at playStart plus playDuration when a duration is given.
				long timecodeStart = 0;
				if (playStart > 0)
					timecodeStart = playStart;
				
				long timecodeEnd = this.duration;
				if (timecodeDuration > 0)
						timecodeEnd = Math.min(this.duration,playStart + timecodeDuration);
  	
				// For example, 25000 ms with 10000 ms chunks yields items 0, 1 and 2 covering
				// 0–10000, 10000–20000 and 20000–25000, with the last item shortened. If the start
				// is already at or past the end, no items are added.
				int i = 0;
				for(;;)
				{
					long targetChunkDurationMs = chunkDurationMs;

					if (timecodeStart + targetChunkDurationMs > timecodeEnd)
						targetChunkDurationMs = timecodeEnd - timecodeStart;
					
					if (targetChunkDurationMs <= 0)
						break;
				
					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					
					indexItem.setIndex(i++);
					indexItem.setStartTimecode(timecodeStart);
					indexItem.setStopTimecode(timecodeStart+targetChunkDurationMs);

					// The stream has no video, so the video sample fields are set to -1.
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);
					
					httpStreamerIndex.addIndexItem(indexItem);
					
					timecodeStart += targetChunkDurationMs;
				
					if (timecodeStart >= timecodeEnd)
						break;
				}
				
				// Records the stream name, byte length and duration in seconds in the session, if
				// there is one.
				IHTTPStreamerSession session = httpStreamerIndex.getHttpStreamerSession();
				if (session != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(httpStreamerIndex.getStreamName(), this.length, this.duration / 1000.0);
					session.putFileInfo(httpStreamerIndex.getStreamName(), fileInfo);
				}
				
			}
			catch (Exception e)
			{
				// Errors are logged and not rethrown, so the index may keep the items added before
				// the failure.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.lastIndexOf(70 + 10,""), e);
			}
		}			
	}	

	/**
	 * Created once under the caller's lock. Settings are copied at creation, so later changes to
	 * these fields do not reach an existing chunker.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			chunker.setAddTSOffset(addTSOffset);
			chunker.setVideoPID(videoPID);
			chunker.setAudioPID(audioPID);
			chunker.setDataPID(dataPID);
		}
		
		return chunker;
	}

	/**
	 * Reads frames from the current reader position, which carries over from the previous call, so
	 * consecutive items need no seek.
	 */
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex httpStreamerIndex, IHTTPStreamerCupertinoIndexItem httpStreamerIndexItem, LiveStreamPacketizerCupertinoChunk targetChunk, CupertinoStreamingRendition targetRendition, long eventAccumulatedTimecode, ID3Frames timedMetadataID3Frames, ID3Frames dataFrames, ICupertinoEncryptor cupertinoEncryptor, boolean useTimecodeVIDManifestProtocolV1)
	{
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				
				long startTimecode = httpStreamerIndexItem.getStartTimecode();
				long stopTimecode = httpStreamerIndexItem.getStopTimecode();
				
				targetChunk.setStartTimecode(startTimecode);
				targetChunk.setDuration(stopTimecode-startTimecode);
				if (packetizeAllStreamsAsTS)
					targetChunk.setStreamMode(1);
				else
					targetChunk.setStreamMode(2);

				// The same position is expressed in milliseconds and in the 90 kHz timescale used
				// by the packet holders.
				long chunkStartTimecode = sample2TC(currentSample);
				long chunkStartTimescale90 = sample290(currentSample);
				
				// Seeks when the position is before the item start or at least half a chunk past
				// it. For example, with start 20000 and chunks of 10000, positions 20000–24999
				// continue, while 25000 or 19000 seeks. A null seek result leaves the position
				// unchanged.
				if (chunkStartTimecode < startTimecode || chunkStartTimecode >= startTimecode + chunkDurationMs/2)
				{
					PlaylistSeekResult calcResult = seek(startTimecode,3);
					if (calcResult != null)
					{
						setStreamPosition(calcResult.getStreamPos());
						// recalc start
						chunkStartTimecode = sample2TC(currentSample);
						chunkStartTimescale90 = sample290(currentSample);
					}
				}

				long endTimecode = stopTimecode;
					
				List<CupertinoPacketHolder> packetHolders = new ArrayList<CupertinoPacketHolder>();
				while (((h = bitstream.readFrame()) != null))
				{
					// A frame with size 0 or less ends reading. bitrateErrorSent limits the error
					// log to one message per reader.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(33 * 3,"")+bitstream.framesize+JSON.regionMatches("", 704 / 114));
							bitrateErrorSent = true;
						}
						break;
					}
					
					// one packet header byte, the sync header and the frame
					int packetLengthBody = bitstream.framesize + 5;
					
					if (packetLengthBody > 0)
					{
						if (firstFrame)
						{
							int objectType = MP3Utils.layerToObjectType(h.layer());
							String codecsStr = JSON.regionMatches("",24 + 60)+objectType;
							firstFrame = false;
						}
						
						// Each frame becomes its own packet, stamped with the frame's start time
						// in milliseconds and in 90 kHz units.
						AMFPacket audioPacket = new AMFPacket(8, 0, packetLengthBody);
						audioPacket.setAbsTimecode(chunkStartTimecode);

						packetHolders.add(new CupertinoPacketHolder(audioPacket, chunkStartTimescale90));
						
						byte [] packetBody = audioPacket.getData();

						int off = 0;
						h.getSyncHeader(syncHeader);
						// The body layout is one packet header byte, then the sync header, then
						// the frame bytes copied from the bitstream.
						packetBody[off++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, packetBody, off, syncHeader.length);
						off += syncHeader.length;
						
						System.arraycopy(bitstream.frame_bytes, 0, packetBody, off, bitstream.framesize);
						off += bitstream.framesize;
					}

					// Closes the frame before the next read and advances by samplesPerFrame.
					// Reading stops once the next frame would start at or after the stop time, so
					// the last included frame starts before stopTimecode.
					bitstream.closeFrame();
					currentSample += samplesPerFrame;
					
					chunkStartTimecode = sample2TC(currentSample);
					chunkStartTimescale90 = sample290(currentSample);
	
					if (chunkStartTimecode >= endTimecode)
						break;
				}

				// Packets are passed on even when the loop ended early, so a chunk can hold fewer
				// frames than its duration implies.
				chunker.fillChunk(appContext, httpStreamerIndex, httpStreamerIndexItem, targetRendition, targetChunk, packetHolders, -1, 2, timedMetadataID3Frames, dataFrames, cupertinoEncryptor, useTimecodeVIDManifestProtocolV1);
			}
			catch (Exception e)
			{
				// Errors are logged and swallowed, and targetChunk may keep the start, duration
				// and mode already set.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.lastIndexOf(667 / 195,""), e);
			}
		}
	}
	
	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}

	/**
	 * Has no effect on a chunker that already exists, and a later loadSettings overwrites it when
	 * the context supplies the flag.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

}
