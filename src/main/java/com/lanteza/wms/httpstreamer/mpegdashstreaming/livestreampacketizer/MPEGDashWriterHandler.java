/*
 * Turns a live stream's buffered audio and video packets into fragmented MP4 segments for
 * MPEG-DASH, one chunk at a time, and serves them back by chunk id or by time. A chunk runs from
 * startChunk through addToChunk to endChunk. endChunk sorts the buffered packets by timecode and,
 * when an encryptor is set, encrypts the samples with CENC. It then writes combined, audio-only
 * and video-only media segments plus matching init segments into chunk set 0. Codec changes, chunk
 * boundaries and media packets are also recorded as sequenced repeater holders that can be fetched
 * and replayed elsewhere. One lock object, shared with the chunk sets, guards the buffers, codec
 * info, bitrates and repeater history, and indexStream reads that state to fill a live index item.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.ILiveStreamPacketizerChunkWriter;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItemH264;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Chunk writer callbacks driven by packetHandler. init must run first, because it sets the
 * packetizer, reads the tuning properties and creates chunk set 0, which chunk writes store into.
 */
public class MPEGDashWriterHandler implements ILiveStreamPacketizerChunkWriter {

	protected static final Class<MPEGDashWriterHandler> CLASS = MPEGDashWriterHandler.class;
	protected static final String CLASSNAME = "";
	
	protected IApplicationInstance appInstance = null;

	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	protected static final int VIDEOTRACKID = 2;
	protected static final int AUDIOTRACKID = 1;

	/** Packetizer reference. */
	protected LiveStreamPacketizerMPEGDash liveStreamPacketizer = null;
	

	/** Audio codec info for this finite stream. */
	protected MediaCodecInfoAudio codecInfoAudio=null;

	/** Video codec info for this finite stream. */
	protected MediaCodecInfoVideo codecInfoVideo=null;

	/** Handles incoming packets. */
	protected LiveStreamPacketizerPacketHandler packetHandler = new LiveStreamPacketizerPacketHandler();

	/** Media stream being processed. */
	protected IMediaStream stream = null;

	/** Media stream name. */
	protected String streamName = Base64.lastIndexOf(45 * 45, "");

	/** Synchronize access to this object. */
	protected Object lock = new Object();

	/** Start timecode of the current chunk. */
	protected long startTimecode=-1L;

	/** Audio and video codec ids of the current chunk. */
	protected int audioCodecId=-1,videoCodecId=-1;

	/** Audio and Video codec packet buffers. This buffer is used to support sorting of fast data rate behaviors. */
	protected List<LiveStreamPacketizerPacketHolder> audioPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	protected List<LiveStreamPacketizerPacketHolder> videoPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();

	/** Current id of the finite stream chunk being processed. */
	protected long chunkId = 1;

	/** Chunk sets; only index 0 is populated by this writer. */
	protected MPEGDashChunkSet[] chunkSets = new MPEGDashChunkSet[4];

	/** chunks to keep after trimming. */
	private int trimCount = 5;
	/** limits verbose logging to this many chunks */
	private int chunkLimit = 10;

	/**
	 * debugLogs adds per-chunk timing logs in createChunkM4S; debugIndex logs each entry built by
	 * indexStream.
	 */
	private boolean debugLogs=false, debugIndex=false;

	/**
	 * Most chunks listed by indexStream; older chunk ids are dropped from the front of the window.
	 */
	private int indexChunkCount = 5;
	/**
	 * Chunks of repeater history to keep: trimRepeaters drops holders whose chunk id is more than
	 * this many below the chunk being closed.
	 */
	private int repeaterChunkWindow = 5;
	/**
	 * Audio and video bitrates stay -1 until the first chunk with a positive duration measures
	 * them; after that they are not recomputed.
	 */
	private long audioBitrate = -1;
	private long videoBitrate = -1;
	/**
	 * Divides the millisecond stop timecode when it is scaled into the video timescale: 10000 ms *
	 * 90000 / 1000 = 900000.
	 */
	private int timeDivisor = 1000;
	/**
	 * Frames per second, measured from the first video chunk that has a duration and then kept.
	 */
	private double frameRate = -1;
	private boolean mpdPublishTime = false;
	/**
	 * Target chunk length in milliseconds, read from properties in init and handed to
	 * packetHandler.
	 */
	private int chunkDurationTarget = 10000;
	private CencInfo encInfo = null;
	/**
	 * Built in endChunk from encInfo just before createChunkM4S runs; while it is non-null,
	 * samples are encrypted and auxiliary data is collected.
	 */
	private ICencEncryptor encryptor = null;
	/**
	 * KID last logged by startChunk, so a key change is logged once rather than on every chunk.
	 */
	private String lastKid = null;

	/**
	 * Next repeater sequence number; each new holder takes the current value and the counter then
	 * advances by one, so sequences rise by one per holder.
	 */
	private long repeaterSequence = 0;
	/**
	 * Repeater history in sequence order, oldest first; getRepeaterItemsMPEGDash relies on that
	 * order to index by sequence offset.
	 */
	private List<MPEGDashRepeaterHolder> repeaterItems = new ArrayList<MPEGDashRepeaterHolder>();
	/**
	 * Largest size repeaterItems has reached after a trim.
	 */
	private int repeaterMaxSize = 0;
	private String sharedSecret = null;

	/**
	 * Delegates to the packetizer, so it needs init to have set liveStreamPacketizer.
	 */
	protected String getContextStr()
	{
		return liveStreamPacketizer.getContextStr();
	}
	
	/**
	 * Returns the measured audio bitrate, or 0 while it is still -1.
	 */
	public long getBitrateAudio()
	{
		synchronized(lock)
		{
			if (audioBitrate >= 0)
				return audioBitrate;
		}
		return 0;
	}

	public long getBitrateVideo()
	{
		synchronized(lock)
		{
			if (videoBitrate >= 0)
				return videoBitrate;
		}
		return 0;
	}

	/**
	 * Calling both getters while holding lock works because Java monitors are reentrant, and the
	 * sum is taken within one lock hold.
	 */
	public long getBitrate()
	{
		synchronized(lock)
		{
			return getBitrateAudio() + getBitrateVideo();
		}
	}

	/**
	 * Creates a fresh chunk set in slot i, replacing any earlier one together with what it held;
	 * giving it the writer's lock makes its access serialize with this class's.
	 */
	private final MPEGDashChunkSet createChunkSet(int i)
	{		
		MPEGDashChunkSet c = chunkSets[i] = new MPEGDashChunkSet();
		
		c.setLock(lock);
		
		// Only slot 0 receives mime types from this method.
		switch(i)
		{
			case 0:
				c.setAudioMimeType(JSON.regionMatches("", 19 * 15));
				c.setVideoMimeType(JSON.regionMatches("", 105 + 12));
				c.setMediaMimeType(Base64.lastIndexOf(5 * 17, ""));
				break; 
		}
		return c;
	}
	
	/**
	 * Drops buffered packets, restarts chunk numbering at 1 and replaces chunk set 0, discarding
	 * the stored segments; codec info, bitrates and repeater history are left unchanged.
	 */
	protected void doReset()
	{
		synchronized (lock)
		{			
			startTimecode=-1;
			audioPackets.clear();
			videoPackets.clear();
			chunkId = 1;
			
			createChunkSet(0);
		}
	}


	/**
	 * Reads tuning values from the packetizer's properties, each falling back to the field's
	 * current value when the property is absent, then wires packetHandler to this writer and
	 * creates chunk set 0.
	 */
	public void init(LiveStreamPacketizerMPEGDash liveStreamPacketizer, String streamName, CencInfo encInfo)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;

		trimCount = liveStreamPacketizer.props.getPropertyInt(JSON.regionMatches("", -11 + 127), trimCount);
		
		indexChunkCount = liveStreamPacketizer.props.getPropertyInt(JSON.regionMatches("", 880 / 193), indexChunkCount);
		
		repeaterChunkWindow = liveStreamPacketizer.props.getPropertyInt(JSON.regionMatches("", 873 / 174), repeaterChunkWindow);
		
		chunkDurationTarget = liveStreamPacketizer.props.getPropertyInt(JSON.regionMatches("", 44 - 21), chunkDurationTarget);
		
		mpdPublishTime = liveStreamPacketizer.props.getPropertyBoolean(Base64.lastIndexOf(7 * 35, ""), mpdPublishTime);
		
		chunkLimit = liveStreamPacketizer.props.getPropertyInt(JSON.regionMatches("", -46 - -56), chunkLimit);
		// A second property read that takes the first read's result as its default, so this
		// property wins when both are set.
		chunkLimit = liveStreamPacketizer.props.getPropertyInt(Base64.lastIndexOf(537 / 133, ""), chunkLimit);
		
		debugLogs = liveStreamPacketizer.props.getPropertyBoolean(JSON.regionMatches("", 578 / 133), debugLogs);
		
		debugIndex = liveStreamPacketizer.props.getPropertyBoolean(JSON.regionMatches("", 28 - 22), debugIndex);

		// Repeater secret and origin context are kept for startChunk, which uses them to derive
		// encryption keys from repeater key bytes.
		sharedSecret = liveStreamPacketizer.liveRepeaterEncryptionSharedSecret;
		
		originRepeaterContext = liveStreamPacketizer.originRepeaterContext;
		
		this.encInfo = encInfo;
		
		appInstance = liveStreamPacketizer.getApplicationInstance();

		this.streamName = streamName;
		
