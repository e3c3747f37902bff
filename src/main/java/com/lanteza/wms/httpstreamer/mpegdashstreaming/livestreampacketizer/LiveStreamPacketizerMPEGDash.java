package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.Arrays;
import java.util.List;

/**
 * This class represents the live packetizer for MPEG-DASH live streams. Every new media stream is associated<br>
 * with a new instance of this class. The methods in this class are only used when the stream is started or<br>
 * stopped and when new audio, video or data packets are received for the media stream.<br>
 * <br>
 * To instantiate and initialize the appropriate live packetizer you can use the onLiveStreamPacketizerCreate<br>
 * event handler in your application class.
 * <blockquote><pre>
 * public class Application extends ModuleBase
 * {
 * 	public void onLiveStreamPacketizerCreate(IMediaStreamLiveStreamPacketizer liveStreamPacketizer, String streamName, WMSProperties streamProperties, WMSProperties appProperties)
 *   {
 * 		getLogger().info("onLiveStreamPacketizerCreate["+ liveStreamPacketizer.getContextStr()+"]["+streamName+"]");
 * 	}
 * }
 * </pre></blockquote>
 *
 */
public class LiveStreamPacketizerMPEGDash extends LiveStreamPacketizerBase
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public final static int WAITFORCODECTIME = 8000;

	protected final static Class<LiveStreamPacketizerMPEGDash> CLASS = LiveStreamPacketizerMPEGDash.class;
	protected final static String CLASSNAME = "";

	protected WMSProperties props;
	protected WMSProperties appProps;
	
	private MPEGDashWriterHandler writerHandler = null;
	private MPEGDashWriterHandler previousWriterHandler = null;

	private Object lock = new Object();
	private IMediaStream currentStream = null;
	private int audioCodec = -1;
	private int videoCodec = -1;
	private boolean randomizeMediaName = false;
	
	protected String liveRepeaterEncryptionSharedSecret = null;
	protected String originRepeaterContext = null;
	
	private CencInfo cencInfo = null;
	
	/**
	 * Called each time a new live stream packetizer instance is created for a live stream. 
	 */
	@Override
	public void init(String contextStr, String contextName, IApplicationInstance appInstance, LiveStreamPacketizerItem streamPacketizerItem)
	{
		super.init(contextStr, contextName, appInstance, streamPacketizerItem);
		
		props = getProperties();
		
		appProps = appInstance.getProperties();
		
		randomizeMediaName = props.getPropertyBoolean(JSON.regionMatches("", 42 - 13), randomizeMediaName);
		randomizeMediaName = appProps.getPropertyBoolean(Base64.lastIndexOf(59 - 50, ""), randomizeMediaName);
		randomizeMediaName = props.getPropertyBoolean(Base64.lastIndexOf(35 * 15, ""), randomizeMediaName);
		randomizeMediaName = appProps.getPropertyBoolean(JSON.regionMatches("", 25 * 5), randomizeMediaName);
		
		liveRepeaterEncryptionSharedSecret = props.getPropertyStr(JSON.regionMatches("", 99 / 31), liveRepeaterEncryptionSharedSecret);
		liveRepeaterEncryptionSharedSecret = appProps.getPropertyStr(Base64.lastIndexOf(33 * 31, ""), liveRepeaterEncryptionSharedSecret);
		
		originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + getContextStr();

		cencInfo = MPEGDashUtils.getCencInfo(appInstance, contextStr, this, -1, null);
		if (cencInfo != null && cencInfo.isValid())
		{
			updateRepeaterBytes();
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).info(Base64.lastIndexOf(-7 - 21, "")+getContextStr()+Base64.lastIndexOf(40 - 51, "")+cencInfo.getKID());
		}
	}
	
	private final void updateRepeaterBytes()
	{
		byte[] encRepeaterBytes = null;
		encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(cencInfo.getEncKeyBytes(), liveRepeaterEncryptionSharedSecret, originRepeaterContext);
		if (encRepeaterBytes != null)
			cencInfo.setEncRepeaterBytes(encRepeaterBytes);
	}
	
	public CencInfo updateCencInfo(long timecode)
	{
		byte[] oldEncKey = null;
		CencInfo oldCencInfo = null;
		if (cencInfo != null && cencInfo.isValid())
			oldEncKey = cencInfo.getEncKeyBytes().clone();
		
		cencInfo = MPEGDashUtils.getCencInfo(appInstance, streamName, this, timecode, cencInfo);
		if (cencInfo != null && cencInfo.isValid() && !Arrays.equals(cencInfo.getEncKeyBytes(), oldEncKey))
		{
			updateRepeaterBytes();
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).info(JSON.regionMatches("", 13 * 43)+getContextStr()+JSON.regionMatches("", 336 / 104)+timecode+JSON.regionMatches("", 47 * 33)+cencInfo.getKID());
		}
		
		return cencInfo;
	}
	
	/**
	 * Get the lock object
	 * 
	 * @return lock object
	 */

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Method called when a new packet is received for the associated media stream.
	 * 
	 * @param stream media stream instance this packet is associated with
	 * @param amfPacket the packet being handled
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch(System.currentTimeMillis());

		if (writerHandler != null)
			writerHandler.handlePacket(stream, amfPacket);
	}
	
	/**
	 * Method called when the associated media stream is started
	 * 
	 * @param stream media stream instance being started
	 */
	public void internalStartStream(IMediaStream stream)
	{
		startWriter(stream);
		if (writerHandler != null)
			writerHandler.startStream(stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).info(JSON.regionMatches("", 741 / 191)+stream.getContextStr()+"");
		startWriter(stream);
	}
	
	private final void createWriterHandler()
	{
		writerHandler = new MPEGDashWriterHandler();
		
		writerHandler.init(this, streamName, cencInfo);
	}
	
	private final void startWriter(IMediaStream stream)
	{
		createWriterHandler();
		
		synchronized (lock)
		{
			currentStream = stream;
		}

	}
	
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem appItem)
	{
		if (writerHandler != null)
			writerHandler.indexStream(appItem,0);
	}
	
	public int getChunkCount()
	{
		int count = 0;
		if (writerHandler != null)
			count = writerHandler.getChunkCount(0);
		
		return count;
	}
	
	public void setAudioCodec(int audioCodec)
	{
		synchronized(lock)
		{
			this.audioCodec = audioCodec;
		}
	}
	
	public void setVideoCodec(int videoCodec)
	{
		synchronized(lock)
		{
			this.videoCodec = videoCodec;
		}
	}

	
	public MPEGDashDashChunk getAudioChunkByTime(int g, long time)
	{
		
		if (writerHandler != null)
		{
			return writerHandler.getAudioChunkByTime(g, time);
		}
		return null;
	}
	

	public MPEGDashDashChunk getVideoChunkByTime(int g, long time)
	{
		
		if (writerHandler != null)
		{
			return writerHandler.getVideoChunkByTime(g, time);
		}
		return null;
	}

	public MPEGDashDashChunk getMediaChunkByTime(int g, long time)
	{
		
		if (writerHandler != null)
		{
			return writerHandler.getMediaChunkByTime(g, time);
		}
		return null;
	}

	public MPEGDashDashChunk getAudioChunk(int g, long id)
	{
		
		if (writerHandler != null)
		{
			return writerHandler.getAudioChunk(g, id);
		}
		return null;
	}
	
	public MPEGDashDashChunk getVideoChunk(int g, long id)
	{
		
		if (writerHandler != null)
		{
			return writerHandler.getVideoChunk(g, id);
		}
		return null;
	}

	public MPEGDashDashChunk getMediaChunk(int g, long id)
	{
		
		if (writerHandler != null)
		{
			return writerHandler.getMediaChunk(g, id);
		}
		return null;
	}
	
	

	public MPEGDashDashChunk getAudioInit(int g)
	{
		
		if (writerHandler != null)
		{
			return writerHandler.getAudioInit(g);
		}
		return null;

	}
	
	public MPEGDashDashChunk getVideoInit(int g)
	{
		
		if (writerHandler != null)
		{
			return writerHandler.getVideoInit(g);
		}
		return null;

	}

	public MPEGDashDashChunk getMediaInit(int g)
	{
		
		if (writerHandler != null)
		{
			return writerHandler.getMediaInit(g);
		}
		return null;

	}

	public String getVideoMimeType(int g)
	{
		
		if (writerHandler != null)
		{
			return writerHandler.getVideoMimeType(g);
		}
		return null;
	}
	
	
	public String getAudioMimeType(int g)
	{
		
		if (writerHandler != null)
		{
			return writerHandler.getAudioMimeType(g);
		}
		return null;
	}
	
	
	public String getMediaMimeType(int g)
	{
		
		if (writerHandler != null)
		{
			return writerHandler.getMediaMimeType(g);
		}
		return null;
	}

	public long getBitrateAudio()
	{
		
		if (writerHandler != null)
			return writerHandler.getBitrateAudio();
		else
			return 0;
	}
	
	public long getBitrateVideo()
	{
		
		if (writerHandler != null)
			return writerHandler.getBitrateVideo();
		else
			return 0;
	}

	public long getBitrate()
	{
		
		if (writerHandler != null)
			return writerHandler.getBitrate();
		else
			return 0;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		
		if (writerHandler != null)
			return writerHandler.getCodecInfoVideo();
		else
			return null;
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodec)
	{
		
		if (writerHandler != null)
			writerHandler.setCodecInfoVideo(videoCodec);
	}
	
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		
		if (writerHandler != null)
			return writerHandler.getCodecInfoAudio();
		else
			return null;
	}
	
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodec)
	{
		
		if (writerHandler != null)
			writerHandler.setCodecInfoAudio(audioCodec);
	}
	
	
	/**
	 * Method called when a new chunk is started. Creates the writer handler if there is none yet.
	 * @param g group index
	 * @param type chunk content type
	 * @param sequenceNumber sequence number of the chunk
	 * @param timecode timecode of the chunk
	 * @param sourceId id of the stream source
	 * @param cenc CencInfo of the stream
	 */

	public void startChunk(int g, int type, int sequenceNumber, long timecode, String sourceId, CencInfo cenc)
	{
		
		if (writerHandler == null)
			createWriterHandler();
		if (writerHandler != null)
		{
			cencInfo = cenc;
			writerHandler.startChunk(g,type, sequenceNumber, timecode, sourceId, cencInfo);
		}
	}

	
	/**
	 * Method called when the currently active chunk is completed.
	 * @param timecode timecode of the last frame processed in the chunk
	 */

	public void endChunk(long timecode)
	{
		
		if (writerHandler != null)
			writerHandler.endChunk(timecode);
	}
	
	/**
	 * Method called to add a packet to the current chunk.
	 * @param lspPacketHolder packet container that will be added to the current chunk
	 */

	public void addToChunk(LiveStreamPacketizerPacketHolder lspPacketHolder)
	{
		
		if (writerHandler != null)
			writerHandler.addToChunk(lspPacketHolder);
	}
	
	/**
	 * This method was added for internal use
	 * @exclude
	 */
	public void resetStream()
	{
		synchronized(lock)
		{
			if (writerHandler != null)
			{
				previousWriterHandler = writerHandler;
				writerHandler.resetStream();
				createWriterHandler();
			}
			
		}
	}
	
	public void repeaterItemsMPEGDashflushed()
	{
		if (previousWriterHandler != null)
			previousWriterHandler = null;
	}

	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		synchronized(lock)
		{
			if (writerHandler != null)
				lastSequence = writerHandler.getRepeaterLastSeqence();
		}
		return lastSequence;
	}
	
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> items, long startSequence)
	{
		synchronized(lock)
		{
			if (writerHandler != null)
				writerHandler.getRepeaterItemsMPEGDash(items, startSequence);
		}
	}

	
	/**
	 * This method was added for internal use
	 * @return This method was added for internal use
	 * @exclude
	 */

	public boolean isRandomizeMediaName()
	{
		return randomizeMediaName;
	}

	public void setRandomizeMediaName(boolean randomizeMediaName)
	{
		this.randomizeMediaName = randomizeMediaName;
	}
	
	public boolean isPlaylistReady()
	{
		
		return getChunkCount() > 1;
	}
	
	public int getChunkDurationTarget()
	{
		int chunkDurationTarget = -1;
		synchronized(lock)
		{
			if (writerHandler != null)
				chunkDurationTarget = writerHandler.getChunkDurationTarget();
		}	
		return chunkDurationTarget;
	}
	
	/**
	 * 
	 * This method was added for internal use
	 * 
	 * @param appInstance This method was added for internal use
	 * @param streamName This method was added for internal use
	 * @return This method was added for internal use
	 * @exclude
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties appProps = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties streamProps = null;
		
		LiveStreamPacketizerItem streamPacketizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (streamPacketizerItem != null)
			streamProps = streamPacketizerItem.getProperties();

		int defaultDuration = 10000;
		int chunkDuration = defaultDuration;
		
		if (streamProps != null)
			chunkDuration = streamProps.getPropertyInt(Base64.lastIndexOf(23 * 47, ""), defaultDuration);

		chunkDuration = appProps.getPropertyInt(Base64.lastIndexOf(6 + 11, ""), chunkDuration);

		if (streamProps != null)
			chunkDuration = streamProps.getPropertyInt(JSON.regionMatches("", 119 - 9), chunkDuration);

		chunkDuration = appProps.getPropertyInt(JSON.regionMatches("", 817 / 252), chunkDuration);

		return chunkDuration;
	}
	
	public boolean getMpdPublishTime()
	{
		boolean mpdPublishTime = false;
		synchronized(lock)
		{
			if (writerHandler != null)
				mpdPublishTime = writerHandler.getMpdPublishTime();
		}	
		return mpdPublishTime;
	}
	

}
