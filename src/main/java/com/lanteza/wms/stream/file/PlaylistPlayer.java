/*
 * Plays a list of recorded media nodes onto one media stream, doing one slice of work per call to
 * play(). Each play() call opens the reader for the node at nodeIndex if needed and applies any
 * queued stream switch. When a start, seek or unpause is pending, it sends the matching status
 * messages and an initial buffer fill. Otherwise it writes the next run of packets, up to a
 * maximum timecode worked out from elapsed wall-clock time and how much data the client has
 * acknowledged. seekTo, pause, reset, shutdown and startPlay change the shared PlaylistCursor and
 * reader while holding the stream object's monitor, and play() checks those flags under the same
 * monitor before and after it writes. PlaylistTracker records, chained one per writing call and
 * attached to the client's write trackers, let later calls estimate how far behind the client is
 * and drop video or audio. advanceNode moves on when a reader reaches its end and finishes the
 * playlist after the last node.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * All mutable playback state lives in this instance and is shared between the thread calling
 * play() and threads calling seek, pause, reset or shutdown; the stream object's monitor is the
 * lock that coordinates them.
 */
public class PlaylistPlayer
{
	/**
	 * A stream switch requested through switchName and applied at most once, at the start of a
	 * later play() call. play() reads only streamName and streamExt from it; the other values are
	 * carried but not used in the switch logic.
	 */
	class PlaylistSwitch
	{
		String streamName = null;
		String playlistId = null;
		String streamExt = null;
		String label = null;
		double startOffset = 0;
		double endOffset = 0;
		int switchType = 0;
		
		public PlaylistSwitch(String streamName, String playlistId, String streamExt, String label, double startOffset, double endOffset, int switchType)
		{
			this.streamName = streamName;
			this.playlistId = playlistId;
			this.streamExt = streamExt;
			this.label = label;
			this.startOffset = startOffset;
			this.endOffset = endOffset;
			this.switchType = switchType;
		}
		
		@Override
		public String toString()
		{
			// Builds the text from streamName placed between two fixed text pieces.
			return JSON.regionMatches("", 124 + 76) + streamName + JSON.regionMatches("", -30 - -18);
		}
	}

	
	/**
	 * The ordered nodes to play; nodeIndex points into it and getNodeOffset sums node lengths from
	 * it.
	 */
	private Playlist playlist = null;
	/**
	 * Reader for the node at nodeIndex; null means the next play(), seekTo, length, size or
	 * updateLoggingValues call creates it. It is closed and set to null on a node change, a seek
	 * to another node, reset(true), shutdown and a stream switch.
	 */
	private IMediaReader reader = null;
	/**
	 * Per-playback state shared by every method: seek request and result, timecodes already sent,
	 * start flags, interrupt flags and the write control and write results.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	/**
	 * Values stored as the cursor's seek type and switched on by play() when a start is pending: a
	 * plain start, a seek, or a resume after pause.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;
	private IMediaStream stream = null;

	/**
	 * Index into playlist of the node being played; once the playlist finishes advanceNode pins it
	 * to the last node rather than leaving it past the end.
	 */
	private int nodeIndex = 0;
	/**
	 * Set when the last node ends or a zero-length node is played; advanceNode then does nothing
	 * and play() skips the regular write path until reset or a new start clears it.
	 */
	private boolean playlistFinished = false;
	
	/**
	 * Scratch buffer handed to StreamUtils.directOutput, grown by ensureBurstBuffer to at least
	 * the current chunk size and never shrunk.
	 */
	private byte[] burstBuffer = null;
	/**
	 * Five-slot header reused for every directly written packet: slot 0 is the message type (8 for
	 * the empty audio packets, 18 for metadata), slot 1 the payload length and slot 2 the timecode
	 * cut to 32 bits.
	 */
	private int[] header = null;

	/**
	 * Guards only bufferTime, so setBufferTime from another thread does not wait on the stream
	 * monitor held by play().
	 */
	private Object bufferTimeLock = null;
	private int bufferTime = 0;
	/**
	 * Cleared by shutdown; play(), length, size and updateLoggingValues check it under the stream
	 * monitor and stop early once it is false.
	 */
	private boolean playing = true;
	/**
	 * Taken from the player in startPlay; when false, each regular write advances a fixed
	 * currentBufferTimeAlt past the last sent timecode instead of pacing by wall clock.
	 */
	private boolean throttleEnabled = true;
	/**
	 * True after a play start, seek or unpause notice has been sent, so the next node change,
	 * playlist end or new start sends the matching stop first.
	 */
	private boolean pendingPlayStop = false;
	/**
	 * When true play() never filters video or drop audio, in the same way as during fast play.
	 */
	private boolean ignoreSendSeqCount = false;
	/**
	 * Estimated client lag, in milliseconds, above which play() drops video frames; the small,
	 * medium and large thresholds select filter values 3, 1 and 0.
	 */
	private int smallBackoffThreshold = 1000;
	private int mediumBackoffThreshold = 2000;
	private int largeBackoffThreshold = 3000;
	/**
	 * Lag in milliseconds above which audio is dropped too; the constructor defaults it to the
	 * configured large threshold.
	 */
	private int audioDropThreshold = 3000;
	/**
	 * Writes since the last start or buffer-time increase needed before any filtering is applied;
	 * below this count everything is sent.
	 */
	private int minSendSeqCount = 2;
	/**
	 * Buffer times copied into the current values at construction and at every start;
	 * seekBufferTimeAlt becomes the minimum step per regular write.
	 */
	private int seekBufferTime = 2000;
	private int seekBufferTimeAlt = 2000;
	/**
	 * Becomes currentBufferTimeMin, how far the client may run ahead of wall-clock pacing before
	 * play() skips a write.
	 */
	private int defaultBufferTime = 1000;
	public static final String DEFAULT_SEEKTARGETSTR = "";	// no default
	public static final String DEFAULT_SEEKVIDEOTARGETSTR = "";	// no default

	/**
	 * Working buffer times used by play(); reset from the configured values at each start, or to
	 * 1000, 1000 and 500 when the client reports no buffer time.
	 */
	private int currentBufferTime = 0;
	private int currentBufferTimeAlt = 0;
	private int currentBufferTimeMin = 0;
	/**
	 * Upper limit applied to the initial fill end timecode and to each regular write's step.
	 */
	private int maxTimecodeWindow = 8000;
	/**
	 * Incremented by every PlaylistTracker constructor, so tracker ids strictly increase within
	 * this player and can be compared by age.
	 */
	private long trackerCounter = 0;
	/**
	 * Id of the tracker created at the most recent start; acknowledgements for older trackers are
	 * treated as predating the restart. -1 after reset(true).
	 */
	private long lastTrackerId = -1;
	/**
	 * Newest tracker; older ones hang off it through previousTracker until play() cuts the chain
	 * at the acknowledged one.
	 */
	private PlaylistTracker lastTracker = null;
	/**
	 * Filter chosen by the previous regular write, kept only to log when the choice changes; 7 is
	 * the value used when nothing is filtered.
	 */
	private int lastVideoFilter = 7;
	private long lastSeekTime = 0;
	/**
	 * seekTo refuses a seek or unpause while more than this many start trackers are still
	 * unacknowledged; zero or less turns the check off.
	 */
	private int maxConcurrentPlays = 4;
		
	/**
	 * An AtomicReference lets switchName queue a switch from any thread without the stream
	 * monitor; a later request replaces one not yet taken, and getAndSet(null) in play() takes
	 * each request once.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	
	/**
	 * Burst start and stop markers are written only when burstCapable was detected; smart pause
	 * lets an unpause resume without seeking the reader.
	 */
	private boolean burstCapable = false;
	private boolean smartPauseCapable = true;
	private boolean burstCheckEnabled = true;
	/**
	 * Makes the capability detection run once, on the first play() call that gets past opening the
	 * reader.
	 */
	private boolean capabilityCheckPending = true;
	
	/**
	 * Records what one writing play() call sent: the timecode range, the client buffer time and a
	 * link to the previous tracker. play() attaches it to the client's pending write tracker under
	 * trackerKey, so once that write is acknowledged the record shows how far the client has got.
	 */
	class PlaylistTracker
	{
		long packetCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		long trackerId = 0;
		/**
		 * Set only on trackers created at a start, seek or unpause; countPendingTrackers and the
		 * lag check count these to detect restarts piling up.
		 */
		boolean countsAsPending = false;
		int bufferTime = 0;
		/**
		 * Link to the tracker from the previous writing call; play() sets it to null at the
		 * acknowledged point so the chain does not keep growing.
		 */
		PlaylistTracker previousTracker = null;
		
		public PlaylistTracker()
		{
			// Ids come from the shared counter, so a larger id always means a later tracker from
			// this player.
			this.trackerId = ++trackerCounter;
		}
	}
	