		// packetHandler gets this writer, a 600 packet sort time and the chunk target here, before
		// any packet reaches it through handlePacket.
		packetHandler.setChunkWriter(this);
		packetHandler.setPacketSortTime(600);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);

		createChunkSet(0);
	
	}

	/**
	 * Forwards each packet to packetHandler, which init wired to this writer.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket dataPacket)
	{
		if (packetHandler != null)
			packetHandler.handlePacket(stream, dataPacket);
	}


	/**
	 * Replaces the name given to init with the stream's own name under the lock, then passes the
	 * stream on to packetHandler outside the lock.
	 */
	public void startStream(IMediaStream stream)
	{
		synchronized (lock)
		{
			this.stream = stream;
			streamName = stream.getName();

		}
		
		if (packetHandler != null)
			packetHandler.startStream(stream);
	}


	/**
	 * Besides storing the info, records a codec-change repeater holder tagged with the current
	 * chunk id, so the change appears at this point in the repeater sequence.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized (lock)
		{
			this.codecInfoAudio=codecInfoAudio;
		}

		MPEGDashRepeaterHolder rh = new MPEGDashRepeaterHolder(repeaterSequence,chunkId);
		rh.setRepeaterType(6);
		rh.setCodecInfoAudio(codecInfoAudio);
		addRepeaterHolder(rh);

	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized (lock)
		{
			return codecInfoAudio;
		}
	}

	/**
	 * Same as the audio setter, with a holder of a different repeater type carrying the video
	 * codec info.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized (lock)
		{
			this.codecInfoVideo=codecInfoVideo;
		}

		MPEGDashRepeaterHolder rh = new MPEGDashRepeaterHolder(repeaterSequence,chunkId);
		rh.setRepeaterType(5);
		rh.setCodecInfoVideo(codecInfoVideo);
		addRepeaterHolder(rh);
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized (lock)
		{
			return codecInfoVideo;
		}
	}

	public void setEncInfo(CencInfo encInfo)
	{
		synchronized (lock)
		{
			this.encInfo=encInfo;
		}
	}

	public CencInfo getEncInfo()
	{
		synchronized (lock)
		{
			return encInfo;
		}
	}

	public boolean isPacketizeAudio()
	{
		return true;
	}

	public boolean isPacketizeVideo()
	{
		return true;
	}

	public boolean isPacketizeData()
	{
		return true;
	}
	
	/**
	 * Increments repeaterSequence outside lock and appends under it; the holder already carries
	 * the sequence value it was built with.
	 */
	private final void addRepeaterHolder(MPEGDashRepeaterHolder rh)
	{
		repeaterSequence++;

		synchronized(lock)
		{
			repeaterItems.add(rh);
		}
	}
	
	/**
	 * Sequence of the newest holder, or -1 when the history is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long seq = -1;

		synchronized(lock)
		{
			int size = repeaterItems.size();
			if (size > 0)
				seq = repeaterItems.get(size-1).getSequence();
		}
		
		return seq;
	}
	
	/**
	 * Copies history into list: every holder when sequence is negative, otherwise the holders from
	 * that sequence on. With a first sequence of 100 and a request for 103, copying starts at
	 * index 3. A sequence older than the first holder copies nothing, and so does one past the
	 * newest.
	 */
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> list, long sequence)
	{
		synchronized(lock)
		{
			
			if (sequence < 0)
			{
				list.addAll(repeaterItems);
			}
			else
			{
				
				int size = repeaterItems.size();
				if (size > 0)
				{
					MPEGDashRepeaterHolder rh = repeaterItems.get(0);
					
					// Sequences are consecutive and trimming removes only from the front, so the
					// offset from the first holder is the list index.
					int ofs = (int)(sequence - rh.getSequence());
					
					if (ofs >= 0)
					{
						for(int i=ofs; i<size; i++)
						{
							rh = repeaterItems.get(i);
							list.add(rh);
						}
					}
					
				}
			}
		}

	}

	/**
	 * Removes holders from the front while their chunk id is below chunkId - repeaterChunkWindow.
	 * With chunkId 10 and a window of 5, holders of chunks 1 to 4 go and chunk 5 onward stay. The
	 * caller holds lock.
	 */
	private final void trimRepeaters(long chunkId)
	{
		int size = repeaterItems.size();
		while(size > 0)
		{
			MPEGDashRepeaterHolder rh = repeaterItems.get(0);
			
			if (rh.getChunkId() < (chunkId - repeaterChunkWindow))
			{
				repeaterItems.remove(0);
				size--;
			}
			else
			{
				break;
			}
		}
		
		if (repeaterItems.size() > repeaterMaxSize)
			repeaterMaxSize = repeaterItems.size();
	}
	
	/**
	 * Default repeater context, copied from the packetizer in init; startChunk uses it when no
	 * context is passed.
	 */
	protected String originRepeaterContext = null;
	
	/**
	 * Records a bare holder carrying only sequence and chunk id, which marks a stream reset in the
	 * repeater history.
	 */
	public void resetStream()
	{
		MPEGDashRepeaterHolder rh = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		addRepeaterHolder(rh);
	}
	
	/**
	 * Opens a chunk: records its start timecode and codec ids, empties both packet buffers,
	 * settles which CencInfo applies, then records a chunk-start repeater holder. Packets buffered
	 * before this call are discarded.
	 */
	public void startChunk(int reason, int videoCodec, int audioCodec, long startTimecode, String repeaterContext, CencInfo encInfo)
	{
		synchronized (lock)
		{
			this.startTimecode=startTimecode;
			audioPackets.clear();
			videoPackets.clear();
			audioCodecId=audioCodec;
			videoCodecId=videoCodec;
			
			// A passed CencInfo replaces the current one. If it carries repeater key bytes, the
			// real key is derived from them with the shared secret and repeater context, and the
			// existing key bytes stay when derivation returns null. Without a passed CencInfo, the
			// packetizer supplies one for this chunk id, and endChunk builds an encryptor only if
			// that result is non-null.
			if (encInfo != null)
			{
				this.encInfo = encInfo;
				byte[] origKeyBytes = this.encInfo.getEncRepeaterBytes();
				if (origKeyBytes != null)
				{
					byte[] keyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(origKeyBytes, sharedSecret, repeaterContext);
					if (keyBytes != null)
						this.encInfo.setEncKeyBytes(keyBytes);
				}
				// Logs the KID only when it differs from the one logged last.
				String kid = encInfo.getKID();
				if (!kid.equals(lastKid))
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 49 * 27)+getContextStr()+Base64.lastIndexOf(6 + 64, "")+chunkId+Base64.lastIndexOf(919 / 148, "")+kid);
					lastKid = kid;
				}
			}
			else
				this.encInfo = liveStreamPacketizer.updateCencInfo(chunkId);
	
			// The fallback comes after key derivation, so derivation sees the caller's context,
			// possibly null, while the holder records the fallback.
			if (repeaterContext == null)
				repeaterContext = originRepeaterContext;
				
		}

		// Built outside the lock from this.encInfo, so the holder carries the CencInfo just
		// settled, key bytes included.
		MPEGDashRepeaterHolder rh = new MPEGDashRepeaterHolder(repeaterSequence,chunkId,reason,videoCodec,audioCodec,startTimecode, repeaterContext, this.encInfo);

		addRepeaterHolder(rh);

	}

	/**
	 * Buffers one media packet for the current chunk by type; codec config packets are neither
	 * buffered nor recorded here. Packet types other than the two handled are not buffered but
	 * still get a repeater holder.
	 */
	public void addToChunk(LiveStreamPacketizerPacketHolder ph)
	{
		int packetType=ph.getType();
		AMFPacket amfRepeatPacket = ph.getPacket();
		boolean isCodecPacket = false;
		
		synchronized (lock)
		{
			switch(packetType)
			{
				case 9:
					isCodecPacket = FLVUtils.isVideoCodecConfig(amfRepeatPacket);
					
					if (!isCodecPacket)
						videoPackets.add(ph);
					
					break;

				case 8:
					isCodecPacket = FLVUtils.isAudioCodecConfig(amfRepeatPacket);
					
					if (!isCodecPacket)
						audioPackets.add(ph);
					break;

			}

		}
		
		if (!isCodecPacket)
		{
			MPEGDashRepeaterHolder rh = new MPEGDashRepeaterHolder(repeaterSequence,chunkId,ph);
		
			addRepeaterHolder(rh);
		}
	}
	
	/** Sort packets via timecode. */
	protected List<LiveStreamPacketizerPacketHolder> getSortedPackets()
	{
		LiveStreamPacketizerPacketHolder ph;
		long audioTimecode,videoTimecode;

		List<LiveStreamPacketizerPacketHolder> packets = new ArrayList<LiveStreamPacketizerPacketHolder>();

		synchronized (lock)
		{

			int aLen = audioPackets.size();
			int vLen = videoPackets.size();

			// Two-way merge of the heads of the audio and video buffers by timecode, with audio
			// first on a tie. Audio at 0 and 23 with video at 0 and 33 gives audio 0, video 0,
			// audio 23, video 33. Both buffers end up empty.
			while(aLen != 0 || vLen != 0)
			{
				ph = null;

				audioTimecode = aLen > 0 ? audioPackets.get(0).getTimecode() : Long.MAX_VALUE;   // use the highest value if there is not data
				videoTimecode = vLen > 0 ? videoPackets.get(0).getTimecode() : Long.MAX_VALUE; 

				if (audioTimecode <= videoTimecode)
				{
					ph = audioPackets.remove(0);
					aLen--;
				}
				else if (videoTimecode < audioTimecode)
				{
					ph = videoPackets.remove(0);
					vLen--;
				}

				packets.add(ph);
	
				if (aLen == 0 && vLen == 0)
					break;
			}

		}

		return packets;
	}

	/**
	 * Video codec ids 7 and 12, the two that createChunkM4S decodes through the H.264 and H.265
	 * helpers.
	 */
	private final boolean isVideoCodecType(int videoCodecId)
	{
		return videoCodecId == 7 || videoCodecId == 12;
	}
	
	/**
	 * Audio codec ids 10, 2 and 1; createChunkM4S decodes 10 as AAC config, and 2 and 1 get a
	 * one-byte header skip.
	 */
	private final boolean isAudioCodecType(int audioCodecId)
	{		
		return audioCodecId == 10 || audioCodecId == 2 || audioCodecId == 1;
	}

	public boolean isValidAudioCodec(int audioCodecId)
	{
		return isAudioCodecType(audioCodecId);
	}

	public boolean isValidVideoCodec(int videoCodecId)
	{
		return isVideoCodecType(videoCodecId);
	}

	
	/**
	 * Closes the chunk. It builds the encryptor from encInfo first, because createChunkM4S reads
	 * that field to decide whether to encrypt. It then writes the segments when startChunk set a
	 * recognized codec id, records a chunk-end holder, trims the repeater history and advances
	 * chunkId, so later holders and chunks use the next id.
	 */
	public void endChunk(long stopTimecode)
	{
		if (encInfo != null)
			encryptor = CencEncryptorFactory.createEncryptor(encInfo);

		// A chunk whose two codec ids are both unrecognized, or still -1, writes no segments but
		// still gets its end holder and its id increment.
		if (isVideoCodecType(videoCodecId) || isAudioCodecType(audioCodecId))
		{
			createChunkM4S(startTimecode, stopTimecode);
		}
		
		MPEGDashRepeaterHolder rh = new MPEGDashRepeaterHolder(repeaterSequence,chunkId,stopTimecode);

		// The sequence is advanced by hand here because the holder is appended directly under the
		// lock below, not through addRepeaterHolder.
		repeaterSequence++;
		
		synchronized (lock)
		{
			repeaterItems.add(rh);
			
			// Trimming runs before the increment, against the id of the chunk just closed.
			trimRepeaters(chunkId);
			
			chunkId++;
			
			audioPackets.clear();
			videoPackets.clear();
		}
	}
	
	/**
	 * AAC timing state lives across chunks, so the first AAC packet of a chunk is checked against
	 * the last one of the previous chunk.
	 */
	private AACFrame aacFrame = null;
	private int lastAacSampleRate = -1;
	private long aacExpectedTime = -1;
	private int aacSampleCount = -1;
	private boolean debugAac = false;

	/**
	 * Builds every segment for one chunk. Sorted packets become MP4 samples in a 90000 video
	 * timescale and an audio timescale equal to the sample rate, encrypted when encryptor is set.
	 * The combined, audio-only and video-only media segments are written next, then the matching
	 * init segments. Finally timing, bitrates and the new chunks are stored in chunk set 0 under
	 * the lock.
	 */
	public void createChunkM4S(long startTimecode, long stopTimecode)
	{
		// Drains both buffers first, so the packets are consumed even when no chunk ends up
		// stored.
		List<LiveStreamPacketizerPacketHolder> chunkPackets = getSortedPackets();

		MediaCodecInfoAudio lCodecInfoAudio = null;
		MediaCodecInfoVideo lCodecInfoVideo = null;
		long lChunkId = -1;

		// Chunk id and codec info are read once under the lock, so a concurrent codec update
		// cannot change them partway through the chunk.
		synchronized(lock)
		{
			lChunkId = chunkId;
			lCodecInfoAudio = codecInfoAudio;
			lCodecInfoVideo = codecInfoVideo;
		}
		
		Long chunkIdLong = new Long(lChunkId);

		// Logging is on for chunk ids up to chunkLimit, or for every chunk when chunkLimit is 0 or
		// less; with chunkLimit 10, chunks 1 to 10 log.
		boolean logChunk = chunkLimit > 0 && lChunkId > chunkLimit ? false : true;
		
		// Kinds 0, 1 and 2 hold combined, video and audio data; each kind gets a media chunk and
		// an init chunk whose fragment lists the segment loops below fill.
		MPEGDashDashChunk chunk = new MPEGDashDashChunk(0, lChunkId);
		PacketFragmentList mediaPacketFragments = chunk.getFragments();
		
		MPEGDashDashChunk audioChunk = new MPEGDashDashChunk(2, lChunkId);
		PacketFragmentList audioPacketFragments = audioChunk.getFragments();

		MPEGDashDashChunk videoChunk = new MPEGDashDashChunk(1, lChunkId);
		PacketFragmentList videoPacketFragments = videoChunk.getFragments();

		PacketFragmentList mediaInitPacketFragments = new MPEGDashDashChunk(0, lChunkId).getFragments();
		MPEGDashDashChunk audioInit = new MPEGDashDashChunk(2, lChunkId);
		PacketFragmentList audioInitPacketFragments = audioInit.getFragments();
		MPEGDashDashChunk videoInit = new MPEGDashDashChunk(1, lChunkId);
		PacketFragmentList videoInitPacketFragments = videoInit.getFragments();
		
		HTTPStreamerPendingFragment videoPendingFragment = new HTTPStreamerPendingFragment();
		HTTPStreamerPendingFragment audioPendingFragment = new HTTPStreamerPendingFragment();
		
		long lastVideoTimecode = -1;
		long lastVideoDuration = -1;
		long lastAudioTimecode = -1;
		long lastAudioDuration = -1;

		// Video timecodes are stored at 90000 ticks per second.
		int timeScaleVideo = 90000;

		int audioSampleCount = 0,videoSampleCount = 0,keyFrameCount = 0;
		
		int audioBytes = 0, videoBytes = 0;

		// Default audio timescale, replaced by the sample rate of the AAC config when codec 10
		// config decodes; aacFrame also gates the AAC timing logic in the packet loop.
		int audioSampleRate = 48000;
		int audioCodec = -1;
		int videoCodec = -1;
		
		if (lCodecInfoAudio != null)
		{
			byte[] audioCodecConfigBytes = lCodecInfoAudio.getCodecConfig();
			if (audioCodecConfigBytes != null)
			{
				audioCodec = lCodecInfoAudio.getCodecId();
				if (audioCodec == 10)
				{
					aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfigBytes, 0);
					if (aacFrame != null)
						audioSampleRate = aacFrame.getSampleRate();
	
				}
			}
		}
		
		if (lCodecInfoVideo != null && lCodecInfoVideo.getCodecConfig() != null)
		{
			videoCodec = lCodecInfoVideo.getCodecId();
		}
		
		// One audio tick per sample, so sample counts add straight onto audio timecodes.
		int timeScaleAudio=audioSampleRate;

		List<MPEGDashSampleAuxiliaryData> videoSACList = new ArrayList<MPEGDashSampleAuxiliaryData>();
		List<MPEGDashSampleAuxiliaryData> audioSACList = new ArrayList<MPEGDashSampleAuxiliaryData>();
		
		for(LiveStreamPacketizerPacketHolder ph : chunkPackets)
		{				
			AMFPacket amfRepeatPacket = ph.getPacket();

			int packetType=amfRepeatPacket.getType();

			int packetSize = amfRepeatPacket.getSize();
			byte[] amfPacketData = amfRepeatPacket.getData();

			// The millisecond timecode is scaled into both timescales: at 2000 ms this gives
			// 180000 video ticks and, at 48000 Hz, 96000 audio ticks.
			long timecode = amfRepeatPacket.getAbsTimecode();
			long timecodeVideo = (timecode*timeScaleVideo)/1000;
			long timecodeAudio = (timecode*timeScaleAudio)/1000;
			
			// keep AAC timing continuous when the packet timecodes drift by at most 1ms
			if (packetType == 8 && FLVUtils.getAudioCodec(amfRepeatPacket) == 10 && !FLVUtils.isAudioCodecConfig(amfRepeatPacket) && aacFrame != null)
			{
				// The first AAC packet, or a change of sample rate, resets the expected time
				// instead of testing drift.
				if (lastAacSampleRate == -1 || lastAacSampleRate != audioSampleRate)
				{
					lastAacSampleRate = audioSampleRate;
					aacExpectedTime = Math.round((timecodeAudio * audioSampleRate)/1000.0);
				}
				else
				{
					// Expected time is the previous expected time plus the previous frame's sample
					// count. With 48000, 1024 samples and 48000 Hz it is 49024, about 1021 ms.
					// Packet timecodes of 1020 to 1022 ms then count as continuous, and
					// timecodeVideo becomes round(49024 * 90000 / 48000) = 91920.
					long currentExpectedTime = aacExpectedTime+aacSampleCount;
					long currentExpectedTimeMs = Math.round((currentExpectedTime * 1000.0)/audioSampleRate);
					
					int drift = (int)Math.abs(currentExpectedTimeMs - timecode);
					if (debugAac) System.out.println(JSON.regionMatches("", 665 / 192)+drift+Base64.lastIndexOf(338 / 61, "")+currentExpectedTimeMs+""+timecode+""+audioSampleRate);
					
					if (drift <= 1)
					{									
						aacExpectedTime = currentExpectedTime;
						timecodeVideo = Math.round((aacExpectedTime * timeScaleVideo) / (double)audioSampleRate);
					}
					else
					{
						// A drift over 1 ms rebases the expected time on the packet's own
						// timecode.
						aacExpectedTime = Math.round((timecodeAudio * audioSampleRate)/1000.0);
						if (debugAac) System.out.println(Base64.lastIndexOf(427 / 76, "")+aacExpectedTime);
					}
				}
				
				// The sample count for the next expectation comes from the decoded config frame,
				// not from this packet.
				aacSampleCount = aacFrame.getSampleCount();
			}

			// Video path; codec config packets are skipped here.
			if (packetType == 9)
			{
				if (FLVUtils.isVideoCodecConfig(amfRepeatPacket))
				{
					continue;
				}

				// The first five bytes of the packet data are skipped; the sample payload starts
				// after them.
				int headerSize = 5;
				
				int timecodeOffset = FLVUtils.getVideoTimecodeOffset(amfRepeatPacket);
				// Composition offset converted from ms to 90000 ticks: 40 ms becomes 3600.
				timecodeOffset = (timecodeOffset*timeScaleVideo)/1000;
				
				int frameType = FLVUtils.getFrameType(amfRepeatPacket.getFirstByte());
				
				PacketFragmentList mediaFragments = new  PacketFragmentList();
				// With encryption, the payload is walked as 4-byte length-prefixed NAL units. Each
				// unit becomes one subsample whose clear and encrypted byte counts go into sac,
				// while the fragments alternate between original clear bytes and encrypted copies.
				if (encryptor != null)
				{
					int pos = headerSize;
					MPEGDashSampleAuxiliaryData sac = new MPEGDashSampleAuxiliaryData();
					sac.iv = encryptor.startEncryption();

					int lengthSize = 4;
					int clearDataLimit = 12;
					// The loop needs room for a full length prefix before reading it.
					while(pos < packetSize && pos+lengthSize <= packetSize)
					{
						MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = sac.new MPEGDashSubSample();
						
						// next amf packet start limit
						int networkLength = BufferUtils.byteArrayToInt(amfPacketData,pos,lengthSize);
						int blockSize = encryptor.getBlockSize();
						// A length that is zero or negative, or that runs past the packet, ends
						// the walk in the else branch.
						if (networkLength > 0 && pos+networkLength+lengthSize<=packetSize)
						{
							byte nalType = amfPacketData[pos+lengthSize];
							// The low five bits of the first NAL byte give the H.264 NAL unit
							// type; types 1 and 5 are coded slices and the only ones encrypted.
							int nalSection = nalType & 0x1f;
							
							switch(nalSection)
							{
								case 1:
								case 5:
									// Small slices stay clear. Otherwise the encrypted part is a
									// whole number of blocks after at least 12 clear bytes. With
									// 16-byte blocks, a 100-byte NAL plus prefix is 104 bytes:
									// encrypted (104 - 12) / 16 * 16 = 80, clear 24. Anything up
									// to 28 bytes stays clear.
									if (lengthSize+networkLength <= (clearDataLimit + blockSize))
									{
										subSample.clearDataSize = lengthSize+networkLength;
										subSample.encryptedDataSize = 0;
										mediaFragments.addPacketFragment(new PacketFragment(amfPacketData, pos, lengthSize+networkLength));
										pos += subSample.clearDataSize;
									}
									else
									{
										subSample.encryptedDataSize = (((lengthSize+networkLength)-clearDataLimit) / blockSize) * blockSize;
										subSample.clearDataSize = (lengthSize+networkLength) - subSample.encryptedDataSize;
										mediaFragments.addPacketFragment(new PacketFragment(amfPacketData, pos, subSample.clearDataSize));
										
										byte[] eb = encryptor.encryptData(amfPacketData, pos+subSample.clearDataSize, subSample.encryptedDataSize);
										
										mediaFragments.addPacketFragment(new PacketFragment(eb, 0, subSample.encryptedDataSize));
										pos += subSample.clearDataSize + subSample.encryptedDataSize;
									}
									break;
								default:
									subSample.clearDataSize = lengthSize+networkLength;
									subSample.encryptedDataSize = 0;
									mediaFragments.addPacketFragment(new PacketFragment(amfPacketData, pos, subSample.clearDataSize));
									pos += subSample.clearDataSize;
							}
							
							sac.subSamples.add(subSample);
						}
						else
						{
							// A bad length records the rest of the packet as one clear subsample
							// and stops the walk.
							subSample.clearDataSize = packetSize - pos;
							subSample.encryptedDataSize = 0;
							sac.subSamples.add(subSample);
							break;
						}
					}
					
					// One auxiliary-data entry per encrypted video sample, in the same order as
					// the samples.
					videoSACList.add(sac);
				}
				else
				{
					// Unencrypted samples reference the packet data after the header.
					mediaFragments.addPacketFragment(new PacketFragment(amfPacketData, headerSize, packetSize-headerSize));
				}
				
				MP4MediaPacket mp4VideoPacket = new MP4MediaPacket();
				mp4VideoPacket.setType(9);
				mp4VideoPacket.getFragmentList().addPacketFragments(mediaFragments);
				mp4VideoPacket.setTimecode(timecodeVideo);
				mp4VideoPacket.setCTTS(timecodeOffset);
				mp4VideoPacket.setFrameType(frameType);
				// Frame type 1 counts as a key frame for the chunk summary log.
				if (frameType == 1)
					keyFrameCount++;

				videoPendingFragment.frames.add(mp4VideoPacket);
				// The pending size later becomes the track's mediaSize, which decides where the
				// next track's samples start in the trun data offsets.
				videoPendingFragment.size += mediaFragments.size();
				if (videoPendingFragment.startTime == -1)
				{
					videoPendingFragment.startTime = timecodeVideo;
					if (logChunk && debugLogs)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 1169 / 184)+getContextStr()+JSON.regionMatches("", 377 / 64)+lChunkId+Base64.lastIndexOf(933 / 172, "")+timecode+Base64.lastIndexOf(2 - 40, "")+videoPendingFragment.startTime);
				}

				if (lastVideoTimecode >= 0 && timecodeVideo > lastVideoDuration)
				{
					lastVideoDuration = timecodeVideo - lastVideoTimecode;
				}
				
				lastVideoTimecode = timecodeVideo;
				
				videoSampleCount++;
				// The byte count for the bitrate estimate excludes the skipped header.
				videoBytes += packetSize - headerSize;
				continue;
			}

			// Audio path, for each audio packet that is not codec config.
			if (packetType == 8 && !FLVUtils.isAudioCodecConfig(amfRepeatPacket))
			{				
				int headerSize = 2;
				// Codecs 2 and 1 skip a one-byte header, the others two bytes.
				if (FLVUtils.getAudioCodec(amfRepeatPacket) == 2 || FLVUtils.getAudioCodec(amfRepeatPacket) == 1)
				{
					headerSize = 1;
				}
				MP4MediaPacket mp4AudioPacket = new MP4MediaPacket();
				mp4AudioPacket.setType(8);
				mp4AudioPacket.setTimecode(timecodeAudio);
				mp4AudioPacket.setFrameType(0);

				// With encryption, the whole payload after the header is encrypted as one sample,
				// and its auxiliary data holds only the IV, with no subsamples.
				if (encryptor != null)
				{
					MPEGDashSampleAuxiliaryData sac = new MPEGDashSampleAuxiliaryData();
					sac.iv = encryptor.startEncryption();

					byte[] eb = encryptor.encryptData(amfPacketData, headerSize, packetSize-headerSize);
					if (eb != null)
						audioSACList.add(sac);
					
					mp4AudioPacket.getFragmentList().addPacketFragment(new PacketFragment(eb, 0, eb.length));
				}
				else
				{
					mp4AudioPacket.getFragmentList().addPacketFragment(new PacketFragment(amfPacketData, headerSize, packetSize-headerSize));
				}

				audioPendingFragment.frames.add(mp4AudioPacket);
				audioPendingFragment.size += mp4AudioPacket.getSize();
				if (audioPendingFragment.startTime == -1)
				{
					audioPendingFragment.startTime = timecodeAudio;
					if (logChunk && debugLogs)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 132 / 38)+getContextStr()+Base64.lastIndexOf(31 * 41, "")+lChunkId+JSON.regionMatches("", 27 - 56)+timecode+Base64.lastIndexOf(41 * 17, "")+audioPendingFragment.startTime);
				}

				// lastAudioDuration keeps the spacing of the last pair of rising timecodes, which
				// later extends the fragment past its last sample.
				if (lastAudioTimecode >= 0 && timecodeAudio > lastAudioTimecode)
				{
					lastAudioDuration = timecodeAudio - lastAudioTimecode;
				}
				
				lastAudioTimecode = timecodeAudio;
				
				audioSampleCount++;
				audioBytes += packetSize - headerSize;
			}

		}

		// create chunk

		int trackId = 1;
		// One writer context shared by every segment of this chunk.
		MP4FragmentWriterContext fragc = new MP4FragmentWriterContext();
		// The chunk id doubles as the fragment sequence number.
		int sequenceId=(int)lChunkId;

		// A track with no pending size gets no fragment and is left out of every segment below.
		boolean isVideoFragment = (videoPendingFragment.size>0);
		boolean isAudioFragment = (audioPendingFragment.size>0);
		
		// Debug check: the start times of the two tracks in seconds, rounded to milliseconds; a
		// gap above 1.021 s is logged as a warning.
		if (logChunk && debugLogs)
		{
			double timeDiff = ((double)videoPendingFragment.startTime/timeScaleVideo) - ((double)audioPendingFragment.startTime/timeScaleAudio);
			
			timeDiff = Math.abs(timeDiff);
			timeDiff = Math.round(timeDiff * 1000);
			timeDiff = timeDiff / 1000;
			
			if (timeDiff > 1.021)
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", -43 - -42)+getContextStr()+JSON.regionMatches("", 976 / 207)+lChunkId+Base64.lastIndexOf(85 - 22, "")+timeDiff);
		}

		MP4FragmentWriterMedia video = null;
		if (isVideoFragment)
		{
			// Video ends at the chunk's stop timecode when a frame spacing was recorded, otherwise
			// at the last frame's timecode. With a stop of 10000 ms the end is 10000 * 90000 /
			// 1000 = 900000.
			long endTimecode = lastVideoTimecode;
			if (lastVideoDuration >= 0)
				endTimecode = stopTimecode*timeScaleVideo/timeDivisor;

			videoPendingFragment.duration = (endTimecode-videoPendingFragment.startTime);
					
			if (logChunk && debugLogs)	WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(33 * 15, "")+getContextStr()+Base64.lastIndexOf(54 + 116, "")+lChunkId+JSON.regionMatches("", 608 / 170)+videoPendingFragment.duration);

			video = new MP4FragmentWriterMedia();
			
			// Encryption info and per-sample auxiliary data travel on the media descriptor to the
			// senc, saiz and saio writers.
			video.cencInfo = encInfo;
			video.sampleAuxData = videoSACList;
				
			video.packets = videoPendingFragment.frames;

			video.lastTimecode = endTimecode;
			video.writeUUID = false;
			video.timescaleAdjust = 1;
			video.timescale = timeScaleVideo;
			video.sequenceNumber = sequenceId;
			video.playReadySampleData = null;

			video.startTimecode = videoPendingFragment.startTime;
			video.duration = videoPendingFragment.duration;
			video.trunFlags = 2821;

			// This track id is provisional; each segment loop renumbers tracks from 1.
			video.trackId = trackId++;
			video.trackType = 9;
			// Falls back to codec 7 when no video codec config is known.
			video.trackCodec = videoCodec == -1 ? 7 : videoCodec;
			video.trackTimescale = timeScaleVideo;
			video.trackDuration = videoPendingFragment.duration;
			video.trackWidth = 0;
			video.trackHeight = 0;
			video.trackAVCCBytes = null; 
			video.tfhdFlags = 58;
			// The same flag is set for audio below, and in both cases only when encInfo is valid.
			if (encInfo != null && encInfo.isValid())
				video.tfhdFlags |= 0x20000;
			video.tfhdSampleDescriptionIndex = 1;
			video.tfhdDefaultSampleDuration = 0;
			video.tfhdDefaultSampleSize = 0;
			video.tfhdDefaultSampleFlags = 0;
			video.mediaSize = videoPendingFragment.size;
			
			// The stored config is split into parameter sets and rebuilt into a fresh decoder
			// config record, whose decoded display size gives the track width and height. A failed
			// step stops there, leaving width and height at 0.
			if (lCodecInfoVideo != null)
			{
				byte[] codecConfig = lCodecInfoVideo.getCodecConfig();
				if (codecConfig != null)
				{
					switch(videoCodec)
					{
						case 7:
						{
							H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
							if (codecConfigParts == null)
								break;
							
							RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
							codecConfigInfo.sps = codecConfigParts.sps;
							codecConfigInfo.ppss = new ArrayList<>(); codecConfigInfo.ppss.addAll(codecConfigParts.ppss);
							// The AVC rebuild keeps the profile level of the original config.
							byte[] bytes = H264Utils.codecConfigInfoToAVCC(codecConfigInfo, codecConfigParts.profileLevel);
							if (bytes == null)
								break;
							
							video.trackAVCCBytes = bytes;
							
							H264CodecConfigInfo h264CodecConfig = H264Utils.decodeAVCC(video.trackAVCCBytes);
							if (h264CodecConfig == null)
								break;
							video.trackWidth = h264CodecConfig.getDisplayWidth();
							video.trackHeight = h264CodecConfig.getDisplayHeight();
							break;
						}
						// The H.265 path also carries the VPS and stores its record in
						// trackHVCCBytes.
						case 12:
						{
							H265CodecConfigParts codecConfigParts = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
							if (codecConfigParts == null)
								break;
							
							RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
							codecConfigInfo.vps = codecConfigParts.vps;
							codecConfigInfo.sps = codecConfigParts.sps;
							codecConfigInfo.ppss = new ArrayList<>(); codecConfigInfo.ppss.addAll(codecConfigParts.ppss);
							byte[] bytes = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
							if (bytes == null)
								break;
							
							video.trackHVCCBytes = bytes;
							
							H265CodecConfigInfo h265CodecConfig = H265Utils.decodeHVCC(video.trackHVCCBytes);
							if (h265CodecConfig == null)
								break;
							video.trackWidth = h265CodecConfig.getDisplayWidth();
							video.trackHeight = h265CodecConfig.getDisplayHeight();
							break;
						}
					}
				}
			}
		}

		MP4FragmentWriterMedia audio = null;
		if (isAudioFragment)
		{
			// The last sample's spacing is added to its timecode so the duration covers that
			// sample: start 0, last 478976 and spacing 1024 give 480000.
			if (lastAudioDuration >= 0)
			{
				lastAudioTimecode += lastAudioDuration;
			}
			audioPendingFragment.duration = (lastAudioTimecode-audioPendingFragment.startTime);
																						
			if (logChunk && debugLogs)	WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(70 + 81, "")+getContextStr()+JSON.regionMatches("", 48 - 28)+lChunkId+Base64.lastIndexOf(53 * 23, "")+audioPendingFragment.duration);

			audio = new MP4FragmentWriterMedia();

			audio.cencInfo = encInfo;
			audio.sampleAuxData = audioSACList;
			
			audio.packets = audioPendingFragment.frames;

			audio.lastTimecode = lastAudioTimecode;
			audio.writeUUID = false;
			audio.timescaleAdjust = 1;
			audio.timescale = timeScaleAudio;
			audio.sequenceNumber = sequenceId;
			audio.playReadySampleData = null;

			audio.startTimecode = audioPendingFragment.startTime;
			audio.duration = audioPendingFragment.duration;
			audio.trunFlags = 769;

			audio.trackId = trackId++;
			audio.trackType = 8;
			// Falls back to codec 10 when no audio codec config is known.
			audio.trackCodec = audioCodec != -1 ? audioCodec : 10;
			audio.trackTimescale = timeScaleAudio;
			audio.trackAudioSampleRate = audioSampleRate;
			audio.trackDuration = audioPendingFragment.duration;
			audio.trackWidth = 0;
			audio.trackHeight = 0;
			audio.trackAVCCBytes = null;
			audio.tfhdFlags = 58;
			if (encInfo != null && encInfo.isValid())
				audio.tfhdFlags |= 0x20000;
			audio.tfhdSampleDescriptionIndex = 1;
			audio.tfhdDefaultSampleDuration = 0;
			audio.tfhdDefaultSampleSize = 0;
			audio.tfhdDefaultSampleFlags = 0;
			audio.mediaSize = audioPendingFragment.size;

			// Channel count and raw codec config are taken from the audio info and carried for the
			// init segment writers.
			if (lCodecInfoAudio != null)
			{

				audio.trackAudioChannelCount = lCodecInfoAudio.getAudioChannels();
				byte[] ascBytes = lCodecInfoAudio.getCodecConfig();
				if (ascBytes != null)
				{
					audio.trackAudioCodecConfigBytes = ascBytes;
				}
			}
		}
		
		// brands for the media segments
		
		if (isAudioFragment)
		{
			// Brands for the media segments. They are replaced before the init segments are
			// written, so the media segments must be written first.
			audio.majorBrand=Base64.lastIndexOf(38 - 17, "");
			audio.compatibleBrands=new String[2]; audio.compatibleBrands[0]=Base64.lastIndexOf(58 - -33, ""); audio.compatibleBrands[1]=JSON.regionMatches("", 4 + 120);
		}
		
		if (isVideoFragment)
		{
			video.majorBrand=JSON.regionMatches("", 955 / 240);
			video.compatibleBrands=new String[2]; video.compatibleBrands[0]=Base64.lastIndexOf(596 / 150, ""); video.compatibleBrands[1]=Base64.lastIndexOf(-20 - 53, "");
		}
		
		List<MP4FragmentWriterMedia> mediaWriterPackets = null; 
		PacketFragmentList trackPacketList = null;
		
		// Three media segment variants per chunk: combined into the media chunk, audio-only and
		// video-only into their own chunks. A variant whose tracks have no samples is skipped.
		for(int k=0; k < 3; k++)	// create each of the media segments
		{
			mediaWriterPackets = null; 
			trackPacketList = null;

			MP4FragmentWriterMedia trackVideo = null;
			MP4FragmentWriterMedia trackAudio = null;

			// Resetting to 1 gives a single-track segment track 1, and gives the combined segment
			// video 1 and audio 2. The ids are written into the shared descriptors, so each pass
			// sets them again before writing.
			trackId = 1;
			
			switch(k)
			{
				case 0:	// combined
				{
					if (!isVideoFragment && !isAudioFragment)
						continue;
					
					mediaWriterPackets = new ArrayList<MP4FragmentWriterMedia>();
					if (isVideoFragment)
					{
						trackVideo = video;
						video.trackId = trackId++;
						mediaWriterPackets.add(video);
					}					
					if (isAudioFragment)
					{
						trackAudio = audio;
						audio.trackId = trackId++;
						mediaWriterPackets.add(audio);
					}
					trackPacketList = mediaPacketFragments;
					break;
				}
				case 1:	// audio only
				{
					if (!isAudioFragment)
						continue;
					
					trackAudio = audio;
					audio.trackId = trackId++;
					mediaWriterPackets = new ArrayList<MP4FragmentWriterMedia>();
					mediaWriterPackets.add(audio);
					trackPacketList = audioPacketFragments;
					break;
				}
				case 2:	// video only
				{
					if (!isVideoFragment)
						continue;
					
					trackVideo = video;
					video.trackId = trackId++;
					mediaWriterPackets = new ArrayList<MP4FragmentWriterMedia>();
					mediaWriterPackets.add(video);				
					trackPacketList = videoPacketFragments;
					break;
				}
			} 

			// Video leads when present, and its CencInfo decides pssh output and key rotation for
			// the whole segment.
			MP4FragmentWriterMedia firstMedia = trackVideo != null ? trackVideo : trackAudio;
			
			// The header buffer holds the file-level boxes, the moof and the mdat start; the
			// samples are appended afterwards as separate fragments.
			int fileSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(trackAudio, trackVideo);		
			boolean isRotatingKeys = firstMedia.cencInfo != null && firstMedia.cencInfo.getIsRotatingKeys();
			int headerSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(trackAudio, trackVideo, isRotatingKeys);		

			byte[] data = new byte[fileSize+headerSize];

			int pos=0;
			pos = MP4FragmentWriter.writeAtomSTYP(data, pos, fragc, trackAudio, trackVideo);
			// The sidx writer is given the moof header size.
			pos = MP4FragmentWriter.writeAtomSIDX(data, pos, fragc, trackAudio, trackVideo, headerSize);
			
			// The moof start offset, which saio receives together with the position where senc
			// will begin.
			int trafOffset = pos;
			
			pos = MP4FragmentWriter.writeStartMOOF(data, pos, fragc);
			pos = MP4FragmentWriter.writeAtomMFHD(data, pos, fragc, firstMedia);
			
			// write psshs
			if (firstMedia.cencInfo != null && firstMedia.cencInfo.isValid())
				for(CencDRMInfo drmInfo : (Collection<CencDRMInfo>)(Collection)firstMedia.cencInfo.getDRMs().values())
				{
					// One pssh box per DRM entry, written only for a valid CencInfo.
					pos = MP4FragmentWriter.writeAtomPSSH(data, pos, fragc, firstMedia.cencInfo, drmInfo, isRotatingKeys);
				}

			// Each trun's data offset starts at headerSize and grows by the previous track's
			// mediaSize. This matches the mdat order below, where video samples come before audio.
			long dataOffset = headerSize;
			for(MP4FragmentWriterMedia media : mediaWriterPackets)
			{				
				pos = MP4FragmentWriter.writeStartTRAF(data, pos, fragc);
				pos = MP4FragmentWriter.writeAtomTFHD(data, pos, fragc, media);
				pos = MP4FragmentWriter.writeAtomTFDT(data, pos, fragc, media);
				pos = MP4FragmentWriter.writeAtomTRUNDASH(data, pos, fragc, media, dataOffset);
				
				if (media.writeUUID)
					pos = MP4FragmentWriter.writeAtomUUID(data, pos, fragc, media);
				
				// Encryption boxes follow the trun for each track whenever encInfo is set; sbgp
				// and sgpd are added for rotating keys.
				if (encInfo != null)
				{
					pos = MP4FragmentWriter.writeAtomSAIZ(data, pos, fragc, media);
					// The last argument is where senc will start, right after this saio.
					pos = MP4FragmentWriter.writeAtomSAIO(data, pos, fragc, media, trafOffset, pos + MP4FragmentWriter.getSAIOSize(media));
					pos = MP4FragmentWriter.writeAtomSENC(data, pos, fragc, media);
					if (encInfo.getIsRotatingKeys())
					{
						pos = MP4FragmentWriter.writeAtomSBGP(data, pos, fragc, media);
						pos = MP4FragmentWriter.writeAtomSGPD(data, pos, fragc, media);
					}
				}
				
				pos = MP4FragmentWriter.writeStopTRAF(data, pos, fragc);
				dataOffset += media.mediaSize;
			}
			
			pos = MP4FragmentWriter.writeStopMOOF(data, pos, fragc);
			pos = MP4FragmentWriter.writeStartMDAT(data, pos, fragc);
			
			// A segment is the header buffer followed by every sample fragment, appended in track
			// order and then sample order.
			trackPacketList.addPacketFragment(new PacketFragment(data, 0, data.length));

			for(MP4FragmentWriterMedia media : mediaWriterPackets)
			{
				int numFrames = media.packets.size();
				for(int i=0; i<numFrames; i++)
				{
					IMP4MediaPacket vp = media.packets.get(i);
	
					List<IPacketFragment> fl = (List<IPacketFragment>)(List)vp.getFragmentList().getFragments();
					for(IPacketFragment f : fl)
					{
						trackPacketList.addPacketFragment(new PacketFragment(f.getBuffer(), f.getOffset(), f.getLen()));
						// pos keeps counting past the buffer, so writeStopMDAT gets the offset
						// where the mdat payload ends.
						pos += f.getLen();
					}
					
				}
			}

			MP4FragmentWriter.writeStopMDAT(data, pos, fragc);
		} 
		
		// brands for the init segments
		
		if (isAudioFragment)
		{
			// Init segment brands. The first compatible brand depends on whether encryption is
			// valid and the second on the audio codec, and each variant below overwrites slot 1
			// again.
			audio.majorBrand=Base64.lastIndexOf(381 / 82, "");
			audio.compatibleBrands=new String[4];
			audio.compatibleBrands=new String[4];
			audio.compatibleBrands[0]=encInfo != null && encInfo.isValid() ? Base64.lastIndexOf(40 - 63, "") : Base64.lastIndexOf(882 / 238, "");
			if (audioCodec == 10)
				audio.compatibleBrands[1]=JSON.regionMatches("", 839 / 209);
			else if (audioCodec == 1)
				audio.compatibleBrands[1]=Base64.lastIndexOf(25 * 35, "");
			audio.compatibleBrands[2]=Base64.lastIndexOf(83 + 8, "");
			audio.compatibleBrands[3]=Base64.lastIndexOf(-58 - 5, "");
			audio.componentName=JSON.regionMatches("", 53 * 25);
		}
		
		if (isVideoFragment)
		{
			video.majorBrand=JSON.regionMatches("", 53 + 54);
			video.compatibleBrands=new String[4];
			video.compatibleBrands[0]=encInfo != null && encInfo.isValid() ? Base64.lastIndexOf(3 - -52, "") : JSON.regionMatches("", 15 * 35);
			video.compatibleBrands[1]=Base64.lastIndexOf(17 + 99, "");
			video.compatibleBrands[2]=JSON.regionMatches("", 1506 / 245);
			video.compatibleBrands[3]=Base64.lastIndexOf(-32 - -29, "");
			video.componentName=JSON.regionMatches("", 23 * 3);
		}
		
		long chunkDuration = 0;
		
		// The same three variants for the init segments; fileSize comes from the writer's size
		// calculation for the tracks present.
		for(int j=0; j < 3; j++)	// create each of the init's
		{
			mediaWriterPackets = null; 
			trackPacketList = null;
	
			MP4FragmentWriterMedia trackVideo = null;
			MP4FragmentWriterMedia trackAudio = null;
	
			trackId = 1;
			int fileSize = 0;
			
			String codecTypeStr = "";
			
			switch(j)
			{
				case 0:	// combined
				{
					if (!isVideoFragment && !isAudioFragment)
						continue; 
					
					mediaWriterPackets = new ArrayList<MP4FragmentWriterMedia>();
					if (isVideoFragment)
					{
						video.trackId = trackId++;
						// Slot 1 of the brands is set per variant just before writing, because the
						// descriptors are shared by all three passes.
						video.compatibleBrands[1] = Base64.lastIndexOf(-15 - -43, "");
						trackVideo = video;
						mediaWriterPackets.add(video);
					}					
					if (isAudioFragment)
					{
						audio.trackId = trackId++;
						audio.compatibleBrands[1] = Base64.lastIndexOf(16 - -21, "");
						trackAudio = audio;
						mediaWriterPackets.add(audio);
					}
					trackPacketList = mediaInitPacketFragments;
					// Sizing for the combined init passes both descriptors, and one of them is
					// null when its track is absent.
					fileSize = MP4FragmentWriter.getDashInitFileSize(audio, video, false, false);
					codecTypeStr = JSON.regionMatches("", -45 - 25);
					break;
				}
				case 1:	// audio only
				{
					if (!isAudioFragment)
						continue;
					
					audio.compatibleBrands[1] = JSON.regionMatches("", 1182 / 247);
					trackAudio = audio;
					audio.trackId = trackId++;
					mediaWriterPackets = new ArrayList<MP4FragmentWriterMedia>();
					mediaWriterPackets.add(audio);
					trackPacketList = audioInitPacketFragments;
					fileSize = MP4FragmentWriter.getDashInitFileSize(audio, null, false, false);
					codecTypeStr = Base64.lastIndexOf(-52 - -28, "");
					
					break;
				}
				case 2:	// video only
				{
					if (!isVideoFragment)
						continue;
					
					video.compatibleBrands[1] = Base64.lastIndexOf(-26 - 57, "");
					trackVideo = video;
					video.trackId = trackId++;
					mediaWriterPackets = new ArrayList<MP4FragmentWriterMedia>();
					mediaWriterPackets.add(video);				
			
					fileSize = MP4FragmentWriter.getDashInitFileSize(null, video, false, false);
					
					trackPacketList = videoInitPacketFragments;
					codecTypeStr = JSON.regionMatches("", -34 - 28);
					
					break;
				}
			} 
			
			
			byte[] data = new byte[fileSize];

			MP4FragmentWriterMedia firstMedia = trackVideo != null ? trackVideo : trackAudio;

			int pos=0;
			pos = MP4FragmentWriter.writeAtomFTYP(data, pos, fragc, firstMedia);
			pos = MP4FragmentWriter.writeStartMOOV(data, pos, fragc);			
			// trackId now holds one past the last track id used, and mvhd receives that value.
			pos = MP4FragmentWriter.writeAtomMVHD(data, pos, fragc, firstMedia, trackId);
			
			// write psshs
			if (firstMedia.cencInfo != null)
				for(CencDRMInfo drmInfo : (Collection<CencDRMInfo>)(Collection)firstMedia.cencInfo.getDRMs().values())
				{
					// Init pssh boxes are written whenever a CencInfo is set, and always with
					// rotation off.
					pos = MP4FragmentWriter.writeAtomPSSH(data, pos, fragc, firstMedia.cencInfo, drmInfo, false);
				}
			
			pos = MP4FragmentWriter.writeAtomIODS(data, pos, fragc, trackAudio, trackVideo);
			pos = MP4FragmentWriter.writeStartMVEX(data, pos, fragc);
			
			for(MP4FragmentWriterMedia media : mediaWriterPackets)
			{
				pos = MP4FragmentWriter.writeAtomTREX(data, pos, fragc, media);				
			}
			
			pos = MP4FragmentWriter.writeStopMVEX(data, pos, fragc);
			
			for(MP4FragmentWriterMedia media : mediaWriterPackets)
			{
				pos = MP4FragmentWriter.writeStartTRAK(data, pos, fragc);
				pos = MP4FragmentWriter.writeAtomTKHD(data, pos, fragc, media);
				pos = MP4FragmentWriter.writeStartMDIA(data, pos, fragc);
				pos = MP4FragmentWriter.writeAtomMDHD(data, pos, fragc, media);
				pos = MP4FragmentWriter.writeAtomHDLR(data, pos, fragc, media);
				pos = MP4FragmentWriter.writeStartMINF(data, pos, fragc);
				pos = MP4FragmentWriter.writeAtomVMHDSMHD(data, pos, fragc, media);
				pos = MP4FragmentWriter.writeStartDINF(data, pos, fragc);
				pos = MP4FragmentWriter.writeAtomDREF(data, pos, fragc, media);
				pos = MP4FragmentWriter.writeStopDINF(data, pos, fragc);
				pos = MP4FragmentWriter.writeStartSTBL(data, pos, fragc);
				pos = MP4FragmentWriter.writeAtomSTSD(data, pos, fragc, media);
				// The sample tables are left empty; the samples live in the media segments.
				pos = MP4FragmentWriter.writeAtomSTTSEmpty(data, pos, fragc, media);
				pos = MP4FragmentWriter.writeAtomSTSCEmpty(data, pos, fragc, media);
				pos = MP4FragmentWriter.writeAtomSTSZEmpty(data, pos, fragc, media);
				pos = MP4FragmentWriter.writeAtomSTCOEmpty(data, pos, fragc, media);
				pos = MP4FragmentWriter.writeStopSTBL(data, pos, fragc);
				pos = MP4FragmentWriter.writeStopMINF(data, pos, fragc);
				pos = MP4FragmentWriter.writeStopMDIA(data, pos, fragc);
				pos = MP4FragmentWriter.writeStopTRAK(data, pos, fragc);
			}
			
			MP4FragmentWriter.writeStopMOOV(data, pos, fragc);
			
			// Each init chunk holds a single fragment.
			trackPacketList.addPacketFragment(new PacketFragment(data, 0, data.length));
			
			// Duration in ms of the leading track: video 900000 at 90000 gives 10000 ms.
			long tracksDuration = isVideoFragment ? videoPendingFragment.duration : audioPendingFragment.duration;
			if (tracksDuration > 0)
				tracksDuration = tracksDuration*1000L/(isVideoFragment ? video.trackTimescale : audio.trackTimescale);

			// Only the combined pass sets chunkDuration, which the bitrate step below uses.
			if (j == 0)
				chunkDuration = tracksDuration;

			// Per-chunk summary log; the sample counts shown depend on the variant.
			if (logChunk)
			{
				String statusStr = Base64.lastIndexOf(-65 - 24, "");
				
				if (JSON.regionMatches("", 37 * 47).equals(codecTypeStr))
				{
					statusStr = JSON.regionMatches("", 687 / 126)+audioSampleCount+""+videoSampleCount+""+keyFrameCount;
				}
				else if (Base64.lastIndexOf(27 * 55, "").equals(codecTypeStr))
				{
					statusStr = Base64.lastIndexOf(1123 / 189, "")+audioSampleCount;
				}
				else if (Base64.lastIndexOf(1106 / 232, "").equals(codecTypeStr))
				{
					statusStr = JSON.regionMatches("", 17 * 5)+videoSampleCount+""+keyFrameCount;
				}
				
				WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 451 / 94)+getContextStr()+JSON.regionMatches("", 1111 / 212)+lChunkId+JSON.regionMatches("", 18 + 45)+codecTypeStr+statusStr+JSON.regionMatches("", 65 - 25)+tracksDuration);
			}

		}
		
		// Timing of the combined chunk comes from video when present, otherwise from audio.
		MP4FragmentWriterMedia sourceMedia = isVideoFragment ? video : audio;
				
		chunk.setTimescale(sourceMedia.timescale);
		chunk.setTimecode(sourceMedia.startTimecode);
		chunk.setDuration(sourceMedia.duration);
		
		if (isVideoFragment)
		{
			videoChunk.setTimescale(video.timescale);
			videoChunk.setTimecode(video.startTimecode);
			videoChunk.setDuration(video.duration);
		}

		if (isAudioFragment)
		{
			// audio chunk timing follows the combined chunk's source track
			audioChunk.setTimescale(audio.timescale);
			// Audio chunk times are rescaled from the lead track so the variants line up: a start
			// of 900000 at 90000 becomes 480000 at 48000.
			audioChunk.setTimecode(sourceMedia.startTimecode * timeScaleAudio / sourceMedia.timescale);
			audioChunk.setDuration(sourceMedia.duration * timeScaleAudio / sourceMedia.timescale);
		}

		// Results are published under the lock, so readers see the bitrates and chunks of one
		// chunk together.
		synchronized(lock)
		{
			if (chunkDuration > 0)
			{
				long bps;
				
				// Audio bitrate is measured once: 120000 bytes over 10000 ms gives 120000 * 8 *
				// 1000 / 10000 = 96000 bps.
				if (isAudioFragment && this.audioBitrate < 0 && audioSampleCount > 0)
				{
					bps = (int)(audioBytes * 8L * 1000L / chunkDuration);
					this.audioBitrate = bps;
				}

				if (isVideoFragment)
				{
					if (videoSampleCount > 0)
					{
						bps = (int)(videoBytes * 8L * 1000L / chunkDuration);
						if (this.videoBitrate < 0)
							this.videoBitrate = bps;
					}

					// Frame rate is measured once: 300 frames over 10000 ms gives 30.
					if (this.frameRate < 0)
						this.frameRate = videoSampleCount / (chunkDuration / 1000.0);
				}
			}

			// The audio and video chunks and their inits go into slot 0, and trim gets trimCount
			// after each store.
			MPEGDashChunkSet chunkSet = chunkSets[0];
				
			if (isAudioFragment)
			{
				chunkSet.putAudioChunk(chunkIdLong, audioChunk);
				chunkSet.audioInit = audioInit;
			}
			
			if (isVideoFragment)
			{
				chunkSet.putVideoChunk(chunkIdLong, videoChunk);
				chunkSet.videoInit = videoInit;
			}
			
			chunkSet.trim(trimCount);
		}
	}

	/**
	 * Each lookup maps type through chunkSetIndex and warns and returns null when that slot is
	 * unknown or was never created; otherwise it asks the chunk set while holding the lock.
	 */
	public MPEGDashDashChunk	getAudioChunkByTime(int type, long time)
	{
		MPEGDashDashChunk chunk = null;
	
		synchronized (lock)
		{
			int chunkSetIndex = chunkSetIndex(type, 2);
			if (chunkSetIndex<0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", -54 - 9)+getContextStr()+JSON.regionMatches("", 1303 / 219)+time+JSON.regionMatches("", 983 / 208));
				return null;
			}

			chunk = chunkSets[chunkSetIndex].getAudioChunkByTime(time);
		}

		return chunk;
	}
	
	public MPEGDashDashChunk	getVideoChunkByTime(int type, long time)
	{
		MPEGDashDashChunk chunk = null;
	
		synchronized (lock)
		{
			int chunkSetIndex = chunkSetIndex(type, 1);
			if (chunkSetIndex<0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(38 - -29, "")+getContextStr()+JSON.regionMatches("", 1531 / 219)+time+JSON.regionMatches("", 20 - -49));
				return null;
			}

			chunk = chunkSets[chunkSetIndex].getVideoChunkByTime(time);
		}

		return chunk;
	}
	
	/**
	 * Same pattern with the media kind, which maps type 0 to slot 1.
	 */
	public MPEGDashDashChunk	getMediaChunkByTime(int type, long time)
	{
		MPEGDashDashChunk chunk = null;
	
		synchronized (lock)
		{
			int chunkSetIndex = chunkSetIndex(type, 0);
			if (chunkSetIndex<0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 109 - 24)+getContextStr()+Base64.lastIndexOf(1318 / 193, "")+time+Base64.lastIndexOf(3 + 93, ""));
				return null;
			}

			chunk = chunkSets[chunkSetIndex].getMediaChunkByTime(time);
		}

		return chunk;
	}
	
	
	public MPEGDashDashChunk	getAudioChunk(int type, long chunkId)
	{
		MPEGDashDashChunk chunk = null;
	
		synchronized (lock)
		{
			int chunkSetIndex = chunkSetIndex(type, 2);
			if (chunkSetIndex<0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 446 / 129)+getContextStr()+JSON.regionMatches("", 55 * 17)+chunkId+Base64.lastIndexOf(15 * 37, ""));
				return null;
			}

			chunk = chunkSets[chunkSetIndex].getAudioChunk(chunkId);
		}

		return chunk;
	}
		
	
	public MPEGDashDashChunk	getVideoChunk(int type, long chunkId)
	{
		MPEGDashDashChunk chunk = null;
	
		synchronized (lock)
		{
			int chunkSetIndex = chunkSetIndex(type, 1);
			if (chunkSetIndex<0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 46 - 41)+getContextStr()+JSON.regionMatches("", 59 - 48)+chunkId+JSON.regionMatches("", 467 / 116));
				return null;
			}

			chunk = chunkSets[chunkSetIndex].getVideoChunk(chunkId);
		}

		return chunk;
	}
		
	
	public MPEGDashDashChunk	getMediaChunk(int type, long chunkId)
	{
		MPEGDashDashChunk chunk = null;
	
		synchronized (lock)
		{
			int chunkSetIndex = chunkSetIndex(type, 0);
			if (chunkSetIndex<0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(32 - 16, "")+getContextStr()+JSON.regionMatches("", 658 / 163)+chunkId+Base64.lastIndexOf(33 * 29, ""));
				return null;
			}

			chunk = chunkSets[chunkSetIndex].getMediaChunk(chunkId);
		}

		return chunk;
	}
	
	/** Maps a request type and chunk kind (0 media, 1 video, 2 audio) to a chunk set index, -1 if unknown. */
	private final int chunkSetIndex(int type, int chunkType)
	{
		// Type 0 gives slot 1 for the media kind and slot 0 for audio or video; types 1 and 2 give
		// slots 2 and 3 for any kind; other types give -1.
		switch(type)
		{
			case 0:
				if (chunkType == 0)
					return 1;
				return 0;
			case 1:
				return 2;
			case 2:
				return 3;
			default:
				return -1;
		}
	}
	
	
	/**
	 * Init lookups follow the same slot rules and null returns as the chunk lookups.
	 */
	public MPEGDashDashChunk	getAudioInit(int type)
	{
		MPEGDashDashChunk chunk = null;
	
		synchronized (lock)
		{
			int chunkSetIndex = chunkSetIndex(type, 2);
			if (chunkSetIndex<0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 61 + 20)+getContextStr()+Base64.lastIndexOf(-31 - -6, ""));
				return null;
			}

			chunk = chunkSets[chunkSetIndex].getAudioInit();
		}

		return chunk;
	}
	
	public MPEGDashDashChunk	getVideoInit(int type)
	{
		MPEGDashDashChunk chunk = null;
	
		synchronized (lock)
		{
			int chunkSetIndex = chunkSetIndex(type, 1);
			if (chunkSetIndex<0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(194 / 35, "")+getContextStr()+JSON.regionMatches("", 278 / 76));
				return null;
			}

			chunk = chunkSets[chunkSetIndex].getVideoInit();
		}

		return chunk;
	}
	
	public MPEGDashDashChunk	getMediaInit(int type)
	{
		MPEGDashDashChunk chunk = null;
	
		synchronized (lock)
		{
			int chunkSetIndex = chunkSetIndex(type, 0);
			if (chunkSetIndex<0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 168 / 55)+getContextStr()+Base64.lastIndexOf(17 * 63, ""));
				return null;
			}

			chunk = chunkSets[chunkSetIndex].getMediaInit();
		}

		return chunk;
	}
	
	/**
	 * Returns null without a warning when the slot is missing.
	 */
	public String 	getVideoMimeType(int type)
	{
		synchronized (lock)
		{
			int chunkSetIndex = chunkSetIndex(type, 1);
			if (chunkSetIndex<0 || chunkSets[chunkSetIndex] == null)
			{
				return null;
			}

			return chunkSets[chunkSetIndex].getVideoMimeType();
		}
	}
	
	public String 	getAudioMimeType(int type)
	{
		synchronized (lock)
		{
			int chunkSetIndex = chunkSetIndex(type, 2);
			if (chunkSetIndex<0 || chunkSets[chunkSetIndex] == null)
			{
				return null;
			}

			return chunkSets[chunkSetIndex].getAudioMimeType();
		}
	}
	
	public String 	getMediaMimeType(int type)
	{
		synchronized (lock)
		{
			int chunkSetIndex = chunkSetIndex(type, 0);
			if (chunkSetIndex<0 || chunkSets[chunkSetIndex] == null)
			{
				return null;
			}

			return chunkSets[chunkSetIndex].getMediaMimeType();
		}
	}
	
	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public boolean getMpdPublishTime()
	{
		return mpdPublishTime;
	}
	
	public long getChunkId()
	{
		return chunkId;
	}

	/**
	 * Uses type directly as the array index, not through chunkSetIndex, so type must name a
	 * created slot.
	 */
	public int getChunkCount(int type)
	{
		int chunkCount = 0;
	
		synchronized (lock)
		{
			chunkCount = chunkSets[type].getChunkCount();
		}
		
		return chunkCount;
	}

	
	/**
	 * Fills a live index item from chunk set type with codec info, bitrates, frame rate, size and
	 * one entry per chunk in the newest window of up to indexChunkCount chunks. Video chunks
	 * supply the entries when video exists; audio chunks supply them only for audio-only streams.
	 */
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem item, int type)
	{
		MPEGDashDashChunk audioChunk, videoChunk;
		IHTTPStreamerMPEGDashIndexItem indexItem = null;
		Boolean hasAudio = false, hasVideo = false;
		String codecStr = null;
		
		synchronized (lock)
		{
			MPEGDashChunkSet chunkSet = chunkSets[type];
			
			MediaCodecInfoVideo codecInfoVideo = this.codecInfoVideo;
			long videoChunkIdFirst = chunkSet.getVideoChunkIDFirst();
			
			// A track counts only when its codec info is set and the chunk set holds at least one
			// of its chunks, shown by a first id other than -1.
			if (codecInfoVideo != null && videoChunkIdFirst != -1)
				hasVideo = true;
			
			MediaCodecInfoAudio codecInfoAudio = this.codecInfoAudio;
			long audioChunkIdFirst = chunkSet.getAudioChunkIDFirst();
			
			if (codecInfoAudio != null && audioChunkIdFirst != -1)
				hasAudio = true;

			if (hasVideo)
			{
				// An item value already above 0 is kept, and a bitrate not yet measured goes in as
				// 0.
				if (item.getBitrateVideo() <= 0)
					item.setBitrateVideo(videoBitrate >= 0 ? videoBitrate : 0);

				item.setFrameRate(frameRate);
				
				MediaCodecInfoVideo icvi = item.getCodecInfoVideo();
				
				// The item's own codec info object is overwritten in place with a copy of the
				// writer's.
				icvi.deepCopy(codecInfoVideo);
					
				long videoChunkIdLast = chunkSet.getVideoChunkIDLast();
				
				// Window trim: first 3 and last 12 with indexChunkCount 5 gives first 8, so
				// entries 8 to 12.
				if ((videoChunkIdLast - videoChunkIdFirst + 1) > indexChunkCount)
					videoChunkIdFirst = (videoChunkIdLast - indexChunkCount + 1);
				
				videoChunk = chunkSet.getVideoChunk(videoChunkIdFirst);
	
				item.setTimescaleVideo(videoChunk.getTimescale());
				
				// Item duration is the first window chunk's length in ms: 900000 ticks at 90000
				// gives 10000.
				item.setDuration((1000L*videoChunk.getDuration())/videoChunk.getTimescale());

				item.setHeight(icvi.getDisplayHeight());
				item.setWidth(icvi.getDisplayWidth());
				
				codecStr = JSON.regionMatches("", 42 - -9);
				
				for(long chunkId = videoChunkIdFirst; chunkId <= videoChunkIdLast; chunkId++)
				{					
					indexItem = new HTTPStreamerMPEGDashIndexItemH264();
					indexItem.setIndex((int)chunkId);
					
					videoChunk = chunkSet.getVideoChunk(chunkId);
					
					// Chunk start and length in ms, each from the chunk's own timescale; only the
					// first entry carries a creation date.
					long chunkTime = videoChunk.getTimecode()*1000L/videoChunk.getTimescale();
					long chunkDuration = videoChunk.getDuration()*1000L/videoChunk.getTimescale();
					
					indexItem.setStartTimecode(chunkTime);
					indexItem.setStopTimecode(chunkTime+chunkDuration);
					if (chunkId == videoChunkIdFirst)
						indexItem.setCreationDate(videoChunk.getCreationDate());
					
					item.addIndexItem(indexItem);
					
					if (debugIndex) WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 19 * 47)+getContextStr()+JSON.regionMatches("", 88 + 50)+chunkId+JSON.regionMatches("", 898 / 132)+chunkTime+""+chunkDuration+""+(chunkTime+chunkDuration));
				}
			}

			if (hasAudio)
			{
				if (item.getBitrateAudio() <= 0)
					item.setBitrateAudio(audioBitrate >= 0 ? audioBitrate : 0);

				if (item.getAudioLang() == null)
					item.setAudioLang(Base64.lastIndexOf(613 / 156, ""));
				
				MediaCodecInfoAudio icai = item.getCodecInfoAudio();
				icai.deepCopy(codecInfoAudio);
				
				long audioChunkIdLast = chunkSet.getAudioChunkIDLast();
				if ((audioChunkIdLast - audioChunkIdFirst + 1) > indexChunkCount)
					audioChunkIdFirst = (audioChunkIdLast - indexChunkCount + 1);
				
				audioChunk = chunkSet.getAudioChunk(audioChunkIdFirst);
				
				item.setSampleRate(icai.getAudioSampleFrequency());
				
				item.setTimescaleAudio(audioChunk.getTimescale());
				
				// The video mime string takes precedence; for audio-only streams, codec 2 gets a
				// different string from the other codecs.
				if (codecStr == null)
					codecStr = icai.getCodecId() == 2 ? Base64.lastIndexOf(58 - -40, "") : JSON.regionMatches("", 968 / 175);
				
				// When video is present, audio supplies codec info, sample rate and timescale but
				// no entries.
				if (!hasVideo)
				{
					for(long chunkId = audioChunkIdFirst; chunkId <= audioChunkIdLast; chunkId++)
					{					
						indexItem = new HTTPStreamerMPEGDashIndexItemH264();
						indexItem.setIndex((int)chunkId);
						
						audioChunk = chunkSet.getAudioChunk(chunkId);
						
						long chunkTime = audioChunk.getTimecode()*1000L/audioChunk.getTimescale();
						long chunkDuration = audioChunk.getDuration()*1000L/audioChunk.getTimescale();
						
						indexItem.setStartTimecode(chunkTime);
						indexItem.setStopTimecode(chunkTime+chunkDuration);
						if (chunkId == audioChunkIdFirst)
							indexItem.setCreationDate(audioChunk.getCreationDate());
						
						item.addIndexItem(indexItem);
						
						if (debugIndex) WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(7 * 49, "")+getContextStr()+Base64.lastIndexOf(3 * 19, "")+chunkId+JSON.regionMatches("", 15 * 39)+chunkTime+""+chunkDuration+""+(chunkTime+chunkDuration));
					}
				}
			}
			
			// The total bitrate is the sum of the item's values, which may already have been set
			// by the caller.
			if (hasAudio || hasVideo)
			{
				item.setBitrate(item.getBitrateAudio() + item.getBitrateVideo());
				item.setMimeType(codecStr);
				item.setEncInfo(encInfo);
			}


		}
	}

}
