/*
 * Rebuilds audio, video and data messages that arrive in fragments into whole packets, queues them
 * per type, and hands batches to a MediaStreamRecordWriter that runs on a single background
 * thread. Each addXxxData call fills a ByteBuffer sized to the full message. When it is full,
 * addXxxPacket stores the time since the previous packet of that type and queues the packet, then
 * commitByTime moves out packets that have waited long enough. The lock object guards the three
 * queues and codecLock guards the codec ids. Commits do nothing until startPublishing has run, and
 * publish() flushes with commitAll, waits for the writer, saves its duration and resets all state.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver {
	
	/**
	 * One complete message: stream timestamp, writeTime delta, flags (the stream data type for
	 * data packets, -1 otherwise) and the wall-clock arrival time that commitByTime uses to
	 * measure its age.
	 */
	class RecordPacket {
		ByteBuffer buffer=null;
		int flags = -1;
		long timestamp = -1;
		long writeTime = -1;
		long arrivalTime = -1;
		public RecordPacket(ByteBuffer buffer, long timestamp,long writeTime) {
			this(buffer, timestamp, writeTime, -1);
		}
		public RecordPacket(ByteBuffer buffer, long timestamp,long writeTime, int flags) {
			this.buffer = buffer;
			this.timestamp = timestamp;
			this.writeTime = writeTime;
			this.flags = flags;
			arrivalTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * A batch of packets taken out of the queues while lock is held, so the writer hand-off can
	 * happen outside the lock; packets are kept in one list per type, so the order across types is
	 * not kept.
	 */
	class CommitData {
		List<RecordPacket> audioPackets = null;
		List<RecordPacket> videoPackets = null;
		List<RecordPacket> dataPackets = null;
		boolean initialized = false;
		long startTime = -1;
		public CommitData() {
		}
		/**
		 * Lists are created lazily, so isInited() reports whether any packet was added and callers
		 * can skip empty batches.
		 */
		public void init() {
			if(initialized)
				return;
			
			audioPackets = new ArrayList<RecordPacket>();
			videoPackets = new ArrayList<RecordPacket>();
			dataPackets = new ArrayList<RecordPacket>();
			initialized = true;
		}
		public void addAudio(RecordPacket pkt) {
			init();
			audioPackets.add(pkt);
			// startTime keeps the timestamp of the first packet added, whatever its type;
			// submitToWriter takes it as timeBase for the first batch only.
			if(startTime < 0)
				startTime = pkt.timestamp;
		}
		public void addVideo(RecordPacket pkt) {
			init();
			videoPackets.add(pkt);
			if(startTime < 0)
				startTime = pkt.timestamp;
		}
		public void addData(RecordPacket pkt) {
			init();
			dataPackets.add(pkt);
			if(startTime < 0)
				startTime = pkt.timestamp;
		}
		public boolean isInited() {
			return initialized;
		}
	}
	
	/**
	 * Default age in milliseconds before a queued packet may be committed; commitByTime uses the
	 * larger of this and the stream buffer time.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	/**
	 * Per-queue cap; when maxWaitingPackets is zero or negative the cap checks are skipped and
	 * queues grow without limit.
	 */
	public static final int MAX_WAITING_PACKETS = 100000;
	
	IMediaStream mediaStream = null;
	
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;

	private int maxWaitingPackets = MAX_WAITING_PACKETS;
	private int chunkTime = RECORD_CHUNKTIME;

	/**
	 * Queues hold packets in arrival order; resetRecord swaps in new lists rather than clearing
	 * these.
	 */
	private List<RecordPacket> audioPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> videoPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> dataPackets = new LinkedList<RecordPacket>();
	
	private Object lock = new Object();
	
	/**
	 * Timestamp of the last complete packet of each type, -1 meaning none since the last reset;
	 * used to compute writeTime deltas.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;
	/**
	 * Stays true until a batch is submitted and is passed to the writer as isFirst.
	 */
	private boolean firstCommit = true;
	/**
	 * Each flag marks that the first packet of that type has already been shifted by timeBase in
	 * submitToWriter.
	 */
	private boolean audioBaseSet = false;
	private boolean videoBaseSet = false;
	private boolean dataBaseSet = false;
	/**
	 * Set from the first submitted batch's startTime; -1 until then.
	 */
	private long timeBase = -1;
	private long duration = 0;

	private ThreadPoolExecutor executor = null;

	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;
	
	/**
	 * While false, complete packets are discarded instead of queued; publish() clears it and
	 * startPublishing sets it again.
	 */
	private boolean recording = true;
	private boolean publishing = false;
	
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;

	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	private boolean debugLog = false;
	/**
	 * Only one overflow warning is logged per reset, shared by all three queues.
	 */
	private boolean overflowLogPending = true;

	public RecordReceiver(IMediaStream stream) {
		mediaStream = stream;
	}

	/**
	 * Reads three optional stream properties that override the debug flag, the queue cap and the
	 * chunk time; the current field values act as defaults when a property is absent.
	 */
	public void init()
	{
		recording = true;
        
		WMSProperties props = mediaStream.getProperties();
		if(props != null)
		{
			debugLog = props.getPropertyBoolean(Base64.lastIndexOf(-101 + 110, ""), debugLog);
			maxWaitingPackets = props.getPropertyInt(Base64.lastIndexOf(521 / 81, ""), maxWaitingPackets);
			chunkTime = props.getPropertyInt(JSON.regionMatches("", -3 - -60), chunkTime);
		}
	}

	/**
	 * One worker thread created on first use, with an unbounded task queue.
	 */
	private final ThreadPoolExecutor getExecutor() {
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		return (executor);
	}
	
	/**
	 * shutdown lets already queued tasks finish; nulling the field makes the next submit create a
	 * new executor.
	 */
	private final void shutdownExecutor()
	{
		if(executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.regionMatches("", 41 + 114)+e.toString());
			}
		}
		executor = null;
	}
	
	/**
	 * Chooses a writer from the virtual host's writer registry by the stream's lower-cased
	 * extension; versionFile and waitForVideoKeyFrame are copied only here, so changing them
	 * affects only the next writer created.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream mediaStream) {
		String extension = mediaStream.getExt().toLowerCase();

		IMediaWriter mWriter = MediaWriterFactory.getInstance(mediaStream.getStreams().getVHost().getMediaWriters(),extension,mediaStream);
		
		mWriter.setVersionFile(versionFile);
		mWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		
		return mWriter;
	}

	/**
	 * A reset is needed only if a previous publish() turned recording off; otherwise queued state
	 * is kept.
	 */
	public void startPublishing() {
		if(!recording)
			resetRecord();
		recording = true;
		publishing = true;
	}
	
	public void stopPublishing() {
	}

	/**
	 * Lists are swapped under lock so a commit in progress never sees a half-cleared queue;
	 * nulling both writers makes the next add create fresh ones. Partially filled fragment buffers
	 * are left as they are.
	 */
	public void resetRecord() {
		synchronized(lock) {
			audioPackets = new LinkedList<RecordPacket>();
			videoPackets = new LinkedList<RecordPacket>();
			dataPackets = new LinkedList<RecordPacket>();
		}

		overflowLogPending = true;

		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;
		firstCommit = true;
		
		audioBaseSet = false;
		videoBaseSet = false;
		dataBaseSet = false;
		timeBase = -1;

		mediaWriter = null;
		recordWriter = null;
	}

	/**
	 * Does nothing while a writer exists; it runs before every add and commit. If
	 * createMediaWriter throws, mediaWriter stays null and the next call retries; while
	 * recordWriter is null the commit methods return early.
	 */
	private final void ensureMediaWriter()
	{
		if(mediaWriter != null)
			return;
		
		try
		{
			mediaWriter = createMediaWriter(mediaStream);
			recordWriter = new MediaStreamRecordWriter(mediaStream,mediaWriter);
			duration = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.lastIndexOf(269 / 69, ""),e);
		}
	}
	
	/**
	 * Drops any partly assembled message so the next fragments start a new buffer.
	 */
	public void startVideoPacket() {
		if(videoBuffer != null) {
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-43 + 107, ""));
			videoBuffer =null;
		}
	}

	/**
	 * size is the full message length and the buffer is allocated at that size on the first
	 * fragment; a fragment that would overrun it throws, which is logged and leaves the partial
	 * buffer in place. Once position reaches size, the low nibble of the first byte becomes the
	 * video codec id, e.g. first byte 0x17 gives 7.
	 */
	public void addVideoData(byte[] data, int offset, int len, int size, long ts) {

		ensureMediaWriter();
		
		try {
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(size);

			videoBuffer.put(data, offset, len);

			// With size 0 the empty buffer is already complete, so an empty packet is queued and
			// the codec id is left unchanged.
			if (videoBuffer.position() == size) {
				if(size > 0)
				{
					int codecId = videoBuffer.get(0) & 0x0f;
					synchronized (codecLock) {
						videoCodecId = codecId;
					}
				}
				addVideoPacket(ts);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.lastIndexOf(973 / 237, ""), e);
		}
	}

	public void startDataPacket() {
		
		if(dataBuffer != null) {
			WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 17 + 20));
			dataBuffer = null;
		}
	}
	
	/**
	 * Same fragment assembly as video. A complete message is parsed as an AMF list, and if its
	 * first two entries are strings equal to two fixed values and the third is an object or mixed
	 * array, each key/value pair goes to the writer's metadata and the message is not queued.
	 */
	public void addDataData(byte[] data, int offset, int len, int size, long ts) {
		
		ensureMediaWriter();
		
		try {
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(size);

			dataBuffer.put(data, offset, len);

			if (dataBuffer.position() == size) {
				boolean keepDataPacket = true;
				try {
					// array() returns the whole backing array no matter what the position is;
					// because the buffer is exactly full, it holds just this message.
					dataBuffer.flip();
					
					byte[] dataBytes = dataBuffer.array();
					
					if(dataBytes != null && dataBytes.length > 0)
					{
						int txOffset = 0;
						// A leading zero byte is skipped before AMF parsing starts.
						if(dataBytes[0] == 0)
							txOffset++;
	
						AMFDataList dataList = new AMFDataList(dataBytes,txOffset,dataBytes.length-txOffset);
						if(dataList.size() >= 3) {
							// 2 = AMF string
							if(dataList.get(0).getType() == 2 && dataList.get(1).getType() == 2) {
								String onString = dataList.getString(0);
								String metaDataString = dataList.getString(1);
						
								if(onString.equals(Base64.lastIndexOf(114 + 90, "")) && metaDataString.equals(JSON.regionMatches("", 1209 / 252))) {
									keepDataPacket = false;
									// 3 = AMF object
									if(dataList.get(2).getType() == 3)
									{
										AMFDataObj arrayData = (AMFDataObj)dataList.get(2);
										for (String key : arrayData.getKeys()) {
											AMFData val = arrayData.get(key);
											if(mediaWriter != null)
												mediaWriter.putMetaData(key,val);
										}
									} 
									// 8 = AMF mixed array
									else if(dataList.get(2).getType() == 8)
									{
										AMFDataMixedArray mixedArray = (AMFDataMixedArray)dataList.get(2);
										for (String key : mixedArray.getKeys()) {
											AMFData val = mixedArray.get(key);
											if(mediaWriter != null)
												mediaWriter.putMetaData(key, val);
										}
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					// A parse failure is only logged. The packet is still queued unless the string
					// match had already set keepDataPacket to false.
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.regionMatches("", 47 * 59),e);
				}
				
				// Kept messages carry the stream data type in flags. A consumed metadata message
				// must clear dataBuffer here, because addDataPacket, which normally does it, is
				// not called.
				if(keepDataPacket)
					addDataPacket(ts,mediaStream.getDataType());
				else
					dataBuffer = null;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.lastIndexOf(3 + 96, ""), e);
		}
	}
	
	public void startAudioPacket() {
		if(audioBuffer != null) {
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-54 - -32, ""));
			audioBuffer =null;
		}
	}
	
	/**
	 * Same assembly as video, except a zero-length fragment skips the put. The high nibble of the
	 * first byte is the audio codec id, e.g. 0xAF gives 10.
	 */
	public void addAudioData(byte[] data, int offset, int len, int size, long ts) {

		ensureMediaWriter();
		
		try {
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(size);

			if(len > 0)
				audioBuffer.put(data, offset, len);

			if (audioBuffer.position() == size) {
				if(size > 0)
				{
					int codecId = (audioBuffer.get(0) >> 4) & 0x0f;
					synchronized (codecLock) {
						audioCodecId = codecId;
					}
				}
				addAudioPacket(ts);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.lastIndexOf(-115 + 125, ""), e);
		}
	}
	
	/**
	 * writeTime is the gap since the previous video packet, or the absolute ts for the first one;
	 * e.g. ts 1000 then 1040 gives writeTime 1000 then 40. When the cap is reached the packet is
	 * dropped, but lastVideoTime still advances.
	 */
	private final void addVideoPacket(long ts) {
		boolean firstWrite = (lastVideoTime == -1);
		long writeTime = (lastVideoTime == -1)?0:(ts - lastVideoTime);
		if(firstWrite)
			writeTime = ts;
		
		lastVideoTime = ts;
		if(recording)
		{
			// Rewinding lets the writer read the packet from byte 0.
			videoBuffer.rewind();
			if(!(maxWaitingPackets > 0 && videoPackets.size() >= maxWaitingPackets))
			{
				RecordPacket pkt = new RecordPacket(videoBuffer,ts,writeTime);
				videoPackets.add(pkt);
			}
			else
			{
				if(maxWaitingPackets > 0 && overflowLogPending)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.regionMatches("", 43 * 61)+mediaStream.getContextStr()+JSON.regionMatches("", 33 * 13)+maxWaitingPackets+""+videoPackets.size());
					overflowLogPending=false;
				}
			}
			
			commitByTime(-1,writeTime,-1);
		}
		// Nulling makes the next fragment allocate a new buffer; the queued packet keeps a
		// reference to this one, so it must not be reused.
		videoBuffer = null;
	}
	
	/**
	 * Same delta and cap rules as video; type is stored as the packet flags.
	 */
	private final void addDataPacket(long ts, int type) {
		boolean firstWrite = (lastDataTime == -1);
		long writeTime = (lastDataTime == -1)?0:(ts - lastDataTime);
		if(firstWrite)
			writeTime = ts;
		
		lastDataTime = ts;
		if(recording)
		{
			dataBuffer.rewind();
			if(!(maxWaitingPackets > 0 && dataPackets.size() >= maxWaitingPackets))
			{
				RecordPacket pkt = new RecordPacket(dataBuffer,ts,writeTime,type);
				dataPackets.add(pkt);
			}
			else
			{
				if(maxWaitingPackets > 0 && overflowLogPending)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.lastIndexOf(-19 - -34, "")+mediaStream.getContextStr()+JSON.regionMatches("", 3 - 9)+maxWaitingPackets+""+dataPackets.size());
					overflowLogPending=false;
				}
			}
			
			commitByTime(-1,-1,writeTime);
		}
		dataBuffer = null;
	}
	
	/**
	 * Same delta and cap rules as video, but the size check and insert happen under lock.
	 */
	private final void addAudioPacket(long ts) {
		boolean firstWrite = (lastAudioTime == -1);
		long writeTime = (lastAudioTime == -1)?0:(ts - lastAudioTime);
		if(firstWrite)
			writeTime = ts;
		
		lastAudioTime = ts;
		if(recording)
		{
			audioBuffer.rewind();
			
			synchronized (lock) {
				if(!(maxWaitingPackets > 0 && audioPackets.size() >= maxWaitingPackets))
				{
					RecordPacket pkt = new RecordPacket(audioBuffer,ts,writeTime);
					audioPackets.add(pkt);
				}
				else
				{
					if(maxWaitingPackets > 0 && overflowLogPending)
					{
						WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.lastIndexOf(104 - 51, "")+mediaStream.getContextStr()+JSON.regionMatches("", 77 - 73)+maxWaitingPackets+""+audioPackets.size());
						overflowLogPending=false;
					}
				}
			}
			
			commitByTime(writeTime,-1,-1);
		}
		audioBuffer = null;
	}
	
	/**
	 * Drains every queue regardless of age. The heads are merged by timestamp, and ties go to
	 * data, then audio, then video; e.g. audio 100, video 100, data 120 takes audio, then video,
	 * then data. The batch is submitted with isFinal true.
	 */
	private final void commitAll() 
	{
		ensureMediaWriter();
		
		MediaStreamRecordWriter tmpRecordWriter = recordWriter;
		
		synchronized (lock) {
			int numAudioPackets = audioPackets.size();
			int numVideoPackets = videoPackets.size();
			int numDataPackets = dataPackets.size();
			// Leaves early when not publishing, when there is no writer, or when all queues are
			// empty.
			if (!publishing || tmpRecordWriter==null || !(numAudioPackets > 0 || numVideoPackets > 0 || numDataPackets > 0))
				return;
		}
		
		CommitData commitData = new CommitData();
		synchronized (lock) {
			try {
                int numAudioPackets = audioPackets.size();
                int numVideoPackets = videoPackets.size();
                int numDataPackets = dataPackets.size();
                while (numAudioPackets > 0 || numVideoPackets > 0 || numDataPackets > 0) {
                        // Long.MAX_VALUE stands in for an empty queue so its head never wins the
                        // comparison.
                        long packetTimeA = ((numAudioPackets > 0) ? audioPackets.get(0).timestamp : 9223372036854775807L);
                        long packetTimeV = ((numVideoPackets > 0) ? videoPackets.get(0).timestamp : 9223372036854775807L);
                        long packetTimeT = ((numDataPackets > 0) ? dataPackets.get(0).timestamp : 9223372036854775807L);
                        if ((numDataPackets > 0) && (packetTimeT <= packetTimeV) && (packetTimeT <= packetTimeA)) {
                                RecordPacket pkt = dataPackets.remove(0);
                                --numDataPackets;
                                commitData.addData(pkt);
                                continue;
                        }
                        if ((numAudioPackets > 0) && (packetTimeA <= packetTimeV) && (packetTimeA <= packetTimeT)) {
                                RecordPacket pkt = audioPackets.remove(0);
                                --numAudioPackets;
                                commitData.addAudio(pkt);
                                continue;
                        }
                        if ((numVideoPackets > 0) && (packetTimeV <= packetTimeA) && (packetTimeV <= packetTimeT)) {
                                RecordPacket pkt = videoPackets.remove(0);
                                --numVideoPackets;
                                commitData.addVideo(pkt);
                        } else break;
                }
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.regionMatches("", -58 - -43), e);
			}
		}

		if(commitData.isInited())
		{
			boolean isFirst = true;
			boolean isFinal = true;
	
			// Only the first batch after a reset is marked isFirst.
			isFirst = firstCommit;
			firstCommit=false;
	
			submitToWriter(tmpRecordWriter,commitData,isFirst,isFinal);
		}
	}

	/**
	 * Works in two passes that fill one batch. The first pass merges heads by timestamp like
	 * commitAll and stops at the first chosen head that has waited no longer than the chunk time.
	 * The second pass then forces out heads that have waited more than 1.5 times the chunk time,
	 * taking the longest-waiting head first. The batch is submitted with isFinal false.
	 */
	private final void commitByTime(long timeNewA, long timeNewV, long timeNewT) 
	{
		ensureMediaWriter();
		
		MediaStreamRecordWriter tmpRecordWriter = recordWriter;
		
		synchronized (lock) {
			int numAudioPackets = audioPackets.size();
			int numVideoPackets = videoPackets.size();
			int numDataPackets = dataPackets.size();
			if (!publishing || tmpRecordWriter==null || !(numAudioPackets > 0 || numVideoPackets > 0 || numDataPackets > 0))
				return;
		}

		// E.g. chunkTime 5000 and buffer time 2000 give _chunkTime 5000 and _chunkTimeOTL 7500 ms.
		int _chunkTime = Math.max(chunkTime, mediaStream.getBufferTime()); 
		int _chunkTimeOTL = (_chunkTime*3)/2;
		
		long nowTime = System.currentTimeMillis();
		
		CommitData commitData = new CommitData();
		synchronized (lock) {
			try {
                int numAudioPackets = audioPackets.size();
                int numVideoPackets = videoPackets.size();
                int numDataPackets = dataPackets.size();
                while (numAudioPackets > 0 || numVideoPackets > 0 || numDataPackets > 0) {
                        // Age is measured against one nowTime per call; an empty queue counts as
                        // age 0.
                        long timePlayingA = (numAudioPackets > 0) ? (nowTime - audioPackets.get(0).arrivalTime) : 0L;
                        long timePlayingV = (numVideoPackets > 0) ? (nowTime - videoPackets.get(0).arrivalTime) : 0L;
                        long timePlayingT = (numDataPackets > 0) ? (nowTime - dataPackets.get(0).arrivalTime) : 0L;
                        long packetTimeA = (numAudioPackets > 0) ? audioPackets.get(0).timestamp : Long.MAX_VALUE;
                        long packetTimeV = (numVideoPackets > 0) ? videoPackets.get(0).timestamp : Long.MAX_VALUE;
                        long packetTimeT = ((numDataPackets > 0) ? dataPackets.get(0).timestamp : Long.MAX_VALUE);
                        if (numDataPackets > 0 && packetTimeT <= packetTimeV && packetTimeT <= packetTimeA) {
                                // Breaking instead of skipping means no packet is committed while
                                // a head with an earlier timestamp is still too young.
                                if (timePlayingT <= _chunkTime) break;
                                RecordPacket pkt = dataPackets.remove(0);
                                --numDataPackets;
                                commitData.addData(pkt);
                        } else if (numAudioPackets > 0 && packetTimeA <= packetTimeV && packetTimeA <= packetTimeT) {
                                if (timePlayingA <= _chunkTime) break;
                                RecordPacket pkt = audioPackets.remove(0);
                                --numAudioPackets;
                                commitData.addAudio(pkt);
                        } else if (numVideoPackets > 0 && packetTimeV <= packetTimeA && packetTimeV <= packetTimeT) {
                                if (timePlayingV <= _chunkTime) break;
                                RecordPacket pkt = videoPackets.remove(0);
                                --numVideoPackets;
                                commitData.addVideo(pkt);
                        } else break;
                }
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.lastIndexOf(552 / 114, ""), e);
			}
		}
		
		// FORCE OVERAGE
		synchronized (lock) {
			// Second pass: when any head is past 1.5 times the chunk time, the oldest-arrived head
			// is taken (ties go to data, then audio, then video). This bounds how long a stalled
			// type can hold back the others.
			try {
                int numAudioPackets = audioPackets.size();
                int numVideoPackets = videoPackets.size();
                int numDataPackets = dataPackets.size();
                while (numAudioPackets > 0 || numVideoPackets > 0 || numDataPackets > 0) {
                        long timePlayingA = (numAudioPackets > 0) ? (nowTime - audioPackets.get(0).arrivalTime) : 0L;
                        long timePlayingV = (numVideoPackets > 0) ? (nowTime - videoPackets.get(0).arrivalTime) : 0L;
                        long timePlayingT = (numDataPackets > 0) ? (nowTime - dataPackets.get(0).arrivalTime) : 0L;
                        // Stops once no head has passed the overage limit.
                        if (timePlayingA > _chunkTimeOTL || timePlayingV > _chunkTimeOTL || timePlayingT > _chunkTimeOTL) {
                                if ((numDataPackets > 0) && (timePlayingT >= timePlayingV) && (timePlayingT >= timePlayingA)) {
                                        RecordPacket pkt = dataPackets.remove(0);
                                        --numDataPackets;
                                        commitData.addData(pkt);
                                        continue;
                                }
                                if ((numAudioPackets > 0) && (timePlayingA >= timePlayingV) && (timePlayingA >= timePlayingT)) {
                                        RecordPacket pkt = audioPackets.remove(0);
                                        --numAudioPackets;
                                        commitData.addAudio(pkt);
                                        continue;
                                }
                                if ((numVideoPackets > 0) && (timePlayingV >= timePlayingA) && (timePlayingV >= timePlayingT)) {
                                        RecordPacket pkt = videoPackets.remove(0);
                                        --numVideoPackets;
                                        commitData.addVideo(pkt);
                                } else break;
                        } else break;
                }
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.regionMatches("", 37 * 21), e);
			}
		}
		
		if(commitData.isInited())
		{
			boolean isFirst = false;
			boolean isFinal = false;
	
			isFirst = firstCommit;
			firstCommit=false;
	
			submitToWriter(tmpRecordWriter,commitData,isFirst,isFinal);
		}
	}

	/**
	 * Turns the batch into parallel buffer and time lists per type, starts the writer if it is
	 * idle, and logs any failure instead of throwing.
	 */
	private final void submitToWriter(MediaStreamRecordWriter tmpRecordWriter,CommitData commitData,boolean isFirst,boolean isFinal) {
		try {
			// The first submitted batch after a reset fixes timeBase for all later batches.
			if(timeBase < 0)
				timeBase = commitData.startTime;
			
			List<ByteBuffer> audioBufList = new ArrayList<ByteBuffer>();
			List<ByteBuffer> videoBufList = new ArrayList<ByteBuffer>();
			List<ByteBuffer> dataBufList = new ArrayList<ByteBuffer>();
			List<Long> audioTimeList = new ArrayList<Long>();
			List<Long> videoTimeList = new ArrayList<Long>();
			List<Long> dataTimeList = new ArrayList<Long>();
			List<Integer> dataFlags = new ArrayList<Integer>();
			
			// Index 0, 1 and 2 select audio, video and data; the lists are non-null because
			// callers submit only batches that are initialized.
			for(int i=0;i<3;i++)
			{
				List<RecordPacket> packets = null; 
				switch(i)
				{
					case 0:
						packets = commitData.audioPackets;
						break;	
					case 1:
						packets = commitData.videoPackets;
						break;	
					case 2:
						packets = commitData.dataPackets;
						break;	
				}
				
				if(packets.size() >0)
				{
					Iterator<RecordPacket> it = packets.iterator();
					while(it.hasNext()) {
						RecordPacket pkt = it.next();
						long writeTime = pkt.writeTime;
	
						switch(i)
						{
							case 0:
							{
								// Only the first packet of a type holds an absolute timestamp, so
								// only it is shifted by timeBase and clamped at zero; e.g.
								// timeBase 1000 turns 1040 into 40 and 990 into 0. Later packets
								// keep their deltas.
								if(!audioBaseSet)
								{
									writeTime = writeTime-timeBase;
									if(writeTime < 0)
										writeTime=0;
									audioBaseSet = true;
								}
								audioBufList.add(pkt.buffer);
								audioTimeList.add(new Long(writeTime));
								break;
							}
							case 1:
							{
								if(!videoBaseSet)
								{
									writeTime = writeTime-timeBase;
									if(writeTime < 0)
										writeTime=0;
									videoBaseSet = true;
								}
								videoBufList.add(pkt.buffer);
								videoTimeList.add(new Long(writeTime));
								break;
							}
							case 2:
							{
								if(!dataBaseSet)
								{
									writeTime = writeTime-timeBase;
									if(writeTime < 0)
										writeTime=0;
									dataBaseSet = true;
								}
								dataBufList.add(pkt.buffer);
								dataTimeList.add(new Long(writeTime));
								// Flags are collected only for data packets, one for each buffer.
								dataFlags.add(new Integer(pkt.flags));
								break;
							}
						}
					}
				}
			}
			
			// The debug line reads live queue sizes, so it is taken under lock.
			if(debugLog)
			{
				synchronized (lock) {
					int _chunkTime = Math.max(chunkTime, mediaStream.getBufferTime()); 				
					WMSLoggerFactory.getLogger(RecordReceiver.class).info(Base64.lastIndexOf(34 - 39, "")+isFirst+""+isFinal+JSON.regionMatches("", 125 + 72)+_chunkTime+""+mediaStream.getBufferTime()+JSON.regionMatches("", 454 / 99)+audioBufList.size()+""+audioTimeList.size()+""+videoBufList.size()+""+videoTimeList.size()+""+dataBufList.size()+""+dataTimeList.size()+""+dataFlags.size()+Base64.lastIndexOf(76 + 92, "")+audioPackets.size()+""+videoPackets.size()+""+dataPackets.size());					
				}
			}
			
			// Checking and setting running under the writer's monitor means each batch either
			// joins a running writer or starts it once on the executor.
			synchronized (tmpRecordWriter) {
				tmpRecordWriter.add(audioBufList,videoBufList,dataBufList,audioTimeList,videoTimeList,dataTimeList,dataFlags,isFirst,isFinal);
			
				if (!tmpRecordWriter.isRunning()) {
					tmpRecordWriter.setRunning(true);
					getExecutor().execute(tmpRecordWriter);
				}
			}			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.lastIndexOf(26 + 126, ""), e);
		}
	}


	/**
	 * Bytes still needed to finish the current audio message, e.g. size 300 with 128 buffered
	 * gives 172; it returns the full size when no message is in progress.
	 */
	public int getAudioMissing(int size) {
		return (audioBuffer == null) ? size:(size - audioBuffer.position());
	}
	public int getVideoMissing(int size) {
		return (videoBuffer == null) ? size:(size - videoBuffer.position());
	}
	public int getDataMissing(int size) {
		return (dataBuffer == null) ? size:(size - dataBuffer.position());
	}

	/**
	 * Flushes the queues when recording, then blocks on the writer's monitor while it reports
	 * running, shuts the executor down and copies the writer's duration. The finally block always
	 * stops recording and publishing and resets, so packets not yet flushed are dropped.
	 */
	public void publish() {
		try {
			MediaStreamRecordWriter tmpRecordWriter = recordWriter;
			if (recording)
				commitAll();
			
			if(tmpRecordWriter != null)
			{
				synchronized (tmpRecordWriter) {
					if (tmpRecordWriter.isRunning())
						tmpRecordWriter.wait();
				}
				
				shutdownExecutor();
				
				duration = tmpRecordWriter.getDuration();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.regionMatches("", 53 * 41), e);
		} finally {
			recording = false;
			publishing = false;
			resetRecord();
		}
	}

	/**
	 * length() divides this by 1000, so it is treated as milliseconds.
	 */
	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * When a global log value equals one fixed string, it publishes the stream file path, its last
	 * path segment, the file size (0 if the file does not exist) and the duration in seconds.
	 * Otherwise it publishes zero size and length; with no value set it does nothing.
	 */
	public void updateLoggingValues() {
		String logValues = (String) WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(-11 - 41, ""));
		if(logValues != null) {
			if(logValues.equals(JSON.regionMatches("", 383 / 69))) {
				File streamFile = mediaStream.getStreamFileForRead();
				String filePath = streamFile.getPath();
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -9 - 26),filePath);
				// The separator is used as a regular expression, and fileName stays empty when no
				// segment is found.
				String[] pathParts = filePath.split(JSON.regionMatches("", 73 + 119));
				String fileName = "";
				if(pathParts.length > 0)
					fileName = pathParts[pathParts.length-1];
				if(fileName.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 100 - 88),fileName);
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 23 * 45),new Long(streamFile.exists() ? streamFile.length() : 0));
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-58 - 40, ""),new Double(((double)duration/1000.0)));
			} else {
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(38 + 11, ""),new Long(0));
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 55 - -13),new Double(0));
			}
		}
	}
	
	public double length() {
		return ((double)duration/1000.0);
	}

	/**
	 * Returns 0 when the stream has no file or the file does not exist yet.
	 */
	public long size() {
		long fileSize = 0;
		
		File streamFile = mediaStream.getStreamFileForRead();
		if (streamFile != null)
			fileSize = streamFile.exists()?streamFile.length():0;
		
		return fileSize;
	}

	public boolean isVersionFile() {
		return versionFile;
	}

	public void setVersionFile(boolean versionFile) {
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Codec ids are -1 until a complete non-empty packet of that type arrives; codecLock makes the
	 * receiving thread's writes visible to readers on other threads.
	 */
	public int getVideoCodecId() {
		synchronized(codecLock) {
			return videoCodecId;
		}
	}

	public int getAudioCodecId() {
		synchronized(codecLock) {
			return audioCodecId;
		}
	}
	
	public void setVideoCodecId(int videoCodecId) {
		synchronized(codecLock) {
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId) {
		synchronized(codecLock) {
			this.audioCodecId = audioCodecId;
		}
	}
}