	/**
	 * Sets the initial cursor state and then overrides the thresholds and buffer times from the
	 * stream's properties. Each property read falls back to the field's current value when the
	 * property is absent.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		// One header array for the player's lifetime; the directly written packets fill it in
		// place before each write.
		header = new int[5];
		bufferTimeLock = new Object();
		synchronized(this.stream)
		{
			nodeIndex = 0;
			playlistFinished = false;
			cursor.setFirstStream(true);
		}
		
		// The logger stays null unless debug logging is on, so the debug lines below are skipped
		// entirely otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		if (this.stream != null)
		{
			WMSProperties props = this.stream.getProperties();
			
			String seekTargetStr = props.getPropertyStr(JSON.regionMatches("", 29 * 13), DEFAULT_SEEKTARGETSTR);
			String seekVideoTargetStr = props.getPropertyStr(JSON.regionMatches("", -41 - -40), DEFAULT_SEEKVIDEOTARGETSTR);
			
			ignoreSendSeqCount = props.getPropertyBoolean(JSON.regionMatches("", 58 - -31), ignoreSendSeqCount);
			smallBackoffThreshold = props.getPropertyInt(JSON.regionMatches("", 46 + 76), smallBackoffThreshold);
			mediumBackoffThreshold = props.getPropertyInt(Base64.lastIndexOf(7 * 33, ""), mediumBackoffThreshold);
			largeBackoffThreshold = props.getPropertyInt(Base64.lastIndexOf(41 + 88, ""), largeBackoffThreshold);
			// Copies the resolved large threshold first so the audio drop property falls back to
			// it; for example a large threshold set to 5000 and no audio property gives an audio
			// drop threshold of 5000.
			audioDropThreshold = largeBackoffThreshold;
			audioDropThreshold = props.getPropertyInt(Base64.lastIndexOf(-47 + 69, ""), audioDropThreshold);
			minSendSeqCount = props.getPropertyInt(JSON.regionMatches("", 45 * 35), minSendSeqCount);
			maxConcurrentPlays = props.getPropertyInt(Base64.lastIndexOf(883 / 243, ""), maxConcurrentPlays);
			seekBufferTime = props.getPropertyInt(JSON.regionMatches("", 39 * 35), seekBufferTime);
			seekBufferTimeAlt = props.getPropertyInt(JSON.regionMatches("", 135 / 31), seekBufferTimeAlt);
			defaultBufferTime = props.getPropertyInt(JSON.regionMatches("", 61 * 11), defaultBufferTime);
			maxTimecodeWindow = props.getPropertyInt(JSON.regionMatches("", 19 + 123), maxTimecodeWindow);
			burstCheckEnabled = props.getPropertyBoolean(JSON.regionMatches("", 1320 / 207), burstCheckEnabled);
			
			// Start with the seek buffer times; play() recopies them at every start anyway.
			this.currentBufferTime = this.seekBufferTime;
			this.currentBufferTimeAlt = this.seekBufferTimeAlt;
			this.currentBufferTimeMin = this.defaultBufferTime;
			
			if(logger != null)
			{
				logger.debug(Base64.lastIndexOf(-16 - 33, "") + this.ignoreSendSeqCount);
				logger.debug(Base64.lastIndexOf(25 - 21, "") + this.smallBackoffThreshold);
				logger.debug(JSON.regionMatches("", 49 - 58) + this.mediumBackoffThreshold);
				logger.debug(JSON.regionMatches("", 92 + 9) + this.largeBackoffThreshold);
				logger.debug(Base64.lastIndexOf(329 / 60, "") + this.audioDropThreshold);
				logger.debug(Base64.lastIndexOf(344 / 81, "") + this.minSendSeqCount);
				logger.debug(Base64.lastIndexOf(757 / 142, "") + this.maxConcurrentPlays);
				logger.debug(Base64.lastIndexOf(372 / 62, "") + this.seekBufferTime);
				logger.debug(Base64.lastIndexOf(-26 - -37, "") + this.seekBufferTimeAlt);
				logger.debug(Base64.lastIndexOf(59 * 53, "") + this.defaultBufferTime);
				logger.debug(JSON.regionMatches("", 742 / 197) + this.maxTimecodeWindow);
			}
			
			// The seek target text selects a pair of cursor codes, the seek target and the video
			// seek target: 1 with 3, 3 with 2, or 4 with 1. Unknown text is logged as an error and
			// the cursor keeps its own defaults.
			if((seekTargetStr != null) && !seekTargetStr.isEmpty())
			{
				// The text is trimmed and compared without regard to case.
				if (seekTargetStr.trim().equalsIgnoreCase(JSON.regionMatches("", 1404 / 208)))
				{
	                cursor.setSeekTarget(1);
	                cursor.setSeekVideoTarget(3);
				} else if (seekTargetStr.trim().equalsIgnoreCase(Base64.lastIndexOf(49 * 25, "")))
				{
	                cursor.setSeekTarget(3);
	                cursor.setSeekVideoTarget(2);
				} else if (seekTargetStr.trim().equalsIgnoreCase(Base64.lastIndexOf(59 * 23, "")))
				{
	                cursor.setSeekTarget(4);
	                cursor.setSeekVideoTarget(1);
				} else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.regionMatches("", 13 * 59)+seekTargetStr);

				if (logger != null) logger.debug(JSON.regionMatches("", 27 + 18)+seekTargetStr);
			}
			
			// Applied after the seek target so that, when both properties are set, this one
			// overrides the video seek target chosen above. Unknown text is logged as an error and
			// leaves the value unchanged.
			if ((seekVideoTargetStr != null) && !seekVideoTargetStr.isEmpty())
			{
				if (seekVideoTargetStr.equalsIgnoreCase(Base64.lastIndexOf(45 * 59, "")))
					cursor.setSeekVideoTarget(3);
				else if (seekVideoTargetStr.equalsIgnoreCase(JSON.regionMatches("", 40 + 92)))
					cursor.setSeekVideoTarget(1);
				else if (seekVideoTargetStr.equalsIgnoreCase(Base64.lastIndexOf(3 * 17, "")))
					cursor.setSeekVideoTarget(2);
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.lastIndexOf(35 - 29, "")+seekVideoTargetStr);
				
				if (logger != null) logger.debug(Base64.lastIndexOf(1300 / 220, "")+seekVideoTargetStr);
			}
		}
	}

	/**
	 * Detect whether burst is supported
	 */
	protected boolean isBurstCapable(IMediaStream ms)
	{
		// A stream without a client is never burst capable; with a client the result depends on
		// whether the version test returns a non-negative value.
		IClient currClient = ms.getClient();
		if (currClient != null)
		{
			return (currClient.testFlashVersion(new int[]{}) >= 0 ? true : false);
		}
		return false;
	}
	
	/**
	 * Detect whether smart pause is supported
	 */
	protected boolean isSmartPauseCapable(IMediaStream ms)
	{
		// Same test as burst detection; play() stores the result in smartPauseCapable, which lets
		// an unpause skip the reader seek.
		IClient currClient = ms.getClient();
		if (currClient != null)
		{
			return (currClient.testFlashVersion(new int[]{}) >= 0 ? true : false);
		}
		return false;
	}

	/**
	 * Send burst start to start buffering
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream ms)
	{
		// Does nothing unless burst capability was detected. Output streams that report protocol 4
		// are written through their session's wrapWrite; others are written directly. Any
		// exception from the write is caught and ignored, so the play pass carries on.
		if (burstCapable)
		{
			byte[] burstData = ms.getBurstStartStop(true);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, burstData, 0, burstData.length);
				}
				else
				{
					out.write(burstData);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Send burst stop to stop buffering
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream ms)
	{
		// Mirror of sendBurstStart with the stream's stop bytes; play() calls it after each buffer
		// fill and after every regular write.
		if (burstCapable)
		{
			byte[] burstData = ms.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, burstData, 0, burstData.length);
				}
				else
				{
					out.write(burstData);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	public void switchName(String streamName, String playlistId, String streamExt, String label, double startOffset, double endOffset, int switchType)
	{
		// Only queues the request; a request not yet taken by play() is replaced.
		pendingSwitch.set(new PlaylistSwitch(streamName, playlistId, streamExt, label, startOffset, endOffset, switchType));
	}
	
	private final void putLogNode(PlaylistNode node)
	{
		// Stores the node as a global log value so the ModuleCore log call that follows can report
		// it; callers always pair this with clearLogNode.
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 35 * 19), node);
	}
	
	private final PlaylistNode getCurrentNode()
	{
		PlaylistNode currentNode = null;
		// Prefers the node held in the global log values and falls back to the playlist entry at
		// nodeIndex when none is stored.
		currentNode = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(JSON.regionMatches("", -65 - -22));
		if (currentNode == null)
			currentNode = this.playlist.get(this.nodeIndex);
		return currentNode;
	}

	private final void clearLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 328 / 79));
	}
	
	/**
	 * Reallocates only when the buffer is missing or shorter than chunkSize, and the old contents
	 * are not kept. For example, a 4096-byte buffer is kept for a 128-byte chunk but replaced by a
	 * new 8192-byte array for an 8192-byte chunk.
	 */
	private final void ensureBurstBuffer(int chunkSize)
	{
		boolean bufferPresized = false;
		if (burstBuffer == null)
		{
			bufferPresized = true;
		}
		else if (burstBuffer.length < chunkSize)
			bufferPresized = true;
		if (bufferPresized)
			burstBuffer = new byte[chunkSize];		
	}
	
	public void shutdown()
	{
		synchronized(stream)
		{
			// Interrupting the cursor ends the play loop that is running, and clearing playing
			// makes every later play() call return 0 at entry.
			this.cursor.setInterruptPlay();
			this.playing = false;		// release the playlist to exit the play loop
			if(this.reader != null)
				this.reader.close();
			this.reader = null;
		}
	}

	public void reset(boolean isSeek)
	{
		synchronized(stream)
		{
			// A seek reset rewinds to the first node and forgets the tracker chain. It also marks
			// the first stream and a playlist reset, so the next start sends the play reset
			// notice.
			if (isSeek)
			{
				this.nodeIndex = 0;
				if(this.reader != null)
					this.reader.close();
				this.reader = null;
				this.cursor.setFirstStream(true);
				this.cursor.setPlaylistReset(true);
				this.cursor.setLastTC(0);
				this.lastTrackerId = -1;
				this.lastTracker = null;
				this.lastVideoFilter = 7;
			}
			// Cleared in both cases so a finished playlist can be played again.
			this.playlistFinished = false;
		}
	}
	
	public void playStart()
	{
		synchronized(stream)
		{
			// The next play() call takes the start path and performs a buffer fill.
			this.cursor.setStartPlaying(true);
		    this.cursor.setFillBuffer(true);
		}
	}

	public int sendMetadata(OutputStream out, long[] playResult, AMFObj amfMetaData, long forcedTC)
	{
		int bytesSent = 0;
		// Nothing is sent until play() has created a reader.
		if(reader == null)
			return bytesSent;

		List<ByteBuffer> metadataList = reader.getMetadata();
		if(metadataList != null)
		{
			// Packets are written in the client's current chunk size, so the scratch buffer must
			// hold at least one chunk.
			int chunkSize = this.cursor.getWriteControl().getChunkSize();
			ensureBurstBuffer(chunkSize);

			// First writes a generated data message (type 18) at the forced timecode, ahead of the
			// reader's own metadata.
			ResponseFunction responseFn = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			responseFn.createSeekMessage(JSON.regionMatches("", 87 + 12));
			responseFn.setSrc(stream.getSrc());
			responseFn.setType(18);
			responseFn.setTimecode(forcedTC);
			AMFDataObj objData = new AMFDataObj();
			objData.put(JSON.regionMatches("", 157 / 42),  new AMFDataItem(Base64.lastIndexOf(11 * 55, "")));
			responseFn.addBody(objData);
        	int info = responseFn.write(out, true, chunkSize);
        	bytesSent += info;

			for(ByteBuffer metadata : metadataList)
			{
				// The whole backing array is sent, and its full length is the payload length in
				// the header.
				byte[] metadataArray = metadata.array();
				int[] header = this.header;
				header[0] = 18;
				header[1] = metadataArray.length;
				header[2] = (int)(forcedTC & 0xffffffffL);

				info = StreamUtils.directOutput(metadataArray, header, true, stream.getSrc(), out, amfMetaData, this.burstBuffer, chunkSize);
				bytesSent += info;
				// Slot 4 of playResult accumulates bytes and slot 5 counts packets; the generated
				// message above adds to neither.
				playResult[4] += info;
				playResult[5]++;
			}
		}
		return bytesSent;
	}

	private final int advanceNode(OutputStream outStream, PlaylistNode currentNode)
	{
		// The normal case: move to the next node.
		return advanceNode(outStream, currentNode, true);
	}
	
