/*
 * Abstract base for a media stream that keeps per-stream state (name, play/record/append flags,
 * audio/video/data timecodes, expected packet sizes) and builds the status and control responses
 * sent to the owning client. Each sender builds ResponseFunction objects whose bodies are
 * AMFDataObj maps. When the OutputStream is null it queues them on the client's ResponseFunctions
 * and returns 0; otherwise it writes them at once with the client's send chunk size and returns
 * the bytes written. Script calls reach the stream's own callbacks either at once through
 * sendInternal, which also broadcasts to players via the parent MediaStreamMap, or later through a
 * queue that processSendDirectMessages drains once no data packet is half received. Listener sets
 * are copied under their own lock before notification. Field lock guards sizes, timecodes, name
 * and mode flags, while separate locks guard the receive flags, the send-direct queue and the DVR
 * and transcoder maps.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MediaStream implements IMediaStream
{	

	/**
	 * Pairs a serialized call payload with the encoding it was built with;
	 * processSendDirectMessages turns encoding greater than 0 into data type 15 and anything else
	 * into 18.
	 */
	class SendDirectMessage
	{
		byte[] payload = null;
		int encoding = 0;
		public SendDirectMessage(byte[] payload, int encoding)
		{
			this.payload = payload;
			this.encoding = encoding;
		}
	}
	
	public static final String FLV_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";

	public static final String NGRP_STREAM_EXT = "";
	public static final String AMLST_STREAM_EXT = "";
	
	/**
	 * Not final, unlike the constants above. It is the default for ext and the extension passed by
	 * the one-argument setName.
	 */
	public static String BASE_STREAM_EXT = JSON.regionMatches("",23*57);

	/**
	 * Selectors accepted by sendControlBytes. Any other value leaves its block null, so nothing is
	 * sent and 0 is returned.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;

	public static final String STREAM_DEFAULTNAME = "";
	/**
	 * Stream id within the client. Every response built here is stamped with it through setSrc,
	 * and getUniqueStreamIdStr combines it with the client id.
	 */
	protected int src = 0;
	protected String name = STREAM_DEFAULTNAME;
	/**
	 * Expected total size of the audio, video or data packet being assembled. The add*Data methods
	 * compare it against the matching byte counters, and the get*Missing methods subtract those
	 * counters from it.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Running timecodes. The two-argument setters can add to them instead of replacing them, and
	 * queued or broadcast calls are stamped with the larger of audioTC and videoTC.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	/**
	 * Message type used for the data channel; processSendDirectMessages overwrites it with 15 or
	 * 18 for each queued call.
	 */
	protected int dataType = 18;
	protected MediaStreamMap parent = null;
	protected IClient client = null;

	protected INetConnection netConnection = null;
	
	/**
	 * Mode flags. When isPlay is false the stream counts as a record or publish stream: setName
	 * registers its name with the parent map, and shutdown clears it there.
	 */
	protected boolean	isRecord = false;
	protected boolean	isAppend = false;
	protected boolean	isPlay = false;

	protected boolean	isClustered = false;
	
	/**
	 * Start and length of the requested play, stored by setName; -1 is the initial length value,
	 * and the short setName overloads pass -2 and -1.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected String ext = BASE_STREAM_EXT;
	protected int playTransition = 0;

    /**
     * Read and written without the lock, unlike the other mode flags.
     */
    protected boolean isPlaying = true;
    protected boolean isOpen = false;
	protected int bufferTime = 0;
	
	
	
	
	/**
	 * Play delegate. Buffer time, names, shutdown, close, repeating setup, logging values, length
	 * and size are forwarded to it only when it is non-null.
	 */
	protected IMediaStreamPlay player = null;
	
	
	/**
	 * Filled by init, first from the supplied properties and then from the application instance's
	 * stream properties.
	 */
	protected WMSProperties properties = new WMSProperties();

	protected String streamType = Base64.lastIndexOf(448/149,"");
		
	
	/**
	 * Null means normal playback. buildFastPlayObject reads speed, start timecode and direction
	 * from it only when it is set.
	 */
	protected FastPlaySettings fastPlaySettings = null;
	
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	
	/**
	 * Maps a method name to the single callback registered for it, so registering a name again
	 * replaces the old callback. callbackListeners, by contrast, receive every callback that
	 * handleCallback dispatches.
	 */
	protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
	protected Set<IMediaStreamCallback> callbackListeners = new HashSet<IMediaStreamCallback>();
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	protected Set<IMediaStreamLivePacketNotify> livePacketListeners = new HashSet<IMediaStreamLivePacketNotify>();
	
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Bytes received so far for the packet being assembled. Each counter is reset to 0 the moment
	 * it equals the matching size field.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	/**
	 * Holds the query string stored by the full setName. updateLoggingValues reads its length, so
	 * it starts as an empty string rather than null.
	 */
	protected String queryStr = "";
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;

	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	
	protected int headerSize = 0;
	
	protected RTPStream rtpStream = null;
	
	protected IHTTPStreamerSession httpStreamerSession = null;

	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;

	
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	/**
	 * Pending calls queued by sendDirectInternal. It is null whenever nothing is queued: it is
	 * created on the first queue and set back to null on drain, so isSendDirectMessages only has
	 * to test for null.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	/**
	 * Guards sendDirectMessages only, so queueing never contends with the size and timecode lock.
	 */
	protected Object sendDirectLock = new Object();
	protected boolean isMediaCasterPlay = true;
	
	protected boolean mergeOnMetadata = true;

	
	/**
	 * transcoderMap and dvrMap are created lazily, each under its own lock, and stay null until
	 * the first put.
	 */
	protected Object transcoderLock = new Object();	
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;

	protected Object dvrLock = new Object();	
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;

	protected boolean isTranscodeResult = false;
	protected boolean isPublisherStream = false;
	
	protected long tss = 0;
	

	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;
	
	
	/**
	 * Monitor for names, sizes, timecodes, byte counters and the play, record and append flags.
	 */
	protected Object lock = new Object();

	/**
	 * Hook for subclasses that close calls last; it does nothing here.
	 */
	protected void reset()
	{
	}
	
	/**
	 * Properties are copied in two passes: the caller's props first, then, when the map has an
	 * application instance, the instance's stream properties, which are copied after and so are
	 * applied on top. The append flag is then read from the merged properties, with the current
	 * isAppend as the fallback.
	 */
	public void init(MediaStreamMap streams, int src, WMSProperties props)
	{
		this.parent = streams;
		this.src = src;
		
		WMSProperties.cloneProperties(props, this.properties);		// clone stream properties
		IApplicationInstance appInstance = streams.getAppInstance();
		if (appInstance != null)
		{
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);		// update with app stream properties
		}
		this.isAppend = this.properties.getPropertyBoolean(JSON.regionMatches("",11*39),this.isAppend);
	}
	
	public int getBufferTime() {
		return bufferTime;
	}
	
	/**
	 * Stores the new value and pushes it to the player if one is attached, so a player set later
	 * does not receive this value unless setBufferTime is called again.
	 */
	public void setBufferTime(int bufferTime) {
		int oldBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;
		if (player != null)
			player.setBufferTime(bufferTime);
	}
	
	public boolean isPlaying()
	{
		return isPlaying;
	}
	public void setIsPlaying(boolean playing)
	{
		isPlaying = playing;
	}

	public int getAudioSize()
	{
		synchronized(lock)
		{
			return audioSize;
		}
	}

	public int getVideoSize()
	{
		synchronized(lock)
		{
			return videoSize;
		}
	}

	public int getDataSize()
	{
		synchronized(lock)
		{
			return dataSize;
		}
	}

	/**
	 * Per-packet hooks left empty for subclasses; processSendDirectMessages calls startDataPacket
	 * before feeding each queued payload.
	 */
	public void startAudioPacket() {}
	public void startVideoPacket() {}
	public void startDataPacket() {}
	
	public void setAudioSize(int size)
	{
		synchronized(lock)
		{
			audioSize = size;
		}
	}
	public void setVideoSize(int size)
	{
		synchronized(lock)
		{
			videoSize = size;
		}
	}
	public void setDataSize(int size)
	{
		synchronized(lock)
		{
			dataSize = size;
		}
	}
	
	

	public int getSrc()
	{
		return src;
	}
	
	public void setSrc(int src)
	{
		this.src = src;
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	/**
	 * Short form of the full setName: it uses null for the player parameter, an empty query
	 * string, start -2, length -1 and transition 1, and ext defaults to BASE_STREAM_EXT.
	 */
	public void setName(String name)
	{
		setName(name, null, BASE_STREAM_EXT, "",-2, -1, 1);
	}
	
	public void setName(String name, String ext)
	{
		setName(name, null, ext, "",-2, -1, 1);
	}
	
	/**
	 * Changes only the stored name under the lock. Unlike setName, it neither registers the name
	 * with the parent map nor tells the player.
	 */
	public void setJustName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * Forwarded only to the player and does nothing without one; the stream's own name, ext and
	 * play range stay unchanged.
	 */
	public void switchName(String name1, String name2, String ext, String param, double start, double len, int transition)
	{
		if (player != null)
		{
	        player.switchName(name1, name2, ext, param, start, len, transition);
		}
	}

	public void stopName(String name1, String name2, String ext, String param, double start, double len, int transition)
	{
		if (player != null)
		{
	        player.stopName(name1, name2, ext, param, start, len, transition);
		}
	}

	/**
	 * The steps run in a fixed order. A record or publish stream first registers the name with the
	 * parent map outside the lock. Then the name, ext, play range, transition and query string
	 * (param2) are stored together under the lock. Last, all arguments go to the player, which is
	 * the only one that sees param.
	 */
	public void setName(String name, String param, String ext, String param2, double start, double len, int transition)
	{
		if (!isPlay)	// record or publish
		{
			parent.setStreamName(this, name);
		}
		
		synchronized(lock)
		{
			this.name = name;
			this.ext = ext;
			this.playStart = start;
			this.playLen = len;
			this.playTransition = transition;
			this.queryStr = param2;
		}
		
		if (player != null)
		{
	        player.setName(name, param, ext, param2, start, len, transition);
		}
	}
	
	/**
	 * Removes this stream from the application instance's play streams, then shuts down the player
	 * and drops the reference. For a record or publish stream it then clears the name from the
	 * parent map, which undoes the registration made in setName.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
			{
				appInstance.removePlayStreamByName(this);
			}			
		}
		if (player != null)
			player.shutdown();
	
		player = null;
		
		if (!isPlay)
		{
			parent.clearStreamName(name, this);
		}
	}

	public long getAudioTC()
	{
		synchronized(lock)
		{
			return audioTC;
		}
	}

	public void setAudioTC(long tc)
	{
		synchronized(lock)
		{
			audioTC = tc;
		}
	}

	/**
	 * When tcAbsolute is false the value is added instead of stored: with audioTC at 1000,
	 * setAudioTC(40, false) leaves 1040. The data and video variants below work the same way.
	 */
	public void setAudioTC(long tc, boolean tcAbsolute)
	{
		synchronized(lock)
		{
			if (tcAbsolute) {
				audioTC = tc;
			}
			else {
				audioTC += tc;
			}
		}
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		synchronized(lock)
		{
			return dataTC;
		}
	}

	public void setDataTC(long tc, boolean tcAbsolute)
	{
		synchronized(lock)
		{
			if (tcAbsolute) {
				dataTC = tc;
			}
			else {
				dataTC += tc;
			}
		}
	}

	public void setDataTC(long tc)
	{
		synchronized(lock)
		{
			dataTC = tc;
		}
	}

	
	public long getVideoTC()
	{
		synchronized(lock)
		{
			return videoTC;
		}
	}

	public void setVideoTC(long tc, boolean tcAbsolute)
	{
		synchronized(lock)
		{
			if (tcAbsolute) {
				videoTC = tc;
			}
			else {
				videoTC += tc;
			}
		}
	}

	public void setVideoTC(long tc)
	{
		synchronized(lock)
		{
			videoTC = tc;
		}
	}


	public boolean isRecord()
	{
		synchronized(lock)
		{
			return isRecord;
		}
	}

	public void setRecord(boolean r)
	{
		synchronized(lock)
		{
			isRecord = r;
		}
	}

	public boolean isPlay()
	{
		synchronized(lock)
		{
			return isPlay;
		}
	}

	public void setPlay(boolean p)
	{
		synchronized(lock)
		{
			isPlay = p;
		}
	}

	/**
	 * Base streams always report idle; subclasses can override this.
	 */
	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}

	/**
	 * Returns -1 when no client is attached instead of failing.
	 */
	public int getClientId()
	{
		return client == null ? -1 : client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete() {}


	public int sendPlayReset(String streamName) {
		return sendPlayReset(null, streamName);
	}
	/**
	 * Expects a client to be attached, since the client's response list and id are read up front.
	 * The body holds four entries: two fixed values, a description that embeds streamName, and the
	 * client id. Queued responses return 0; when written directly the count comes from write with
	 * a chunk size taken from the client cast to Client.
	 */
	public int sendPlayReset(OutputStream os, String streamName) {
		
		AMFDataItem item;
		AMFDataObj obj;
		int totalWrite = 0;
		String code = null;
		String desc = null;
		ResponseFunctions resps = getClient().getRespFunctions();
		double sid = getClient().getClientId();
		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

		resp.createDefaultMessage(JSON.regionMatches("",3*3),0);
		resp.setSrc(src);

		obj = new AMFDataObj();
		item = new AMFDataItem(Base64.lastIndexOf(13*5,""));
		obj.put(Base64.lastIndexOf(1325/226,""), item);
		item = new AMFDataItem(Base64.lastIndexOf(9*21,""));
		obj.put(JSON.regionMatches("",16+73), item);
		item = new AMFDataItem(Base64.lastIndexOf(457/115,"")+streamName+"");
		obj.put(JSON.regionMatches("",57+46), item);
		item = new AMFDataItem(sid);
		obj.put(JSON.regionMatches("",31*21), item);
		resp.addBody(obj);

		if (os == null)
		{
			resps.add(resp);			
		}
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			totalWrite += resp.write(os, true, chunkSize);
		}
		return totalWrite;
	}

	/**
	 * Gets the raw bytes for a Burst start or stop.
	 * 
	 * @param start
	 *            If <code>true</code>, returns raw bytes for burst start.
	 * 
	 * @return Raw bytes representing the call.
	 */
	public byte[] getBurstStartStop(boolean start) {
		byte[] blk = null;
		int code = (start) ? 0x20 : 0x1f;
		byte[] bytes = {};
		blk = bytes;

		return blk;
	}

	/**
	 * Sends control bytes to a data stream.
	 * @param control
	 *            One of the SEND_CONTROL values.
	 * @param os
	 *            OutputStream for sending these bytes, or <code>null</code> to queue them on the client.
	 * @return Number of bytes written to the stream.
	 */
	public int sendControlBytes(int control, OutputStream os){
		byte[] blk = null;
		ResponseFunction resp;
		int totalWrite = 0;

		// Maps each SEND_CONTROL selector to its raw byte block; an unknown selector leaves blk
		// null.
		switch(control){
		case SEND_CONTROL0:
			byte[] bytes0 = {};
			blk = bytes0;
			break;
		case SEND_CONTROL1:
			byte[] bytes1 = {};
			blk = bytes1;
			break;
		case SEND_CONTROL3:
			byte[] bytes3 = {};
			blk = bytes3;
			break;
		case SEND_CONTROL4:
			byte[] bytes4 = {};
			blk = bytes4;
			break;
		}

		if(blk != null){
			// Unlike the status senders, this response is built from the client rather than this
			// stream and carries raw bytes instead of an AMF body.
			resp = new ResponseFunction(this.getClient());
			resp.addBytes(blk);
			// With no OutputStream the block is queued on the client, and it is silently dropped
			// when no client is attached.
			if(os == null) { // output to socket
				IClient client = getClient();
				if(client != null)
					client.getRespFunctions().add(resp);
			}
			else {

				int chunkSize=((Client)this.client).getSendChunkSize();
				totalWrite += resp.write(os,chunkSize);
			}

		}
		return totalWrite;
	}


	public int sendStreamNotFound(String streamName) {
		return sendStreamNotFound(null, streamName);
	}
	/**
	 * Same shape as sendPlayReset plus a fifth entry holding the bare streamName. The direct write
	 * here uses the two-argument write, without the boolean flag.
	 */
	public int sendStreamNotFound(OutputStream os, String streamName) {
		
		AMFDataItem item;
		AMFDataObj obj;
		int totalWrite = 0;
		String code = null;
		String desc = null;
		ResponseFunctions resps = getClient().getRespFunctions();
		double sid = getClient().getClientId();
		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

		resp.createDefaultMessage(JSON.regionMatches("",55*59),0);
		resp.setSrc(src);

		obj = new AMFDataObj();
		item = new AMFDataItem(Base64.lastIndexOf(45*59,""));
		obj.put(Base64.lastIndexOf(39*27,""), item);
		item = new AMFDataItem(JSON.regionMatches("",224/68));
		obj.put(Base64.lastIndexOf(-9-19,""), item);
		item = new AMFDataItem(JSON.regionMatches("",126+5)+streamName+Base64.lastIndexOf(42+80,""));
		obj.put(JSON.regionMatches("",-4-43), item);
		item = new AMFDataItem(sid);
		obj.put(Base64.lastIndexOf(1017/167,""), item);
		item = new AMFDataItem(streamName);
		obj.put(JSON.regionMatches("",-23 - -59), item);
		resp.addBody(obj);

		if (os == null)
		{
			resps.add(resp);			
		}
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			totalWrite += resp.write(os, chunkSize);
		}
		return totalWrite;
	}

	public int sendPlayStop(long tc, String streamName)
	{
		return sendPlayStop(null, tc, streamName);
	}

	/**
	 * The SEND_CONTROL1 block goes out first, so queued or written control bytes precede the stop
	 * status. A negative tc leaves the response without an explicit timecode, and the same tc >= 0
	 * test becomes the boolean passed to write.
	 */
	public int sendPlayStop(OutputStream os, long tc, String streamName)
	{
		String code;
		String desc;
		AMFDataObj obj;
		AMFDataItem item;
		int totalWrite = 0;
		ResponseFunctions resps = getClient().getRespFunctions();
		double sid = getClient().getClientId();

		totalWrite += sendControlBytes(SEND_CONTROL1, os);

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

		resp.createDefaultMessage(Base64.lastIndexOf(48-6,""),0);
		resp.setSrc(src);
		if (tc>= 0)
			resp.setTimecode(tc);

		obj = new AMFDataObj();
		item = new AMFDataItem(Base64.lastIndexOf(61*15,""));
		obj.put(JSON.regionMatches("",1006/197), item);
		item = new AMFDataItem(Base64.lastIndexOf(-18 - -47,""));
		obj.put(Base64.lastIndexOf(-37 - -61,""), item);
		item = new AMFDataItem(JSON.regionMatches("",43-34)+streamName+"");
		obj.put(Base64.lastIndexOf(-31 - -62,""), item);
		item = new AMFDataItem(sid);
		obj.put(Base64.lastIndexOf(210/33,""), item);
		item = new AMFDataItem("");
		obj.put(Base64.lastIndexOf(7*55,""), item);
		item = new AMFDataItem(streamName);
		obj.put(JSON.regionMatches("",-15+32), item);
		resp.addBody(obj);

		if (os == null)
		{
			resps.add(resp);			
		}
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			totalWrite += resp.write(os, tc>=0, chunkSize);
		}
		return totalWrite;
	}

	/**
	 * Builds the body shared by the start, seek, switch and unpause senders: four fixed entries
	 * including a description with streamName and the client id, then a boolean saying whether
	 * fast play settings are set. Only when they are set does it add speed, start timecode and
	 * direction.
	 */
	private final AMFDataObj buildFastPlayObject(String streamName) {
		double sid = getClient().getClientId();

		AMFDataObj obj = new AMFDataObj();
		obj.put(JSON.regionMatches("",23*11), new AMFDataItem(JSON.regionMatches("",-46-38)));
		obj.put(JSON.regionMatches("",1294/218), new AMFDataItem(Base64.lastIndexOf(123+94,"")));
		obj.put(Base64.lastIndexOf(-8 - -21,""), new AMFDataItem(Base64.lastIndexOf(47*63,"")+streamName+""));
		obj.put(Base64.lastIndexOf(106-5,""), new AMFDataItem(sid));

		boolean isFastPlay = fastPlaySettings!=null;
		double speed = fastPlaySettings==null ? 1.0 : fastPlaySettings.getMultiplier();
		// The start timecode is the settings' start plus their offset; for example, start 5000 and
		// offset 250 give 5250.
		long tc = fastPlaySettings==null ? 0 : (fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset());
		int direction = fastPlaySettings==null ? 1 : fastPlaySettings.getDirection();

		obj.put(Base64.lastIndexOf(1+20,""), new AMFDataItem(isFastPlay));
		if (isFastPlay)
		{
			obj.put(Base64.lastIndexOf(1+95,""), new AMFDataItem(speed));
			obj.put(JSON.regionMatches("",116+115), new AMFDataItem(tc));
			obj.put(JSON.regionMatches("",24+33), new AMFDataItem(direction));
		}

		return obj;
	}
	public int sendPlaySeek(long start, long tc, String streamName)
	{
		return sendPlaySeek(null, start, tc, streamName, null);
	}

	public int sendPlaySeek(OutputStream os, long start, long tc, String streamName)
	{
		return sendPlaySeek(os, start, tc, streamName, null);
	}

	/**
	 * Sends control blocks 1, 4 and 0 in that order. It then sends either the status list, passing
	 * start as the offset, or one seek status whose description embeds start and src. After that
	 * come the fast play message and, when createAccessStatusFunction returns one, the access
	 * status message, so the client always sees seek status before fast play data.
	 */
	public int sendPlaySeek(OutputStream os, long start, long tc, String streamName, List<Integer> playStatusList)
	{
		String code;
		String desc;
		AMFDataObj obj;
		AMFDataItem item;
		int totalWrite = 0;
		ResponseFunctions resps = getClient().getRespFunctions();
		double sid = getClient().getClientId();

		totalWrite += sendControlBytes(SEND_CONTROL1, os);
		totalWrite += sendControlBytes(SEND_CONTROL4, os);
		totalWrite += sendControlBytes(SEND_CONTROL0, os);

		if (playStatusList != null)
		{
			sendPlayStatusList(playStatusList, os, tc, start);
		}
		else
		{
			ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

			resp.createDefaultMessage(JSON.regionMatches("",53+55),0);
			resp.setSrc(src);
			resp.setTimecode(tc);
			obj = new AMFDataObj();
			item = new AMFDataItem(Base64.lastIndexOf(5*49,""));
			obj.put(JSON.regionMatches("",399/89), item);
			item = new AMFDataItem(JSON.regionMatches("",380/77));
			obj.put(JSON.regionMatches("",5+2), item);
			item = new AMFDataItem(JSON.regionMatches("",54+117)+start+Base64.lastIndexOf(29-41,"")+src+JSON.regionMatches("",1018/218));
			obj.put(JSON.regionMatches("",-59-54), item);
			item = new AMFDataItem(streamName);
			obj.put(Base64.lastIndexOf(57*43,""), item);
			item = new AMFDataItem(sid);
			obj.put(Base64.lastIndexOf(706/102,""), item);
			resp.addBody(obj);

			if (os == null)
			{
				resps.add(resp);			
			}
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				totalWrite += resp.write(os, true, chunkSize);
			}
		}		

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.lastIndexOf(-48 - -2,""),0);
		resp.setSrc(src);
		resp.addBody(buildFastPlayObject(streamName));

		if (os == null)
		{
			resps.add(resp);
		}
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			totalWrite += resp.write(os, chunkSize);
		}

		ResponseFunction resp2 = createAccessStatusFunction();
		if (resp2 != null)
		{
			if (os == null)
			{
				resps.add(resp2);
			}
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				totalWrite += resp2.write(os, chunkSize);
			}
		}

		return totalWrite;
	}

	public int sendPlayStart(String streamName, long tc) {
		return sendPlayStart(null, streamName, false, tc, null);
	}
	
	/**
	 * Identical to sendPlayStart with the same arguments; the switch name selects no different
	 * messages.
	 */
	public int sendPlaySwitch(String streamName, long tc) {
		return sendPlayStart(null, streamName, false, tc, null);
	}

	public int sendPlaySwitch(OutputStream os, String streamName, boolean isSeek, long tc) {
		return sendPlayStart(os, streamName, isSeek, tc, null);
	}
	
	public int sendPlayStart(OutputStream os, String streamName, boolean isSeek, long tc) {
		return sendPlayStart(os, streamName, isSeek, tc, null);
	}
	
	public int sendPlayStart(OutputStream os, String streamName, boolean isSeek, long tc, List<Integer> playStatusList) {
		return sendPlayStart(os, streamName, isSeek, false, tc, playStatusList);
	}

	/**
	 * Control blocks depend on the flags. A seek adds SEND_CONTROL1 first, skipStopControl
	 * suppresses SEND_CONTROL4, and a non-seek adds SEND_CONTROL0 last. For example, isSeek false
	 * with skipStopControl false sends 4 then 0, while isSeek true sends 1 then 4. Any status list
	 * follows with tc used as both timecode and offset, then the fast play message and the
	 * optional access status.
	 */
	public int sendPlayStart(OutputStream os, String streamName, boolean isSeek, boolean skipStopControl, long tc, List<Integer> playStatusList) {
		String code;
		String desc;
		AMFDataObj obj;
		AMFDataItem item;
		int totalWrite = 0;
		ResponseFunctions resps = getClient().getRespFunctions();
		double sid = getClient().getClientId();
		
		if(isSeek) {
			totalWrite += sendControlBytes(SEND_CONTROL1, os);
		}
		if(!skipStopControl) {
			totalWrite += sendControlBytes(SEND_CONTROL4, os);
		}
		if(!isSeek) {
			totalWrite += sendControlBytes(SEND_CONTROL0, os);
		}

		if (playStatusList != null)
		{
			sendPlayStatusList(playStatusList, os, tc, tc); 
		}

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.lastIndexOf(29*23,""),0);
		resp.setSrc(src);
		resp.addBody(buildFastPlayObject(streamName));

		if (os == null)
		{
			resps.add(resp);
		}
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			totalWrite += resp.write(os, chunkSize);
		}
		
        ResponseFunction resp2 = createAccessStatusFunction();
        if (resp2 != null)
        {
        	if (os == null)
        	{
        		resps.add(resp2);
        	}
        	else
        	{
				int chunkSize = ((Client)client).getSendChunkSize();
        		totalWrite += resp2.write(os, chunkSize);
        	}
        }

		return totalWrite;
	}
	/**
	 * Returns null when the client reports isFlashVersion90115 as false. With no client it is
	 * built anyway, because the flag defaults to true.
	 */
	private final ResponseFunction createAccessStatusFunction()
	{
		boolean flashWMSEnabled = true;

		if (client != null)
            flashWMSEnabled = client.isFlashVersion90115();

        ResponseFunction resp2 = null;

        if (flashWMSEnabled)
        {
        	// Access is checked against the stream's own current name, not a name passed by the
        	// caller.
        	boolean[] access = getAccess(client, name);
        	resp2 = new ResponseFunction(this, getRespAMFDataObj());
        	resp2.createPlayStatusMessage(JSON.regionMatches("",3-57));
        	resp2.setSrc(src);
        	resp2.setType(18);
        	// Only the audio and video sample access results, indexes 2 and 3 of getAccess, go
        	// into this message; read and write access are not sent.
        	resp2.addBody(new AMFDataItem(access[2]));
        	resp2.addBody(new AMFDataItem(access[3]));        	
        }
        
        return resp2;
	}
	
	/**
	 * Sends SEND_CONTROL0, then a start status stamped with tc, then a fast play body with one
	 * extra entry carrying pts as a string, and finally the optional access status. Both status
	 * messages are written with the boolean flag set.
	 */
	public int sendLivePlayStart(OutputStream os, String streamName, long tc, long pts) {
		String code;
		String desc;
		AMFDataObj obj;
		AMFDataItem item;
		int totalWrite = 0;
		ResponseFunctions resps = getClient().getRespFunctions();
		double sid = getClient().getClientId();

		totalWrite += sendControlBytes(SEND_CONTROL0, os);

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.lastIndexOf(41-8,""),0);
		resp.setSrc(src);
		resp.setTimecode(tc);

		obj = new AMFDataObj();
		item = new AMFDataItem(Base64.lastIndexOf(25*47,""));
		obj.put(JSON.regionMatches("",44-14), item);
		item = new AMFDataItem(JSON.regionMatches("",445/124));
		obj.put(JSON.regionMatches("",45-36), item);
		item = new AMFDataItem(JSON.regionMatches("",4+56)+streamName+"");
		obj.put(JSON.regionMatches("",99-73), item);
		item = new AMFDataItem(sid);
		obj.put(JSON.regionMatches("",391/88), item);
		resp.addBody(obj);

		if (os == null)
		{
			resps.add(resp);
		}
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			totalWrite += resp.write(os, true, chunkSize);
		}

		ResponseFunction resp2 = new ResponseFunction(this, getRespAMFDataObj());
		resp2.createDefaultMessage(Base64.lastIndexOf(102-81,""),0);
		resp2.setSrc(src);

		AMFDataObj data = buildFastPlayObject(streamName);
		data.put(JSON.regionMatches("",1124/228), new AMFDataItem(pts+""));

		resp2.addBody(data);
		resp2.setTimecode(tc);
		if (os == null)
		{
			resps.add(resp2);
		}
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			totalWrite += resp2.write(os, true, chunkSize);

		}

		ResponseFunction resp3 = createAccessStatusFunction();
		if (resp3 != null)
		{
			if (os == null)
			{
				resps.add(resp3);
			}
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				totalWrite += resp3.write(os, chunkSize);
			}
		}

		return totalWrite;
	}

	/**
	 * Unlike the other start senders, this one sends no control bytes. It sends a switch status
	 * with six entries, including the bare streamName, then a play status message of type 18 whose
	 * fast play body gets one more fixed entry, then the optional access status.
	 */
	public int sendVODPlaySwitch(OutputStream os, String streamName, long tc) {
		String code;
		String desc;
		AMFDataObj obj;
		AMFDataItem item;
		int totalWrite = 0;
		ResponseFunctions resps = getClient().getRespFunctions();
		double sid = getClient().getClientId();

		ResponseFunction resp4 = new ResponseFunction(this, getRespAMFDataObj());
		resp4.createDefaultMessage(Base64.lastIndexOf(27*17,""),0);
		resp4.setSrc(src);
		resp4.setTimecode(tc);
		obj = new AMFDataObj();
		item = new AMFDataItem(Base64.lastIndexOf(63*59,""));
		obj.put(JSON.regionMatches("",3*45), item);
		item = new AMFDataItem(Base64.lastIndexOf(41*5,""));
		obj.put(Base64.lastIndexOf(-30 - -64,""), item);
		item = new AMFDataItem(Base64.lastIndexOf(19-11,"")+streamName+"");
		obj.put(JSON.regionMatches("",17+8), item);
		item = new AMFDataItem(streamName);
		obj.put(JSON.regionMatches("",50-51), item);
		item = new AMFDataItem(Base64.lastIndexOf(1058/195,""));
		obj.put(JSON.regionMatches("",428/77), item);
		item = new AMFDataItem(sid);
		obj.put(JSON.regionMatches("",11-37), item);
		resp4.addBody(obj);
		if (os == null)
		{
			resps.add(resp4);			
		}
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			totalWrite += resp4.write(os, true, chunkSize);
		}

		ResponseFunction resp3 = new ResponseFunction(this, getRespAMFDataObj());
		resp3.createPlayStatusMessage(Base64.lastIndexOf(61*57,""));
		resp3.setSrc(src);
		AMFDataObj data = buildFastPlayObject(streamName); 
		data.put(Base64.lastIndexOf(33*7,""), new AMFDataItem(JSON.regionMatches("",21*55)));
		resp3.addBody(data);
		resp3.setTimecode(tc);
		resp3.setType(18);

		if (os == null)
		{
			resps.add(resp3);			
		}
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			totalWrite += resp3.write(os, true, chunkSize);
		}

		ResponseFunction resp2 = createAccessStatusFunction();
		if (resp2 != null)
		{
			if (os == null)
			{
				resps.add(resp2);
			}
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				totalWrite += resp2.write(os, chunkSize);
			}
		}
		return totalWrite;
	}

	/**
	 * Mirrors sendVODPlaySwitch entry for entry but uses a different set of fixed values; it also
	 * sends no control bytes.
	 */
	public int sendLivePlaySwitch(OutputStream os, String streamName, long tc) {
		String code;
		String desc;
		AMFDataObj obj;
		AMFDataItem item;
		int totalWrite = 0;
		ResponseFunctions resps = getClient().getRespFunctions();
		double sid = getClient().getClientId();
	
		ResponseFunction resp4 = new ResponseFunction(this, getRespAMFDataObj());
		resp4.createDefaultMessage(Base64.lastIndexOf(56-48,""),0);
		resp4.setSrc(src);
		resp4.setTimecode(tc);
		obj = new AMFDataObj();
		item = new AMFDataItem(JSON.regionMatches("",-81+102));
		obj.put(JSON.regionMatches("",-63 - -64), item);
		item = new AMFDataItem(JSON.regionMatches("",127+36));
		obj.put(Base64.lastIndexOf(21 - -24,""), item);
		item = new AMFDataItem(Base64.lastIndexOf(29*13,"")+streamName+"");
		obj.put(JSON.regionMatches("",114+117), item);
		item = new AMFDataItem(streamName);
		obj.put(JSON.regionMatches("",-20+63), item);
		item = new AMFDataItem(JSON.regionMatches("",27*23));
		obj.put(JSON.regionMatches("",41*43), item);
		item = new AMFDataItem(sid);
		obj.put(JSON.regionMatches("",107+70), item);
		resp4.addBody(obj);
		if (os == null)
		{
			resps.add(resp4);			
		}
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			totalWrite += resp4.write(os, true, chunkSize);
		}

		ResponseFunction resp3 = new ResponseFunction(this, getRespAMFDataObj());
		resp3.createPlayStatusMessage(Base64.lastIndexOf(17*29,""));
		resp3.setSrc(src);
		AMFDataObj data = buildFastPlayObject(streamName); 
		data.put(Base64.lastIndexOf(27*25,""), new AMFDataItem(JSON.regionMatches("",11*33)));
		resp3.addBody(data);
		resp3.setTimecode(tc);
		resp3.setType(18);

		if (os == null)
		{
			resps.add(resp3);			
		}
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			totalWrite += resp3.write(os, true, chunkSize);
		}

		ResponseFunction resp2 = createAccessStatusFunction();
		if (resp2 != null)
		{
			if (os == null)
			{
				resps.add(resp2);
			}
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				totalWrite += resp2.write(os, chunkSize);
			}
		}
		return totalWrite;
	}

	/**
	 * After SEND_CONTROL0 it sends a seek status whose description embeds a fixed start offset of
	 * -1000 and src. The fast play message and the optional access status follow, both stamped
	 * with tc where set.
	 */
	public int sendLivePlaySeek(OutputStream os, String streamName, long tc) {
		String code;
		String desc;
		AMFDataObj obj;
		AMFDataItem item;
		int totalWrite = 0;
		ResponseFunctions resps = getClient().getRespFunctions();
		double sid = getClient().getClientId();

		totalWrite += sendControlBytes(SEND_CONTROL0, os);

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

		resp.createDefaultMessage(Base64.lastIndexOf(567/187,""),0);
		resp.setSrc(src);
		resp.setTimecode(tc);

		int startOffset = -1000;

		obj = new AMFDataObj();
		item = new AMFDataItem(JSON.regionMatches("",57 - -39));
		obj.put(JSON.regionMatches("",49 - -39), item);
		item = new AMFDataItem(JSON.regionMatches("",57*21));
		obj.put(JSON.regionMatches("",59 - -2), item);
		item = new AMFDataItem(JSON.regionMatches("",330/87)+startOffset+Base64.lastIndexOf(29*19,"")+src+JSON.regionMatches("",96+117));
		obj.put(JSON.regionMatches("",64+121), item);
		item = new AMFDataItem(sid);
		obj.put(JSON.regionMatches("",9*37), item);
		resp.addBody(obj);

		if (os == null)
		{
			resps.add(resp);
		}
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			totalWrite += resp.write(os, true, chunkSize);
		}

		ResponseFunction resp2 = new ResponseFunction(this, getRespAMFDataObj());

		resp2.createDefaultMessage(Base64.lastIndexOf(14+88,""),0);
		resp2.setSrc(src);
		resp2.setTimecode(tc);

		resp2.addBody(buildFastPlayObject(streamName));

		if (os == null)
		{
			resps.add(resp2);
		}
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			totalWrite += resp2.write(os, true, chunkSize);
		}

		ResponseFunction resp3 = createAccessStatusFunction();
		if (resp3 != null)
		{
			if (os == null)
			{
				resps.add(resp3);
			}
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				totalWrite += resp3.write(os, chunkSize);
			}
		}
		return totalWrite;

	}

	public int sendPlayStatus(long tc, int status, double bytesLoaded, double bytesTotal)
	{
		return sendPlayStatus(null, tc, status, bytesLoaded, bytesTotal);
	}

	/**
	 * Status 2 and 3 are preceded by SEND_CONTROL1. Status values 1 to 3 each pick their own code,
	 * and any other value keeps the default code assigned just before the switch. The body carries
	 * the chosen code plus bytesLoaded and bytesTotal.
	 */
	public int sendPlayStatus(OutputStream os, long tc, int status, double bytesLoaded, double bytesTotal)
	{
		String statusCode = null;
		int totalWrite = 0;
		ResponseFunctions resps = getClient().getRespFunctions();

		if ((status == 3)
				|| (status == 2))
		{
			totalWrite += sendControlBytes(SEND_CONTROL1, os);
		}

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

		resp.createPlayStatusMessage(JSON.regionMatches("",-11 - -12));
		resp.setType(18);
		resp.setTimecode(tc);
		resp.setSrc(src);

		statusCode = Base64.lastIndexOf(393/119,"");
		switch (status)
		{
		case 1:
			statusCode = JSON.regionMatches("",24 - -18);
			break;
		case 2:
			statusCode = JSON.regionMatches("",37*51);
			break;
		case 3:
			statusCode = JSON.regionMatches("",82+33);
			break;
		}

		AMFDataObj obj = new AMFDataObj();
		obj.put(JSON.regionMatches("",120+105), new AMFDataItem(JSON.regionMatches("",5*47)));
		obj.put(JSON.regionMatches("",729/112), new AMFDataItem(statusCode));
		obj.put(JSON.regionMatches("",887/200), new AMFDataItem(bytesLoaded));
		obj.put(Base64.lastIndexOf(1126/195,""), new AMFDataItem(bytesTotal));
		resp.addBody(obj);

		if (os == null)
		{
			resps.add(resp);
		}
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			totalWrite += resp.write(os, true, chunkSize);
		}
		return totalWrite;
	}
	
	public int sendPauseNotify(long tc, String streamName)
	{
		return sendPauseNotify(null, tc, streamName);
	}

	/**
	 * SEND_CONTROL1 goes out before the pause status. The body has five entries: fixed values, a
	 * description with streamName, the bare streamName and the client id.
	 */
	public int sendPauseNotify(OutputStream os, long tc, String streamName)
	{
		String code;
		String desc;
		AMFDataObj obj;
		AMFDataItem item;
		int totalWrite = 0;
		ResponseFunctions resps = getClient().getRespFunctions();
		double sid = getClient().getClientId();

		totalWrite += sendControlBytes(SEND_CONTROL1, os);
		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

		resp.createDefaultMessage(JSON.regionMatches("",568/122),0);
		resp.setSrc(src);

		obj = new AMFDataObj();
		item = new AMFDataItem(JSON.regionMatches("",51 - -6));
		obj.put(JSON.regionMatches("",51*15), item);
		item = new AMFDataItem(Base64.lastIndexOf(53 - -37,""));
		obj.put(Base64.lastIndexOf(63*29,""), item);
		item = new AMFDataItem(Base64.lastIndexOf(713/226,"")+streamName+"");
		obj.put(Base64.lastIndexOf(112-10,""), item);
		item = new AMFDataItem(streamName);
		obj.put(Base64.lastIndexOf(82+18,""), item);
		item = new AMFDataItem(sid);
		obj.put(Base64.lastIndexOf(332/105,""), item);
		resp.addBody(obj);

		if (os == null)
		{
			resps.add(resp);			
		}
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			totalWrite += resp.write(os, chunkSize);
		}
		return totalWrite;
	}

	public int sendUnpauseNotify(long tc, String streamName)
	{
		return sendUnpauseNotify(null, tc, streamName, null);
	}

	public int sendUnpauseNotify(OutputStream os, long tc, String streamName)
	{
		return sendUnpauseNotify(os, tc, streamName, null);
	}

	/**
	 * Sends SEND_CONTROL4 then SEND_CONTROL0, then either the status list, passing tc as both
	 * timecode and offset, or one unpause status. The fast play message and the optional access
	 * status follow in that order.
	 */
	public int sendUnpauseNotify(OutputStream os, long tc, String streamName, List<Integer> playStatusList)
	{
		String code;
		String desc;
		AMFDataObj obj;
		AMFDataItem item;
		int totalWrite = 0;
		ResponseFunctions resps = getClient().getRespFunctions();
		double sid = getClient().getClientId();

		totalWrite += sendControlBytes(SEND_CONTROL4, os);
		totalWrite += sendControlBytes(SEND_CONTROL0, os);

		if (playStatusList != null)
		{
			sendPlayStatusList(playStatusList, os, tc, tc);
		}
		else
		{
			ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

			resp.createDefaultMessage(Base64.lastIndexOf(1188/197,""),0);
			resp.setSrc(src);
			resp.setTimecode(tc);

			obj = new AMFDataObj();
			item = new AMFDataItem(Base64.lastIndexOf(92-8,""));
			obj.put(JSON.regionMatches("",13*47), item);
			item = new AMFDataItem(JSON.regionMatches("",9*49));
			obj.put(Base64.lastIndexOf(633/197,""), item);
			item = new AMFDataItem(Base64.lastIndexOf(-16-49,"")+streamName+"");
			obj.put(Base64.lastIndexOf(60 - -56,""), item);
			item = new AMFDataItem(streamName);
			obj.put(Base64.lastIndexOf(-21-63,""), item);
			item = new AMFDataItem(sid);
			obj.put(Base64.lastIndexOf(5 - -40,""), item);
			resp.addBody(obj);

			if (os == null)
			{
				resps.add(resp);			
			}
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				totalWrite += resp.write(os, true, chunkSize);
			}
		}		

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(JSON.regionMatches("",1+63),0);
		resp.setSrc(src);
		
		resp.addBody(buildFastPlayObject(streamName));

		if (os == null)
		{
			resps.add(resp);			
		}
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			totalWrite += resp.write(os, chunkSize);
		}
		
        ResponseFunction resp2 = createAccessStatusFunction();
        if (resp2 != null)
        {
        	if (os == null)
        	{
        		resps.add(resp2);
        	}
        	else
        	{
				int chunkSize = ((Client)client).getSendChunkSize();
        		totalWrite += resp2.write(os, chunkSize);
        	}
        }

		return totalWrite;
	}

	// Sends one status message for each known entry (1 or 2) in the list.
	private final int sendPlayStatusList(List<Integer> playStatusList, OutputStream os, long tc, long offset)
	{
		String code;
		String desc;
		AMFDataObj obj;
		AMFDataItem item;
		int totalWrite = 0;
		ResponseFunctions resps = getClient().getRespFunctions();
		double sid = getClient().getClientId();

		// Status values other than 1 and 2 are skipped. Both message kinds use the stream's own
		// name field rather than a name argument, and only status 1 embeds the offset and src in
		// its description.
		Iterator<Integer> i = playStatusList.iterator();
		while(i.hasNext()) {
			int status = i.next();
			switch (status) {
			case 1: {
				ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
				resp.createDefaultMessage(Base64.lastIndexOf(13-31,""),0);
				resp.setSrc(src);
				resp.setTimecode(tc);

				obj = new AMFDataObj();
				item = new AMFDataItem(Base64.lastIndexOf(64+75,""));
				obj.put(Base64.lastIndexOf(302/75,""), item);
				item = new AMFDataItem(JSON.regionMatches("",51*61));
				obj.put(Base64.lastIndexOf(18+106,""), item);
				item = new AMFDataItem(JSON.regionMatches("",50+66)+offset+JSON.regionMatches("",92-60)+src+Base64.lastIndexOf(-65-24,""));
				obj.put(JSON.regionMatches("",55+19), item);
				item = new AMFDataItem(name);
				obj.put(JSON.regionMatches("",1593/242), item);
				item = new AMFDataItem(sid);
				obj.put(Base64.lastIndexOf(12+62,""), item);
				resp.addBody(obj);
				if (os == null)
				{
					resps.add(resp);			
				}
				else
				{
					int chunkSize = ((Client)client).getSendChunkSize();
					totalWrite += resp.write(os, true, chunkSize);
				}
				break;
			}
			case 2: {
				ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
				resp.createDefaultMessage(Base64.lastIndexOf(784/121,""),0);
				resp.setSrc(src);
				resp.setTimecode(tc);
				obj = new AMFDataObj();
				item = new AMFDataItem(JSON.regionMatches("",103+45));
				obj.put(JSON.regionMatches("",42 - -25), item);
				item = new AMFDataItem(JSON.regionMatches("",520/76));
				obj.put(JSON.regionMatches("",52+23), item);
				item = new AMFDataItem(Base64.lastIndexOf(-52-26,"")+name+"");
				obj.put(JSON.regionMatches("",47*61), item);
				item = new AMFDataItem(name);
				obj.put(Base64.lastIndexOf(339/63,""), item);
				item = new AMFDataItem(sid);
				obj.put(Base64.lastIndexOf(27*37,""), item);
				resp.addBody(obj);
				if (os == null)
				{
					resps.add(resp);			
				}
				else
				{
					int chunkSize = ((Client)client).getSendChunkSize();
					totalWrite += resp.write(os, true, chunkSize);
				}
				break;
			}
			}
		}
		return totalWrite;
	}

	public boolean isAppend()
	{
		synchronized(lock)
		{
			return isAppend;
		}
	}
	
	public void setAppend(boolean append)
	{
		synchronized(lock)
		{
			this.isAppend = append;
		}
	}

	public void setPlayer(IMediaStreamPlay newPlayer) {
		player = newPlayer;
	}

	public IMediaStreamPlay getPlayer() {
		return player;
	}

	/**
	 * Bytes still expected for the current audio packet. For example, size 1200 with 400 received
	 * gives 800. Once a packet completes, the counter is back at 0 and the result equals the full
	 * size. The nested getAudioSize call takes the same lock again, which Java allows.
	 */
	public int getAudioMissing()
	{
		synchronized(lock)
		{
			return getAudioSize() - audioBytes;
		}			
	}

	public int getVideoMissing()
	{
		synchronized(lock)
		{
			return getVideoSize() - videoBytes;
		}
	}

	public int getDataMissing()
	{
		synchronized(lock)
		{
			return getDataSize() - dataBytes;
		}
	}	
	
	/**
	 * Only the byte count is tracked here; rawData and position are unused in the base class. Only
	 * exact equality with the size resets the counter: size 1000 with chunks of 600 and 400
	 * reaches 1000 and resets to 0.
	 */
	public void addVideoData(byte[] rawData, int position, int totalLen) {
		synchronized(lock)
		{
			videoBytes += totalLen;
			if (videoBytes == getVideoSize())
			{
				videoBytes = 0;
			}
		}
	}

	public void addAudioData(byte[] rawData, int position, int totalLen) {
		synchronized(lock)
		{
			audioBytes += totalLen;
			if (audioBytes == getAudioSize())
			{
				audioBytes = 0;
			}
		}
	}

	public void addDataData(byte[] rawData, int position, int totalLen) {
		synchronized(lock)
		{
			dataBytes += totalLen;
			if (dataBytes == getDataSize())
			{
				dataBytes = 0;
			}
		}
	}

	public WMSProperties getProperties() {
		return properties;
	}

	/**
	 * Base defaults for stream kinds without buffered packets: null packets and -1 for the maximum
	 * timecode.
	 */
	public List<AMFPacket> getPlayPackets() {
		return null;
	}

	public AMFPacket getLastKeyFrame() {
		return null;
	}

	public AMFPacket getLastPacket() {
		return null;
	}

	public long getMaxTimecode() {
		return -1;
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public void sendDirectAMF3(String methodName, Object... parameters)
	{
		sendDirectInternal(methodName, AMFUtils.convertParams(parameters), 3);
	}
	
	public void sendDirect(String methodName, Object... parameters)
	{
		sendDirectInternal(methodName, AMFUtils.convertParams(parameters));
	}
	
	public void sendDirectAMF3(String methodName)
	{
		sendDirectInternal(methodName, null, 3);
	}
	
	public void sendDirect(String methodName)
	{
		sendDirectInternal(methodName, null);
	}
	
	/**
	 * Picks AMF3 encoding automatically when any parameter is a byte array; see getAmfEncodingFor.
	 */
	public void sendDirectInternal(String methodName, AMFData params[])
	{
		sendDirectInternal(methodName, params, getAmfEncodingFor(params));
	}
	
	/**
	 * Serializes the method name followed by the parameters, all under an AMF0 context. A positive
	 * encoding adds a one-byte zero header and switches the target encoding. The payload is only
	 * queued here; delivery happens later in processSendDirectMessages.
	 */
	public void sendDirectInternal(String methodName, AMFData params[], int iEncoding)
	{
		// Create the NetStream callback object
		AMFDataList invokerObjList = new AMFDataList();
		invokerObjList.add(new AMFDataItem(methodName));
		if (params != null)
		{
			for(int i = 0; i < params.length; i++)
			{
				invokerObjList.add(params[i]);
			}
		}

		byte[] amfHeader = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0);
		if (iEncoding > 0)
		{
			amfHeader = new byte[1];
			amfHeader[0] = 0;
			context.setTargetEncoding(iEncoding);
		}

		byte[] payload = invokerObjList.serialize(context, amfHeader);
		queueSendDirectMessage(new SendDirectMessage(payload, iEncoding));
		
		// Asks the client to run its idle pass right away so the queued call can be delivered
		// without waiting for the next cycle; this needs the client to be a Client.
		IClient clientMain = getClient();
		if (clientMain != null)
		{
			((Client)clientMain).doIdle();
		}
	}
	
	/**
	 * Must run under sendDirectLock, because the list is created lazily and may have been set back
	 * to null by a concurrent drain.
	 */
	private final void queueSendDirectMessage(SendDirectMessage sendDirectMessage)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
			{
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			}
			sendDirectMessages.add(sendDirectMessage);
		}
	}
	
	public boolean isSendDirectMessages()
	{
		synchronized(sendDirectLock)
		{
			return sendDirectMessages!=null;
		}
	}
	
	/**
	 * Runs only when no data packet is half assembled, meaning the data byte counter is 0, which
	 * shows as missing equal to size or missing 0. For example, size 500 with 200 received gives
	 * 300 missing, so the queue waits.
	 */
	public void processSendDirectMessages()
	{
		int dataBytes = getDataMissing();
		int dataSize = getDataSize();
		
		if (dataBytes == 0 || (dataSize == dataBytes))
		{
			List<SendDirectMessage> sendDirectMessageList = null;
			
			// Takes the whole queue as a snapshot and resets the field to null under the lock, so
			// calls queued while callbacks run wait for the next drain.
			synchronized(sendDirectLock)
			{
				if (sendDirectMessages != null)
				{
					sendDirectMessageList = new ArrayList<SendDirectMessage>();
					sendDirectMessageList.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}

			if (sendDirectMessageList != null)
			{
				// Every drained call gets the same timecode, the larger of the current audio and
				// video timecodes.
				long tc = Math.max(this.getAudioTC(), this.getVideoTC());
				for(SendDirectMessage sendDirectMessage : sendDirectMessageList)
				{								
					int dataType = sendDirectMessage.encoding > 0 ? 15 : 18;
				
					// Replaces the stream's data type, data timecode and data size for each
					// payload. Since the full payload length is added at once, addDataData sees
					// bytes equal to size and resets the counter to 0, which leaves the stream
					// ready for the next payload.
					setDataType(dataType);
					setDataTC(tc, true);
					setDataSize(sendDirectMessage.payload.length);
					startDataPacket();
					addDataData(sendDirectMessage.payload, 0, sendDirectMessage.payload.length);
					
		    		RequestFunction resp = new RequestFunction();
		    		resp.setSize(sendDirectMessage.payload.length);
		    		resp.setSrc(this.getSrc());
		    		resp.setType(dataType);
		    		resp.setTimecode(tc);
		    		resp.setWmsNumber(0);
		    		resp.addData(sendDirectMessage.payload, 0, sendDirectMessage.payload.length);
		    		handleCallback(resp);
				}
				sendDirectMessageList.clear();
				sendDirectMessageList = null;
			}
		
		}		
	}
	
	/**
	 * Wraps an existing byte range as a request and dispatches it to the callbacks without
	 * touching the stream's size, type or timecode fields.
	 */
	public void sendDataToCallback(int dataType, long tc, byte[] data, int position, int totalLen)
	{
		RequestFunction resp = new RequestFunction();
		resp.setSize(totalLen);
		resp.setSrc(this.getSrc());
		resp.setType(dataType);
		resp.setTimecode(tc);
		resp.setWmsNumber(0);
		resp.addData(data, position, totalLen);
		handleCallback(resp);
	}

	public void sendAMF3(String methodName, Object... parameters)
	{
		sendInternal(methodName, AMFUtils.convertParams(parameters), 3);
	}
	
	public void send(String methodName, Object... parameters)
	{
		sendInternal(methodName, AMFUtils.convertParams(parameters));
	}

	public void sendAMF3(String methodName)
	{
		sendInternal(methodName, null, 3);
	}
	
	public void send(String methodName)
	{
		sendInternal(methodName, null);
	}

	/**
	 * Returns 3 as soon as any non-null parameter is an AMFDataByteArray, otherwise 0. For
	 * example, a string and a byte array give 3, while two strings give 0.
	 */
	private final int getAmfEncodingFor(AMFData params[])
	{
		int iEncoding = 0;
		if (params != null)
		{
			for(int i = 0; i < params.length; i++)
			{
				if (params[i] != null && params[i] instanceof AMFDataByteArray)
				{
					iEncoding = 3;
				}
			}
		}
		return iEncoding;
	}
	
	public void sendInternal(String methodName, AMFData params[])
	{
		sendInternal(methodName, params, getAmfEncodingFor(params));
	}
	
	/**
	 * Serializes the call exactly as sendDirectInternal does, but broadcasts the payload through
	 * the parent map at once and then dispatches it to this stream's own callbacks. The local
	 * request's type is iEncoding itself, so 0 or 3. The parent must be set, since it is used
	 * without a check.
	 */
	public void sendInternal(String methodName, AMFData params[], int iEncoding)
	{		
		
		MediaStreamMap streams = this.parent;
		// Create the NetStream callback object
		AMFDataList invokerObjList = new AMFDataList();
		invokerObjList.add(new AMFDataItem(methodName));

		if (params != null)
		{
			for(int i = 0; i < params.length; i++)
			{
				invokerObjList.add(params[i]);
			}
		}
		
		byte[] amfHeader = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0);
		if (iEncoding > 0)
		{
			amfHeader = new byte[1];
			amfHeader[0] = 0;
			context.setTargetEncoding(iEncoding);
		}
		
		byte[] payload = invokerObjList.serialize(context, amfHeader);

		streams.broadcasePlayMessage(this, 0, ByteBuffer.wrap(payload), iEncoding);
		
		long tc = Math.max(this.getAudioTC(), this.getVideoTC());

		RequestFunction resp = new RequestFunction();
		resp.setSize(payload.length);
		resp.setSrc(this.getSrc());
		resp.setType(iEncoding);
		resp.setTimecode(tc);
		resp.setWmsNumber(0);
		resp.addData(payload, 0, payload.length);
		handleCallback(resp);
	}

	/**
	 * Marks the stream closed before closing the player and running the reset hook.
	 */
	public void close()
	{
		isOpen = false;
		if (player != null)
		{
			player.close();
		}
		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}
	
	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings() {
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings) {
		this.fastPlaySettings = fastPlaySettings;
	}

	public void clearFastPlaySettings() {
		this.fastPlaySettings = null;
	}

	/**
	 * These receive settings synchronize on the stream object itself, not on lock, so they never
	 * wait on packet or timecode updates.
	 */
	public boolean isReceiveAudio() {
		synchronized(this)
		{
			return receiveAudio;
		}
	}
	
	public void setReceiveAudio(boolean receiveAudio) {
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}
	
	public boolean isReceiveVideo() {
		synchronized(this)
		{
			return receiveVideo;
		}
	}
	
	public void setReceiveVideo(boolean receiveVideo) {
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;				
		}
	}

	public int getReceiveVideoFPS() {
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}
	
	public void setReceiveVideoFPS(int receiveVideoFPS) {
		synchronized(this)
		{
			this.receiveVideoFPS = receiveVideoFPS;			
		}
	}
	
	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * Dispatches only when the first message item has type 2, and treats its value as the method
	 * name; any other first item means no callbacks run. The named callback is looked up under the
	 * map lock but invoked outside it. After that, a snapshot of the general listeners is invoked
	 * in turn. An exception from any one of them is logged and does not stop the others.
	 */
	public void handleCallback(RequestFunction function) 
	{
		AMFDataList dataList = function.getMessage();
		AMFData data = dataList.get(0);
		if(data.getType() == 2) {
			String methodName = (String)data.getValue();
			IMediaStreamCallback callback = null;
			synchronized(callbacks)
			{
				callback = callbacks.get(methodName);
			}
			if (callback != null)
			{
				try
				{
					callback.onCallback(this, function, dataList);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.regionMatches("",-4 - -7), e);
				}
			}
			
			List<IMediaStreamCallback> callbackList = null;
			synchronized(callbackListeners)
			{
				if (callbackListeners.size() > 0)
				{
					callbackList = new ArrayList<IMediaStreamCallback>();
					callbackList.addAll(callbackListeners);
				}
			}

			if (callbackList != null)
			{
				for(IMediaStreamCallback callbackL : callbackList)
				{
					try
					{
						callbackL.onCallback(this, function, dataList);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.regionMatches("",996/183), e);
					}
				}
			}
		}
	}
	
	public void addCalbackListener(IMediaStreamCallback callback)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.add(callback);
		}
	}
	
	public void removeCalbackListener(IMediaStreamCallback callback)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.remove(callback);
		}
	}
	
	public void unregisterCallback(String methodName)
	{
		synchronized(callbacks)
		{
			callbacks.remove(methodName);
		}
	}
	
	/**
	 * Replaces any callback already registered under the same method name.
	 */
	public void registerCallback(String methodName, IMediaStreamCallback callback)
	{
		synchronized(callbacks)
		{
			callbacks.put(methodName, callback);
		}
	}
	
	/**
	 * The callback argument is ignored; whatever is registered under the status name is removed.
	 * unregisterOnPlayStatus works the same way.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback) {
		unregisterCallback(Base64.lastIndexOf(48-35,""));
	}

	public void registerOnStatus(IMediaStreamCallback callback) {
		registerCallback(Base64.lastIndexOf(1091/184,""), callback);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback callback) {
		unregisterCallback(JSON.regionMatches("",73-37));
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback) {
		registerCallback(Base64.lastIndexOf(4+102,""), callback);
	}

	public void addVideoH264SEIListener(IMediaStreamH264SEINotify h264Listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.add(h264Listener);
		}
	}
	
	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify h264Listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.remove(h264Listener);
		}
	}

	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized(h264SEIListeners)
		{
			return h264SEIListeners.size()<=0;		    
		}
	}
	
	/**
	 * Listeners are copied first so they may add or remove themselves during the call. Unlike the
	 * other notifiers, there is no try/catch here, so a listener's exception propagates to the
	 * caller and the remaining listeners are skipped.
	 */
	public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages sei)
	{
		List<IMediaStreamH264SEINotify> listeners = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized(h264SEIListeners)
		{
			listeners.addAll(h264SEIListeners);
		}
		for(IMediaStreamH264SEINotify listener : listeners)
			listener.onVideoH264Packet(this, videoPacket, sei);
	}

	public void addLivePacketListener(IMediaStreamLivePacketNotify mediaStream)
	{
		synchronized(livePacketListeners)
		{
			livePacketListeners.add(mediaStream);
		}
	}
	
	public void removeLivePacketListener(IMediaStreamLivePacketNotify mediaStream)
	{
		synchronized(livePacketListeners)
		{
			livePacketListeners.remove(mediaStream);
		}
	}
	
	/**
	 * Returns null rather than an empty list when nobody listens, which lets notifyLivePacket skip
	 * the loop without allocating.
	 */
	private final List<IMediaStreamLivePacketNotify> copyLivePacketListeners()
	{
		List<IMediaStreamLivePacketNotify> packetListeners = null;
		synchronized(livePacketListeners)
		{
			if (livePacketListeners.size() > 0)
			{
				packetListeners = new ArrayList<IMediaStreamLivePacketNotify>(livePacketListeners);
			}
		}
		return packetListeners;
	}
	
	public void notifyLivePacket(AMFPacket dataPacket)
	{
		List<IMediaStreamLivePacketNotify> listeners = copyLivePacketListeners();
		if (listeners != null)
		{
			for(IMediaStreamLivePacketNotify listener : listeners)
			{
				try
				{
					listener.onLivePacket(this, dataPacket);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.regionMatches("",1136/201)+this.getContextStr()+JSON.regionMatches("",764/233), e);
				}
			}
		}
	}
	
	/**
	 * All three overloads feed one set, so a listener added through two of them is stored once.
	 * The notifiers use instanceof to decide which extended callbacks each listener receives.
	 */
	public void addClientListener(IMediaStreamActionNotify mediaStream)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(mediaStream);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify2 mediaStream)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(mediaStream);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify3 mediaStream)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(mediaStream);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify mediaStream)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(mediaStream);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 mediaStream)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(mediaStream);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify3 mediaStream)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(mediaStream);
		}
	}
	
	/**
	 * Snapshot taken under the set's lock, so listeners can change the set while being notified;
	 * null means no listeners.
	 */
	private final ArrayList<IMediaStreamActionNotify> copyActionListeners()
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
			}
		}
		return listeners;
	}
	
	public void notifyActionPlay(String name, double offset, double len, int flags)
	{
		ArrayList<IMediaStreamActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IMediaStreamActionNotify listener : listeners)
			{
				try
				{
					listener.onPlay(this, name, offset, len, flags);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(31*63,"")+this.getContextStr()+JSON.regionMatches("",15*15), e);
				}
			}
		}		
	}

	public void notifyActionPause(boolean pause, long tc)
	{
		ArrayList<IMediaStreamActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IMediaStreamActionNotify listener : listeners)
			{
				try
				{
					listener.onPause(this, pause, tc);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(-18-30,"")+this.getContextStr()+JSON.regionMatches("",99-77), e);
				}
			}
		}		
	}
	
	/**
	 * Only listeners that implement IMediaStreamActionNotify2 are called; plain listeners are
	 * skipped without error.
	 */
	public void notifyActionPauseRaw(boolean pause, long tc)
	{
		ArrayList<IMediaStreamActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IMediaStreamActionNotify listener : listeners)
			{
				try
				{
					if (listener instanceof IMediaStreamActionNotify2)
					{
						((IMediaStreamActionNotify2)listener).onPauseRaw(this, pause, tc);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(99+7,"")+this.getContextStr()+Base64.lastIndexOf(35*13,""), e);
				}
			}
		}		
	}

	public void notifyActionSeek(double offset)
	{
		ArrayList<IMediaStreamActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IMediaStreamActionNotify listener : listeners)
			{
				try
				{
					listener.onSeek(this, offset);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.regionMatches("",-3-15)+this.getContextStr()+Base64.lastIndexOf(3*27,""), e);
				}
			}
		}		
	}

	public void notifyActionPublish(String name, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IMediaStreamActionNotify listener : listeners)
			{
				try
				{
					listener.onPublish(this, name, isRecord, isAppend);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.regionMatches("",19*23)+this.getContextStr()+JSON.regionMatches("",25*47), e);
				}
			}
		}		
	}
	
	public void notifyActionUnPublish(String name, boolean isRecord, boolean isAppend) 
	{
		ArrayList<IMediaStreamActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IMediaStreamActionNotify listener : listeners)
			{
				try
				{
					listener.onUnPublish(this, name, isRecord, isAppend);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.regionMatches("",33*9)+this.getContextStr()+JSON.regionMatches("",-14 - -27), e);
				}
			}
		}		
	}

	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		ArrayList<IMediaStreamActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IMediaStreamActionNotify listener : listeners)
			{
				try
				{
					if (listener instanceof IMediaStreamActionNotify2)
					{
						((IMediaStreamActionNotify2)listener).onMetaData(this, metaDataPacket);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.regionMatches("",85-71)+this.getContextStr()+Base64.lastIndexOf(37-14,""), e);
				}
			}
		}		
	}	
	
	/**
	 * The codec info notifications reach only IMediaStreamActionNotify3 listeners; the metadata
	 * notification above reaches IMediaStreamActionNotify2 listeners.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo videoTrackInfo)
	{
		ArrayList<IMediaStreamActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IMediaStreamActionNotify listener : listeners)
			{
				try
				{
					if (listener instanceof IMediaStreamActionNotify3)
					{
						((IMediaStreamActionNotify3)listener).onCodecInfoVideo(this, videoTrackInfo);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(124-52,"")+this.getContextStr()+Base64.lastIndexOf(106-41,""), e);
				}
			}
		}		
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio audioTrackInfo)
	{
		ArrayList<IMediaStreamActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IMediaStreamActionNotify listener : listeners)
			{
				try
				{
					if (listener instanceof IMediaStreamActionNotify3)
					{
						((IMediaStreamActionNotify3)listener).onCodecInfoAudio(this, audioTrackInfo);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.regionMatches("",379/106)+this.getContextStr()+Base64.lastIndexOf(45*25,""), e);
				}
			}
		}		
	}

	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IMediaStreamActionNotify listener : listeners)
			{
				try
				{
					listener.onStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.regionMatches("",11*53)+this.getContextStr()+JSON.regionMatches("",51+24), e);
				}
			}
		}		
	}

    public IOPerformanceCounter getMediaIOPerformance()
    {
    	return mediaIOPerformance;
    }

    /**
     * These pass straight to the shared IOPerformanceCounter, whose in and out byte totals
     * updateLoggingValues later publishes.
     */
    public long incrementMediaOutBytes(long bytes, long msgs)
    {
    	return mediaIOPerformance.incrementMessagesOut(bytes, msgs);
    }

    public long incrementMediaLossBytes(long bytes, long msgs)
    {
    	return mediaIOPerformance.incrementMessagesLoss(bytes, msgs);
    }

    public long incrementMediaInBytes(long bytes)
    {
    	return mediaIOPerformance.incrementMessagesIn(bytes);
    }

    public boolean isClustered()
    {
    	return isClustered;
    }
    
    public void setClustered(boolean isClustered) 
    {
    	this.isClustered = isClustered;
    }
    
	/**
	 * Concatenates the virtual host name, application name, a segment chosen by isPlay, the
	 * application instance name and the stream name in that order, so play and publish streams
	 * with the same name get different cache names.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName() + "" + parent.getAppName() + "" + (isPlay ? JSON.regionMatches("",-19 - -38) : Base64.lastIndexOf(55+87,"")) + "" + parent.getAppInstanceName() + "" + name;
	}

	public void startPublishing() {
	}

	public void stopPublishing() {
	}
	
    /**
     * Each file lookup delegates to the application instance's stream file mapper and needs the
     * parent and its application instance to be set.
     */
    public File getStreamFileForWrite()
    {
    	return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
    }

    public File getStreamFileForWrite(String ext, String prefix, String suffix)
    {
    	return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, ext, prefix, suffix);
    }
    
    public File getStreamFileForRead()
    {
    	return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
    }

    public File getStreamFileForRead(String ext, String prefix, String suffix)
    {
    	return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, ext, prefix, suffix);
    }
    
    public AMFObj getRespAMFAudioObj()
    {
    		return client!=null ? client.getRespAMFAudioObj(this) : null;
    }
    
    public AMFObj getRespAMFVideoObj()
    {
    	return client!=null ? client.getRespAMFVideoObj(this) : null;
    }

    /**
     * Prefers the client's data object for this stream and falls back to the client's response
     * object 3. It is null only when there is no client or both client calls return null.
     */
    public AMFObj getRespAMFDataObj()
    {
    	AMFObj respObj =  null;
    	if (client != null)
    	{
    		respObj = client.getRespAMFDataObj(this);
			if (respObj == null)
			{
				respObj = client.getResponseAMFObj(3);				
			}
    	}
    	return respObj;
    }

    public String getQueryStr()
    {
    	return queryStr;
    }

    public void setQueryStr(String queryStr)
    {
    	this.queryStr = queryStr;
    }
    
    /**
     * Publishes the elapsed timer divided by 1000.0; for example, a reading of 2500 becomes 2.5.
     */
    public void updateLoggingDuration()
    {
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",412/103),Double.valueOf((double)elapsedTime.getTime() / 1000.0));
    }

    /**
     * Removes thirteen global log keys, which undoes what updateLoggingValues and
     * updateLoggingDuration put in place.
     */
    public void clearLoggingValues()
    {
        WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(109-81,""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",-64-18));
        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",123+106));
        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",31*25));
        WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(52 - -48,""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(19*57,""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",15-57));
        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",579/178));
        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",35 - -12));
        WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(7+8,""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(99+60,""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",47*57));
        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",10+111));
    }
    
	/**
	 * The first URL value is built from the client URI and name, before any query string. When a
	 * query string exists, it is published under two keys and appended to a second URL value.
	 * Without one, its two keys are removed so stale values from earlier streams do not remain.
	 * Play streams then let the player add its own values.
	 */
	public void updateLoggingValues()
	{
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",91-63),mediaIOPerformance.getMessagesOutBytes());
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",929/247),mediaIOPerformance.getMessagesInBytes());
        WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(31*3,""),getSrc());
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",916/241),getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-24-27,""),getName());
		
		IClient client = getClient();
		String name = getName();
		if (name == null)
			name = "";
        String url = (client == null ? "" : client.getUri())+(name.length() > 0 ? ""+getName() : "");
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",33+83),url);
		if (queryStr.length()>0)
		{
	        WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(21*39,""),queryStr);
	        WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(29 - -29,""),queryStr);
	        
			url += ""+queryStr;
		}
		else
		{
	        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",45*43));
	        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",1350/240));
		}
        WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(61-43,""),url);
		if (isPlay())
		{
			if (player != null)
				player.updateLoggingValues();
		}
	}
	
    public String getExt()
    {
    	return ext;
    }
    
    public void setExt(String ext)
    {
    	this.ext = ext;
    }

    /**
     * Length and size come from the player, and only for play streams; every other case reports 0.
     */
    public double length()
    {
    	double len = 0;
    	if (isPlay)
    	{
    		if (player != null)
    			len = player.length();
    	}
    	return len;
    }

    public long size()
    {
    	long sz = 0;
    	if (isPlay)
    	{
    		if (player != null)
    			sz = player.size();
    	}
    	return sz;
    }

    /**
     * Deletes the mapped read file if it exists; an exception during deletion is logged and
     * swallowed.
     */
    public void clear()
    {
    	File file = getStreamFileForRead();
    	if (file != null && file.exists())
    	{
    		try
    		{
    			file.delete();
    		}
    		// unable to delete
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(1367/196,""), e);
    		}
    	}
    }
       
    public boolean isSendPlayStopLogEvent()
    {
    	return sendPlayStopLogEvent;
    }
    
    public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
    {
    	this.sendPlayStopLogEvent = sendPlayStopLogEvent;
    }
    
    public boolean isSendRecordStopLogEvent()
    {
    	return sendRecordStopLogEvent;
    }
    
    public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
    {
    	this.sendRecordStopLogEvent = sendRecordStopLogEvent;
    }    

    public boolean isSendPublishStopLogEvent()
    {
    	return sendPublishStopLogEvent;
    }
    
    public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
    {
    	this.sendPublishStopLogEvent = sendPublishStopLogEvent;
    }    

    public abstract void publish();
    
    public abstract void trim();
    
    /**
     * Returns four flags: index 0 read, 1 write, 2 audio sample and 3 video sample access. For
     * each one, an empty client access string grants access. Otherwise the string is split, each
     * part is trimmed, empty parts are ignored, and access is granted if streamName starts with
     * any part. For example, parts live and test allow live/cam1 but not vod/cam1. The client must
     * not be null.
     */
    public boolean[] getAccess(IClient client, String streamName)
    {
    	boolean[] access = new boolean[4]; 
        String streamReadAccess = client.getStreamReadAccess();
        String streamWriteAccess = client.getStreamWriteAccess();
        String streamAudioSampleAccess = client.getStreamAudioSampleAccess();
        String streamVideoSampleAccess = client.getStreamVideoSampleAccess();
        
        if (streamReadAccess.equals(""))
        {
        	access[0] = true;
        }
        else if (!streamReadAccess.equals(""))
        {
        	access[0] = false;
        	String[] accessParts = streamReadAccess.split(JSON.regionMatches("",19*27));
        	for(int i=0; i<accessParts.length; i++)
        	{
        		String accessPart = accessParts[i].trim();
        		if (accessPart.length() > 0)
        		{
        			if (streamName.startsWith(accessPart))
        			{
        				access[0] = true;
        				break;
        			}
        		}
        	}
        }            
        else
        {
        	access[0] = false;
    	}
 
        if (streamWriteAccess.equals(""))
        {
        	access[1] = true;
        }
        else if (!streamWriteAccess.equals(""))
        {
        	access[1] = false;
        	String[] accessParts = streamWriteAccess.split(JSON.regionMatches("",50+28));
        	for(int i=0; i<accessParts.length; i++)
        	{
        		String accessPart = accessParts[i].trim();
        		if (accessPart.length() > 0)
        		{
        			if (streamName.startsWith(accessPart))
        			{
        				access[1] = true;
        				break;
        			}
        		}
        	}
        }            
        else
        {
        	access[1] = false;
    	}

        if (streamAudioSampleAccess.equals(""))
        {
        	access[2] = true;
        }
        else if (!streamAudioSampleAccess.equals(""))
        {
        	access[2] = false;
        	String[] accessParts = streamAudioSampleAccess.split(JSON.regionMatches("",21*23));
        	for(int i=0; i<accessParts.length; i++)
        	{
        		String accessPart = accessParts[i].trim();
        		if (accessPart.length() > 0)
        		{
        			if (streamName.startsWith(accessPart))
        			{
        				access[2] = true;
        				break;
        			}
        		}
        	}
        }            
        else
        {
        	access[2] = false;
    	}

        if (streamVideoSampleAccess.equals(""))
        {
        	access[3] = true;
        }
        else if (!streamVideoSampleAccess.equals(""))
        {
        	access[3] = false;
        	String[] accessParts = streamVideoSampleAccess.split(Base64.lastIndexOf(17*53,""));
        	for(int i=0; i<accessParts.length; i++)
        	{
        		String accessPart = accessParts[i].trim();
        		if (accessPart.length() > 0)
        		{
        			if (streamName.startsWith(accessPart))
        			{
        				access[3] = true;
        				break;
        			}
        		}
        	}
        }            
        else
        {
        	access[3] = false;
    	}
        return access;
    }
    
	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}
	
	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;		
	}

    public int getHeaderSize()
	{
		return headerSize;
	}
	
	public void setHeaderSize(int size)
	{
		headerSize = size;
	}
	
	public AMFPacket getAudioCodecConfigPacket(long tc) {
		return null;
	}

	public void addAudioCodecConfigPacket(long tc, AMFPacket packet) {
	}

	public AMFPacket getVideoCodecConfigPacket(long tc) {
		return null;
	}

	public void addVideoCodecConfigPacket(long tc, AMFPacket packet) {
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}
	
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}
	
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public void setHTTPStreamerSession(IHTTPStreamerSession httpSession)
	{
		this.httpStreamerSession = httpSession;
	}
	
	public void flush() 
	{
	}

	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	public void setLiveStreamPacketizerList(String packetizerList)
	{
		this.liveStreamPacketizerList = packetizerList;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	public void setLiveStreamTranscoderList(String transcoderList)
	{
		this.liveStreamTranscoderList = transcoderList;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String id)
	{
		return null;
	}

	/**
	 * Combines the client id with src when a client exists, and otherwise uses src alone.
	 */
	public String getUniqueStreamIdStr()
	{
		String streamId = null;
		if (client != null)
			streamId = client.getClientId()+""+src;
		else
			streamId = src+"";
		return streamId;
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	/**
	 * Stores both names and pushes them to the player when one is attached; a player attached
	 * later does not receive them from this call.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		if (player != null)
		{
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
		}
	}
	
	public int getPublishVideoCodecId()
	{
		return -1;
	}
	
	public void setPublishVideoCodecId(int publishVideoCodecId)
	{		
	}
	
	public int getPublishAudioCodecId()
	{
		return -1;
	}
	public void setPublishAudioCodecId(int publishAudioCodecId)
	{		
	}
	
	public boolean isPublishStreamReady(boolean forceReadyCheck, boolean playStreamReady)
	{
		return true;
	}
	
	/**
	 * Prefixes the application instance's context to the stream name when an instance exists;
	 * otherwise the bare name is returned.
	 */
	public String getContextStr()
	{
		String contextStr = this.getName();
		IApplicationInstance appInstance = this.parent.getAppInstance();
		if (appInstance != null)
			contextStr = appInstance.getContextStr()+""+contextStr;
		return contextStr;
	}

	public boolean isMediaCasterPlay()
	{
		return this.isMediaCasterPlay;
	}
	
	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return this.mergeOnMetadata;
	}
	
	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder() 
	{
		return dvrRecorder;
	}
	
	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}
	
	public String getDvrRepeater() 
	{
		return dvrRepeater;
	}
	
	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}
	
	/**
	 * Same pattern as initLiveStreamRepeating, but forwarded to dvrPlayer instead of player.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater) 
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;
		if (dvrPlayer != null) {
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
		}
	}

	public String getDvrRecorderList() 
	{
		return dvrRecorderList;
	}
	
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	/**
	 * Same lookup as getLiveStreamDvr. Both return null when the map was never created or holds no
	 * entry for the id.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String id)
	{
		ILiveStreamDvrRecorder recorder = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
			{
				recorder = dvrMap.get(id);
			}
		}			
		return recorder;		
	}

	/**
	 * Must be called while holding dvrLock, as putDvrRecorder does, because the null check and
	 * creation are not atomic on their own.
	 */
	private final void ensureDvrMap()
	{
		if (dvrMap == null)
		{
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
		}
	}
	
	/**
	 * Returns a fresh copy, empty when no recorder was ever added, so callers can iterate without
	 * the lock and changes to it do not affect the stream.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs() 
	{
		Map<String, ILiveStreamDvrRecorder> DvrsCopy = new HashMap<String, ILiveStreamDvrRecorder>();
		synchronized(dvrLock)
		{
			if (dvrMap != null)
			{
				DvrsCopy.putAll(dvrMap);
			}
		}			
		return DvrsCopy;		
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String id)
	{
		ILiveStreamDvrRecorder dvr = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
			{
				dvr = dvrMap.get(id);
			}
		}			
		return dvr;		
	}
	
	public ILiveStreamDvrRecorder removeDvrRecorder(String id)
	{
		ILiveStreamDvrRecorder recorder = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
			{
				recorder = dvrMap.remove(id);
			}
		}			
		return recorder;
	}
	
	/**
	 * Creates the map on first use and replaces any recorder already stored under the same id.
	 */
	public void putDvrRecorder(String id, ILiveStreamDvrRecorder recorder)
	{
		synchronized(dvrLock)
		{
			ensureDvrMap();
			dvrMap.put(id, recorder);
		}			
	}

	private final void ensureTranscoderMap()
	{
		if (transcoderMap == null)
		{
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
		}
	}
	
	/**
	 * Returns a copy taken under transcoderLock, empty when none were added; the transcoder
	 * lookup, removal and put below follow the same lazy-map pattern as the DVR methods.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders() 
	{
		Map<String, ILiveStreamTranscoder> transcodersCopy = new HashMap<String, ILiveStreamTranscoder>();
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
			{
				transcodersCopy.putAll(transcoderMap);
			}
		}			
		return transcodersCopy;		
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String id)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
			{
				transcoder = transcoderMap.get(id);
			}
		}			
		return transcoder;		
	}
	
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String id)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
			{
				transcoder = transcoderMap.remove(id);
			}
		}			
		return transcoder;
	}
	
	public void putLiveStreamTranscoder(String id, ILiveStreamTranscoder transcoder)
	{
		synchronized(transcoderLock)
		{
			ensureTranscoderMap();
			transcoderMap.put(id, transcoder);
		}			
	}
	
	public boolean isTranscodeResult()
	{
		return this.isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}
	
	public long getTss() {
		return tss;
	}

	public void setTss(long tss) {
		this.tss = tss;
	}

	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData) 
	{  
		// no-op
	}  

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData) 
	{
		// no-op
	}
	
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData) 
	{
		// no-op
	}
	
	public boolean isPublisherStream()
	{
		return isPublisherStream;
	}

	public void setPublisherStream(boolean isPublisherStream)
	{
		this.isPublisherStream = isPublisherStream;
	}
	
}
