/*
 * Declares the contract of a virtual host: lifecycle (init, shutdown, shutting-down and suspend
 * state), client and application registries, thread pools and I/O scheduling, timeout and
 * idle-worker tuning, and accessors for the streaming, RTP, HTTP, DVR and transcoding subsystems.
 * It also holds shared numeric constants for license counters, protocol counters, codec ids, file
 * formats and content-type bytes. Each constant family has its own numbering, so a value means
 * something only within its own family. Many settings come as plain get/set pairs of ints.
 * Listeners, startup streams and HTTP streamer adapters are registered through add/remove or
 * put/get pairs.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost
{
	/**
	 * Interface fields are implicitly public, static and final, so this constant is public even
	 * though the modifier is left out.
	 */
	static final String VHOST_DEFAULT = "_defaultVHost_";

   	/**
   	 * License counter indices run consecutively from 0 to 19. LICENSECOUNTER_TOTAL is 20, their
   	 * count, so it can size an array indexed by any of them.
   	 */
   	public static final int LICENSECOUNTER_PUBLISHER = 0;
   	public static final int LICENSECOUNTER_TRANSCODE_DECODE = 1;
   	public static final int LICENSECOUNTER_TRANSCODE_ENCODE = 2;
   	public static final int LICENSECOUNTER_NDVR = 3;
   	public static final int LICENSECOUNTER_DRM_EZDRM_LIVE = 4;
   	public static final int LICENSECOUNTER_DRM_EZDRM_VOD = 5;
   	public static final int LICENSECOUNTER_DRM_VERIMATRIX_LIVE = 6;
   	public static final int LICENSECOUNTER_DRM_VERIMATRIX_VOD = 7;
   	public static final int LICENSECOUNTER_PUBLISHERTRANSCODER = 8;
   	public static final int LICENSECOUNTER_DRM_BUYDRM_LIVE = 9;
   	public static final int LICENSECOUNTER_DRM_BUYDRM_VOD = 10;
   	public static final int LICENSECOUNTER_TRANSCODE_DECODEPOLLING = 11;
   	public static final int LICENSECOUNTER_TRANSCODE_ENCODEPOLLING = 12;
   	public static final int LICENSECOUNTER_TRANSCODE_STREAMNAMES = 13;
   	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIO = 14;
   	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTVIDEO = 15;
   	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIOVIDEO = 16;
   	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIO = 17;
   	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTVIDEO = 18;
   	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIOVIDEO = 19;
   	public static final int LICENSECOUNTER_TOTAL = 20;
    
   	/**
   	 * Groups the six DRM indices 4, 5, 6, 7, 9 and 10. Index 8,
   	 * LICENSECOUNTER_PUBLISHERTRANSCODER, lies between them but is not part of the group.
   	 */
   	public static final int[] LICENSECOUNTERS_DRM = new int[] {
   		LICENSECOUNTER_DRM_EZDRM_LIVE,
   		LICENSECOUNTER_DRM_EZDRM_VOD,
   		LICENSECOUNTER_DRM_VERIMATRIX_LIVE,
   		LICENSECOUNTER_DRM_VERIMATRIX_VOD,
   		LICENSECOUNTER_DRM_BUYDRM_LIVE,
   		LICENSECOUNTER_DRM_BUYDRM_VOD
   	};
   	
    /**
     * Protocol counter indices run from 0 to 7, separate from the license numbering. COUNTER_TOTAL
     * is 8, their count.
     */
    public static final int COUNTER_RTMP = 0;
    public static final int COUNTER_RTP = 1;
    public static final int COUNTER_HTTPCUPERTINO = 2;
    public static final int COUNTER_HTTPSMOOTH = 3;
    public static final int COUNTER_HTTPSANJOSE = 4;
    public static final int COUNTER_HTTPWEBM = 5;
    public static final int COUNTER_HTTPMPEGDASH = 6;
    public static final int COUNTER_HTTPDVRCHUNKS = 7;
    public static final int COUNTER_TOTAL = 8;

    /**
     * Video codec ids start at 2, with no 0 or 1 defined. UNKNOWN is -1, outside the range of real
     * ids.
     */
    public static final int CODEC_VIDEO_UNKNOWN = -1;
    public static final int CODEC_VIDEO_SPARK = 2;
    public static final int CODEC_VIDEO_SCREEN = 3;
    public static final int CODEC_VIDEO_VP6 = 4;
    public static final int CODEC_VIDEO_VP6A = 5;
    public static final int CODEC_VIDEO_SCREEN2 = 6;
    public static final int CODEC_VIDEO_H264 = 7;
    public static final int CODEC_VIDEO_VP8 = 8;
    public static final int CODEC_VIDEO_H263 = 9;
    public static final int CODEC_VIDEO_MPEG4 = 10;
    public static final int CODEC_VIDEO_MPEG2 = 11;
    public static final int CODEC_VIDEO_H265 = 12;

	/**
	 * Audio codec ids start at 0, and two pairs share a value: PCM_SWF and AC3 are both 1, and
	 * RESERVED and VORBIS are both 9. A stored 1 or 9 therefore cannot tell which name was meant.
	 * Values 12 to 14 are not defined, and MP3_8 is 15.
	 */
	public static final int CODEC_AUDIO_UNKNOWN = -1;
    public static final int CODEC_AUDIO_PCM_BE = 0;
    public static final int CODEC_AUDIO_PCM_SWF = 1;
    public static final int CODEC_AUDIO_AC3 = 1;
    public static final int CODEC_AUDIO_MP3 = 2;
    public static final int CODEC_AUDIO_PCM_LE = 3;
    public static final int CODEC_AUDIO_NELLYMOSER_16MONO = 4;
    public static final int CODEC_AUDIO_NELLYMOSER_8MONO = 5;
    public static final int CODEC_AUDIO_NELLYMOSER = 6;
    public static final int CODEC_AUDIO_G711_ALAW = 7;
    public static final int CODEC_AUDIO_G711_MULAW = 8;
    public static final int CODEC_AUDIO_RESERVED = 9;
    public static final int CODEC_AUDIO_VORBIS = 9;
    public static final int CODEC_AUDIO_AAC = 10;
    public static final int CODEC_AUDIO_SPEEX = 11;
    public static final int CODEC_AUDIO_MP3_8 = 15;

	/**
	 * The stream and file format families each use -1 for unknown; FILEFORMAT has no value 0.
	 */
	public static final int CODEC_STREAM_UNKNOWN = -1;
	public static final int CODEC_STREAM_MP2T = 0;
	
	public static final int FILEFORMAT_UNKNOWN = -1;
	public static final int FILEFORMAT_FLV = 1;
	public static final int FILEFORMAT_MP4 = 2;
	
    /**
     * Content-type bytes; the unsuffixed DATA, SHAREDOBJECTS and FUNCTION equal their 0-suffixed
     * forms (18, 19, 20). The 3-suffixed forms are 15, 16 and 17. Declaration order is not value
     * order: FUNCTION3 (17) follows MEDIACHUNK (22).
     */
    public static final byte CONTENTTYPE_UKNOWN = 0;
    public static final byte CONTENTTYPE_SETCHUNKSIZE = 1;
    public static final byte CONTENTTYPE_WATCHDOG = 3;
    public static final byte CONTENTTYPE_BUFFERSIZE = 4;
    public static final byte CONTENTTYPE_ACKBANDWIDTH = 5;
    public static final byte CONTENTTYPE_SETBANDWIDTH = 6;
    public static final byte CONTENTTYPE_AUDIO = 8;
    public static final byte CONTENTTYPE_VIDEO = 9;
    public static final byte CONTENTTYPE_DATA = 18;
    public static final byte CONTENTTYPE_DATA0 = 18;
    public static final byte CONTENTTYPE_DATA3 = 15;
    public static final byte CONTENTTYPE_SHAREDOBJECTS = 19;
    public static final byte CONTENTTYPE_SHAREDOBJECTS0 = 19;
    public static final byte CONTENTTYPE_SHAREDOBJECTS3 = 16;
    public static final byte CONTENTTYPE_FUNCTION = 20;
    public static final byte CONTENTTYPE_FUNCTION0 = 20;
    public static final byte CONTENTTYPE_MEDIACHUNK = 22;
    public static final byte CONTENTTYPE_FUNCTION3 = 17;
    /**
     * 127 is Byte.MAX_VALUE, the largest value a byte constant can hold.
     */
    public static final byte CONTENTTYPE_PLAYCALLBACK = 127;

    public static final String ACCEPTORS_ACCEPTOR = "acceptor";
    public static final String ACCEPTORS_HANDLERADAPTER = "handlerAdapter";
    
	/**
	 * Lifecycle entry points; init receives the configuration home as a path string.
	 */
	public abstract void init(String vhostConfigHome);
	public abstract void shutdown();
	public abstract StreamList getStreamTypes();
    public abstract String getProperty(String name);
    public abstract int getClientTimeout();
    /**
     * Clients are addressed by int id in getClient, removeClient and killClient. The second
     * getClient overload adds a boolean flag to the lookup.
     */
    public abstract int getNextNetConnectionId();
    public abstract IClient getClient(int id);
    public abstract IClient getClient(int id,boolean shutdown);
    public abstract void removeClient(int id);
    public abstract void killClient(int clientId);
    public abstract void killRTSPSession(String sessionId);
    /**
     * Applications are addressed by name. isApplicationLoaded and applicationExists both answer
     * with a boolean for a name.
     */
    public abstract IApplication getApplication(String name);
    public abstract boolean isApplicationLoaded(String appName);
    public abstract String getHomePath();
	public abstract WMSProperties getProperties();
	public abstract WMSProperties getManagerProperties();
	
	/**
	 * Each pool size is exposed as an int getter and setter pair.
	 */
	public abstract int getCoreTransportPoolSize();
	public abstract void setCoreTransportPoolSize(int size);
	public abstract int getCoreHandlerPoolSize();
	public abstract void setCoreHandlerPoolSize(int size);
	public abstract int getFileIOPoolSize();
	public abstract void setFileIOPoolSize(int size);
	public abstract void setClientTimeout(int timeout);
	public abstract HostPortList getHostPortsList();
	
	@NoMBean
	public abstract ThreadPool getThreadPool();
	@NoMBean
	public abstract ThreadPool getTransportThreadPool();
	@NoMBean
	public abstract ThreadPool getHandlerThreadPool();
	public abstract String getName();
	public abstract void setAdminInterfaceHostPort(HostPort hostPort);
	public abstract int getClientCount();
	
	public abstract int getNetConnectionProcessorCount();
	public abstract void setNetConnectionProcessorCount(int count);

	/**
	 * Listener registration comes in add/remove pairs taking the same interface type. Removal is
	 * by the reference that was added.
	 */
	public abstract void addApplicationListener(IApplicationNotify applicationAdapter);
	public abstract void removeApplicationListener(IApplicationNotify applicationAdapter);
	
	public abstract void addAcceptorListener(IAcceptorNotify accptorListener);
	public abstract void removeAcceptorListener(IAcceptorNotify accptorListener);
	
	public abstract IOScheduler getIOScheduler();
	
	/**
	 * The no-argument forms return the host-wide counter, while the int overloads take a
	 * counterType. getConnectionCounter returns ConnectionCounter in one form and
	 * ConnectionCounterSimple in the other.
	 */
	public abstract IOPerformanceCounter getIoPerformanceCounter();
	public abstract IOPerformanceCounter getIoPerformanceCounter(int counterType);
	public abstract ConnectionCounter getConnectionCounter();
	public abstract ConnectionCounterSimple getConnectionCounter(int counterType);
	
	/**
	 * The start date and running time are reported as Strings, with the running time also as
	 * seconds in a double.
	 */
	public abstract String getDateStarted();
	public abstract String getTimeRunning();
	public abstract double getTimeRunningSeconds();

	public abstract int getConnectionLimit();

	public abstract MediaReaderList getMediaReaders();
	public abstract MediaWriterList getMediaWriters();
    /**
     * A raw Map, so keys and values are untyped and callers must cast.
     */
    public abstract Map getMp3TagMap();
	public abstract CEACaptionConversionContext getCEACaptionConversionContext();
	
	public abstract void updateLoggingDuration();

	/**
	 * Timeouts, validation frequency and pending read/write byte limits, each as an int get/set
	 * pair.
	 */
	public abstract int getApplicationTimeout();
	public abstract void setApplicationTimeout(int timeout);
	public abstract int getPingTimeout();
	public abstract void setPingTimeout(int pingTimeout);
	public abstract int getValidationFrequency();
	public abstract void setValidationFrequency(int validationFrequency);
	public abstract int getMaximumPendingWriteBytes();
	public abstract void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);
	public abstract int getMaximumPendingReadBytes();
	public abstract void setMaximumPendingReadBytes(int maximumPendingReadBytes);

	public abstract int getMaximumSetBufferTime();
	public abstract void setMaximumSetBufferTime(int maximumSetBufferTime);
	
	/**
	 * The lock object itself is returned rather than a callback. Callers acquire and release it
	 * themselves and must pair every lock with an unlock on the same side, read or write.
	 */
	public abstract WMSReadWriteLock getApplicationLock();
	
	/**
	 * Idle-check tuning: frequencies for clients, RTP and NetConnections, plus the idle worker
	 * count and keep-alive timeout, all as int pairs.
	 */
	public abstract int getClientIdleFrequency();
	public abstract void setClientIdleFrequency(int clientIdleFrequency);
	public abstract int getRTPIdleFrequency();
	public abstract void setRTPIdleFrequency(int rtpIdleFrequency);
	public abstract int getNetConnectionIdleFrequency();
	public abstract void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);
	public abstract int getIdleCheckFrequency();
	public abstract void setIdleCheckFrequency(int idleCheckFrequency);
	public abstract int getIdleWorkerCount();
	public abstract void setIdleWorkerCount(int idleWorkerCount);
	public abstract int getKeepAliveTimeout();
	public abstract void setKeepAliveTimeout(int keepAliveTimeout);

	public abstract void addIdleWorkerListener(IIdleWorkerNotify idleTimeoutWorkerListener);
	public abstract void removeIdleWorkerListener(IIdleWorkerNotify idleTimeoutWorkerListener);
	
	public abstract HostPortConfig getNetConnectionHostPortConfig();

	public abstract MediaCasterSettings getMediaCasterSettings();
	public abstract MediaCasterList getMediaCasterList();
	
	/**
	 * Raw Lists, so elements come back as Object and need a cast.
	 */
	public abstract List getApplicationNames();
	public abstract List getApplicationFolderNames();
	
	public abstract boolean applicationExists(String name);
	
	public abstract RTPContext getRTPContext();
	public abstract HTTPStreamerContext getHTTPStreamerContext();
	public abstract RTPUDPDatagramConfig getRTPDatagramConfigIncoming();
	public abstract RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();
	public abstract AuthenticationList getAuthenticationList();
	
	public abstract int getIdleMinimumWaitTime();
	public abstract void setIdleMinimumWaitTime(int idleMinimumWaitTime);
	
	public abstract IdleWorkersUtil getIdleWorkers();
	
	public abstract boolean isShuttingDown();
	public abstract void setShuttingDown(boolean shuttingDown);
	
	/**
	 * Takes an IClient, although the parameter is named stream.
	 */
	public abstract void reparentClient(IClient stream);
	
	public abstract Properties getDynamicLogProperties();
	public abstract void setDynamicLogProperties(Properties props);
	
	/**
	 * The two-argument form adds a reparse flag; the one-argument form leaves it out.
	 */
	public abstract void shutdownApplication(String appName);
	public abstract void shutdownApplication(String appName, boolean reparse);

	/**
	 * Host-port control: unbind or suspend every port, or close a single HostPort, with a force
	 * flag. isSuspended reports the suspended state.
	 */
	public abstract void unbindAllHostPorts();
	public abstract void suspendAllHostPorts();
	public abstract void closeHostPort(HostPort hostPort, boolean force);
	public abstract boolean isSuspended();
	
	/**
	 * touch and start each have a form with and without an instance name, and each returns a
	 * boolean.
	 */
	public abstract boolean touchApplicationInstance(String appName);
	public abstract boolean touchApplicationInstance(String appName, String instanceName);
	public abstract boolean startApplicationInstance(String appName);
	public abstract boolean startApplicationInstance(String appName, String instanceName);
	
	public abstract UDPTransportManager getUDPTransportManager();
	public abstract HTTPStreamerList getHTTPStreamerList();
	
	/**
	 * HTTP streamer adapters are stored and fetched by a String name. getHTTPStreamerAdapterIDs
	 * lists the names as Strings.
	 */
	public abstract IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterName);
	public abstract void putHTTPStreamerAdapter(String adapterName, IHTTPStreamerAdapter httpStreamerAdapter);
	public abstract List<String> getHTTPStreamerAdapterIDs();
	
	public abstract LiveStreamPacketizerList getLiveStreamPacketizerList();
	public abstract LiveStreamTranscoderList getLiveStreamTranscoderList();
	public abstract TimedTextProviderConfiguration getTimedTextProviderConfig();
	/**
	 * Startup streams are kept as a List of StartupStream, filled through addStartupStream. A
	 * boolean flag and an explicit start/stop pair go with them, and the delay time appears
	 * further down.
	 */
	public abstract List<StartupStream> getStartupStreams();
	public abstract void addStartupStream(StartupStream startupStream);
	public abstract boolean isStartStarupStreams();
	public abstract void setStartStarupStreams(boolean startStarupStreams);
	
	public abstract void startStartupStreams();
	public abstract void stopStartupStreams();

	public abstract DvrRecorderList getDvrRecorderList();
	public abstract DvrStoreList getDvrStoreList();
    public abstract ILiveStreamRecordManager getLiveStreamRecordManager();
    
    
    public abstract int getMediaReaderContentType(String streamName);
    /**
     * Fills a boolean array the caller allocates instead of returning one. The signature does not
     * fix the array length.
     */
    public abstract void getProtocolUsage(boolean[] uses);
    
    public abstract TranscoderVODContext getTranscoderVODContext();
    
    /**
     * Request validators and maximum path lengths for HTTP streaming and RTSP are set
     * independently through parallel get/set pairs.
     */
    public abstract IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator();
    public abstract void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator);
    public abstract int getHTTPStreamerMaxPathLen();
    public abstract void setHTTPStreamerMaxPathLen(int httpStreamerMaxPathLen);

    public abstract IVHostRTSPRequestValidator getRTSPRequestValidator();
    public abstract void setRTSPRequestValidator(IVHostRTSPRequestValidator rtspRequestValidator);
    public abstract int getRTSPMaxPathLen();
    public abstract void setRTSPMaxPathLen(int rtspMaxPathLen);

    /**
     * Returns a long, unlike the int-typed counts elsewhere in this interface.
     */
    public abstract long getLiveStreamTranscoderSessionCount();

    public abstract PushPublishContext getPushPublishContext();
    
    public abstract int getUnidentifiedSessionTimeout();
    public abstract void setUnidentifiedSessionTimeout(int unidentifiedSessionTimeout);
    public abstract int getStartupStreamsDelayTime();
    public abstract void setStartupStreamsDelayTime(int startupStreamsDelayTime);
    
}
