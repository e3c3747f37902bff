/*
 * Holds the runtime state of one application instance. That state covers its configuration
 * property sets, the connected clients, the RTP, HTTP streamer, publisher and push-publish
 * sessions it tracks, its shared objects, its I/O and connection counters, and the listener sets
 * it notifies of lifecycle events. The constructor builds the stream and media caster maps and the
 * counters, copies vhost defaults and then loads the config; init loads the persistent shared
 * objects; initClient and shutdownClient bracket each client. clientsLock guards the client and
 * session collections, while each listener set is locked on itself and copied before its callbacks
 * run outside that lock. shutdown stops media casters, DVR recorders and modules, in that order.
 */
package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.IPushPublishSessionNotify;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMPNetConnectionSession;
import com.lanteza.wms.rtp.model.IRTPSessionNotify;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify2;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.support.BaseIoSession;

/**
 * Besides the instance interface, the class acts as its own default alias provider and as its own
 * packetizer, transcoder and DVR recorder control. The matching fields start as this, so
 * isLiveStreamPacketize, isLiveStreamTranscode, shouldDvrRecord and the resolve methods here make
 * those decisions until a setter installs another object.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * The constructor sets this through fixName, so it is never empty there. setName stores its
	 * argument as given, without that substitution. The name is also used as the per-instance
	 * folder in the storage path getters and in getContextStr.
	 */
	private String name = "";
	private MediaStreamMap streams = null;
	private IApplication application = null;
	/**
	 * Default stream type. initClient copies it to each new client, and the constructor looks up
	 * its definition on the vhost to check the packetizer setup.
	 */
	private String streamType = Base64.lastIndexOf(13 * 59, "");

	/**
	 * General instance properties. The constructor reads two boolean flags from this set only
	 * after loadConfig has run, so any values placed here while loading the config take effect.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Stream-level properties; the constructor reads the name-group remove delay from here,
	 * keeping the stream map's current delay as the default.
	 */
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	protected WMSProperties managerProperties = new WMSProperties();
	protected WMSProperties dvrProperties = new WMSProperties();
	protected WMSProperties timedTextProperties = new WMSProperties();

	private boolean acceptConnection = true;
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";

	/**
	 * Clients currently added by initClient. clientsLock protects this list and also
	 * clientCountTotal, the RTP session list and index, every HTTP streamer collection, the
	 * publishers and lastTouchTime. Readers take the read lock and return copies.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Running total that only rises. initClient, incClientCountTotal, addRTPSession and
	 * addHTTPStreamerSession each add one on every call, while registerPlayRTPSession adds one
	 * only for a session not yet listed. Nothing in this class decrements it.
	 */
	private int clientCountTotal = 0;
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();

	/**
	 * In-memory shared objects. The persistent set on the next line gets its storage directory and
	 * is loaded in init. shutdownClient removes the departing client from both sets.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);

	/**
	 * Listener sets, each guarded by synchronizing on the set itself. The notify methods copy a
	 * set under its lock and call the listeners after releasing it, so a callback may add or
	 * remove listeners. Being HashSets, they hold each listener once and call listeners in no
	 * fixed order.
	 */
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IRTPSessionNotify> rtpListeners = new HashSet<IRTPSessionNotify>();
	private Set<IHTTPSessionNotify> httpListeners = new HashSet<IHTTPSessionNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
	private Set<IPushPublishSessionNotify> pushPublishListeners = new HashSet<IPushPublishSessionNotify>();

	/**
	 * Aggregate counter. Clients and sessions fold their I/O into it when they are removed and on
	 * each updateIOPerformance() pass.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Eight per-category counters. In this class, slot 0 takes clients and slot 1 takes RTP
	 * sessions. Slots 2, 3, 4 and 6 take HTTP sessions by protocol, following the mappings in
	 * updateIOPerformance(int) and removeHTTPStreamerSession.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Snapshots kept by the addIOPerformance methods, so the counter they are given receives only
	 * the change since the previous call. Each snapshot is null until its first call.
	 */
	private IOPerformanceCounter previousIOPerformanceCounter = null;
	private IOPerformanceCounter previousIOPerformanceCounters[] = new IOPerformanceCounter[8];

	/**
	 * Master connection counter. The constructor registers a ConnectionNotifier on it and, after
	 * loadConfig, sets connectionValidator as its validator.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One LicenseCounter per license type 0 to 19. The constructor builds each with its own index
	 * and wires it to licenseValidator.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per-connection-type counters. ConnectionNotifier indexes them by
	 * ConnectionHolder.getConnectionType(), so connection types must fall in the range 0 to 7.
	 */
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Wall-clock milliseconds of the latest client, RTP or HTTP session removal. shutdownClient,
	 * removeRTPSession and removeHTTPStreamerSession set it, and setClientRemoveTime lets callers
	 * override it.
	 */
	private long clientRemoveTime = 0;

	/**
	 * Two maps kept in step under the monitor of playStreamsByName. The first maps a play name to
	 * the streams playing it; the second maps each stream back to its single name. A stream is
	 * listed under at most one name at a time.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();
	private MediaCasterStreamMap mediaCasterStreams = null;
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();

	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> packetizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> transcoderListeners = new HashSet<ILiveStreamTranscoderNotify>();

	private ModuleFunctions modFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();

	/**
	 * Timeout and limit defaults. When a vhost exists, the constructor replaces these values with
	 * the vhost's own before the config loads.
	 */
	private int applicationTimeout = 6000;	
	private int pingTimeout = 12000;		
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 512 * 1024 = 524288 bytes by default. The constructor does not take this value from the
	 * vhost.
	 */
	private int maximumPendingReadBytes = 512 * 1024;
	private int maximumSetBufferTime = 0;

	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;

	private String[] allowDomains = null;

	/**
	 * Negative means unset. initClient pushes this value to a client only when it is above zero;
	 * otherwise clients keep their own idle frequency.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;

	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";

	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	/**
	 * Fallback returned by the RTP publish and play authentication getters while their own fields
	 * are null.
	 */
	private String defaultAuthenticationMethod = Base64.lastIndexOf(35 * 5, "");
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;

	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * All RTP sessions. rtpSessionsByName indexes only the sessions registered for play that have
	 * a stream name. Both collections are guarded by clientsLock.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();

	/**
	 * HTTP streamer sessions are held three ways: a flat list, a list per session protocol 0 to 6,
	 * and a per-protocol map from stream name to sessions. A session whose protocol is outside 0
	 * to 6 is kept only in the flat list.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[7];
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByNameAndProtocol = new HashMap[7];

	/**
	 * Push-publish sessions, kept both by stream and as a flat list. Both collections are read and
	 * changed only while holding pushPublishLock, not clientsLock.
	 */
	private Map<IMediaStream, List<IPushPublishSession>> pushPublishSessionsByStream = new HashMap<IMediaStream, List<IPushPublishSession>>(); 
	private List<IPushPublishSession> pushPublishSessions = new ArrayList<IPushPublishSession>(); 
	
	private Object pushPublishLock = new Object();

	/**
	 * Publishers, guarded by clientsLock like the session collections.
	 */
	private List<Publisher> publishers = new ArrayList<Publisher>();

	/**
	 * Cap on how many missing directory levels createStorageDirectories walks up through. A value
	 * of zero or less turns directory creation off entirely.
	 */
	private int maxStorageDirDepth = 25; 

	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	/**
	 * Each component list is kept twice: as the raw configured string, and as the trimmed,
	 * non-empty names that its setter parses from that string.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> liveStreamPacketizerNames = new ArrayList<String>();
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();
	
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();

	/**
	 * Defaults to this instance, whose resolve methods delegate to the alias file handling in
	 * MediaCasterUtils.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	/**
	 * Lazily filled cache of HTTP streamer application contexts keyed by streamer name;
	 * getHTTPStreamerApplicationContext reads and fills it under the map's own lock.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	/**
	 * Stays null until a port range is added. While it is null, isRTPIncomingDatagramPortValid
	 * rejects every port.
	 */
	private List<DatagramPortRange> rtpDatagramPortRanges = null;

	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;

	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
 
	/**
	 * -1 until touch() runs. It is read and written under clientsLock.
	 */
	private long lastTouchTime = -1;
	private int applicationInstanceTouchTimeout = 5 * 1000;

	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = JSON.regionMatches("", 315 / 52);
	private String rtspConnectionAddressType = Base64.lastIndexOf(31 - -8, "");
	private String rtspOriginIpAddress = Base64.lastIndexOf(9 * 45, "");
	private String rtspOriginAddressType = JSON.regionMatches("", 61 * 51);

	private boolean validateFMLEConnections = true;

	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();

	private IMediaListProvider mediaListProvider = null;
	private int mediacasterRTPRTSPTransportMode = 2;
	
	private boolean debugAppTimeout = false;

	private String vodTimedTextProviderList;
	private ArrayList<String> vodTimedTextProviderNames = new ArrayList<String>();

	/**
	 * A media cache source URI is allowed when any filter matches it. With no filters in the list,
	 * no URI is allowed.
	 */
	private List<MediaCacheSourceFilter> mediaCacheFilters = new ArrayList<MediaCacheSourceFilter>();

	/**
	 * Package-private, so instances come from code in this package. The order of steps matters.
	 * Maps that take this are built first, then the vhost defaults are copied. loadConfig runs
	 * after those defaults, so whatever the config loader sets on this instance replaces the vhost
	 * values. The connection validator and the property-driven flags are applied last.
	 */
	ApplicationInstance(String name, IApplication app)
	{
		this.name = fixName(name);
		application = app;
		streams = new MediaStreamMap(this);
		mediaCasterStreams = new MediaCasterStreamMap(this);
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);

		// Routes accept, reject and disconnect events from the master counter into the per-type
		// connectionCounters.
		ConnectionNotifier connNotify = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(connNotify);

		// All seven per-protocol HTTP maps and lists must exist before any session arrives. The
		// add, remove and lookup methods index them without null checks.
		for(int i=0;i<httpStreamerSessionsByNameAndProtocol.length;i++)
			httpStreamerSessionsByNameAndProtocol[i] = new HashMap<String, List<IHTTPStreamerSession>>();

		for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();

		// ioPerformanceCounters and connectionCounters both have eight slots, so one loop fills
		// both arrays.
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
			
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Without a vhost, the field defaults declared above stay in place.
		IVHost vhost = app.getVHost();
		if (vhost != null)
		{
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}

		// Loads from the application's local config file if it exists, or else from the bootstrap
		// config URL; see loadConfig for the fallback order.
		loadConfig();

		connectionCounter.setConnectionValidator(connectionValidator);

		debugAppTimeout = properties.getPropertyBoolean(JSON.regionMatches("", -17 - -15), debugAppTimeout);
		validateFMLEConnections = properties.getPropertyBoolean(Base64.lastIndexOf(449 / 107, ""), validateFMLEConnections);
		// The stream map's current delay is passed as the default, so the delay changes only if
		// the stream properties define that key.
		streams.setNameGroupRemoveDelayTime(streamProperties.getPropertyInt(JSON.regionMatches("", 41 * 9), streams.getNameGroupRemoveDelayTime()));

		// When packetizers are configured, this looks up the definition of the instance's stream
		// type and warns if a boolean property on it is false or missing. It only logs; no setting
		// changes. An unknown stream type, which yields a null definition, is skipped without a
		// message.
		if (liveStreamPacketizerNames.size() > 0)
		{
			// Shadows the field of the same name but reads the same value through the getter.
			String streamType = getStreamType();
			StreamItem def = getVHost().getStreamTypes().getStreamDef(streamType);
			if (def != null)
			{
				boolean live = def.getProperties().getPropertyBoolean(JSON.regionMatches("", 54 - 44), false);
				if (!live)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(55 - 6, "") + getContextStr() + Base64.lastIndexOf(831 / 200, "") + streamType + JSON.regionMatches("", 62 + 37) + liveStreamPacketizerList + JSON.regionMatches("", 1061 / 187));

				}
			}
		}


	}

	/**
	 * Should run after construction and before clients use persistent shared objects.
	 * getRsoStoragePath may create the instance's folder when the application is running, and load
	 * then reads from that path.
	 */
	public void init()
	{
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}

	/**
	 * Copies the instance-level access lists, packetizer and transcoder lists, stream type and
	 * validation flag onto the client before it is listed. Listeners notified afterwards therefore
	 * see a client that is already configured.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);

		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);

		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);

		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);

		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);

		client.setValidateFMLEConnections(validateFMLEConnections);

		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());

		// The add and the total increment happen together under the write lock. Listeners are
		// notified only after the lock is released, so a callback may call getClients or
		// getClientCount without waiting on this lock.
		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			clientCountTotal++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(37 * 45, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		notifyClientConnect(client);
	}



	/**
	 * Tears a client down in a fixed order: module onDisconnect, client listeners, shared objects,
	 * the client list, I/O totals, and finally the connection counter and key check. Each step
	 * sits in its own try, so a failure is logged and the later steps still run. The removal time
	 * is stamped at the end in every case.
	 */
	public void shutdownClient(IClient client)
	{
		ModuleFunctions disconnectMod = null;

		try
		{
			disconnectMod = getModFunctions();
			if (disconnectMod != null)
				disconnectMod.onDisconnect(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 125 - 21), e);
		}

		try
		{
			notifyClientDisconnect(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(203 / 39, ""), e);
		}

		try
		{
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(294 / 71, ""), e);
		}

		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 1507 / 246), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Folds the client's I/O into the aggregate counter and into slot 0 before the client is
		// gone. The casts need a Client; any other IClient implementation raises a
		// ClassCastException that is caught and logged.
		try
		{
			((Client)client).addIOPerformance(ioPerformanceCounter);
			((Client)client).addIOPerformance2(ioPerformanceCounters[0]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 45 - 49), e);
		}

		try
		{
			// Builds a key from a copy of ModuleConnect.lc, XORing each byte with the server key
			// byte at (i + 11) modulo the key length. With a 4-byte server key, byte 0 uses server
			// byte 3 and byte 1 uses server byte 0. BigInteger.toByteArray always returns at least
			// one byte, so the modulo never divides by zero.
			IVHost vhost = getVHost();
			byte newXORKey[] = null;
			newXORKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, newXORKey, 0, ModuleConnect.lc.length);

			BigInteger serverKey = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 28 - -45));
			byte[] serverKeyBytes = serverKey.toByteArray();

			for(int i=0;i<newXORKey.length;i++)
				newXORKey[i] ^= serverKeyBytes[(i+11)%serverKeyBytes.length];

			// The disconnect runs under the vhost-wide application write lock. That lock is
			// released in finally even if disconnect throws.
			WMSReadWriteLock appLock = vhost.getApplicationLock();

			appLock.writeLock().lock();

			try
			{
				connectionCounter.disconnect(((Client)client).getConnectionHolder(), newXORKey);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 54 - -38), e);
			}
			finally
			{
				appLock.writeLock().unlock();
			}

			// Checks the key after disconnect has been handed it; a mismatch ends the process, as
			// described at verifyLicenseData.
			verifyLicenseData(newXORKey);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(828 / 236, ""), e);
		}

		// Stamped even when earlier steps failed, because every step above catches its own
		// exceptions.
		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Rebuilds the expected key from a fresh copy of ModuleConnect.lc, XORing each byte with the
	 * server key byte at (i + 8 + 3) modulo length and the app key byte at (i + 8) modulo length.
	 * It then compares the result with newXORKey position by position. At the first differing byte
	 * it logs an error and calls System.exit(1), which ends the whole JVM. newXORKey must be at
	 * least as long as ModuleConnect.lc, or the loop throws ArrayIndexOutOfBoundsException.
	 */
	private static void verifyLicenseData(byte newXORKey[])
	{
		byte[] origXORKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, origXORKey, 0, ModuleConnect.lc.length);

		BigInteger serverKey = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 35 * 25));
		BigInteger appKey = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 858 / 133));

		byte[] serverKeyBytes = serverKey.toByteArray();
		byte[] appKeyBytes = appKey.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			origXORKey[i] ^= serverKeyBytes[(i + 11) % serverKeyBytes.length];
			origXORKey[i] ^= appKeyBytes[(i + 8) % appKeyBytes.length];
			
			if (newXORKey[i] != origXORKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(242 / 55, ""));
				System.exit(1);
			}

		}

	}

	/**
	 * Holds the vhost application write lock for the whole sweep, so other code that takes that
	 * lock waits until every client, RTP session and HTTP session has been handled. An exception
	 * outside the inner tries is logged, and the lock is still released in finally.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = getVHost();
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		
		appLock.writeLock().lock();

		try 
		{
			// getClients and the other session getters return copies, so changes to the live lists
			// during the sweep do not disturb iteration.
			List<IClient> clients = getClients();
			
			for(IClient client : clients)
			{
				if (client == null)
					continue;

				try
				{
					// Each kill sits in its own try, so one failing client is logged with its id
					// and the rest are still killed.
					vhost.killClient(client.getClientId());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(49 * 25, "") + client.getClientId() + JSON.regionMatches("", 69 + 96), e);
				}
			}

			RTPContext rtpContext = vhost.getRTPContext();

			List<RTPSession> rtpSessions = getRTPSessions();

			for(RTPSession rtpSession : rtpSessions)
			{
				try
				{
					if (rtpSession == null)
						continue;

					// Closes the session's network connection first, when there is one, and then
					// has the RTP context shut the session down.
					BaseIoSession ioSession = rtpSession.getIoSession();  
					if (ioSession != null) 
						ioSession.close();
					
					rtpContext.shutdownRTPSession(rtpSession);
				}
				catch(Exception rtpE)
				{
					WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 66 - 35), rtpE);
				}
			}
			
			List<IHTTPStreamerSession> httpSessions = getHTTPStreamerSessions();

			for(IHTTPStreamerSession httpSession : httpSessions)
			{
				if (httpSession == null)
					continue;

				try
				{
					httpSession.shutdown();
				}
				catch(Exception rtpE)
				{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(-65 + 80, ""), rtpE);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", -7 - 13), e);
		}
		finally 
		{
			appLock.writeLock().unlock();
		}
	}

	/**
	 * Stops all media casters, removes every stream's DVR recorder, and calls the module onAppStop
	 * and then onAppDestroy hooks. It finishes by sending module unload notifications. Nothing is
	 * caught here, so an exception stops the later steps.
	 */
	public void shutdown(boolean stopDVRApplication, boolean isClientShutdown)
	{
		mediaCasterStreams.shutdown(true);

		shutdownDvrRecorders();

		ModuleFunctions modFuncs = getModFunctions();

		modFuncs.onAppStop(this);
		modFuncs.onAppDestroy(this);

		notifyModuleUnloadAll();
	}

	/**
	 * For every stream, removes each configured packetizer that the packetizer control accepts for
	 * that stream. It skips names with no definition on the vhost, repeater definitions, and
	 * definitions where a boolean property is true. The list used is the instance-level one, so
	 * the same names are tried on every stream, and a null or empty list skips them all.
	 */
	protected void shutdownLiveStreamPacketizers()
	{
		List<IMediaStream> streamList = streams.getStreams();

		for(IMediaStream stream : streamList)
		{
			String streamName = stream.getName();

			IClient srcClient = null;
			Map<String, ILiveStreamPacketizer> packetizerMap = new HashMap<String, ILiveStreamPacketizer>();

			String streamPacketizerList = liveStreamPacketizerList;
			if (streamPacketizerList == null || streamPacketizerList.length() <= 0)
				continue;

			LiveStreamPacketizerList models = application.getVHost().getLiveStreamPacketizerList();

			String[] packetizers = streamPacketizerList.replace("", "").replace("", "").split(Base64.lastIndexOf(43 * 53, ""));
			for(int i=0;i<packetizers.length;i++)
			{
				String packetizerName = packetizers[i].trim();
				if (packetizerName.length() <= 0)
					continue;

				if (getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, stream))
				{
					LiveStreamPacketizerItem liveStreamPacketizerDef = models.getLiveStreamPacketizerDef(packetizerName);
					if (liveStreamPacketizerDef == null)
						continue;
					
					if (liveStreamPacketizerDef.isRepeater() || liveStreamPacketizerDef.getProperties().getPropertyBoolean(JSON.regionMatches("", 239 / 39), false))
						continue;
					
					streams.removeLiveStreamPacketizer(streamName, packetizerName);
				}
			}
		}
	}
	
	/**
	 * Removes the DVR recorder for each stream that streams.getStreams() returns, by stream name.
	 */
	protected void shutdownDvrRecorders()
	{
		List<IMediaStream> streamList = streams.getStreams();

		for(IMediaStream stream : streamList)
		{
			String streamName = stream.getName();
			
			streams.removeDvrRecorder(streamName);
 		}
	}

	/**
	 * Returns the name unchanged unless it is empty, in which case a fixed default name is used. A
	 * null name throws NullPointerException.
	 */
	public static String fixName(String name)
	{
		if (name.length() == 0)
			name = Base64.lastIndexOf(49 - 27, "");
		return name;
	}

	/**
	 * Picks the config source in order. The first choice is the application's local config file if
	 * it exists. The second is the bootstrap config URL, with the vhost name, a fixed value and
	 * the application name appended as URL-encoded parameters. Otherwise only an error is logged,
	 * and the instance keeps its defaults.
	 */
	private final void loadConfig()
	{
		String appConfigPath = application.getConfigPath();
		
		if (new File(appConfigPath).exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(appConfigPath));
		}
		else
		{
			if (Bootstrap.getConfigURL() != null)
			{
				ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.regionMatches("", -53 - 13) + URLUtils.encodeValue(getVHost().getName()) + JSON.regionMatches("", 27 * 23) + URLUtils.encodeValue(Base64.lastIndexOf(1013 / 223, "")) + Base64.lastIndexOf(42 + 109, "") + URLUtils.encodeValue(getApplication().getName())));
			}
			else
			{
				String err = JSON.regionMatches("", 45 * 59) + appConfigPath;
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(err);
			}
		}
	}

	/**
	 * Sends one load notification per module, in the key order of the module map.
	 */
	public void notifyModuleLoadAll()
	{
		for(String name : (Set<String>)moduleList.getModuleItems().keySet())
		{
			ModuleItem moduleItem = moduleList.getModuleItem(name);
			notifyModuleLoad(moduleItem);
		}
	}

	public void notifyModuleUnloadAll()
	{
		for(String name : (Set<String>)moduleList.getModuleItems().keySet())
		{
			ModuleItem moduleItem = moduleList.getModuleItem(name);
			notifyModuleUnload(moduleItem);
		}
	}

	public IApplication getApplication()
	{
		return application;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public IVHost getVHost()
	{
		return application.getVHost();
	}

	/**
	 * An explicitly set directory is returned unchanged. Otherwise the default is a fixed folder
	 * under the application path. Only while the application is running is that folder created and
	 * a subfolder named after this instance created and appended; each is a single-level mkdir. A
	 * stopped application therefore gets the shared folder path, while a running one gets the
	 * per-instance path. Creation failures are logged and the path is still returned.
	 */
	public String getStreamStoragePath()
	{
		String streamStoragePath = streamStorageDir;
		if (streamStoragePath.length() == 0)
		{
			streamStoragePath = application.getApplicationPath() + File.separatorChar + JSON.regionMatches("", -113 + 125);

			if (application.isRunning())
			{
				try
				{
					File appStreamStoragePath = new File(streamStoragePath);
					if (!appStreamStoragePath.exists())
					{
						appStreamStoragePath.mkdir();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(98 - 89, ""), e);
				}

				streamStoragePath += File.separatorChar + name;

				try
				{
					File appInstStreamStoragePath = new File(streamStoragePath);
					if (!appInstStreamStoragePath.exists())
					{
						appInstStreamStoragePath.mkdir();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", -46 - -47), e);
				}
			}
		}

		return streamStoragePath;
	}

	/**
	 * Same rule as getStreamStoragePath, with a different fixed folder: an explicit directory is
	 * returned as is. Otherwise the default is used, and the per-instance subfolder is created and
	 * appended only while the application runs.
	 */
	public String getStreamKeyPath()
	{
		String streamKeyPath = streamKeyDir;
		if (streamKeyPath.length() == 0)
		{
			streamKeyPath = application.getApplicationPath() + File.separatorChar + JSON.regionMatches("", 829 / 254);

			if (application.isRunning())
			{
				try
				{
					File appStreamKeyPath = new File(streamKeyPath);
					if (!appStreamKeyPath.exists())
					{
						appStreamKeyPath.mkdir();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(1195 / 190, ""), e);
				}

				streamKeyPath += File.separatorChar + name;

				try
				{
					File appInstStreamKeyPath = new File(streamKeyPath);
					if (!appInstStreamKeyPath.exists())
					{
						appInstStreamKeyPath.mkdir();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(125 + 33, ""), e);
				}
			}
		}

		return streamKeyPath;
	}

	/**
	 * Same rule again, for shared-object storage. init passes the result to the persistent shared
	 * objects before loading them, so the running state at that moment decides whether the
	 * per-instance subfolder is used.
	 */
	public String getRsoStoragePath()
	{
		String rsoStoragePath = rsoStorageDir;
		if (rsoStoragePath.length() == 0)
		{
			rsoStoragePath = application.getApplicationPath() + File.separatorChar + Base64.lastIndexOf(957 / 196, "");

			if (application.isRunning())
			{
				try
				{
					File appStreamStoragePath = new File(rsoStoragePath);
					if (!appStreamStoragePath.exists())
					{
						appStreamStoragePath.mkdir();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(33 * 11, ""), e);
				}

				rsoStoragePath += File.separatorChar + name;

				try
				{
					File appInstRsoStoragePath = new File(rsoStoragePath);
					if (!appInstRsoStoragePath.exists())
					{
						appInstRsoStoragePath.mkdir();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(9 - 22, ""), e);
				}
			}
		}

		return rsoStoragePath;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@NoMBean
	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	/**
	 * Exposes the lock itself, so callers can hold it across several calls on this instance.
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}
	
	/**
	 * Size of the current client list; getClientCountTotal gives the running total instead.
	 */
	public int getClientCount()
	{
		int result = 0;
		
		clientsLock.readLock().lock();
		try
		{
			result = clients.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 1166 / 198), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	public int getClientCountTotal()
	{
		int result = 0;

		clientsLock.readLock().lock();
		try
		{
			result = clientCountTotal;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 379 / 105), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Lets other code raise the total without adding a client. It takes the same write lock as
	 * initClient.
	 */
	public void incClientCountTotal()
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(114 - 99, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns a new list copied under the read lock, so callers may iterate it while clients come
	 * and go. If the copy throws, an empty list is returned.
	 */
	public List<IClient> getClients()
	{
		List<IClient> result = new ArrayList<IClient>();

		clientsLock.readLock().lock();
		try
		{
			result.addAll(clients);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(5 * 53, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Always returns null after logging a warning. getClientById, next, looks the client up on the
	 * vhost.
	 */
	public IClient getClient(int clientID)
	{
		IClient result = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", -33 - -63));
		return result;
	}

	/**
	 * Delegates to the vhost instead of searching this instance's client list.
	 */
	public IClient getClientById(int clientID)
	{
		return getVHost().getClient(clientID);
	}

	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}

	/**
	 * true selects the persistent set loaded in init; false selects the in-memory set.
	 */
	public ISharedObjects getSharedObjects(boolean isPersistent)
	{
		return isPersistent ? persistentSharedObjects : sharedObjects;
	}
	
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (packetizerListeners)
		{
			packetizerListeners.add(listener);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (packetizerListeners)
		{
			packetizerListeners.remove(listener);
		}
	}

	/**
	 * Packetizers that are also IDvrStreamManager instances are announced only to the DVR stream
	 * manager listeners, never to the packetizer listeners. Listener exceptions are not caught, so
	 * one failing listener skips the rest and reaches the caller.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer, streamName);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		IClient listenerClient = null;
		
		synchronized (packetizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listeners)
		{
			listener.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
		}
	}

	/**
	 * Same DVR routing as the create notification. A DVR stream manager goes to the DVR destroy
	 * listeners only.
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		IClient listenerClient = null;
		
		synchronized (packetizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listeners)
		{
			listener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}
	}
	
	/**
	 * Same DVR routing, but the DVR init notification takes no stream name, so the name is not
	 * passed on for stream managers.
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		IClient listenerClient = null;
		
		synchronized (packetizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listeners)
		{
			listener.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
		}
	}
	
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (transcoderListeners)
		{
			transcoderListeners.add(listener);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (transcoderListeners)
		{
			transcoderListeners.remove(listener);
		}
	}

	/**
	 * Listeners are called on a copy taken under the set's lock. An exception from one listener
	 * ends the loop and propagates to the caller; the same holds for the other transcoder and
	 * media reader notifications.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		IClient listenerClient = null;
		
		synchronized (transcoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listeners)
		{
			listener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		IClient listenerClient = null;
		
		synchronized (transcoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listeners)
		{
			listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
	}
	
	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		IClient listenerClient = null;
		
		synchronized (transcoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listeners)
		{
			listener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
	}

	
	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.remove(listener);
		}
	}

	/**
	 * Unlike the init, open, metadata and close notifications that follow, the create event passes
	 * no stream, only the reader.
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		IClient listenerClient = null;
		
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderCreate(mediaReader);
		}
	}
	
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		IClient listenerClient = null;
		
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderInit(mediaReader, stream);
		}
	}
	
	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		IClient listenerClient = null;
		
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderOpen(mediaReader, stream);
		}
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		IClient listenerClient = null;
		
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderExtractMetaData(mediaReader, stream);
		}
	}


	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		IClient listenerClient = null;
		
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderClose(mediaReader, stream);
		}
	}	
	
	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	/**
	 * IMediaCasterNotify2 listeners go into the same set. Since this compiles, IMediaCasterNotify2
	 * is a subtype of IMediaCasterNotify, so the single remove method takes either kind.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.remove(listener);
		}
	}

	/**
	 * Unlike the reader and packetizer notifications, each call here sits in its own try. A
	 * failing listener is logged, and the others still run; the same applies to every media caster
	 * notification.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		IClient listenerClient = null;

		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
		{
			try
			{
				listener.onMediaCasterCreate(mediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 110 + 1), e);
			}
		}
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		IClient listenerClient = null;

		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
		{
			try
			{
				listener.onMediaCasterDestroy(mediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(7 - -35, ""), e);
			}
		}
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		IClient listenerClient = null;

		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
		{
			try
			{
				listener.onRegisterPlayer(mediaCaster, mediaStreamPlay);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 25 * 17), e);
			}
		}
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		IClient listenerClient = null;

		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
		{
			try
			{
				listener.onUnRegisterPlayer(mediaCaster, mediaStreamPlay);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(118 + 32, ""), e);
			}
		}
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream mediaStream)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		IClient listenerClient = null;

		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
		{
			try
			{
				listener.onSetSourceStream(mediaCaster, mediaStream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(28 - -50, ""), e);
			}
		}
	}
	// IMediaCasterNotify2

	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		IClient listenerClient = null;
		
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		// All media caster listeners share one set, so only those that implement
		// IMediaCasterNotify2 receive the connect and stream events; the others are passed over.
		for (IMediaCasterNotify mediaCasterListener : listeners)
		{
			try
			{
				if (mediaCasterListener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)mediaCasterListener).onConnectStart(mediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", -51 - -10), e);
			}
		}
	}
	
	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		IClient listenerClient = null;
		
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify mediaCasterListener : listeners)
		{
			try
			{
				if (mediaCasterListener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)mediaCasterListener).onConnectSuccess(mediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 22 - -24), e);
			}
		}
	}
	
	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		IClient listenerClient = null;
		
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify mediaCasterListener : listeners)
		{
			try
			{
				if (mediaCasterListener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)mediaCasterListener).onConnectFailure(mediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 28 + 6), e);
			}
		}
	}
	
	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		IClient listenerClient = null;
		
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify mediaCasterListener : listeners)
		{
			try
			{
				if (mediaCasterListener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)mediaCasterListener).onStreamStart(mediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", -46 - 33), e);
			}
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		IClient listenerClient = null;
		
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify mediaCasterListener : listeners)
		{
			try
			{
				if (mediaCasterListener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)mediaCasterListener).onStreamStop(mediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", -64 - -29), e);
			}
		}
	}

	public void addClientListener(IClientNotify clientListener)
	{
		synchronized (clientListeners)
		{
			clientListeners.add(clientListener);
		}
	}

	public void removeClientListener(IClientNotify clientListener)
	{
		synchronized (clientListeners)
		{
			clientListeners.remove(clientListener);
		}
	}

	public void addRTPListener(IRTPSessionNotify rtpSessionListener)
	{
		synchronized (rtpListeners)
		{
			rtpListeners.add(rtpSessionListener);
		}
	}

	public void removeRTPListener(IRTPSessionNotify rtpSessionListener)
	{
		synchronized (rtpListeners)
		{
			rtpListeners.remove(rtpSessionListener);
		}
	}

	/**
	 * No per-listener try: a listener exception ends the loop and reaches the caller.
	 */
	public void notifyRTPSessionCreate(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> listeners = null;

		synchronized (rtpListeners)
		{
			listeners = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}

		for (IRTPSessionNotify listener : listeners)
			listener.onRTPSessionCreate(rtpSession);
	}

	public void notifyRTPSessionDestroy(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> listeners = null;

		synchronized (rtpListeners)
		{
			listeners = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}

		for (IRTPSessionNotify listener : listeners)
			listener.onRTPSessionDestroy(rtpSession);
	}

	public void addHTTPListener(IHTTPSessionNotify httpSessionListener)
	{
		synchronized (httpListeners)
		{
			httpListeners.add(httpSessionListener);
		}
	}

	public void removeHTTPListener(IHTTPSessionNotify httpSessionListener)
	{
		synchronized (httpListeners)
		{
			httpListeners.remove(httpSessionListener);
		}
	}

	/**
	 * Listeners receive this instance along with the session, so one listener can serve several
	 * instances.
	 */
	public void notifyHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPSessionNotify> listeners = null;

		synchronized (httpListeners)
		{
			listeners = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}

		for (IHTTPSessionNotify listener : listeners)
			listener.notifyHTTPSessionCreate(this, httpSession);
	}

	public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPSessionNotify> listeners = null;

		synchronized (httpListeners)
		{
			listeners = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}

		for (IHTTPSessionNotify listener : listeners)
			listener.notifyHTTPSessionDestroy(this, httpSession);
	}
	
	public void addMediaWriterListener(IMediaWriterActionNotify mediaWriterActionNotify)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.add(mediaWriterActionNotify);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify mediaWriterActionNotify)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.remove(mediaWriterActionNotify);
		}
	}
	
	/**
	 * Listeners run on a copy of the set; an exception from one stops the rest.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream mediaStream, File recordingFile)
	{
		ArrayList<IMediaWriterActionNotify> listeners = null;

		synchronized (mediaWriterListeners)
		{
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listener : listeners)
			listener.onWriteComplete(mediaStream, recordingFile);
	}

	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream mediaStream, Map<String, Object> metaDataMap)
	{
		ArrayList<IMediaWriterActionNotify> listeners = null;

		synchronized (mediaWriterListeners)
		{
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listener : listeners)
			listener.onFLVAddMetadata(mediaStream, metaDataMap);
	}
	
	
	public void addModuleListener(IModuleNotify moduleListener)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.add(moduleListener);
		}
	}

	public void removeModuleListener(IModuleNotify moduleListener)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.remove(moduleListener);
		}
	}

	/**
	 * Used by notifyModuleLoadAll for each module; notifyModuleUnload serves notifyModuleUnloadAll
	 * the same way.
	 */
	public void notifyModuleLoad(ModuleItem mi)
	{
		ArrayList<IModuleNotify> listeners = null;
		IClient listenerClient = null;
		
		synchronized (moduleListeners)
		{
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
		
		for (IModuleNotify listener : listeners)
		{
			listener.onModuleLoad(mi);
		}
	}

	public void notifyModuleUnload(ModuleItem mi)
	{
		ArrayList<IModuleNotify> listeners = null;
		IClient listenerClient = null;
		
		synchronized (moduleListeners)
		{
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
		
		for (IModuleNotify listener : listeners)
		{
			listener.onModuleUnload(mi);
		}
	}

	/**
	 * initClient calls this after the client is listed, so listeners already find the client in
	 * getClients.
	 */
	public void notifyClientConnect(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;
		
		synchronized (clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for (IClientNotify listener : listeners)
		{
			listener.onClientConnect(client);
		}		
	}

	/**
	 * shutdownClient calls this before the client leaves the list, so listeners still find it in
	 * getClients and its shared objects are not yet released.
	 */
	public void notifyClientDisconnect(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;
		
		synchronized (clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for (IClientNotify listener : listeners)
		{
			listener.onClientDisconnect(client);
		}		
	}

	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;
		
		synchronized (clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for (IClientNotify listener : listeners)
		{
			listener.onClientAccept(client);
		}		
	}

	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;
		
		synchronized (clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for (IClientNotify listener : listeners)
		{
			listener.onClientReject(client);
		}	
	}


	/**
	 * Media stream listeners are kept by the stream map, not by this class.
	 */
	public void addMediaStreamListener(IMediaStreamNotify mediaStreamNotify)
	{
		streams.addMediaStreamListener(mediaStreamNotify);
	}

	public void removeMediaStreamListener(IMediaStreamNotify mediaStreamNotify)
	{
		streams.removeMediaStreamListener(mediaStreamNotify);
	}

	public void addSharedObjectListener(ISharedObjectNotify sharedObjectListener, boolean isPersistent)
	{
		ISharedObjects sharedObjects = isPersistent ? persistentSharedObjects : this.sharedObjects;
		sharedObjects.addSharedObjectListener(sharedObjectListener);
	}

	public void removeSharedObjectListener(ISharedObjectNotify sharedObjectListener, boolean isPersistent)
	{
		ISharedObjects sharedObjects = isPersistent ? persistentSharedObjects : this.sharedObjects;
		sharedObjects.removeSharedObjectListener(sharedObjectListener);
	}

	/**
	 * Copies the client, RTP and HTTP lists under the read lock, leaving empty ones out. After the
	 * lock is released, it folds each entry's I/O into the aggregate counter, so per-session work
	 * does not hold the lock. Every client must be a Client for the cast.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> tmpClients = null;
		List<RTPSession> tmpRTPSessions = null;
		List<IHTTPStreamerSession> tmpHTTPSessions = null;

		clientsLock.readLock().lock();
		try
		{
			if (clients.size() > 0)
			{
				tmpClients = new ArrayList<IClient>();
				tmpClients.addAll(clients);
			}
			if (rtpSessions.size() > 0)
			{
				tmpRTPSessions = new ArrayList<RTPSession>();
				tmpRTPSessions.addAll(rtpSessions);
			}
			if (httpStreamerSessions.size() > 0)
			{
				tmpHTTPSessions = new ArrayList<IHTTPStreamerSession>();
				tmpHTTPSessions.addAll(httpStreamerSessions);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(33 * 13, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (tmpClients != null)
		{
			for(IClient tmpClient : tmpClients)
				((Client)tmpClient).addIOPerformance(ioPerformanceCounter);
		}

		if (tmpHTTPSessions != null)
		{
			for(IHTTPStreamerSession tmpHTTPSession : tmpHTTPSessions)
				tmpHTTPSession.addIOPerformance(ioPerformanceCounter);
		}

		if (tmpRTPSessions != null)
		{
			for(RTPSession tmpRTPSession : tmpRTPSessions)
				tmpRTPSession.addIOPerformance(ioPerformanceCounter);
		}

		return ioPerformanceCounter;
	}

	/**
	 * Fills only the counter for the given slot. Slot 0 takes clients and slot 1 takes RTP
	 * sessions. Slots 2, 3 and 4 take the HTTP sessions of protocols 1, 0 and 2. Other slots are
	 * returned without new data. An index outside 0 to 7 throws ArrayIndexOutOfBoundsException
	 * before the lock is taken.
	 */
	public IOPerformanceCounter updateIOPerformance(int index)
	{
		List<IClient> tmpClients = null;
		List<RTPSession> tmpRTPSessions = null;
		List<IHTTPStreamerSession> tmpHTTPSessions = null;

		IOPerformanceCounter ioPerformanceCounter = ioPerformanceCounters[index];

		clientsLock.readLock().lock();
		try
		{
			if (index == 0)
			{
				if (clients.size() > 0)
				{
					tmpClients = new ArrayList<IClient>();
					tmpClients.addAll(clients);
				}
			}
			if (index == 1)
			{
				if (rtpSessions.size() > 0)
				{
					tmpRTPSessions = new ArrayList<RTPSession>();
					tmpRTPSessions.addAll(rtpSessions);
				}
			}
			if (index == 2 || index == 3 || index == 4)
			{
				int sessionProtocol = -1;
				
				// counter index to HTTP session protocol
				if (index == 2)
					sessionProtocol = 1;
				else if (index == 3)
					sessionProtocol = 0;
				else if (index == 4)
					sessionProtocol = 2;

				if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
				{
					if (httpStreamerSessionsByProtocol[sessionProtocol].size() > 0)
					{
						tmpHTTPSessions = new ArrayList<IHTTPStreamerSession>();
						tmpHTTPSessions.addAll(httpStreamerSessionsByProtocol[sessionProtocol]);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 43 * 51), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (tmpClients != null)
		{
			for(IClient tmpClient : tmpClients)
				((Client)tmpClient).addIOPerformance2(ioPerformanceCounter);
		}

		if (tmpHTTPSessions != null)
		{
			for(IHTTPStreamerSession tmpHTTPSession : tmpHTTPSessions)
				tmpHTTPSession.addIOPerformance2(ioPerformanceCounter);
		}

		if (tmpRTPSessions != null)
		{
			for(RTPSession tmpRTPSession : tmpRTPSessions)
				tmpRTPSession.addIOPerformance2(ioPerformanceCounter);
		}

		return ioPerformanceCounter;
	}

	/**
	 * Refreshes the slot, clones it as the new snapshot, and passes addDifference the clone and
	 * the previous snapshot, which is null on the first call. It keeps the clone for next time.
	 * The returned counter is the live slot, not the clone.
	 */
	public IOPerformanceCounter addIOPerformance(int index, IOPerformanceCounter counter)
	{
		updateIOPerformance(index);

		IOPerformanceCounter curIOCounter = ioPerformanceCounters[index].clone();
		counter.addDifference(curIOCounter, previousIOPerformanceCounters[index]);
		previousIOPerformanceCounters[index] = curIOCounter;
		return ioPerformanceCounters[index];
	}

	/**
	 * Same snapshot scheme for the aggregate counter: refresh, clone, addDifference against the
	 * previous clone, then keep the new clone.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter)
	{
		updateIOPerformance();

		IOPerformanceCounter curIOCounter = ioPerformanceCounter.clone();
		counter.addDifference(curIOCounter, previousIOPerformanceCounter);
		previousIOPerformanceCounter = curIOCounter;
		return ioPerformanceCounter;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIOPerformanceCounter(int index)
	{
		return ioPerformanceCounters[index];
	}

	public long getMessagesInCount()
	{
		return ioPerformanceCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformanceCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformanceCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformanceCounter.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformanceCounter.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformanceCounter.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformanceCounter.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformanceCounter.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
	public ConnectionCounterSimple getConnectionCounter(int index)
	{
		return connectionCounters[index];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	/**
	 * Publishes the running time in seconds as a global log value; for example, 2500 ms elapsed
	 * gives 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-55 - -41, ""), new Double(elapsedTimer.getTime() / 1000.0));
	}
	
	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}

	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}

	public void broadcastMsg(List<IClient> excludeList, String message)
	{
		this.broadcastMsg(excludeList, message, (Object[])null);
	}
	
	@SuppressWarnings("unchecked")
    public void broadcastMsg(List<IClient> excludeList, String message, Object... params)
	{
		AMFData[] paramList = AMFUtils.convertParams(params);

		List<IClient> tmpClients = (List<IClient>)(List)excludeList;

		for(IClient tmpClient : tmpClients)
		{
			if (tmpClient == null)
				continue;
			
			((Client)tmpClient).callInternal(message, null, paramList);
		}
	}

	public void broadcastMsg(String message)
	{
		this.broadcastMsg(message, (Object[])null);
	}
	
	/**
	 * Converts the parameters to AMF once and sends the same array to every client in a snapshot
	 * taken under the read lock. The calls run after the lock is released. Every client must be a
	 * Client for the cast.
	 */
	public void broadcastMsg(String message, Object... params)
	{
		AMFData[] paramList = AMFUtils.convertParams(params);

		List<IClient> tmpClients = null;
		
		clientsLock.readLock().lock();
		try
		{
			tmpClients = new ArrayList<IClient>(clients);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(121 + 97, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		for(IClient tmpClient : tmpClients)
		{
			((Client)tmpClient).callInternal(message, null, paramList);
		}
	}

	/**
	 * Removes any earlier registration first, so re-adding a stream under a new name moves it. A
	 * stream under "a" re-added as "b" leaves "a" with one fewer entry, dropped when empty, and
	 * "b" with one more. Adding the same stream and name twice still leaves a single entry.
	 */
	public void addPlayStreamByName(IMediaStream stream, String playName)
	{
		synchronized (playStreamsByName)
		{
			removePlayStreamByName(stream);

			playStreamNames.put(stream, playName);

			List<IMediaStream> streams = playStreamsByName.get(playName);
			if (streams != null)
			{
				streams.add(stream);
			}
			else
			{
				streams = new ArrayList<IMediaStream>();
				streams.add(stream);
				playStreamsByName.put(playName, streams);
			}
		}
	}

	/**
	 * Drops the stream from both maps. It also removes the name entirely when its list becomes
	 * empty, so a name never maps to an empty list.
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized (playStreamsByName)
		{
			String playName = playStreamNames.get(stream);
			if (playName != null)
			{
				playStreamNames.remove(stream);

				List<IMediaStream> streams = playStreamsByName.get(playName);
				if (streams != null)
				{
					streams.remove(stream);

					if (streams.size() == 0)
						playStreamsByName.remove(playName);
				}
			}
		}
	}

	/**
	 * Counts are copied under the lock into a new map, and every value is at least 1.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> result = new HashMap<String, Integer>();

		synchronized (playStreamsByName)
		{
			for(String key : playStreamsByName.keySet())
			{
				List<IMediaStream> streams = playStreamsByName.get(key);
				result.put(key, new Integer(streams.size()));
			}
		}

		return result;
	}

	/**
	 * Returns 0 when nothing plays that name.
	 */
	public int getPlayStreamCount(String streamName)
	{
		int result = 0;

		synchronized (playStreamsByName)
		{
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null)
				result = streams.size();
		}

		return result;
	}

	/**
	 * Returns a copy, or null rather than an empty list when nothing plays that name.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		synchronized (playStreamsByName)
		{
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null)
			{
				return new ArrayList<IMediaStream>(streams);
			}
		}

		return null;
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	/**
	 * Runs the media caster watchdog and then the stream watchdog, each in its own try, so a
	 * failure in the first does not skip the second.
	 */
	public void doWatchdog()
	{
		try
		{
			mediaCasterStreams.doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 117 - 87), e);
		}

		try
		{
			streams.doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 26 + 90), e);
		}
	}

	public int getStreamCount()
	{
		return streams.getCount();
	}

	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	public ModuleList getModuleList()
	{
		return moduleList;
	}
	
	/**
	 * Returns null when no module has that name.
	 */
	public Object getModuleInstance(String moduleName)
	{
		Object result = null;
		ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
		if (moduleItem != null)
			result = moduleItem.getInstance();
		return result;
	}

	/**
	 * Returns the publishing stream's getSrc() value, or -1 when no stream has that name.
	 */
	public int getPublishStreamIdByName(String streamName)
	{
		IMediaStream stream = streams.getStream(streamName);

		return stream == null ? -1 : stream.getSrc();
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	/**
	 * null means either no list was set or parseAllowDomains found no names.
	 */
	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}

	/**
	 * A null argument clears the list. Otherwise the string is split on a fixed separator, each
	 * piece is trimmed, and empty pieces are dropped. If nothing remains, the field stays null,
	 * not an empty array. For three pieces where the middle one is blank, the result holds two
	 * domains.
	 */
	public void parseAllowDomains(String allowDomains)
	{
		if (allowDomains == null)
		{
			this.allowDomains = null;
			return;
		}

		this.allowDomains = null;
		List<String> domains = new ArrayList<String>();

		String parts[] = allowDomains.split(JSON.regionMatches("", 15 + 44));
		for(int i=0;i<parts.length;i++)
		{
			String tmpDomain = parts[i].trim();
			if (tmpDomain.length() > 0)
				domains.add(tmpDomain);
		}

		if (domains.size() > 0)
			this.allowDomains = domains.toArray(new String[0]);
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}
	
	/**
	 * Expands variables in the configured directory. The substitution map holds the vhost name and
	 * home path when there is a vhost, plus the application name and the instance name. The
	 * strings before and after expansion are logged at debug level.
	 */
	public String decodeStorageDir(String storageDir)
	{
		Map<String, String> propMap = new HashMap<String, String>();

		if (getVHost() != null)
		{
			propMap.put(Base64.lastIndexOf(1120 / 193, ""), getVHost().getName());
			propMap.put(JSON.regionMatches("", 51 * 63), getVHost().getHomePath());
		}

		propMap.put(Base64.lastIndexOf(758 / 182, ""), getApplication().getName());

		if (this != null)
			propMap.put(JSON.regionMatches("", -44 - 10), getName());

		String outstr = SystemUtils.expandEnvironmentVariables(storageDir, propMap);

		WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(104 - 24, "") + storageDir + "" + outstr);

		return outstr;
	}
	
	/**
	 * Creates the missing tail of a directory path one level at a time. It walks up from the
	 * target until an existing ancestor is found, pushing each missing level's name, with its
	 * leading separator, to the front of a list. It then appends the names in turn to the
	 * ancestor's absolute path and calls mkdir for each. For /data/a/b where only /data exists,
	 * the list becomes /a, /b, and the calls create /data/a and then /data/a/b. Paths starting
	 * with a fixed prefix are skipped.
	 */
	private final void createStorageDirectories(String storageDir)
	{
		if (maxStorageDirDepth <= 0)
			return;
		
		ArrayList<String> directoryNames = new ArrayList<String>();

		storageDir = storageDir.replace("", "");
		
		File storageDirFile = new File(storageDir);
		
		WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(1207 / 199, "") + storageDirFile);
		
		//skip some storage dirs
		if (storageDir.startsWith(Base64.lastIndexOf(486 / 123, "")))
			return;
		
		int count = 0;
		
		while(!storageDirFile.exists())
		{
			String parent = storageDirFile.getParent();
			
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 25 * 27) + parent);
			
			// A path with no parent has run out of levels; creation then starts from the last file
			// reached.
			if (parent == null)
				break;
			
			// The parent's length excludes the trailing separator, so the substring keeps it: for
			// /data/a with parent /data it yields /a.
			String dirName = storageDirFile.toString().substring(parent.length(), storageDirFile.toString().length()); 
			
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(106 + 114, "") + dirName);
			
			directoryNames.add(0, dirName);				
			
			storageDirFile = new File(parent);
			
			count++;
			
			if (count >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(190 / 37, "")+maxStorageDirDepth+JSON.regionMatches("", 106 + 67)+storageDir);
				break;
			}
		}
		
		// Once the cap is hit, nothing is created, even if the parent at that level exists,
		// because the loop breaks before checking it.
		if (count >= maxStorageDirDepth)
			return;

		String fullPath = storageDirFile.getAbsolutePath();
		
		for(String dirName : directoryNames)
		{
			fullPath += dirName;
			File tmpDirFile = new File(fullPath);
			
			try
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 986 / 189) + tmpDirFile);
				// mkdir reports failure by returning false rather than throwing, so the catch sees
				// only exceptions such as SecurityException; on one, the remaining levels are
				// skipped.
				tmpDirFile.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(84 - 28, "") + fullPath + Base64.lastIndexOf(25 - -29, ""), e);
				break;
			}
		}
	}

	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * Stores the expanded path, so the getter returns it after substitution, and creates the
	 * directories right away.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createStorageDirectories(this.streamStorageDir);
	}

	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createStorageDirectories(this.streamKeyDir);
	}
	
	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}
	
	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createStorageDirectories(this.rsoStorageDir);
	}
	
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}
	
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}
	
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}
	
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}
	
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}
	
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}
	
	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}
	
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}
	
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}
	
	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}
	
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}
	
	/**
	 * Returns the publish-specific method when set, or else the default; the play getter below
	 * follows the same rule.
	 */
	public String getRTPPublishAuthenticationMethod()
	{
		return rtpPublishAuthenticationMethod != null ? rtpPublishAuthenticationMethod : defaultAuthenticationMethod;
	}
	
	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod)
	{
		this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
	}
	
	public String getRTPPlayAuthenticationMethod()
	{
		return rtpPlayAuthenticationMethod != null ? rtpPlayAuthenticationMethod : defaultAuthenticationMethod;
	}
	
	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod)
	{
		this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}
	
	public void setRTPMaxRTCPWaitTime(int rtpMaxRTCPWaitTime)
	{
		this.rtpMaxRTCPWaitTime = rtpMaxRTCPWaitTime;
	}
	
	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}
	
	public void setRTPAVSyncMethod(int rtpAVSyncMethod)
	{
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}

	/**
	 * Copy of the sessions registered for play under that name; an empty list when there are none.
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> result = new ArrayList<RTPSession>();

		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> sessions = rtpSessionsByName.get(streamName);
			if (sessions != null)
				result.addAll(sessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(102 + 13, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> result = new ArrayList<RTPSession>();

		clientsLock.readLock().lock();
		try
		{
			result.addAll(rtpSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 1106 / 181), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	/**
	 * removeRTPSession drops names whose lists empty, so each count in the copy is at least 1.
	 */
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> result = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
		try
		{
			for(String key : rtpSessionsByName.keySet())
			{
				List<RTPSession> sessions = rtpSessionsByName.get(key);
				result.put(key, new Integer(sessions.size()));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 692 / 125), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	public int getRTPSessionCount(String streamName)
	{
		int result = 0;

		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> sessions = rtpSessionsByName.get(streamName);
			if (sessions != null)
				result = sessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(43 * 21, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	public int getRTPSessionCount()
	{
		int result = 0;

		clientsLock.readLock().lock();
		try
		{
			result = rtpSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 51 - -3), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Appends without checking for duplicates and always counts the session in the total.
	 * registerPlayRTPSession is the duplicate-aware path, and it also indexes by stream name.
	 */
	public void addRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			rtpSessions.add(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(251 / 53, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Indexes the session under its RTSP stream name when there is one. It lists the session in
	 * rtpSessions only if absent, and counts it in the total only then. Calling this after
	 * addRTPSession for the same session therefore does not count it twice.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> sessions = rtpSessionsByName.get(streamName);
					if (sessions == null)
					{
						sessions = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, sessions);
					}
	
					if (!sessions.contains(rtpSession))
						sessions.add(rtpSession);
				}
			}
			
			if (!rtpSessions.contains(rtpSession))
			{
				clientCountTotal++;
				rtpSessions.add(rtpSession);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(576 / 96, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's I/O into the aggregate counter and slot 1 before taking the lock. It
	 * then removes the session from the name index, dropping empty name entries, stamps the
	 * removal time, and removes it from rtpSessions.
	 */
	public void removeRTPSession(RTPSession rtpSession)
	{
		rtpSession.addIOPerformance(ioPerformanceCounter);
		rtpSession.addIOPerformance2(ioPerformanceCounters[1]);

		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> sessions = rtpSessionsByName.get(streamName);
					if (sessions != null)
					{
						sessions.remove(rtpSession);
						if (sessions.size() <= 0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}
			
			clientRemoveTime = System.currentTimeMillis();
			
			rtpSessions.remove(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", -17 + 69), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * A protocol outside 0 to 6 yields an empty list instead of an exception.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int sessionProtocol)
	{
		List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
				result.addAll(httpStreamerSessionsByProtocol[sessionProtocol]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(719 / 232, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			result.addAll(httpStreamerSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 1438 / 207), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int sessionProtocol, String streamName)
	{
		List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> tmpResult = httpStreamerSessionsByNameAndProtocol[sessionProtocol].get(streamName);
				if (tmpResult != null)
					result.addAll(tmpResult);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(16 + 56, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Collects the named sessions across all seven protocols.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			{
				List<IHTTPStreamerSession> tmpResult = httpStreamerSessionsByNameAndProtocol[i].get(streamName);
				if (tmpResult != null)
					result.addAll(tmpResult);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 34 - 45), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int sessionProtocol)
	{
		Map<String, Integer> result = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByNameAndProtocol.length)
			{
				for(String key : httpStreamerSessionsByNameAndProtocol[sessionProtocol].keySet())
				{
					List<IHTTPStreamerSession> sessions = httpStreamerSessionsByNameAndProtocol[sessionProtocol].get(key);
					result.put(key, new Integer(sessions.size()));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(-16 - 9, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Sum of the named sessions across all seven protocols.
	 */
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int result = 0;

		clientsLock.readLock().lock();
		try
		{
			for(int i=0;i<httpStreamerSessionsByNameAndProtocol.length;i++)
			{
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByNameAndProtocol[i].get(streamName);
				if (sessions != null)
					result += sessions.size();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 1233 / 230), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}
	
	public int getHTTPStreamerSessionCount(int sessionProtocol, String streamName)
	{
		int result = 0;

		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByNameAndProtocol.length)
			{
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByNameAndProtocol[sessionProtocol].get(streamName);
				if (sessions != null)
					result = sessions.size();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(1 + 93, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	public int getHTTPStreamerSessionCount(int sessionProtocol)
	{
		int result = 0;

		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByNameAndProtocol.length)
				result = httpStreamerSessionsByProtocol[sessionProtocol].size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 63 * 11), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	public int getHTTPStreamerSessionCount()
	{
		int result = 0;

		clientsLock.readLock().lock();
		try
		{
			result = httpStreamerSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(17 * 17, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}
	
	/**
	 * Adds the session to the flat list, to its protocol's list and to that protocol's name map,
	 * each only if absent. The total rises on every call, even for a session already present. A
	 * session with a null stream name is not indexed by name.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession httpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;

			if (!httpStreamerSessions.contains(httpSession))
				httpStreamerSessions.add(httpSession);

			int sessionProtocol = httpSession.getSessionProtocol();
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
			{
				if (!httpStreamerSessionsByProtocol[sessionProtocol].contains(httpSession))
					httpStreamerSessionsByProtocol[sessionProtocol].add(httpSession);

				String streamName = httpSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> sessions = httpStreamerSessionsByNameAndProtocol[sessionProtocol].get(streamName);
					if (sessions == null)
					{
						sessions = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByNameAndProtocol[sessionProtocol].put(streamName, sessions);
					}

					if (!sessions.contains(httpSession))
						sessions.add(httpSession);
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(49 + 118, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's I/O first, outside the lock, and then removes it from all three
	 * collections under the write lock.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpSession)
	{
		try
		{
			httpSession.addIOPerformance(ioPerformanceCounter);
			
			// session protocol to counter index
			int sessionProtocol = httpSession.getSessionProtocol();
			// Protocol 0 goes to slot 3, protocol 1 to slot 2, protocol 2 to slot 4, and protocol
			// 4 to slot 6. Sessions of other protocols add only to the aggregate counter.
			if (sessionProtocol == 0)
				httpSession.addIOPerformance2(ioPerformanceCounters[3]);
			else if (sessionProtocol == 1)
				httpSession.addIOPerformance2(ioPerformanceCounters[2]);
			else if (sessionProtocol == 2)
				httpSession.addIOPerformance2(ioPerformanceCounters[4]);
			else if (sessionProtocol == 4)
				httpSession.addIOPerformance2(ioPerformanceCounters[6]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 9 * 5), e);
		}

		clientsLock.writeLock().lock();
		try
		{
			clientRemoveTime = System.currentTimeMillis();
			
			httpStreamerSessions.remove(httpSession);

			// The protocol and stream name are read again here, so the session must report the
			// same values it had when added; otherwise it stays in the indexed collections.
			int sessionProtocol = httpSession.getSessionProtocol();
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[sessionProtocol].remove(httpSession);

				String streamName = httpSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> sessions = httpStreamerSessionsByNameAndProtocol[sessionProtocol].get(streamName);
					if (sessions != null)
					{
						sessions.remove(httpSession);
						if (sessions.size() <= 0)
							httpStreamerSessionsByNameAndProtocol[sessionProtocol].remove(streamName);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", -112 + 115), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Copy taken under the read lock.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> result = new ArrayList<Publisher>();

		clientsLock.readLock().lock();
		try
		{
			result.addAll(publishers);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 17 - -56), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	public int getPublisherCount()
	{
		int result = 0;

		clientsLock.readLock().lock();
		try
		{
			result = publishers.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(443 / 124, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.add(publisher);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(9 * 39, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(publisher);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(57 * 3, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Get properties for the streams
	 */
	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	/**
	 * Get properties for the mediacasters
	 */	
	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}
	
	/**
	 * Get properties for the media reader
	 */	
	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	/**
	 * Get properties for the media writer
	 */
	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	/**
	 * Get properties for the RTSP/RTP server
	 */
	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	/**
	 * Get properties for the live stream packetizers
	 */
	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	/**
	 * Get properties for the transcoders
	 */
	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}
	
	/**
	 * Get properties for HTTPStreamers
	 */
	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}

	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Stores the raw string, then rebuilds the name list under that list's own lock. The string is
	 * split on a fixed separator, and names are trimmed with empty ones dropped. A name with no
	 * definition on the vhost is logged but still kept. A null argument clears the list, and
	 * without a vhost no names are checked.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;

		String[] packetizers = null;
		if (liveStreamPacketizerList != null)
			packetizers = liveStreamPacketizerList.replace("", "").replace("", "").split(JSON.regionMatches("", 5 * 25));

		IVHost vhost = getVHost();
		LiveStreamPacketizerList liveStreamPacketizerModels = null;
		if (vhost != null)
			liveStreamPacketizerModels = vhost.getLiveStreamPacketizerList();
		
		synchronized (liveStreamPacketizerNames)
		{
			liveStreamPacketizerNames.clear();
			if (packetizers != null)
			{
				for (int i = 0; i < packetizers.length; i++)
				{
					String packetizerName = packetizers[i].trim();
					if (packetizerName.length() > 0)
					{
						if (liveStreamPacketizerModels != null && !liveStreamPacketizerModels.containsLiveStreamPacketizerDef(packetizerName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 48 - -50) + getApplication().getName() + "" + getName() + Base64.lastIndexOf(47 * 33, "") + packetizerName);
						}
						
						liveStreamPacketizerNames.add(packetizerName);
					}
				}
			}
		}
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same parsing as setLiveStreamPacketizerList, checked against the vhost's transcoder
	 * definitions.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;

		String[] transcoders = null;
		if (liveStreamTranscoderList != null)
			transcoders = liveStreamTranscoderList.replace("", "").replace("", "").split(JSON.regionMatches("", 14 + 86));

		IVHost vhost = getVHost();
		LiveStreamTranscoderList liveStreamTranscoderModels = null;
		if (vhost != null)
			liveStreamTranscoderModels = vhost.getLiveStreamTranscoderList();
		
		synchronized (liveStreamTranscoderNames)
		{
			liveStreamTranscoderNames.clear();
			if (transcoders != null)
			{
				for (int i = 0; i < transcoders.length; i++)
				{
					String transcoderName = transcoders[i].trim();
					if (transcoderName.length() > 0)
					{
						if (liveStreamTranscoderModels != null && !liveStreamTranscoderModels.containsLiveStreamTranscoderDef(transcoderName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(23 + 72, "") + getApplication().getName() + "" + getName() + JSON.regionMatches("", -57 - -24) + transcoderName);
						}
						
						liveStreamTranscoderNames.add(transcoderName);
					}
				}
			}
		}
	}

	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same parsing again, checked against the vhost's HTTP streamer definitions.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;

		String[] streamers = null;
		if (httpStreamerList != null)
			streamers = httpStreamerList.replace("", "").replace("", "").split(Base64.lastIndexOf(-13 - 23, ""));

		IVHost vhost = getVHost();
		HTTPStreamerList httpStreamerModels = null;
		if (vhost != null)
			httpStreamerModels = vhost.getHTTPStreamerList();
		
		synchronized (httpStreamerNames)
		{
			httpStreamerNames.clear();
			if (streamers != null)
			{
				for (int i = 0; i < streamers.length; i++)
				{
					String streamerName = streamers[i].trim();
					if (streamerName.length() > 0)
					{
						if (httpStreamerModels != null && !httpStreamerModels.containsHTTPStreamerDef(streamerName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(49 * 55, "") + getApplication().getName() + "" + getName() + Base64.lastIndexOf(31 + 50, "") + streamerName);
						}
						
						httpStreamerNames.add(streamerName);
					}
				}
			}
		}
	}
	
	/**
	 * Returns true if the HTTPStreamer is in the configured list
	 */
	public boolean containsHTTPStreamer(String httpStreamerName)
	{
		synchronized (httpStreamerNames)
		{
			return httpStreamerNames.contains(httpStreamerName);
		}
	}
	
	/**
	 * Returns true if the LiveStreamPacketizer is in the configured list
	 */
	public boolean containsLiveStreamPacketizer(String packetizerName)
	{
		synchronized (liveStreamPacketizerNames)
		{
			return liveStreamPacketizerNames.contains(packetizerName);
		}
	}
	
	/**
	 * Returns true if the DVR Recorder is in the configured list
	 */
	public boolean containsDvrRecorder(String recorderName)
	{
		synchronized (dvrRecorderNames)
		{
			return dvrRecorderNames.contains(recorderName);
		}
	}
	
	/**
	 * Returns true if the configured stream transcoder is in the configured list
	 */
	public boolean containsLiveStreamTranscoder(String transcoderName)
	{
		synchronized (liveStreamTranscoderNames)
		{
			return liveStreamTranscoderNames.contains(transcoderName);
		}
	}

	/**
	 * Every internalResolve method goes through this provider; it is this instance until the
	 * setter replaces it.
	 */
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}
	
	/**
	 * Returns the cached context for the streamer name. When autoCreate is true and none is
	 * cached, it builds one: it looks up the streamer definition on the vhost, loads its context
	 * class by name, creates it with the no-argument constructor, calls init with this instance
	 * and the definition, and caches the result. Each missing piece is logged as a warning and
	 * yields null. A failed creation is not cached, so a later call tries again. The whole lookup
	 * runs under the map's lock, so concurrent callers create at most one context per name.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerName, boolean autoCreate)
	{
		IHTTPStreamerApplicationContext appContext = null;
		
		synchronized (httpStreamerContexts)
		{
			appContext = httpStreamerContexts.get(httpStreamerName);
			
			if (appContext == null && autoCreate)
			{
				IVHost vhost = getVHost();
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
							Base64.lastIndexOf(26 - -5, ""));
				}
				else
				{
					HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
					if (httpStreamerList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
								JSON.regionMatches("", 845 / 222));
					}
					else
					{
						HTTPStreamerItem httpStreamerItem = httpStreamerList.getHTTPStreamerDef(httpStreamerName);
						
						if (httpStreamerItem == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
									Base64.lastIndexOf(43 * 17, "") + httpStreamerName);
						}
						else
						{
							String className = httpStreamerItem.getApplicationContextClass();
							
							if (className == null)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
										Base64.lastIndexOf(-31 - -44, "") + httpStreamerName);
							}
							else
							{
								try
								{
									// Failures while loading the class, constructing it or running
									// init are caught below and logged with the streamer name.
									Class<?> cls = Class.forName(className);
									if (cls != null)
									{
										appContext = (IHTTPStreamerApplicationContext)cls.newInstance();
										appContext.init(this, httpStreamerItem);
									}
									else
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
												Base64.lastIndexOf(35 * 15, "") + httpStreamerName + Base64.lastIndexOf(714 / 119, ""));						
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
											JSON.regionMatches("", 671 / 133) + httpStreamerName + " ", e);						
								}
								
								if (appContext != null)
									httpStreamerContexts.put(httpStreamerName, appContext);
							}
						}
					}
				}
			}
		}
		
		return appContext;
	}

	public void addRTPIncomingDatagramPortRange(int startPort, int endPort)
	{
		if (rtpDatagramPortRanges == null)
			rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();
		
		rtpDatagramPortRanges.add(new DatagramPortRange(startPort, endPort));
	}
	
	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpDatagramPortRanges == null)
			rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();

		DatagramPortRange dPortRange = DatagramPortRange.createAllPorts();
		rtpDatagramPortRanges.add(dPortRange);
	}

	/**
	 * With no list, every port is rejected. With one range, that range answers directly; otherwise
	 * a port passes if any range accepts it.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		// no ranges are set
		if (rtpDatagramPortRanges == null)
			return false;
		
		boolean isValidPort = false;
		
		if (rtpDatagramPortRanges.size() == 1)
		{
			DatagramPortRange portRange = rtpDatagramPortRanges.get(0);
			return portRange.isValid(port);
		}

		 // ranges were set so check them
		for(DatagramPortRange portRange : rtpDatagramPortRanges)
		{
			if (portRange.isValid(port))
			{
				isValidPort = true;
				break;
			}
		}
		
		return isValidPort;
	}
	
	public String readAppInstConfig(String xmlName)
	{
		return Server.readXMLConfig(getStreamStoragePath() + "" + xmlName);
	}

	public boolean writeAppInstConfig(String xmlName, String xml)
	{
		return Server.writeXMLConfig(getStreamStoragePath() + "" + xmlName, xml);
	}

	/**
	 * Default control decision: every stream is packetized by every configured packetizer.
	 */
	public boolean isLiveStreamPacketize(String packetizerName, IMediaStream stream)
	{
		return true;
	}

	/**
	 * Streams produced by a transcoder are not transcoded again; all other streams are.
	 */
	public boolean isLiveStreamTranscode(String transcoderName, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}

	/**
	 * Returns this instance unless a setter installed another control;
	 * shutdownLiveStreamPacketizers asks this control for each stream.
	 */
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

	public boolean resetMediaCasterStream(String streamName)
	{
		return resetMediaCasterStream(streamName, MediaStream.BASE_STREAM_EXT);
	}
	
	/**
	 * Works out which caster streams belong to the name and forces a reset on each one found. When
	 * the reader content type for the extension is 2, the name is parsed as a media list. From its
	 * first segment, renditions of type 9 that are not audio-only are gathered once each and also
	 * registered as a name group. Any other content type gives a single entry built from the
	 * extension and the name. Each entry is split by decodeStreamExtension and looked up in the
	 * caster map. The result is true whether or not a caster was found; outcomes are only logged.
	 */
	public boolean resetMediaCasterStream(String streamName, String streamExt)
	{
		IApplicationInstance appInstance = (IApplicationInstance) this;
		
		boolean result = true;
		
		try
		{
			List<String> streamNameList = new ArrayList<String>(); 
			
			int contentType = appInstance.getMediaReaderContentType(streamExt);
	
			// get the streams that should be played
			if (contentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					
					// A missing list, an empty first segment or no renditions is logged and leaves
					// no entries, so nothing is reset and true is still returned.
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 23 * 15) + appInstance.getContextStr() + JSON.regionMatches("", 13 * 63));
					}
					else
					{
						MediaListSegment mlSegment = mediaList.getFirstSegment();
						if (mlSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 329 / 59) + appInstance.getContextStr() + Base64.lastIndexOf(326 / 74, ""));
						}
						else
						{
							List<MediaListRendition> rendList = mlSegment.getRenditions();
							if (rendList.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(579 / 146, "") + appInstance.getContextStr() + JSON.regionMatches("", 60 + 88));
							}
							else
							{
								MediaStreamMapGroup group = new MediaStreamMapGroup();
								group.setName(streamName);
								group.setMediaList(mediaList);

								for (MediaListRendition rend : rendList)
								
								{
									String rendName = rend.getName();
									if (rend.getType() != 9 || rend.isWowzaAudioOnly())
										continue;
									
									if (!streamNameList.contains(rendName))
									{
										streamNameList.add(rendName);
										group.add(rendName);
									}
								}

								streams.addNameGroup(group);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
							(new StringBuilder(Base64.lastIndexOf(52 - -42, ""))).append(appInstance.getContextStr()).append(JSON.regionMatches("", -33 - 56)).toString(), e);
				}
			}
			else
				streamNameList.add(streamExt+""+streamName);
			
			MediaCasterStreamMap casterStreams = appInstance.getMediaCasterStreams();
			
			result = true;
			
			for(String streamInfo : streamNameList)
			{
				String[] streamItems = ModuleUtils.decodeStreamExtension(streamInfo, MediaStream.BASE_STREAM_EXT);
	
				String actualStreamName = streamItems[0];
				String actualStreamExt = streamItems[1];
				
				MediaCasterStreamItem mcStream = casterStreams.getMediaCaster(actualStreamName);
				if (mcStream != null)
				{
					IMediaCaster mediaCaster = mcStream.getMediaCaster();
					mediaCaster.forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.regionMatches("", 328 / 95) + appInstance.getContextStr() + Base64.lastIndexOf(48 - -29, "") + actualStreamName);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.regionMatches("", 53 * 29) + appInstance.getContextStr() + Base64.lastIndexOf(947 / 185, "") + actualStreamName);				
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", -43 + 96) + appInstance.getContextStr() + JSON.regionMatches("", 72 + 112), e);
		}

		return result;
	}
	
	/**
	 * Splits the extension off the name with decodeStreamExtension, falling back to the base
	 * stream extension, and passes the parts to the three-argument form.
	 */
	public boolean startMediaCasterStream(String streamName, String mediaCasterName)
	{
		String defaultExtension = MediaStream.BASE_STREAM_EXT;
		String extension = "";
		
		String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, defaultExtension);
		
		String actualStreamName = streamParts[0];
		String actualStreamExt = streamParts[1];
		
		boolean playPrimary = actualStreamName.indexOf(Base64.lastIndexOf(1047 / 177, "")) >= 0;
		int primaryIndex = actualStreamName.indexOf("");
		if (!playPrimary && primaryIndex >= 0)
		{
			extension = actualStreamName.substring(primaryIndex + 1);
			actualStreamName = actualStreamName.substring(0, primaryIndex);
		}

		return startMediaCasterStream(actualStreamName, actualStreamExt, mediaCasterName);
	}
	

	/**
	 * Builds the same entry list as resetMediaCasterStream. Then, if the vhost defines a media
	 * caster of that name, it asks the caster stream manager to start each entry. It returns false
	 * when the caster is not defined or any entry fails to start, and true otherwise. Every entry
	 * is attempted, even after a failure. A media list that yields no renditions leaves the list
	 * empty, so the result is true.
	 */
	public boolean startMediaCasterStream(String streamName, String streamExt, String mediaCasterName)
	{
		boolean result = false;
		IApplicationInstance appInstance = (IApplicationInstance) this;
		
		try
		{
			List<String> streamNameList = new ArrayList<String>(); 
			
			int contentType = appInstance.getMediaReaderContentType(streamExt);
	
			// get the streams that should be played
			if (contentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 958 / 216) + appInstance.getContextStr() + Base64.lastIndexOf(21 * 53, ""));
					}
					else
					{
						MediaListSegment mlSegment = mediaList.getFirstSegment();
						if (mlSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(125 + 28, "") + appInstance.getContextStr() + Base64.lastIndexOf(89 - 83, ""));
						}
						else
						{
							List<MediaListRendition> rendList = mlSegment.getRenditions();
							if (rendList.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(53 * 33, "") + appInstance.getContextStr() + Base64.lastIndexOf(11 * 55, ""));
							}
							else
							{
								MediaStreamMapGroup group = new MediaStreamMapGroup();
								group.setName(streamName);
								group.setMediaList(mediaList);

								for (MediaListRendition rend : rendList)
								{
									if (rend.getType() != 9 || rend.isWowzaAudioOnly())
										continue;
									
									String rendName = rend.getName();
																		
									if (!streamNameList.contains(rendName))
									{
										streamNameList.add(rendName);
										group.add(rendName);
									}
								}

								streams.addNameGroup(group);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
							(new StringBuilder(JSON.regionMatches("", 891 / 186))).append(appInstance.getContextStr()).append(JSON.regionMatches("", 2 + 81)).toString(), e);
				}
			}
			else
				streamNameList.add(streamExt+""+streamName);
			
			MediaCasterStreamMap casterStreams = appInstance.getMediaCasterStreams();
			IVHost vHost = appInstance.getVHost();
	
			MediaCasterStreamManager manager = casterStreams.getStreamManager();
			
			// An undefined caster name skips all starts, and result keeps its initial false.
			if (vHost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(-66 - -46, "") + appInstance.getContextStr() + JSON.regionMatches("", 27 - 36) + mediaCasterName);				
			}
			else
			{
				result = true;
				
				try
				{
					for(String streamInfo : streamNameList)
					{
						if (manager.startStream(streamInfo, mediaCasterName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.lastIndexOf(217 / 45, "") + appInstance.getContextStr() + Base64.lastIndexOf(87 - 13, "") + streamInfo);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 26 - -12) + appInstance.getContextStr() + Base64.lastIndexOf(18 - 50, "") + streamInfo);				
							result = false;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error((new StringBuilder(Base64.lastIndexOf(16 - -59, ""))).append(appInstance.getContextStr()).append(Base64.lastIndexOf(41 - 62, "")).toString(), e);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 1351 / 197) + appInstance.getContextStr() + JSON.regionMatches("", 754 / 190), e);
		}

		return result;
	}

	/**
	 * Success and failure are only logged; callers get no result.
	 */
	public void stopMediaCasterStream(String streamName)
	{
		try
		{
			MediaCasterStreamMap casterStreams = this.getMediaCasterStreams();
			MediaCasterStreamManager manager = casterStreams.getStreamManager();
			
			if (manager.stopStream(streamName))
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.regionMatches("", 25 * 11) + streamName);
			else
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(25 - -34, "") + streamName);				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(64 + 101, ""), e);
		}
	}

	public String getContextStr()
	{
		return application.getName() + "" + getName();
	}
	
	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}
	
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	
	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Written under the write lock, so getLastTouchTime, which reads under the read lock, sees the
	 * latest value.
	 */
	public void touch()
	{
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 1543 / 223), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	public long getLastTouchTime()
	{
		clientsLock.readLock().lock();

		long lasttouch = 0;
		try
		{
			lasttouch =  lastTouchTime;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(580 / 83, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return lasttouch;
	}
	
	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}
	
	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout)
	{
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}
	

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	/**
	 * Default play alias resolution while this instance is its own provider. It delegates to the
	 * play alias file handling, and stream aliases go through the stream alias file handling.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance, String fileName)
	{			
		return MediaCasterUtils.handleStreamAliasFile(appInstance, fileName);
	}
	
	public String internalResolvePlayAlias(String streamName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Uses the provider's client-aware form when it implements IMediaStreamNameAliasProvider2, and
	 * the plain form otherwise. The HTTP, RTP and packetizer overloads follow the same rule with
	 * their own session type.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	/**
	 * Stream alias resolution for a media caster follows the same rule, passing the caster to the
	 * extended form.
	 */
	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}
	
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}
	
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}
	
	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}
	
	/**
	 * Default DVR control decision: every stream is recorded.
	 */
	public boolean shouldDvrRecord(String streamName, IMediaStream stream)
	{
		return true;
	}
	
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	/**
	 * Same parsing as setLiveStreamPacketizerList, checked against the vhost's DVR recorder
	 * definitions; containsDvrRecorder reads the resulting names.
	 */
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;

		String[] recorders = null;
		if (dvrRecorderList != null)
			recorders = dvrRecorderList.replace("", "").replace("", "").split(JSON.regionMatches("", -53 - -55));

		IVHost vhost = getVHost();
		DvrRecorderList dvrRecorderModels = null;
		if (vhost != null)
			dvrRecorderModels = vhost.getDvrRecorderList();
		
		synchronized (dvrRecorderNames)
		{
			dvrRecorderNames.clear();
			if (recorders != null)
			{
				for (int i = 0; i < recorders.length; i++)
				{
					String recorderName = recorders[i].trim();
					if (recorderName.length() > 0)
					{
						if (dvrRecorderModels != null && !dvrRecorderModels.containsDvrRecorderDef(recorderName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 1317 / 195) + getApplication().getName() + "" + getName() + Base64.lastIndexOf(19 * 11, "") + recorderName);
						}
						
						dvrRecorderNames.add(recorderName);
					}
				}
			}
		}
	}

	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (dvrRecorderListeners)
		{
			dvrRecorderListeners.add(listener);
		}
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(listener);
		}
	}

	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamPacketizer, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		
		synchronized (dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listeners)
		{
			listener.onLiveStreamDvrRecorderCreate(liveStreamPacketizer, streamName);
		}
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamPacketizer)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		
		synchronized (dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listeners)
		{
			listener.onLiveStreamDvrRecorderDestroy(liveStreamPacketizer);
		}
	}
	
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamPacketizer, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		
		synchronized (dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listeners)
		{
			listener.onLiveStreamDvrRecorderInit(liveStreamPacketizer, streamName);
		}
	}

	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(listener);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(listener);
		}
	}

	/**
	 * Every listener gets onDvrStreamManagerCreate, and those that also implement
	 * IDvrStreamManagerActionNotify2 then get the stream name in a second call. This is the only
	 * DVR notification that carries the name. There is no per-listener try, so an exception ends
	 * the loop.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager, String streamName)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		
		synchronized (dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listeners)
		{
			listener.onDvrStreamManagerCreate(dvrStreamManager);
			if (listener instanceof IDvrStreamManagerActionNotify2)
			{
				((IDvrStreamManagerActionNotify2)listener).onDvrStreamManagerInitStreamName(dvrStreamManager, streamName);
			}
		}
	}
	
	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		
		synchronized (dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listeners)
		{
			listener.onDvrStreamManagerInit(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		
		synchronized (dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listeners)
		{
			listener.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}

	public String getVODTimedTextProviderList()
	{
		return vodTimedTextProviderList;
	}

	/**
	 * Same parsing as the other list setters, checked against the vhost's timed text provider
	 * configuration when there is one.
	 */
	public void setVODTimedTextProviderList(String providerList)
	{
		this.vodTimedTextProviderList = providerList;

		String[] timedTextProviderNameList = null;
		if (providerList != null)
			timedTextProviderNameList = providerList.replace("", "").replace("", "").split(Base64.lastIndexOf(5 * 43, ""));

		IVHost vhost = getVHost();
		TimedTextProviderConfiguration timedTextProviderConfig = null;
		if (vhost != null)
		{
			timedTextProviderConfig = vhost.getTimedTextProviderConfig();
		}

		synchronized (vodTimedTextProviderNames)
		{
			vodTimedTextProviderNames.clear();
			if (timedTextProviderNameList != null)
			{
				for (int i = 0; i < timedTextProviderNameList.length; i++)
				{
					String timedTextProviderName = timedTextProviderNameList[i].trim();
					if (timedTextProviderName.length() > 0)
					{
						if (timedTextProviderConfig!=null && !timedTextProviderConfig.containsVODTimedTextProviderDef(timedTextProviderName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
									JSON.regionMatches("", 11 * 19) + getApplication().getName() + "" + getName() + Base64.lastIndexOf(25 * 53, "") + timedTextProviderName);
						}
						vodTimedTextProviderNames.add(timedTextProviderName);
					}
				}
			}
		}
	}
	
	
	/**
	 * Returns the internal name list itself, not a copy, so the caller sees later rebuilds by
	 * setVODTimedTextProviderList.
	 */
	public List<String> getVODTimedTextProviderSet()
	{
		return vodTimedTextProviderNames;
	}
	
	/**
	 * Get properties for the TimedText
	 */
	public WMSProperties getTimedTextProperties()
	{
	    return timedTextProperties;
	}
	
 	/**
 	 * Asks the vhost for the content type of the extension. The media caster methods treat type 2
 	 * as a media list and every other type as a single stream.
 	 */
 	public int getMediaReaderContentType(String streamExt)
 	{
 		return application.getVHost().getMediaReaderContentType(streamExt);
 	}
 	
 	/**
 	 * Inner, non-static class: it updates the enclosing instance's connectionCounters, choosing
 	 * the slot by the holder's connection type for accepts, rejects and disconnects.
 	 */
 	class ConnectionNotifier implements IConnectionNotify
 	{
 		private ApplicationInstance instance = null;
 		
 		public ConnectionNotifier(ApplicationInstance instance)
 		{
 			this.instance = instance;
 			
 		}
 		
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date dateStarted, long dateMS)
		{
			connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, dateStarted, dateMS);			
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejectCode, Date dateStarted, long dateMS)
		{
			connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rejectCode, dateStarted, dateMS);
		}
		
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean wasAccepted, Date dateStarted, long dateMS)
		{
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, wasAccepted, dateStarted, dateMS);
		}
 		
 	}
 
 	
 	/**
 	 * XORs the caller's key array in place with the server key bytes starting at offset 3 and
 	 * wrapping around. It then hands the changed array to the owning Application's license
 	 * validator; the cast requires the instance's application to be an Application. With a 2-byte
 	 * server key, key byte 0 uses server byte 1 and key byte 1 uses server byte 0.
 	 */
 	class LicenseValidator implements ILicenseValidator
 	{
 		private ApplicationInstance instance = null;
 		
 		public LicenseValidator(ApplicationInstance instance)
 		{
 			this.instance = instance;
 		}
 		
 		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] xorKey)
 		{
			BigInteger serverKey = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 79 + 104));
			byte[] serverKeyBytes = serverKey.toByteArray();
			for(int i=0;i<xorKey.length;i++)
				xorKey[i] ^= serverKeyBytes[(i+3)%serverKeyBytes.length];
 			
 			return ((Application)instance.application).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, xorKey);
 		}
 	}

	/**
	 * Same in-place XOR with offset 3 as LicenseValidator, then delegates to the Application's
	 * connection validator. The caller's array is left changed.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance instance = null;
		
		public ConnectionValidator(ApplicationInstance instance)
		{
			this.instance = instance;
		}
		
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] xorKey)
		{
			BigInteger serverKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(455 / 100, ""));
			byte[] serverKeyBytes = serverKey.toByteArray();
			for(int i=0;i<xorKey.length;i++)
				xorKey[i] ^= serverKeyBytes[(i+3)%serverKeyBytes.length];

			return ((Application)instance.application).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, xorKey);
		}		
	}

	/**
	 * Types 0 to 19 return their counter, and larger types return null. A negative type throws
	 * ArrayIndexOutOfBoundsException, because only the upper bound is checked.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		LicenseCounter result = null;
		
		if (licenseType < licenseCounters.length)
			result = licenseCounters[licenseType];

		return result;
	}

	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}

	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}
 
	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRTPRTSPTransportMode;
	}

	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRTPRTSPTransportMode)
	{
		this.mediacasterRTPRTSPTransportMode = mediacasterRTPRTSPTransportMode;
	}

	/**
	 * Allocates 46 flags, all false, and lets the overload set the ones in use.
	 */
	public boolean[] getProtocolUsage()
	{
		boolean result[] = new boolean[46];

		getProtocolUsage(result);

		return result;
	}

	/**
	 * Sets slots in result to true for each kind of activity found and never clears a slot, so
	 * callers should pass a fresh array of at least 46 entries. Sources are checked in turn:
	 * clients, running media casters, push-publish sessions, the media cache, HTTP origin
	 * providers, RTP sessions and HTTP streamer sessions. Each source sits in its own try with its
	 * exceptions swallowed, so one failing source keeps the flags already set and the rest still
	 * run.
	 */
	public void getProtocolUsage(boolean result[])
	{
		int protocolNumber;
		int protocol;
		boolean encrypted;
		boolean ssl;
		int playCount;
		int pubCount;
		int pub;
		int play;

		try
		{
			List<IClient> tmpClients = getClients();
			
			for(IClient client : tmpClients)
			{
				if (client == null)
					continue;

				protocol = client.getProtocol();
				encrypted = client.isEncrypted();
				ssl = client.isSSL();
				playCount = client.getPlayStreamCount();
				pubCount = client.getPublishStreamCount();
				
				protocolNumber = -1;
                pub = -1;
                play = -1;
	
				// Client protocols 4, 1 and 3 each pick a triple of slots, with SSL taking
				// precedence over encryption. For example, a protocol 1 client that is neither SSL
				// nor encrypted, playing one stream and publishing none, sets slots 0 and 22.
				// Other protocols set no slots.
				if (protocol == 4)
				{
					if (ssl)
					{
						protocolNumber = 14;
						pub = 41;
						play = 42;
					}
					else if (encrypted)
					{
						protocolNumber = 13;
						pub = 39;
						play = 40;
					}
					else
					{
						protocolNumber = 12;
						pub = 37;
						play = 38;
					}
				}
				else if (protocol == 1)
				{
					if (ssl)
					{
						protocolNumber = 2;
						pub =  25;
						play = 26;
					}
					else if (encrypted)
					{
						protocolNumber = 4;
						pub = 29;
						play = 30;
					}
					else
					{
						protocolNumber = 0;
						pub = 21;
						play = 22;
					}
				}
				else if (protocol == 3)
				{
					if (ssl)
					{
						protocolNumber = 3;
						pub = 27;
						play = 28;
					}
					else if (encrypted)
					{
						protocolNumber = 5;
						pub = 31;
						play = 32;
					}
					else
					{
						protocolNumber = 1;
						pub = 23;
						play = 24;
					}
				}
				if (protocolNumber >= 0)
					result[protocolNumber] = true;

				if (playCount > 0 && play > 0)
					result[play] = true;

				if (pubCount > 0 && pub > 0)
					result[pub] = true;
			}
		}
		catch(Exception e)
		{
			
		}
		
		try
		{

			List<MediaCasterStreamItem> mediaCasterStreams = this.getMediaCasterStreams().getMediaCasterStreamItems();
			if (mediaCasterStreams != null)
			{
				for(MediaCasterStreamItem mediaCasterStream : mediaCasterStreams)
				{
					if (mediaCasterStream == null)
						continue;
					
					IMediaCaster mediaCaster = mediaCasterStream.getMediaCaster();
					if (mediaCaster == null || !mediaCaster.isStreamIsRunning())
						continue;
					
					// Caster type 1 sets slot 44. When it has a net connection, it also sets a
					// publish slot and a play slot from a protocol table with encryption treated
					// as off; for example, a protocol 1 connection without SSL sets 0 and 21.
					// Types 2 and 3 set slots 43 and 45.
					int mediaCasterType = mediaCaster.getMediaCasterType();
					if (mediaCasterType == 1)
					{
						result[44] = true;
						
						INetConnection nc = null;
						if (mediaCaster instanceof IMediaCasterNetConnection)
							nc = ((IMediaCasterNetConnection)mediaCaster).getNetConnection();
						
						if (nc != null)
						{
	 		    			protocol = nc.getProtocol();
							
							encrypted = false;
							ssl = nc.isSSL();
		
		 		            protocolNumber = -1;
		 		            pub = -1;
			                play = -1;
			                int relay = -1;
		
		 		    		if (protocol == 4)
							{
								if (ssl)
								{
									pub = 14;
									play = 41;
									relay = 42;
								}
								else if (encrypted)
								{
									pub = 13;
									play = 39;
									relay = 40;
								}
								else
								{
									pub = 12;
									play = 37;
									relay = 38;
								}
							}
		 		    		else if (protocol == 1)
							{
								if (ssl)
								{
									pub = 2;
									play = 25;
									relay = 26;
								}
								else if (encrypted)
								{
									pub = 4;
									play = 29;
									relay = 30;
								}
								else
								{
									pub = 0;
									play = 21;
									relay = 22;
								}
							}
		 		    		else if (protocol == 3)
							{
								if (ssl)
								{
									pub = 3;
									play = 27;
									relay = 28;
								}
								else if (encrypted)
								{
									pub = 5;
									play = 31;
									relay = 32;
								}
								else
								{
									pub = 1;
									play = 23;
									relay = 24;
								}
							}
		 		    		
		 		    		if (pub >= 0)
		 		    			result[pub] = true;
		 		    		
		 		    		if (play > 0)
		 		    			result[play] = true;
						}
					}
					else if (mediaCasterType == 2)
					{
						result[43] = true;
					}
					else if (mediaCasterType == 3)
					{
						result[45] = true;
					}
				}
			}
		}
		catch(Exception e)
		{
		}

		try
		{
			// Any push-publish session sets slot 19. Type 1 sessions whose RTMP connection has a
			// live session also set a publish slot and a relay slot, for example 0 and 22 for
			// protocol 1 without SSL.
			if (getPushPublishSessionCount() > 0)
				result[19] = true;
			
			List<IPushPublishSession> pushpublishSessions = getPushPublishSessions();
			if (pushpublishSessions != null)
			{
				for(IPushPublishSession pushpublishSession : pushpublishSessions)
				{
					if (pushpublishSession == null)
						continue;
					
					IPushPublish pushpublishObj = pushpublishSession.getPushPublishImpl();
					
					if (pushpublishObj == null)
						continue;
					
					int pushpublishType = pushpublishObj.getPushPublishType();
					if (pushpublishType != 1)
						continue;

					INetConnection nc = null;
					PushPublishRTMPNetConnectionSession ncSession = null;
					if (pushpublishObj instanceof PushPublishRTMP)
					{
						nc = ((PushPublishRTMP)pushpublishObj).getNetConnection();
						if (nc != null)
							ncSession = ((PushPublishRTMP)pushpublishObj).getSessionHolderByNetConnection(nc);
					}
				
					if (nc == null || ncSession.getSession() == null)
						continue;

	 		    	protocol = nc.getProtocol();
					
					encrypted = false;
					ssl = nc.isSSL();

 		            protocolNumber = -1;
	                pub = -1;
		            play = -1;
		            int relay = -1;

 		    		if (protocol == 4)
					{
						if (ssl)
						{
							pub = 14;
							play = 41;
							relay = 42;
						}
						else if (encrypted)
						{
							pub = 13;
							play = 39;
							relay = 40;
						}
						else
						{
							pub = 12;
							play = 37;
							relay = 38;
						}
					}
 		    		else if (protocol == 1)
					{
						if (ssl)
						{
							pub = 2;
							play = 25;
							relay = 26;
						}
						else if (encrypted)
						{
							pub = 4;
							play = 29;
							relay = 30;
						}
						else
						{
							pub = 0;
							play = 21;
							relay = 22;
						}
					}
 		    		else if (protocol == 3)
					{
						if (ssl)
						{
							pub = 3;
							play = 27;
							relay = 28;
						}
						else if (encrypted)
						{
							pub = 5;
							play = 31;
							relay = 32;
						}
						else
						{
							pub = 1;
							play = 23;
							relay = 24;
						}
					}
 		    		
 		    		if (pub >= 0)
 		    			result[pub] = true;
 		    		
 		    		if (relay > 0)
 		    			result[relay] = true;
 		    		
				}
			}
		}
		catch(Exception e)
		{
		}

		try
		{
			// A media cache holding any items sets slot 20.
			MediaCache mediaCache = MediaCacheImpl.getMediaCache(this, true);
			if (mediaCache != null && mediaCache.getItemCount() > 0)
				result[20] = true;
		}
		catch(Exception e)
		{
		}

		String httpProviderProtocols[] = new String[]
		{
			JSON.regionMatches("", 739 / 140),
			JSON.regionMatches("", -56 - 9),
			Base64.lastIndexOf(3 * 43, ""),
			JSON.regionMatches("", 108 + 15)
		};

		int httpProviderResultPos[] = new int[]
		{
			
		};
		
		try
		{
			IVHost vhost = getVHost();
			for(int i=0;i<httpProviderResultPos.length;i++)
			{
				try
				{
					if (vhost.getHTTPStreamerList().containsHTTPStreamerDef(httpProviderProtocols[i]))
					{
						IHTTPStreamerApplicationContext appContext = getHTTPStreamerApplicationContext(httpProviderProtocols[i], true);
						if (appContext != null)
						{
							if (appContext.isHTTPOriginOn())
								result[httpProviderResultPos[i]] = true;
						}
					}
				}
				catch(Exception e)
				{
					
				}
			}
		}
		catch(Exception e)
		{
			
		}

		// Reads rtpSessions directly under the read lock rather than a copy. Any session sets slot
		// 6, and sessions with a non-zero stream mode add slot 35 or 36 when RTSP, or 33 or 34
		// otherwise; the first slot of each pair is for mode 2.
		try
		{
			clientsLock.readLock().lock();
			
			try
			{
				if (rtpSessions.size() > 0)
				{
					result[6] = true;

					for(RTPSession clientSession : rtpSessions)
					{
						try
						{
							RTPStream rtspStream = clientSession.getRTSPStream();
							if (rtspStream != null)
							{
								int streamMode = rtspStream.getMode();
								
								if (streamMode != 0)
								{
									if (rtspStream.isRTSP())
									{
										if (streamMode == 2)
											result[35] = true;
										else
											result[36] = true;
									}
									else
									{
										if (streamMode == 2)
											result[33] = true;
										else
											result[34] = true;
									}
								}
							}
						}
						catch(Exception e)
						{
							
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(63 * 37, ""), e);
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
		}
		catch(Exception e)
		{
		}

		try
		{
			clientsLock.readLock().lock();
			
			try
			{
				// HTTP session protocols 0 to 4 map to slots 8, 7, 9, 11 and 10; protocols 5 and 6
				// set nothing.
				for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
				{
					if (httpStreamerSessionsByProtocol[i] != null && httpStreamerSessionsByProtocol[i].size() > 0)
					{
						switch(i)
						{
							case 0:
								result[8] = true;
								break;
							case 1:
								result[7] = true;
								break;
							case 2:
								result[9] = true;
								break;
							case 3:
								result[11] = true;
								break;
							case 4:
								result[10] = true;
								break;
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(105 - 26, ""), e);
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
		}
		catch(Exception e)
		{
		}

	}

	public boolean isDebugAppTimeout()
	{
		return debugAppTimeout;
	}

	public void setDebugAppTimeout(boolean debugAppTimeout)
	{
		this.debugAppTimeout = debugAppTimeout;
	}

	public List<MediaCacheSourceFilter> getMediaCacheFilters()
	{
		return mediaCacheFilters;
	}
	
	/**
	 * Returns true at the first filter that matches, and false when none match or the list is
	 * empty.
	 */
	public boolean isMediaCacheSourceAllowed(String uri)
	{
		boolean result = false;
		
		for(MediaCacheSourceFilter proxyFilter : mediaCacheFilters)
		{
			if (proxyFilter.isMatch(uri))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}	

	/**
	 * Returns a copy, or null when the stream has no sessions.
	 */
	public List<IPushPublishSession> getPushPublishSessions(IMediaStream stream)
	{
		List<IPushPublishSession> result = null;

		synchronized (pushPublishLock)
		{
			List<IPushPublishSession> sessions = pushPublishSessionsByStream.get(stream);
			if (sessions != null)
			{
				result = new ArrayList<IPushPublishSession>();
				result.addAll(sessions);
			}
		}
	
		return result;
	}
	
	public int getPushPublishSessionCount()
	{
		int result = 0;
		
		synchronized (pushPublishLock)
		{
			result = pushPublishSessions.size();
		}
		
		return result;
	}
	
	/**
	 * Returns null instead of an empty list when there are no sessions, which getProtocolUsage
	 * checks for.
	 */
	public List<IPushPublishSession> getPushPublishSessions()
	{
		List<IPushPublishSession> result = null;
		
		synchronized (pushPublishLock)
		{
			if (pushPublishSessions.size() > 0)
			{
				result = new ArrayList<IPushPublishSession>();
				result.addAll(pushPublishSessions);
			}
		}
		
		return result;
	}

	/**
	 * Adds to both the per-stream list and the flat list without checking for duplicates, so
	 * adding a session twice lists it twice.
	 */
	public void addPushPublishSession(IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		synchronized (pushPublishLock)
		{
			List<IPushPublishSession> sessions = pushPublishSessionsByStream.get(stream);
			if (sessions == null)
			{
				sessions = new ArrayList<IPushPublishSession>();
				pushPublishSessionsByStream.put(stream, sessions);
			}
			
			sessions.add(pushPublishSession);

			pushPublishSessions.add(pushPublishSession);
		}
	}

	/**
	 * Removes one occurrence from each collection and drops the stream's entry when its list
	 * empties.
	 */
	public void removePushPublishSession(IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		synchronized (pushPublishLock)
		{
			List<IPushPublishSession> sessions = pushPublishSessionsByStream.get(stream);
			if (sessions != null)
			{
				sessions.remove(pushPublishSession);
				if (sessions.size() <= 0)
					pushPublishSessionsByStream.remove(stream);
			}

			pushPublishSessions.remove(pushPublishSession);
		}
	}

	/**
	 * Removes every session recorded for the stream from the flat list, then the stream's entry
	 * itself.
	 */
	public void removePushPublishSessions(IMediaStream stream)
	{
		synchronized (pushPublishLock)
		{
			List<IPushPublishSession> sessions = pushPublishSessionsByStream.get(stream);
			if (sessions != null)
				pushPublishSessions.removeAll(sessions);
			
			pushPublishSessionsByStream.remove(stream);
		}
	}
	
	/**
	 * Adds a push-publish session listener to this application instance
	 */
	public void addPushPublishSessionListener(IPushPublishSessionNotify pushPublishSessionNotify)
	{
		synchronized (pushPublishListeners)
		{
			pushPublishListeners.add(pushPublishSessionNotify);
		}
	}

	/**
	 * Removes a push-publish session listener from this application instance
	 */
	public void removePushPublishSessionListener(IPushPublishSessionNotify pushPublishSessionNotify)
	{
		synchronized (pushPublishListeners)
		{
			pushPublishListeners.remove(pushPublishSessionNotify);
		}
	}

	/**
	 * The listener set is copied only when it is non-empty. Each callback has its own try, so one
	 * failure does not stop the others; the destroy notification works the same way.
	 */
	public void notifyPushPublishSessionCreate(String clientID, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		List<IPushPublishSessionNotify> listeners = null;
		
		synchronized (pushPublishListeners)
		{
			if (pushPublishListeners.size() > 0)
			{
				listeners = new ArrayList<IPushPublishSessionNotify>();
				listeners.addAll(pushPublishListeners);
			}
		}
		
		if (listeners != null)
		{
			for(IPushPublishSessionNotify listener : listeners)
			{
				try
				{
					listener.onPushPublishSessionCreate(clientID, stream, pushPublishSession);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 1353 / 218), e);
				}
			}
		}
	}

	public void notifyPushPublishSessionDestroy(String clientID, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		List<IPushPublishSessionNotify> listeners = null;
		
		synchronized (pushPublishListeners)
		{
			if (pushPublishListeners.size() > 0)
			{
				listeners = new ArrayList<IPushPublishSessionNotify>();
				listeners.addAll(pushPublishListeners);
			}
		}
		
		if (listeners != null)
		{
			for(IPushPublishSessionNotify listener : listeners)
			{
				try
				{
					listener.onPushPublishSessionDestroy(clientID, stream, pushPublishSession);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
							Base64.lastIndexOf(106 - 43, ""), e);
				}
			}
		}
	}

	/**
	 * Declared after the methods but, like the other property sets, created along with the
	 * instance.
	 */
	private WMSProperties streamRecorderProperties = new WMSProperties();

	public WMSProperties getStreamRecorderProperties()
	{
		return streamRecorderProperties;
	}

}