	private final int advanceNode(OutputStream outStream, PlaylistNode currentNode, boolean playAdvance)
	{
		String streamName = currentNode.getName();		
		int bytesSent = 0;
		// After the playlist has ended, further calls send nothing and change nothing.
		if (playlistFinished)
			return bytesSent;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if(!logger.isDebugEnabled())
			logger = null;				
		
		if (playAdvance)
		{
			// The stop log event is written at most once per start; the stream flag is cleared
			// right after.
			if (this.stream.isSendPlayStopLogEvent())
			{
				putLogNode(currentNode);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, JSON.regionMatches("", 61 * 37), "", 200, streamName);
				clearLogNode();
				stream.notifyActionStop();
				stream.setSendPlayStopLogEvent(false);
			}
			
			int chunkSize = this.cursor.getWriteControl().getChunkSize();
			ensureBurstBuffer(chunkSize);
	
			// Playlist timecode of the last sent packet, for example lastTC 5000 in a node whose
			// offset is 10000 gives 15000; the end-of-node messages below are stamped with it.
			this.nodeIndex++;
			// Past the last node: send an empty audio packet, then the completion status and stop
			// if a start notice is still open, and mark the playlist finished.
			if (this.nodeIndex >= playlist.size())
			{
				long tc = this.cursor.getLastTC() + cursor.getStartTCOffset();
				boolean sendPlayStop = this.pendingPlayStop;
				this.pendingPlayStop = false;
				if (logger != null) logger.debug(JSON.regionMatches("", 39 * 33)+this.cursor.getLastTC()+JSON.regionMatches("", 1220 / 193)+tc);
				
				int[] header = this.header;
				header[0] = 8;
				header[1] = 0;
				header[2] = (int)(tc & 0xffffffffL);
	
				bytesSent += StreamUtils.directOutput((byte[]) null, header, true, this.stream.getSrc(), outStream, this.stream.getRespAMFAudioObj(), this.burstBuffer, chunkSize);
	
				if (sendPlayStop)
				{
					bytesSent += this.stream.sendPlayStatus(outStream, tc, 2, 0.0, 0.0);
					if (logger != null) logger.debug(Base64.lastIndexOf(75 + 29, "")+this.cursor.getLastTC()+JSON.regionMatches("", 21 * 15)+tc);
					bytesSent += this.stream.sendPlayStop(outStream, tc, streamName);
				}
	
				// Keeps nodeIndex valid for the playlist.get calls in later methods.
				nodeIndex = playlist.size() - 1;
				playlistFinished = true;
			}
			else
			{
				// More nodes remain: the pending stop is dropped here, because the next start
				// sends the stop for this node before its own start notice.
				long tc = this.cursor.getLastTC() + cursor.getStartTCOffset();
				pendingPlayStop = false;
				if (logger != null) logger.debug(JSON.regionMatches("", -42 - -48)+this.cursor.getLastTC()+JSON.regionMatches("", 63 - 20)+tc);

				int[] header = this.header;
				header[0] = 8;
				header[1] = 0;
				header[2] = (int)(tc & 0xffffffffL);
	
				bytesSent += StreamUtils.directOutput((byte[]) null, header, true, this.stream.getSrc(), outStream, this.stream.getRespAMFAudioObj(), this.burstBuffer, chunkSize);
				// Status code 1 announces the node change; code 2 is used only when the playlist
				// ends.
				bytesSent += this.stream.sendPlayStatus(outStream, tc, 1, 0.0, 0.0);
				if (reader != null)
					reader.close();
				reader = null;
				// Closing the reader and resetting the cursor makes the next play() open the next
				// node and send absolute timecodes again.
				this.cursor.reset();
				cursor.setStartPlaying(true);
				this.cursor.setSendAbsAudioTC(true);
				this.cursor.setSendAbsVideoTC(true);
				this.cursor.setSendAbsBroadcastTC(true);
			}
		}
		else
		{
			// Without advancing, the node stays current: only an open start notice is closed and
			// the cursor reset.
			long tc = this.cursor.getLastTC() + cursor.getStartTCOffset();
			
			boolean sendPlayStop = this.pendingPlayStop;
			this.pendingPlayStop = false;
			
			if (sendPlayStop)
			{
				if (logger != null) logger.debug(JSON.regionMatches("", 17 - 9)+this.cursor.getLastTC()+JSON.regionMatches("", 33 + 38)+tc);
				bytesSent += this.stream.sendPlayStop(outStream, tc, streamName);
			}
			
			this.cursor.reset();
		}
		return bytesSent;
	}

	private final IMediaReader createReader(PlaylistNode node)
	{
		return createReader(node, false);
	}
	
	private final IMediaReader createReader(PlaylistNode node, boolean open)
	{
		// The factory picks the reader by lower-cased extension; init still receives the extension
		// as stored on the node. Returns null when no reader matches.
		String streamExt = node.getStreamExt().toLowerCase();
		IMediaReader reader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), streamExt);
		if (reader != null)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			String streamStorageDir = appInstance.getStreamStoragePath();
			reader.init(appInstance, this.stream, node.getStreamExt(), streamStorageDir, node.getName());
			// Most callers leave the reader closed and open it under the stream monitor
			// themselves; getNodeLength and the stream switch ask for an opened reader.
			if (open)
				reader.open(streamStorageDir, node.getName());
			return reader;
		}
		return null;
	}

	/**
	 * Returns the node's playable length in milliseconds and caches its start and stop timecodes
	 * on the node, opening a temporary reader for each value it must compute.
	 */
	private final long getNodeLength(PlaylistNode node)
	{
		long stopTC=0;
		long startTC=0;
		IMediaReader reader = null;
		if (!node.isStartTCValid())
		{
			if (node.getPlayStart() <= 0)
			{
				startTC = 0;
			}
			else
			{
				// playStart is rounded to whole milliseconds, then snapped to the position the
				// reader finds with seek type 1.
				startTC = Math.round(node.getPlayStart());
				if (reader == null)
					reader = createReader(node, true);
				PlaylistSeekResult seekResult = reader.seek(startTC, 1);
				if (seekResult != null)
					startTC = seekResult.getResultTimecode();
				if (reader != null)
					reader.close();
				reader = null;
			}
			node.setStartTC(startTC);
		}
		if (!node.isStopTCValid())
		{
			// Without a play length the node runs to the end of the file, so its stop is the
			// reader's full duration. For example, a duration of 60000 with playStart 10000 gives
			// a length of 50000.
			if (node.getPlayLen() <= 0)
			{
				String streamStorageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
				if (reader == null)
					reader = createReader(node, true);
				stopTC = reader.getDuration();
				if (reader != null)
					reader.close();
				reader = null;
			}
			else
			{
				startTC = 0;
				if (node.getPlayStart() > 0)
					startTC = Math.round(node.getPlayStart());
				// With a play length the stop is start plus length, for example 2000 plus 5000
				// gives 7000, then snapped with seek type 4.
				stopTC = startTC + Math.round(node.getPlayLen());
				if (reader == null)
					reader = createReader(node, true);
				PlaylistSeekResult seekResult = reader.seek(stopTC, 4);
				if(seekResult != null)
					stopTC = seekResult.getResultTimecode();
				if (reader != null)
					reader.close();
				reader = null;
			}
			node.setStopTC(stopTC);
		}
		// Clamped so a stop before the start counts as zero length.
		long nodeDuration = (node.getStopTC() - node.getStartTC());
		if (nodeDuration < 0)
			nodeDuration = 0;
		return nodeDuration;
	}

	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
		long tc = 0;
		for (int i = 0; i < nodeIndex; i++)
			tc += getNodeLength(this.playlist.get(i));
		// Sums the lengths of earlier nodes and subtracts this node's start, so a stream timecode
		// plus this offset gives the playlist timecode. For example, earlier lengths 30000 and
		// 20000 and a start of 5000 give 45000, so stream timecode 5000 maps to 50000.
		tc -= this.playlist.get(nodeIndex).getStartTC();
		return tc;
	}

	/**
	 * Returns the given tracker if it exists, so the start tracker made earlier in play() is
	 * reused; countsAsPending is set only on creation.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean countsAsPending)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.countsAsPending = countsAsPending;
		}
		return tracker;
	}
	
	/**
	 * Counts start trackers sent after the one the client's last write tracker carries. myMark
	 * stays -1 when the client or that tracker is missing, so then every pending start tracker in
	 * the chain is counted.
	 */
	private final int countPendingTrackers(IMediaStream ms)
	{
		int count = 0;
		try
		{
			long myMark = -1;
			if (ms != null)
			{
				// The key joins a fixed prefix and the stream source, keeping trackers of
				// different streams on the same client apart.
				String trackerKey = JSON.regionMatches("", 23 + 72) + ms.getSrc();
				Client client = (Client)ms.getClient();
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if (writeListener != null)
					{	
						ClientResponseTracker myTracker = writeListener.getLastTracker();
						if (myTracker != null)
						{
							PlaylistTracker prevTracker = (PlaylistTracker)myTracker.getInfo(trackerKey);
							if (prevTracker != null)
							{
								myMark = prevTracker.trackerId;							
							}
						}
					}
				}
			}
			// The walk begins one step behind lastTracker, so the newest tracker is never counted.
			PlaylistTracker tmpTracker = null;
			if(lastTracker != null)
				tmpTracker = lastTracker.previousTracker;
			// look for previous pending trackers
			if (tmpTracker != null)
			{
				// Stops at the first tracker older than the acknowledged one, because ids increase
				// along the chain toward lastTracker.
				while(tmpTracker != null && tmpTracker.trackerId >= myMark)
				{
					if (tmpTracker.countsAsPending)
						count++;
					tmpTracker = tmpTracker.previousTracker;
				}
			}
		}
		catch(Exception e)
		{
			// Any failure is logged and the count gathered so far is returned.
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.regionMatches("", 45 * 49), e);
		}
		return count;
	}
	
	/**
	 * Performs one pass of playback and returns the bytes written. The labelled playBlock is the
	 * main body; every break leads to leaveReader and then to the tracker bookkeeping, so a pass
	 * can stop anywhere without leaving the cursor marked as in use.
	 */
	public int play(IMediaStream stream, OutputStream outStream, AMFObj amfData, AMFObj respAMFDataObj, AMFObj respAMFAudioObj, long[] playResult)
	{
		int bytesSent = 0;
		// A missing or empty playlist returns before the cursor is touched, so no enterReader
		// needs a matching leaveReader.
		if (playlist == null)
		{
			return bytesSent;
		}
		
		if (playlist.size() <= 0)
		{
			return bytesSent;
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;

		// add reader
		synchronized(this.stream)
		{
			// An interrupt or shutdown seen here returns before enterReader, keeping enter and
			// leave balanced.
			if(this.cursor.isBreakLoop())
	            return 0;
			if (!this.playing)
				return 0;
			cursor.enterReader();
		}

		// The chunk size is reread from the client on every pass, so a change by the client
		// applies to this pass's writes.
		Client client = (Client) stream.getClient();		
		
		PlaylistWriteControl writeControl = this.cursor.getWriteControl();
		writeControl.setChunkSize(client.getSendChunkSize());		
		
		// Diagnostic values printed at the end; -1 means the pass never computed them.
		int videoFilter = -1;
		long minTC = -1;
		long lastDeltaTC = -1;
		long minSendSeqCountSnapshot = -1;
		
		PlaylistTracker tmpTracker =null;
		
		PlaylistReaderWriteResults results = null;
		
		ClientWriteListener writeListener = client.getWriteListener();
		
		// Same key form as in countPendingTrackers, so both read the trackers stored under this
		// stream's source.
		String trackerKey = Base64.lastIndexOf(84 - 43, "") + stream.getSrc();
		
		// The node is fetched before the lock; seekTo may change nodeIndex between passes but not
		// while this pass holds the stream monitor.
		PlaylistNode currentNode = this.playlist.get(this.nodeIndex);
		playBlock:
		if (currentNode != null)
		{
			// open reader
			if (this.reader == null)
			{
				this.reader = createReader(currentNode);
			}
			if (this.reader != null)
			{
				// Opening happens under the stream monitor so a concurrent seek or shutdown cannot
				// close the reader halfway through. A successful open marks a fresh start.
				if (!this.reader.isOpen())
				{
					synchronized(this.stream)
					{
						if(this.cursor.isBreakLoop())
			                break playBlock;
						if (!this.playing)
							break playBlock;
						this.cursor.reset();
						String streamStorageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(streamStorageDir, currentNode.getName());
							this.cursor.setStartPlaying(true);
							
							// A missing stream is reported once per node, guarded by the node's
							// flag.
							if (!this.reader.isOpen() && !currentNode.isSentStreamNotFound())
							{
								bytesSent += this.stream.sendStreamNotFound(currentNode.getName());
								currentNode.setSentStreamNotFound(true);
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.regionMatches("", 310 / 90)+streamStorageDir+""+currentNode.getName()+Base64.lastIndexOf(13 - -19, ""), e);
						}
						
				
						// A node that cannot be opened is skipped: advanceNode moves to the next
						// node (or ends the playlist) and the pass ends.
						if (!this.reader.isOpen())
						{
							bytesSent += advanceNode(outStream, currentNode);
							break playBlock;
						}
					}
				}
			}
			else
			{
				break playBlock;
			}

			// The write limits are cleared every pass; results belongs to the cursor and carries
			// across passes until the cursor is reset.
			writeControl.reset();
			results = this.cursor.getWriteResults();
			FastPlaySettings fps = this.stream.getFastPlaySettings();
			boolean isFastPlay = fps != null;
			// Passed through to every reader write call.
			boolean readerReset = currentNode.getPlayReset() > 1;
			
			boolean isSecureProtocol = this.stream.getClient().getProtocol() == 1 || this.stream.getClient().getProtocol() == 4;
						
			// The client's capabilities are tested on the first pass only; burst detection can be
			// turned off by property, leaving burstCapable false.
			if (capabilityCheckPending)
			{
				if (burstCheckEnabled)
					this.burstCapable = isBurstCapable(this.stream);
				
				this.smartPauseCapable = isSmartPauseCapable(this.stream);
				
				capabilityCheckPending = false;
			}
			
			// apply a pending stream switch
			PlaylistSwitch pendingSwitch = this.pendingSwitch.getAndSet(null);
			// A switch is only done at a point where the new stream can continue in step with the
			// old one.
			if (pendingSwitch != null)
			{
				IMediaReader nextReader = null;
				PlaylistNode tmpNode = new PlaylistNode();
				tmpNode.setName(pendingSwitch.streamName);
				tmpNode.setStreamExt(pendingSwitch.streamExt);
				nextReader = createReader(tmpNode, true);
				if (nextReader != null)
				{
					// Timecodes already sent from the current reader decide how to switch.
					long currAudioTC = this.cursor.getLastTC();
					long currVideoTC = this.cursor.getLastVideoTC();
					boolean audioOnly = (currAudioTC > 0 && currVideoTC <= 0);
					// Nothing sent yet: the node simply takes the new name and extension and the
					// new reader replaces the old one.
					if (currAudioTC <= 0)
					{
						currentNode.setName(pendingSwitch.streamName);
						currentNode.setStreamExt(pendingSwitch.streamExt);
						if (this.reader != null)
							this.reader.close();
						this.reader = nextReader;
						nextReader = null;
					}
					else if (!audioOnly)
					{
						// With video sent, the new reader seeks near the current video timecode
						// using video seek type 2.
						if (logger != null) logger.debug(Base64.lastIndexOf(55 + 89, "") + currVideoTC);
					
						PlaylistSeekResult seekResult = nextReader.seek(currVideoTC, 2);			
						if (seekResult != null)
						{
							IMediaReaderStreamPosition seekStreamPos = seekResult.getVideoStreamPos();
							if (seekStreamPos != null)
							{
								long nextVideoTC = seekResult.getResultVideoTimecode();
								if (logger != null) logger.debug(JSON.regionMatches("", -18 - 34) + currVideoTC + "" + nextVideoTC);
								
	                			// The old reader is written up to the new reader's keyframe
	                			// timecode, so the handover happens at a point where the new
	                			// stream can be decoded.
	                			writeControl.setMaxTC(nextVideoTC);
								bytesSent += this.reader.writePackets(stream, outStream, amfData, respAMFDataObj, respAMFAudioObj, this.cursor, writeControl, results, playResult, fps, readerReset);
								this.cursor.incSendSeqCount();
								
	                            // Filtered video means later frames depend on dropped ones, so
	                            // writing resumes only at the next keyframe.
	                            if (writeControl.getVideoFilter() != 7)
	                                this.cursor.setWaitForKeyFrame(true);
	                            // flush delayed fill buffer
	                            if (this.cursor.isDelayedFillBuffer())
	                            {
	                                this.cursor.setDelayedFillBuffer(false);
				                }

	                            if (logger != null) logger.debug(JSON.regionMatches("", -4 - -1));
	                            
								currentNode.setName(pendingSwitch.streamName);
								currentNode.setStreamExt(pendingSwitch.streamExt);
								if (this.reader != null)
									this.reader.close();
								this.reader = nextReader;
								nextReader = null;
								
								// continue the new reader at the found video position
								this.reader.setStreamPosition(seekStreamPos);
								// The new reader continues from the keyframe found by the seek;
								// the client is told about the switch and sample descriptors are
								// reset for the new file.
								this.stream.sendVODPlaySwitch(outStream, pendingSwitch.streamName, nextVideoTC);
								this.cursor.resetSampleDesc();
							}
						}
					}
				}
				// Any new reader still held here was not used, as happens for an audio-only stream
				// with audio already sent or a failed seek, and it is closed, so the switch
				// request is dropped.
				if (nextReader != null)
					nextReader.close();
				nextReader = null;
			}

			boolean bufferFilled = false;
			boolean fillBuffer = false;
			boolean zeroLength = false;
			IMediaReaderStreamPosition firstVideoKeyFrame = null;
			
			// Start path: under the stream monitor, work out the start timecode, send the start,
			// seek or unpause notice, and reset the cursor's timing state.
			if (this.cursor.isStartPlaying())
			{
				// start playing reader
				synchronized(this.stream)
				{
					if(this.cursor.isBreakLoop())
		                break playBlock;
					if (!this.playing)
						break playBlock;
					this.cursor.setFastPlaySettings(fps);

					// The reset notice is sent once after reset(true) and the flag is cleared.
					if (this.cursor.isPlaylistReset())
					{
						bytesSent += this.stream.sendPlayReset(outStream, currentNode.getName());
						this.cursor.setPlaylistReset(false);
					}
					
					long startTC = 0;
					
                    // if seek set new relative time
                    int seekType = this.cursor.getSeekType();
                    switch (seekType)
                    {
                        case SEEKTYPE_NONE:
                        {
                        	// A plain start seeks only when the node has a positive start or its
                        	// duration is zero; otherwise it starts at timecode 0.
                        	if (currentNode.getPlayStart() > 0.0 || currentNode.getDuration() == 0)
                        	{
                        		startTC = Math.round(currentNode.getPlayStart());
                                long tStart = System.currentTimeMillis();
                                
                                PlaylistSeekResult playlistSeekResult = this.reader.seek(startTC, 1);
                                
                                long tookMSec = System.currentTimeMillis() - tStart;
                                
                        		// A failed seek falls back to the beginning of the file.
                        		if (playlistSeekResult == null)
                        		{
                        			startTC = 0;
                        			reader.rewind();
                        		}
                        		else
                        		{
                        			switch (this.cursor.getSeekTarget())
                        			{
                        				// Seek target 1 starts on the video keyframe when the
                        				// result has a valid one, otherwise on the general stream
                        				// position. The keyframe is kept for the buffer fill only
                        				// for a node with play length zero.
                        				case 1:
                        				{
                        					IMediaReaderStreamPosition videoStreamPos = playlistSeekResult.getVideoStreamPos();
                        					if (videoStreamPos == null || !videoStreamPos.isValid())
                        					{
		                        					startTC = playlistSeekResult.getResultTimecode();
		                        					this.reader.setStreamPosition(playlistSeekResult.getStreamPos());
                        					}
                        					else
                        					{
		                        					startTC = playlistSeekResult.getResultVideoTimecode();
		                        					this.reader.setStreamPosition(playlistSeekResult.getVideoStreamPos());
                        					}
                        					firstVideoKeyFrame = null;
                        					if (currentNode.getPlayLen() == 0.0)
                        						firstVideoKeyFrame = videoStreamPos;
                        					break;
                        				}
	                        			// Seek targets 3 and 4 start at the general result
	                        			// position but keep the video keyframe position so the
	                        			// fill can send a generated keyframe first.
	                        			case 3:
				                        	startTC = playlistSeekResult.getResultTimecode();
				                        	firstVideoKeyFrame = playlistSeekResult.getVideoStreamPos();
				                        	this.reader.setStreamPosition(playlistSeekResult.getStreamPos());
	                        				break;
	                        			case 4:
				                        	startTC = playlistSeekResult.getResultTimecode();
				                        	firstVideoKeyFrame = playlistSeekResult.getVideoStreamPos();
				                        	this.reader.setStreamPosition(playlistSeekResult.getStreamPos());
	                        				break;
	                        			default:
	                        				break;
	                        			}
                        		}


                        		if (logger != null) logger.debug(JSON.regionMatches("", 983 / 168)+tookMSec+JSON.regionMatches("", -5 - 44)+startTC);
                        		
                        		// Requested and resolved locations are recorded the same, because
                        		// a plain start has no separate request.
                        		this.cursor.setSeekReqLocation(startTC);
                        		this.cursor.setSeekResLocation(startTC);
                        	}

	                		// Keeps the playlist timecode non-negative. The offset read here is
	                		// the cursor's existing one; the offset of this node is set further
	                		// down.
	                		if(startTC + this.cursor.getStartTCOffset() < 0)
	                			startTC = -this.cursor.getStartTCOffset();
	    		            this.cursor.setFillBuffer(true);
	    		            
                        	currentNode.setStartTC(startTC);
                			// An end timecode of -1 means the reader plays to the end of the file.
                			this.cursor.setEndTC(-1);
                        	
	    		            // A positive play length bounds the node at start plus length, snapped
	    		            // with seek type 4, and stores it on the node as the stop timecode.
	    		            if (currentNode.getPlayLen() > 0)
	    		            {
	    		            	long streamEndTC = 0;
	                    		if (currentNode.getPlayStart() > 0.0)
	                    			streamEndTC = Math.round(currentNode.getPlayStart());
	                    		streamEndTC += Math.round(currentNode.getPlayLen());
	                    		PlaylistSeekResult playlistSeekResult = this.reader.seek(streamEndTC, 4);
	                    		if (playlistSeekResult != null)
	            					streamEndTC = playlistSeekResult.getResultTimecode();
	                			this.cursor.setEndTC(streamEndTC);
	                			currentNode.setStopTC(streamEndTC);
	    		            }
	    		            else if (currentNode.getPlayLen() == 0.0)
	    		            {
	    		            	// Play length exactly zero means the node is shown as a single
	    		            	// frame: the fill sends only a keyframe or zero-length packet and
	    		            	// the playlist then ends.
	    		            	zeroLength = true;
	    		            }
	    		            
	    		            this.cursor.setSendAbsVideoTC(true);
	    		            this.cursor.setSendAbsBroadcastTC(true);
	    		            this.cursor.setSendAbsAudioTC(true);
	    		            
	    		            // From here on, cursor timecodes plus this offset give playlist
	    		            // timecodes.
	    		            this.cursor.setStartTCOffset(getNodeOffset(this.playlist, this.nodeIndex));

	    		            if (isFastPlay)
	    		            {
	    			            fps.setStartTC(startTC);
	    			            fps.setStartTCOffset(this.cursor.getStartTCOffset());
	    		            }

	    		            // A start notice still open from the previous node is closed, and its
	    		            // stop is logged, before the new node's start is sent.
	    		            if (this.pendingPlayStop)
                            {
	    		            	// close old stream
		                        PlaylistNode lastNode = this.cursor.getNode();
		                        if (lastNode != null)
		                        {
		                            bytesSent += this.stream.sendPlayStop(outStream, -1, lastNode.getName());

									putLogNode(lastNode);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(-60 - -35, ""), "", 200, lastNode.getName());
									clearLogNode();
									stream.notifyActionStop();
		                        }
		                        this.pendingPlayStop = false;
		                    }
	    		            
	    		            long tcOffset = startTC+this.cursor.getStartTCOffset();
                	    	// The third argument is true for every node after the first, so the
                	    	// client knows playback continues rather than starts fresh.
                	    	bytesSent += this.stream.sendPlayStart(outStream, currentNode.getName(), !this.cursor.isFirstStream(), tcOffset, this.cursor.getSeekTypes());
							// Marks that a stop is now owed for this node.
							this.pendingPlayStop = true;
                            break;
                        }
                        case SEEKTYPE_SEEK:
                        {
	                		// A seek uses the location seekTo resolved, clamped first to zero and
	                		// then so the playlist timecode is not negative.
	                		startTC = cursor.getSeekResLocation();
	                		firstVideoKeyFrame = cursor.getSeekVideoStreamPos();
	                		if(startTC < 0)
	                			startTC = 0;
	                		if(startTC + cursor.getStartTCOffset() < 0)
	                			startTC = -cursor.getStartTCOffset();
	                		
		                	long tcOffset = startTC+this.cursor.getStartTCOffset();
		                	if (isFastPlay)
		                	{
		    		            fps.setStartTC(startTC);
		    		            fps.setStartTCOffset(this.cursor.getStartTCOffset());
		                	}
		                	// The notice carries both the requested location and the resolved
		                	// playlist timecode.
		                	bytesSent += this.stream.sendPlaySeek(outStream, this.cursor.getSeekReqLocation(), tcOffset, currentNode.getName(), this.cursor.getSeekTypes());
	            			this.pendingPlayStop = true;
	           	            break;
                        }
                        case SEEKTYPE_UNPAUSE:
                        {
	                		// Same clamping as a seek; only the notice sent differs.
	                		startTC = cursor.getSeekResLocation();
	                		firstVideoKeyFrame = cursor.getSeekVideoStreamPos();
	                		if(startTC < 0)
	                			startTC = 0;
	                		if(startTC + cursor.getStartTCOffset() < 0)
	                			startTC = -cursor.getStartTCOffset();
	                		
		                	long tcOffset = startTC+this.cursor.getStartTCOffset();
		                	if (isFastPlay)
		                	{
		    		            fps.setStartTC(startTC);
		    		            fps.setStartTCOffset(this.cursor.getStartTCOffset());
		                	}
		                	bytesSent += this.stream.sendUnpauseNotify(outStream, tcOffset, currentNode.getName(), this.cursor.getSeekTypes());
	            			this.pendingPlayStop = true;
	           	            break;
                        }
                        default:
                        	break;
                    }
                    
			        List<Integer> seekTypes = this.cursor.getSeekTypes();
                	// The play start is logged only for a plain start or when no seek types were
                	// recorded; seekTo logs seeks and unpauses itself.
                	if (seekTypes.size() == 0 || seekTypes.contains(SEEKTYPE_NONE))
                	{
                        // log start event
                        stream.notifyActionPlay(currentNode.getName(), currentNode.getPlayStart(), currentNode.getPlayLen(), currentNode.getPlayReset());
                        stream.setSendPlayStopLogEvent(true);
                        // The start timecode is stored as a global log value for the log entries
                        // that follow.
                        WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-31 - -40, ""), new Long(startTC));

    					putLogNode(currentNode);
    					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(4 + 70, ""), "", 200, currentNode.getName());
    					clearLogNode();
                	}

                	// stop if the client has disconnected
                	if (!client.isConnected())
        	            break playBlock;
                	
	                // get buffer (and reset to default values if needed)
					this.currentBufferTime = this.seekBufferTime;
					// The configured buffer times are restored at every start so values from
					// before a seek do not carry over.
					this.currentBufferTimeAlt = this.seekBufferTimeAlt;
					this.currentBufferTimeMin = this.defaultBufferTime;
					// With no client buffer time, fixed values of 1000, 1000 and 500 ms are used
					// instead.
					if (getBufferTime() <= 0)
					{
						currentBufferTime = 1000;
						currentBufferTimeAlt = 1000;
						currentBufferTimeMin = 500;
						WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.lastIndexOf(24 + 62, ""));
					}
	                
					// The cursor's sent-timecode state is moved to the start timecode, so pacing
					// and tracker ranges are measured from the new start.
					this.cursor.setLastAudioWasZero(false);
					this.cursor.resetPacketCounts();
					this.cursor.setNode(currentNode);
	                this.cursor.setLastAudioTC(startTC);
	                this.cursor.setLastVideoTC(startTC);
	                this.cursor.setLastBroadcastTC(startTC);
	                this.cursor.setLastVideoFastTC(startTC);
	                this.cursor.setLastTC(startTC);
	                this.cursor.setStartTC(startTC);
	                
					// Sequence count zero means the filtering needs minSendSeqCount writes again
					// before it can drop anything.
					this.cursor.setFirstStream(false);
			        this.cursor.setSeekType(SEEKTYPE_NONE);
			        this.cursor.clearSeekTypes();
	                this.cursor.setDelayedFillBuffer(false);
	                this.cursor.setWaitForKeyFrame(false);
	    			this.cursor.setForceVideoTC(-1);
	    			this.cursor.setLastSendBufferTime(0);
	    			this.cursor.setSendSeqCount(0);
	                this.cursor.setAudioSampleDesc(-1);
	                this.cursor.setVideoSampleDesc(-1);
	                this.cursor.setLastAudioCodecConfig(null);
	                this.cursor.setLastVideoCodecConfig(null);
	                
	                // A new start reopens a playlist that zero-length handling marked finished.
	                playlistFinished = false;
	                
	    			// The start tracker counts as pending; lastTrackerId marks this restart so
	    			// acknowledgements for older trackers can be recognised.
	    			tmpTracker = getOrCreateTracker(tmpTracker, true);
	    			lastTrackerId = tmpTracker.trackerId;
	    			
	    			this.reader.startPlayback();
	    			
	    			// send a zero-length audio packet at the start timecode
	                if (this.cursor.isSendAbsAudioTC())
	                {
	                    // The empty audio packet pins the client's audio clock at the start, for
	                    // example startTC 3000 with offset 45000 is stamped 48000. A negative sum
	                    // is stamped 0. It is skipped during fast play and when the client takes
	                    // no audio.
	                    if (!isFastPlay && this.stream.isReceiveAudio())
	                    {
	                        int chunkSize = this.cursor.getWriteControl().getChunkSize();
	                        ensureBurstBuffer(chunkSize);

	                    	int[] header = this.header;
	                    	header[0] = 8;
	                    	header[1] = 0;
	                    	header[2] = (int)(startTC & 0xffffffffL);
	                    	header[2] += this.cursor.getStartTCOffset();
	                    	if (header[2] < 0)
	                    		header[2] = 0;
	                    	
	                        bytesSent += StreamUtils.directOutput((byte[]) null, header, true, stream.getSrc(), outStream, amfData, this.burstBuffer, chunkSize);
	                        // Counted so the second start block can tell that only this packet was
	                        // sent.
	                        results.incAudioPackets();
	                    }
	                    this.cursor.setLastAudioTC(startTC);
	                    this.cursor.setSendAbsAudioTC(false);
	                }
	                if (!isFastPlay)
	                {
		                // send metadata
		                long metadataTC = startTC + this.cursor.getStartTCOffset();
		                // Metadata goes out at the playlist timecode of the start, clamped at
		                // zero, except during fast play.
		                if (metadataTC < 0)
		                	metadataTC = 0;
		                bytesSent += sendMetadata(outStream, playResult, respAMFAudioObj, metadataTC);
	                }
	
					int clientBufferTime;
					// The client's buffer time is capped by its maximum set buffer time when that
					// is positive, for example 10000 with a maximum of 5000 gives 5000. The value
					// is remembered so a later increase can be detected.
					synchronized(this.bufferTimeLock)
					{
						clientBufferTime = getBufferTime();
						int maxBufferTime = client.getMaximumSetBufferTime();
						if (maxBufferTime > 0 && clientBufferTime > maxBufferTime)
							clientBufferTime = maxBufferTime;
						this.cursor.setLastSendBufferTime(clientBufferTime);
					}
					
	                if (this.cursor.isFillBuffer())
	                {
	                    // The first fill sends every frame and does not drop audio.
	                    writeControl.setVideoFilter(7);
	                    writeControl.setAudioFilter(false);
	                	if (this.stream.isPlaying()&& !zeroLength)
	                	{
		                    // The fill reaches the larger of the client and working buffer times
		                    // past the start, for example start 0 with buffers 3000 and 2000 ends
		                    // at 3000. A node end of 2500 lowers that to 2499. The result is then
		                    // capped at maxTimecodeWindow.
		                    long endTC = startTC + Math.max(clientBufferTime, this.currentBufferTime);
		                    if (cursor.getEndTC() >= 0 && endTC > cursor.getEndTC())
		                    {
		                    	endTC = cursor.getEndTC();
		                    	if (endTC > 0)
		                    		endTC--;
		                    }
		                    if (endTC > this.maxTimecodeWindow)
		                    	endTC = maxTimecodeWindow;
		                    writeControl.setMaxTC(endTC);
	                	}
	                	else
	                	{
		                    // While paused, or for a zero-length node, no packets from the reader
		                    // are sent and audio is skipped.
		                    writeControl.setMaxTC(0);
		                    writeControl.setSkipAudio(true);
	                	}
	                	
	                	// while playing, delay the buffer fill after a seek
	                	if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
	                	{
		                    // A seek during playback delays the fill; the regular path then sends
		                    // the data, and the client is asked to go idle straight away.
		                    writeControl.setMaxTC(0);
		                    writeControl.setSkipAudio(true);
		                    this.cursor.setDelayedFillBuffer(true);
		                    ((Client) this.stream.getClient()).setImmediateIdle(true);
	                	}
	                	
	                	// A seek while paused makes the generated keyframe write send a seek
	                	// frame, so the paused client shows the new position.
	                	if (seekType == SEEKTYPE_SEEK && !this.stream.isPlaying())
	                		writeControl.setWriteGeneratedKeyFrameSendSeekFrame(true);
	                	
	                }
	                // Captured under the monitor; the fill below runs without holding it.
	                fillBuffer = this.cursor.isFillBuffer();
				}
			}
			
			boolean burstStarted = false;
			if (fillBuffer)
			{
				// Pacing anchor: regular writes compare the wall-clock time since this moment with
				// the media time already sent.
				this.cursor.setRealStartTC(this.cursor.getStartTC());
				this.cursor.setRealStartTime(System.currentTimeMillis());

				videoFilter = writeControl.getVideoFilter();
				minTC = 0;
				// Snapshot for the diagnostic log only.
				minSendSeqCountSnapshot = this.cursor.getSendSeqCount();
				long maxTC = writeControl.getMaxTC();
				IMediaReaderStreamPosition currentReaderPos = this.reader.getStreamPosition();
				boolean canSeekToKeyFrame = false;
				// With a valid keyframe position the reader is moved there briefly to write one
				// generated keyframe stamped at the start timecode. It is then returned to its
				// seek position with the fill limit restored, so the fill continues from where the
				// seek left it.
				if (firstVideoKeyFrame != null ? firstVideoKeyFrame.isValid() : false)
				{
					if (!burstStarted)
					{
						sendBurstStart(outStream, stream);
						burstStarted = true;
					}
					this.reader.setStreamPosition(firstVideoKeyFrame);
	                writeControl.setMaxTC(0);					
					this.cursor.setForceVideoTC(this.cursor.getStartTC());
					
					this.cursor.setSeekStartStreamPos(currentReaderPos);
					
					bytesSent += this.reader.writeGeneratedKeyFrame(stream, outStream, amfData, respAMFDataObj, respAMFAudioObj, this.cursor, writeControl, results, playResult, fps, readerReset);
	                writeControl.setSkipAudio(false);

	                this.cursor.setSeekStartStreamPos(null);
	                
	                // put it back
	                this.reader.setStreamPosition(currentReaderPos);
	                
	                // reset max tc
	                writeControl.setMaxTC(maxTC);
	                
	                // Every seek target except 4 then waits for a real keyframe before sending
	                // more video.
	                this.cursor.setWaitForKeyFrame(this.cursor.getSeekTarget() != 4);
					canSeekToKeyFrame = true;
				}

				// Reader packets are written when there was no keyframe to send or the fill has a
				// positive limit; a zero-length node with a keyframe sends one zero-length video
				// packet (type 9) instead.
				if (!canSeekToKeyFrame || maxTC > 0)
				{
					if (!burstStarted)
					{
						sendBurstStart(outStream, stream);
						burstStarted = true;
					}

					// send buffer
					bytesSent += this.reader.writePackets(stream, outStream, amfData, respAMFDataObj, respAMFAudioObj, this.cursor, writeControl, results, playResult, fps, readerReset);
					writeControl.setSkipAudio(false);
				}
				else if (zeroLength)
				{
					if (!burstStarted)
					{
						sendBurstStart(outStream, stream);
						burstStarted = true;
					}
					
					boolean isFlush = false;
					bytesSent += this.reader.sendZeroLengthPacket(9, 0, isFlush, stream, outStream, respAMFDataObj, this.cursor, writeControl, results, playResult, isFlush);
				}

				// A delayed fill does not count as a write, so filtering still needs its full run
				// of writes afterwards.
				if (!this.cursor.isDelayedFillBuffer())
					this.cursor.incSendSeqCount();
				
                bufferFilled = true;
			}
			
			if (this.cursor.isStartPlaying())
			{
				// start playing reader
				synchronized(this.stream)
				{
					if(this.cursor.isBreakLoop())
		                break playBlock;
					if (!this.playing)
						break playBlock;
					// If only the initial empty audio packet went out and the stream is paused or
					// the node has zero length, flushing empty audio and video packets at timecode
					// 0 are sent. When paused, control bytes for stream id 1 follow.
					if (bufferFilled)
					{
	                    // send zero byte audio and video at tc 0
	                    if (results.getAudioPackets() == 1 && (!this.stream.isPlaying() || zeroLength))
		                {
                          	int chunkSize = this.cursor.getWriteControl().getChunkSize();
                          	ensureBurstBuffer(chunkSize);

	                        if (!isFastPlay && this.stream.isReceiveAudio())
	                        {
		                        // send audio with flush
	                          	int[] header = this.header;
	                          	header[0] = 8;
	                          	header[1] = 0;
	                          	header[2] = 0;
	                        	bytesSent += StreamUtils.directOutput((byte[]) null, header, false, stream.getSrc(), outStream, amfData, this.burstBuffer, chunkSize);
	                        }
	                        // send video with flush
	                        if (results.getVideoPackets() > 0 && this.stream.isReceiveVideo())
	                        {
	                            bytesSent += this.reader.sendZeroLengthPacket(9, 0, false, stream, outStream, respAMFDataObj, this.cursor, writeControl, results, playResult, false);
	                        }
	                        // send start bytes
	                        if (!this.stream.isPlaying())
	                        {
	                            bytesSent += stream.sendControlBytes(1/*streamId*/, outStream);
	                        }
		                }
					}
					
					// clear fill buffer
                    cursor.setFillBuffer(false);
                    // Clearing both flags sends the next pass down the regular write path.
                    cursor.setStartPlaying(false);
                    
                    // A zero-length node ends the whole playlist, not just this node: the stop
                    // event is logged once, an open start notice gets completion status 2 and a
                    // stop, and the cursor is reset.
                    if (zeroLength)
                    {
                    	boolean sendPlayStop = this.pendingPlayStop;
						this.pendingPlayStop = false;
                    	
                    	long tc = this.cursor.getLastTC() + this.cursor.getStartTCOffset();
                    	
                    	if(stream.isSendPlayStopLogEvent())
                		{
                			putLogNode(currentNode);
                			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(-14 - -1, ""), "", 200, currentNode.getName());
                			clearLogNode();
                			stream.setSendPlayStopLogEvent(false);
							stream.notifyActionStop();
                		}
                    	
                    	if (sendPlayStop)
                    	{
		                    bytesSent += this.stream.sendPlayStatus(outStream, tc, 2, 0.0, 0.0);
		                    bytesSent += this.stream.sendPlayStop(outStream, tc, currentNode.getName());
		                }
                    	
                    	this.cursor.reset();
                    	 
                    	// stop playing
                    	playlistFinished = true;
                    }
                    else
                    {
                        // The fill reached the node's end, so move on to the next node.
                        if (results.isHitEnd())
                        {
                        	bytesSent += advanceNode(outStream, currentNode);
                        }
                    }
				}
			}
			
			if (bufferFilled)
			{
				// The burst markers bracket the fill's writes.
				if (burstStarted)
				{
					sendBurstEnd(outStream, stream);
					burstStarted = false;
				}
			}
			else if (!playlistFinished)
			{
                // figure out what video filter to use
				long deltaTC;
				// Regular path: decide how far ahead to write and which frames to drop, under the
				// stream monitor; nothing is written while paused.
				synchronized(this.stream)
				{
					if(this.cursor.isBreakLoop())
		                break playBlock;
					if (!this.playing)
						break playBlock;
					if (!this.stream.isPlaying())
						break playBlock;
					
					int clientBufferTime;
					int lastSendBufferTime;
					synchronized(this.bufferTimeLock)
					{
						// Read again with the same cap as at start; the previous value shows
						// whether the client has since raised its buffer.
						clientBufferTime = getBufferTime();
						int maxBufferTime = client.getMaximumSetBufferTime();
						if (maxBufferTime > 0 && clientBufferTime > maxBufferTime)
							clientBufferTime = maxBufferTime;
						
						lastSendBufferTime = this.cursor.getLastSendBufferTime();
						this.cursor.setLastSendBufferTime(clientBufferTime);
					}
					
					long nowTime = System.currentTimeMillis();

					int tmpCurrentBufferTime = Math.max(this.currentBufferTime, clientBufferTime);
										
                    // A delayed fill or a larger client buffer restarts the sequence count, so no
                    // frames are dropped while the new buffer fills.
                    if (this.cursor.isDelayedFillBuffer() || clientBufferTime > lastSendBufferTime)
                	{
                		this.cursor.setSendSeqCount(0);
                	}

					// currentRealTC is the wall-clock time elapsed minus the media time already
					// sent since the start, plus the buffer. For example, 10000 ms elapsed with
					// lastTCAdj 9000 and startTC 1000 (8000 ms sent) and a 3000 ms buffer gives
					// 10000 - 8000 + 3000 = 5000.
					long elapsedTime = nowTime - this.cursor.getRealStartTime();
					long startOffset = this.cursor.getLastTCAdj() - this.cursor.getStartTC();
					long currentRealTC = elapsedTime - startOffset + tmpCurrentBufferTime;
					
					long proposedLastTC = 0;
					int bufferWarning = 0;
                    boolean wasDropped = false;
                    videoFilter = 7;

                    boolean dropAudio = false;
                    
					// The same value without the buffer, 2000 in that example; it is recorded only
					// for diagnostics.
					long realMinTC = currentRealTC - tmpCurrentBufferTime;
					 
					// Lag is estimated from the newest write the client has acknowledged that
					// carries one of this stream's trackers.
					ClientResponseTracker latestTracker = writeListener.getLastTracker();
					if (latestTracker != null)
					{
						PlaylistTracker latestPlaylistTracker = (PlaylistTracker) latestTracker.getInfo(trackerKey);
						if (latestPlaylistTracker != null)
						{
							// count pending trackers
							bufferWarning = lastTracker.bufferTime;
							// Counts pending start trackers newer than the acknowledged one and
							// takes the largest buffer time recorded along the chain.
							int sum = 0;
							PlaylistTracker prevTracker = lastTracker.previousTracker;
							// True when the acknowledged tracker predates the latest restart.
							boolean lastTrackerIsNew = latestPlaylistTracker.trackerId < lastTrackerId;
							PlaylistTracker checkTracker = null;
							while (prevTracker != null)
							{
								if (prevTracker.bufferTime > bufferWarning)
									bufferWarning = prevTracker.bufferTime;
								// cut the list at trackers older than the acknowledged one
								if (prevTracker.trackerId < latestPlaylistTracker.trackerId)
								{
									// Everything older than the acknowledged tracker is detached,
									// which keeps the chain short.
									prevTracker.previousTracker = null;	// clear
									break;
								}
								// If the acknowledgement predates the restart, the start tracker
								// is used as the reference when it is still in the chain.
								if (lastTrackerIsNew && prevTracker.trackerId == lastTrackerId)
								{
									checkTracker = prevTracker;
								}
								if (prevTracker.countsAsPending)
									sum++;							
								prevTracker = prevTracker.previousTracker;
							}
							
							// An acknowledgement older than the restart, with no start tracker
							// found, is ignored, so old progress does not trigger drops.
							if (checkTracker != null)
								latestPlaylistTracker = checkTracker;
							
							// if not a stray tracker do computations
							if (latestPlaylistTracker.trackerId >= lastTrackerId)
							{
								// The reference timecode is interpolated from the bytes sent of
								// the acknowledged write; for example firstTC 1000, lastTC 3000
								// and 500 of 1000 bytes sent give 2000.
								long sentBytes = latestTracker.getSent();
								// estimate the timecode reached from the progress through the tracker
								// NOTE: this can be incorrect for variable bitrates
								long trackerReferenceTC = latestPlaylistTracker.firstTC + ((latestPlaylistTracker.lastTC - latestPlaylistTracker.firstTC) * sentBytes / latestTracker.getSize());
	
								// The estimated lag is the newest sent timecode minus the client's
								// reference, less the largest buffer and the alternate buffer
								// time. For example 12000 - 2000 - 3000 - 2000 = 5000.
								proposedLastTC = lastTracker.lastTC - trackerReferenceTC - bufferWarning - this.currentBufferTimeAlt;
								
								// Two or more pending restarts, or lag above the larger of the
								// audio and large thresholds, make this pass write nothing and
								// reset the pacing.
								if (sum >= 2 || proposedLastTC > Math.max(this.audioDropThreshold, this.largeBackoffThreshold))
								{
									wasDropped = true;
								}
								// Drops begin only after the second write: with the default
								// thresholds a lag of 5000 drops audio and sets video filter 0,
								// 2500 sets filter 1 and 1500 sets filter 3.
								if (this.cursor.getSendSeqCount() > 1)
								{
									if (proposedLastTC > this.audioDropThreshold)
										dropAudio = true;
									if (proposedLastTC > this.largeBackoffThreshold)
										videoFilter = 0;
									else if (proposedLastTC > this.mediumBackoffThreshold)
										videoFilter = 1;
									else if (proposedLastTC > this.smallBackoffThreshold)
										videoFilter = 3;
								}								
							}
						}
					}
					
					// Only a change of filter is logged.
					if (lastVideoFilter != videoFilter)
                	{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(JSON.regionMatches("", 270 / 73)+trackerKey+JSON.regionMatches("", 29 * 37)+lastVideoFilter+""+videoFilter+JSON.regionMatches("", 1575 / 247)+proposedLastTC+Base64.lastIndexOf(59 * 11, "")+bufferWarning);
                	}
										
					// nothing to drop during fast play or while the send sequence is short
					if (isFastPlay || (this.ignoreSendSeqCount || this.cursor.getSendSeqCount() < this.minSendSeqCount))
					{
						// Fast play, too few writes, or ignoreSendSeqCount set all undo the
						// filtering chosen above.
						videoFilter = 7;
						dropAudio = false;
					}
					
					// explicit video filter requested from client
					int videoFilterRequested = this.stream.getReceiveVideoFPS();
					// The client's frame-rate request can lower the filter further: -2 turns full
					// video into filter 3, and -3 turns full video or filter 3 into filter 1 and
					// waits for a keyframe.
					switch (videoFilterRequested)
					{
						case -2:
							{
								if (videoFilter == 7)
									videoFilter = 3;
							}
							break;
						case -3:
							{
								if (videoFilter == 7
										|| videoFilter == 3)
								{
									videoFilter = 1;
	                    			this.cursor.setWaitForKeyFrame(true);
								}
							}
						break;
					}
					
                    writeControl.setVideoFilter(videoFilter);
                    writeControl.setAudioFilter(dropAudio);

                    // Remembered for the change log; the value read back from writeControl is the
                    // one printed in the diagnostics.
                    lastVideoFilter = videoFilter;
                    videoFilter = writeControl.getVideoFilter();
                    minTC = realMinTC;
                    
                    // attempt to send buffer
                    minSendSeqCountSnapshot = this.cursor.getSendSeqCount();
                    
                    // The step past the last sent timecode that this write may cover.
                    deltaTC = currentRealTC;
                    lastDeltaTC = deltaTC;
                    
                    if (this.cursor.isBreakLoop())
                        break playBlock;
					if (!this.playing)
						break playBlock;
                    
                    if(this.throttleEnabled)
                    {                            
                    	// A client ahead of the pacing by more than currentBufferTimeMin gets
                    	// nothing this pass, for example a step of -600 with a minimum of 500.
                    	if (deltaTC < -this.currentBufferTimeMin)
                            break playBlock;
                        // Each write covers at least the alternate buffer time.
                        if (deltaTC < this.currentBufferTimeAlt)
                            deltaTC = this.currentBufferTimeAlt;

                        if (wasDropped)
                        {
                            // Moves the pacing anchor so the next pass's currentRealTC equals only
                            // the wall-clock time from now, forgiving the backlog; nothing is
                            // written this pass.
                            this.cursor.setRealStartTime(nowTime - startOffset + tmpCurrentBufferTime);
                            break playBlock;
                        }
                        // Caps how much one write may cover.
                        if (deltaTC > this.maxTimecodeWindow)
                            deltaTC = this.maxTimecodeWindow;
					}
                    else
                    	deltaTC = this.currentBufferTimeAlt;
				}
					
				// calculate new maxTC
				long maxTC = this.cursor.getLastTCAdj() + deltaTC;
				
				// The node's end bounds the write at one millisecond before it, for example 9000 +
				// 5000 = 14000 with an end of 12000 gives 11999, and marks the node as finished.
				boolean hitEndTC = false;
				if (cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
				{
					hitEndTC = true;
					maxTC = cursor.getEndTC();
					if (maxTC > 0)
						maxTC--;
				}
				
				writeControl.setMaxTC(maxTC);
				
				// burstStarted is still false on this path, so the start marker always precedes
				// the write.
				if (!burstStarted)
				{
					sendBurstStart(outStream, stream);
				}
				
				long lastRes = this.reader.writePackets(stream, outStream, amfData, respAMFDataObj, respAMFAudioObj, this.cursor, writeControl, results, playResult, fps, readerReset);

				sendBurstEnd(outStream, stream);
				
                bytesSent += lastRes;

                // Each regular write advances the count that the filtering waits for.
                this.cursor.incSendSeqCount();
                
                // Filtered video forces the next video sent to be a keyframe.
                if (writeControl.getVideoFilter() != 7)
                    this.cursor.setWaitForKeyFrame(true);
                
                // flush delayed fill buffer
                if (this.cursor.isDelayedFillBuffer())
                {
                    // The delayed fill after a seek has now been sent as a normal write.
                    this.cursor.setDelayedFillBuffer(false);
	            }
                    
				synchronized(this.stream)
				{
					// Advancing is skipped when a seek or shutdown interrupted the pass.
					if (!this.cursor.isBreakLoop() && this.playing)
					{
						if (hitEndTC)
							results.setHitEnd(true);
						if (results.isHitEnd())
						{
							// A node that ended without a known stop records the last sent
							// timecode as its stop, which getNodeLength then uses for later
							// offsets.
							if (writeControl.getMaxTC() != 0 && !currentNode.isStopTCValid())
								currentNode.setStopTC(this.cursor.getLastTC());
							bytesSent += advanceNode(outStream, currentNode);
						}
					}
				}
			}
		}
		
		// remove reader
		synchronized(this.stream)
		{
			// Releases the cursor claim taken at entry, also after any break out of playBlock.
			cursor.leaveReader();
		}
		
		// Diagnostics are logged only for passes that wrote something.
		if (bytesSent > 0 && logger != null)
		{
			String diagStr = "" + JSON.regionMatches("", 225 / 36) + videoFilter;
			diagStr += Base64.lastIndexOf(368 / 102, "") + lastDeltaTC;
			diagStr += JSON.regionMatches("", 33 * 9) + minTC + "" + this.smallBackoffThreshold + "" + this.mediumBackoffThreshold + "" + this.largeBackoffThreshold + "" + this.audioDropThreshold + "";
			diagStr += JSON.regionMatches("", 59 * 63) + minSendSeqCountSnapshot + "" + this.minSendSeqCount + "";
			
			logger.debug(JSON.regionMatches("", 70 + 22) + bytesSent + JSON.regionMatches("", 7 * 11) + this.cursor.getLastTC() + Base64.lastIndexOf(27 * 21, "") + (this.cursor.getLastTC() + this.cursor.getStartTCOffset()));		
			logger.debug(diagStr);		
		}		
		
		// for tracking purposes
		if (results != null && bytesSent > 0)
		{
			// Reuses the start tracker if this pass made one, otherwise creates one that does not
			// count as pending.
			tmpTracker = getOrCreateTracker(tmpTracker, false);
			if (tmpTracker != null)
			{
				// packetCount actually holds the bytes written in this pass.
				tmpTracker.packetCount = bytesSent;
				tmpTracker.firstTC = results.getFirstTC();
				tmpTracker.lastTC = results.getLastTC();
				// The buffer time recorded here is later used as a lower bound on the lag
				// allowance.
				tmpTracker.bufferTime = cursor.getLastSendBufferTime();
				tmpTracker.previousTracker = lastTracker;
				lastTracker = tmpTracker;
				// Attaching the tracker to the client's pending write means the acknowledgement of
				// that write reports how far this record has got.
				writeListener.getPendingTracker().putInfo(trackerKey, tmpTracker);
			}
		}

		return bytesSent;
	}

	/**
	 * Resolves a playlist timecode to a node and a position within it, repositions the reader
	 * there and queues a start of the given seek type for the next play() pass. All of it runs
	 * under the stream monitor.
	 */
	private final void seekTo(long seekTC, int seekType)
	{
		if (this.playlist == null)
		{
			return;
		}
		if (this.playlist.size() <= 0)
		{
			return;
		}
	
		// nodeIndex is read before the lock; it is re-resolved inside when the playlist has more
		// than one node.
		PlaylistNode currentNode = this.playlist.get(this.nodeIndex);
		if (currentNode != null)
		{
			synchronized(this.stream)
			{
				if (seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE)
				{
					// A seek or unpause while too many starts are unacknowledged is refused: a
					// warning is logged and nothing changes.
					if (this.maxConcurrentPlays > 0)
					{
						int playCount = countPendingTrackers(stream);
						if (playCount > this.maxConcurrentPlays)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(2 - 12, "")+playCount+""+this.maxConcurrentPlays+"", this.stream, JSON.regionMatches("", -61 - -25), "", 500, currentNode.getName());
							return;
						}
					}				
				}	
			
				// pick proper node in list
				long playListTC = seekTC;
				int playlistSize = this.playlist.size();
				// Chooses the first node whose cumulative end is at or past the seek, or the last
				// node. For example, lengths 30000 and 20000 with a seek to 40000 give node 1 at
				// 10000; exactly 30000 stays in node 0, and 70000 gives node 1 at 40000.
				if (playlistSize > 1)
				{
					long nodeOffset = 0;
					int nodeIndex = -1;
					for (int i=0; i<playlistSize; i++)
					{
						long nodeLen = getNodeLength(this.playlist.get(i));
						if (seekTC <= nodeOffset + nodeLen || i == playlistSize-1)
						{
							nodeIndex = i;
							playListTC = seekTC - nodeOffset;
							break;
						}
						else
							nodeOffset += nodeLen;
					}
					
					// Moving to another node closes the old reader; a new one is created below.
					if (this.nodeIndex != nodeIndex)
					{
						if (this.reader != null)
							this.reader.close();
						this.reader = null;
						this.nodeIndex = nodeIndex;
						currentNode = this.playlist.get(this.nodeIndex);	// get the right node
					}
				}
				
				if (this.reader == null)
				{
					this.reader = createReader(currentNode);
				}
				if (this.reader != null)
				{
					// An open failure is logged; with the reader still closed the rest is skipped
					// and the cursor keeps its previous seek state.
					if (!this.reader.isOpen())
					{
						String streamStorageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(streamStorageDir, currentNode.getName());
							this.cursor.setStartPlaying(true);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.lastIndexOf(1217 / 182, "")+streamStorageDir+""+currentNode.getName()+JSON.regionMatches("", -20 - -28), e);
						}
					}
					
					if (this.reader.isOpen())
					{
				    	// Interrupting the cursor stops the play loop that is running so it picks
				    	// up the new position.
				    	this.cursor.setSeeking(true);
						this.cursor.setInterruptPlay();
				        
			        	// The node's start is needed to turn the node-relative time into a stream
			        	// timecode.
			        	if(!currentNode.isStartTCValid())
			        	{	
			            	getNodeLength(currentNode);
			        	}
							
	                    long streamTC = playListTC;
	                    // A node starting at 2000 with a node-relative seek of 10000 gives stream
	                    // timecode 12000; the requested value is kept separately before any
	                    // snapping.
	                    streamTC += currentNode.getStartTC();

	                    long realStartTC = streamTC;
	                    
	            		IMediaReaderStreamPosition streamVideoPos = null;
	                    int seekVideoTarget = this.cursor.getSeekVideoTarget();
	                	// With seek target 1, an unpause seeks with video target 1.
	                	if (this.cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
	                		seekVideoTarget = 1;
	                	
		                // on unpause with smart pause the reader keeps its position
			        	if (seekType != SEEKTYPE_UNPAUSE || !this.smartPauseCapable)
			        	{
			        		// Only skipped for an unpause on a smart-pause client, where the
			        		// reader stays where the pause left it and the requested timecode is
			        		// used unchanged.
			        		PlaylistSeekResult playlistSeekResult = this.reader.seek(streamTC, seekVideoTarget);
	                		// A failed seek restarts the node from the beginning.
	                		if (playlistSeekResult == null)
	                		{
	                			streamTC = 0;
	                    		reader.rewind();
	                    	}
	                		else
	                		{
	                			switch (this.cursor.getSeekTarget())
	                			{
	                				case 1:
	                				{
			                        	// Seek target 1 lands on the video keyframe when valid and
			                        	// hands it to the fill; otherwise it uses the general
			                        	// position and sends no generated keyframe.
			                        	if (playlistSeekResult.getVideoStreamPos() == null ? false : playlistSeekResult.getVideoStreamPos().isValid())
			                        	{
				                            streamTC = playlistSeekResult.getResultVideoTimecode();
				                            this.reader.setStreamPosition(playlistSeekResult.getVideoStreamPos());
				                            streamVideoPos = playlistSeekResult.getVideoStreamPos();
			                        	}
			                        	else
			                        	{
				                        	streamTC = playlistSeekResult.getResultTimecode();
				                        	this.reader.setStreamPosition(playlistSeekResult.getStreamPos());
			                        		
			                        	}
				                        	
	                        			break;
	                        		}
		                			case 3:
		                			case 4:
	                				{
			                        	streamTC = playlistSeekResult.getResultTimecode();
			                        	streamVideoPos = playlistSeekResult.getVideoStreamPos();
			                        	this.reader.setStreamPosition(playlistSeekResult.getStreamPos());
		                				break;
		                			}
		                			default:
		                				break;
	                			}
	                		}
			        	}
			        	
			            // Both the current seek type and the list of seek types are updated;
			            // play() clears the list after the start it triggers.
			            this.cursor.setSeekType(seekType);
                        this.cursor.addSeekType(seekType);
	            		
                        // The requested value goes into the seek notice; the resolved one becomes
                        // the start timecode in play().
                        this.cursor.setSeekReqLocation(realStartTC);
                        this.cursor.setSeekResLocation(streamTC);
                        this.cursor.setSeekVideoStreamPos(streamVideoPos);
				        this.cursor.setSendAbsVideoTC(true);
				        this.cursor.setSendAbsBroadcastTC(true);
				        this.cursor.setSendAbsAudioTC(true);
		                this.cursor.setStartPlaying(true);
                        this.cursor.setFillBuffer(true);
		                
                    	long streamEndTC = -1;
			            // A bounded node reuses its stored stop unless it is -1, otherwise
			            // computes start plus length snapped with seek type 4; an unbounded node
			            // plays to the end (-1).
			            if (currentNode.getPlayLen() > 0)
			            {

		                	if (currentNode.getStopTC() == -1)
		                	{
		                		streamEndTC = 0;
	                    		if (currentNode.getPlayStart() > 0.0)
	                    			streamEndTC = Math.round(currentNode.getPlayStart());
	                    		streamEndTC += Math.round(currentNode.getPlayLen());
	                    		PlaylistSeekResult playlistSeekResult = this.reader.seek(streamEndTC, 4);
	                    		if (playlistSeekResult != null)
	            					streamEndTC = playlistSeekResult.getResultTimecode();
	                    		currentNode.setStopTC(streamEndTC);
		                	}
		                	else
		                	{
		                		streamEndTC = currentNode.getStopTC();
		                	}
	                	}
	            		else
	            		{
	            			streamEndTC = -1;
	            		}
			            this.cursor.setEndTC(streamEndTC);
			            
			            // Recomputed for the node the seek landed in.
			            this.cursor.setStartTCOffset(getNodeOffset(this.playlist, this.nodeIndex));
			            
			            this.cursor.setSeeking(false);
			            
	                	// The resolved stream timecode is stored as a global log value for the log
	                	// entry below.
	                	WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 13 * 57), new Long(streamTC));
			            
	                    // log start event
	                    if(seekType == SEEKTYPE_UNPAUSE)
	                    {
	                    	// An unpause re-arms the stop log event that the pause path does not
	                    	// clear; both branches log under the stream's node.
	                    	this.stream.setSendPlayStopLogEvent(true);

							putLogNode(currentNode);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 2 - 6), "", 200, currentNode.getName());
							clearLogNode();
	                    }
	                    else
	                    {
							putLogNode(currentNode);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(57 * 9, ""), "", 200, currentNode.getName());
							clearLogNode();
	                    }
					}
	 			}
			}
	 	}
	}

	/**
	 * Seeks to a different timecode and continues playing in its current mode
	 */
	public void seek(long seekTC)
	{
		// Runs the seek through seekTo, which checks the pending trackers and queues the start for
		// play().
		seekTo(seekTC, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int pauseState, long pauseTC)
	{
		
	}
	
	/**
	 * Toggles between paused and unpaused, seeks to a timecode after toggle.
	 */
	public void pause(int pauseState, long pauseTC)
	{
		// pauseState -1 toggles based on whether the stream is playing, 1 pauses, and any other
		// value resumes.
		synchronized(this.stream)
		{
			boolean isPaused = false;
			if (pauseState == -1)
				isPaused = this.stream.isPlaying();
			else if (pauseState == 1)
				isPaused = true;
			this.stream.setIsPlaying(!isPaused);

			// Pausing only notifies and logs; the reader stays where it is and play() writes
			// nothing until resumed.
			if (isPaused)
			{
				PlaylistNode node = this.playlist.get(this.nodeIndex);
				// A missing node is reported under the stream's own name.
				this.stream.sendPauseNotify(pauseTC, node == null ? this.stream.getName() : node.getName());
	
				if (node != null)
					putLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(15 * 49, ""), "", 200, node == null ? this.stream.getName() : node.getName() );
				if (node != null)
					clearLogNode();
			}
			else 
			{
				// Resuming goes through seekTo with the pause timecode, so the pending-start limit
				// applies and the next play() sends the unpause notice and a buffer fill.
				seekTo(pauseTC, SEEKTYPE_UNPAUSE);
			}
		}
	}

	/**
	 * Reports only whether there is anything to play; no playback state changes.
	 */
	public boolean play()
	{
		if (this.playlist.size() > 0)
		{
			return true;
		}
		return false;
	}

	public void setBufferTime(int bufferTime)
	{
		synchronized(this.bufferTimeLock)
		{
			// play() reads this under the same lock and caps it by the client's maximum before
			// use.
			this.bufferTime = bufferTime;
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	public int getBufferTime(boolean rawBufferTime)
	{
		int bufferTime = 0;
		synchronized(this.bufferTimeLock)
		{
			// Every overload returns the stored value as set by setBufferTime.
			bufferTime = this.bufferTime;
		}
		return bufferTime;
	}
	
	public void interruptPlay()
	{
		synchronized(this.stream)
		{
			// Only flags the cursor; the pass that is running sees it at its next check.
			this.cursor.setInterruptPlay();
		}
	}

	public void startPlay()
	{
		synchronized(this.stream)
		{
			// Queues a plain start; the next play() performs the start path and a buffer fill.
			this.cursor.setSeekType(SEEKTYPE_NONE);
			this.cursor.addSeekType(SEEKTYPE_NONE);
		    this.cursor.setStartPlaying(true);
		    this.cursor.setFillBuffer(true);
		    
		    // see if we can throttle this file
		    MediaStreamFilePlay player = (MediaStreamFilePlay)this.stream.getPlayer();
		    // Throttling follows the stream's player; an untrottled player gets fixed-size writes
		    // in play().
		    this.throttleEnabled = player.isThrottled();
		}
	}

	public void switchPlay()
	{

	}
	
	/**
	 * Returns the current node's duration in seconds, for example 90500 ms gives 90.5. It is 0.0
	 * when no reader exists, the reader cannot be opened, or playback was interrupted or shut
	 * down.
	 */
	public double length()
	{
		double mediaLen = 0.0;     
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node != null)
		{
			// A reader created or opened here is kept in this.reader, so play() reuses it instead
			// of opening again.
			if (this.reader == null)
				this.reader = createReader(node);
			if (this.reader != null)
			{
				if (!this.reader.isOpen())
				{
					synchronized(this.stream)
					{
						if(this.cursor.isBreakLoop())
			                return mediaLen;
						if (!this.playing)
							return mediaLen;					
						
						String streamStorageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							// Open failures are ignored; the isOpen check below then leaves the
							// result at 0.0.
							this.reader.open(streamStorageDir, node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
				if (this.reader.isOpen())
				{
					this.stream.getStreams().getAppInstance().getStreamStoragePath();
					long duration = this.reader.getDuration();
					mediaLen = duration / 1000.0;
				}
			}
		}
		return mediaLen;
	}

	/**
	 * Returns the length the reader reports for the current node, opening it the same way as
	 * length(); 0 when unavailable.
	 */
	public long size()
	{
		long mediaLen = 0;     
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node != null)
		{
			if (this.reader == null)
				this.reader = createReader(node);
			if (this.reader != null)
			{
				if (!this.reader.isOpen())
				{
					synchronized(this.stream)
					{
						if(this.cursor.isBreakLoop())
			                return mediaLen;
						if (!this.playing)
							return mediaLen;					
						
						String streamStorageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(streamStorageDir, node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
				if (this.reader.isOpen())
				{
					this.stream.getStreams().getAppInstance().getStreamStoragePath();
					mediaLen = this.reader.getLength();
				}
			}
		}
		return mediaLen;
	}

	/**
	 * Fills the global log values with the current file's path, extension, length, duration in
	 * seconds, names and query string, opening the reader the same way as length() when needed.
	 */
	public void updateLoggingValues()
	{
		// Uses the node held in the global log values when one is set, otherwise the node at
		// nodeIndex.
		PlaylistNode node = this.getCurrentNode();
		if (node != null)
		{
			if (this.reader == null)
				this.reader = this.createReader(node);
			if (this.reader != null)
			{
				if (!this.reader.isOpen())
				{
					synchronized(this.stream)
					{
						if(this.cursor.isBreakLoop())
			                return;
						if (!this.playing)
							return;					
						
						String streamStorageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(streamStorageDir, node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
				if (this.reader.isOpen())
				{
					// set custom log params
					String streamStorageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(673 / 205, ""), this.reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(1326 / 218, ""), this.reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 49 * 11), new Long(this.reader.getLength()));

					// Duration is logged in seconds, from the reader's milliseconds.
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(594 / 127, ""), new Double(this.reader.getDuration()/1000.0));
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(13 * 57, ""), node.getName());
					Object fileTitle1 = WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(55 * 59, ""));
					if (fileTitle1 != null)
						WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-60 - -35, ""), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 706 / 109), node.getName());

					// if not previously set
					if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.lastIndexOf(188 / 51, "")))
						WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 418 / 70), new Long(this.cursor.getLastTC()));

					// The logged stream name joins the client URI and node name, and gets the
					// query string appended when there is one.
					String streamName = this.stream.getClient().getUri()+""+node.getName();
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-50 - 29, ""), streamName);

					String queryStr = node.getQueryStr();
					// An empty query string removes the query log values, so values from an
					// earlier node do not remain.
					if (queryStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 220 / 45), queryStr);
						WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 13 * 35), queryStr);
						streamName += "" + queryStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(-5 - 18, ""));
						WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 25 + 106));
					}
					WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 24 + 90),  streamName);
				}
			}
		}
	}
	
	/**
	 * Returns the cursor's seek target code, as set from the properties in the constructor.
	 */
	public int getSeekTarget()
	{
		return this.cursor.getSeekTarget();
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		// Closes a reader still open when the player is collected; errors from the close are
		// ignored.
		try { if (this.reader != null) this.reader.close(); this.reader = null; } catch(Exception e) {}
		
		super.finalize();
	}
}
