/*
 * Runs one virtual host of the media server. It loads the host's configuration, keeps a registry
 * of connected clients keyed by id and of loaded applications keyed by name, and guards both maps
 * with a single reentrant read/write lock. It also owns the host's socket acceptors, session map,
 * thread pools, counters and startup streams. The expected order of calls is construction,
 * setServer, then init(homePath), which loads config, starts logging, the watchdog, the pools and
 * the idle workers; shutdown later tears these down in roughly reverse order. The watchdog calls
 * doWatchdog repeatedly for housekeeping. The inner validator and notifier classes sit between
 * application-level counters and the host's counters, and they carry a checksum buffer that is
 * XORed with keys from a shared map.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.livestreamrecord.manager.LiveStreamRecordManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerConfigUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;

public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator
{
	
	/**
	 * These public constants are read by name elsewhere; loadConfigFiles in this class builds its
	 * file names through its own lookups and does not read these fields.
	 */
	public static final String XMLFILE_RESOURCE_PREFIX = "";
	public static final String XMLFILE_RESOURCE_PATH = "";
	
	public static final String AUTHENTICATION_XML = "";
	
	public static final String STREAMS_XML = "";
	public static final String MEDIAREADERS_XML = "";
	public static final String MEDIAWRITERS_XML = "";
	public static final String MP3TAGS_XML = "";
	public static final String CEACAPTIONCONVERSION_XML = "";
	public static final String HTTPSTREAMERS_XML = "";
	public static final String LIVESTREAMPACKETIZERS_XML = "";
	public static final String LIVESTREAMTRANSCODERS_XML = "";
	public static final String DVR_XML = "";
	public static final String VHOST_XML = "";
	public static final String MEDIACASTERS_XML = "";
	public static final String RTP_XML = "";
	public static final String STARTUPSTREAMS_XML = "";
	public static final String TIMEDTEXTPROVIDERS_XML = "";
	public static final String MEDIACACHESOURCETEMPLATES_XML = "";
	public static final String HOSTPORTTEMPLATES_XML = "";
	public static final String PUSHPUBLISHPROFILES_XML = "";
	
	/**
	 * Initial value of netConnectionIdleFrequency; the setter can replace it once config is
	 * loaded.
	 */
	public static final int NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT =	250;
	/**
	 * Initial value of unidentifiedSessionTimeout. closeUnidentifiedSessions scans at most once
	 * per half of this value, so with 30000 a scan runs only after more than 15000 ms have passed
	 * since the previous one.
	 */
	public static final int UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT = 30000;
		
	/**
	 * Installed on each of the host's license counters in the constructor. It adds a host-level
	 * cap on top of whatever the server-wide license validator decides.
	 */
	class LicenseValidator implements ILicenseValidator
	{
    	private VHost vhost = null;
    	
    	public LicenseValidator(VHost vhost)
    	{
            this.vhost = vhost;    		
    	}
		
		/**
		 * The caller's checksum buffer is changed in place before it is handed on, so the server
		 * validator sees the XORed bytes and not the originals.
		 */
		public boolean validateLicense(LicenseCounter lc, LicenseHolder lh, byte[] checksum)
		{
			// Key bytes come from a BigInteger stored in a shared static map; the index (i+2) %
			// key length wraps, so a key shorter than the checksum is reused cyclically.
			byte[] skey = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("",27*29))).toByteArray();
			for(int i=0;i<checksum.length;i++)
	    	{
	    		checksum[i] ^= skey[(i+2)%skey.length];
	    	}
			
			
			// The license type indexes the host's counter array, which has 20 slots;
			// getLicenseCounter returns null for a type of 20 or more, so the type must stay below
			// that.
			int license_type = lc.getLicenseType();
			long currCount = vhost.getLicenseCounter(license_type).getCurrent();
			boolean isValid = true;

			switch(license_type)
			{
				// Type 1 is capped by the transcoder list's maximum concurrent transcodes, and a
				// maximum of 0 or less means no cap. For example, with a maximum of 4 and 4
				// already counted, the request is refused; with 3 counted it passes.
				case 1:
				{
					int maxCount = vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if (maxCount > 0 && currCount >= maxCount)
					{
						isValid = false;
					}
					break;
				}
				default:
				{
					break;
				}
			}
			
			// The server validator comes first in the && expression, so it runs on every call,
			// even when the local cap has already failed; the request passes only if both checks
			// agree.
			return ((Server)vhost.server).getLicenseValidator().validateLicense(lc, lh, checksum) && isValid;
		}
	}

	/**
	 * Used for the host's connections: the server validator decides first, and then this host's
	 * own connection limit can override an accept.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
    	private VHost vhost = null;
    	
    	public ConnectionValidator(VHost vhost)
    	{
            this.vhost = vhost;    		
    	}
		
		public boolean validateConnection(ConnectionCounter cc, ConnectionHolder ch, byte[] checksum)
		{
			// Same in-place XOR of the checksum as in LicenseValidator, with the key taken from
			// the shared map and offset by 2, done before the server validator reads it.
			byte[] skey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(587/141,""))).toByteArray();
			for(int i=0;i<checksum.length;i++)
	    	{
	    		checksum[i] ^= skey[(i+2)%skey.length];
	    	}
			
			// The server check always runs and its result is kept, even though the local limit
			// test below may still return false.
			boolean isValid = ((Server)vhost.server).getConnectionValidator().validateConnection(cc, ch, checksum);
			
			// A limit of 0 or less disables the host cap. With a limit of 100 and 100 current
			// connections, the request is rejected and the admin notifier is told about the
			// client.
			int connectionLimit = vhost.getConnectionLimit();
			if (connectionLimit > 0 && vhost.getConnectionCounter().getCurrent() >= connectionLimit)
			{
				// The admin notification is best effort: a missing client skips it, and any
				// exception is swallowed so the rejection still returns false.
				try
				{
					IClient client = ch.getClient();
					if (client != null)
						AdminServerNotifier.sendConnectionLicenseLimit(client, Base64.lastIndexOf(27*29, ""));
				}
				catch(Exception e) {}
				
				return false;
			}

			return isValid;
		}
	}

	/**
	 * getApplication attaches one instance per license type to each new application. Each callback
	 * forwards the application's license event to the host counter of the same type, then checks
	 * the checksum buffer that the counter handled.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vhost = null;
		private byte[] expectedChecksum = null;

        public LicenseNotifier(VHost vhost)
        {
            this.vhost = vhost;          

            // The expected value starts as a copy of the shared template bytes, so the template
            // itself is never changed.
            this.expectedChecksum = new byte[ModuleConnect.lc.length];
		    System.arraycopy(ModuleConnect.lc, 0, this.expectedChecksum, 0, ModuleConnect.lc.length);
		    
    		// The expected bytes are XORed with a key from the shared map at offset 11. The result
    		// is fixed for the notifier's lifetime and is compared in verifyChecksum.
    		byte[] skey = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("",-36-(-30)))).toByteArray();
    		for(int i=0;i<this.expectedChecksum.length;i++)
    		{
    			this.expectedChecksum[i] ^= skey[(i+11)%skey.length];
    		}			

        }

		/**
		 * XORs the returned buffer with a second key at offset 8 and compares it byte by byte with
		 * the expected bytes. The first mismatch logs both values and ends the whole JVM through
		 * System.exit(0), so a counter that mishandles the buffer stops the process and not just
		 * this host.
		 */
		private final void verifyChecksum(byte[] checksum)
		{
			byte[] skey = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("",903/145))).toByteArray();
			// The loop length is the template length, so the checksum passed in must be at least
			// that long; the callbacks below always allocate exactly that size.
			for(int i=0;i<ModuleConnect.lc.length;i++)
	    	{
	    		checksum[i] ^= skey[(i+8)%skey.length];
	    		if (checksum[i] != this.expectedChecksum[i])
	    		{
	    			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(656/111,"")+checksum[i]+""+expectedChecksum[i]);
	    			System.exit(0);
	    		}
	    	}
		}

		/**
		 * Each callback gives the counter a fresh copy of the expected bytes, lets the counter
		 * work on it, then requires that one more XOR turns it back into the expected value.
		 */
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date sessionDate, long clientId)
		{
			byte[] checksum = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedChecksum, 0, checksum, 0, checksum.length);
			this.vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(licenseHolder, sessionDate, clientId, checksum);
			verifyChecksum(checksum);
		}

		/**
		 * Rejections are recorded on the host counter of the same license type, together with the
		 * limit that caused them.
		 */
		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int limit, Date sessionDate, long clientId)
		{
			byte[] checksum = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedChecksum, 0, checksum, 0, checksum.length);
			this.vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(licenseHolder, limit, sessionDate, clientId, checksum);
			verifyChecksum(checksum);
		}

		/**
		 * Disconnects decrement the matching host counter. isRejected is passed through so the
		 * counter can tell a rejected session from an accepted one.
		 */
		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean isRejected, Date sessionDate, long clientId)
		{
			byte[] checksum = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedChecksum, 0, checksum, 0, checksum.length);
			this.vhost.getLicenseCounter(licenseCounter.getLicenseType()).decrement(licenseHolder, isRejected, sessionDate, clientId, checksum);
			verifyChecksum(checksum);
		}

	}

	/**
	 * Same pattern as LicenseNotifier, for connections. getApplication attaches one to each new
	 * application's connection counter, and every event updates both the host's total counter and
	 * its per-connection-type counter.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vhost = null;
		private byte[] expectedChecksum = null;

        public ConnectionNotifier(VHost vhost)
        {
            this.vhost = vhost;          

            this.expectedChecksum = new byte[ModuleConnect.lc.length];
		    System.arraycopy(ModuleConnect.lc, 0, this.expectedChecksum, 0, ModuleConnect.lc.length);
		    
    		// Builds the expected checksum from the shared template and a key at offset 11, as
    		// LicenseNotifier does.
    		byte[] skey = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("",9*23))).toByteArray();
    		for(int i=0;i<this.expectedChecksum.length;i++)
    		{
    			this.expectedChecksum[i] ^= skey[(i+11)%skey.length];
    		}			

        }

		/**
		 * A mismatch after the offset-8 XOR logs the two bytes and calls System.exit(0), which
		 * stops the server process.
		 */
		private final void verifyChecksum(byte[] checksum)
		{
			byte[] skey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(45*33,""))).toByteArray();
			for(int i=0;i<ModuleConnect.lc.length;i++)
	    	{
	    		checksum[i] ^= skey[(i+8)%skey.length];
	    		if (checksum[i] != this.expectedChecksum[i])
	    		{
	    			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("",15*49)+checksum[i]+""+expectedChecksum[i]);
	    			System.exit(0);
	    		}
	    	}
		}

		/**
		 * Only the total counter takes the checksum. The per-type counter is indexed by the
		 * holder's connection type, which must be 0 to 7 because the array has 8 slots.
		 */
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date sessionDate, long clientId)
		{
			byte[] checksum = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedChecksum, 0, checksum, 0, checksum.length);
			this.vhost.connectionCounter.incrementAccept(connectionHolder, sessionDate, clientId, checksum);
			this.vhost.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, sessionDate, clientId);
			verifyChecksum(checksum);
		}

		/**
		 * Rejections update the total and per-type counters in the same order as accepts, then the
		 * buffer is verified.
		 */
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int limit, Date sessionDate, long clientId)
		{
			byte[] checksum = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedChecksum, 0, checksum, 0, checksum.length);
			this.vhost.connectionCounter.incrementReject(connectionHolder, limit, sessionDate, clientId, checksum);
			this.vhost.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, limit, sessionDate, clientId);
			verifyChecksum(checksum);
		}

		/**
		 * Disconnects decrement both counters; the checksum travels only through the total
		 * counter's decrement.
		 */
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean isRejected, Date sessionDate, long clientId)
		{
			byte[] checksum = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedChecksum, 0, checksum, 0, checksum.length);
			this.vhost.connectionCounter.decrement(connectionHolder, isRejected, sessionDate, clientId, checksum);
			this.vhost.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, isRejected, sessionDate, clientId);
			verifyChecksum(checksum);
		}

	}
	
	// Basic vHost state variables
    /** Connected clients indexed by client id */
    private Map<Integer, IClient> clientsById = new HashMap<Integer, IClient>();
    /** Application objects indexed by name (key=applicationName value=Application) */
    private Map applicationsByName = new HashMap();
    /** vHost-specific NetClient ID management */
    private ClientID clientIds = new ClientID(100);
    /** vHost-specific NetConnectionConnection ID management */
    private NetConnectionID netConnectionIds = new NetConnectionID(100);
    /** vHost-specific MediaCasterConnection ID management */
    private MediaCasterID mediaCasterIds = new MediaCasterID(100);
    /** NetClient timeout in milliseconds */
	private int clientTimeout = 90000;
	/**
	 * These values are read by init and by the watchdog paths and can be replaced while config is
	 * loaded. The idle workers, for example, take their count, poll frequency and minimum wait
	 * from fields 375 to 377 only when init runs.
	 */
	private int clientIdleFrequency = 250;					// 4x per second
	private int rtpIdleFrequency = 1000;					// 1x per second
    private int netConnectionIdleFrequency = NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT;
	private int applicationTimeout = 6000;					// in milliseconds
	private int pingTimeout = 12000;							// in milliseconds
	/**
	 * Kept for callers through its getter and setter; nothing in this class reads it.
	 */
	private int validationFrequency = 8000;
	/**
	 * Maximum pending write bytes, exposed through its getter and setter; nothing in this class
	 * reads the value.
	 */
	private int maximumPendingWriteBytes = 0;
	/**
	 * 512*1024 is 524288 bytes of pending reads allowed by default.
	 */
	private int maximumPendingReadBytes = 512*1024;
	private int maximumSetBufferTime = 0;
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;					// in milliseconds
	private int idleMinimumWaitTime = 5;					// in milliseconds (allows a minimum wait between checks)
	
	private int keepAliveTimeout = 2000;					// milliseconds
	/**
	 * Set to 0 or less to turn off the periodic closing of sessions that never identified
	 * themselves.
	 */
	private int unidentifiedSessionTimeout = UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT;		// milliseconds
	/**
	 * -1 means no scan has run yet, which makes the first closeUnidentifiedSessions call scan
	 * straight away.
	 */
	private long lastUnidentifiedSessionCheck = -1;
	/**
	 * A pool size of 0 means init creates no pool of its own, and the matching getter falls back
	 * to the server-wide pool.
	 */
	private int coreTransportPoolSize = 0;
	private int coreHandlerPoolSize = 0;
	/**
	 * Passed to ioScheduler.init during init, so it has to be set before init runs.
	 */
	private int fileIOPoolSize = 20;

    /** Our vHost watchdog thread */
    private VHostWatchdog watchdogThread = null;
    /** List of host/port objects */
    private HostPortList hostPortsList = new HostPortList();
    /** Admin interface host/port */
    private HostPort adminInterfaceHostPort = null;
    
    private int netConnectionProcessorCount = 2;
    /** Default local host/port for netConnection connections */
    private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
    private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
    private MediaCasterList mediaCasterList = new MediaCasterList();
    /** Authentication information */
    private AuthenticationList authenticationList = new AuthenticationList();
    /** Client socket acceptors */
    private Map acceptors = new HashMap();
    
    /** Set of known stream types */
    private StreamList streamTypes = new StreamList();
    /**
     * Filled from config in loadConfigFiles. getMediaReaderContentType looks up readers here by
     * lower-cased extension.
     */
    private MediaReaderList mediaReaders = new MediaReaderList();
    private MediaWriterList mediaWriters = new MediaWriterList();
    
    // Config file stuff
    /** Path to home directory for Application and config files */
    private String homePath = null;
    /** properties to be accessed by modules */
    protected WMSProperties properties = new WMSProperties();
    /** properties for server config */
    protected WMSProperties managerProperties = new WMSProperties();
    
    private ThreadPool transportThreadPool = null;
    private ThreadPool handlerThreadPool = null;
    
    /** name for this vhost instance */
    private String name;
    private NetConnectionConnection netConnectionConnection = null;
    private MediaCasterConnection mediaCasterConnection = null;
    private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();
	
	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
    /**
     * One IO counter per connection type, and connectionCounters uses the same 8 slots. The
     * constructor fills both arrays in one loop, so their lengths have to stay equal.
     */
    private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
    private ConnectionCounter connectionCounter = new ConnectionCounter();
    /**
     * One counter per license type (0 to 19). Each is created with its index as its type and uses
     * licenseValidator.
     */
    private LicenseCounter[] licenseCounters = new LicenseCounter[20];
    /**
     * Field initializers run before the constructor body, so this validator already exists when
     * the constructor's loop attaches it to every license counter.
     */
    private LicenseValidator licenseValidator = new LicenseValidator(this);
    private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
    private ConnectionValidator connectionValidator = new ConnectionValidator(this);
    /**
     * Set by setServer. Both validators cast it to Server, so it must be set before any validation
     * happens.
     */
    private IServer server = null;
    private ElapsedTimer runningTimer = new ElapsedTimer();
    /**
     * 0 means no host-level connection cap, as tested in ConnectionValidator.
     */
    private int connectionLimit = 0;
	public Map mp3TagMap = new HashMap();
    public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext();
    
    /**
     * Guards clientsById and applicationsByName. Reentrancy is required: shutdown and
     * shutdownApplication hold the write lock while calling removeApplication and getApplication,
     * which take it again, and startStartupStreamsInternal holds the write lock while
     * getApplication takes the read lock.
     */
    private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();

    private boolean removeApplications = true;
    private IdleWorkersUtil idleWorkers = null;
    /**
     * Holds the IO sessions of this host. killClient, killRTSPSession and
     * closeUnidentifiedSessions all scan it to find sessions to close.
     */
    private VHostSessionMap sessionMap = new VHostSessionMap(this);
    
    /**
     * The constructor sets this path through the setter, which also loads outputStreamClass;
     * getOutputStream then makes a new instance of that class on each call.
     */
    private String byteArrayOutputStreamBaseClassPath = "";
    private Class outputStreamClass = null;
    
    private RTPContext rtpContext = new RTPContext(this);
    private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
    private TranscoderVODContext transcoderVODContext = new TranscoderVODContext(this);
    
    private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
    private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();

    private boolean shuttingDown = false;

	/**
	 * Taken from the server instance, so client ids come from one generator shared across hosts;
	 * removeClient hands ids back to it.
	 */
	private RandomIdGenerator clientIdGenerator = null;
    private Properties dynamicLogProperties = null;
    
    private UDPTransportManager udpTransportManager = new UDPTransportManager();
    private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
    /**
     * Accessed only inside synchronized blocks on this map. initHTTPStreamerAdapters copies the
     * values out before calling init on them.
     */
    private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();

    private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
    private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
    private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();

    private DvrRecorderList dvrRecorderList = new DvrRecorderList();
    
    /**
     * addStartupStream appends under this list's monitor; start and stop read the list in order.
     */
    private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
    private int startupStreamsDelayTime = 0;
    
    private ILiveStreamRecordManager liveStreamRecordManager = new LiveStreamRecordManager();

	private boolean startupStreamsEnabled = true;

	/**
	 * Defaults to this host's own validation; setters let another validator take over for HTTP
	 * streamer and RTSP requests.
	 */
	private IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator = this;
	private int httpStreamerMaxPathLen = 2048;
    
	private int rtspMaxPathLen = 2048;
	private IVHostRTSPRequestValidator rtspRequestValidator = this;
	
	private PushPublishContext pushPublishContext = new PushPublishContext(this);
	
	private DvrStoreList dvrStoreList = new DvrStoreList();
    /**
     * Instantiates a new vHost.
     *
     * @param name the name for this vHost
     */
    public VHost(String name)
    {
        // The order matters: the connections take this host in their constructors,
        // clientIdGenerator needs Server.getInstance() to exist already, and initExtension runs
        // last so the extension sees a fully built host.
        this.name = name;
        this.netConnectionConnection = new NetConnectionConnection(this);
        this.mediaCasterConnection = new MediaCasterConnection(this);
		this.idleWorkers = new IdleWorkersUtil();
		this.clientIdGenerator = Server.getInstance().getClientIdGenerator();
		this.setByteArrayOutputStreamBaseClassPath(Base64.lastIndexOf(-58-(-7),""));
		
		// One loop fills both 8-slot arrays, relying on their equal lengths.
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		// Each license counter gets its own index as its type, so getLicenseCounter(t) returns the
		// counter for type t.
		for(int i=0;i<this.licenseCounters.length;i++)
		{
			this.licenseCounters[i] = new LicenseCounter(i);
			this.licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		initExtension();
    }
    
    /**
     * Loads an optional extension class by name through reflection, makes an instance with its
     * no-arg constructor and calls a method on it that takes this host. The instance and its class
     * are then stored in properties so invokeExtension can find them. Any failure, including a
     * class that is not present, is ignored, so the host runs without the extension and later
     * invokeExtension calls do nothing.
     */
    private final void initExtension()
    {
    	try
    	{
	    	Class c = Class.forName(JSON.regionMatches("",51*15));
	    	if (c != null)
	    	{
	    		Object o = c.newInstance();
	    		if (o != null)
	    		{
		    		Method m = c.getMethod(Base64.lastIndexOf(-33-(-59),""), new Class[] { IVHost.class });
		    		if (m != null)
		    		{
		    			m.invoke(o, new Object[] { this });
		    			this.properties.put(Base64.lastIndexOf(709/144,""), o);
		    			this.properties.put(Base64.lastIndexOf(7*33,""), c);
		    		}
	    		}
	    	}
    	}
    	catch(Exception e) {}
    }
    
    /**
     * Calls a no-arg method with the given name on the extension stored by initExtension. When no
     * extension was stored, or the method is missing or throws, the call silently does nothing.
     */
    private final void invokeExtension(String methodName)
    {
    	try
    	{
	    	Class c = (Class)this.properties.get(JSON.regionMatches("",-31-58));
	    	if (c != null)
	    	{
	    		Object o = this.properties.get(Base64.lastIndexOf(41*11,""));
	    		if (o != null)
	    		{
		    		Method m = c.getMethod(methodName, new Class[] {  });
		    		if (m != null)
		    			m.invoke(o, new Object[] {  });
	    		}
	    	}
    	}
    	catch(Exception e) {}    	
    }
    
    /**
     * Forwards to the extension; init calls this as its last step. The start and stop variants
     * below are not called anywhere in this class.
     */
    public void initWinMedia()
    {
    	invokeExtension(JSON.regionMatches("",-10-(-48)));
    }
    
    public void startWinMedia()
    {
    	invokeExtension(JSON.regionMatches("",52+5));
    }
    
    public void stopWinMedia()
    {
    	invokeExtension(JSON.regionMatches("",56-54));
    }
    
    /**
     * Must be called before any license or connection validation, because both validators cast
     * this field to Server.
     */
    @NoMBean
    public void setServer(IServer server)
    {
        this.server = server;
	}
	
    @NoMBean
    public void init(String homePath)
    {
    	this.homePath = normalizePath(homePath);
    	
        loadConfigFiles();
        
        initLogging();
        
        this.watchdogThread = new VHostWatchdog(this, 500);
        this.watchdogThread.setName(Base64.lastIndexOf(98+101, ""));
        this.watchdogThread.setDaemon(true);
        this.watchdogThread.start();
        
       	this.ioScheduler.init(this.fileIOPoolSize);
        // A host pool is created only for a positive size. Otherwise the transport and handler
        // getters fall back to the server-wide pools.
        if (this.coreTransportPoolSize > 0)
        {
        	this.transportThreadPool = new ThreadPool(this,Base64.lastIndexOf(39*51,"")+this.name);
        	this.transportThreadPool.init(this.coreTransportPoolSize);
        }
        if (this.coreHandlerPoolSize > 0)
        {
        	this.handlerThreadPool = new ThreadPool(this,JSON.regionMatches("",61+121)+this.name );
        	this.handlerThreadPool.init(this.coreHandlerPoolSize);
        }
        
        this.idleWorkers.setWorkerCount(this.getIdleWorkerCount());
        this.idleWorkers.setPollFreq(this.getIdleCheckFrequency());
        this.idleWorkers.setMinimumWaitTime(this.getIdleMinimumWaitTime());
        this.idleWorkers.start();
        
        this.udpTransportManager.init(this);
        
        this.rtpContext.init();
        this.httpStreamerContext.init();
        
        this.liveStreamRecordManager.init(this);
        
        // The startup stream delay may be overridden from the host properties, with the current
        // field value as the default when the property is absent.
        this.startupStreamsDelayTime = this.properties.getPropertyInt(Base64.lastIndexOf(9+16,""), this.startupStreamsDelayTime);
        
        initWinMedia();
    }
    
    /**
     * Returns false whenever the server config comes from a URL. Otherwise it compares the home
     * path with the server home as java.io.File objects, which is a lexical path comparison that
     * resolves neither relative parts nor links.
     */
    public boolean isHomePathAppPath()
    {
    	if (Bootstrap.isServerURLConfig())
    		return false;
    	
    	String appPath = Bootstrap.getServerHome(1);
    	return (new File(this.homePath).equals(new File(appPath))); 
    }
    
    /**
     * Sets up logging for this host only when it has its own home. A log config file under the
     * home path wins; otherwise, if a config URL exists, the host name is added to that URL and
     * the result is used; if there is neither, nothing is set up here.
     */
    private final void initLogging()
    {
    	if (!isHomePathAppPath())
    	{
            String vhostLogFile = this.homePath+File.separatorChar+JSON.regionMatches("",53*29)+File.separatorChar+JSON.regionMatches("",35*7);
            if ((new File(vhostLogFile)).exists())
            	WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(vhostLogFile), this);
            else
            {
            	String bootLogUrl = Bootstrap.getConfigURL();
    			if (bootLogUrl != null)
    			{
    				bootLogUrl = URLUtils.appendParamsToUrl(bootLogUrl, 
        					JSON.regionMatches("",57*13)+URLUtils.encodeValue(this.getName()) +
        					JSON.regionMatches("",86+114)+URLUtils.encodeValue(JSON.regionMatches("",5*3)));
    				
   					WMSLoggerFactory.initializeLogging(bootLogUrl, this);
    			}
            }
    	}
    }

    /**
     * The protocol contexts and idle workers stop first. Then, under the write lock, every client
     * is killed and every application removed, and after the lock is released the watchdog, the
     * pools and the IO scheduler stop.
     */
    public void shutdown()
    {
        List list = new ArrayList();
        
        rtpContext.shutdown();
        httpStreamerContext.shutdown();
        transcoderVODContext.shutdown();
        
        idleWorkers.halt();
        
        // stop all clients and remove applications
        WMSReadWriteLock lock = getApplicationLock();
        lock.writeLock().lock();
        try
        {
	        // The ids are copied first because killClient ends in removeClient, which removes
	        // entries from clientsById; iterating the live key set would fail.
	        list.addAll(clientsById.keySet());
	        Iterator iter = list.iterator();
	        while(iter.hasNext())
	        {
	        	int clientId = ((Integer)iter.next()).intValue();
	        	killClient(clientId);
	        }
	        list.clear();
	        
	        // Application names are copied before any removal, because removeApplication deletes
	        // from applicationsByName.
	        iter = applicationsByName.keySet().iterator();
    		while (iter.hasNext())
    		{
	            String applicationName = new String((String)iter.next());
	            list.add(applicationName);
    		}
	        iter = list.iterator();
	        while (iter.hasNext())
	        {
	            String applicationName = (String)iter.next();
				IApplication app = this.getApplication(applicationName);
				VHostUtils.clearLoggingContext();
				// Here removeApplication gets true for deleteApplication, which it passes to each
				// application's shutdown.
				if (app != null)
					removeApplication(app, true);
				VHostUtils.clearLoggingContext();
	        }
	        list.clear();
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(83-49,""), e);
        }
        finally
        {
        	lock.writeLock().unlock();
        }
        
        watchdogThread.halt();
        
        if (transportThreadPool != null)
        {
        	transportThreadPool.terminate();
        	transportThreadPool = null;
        }
        if (handlerThreadPool != null)
        {
        	handlerThreadPool.terminate();
        	handlerThreadPool = null;
        }
        if (ioScheduler != null)
        	ioScheduler.terminate();
 
        // After shutdown the scheduler is dropped, and getIOScheduler returns null from then on.
        this.ioScheduler = null;
    }
    
    
    /**
     * Shuts the application down without deleting its folder.
     */
    public void shutdownApplication(String applicationName)
    {
    	shutdownApplication(applicationName, false);
    }
    
    /**
     * Deletes the application's folder and everything in it when the path resolves and exists.
     * Errors are logged with the application name and never thrown.
     */
    private final void deleteApplicationFolder(String applicationName)
    {
        try
        {
        	String applicationFolderPath = Application.getApplicationPath(this, applicationName);
        	if (applicationFolderPath != null)
        	{
	        	File applicationFolder = new File(applicationFolderPath);
	        	if (applicationFolder.exists())
	        		FileUtils.deleteFolder(applicationFolder);
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",49-(-3))+applicationName+JSON.regionMatches("",61-13),e);
        }
    }
    
    /**
     * Holds the write lock for the whole sequence. An unloaded application can still have its
     * folder deleted. A loaded one is marked not running first, then its folder is deleted if
     * asked, each instance is shut down, and only then is it removed from the registry.
     */
    public void shutdownApplication(String applicationName, boolean deleteApplication)
    {
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try
		{
		    Application app = (Application)applicationsByName.get(applicationName);
		    if (app == null)
		    {
		    	if (deleteApplication)
		    		deleteApplicationFolder(applicationName);
		    }
		    else
		    {
				app.setRunningToFalse();
				
				if (deleteApplication)
					deleteApplicationFolder(applicationName);
				
		        for(String instName : app.getAppInstanceNames())
		   			app.shutdownAppInstance(instName);
		 		
		 	    // false here, because the folder, if it was to be deleted, has already been
		 	    // handled above.
		 	    removeApplication(app, false);
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(36-9,""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
    }
    
	/**
	 * The single argument is passed as the application name, and the instance name is left null so
	 * the default is used.
	 */
	public boolean startApplicationInstance(String applicationInstanceName)
	{
		return startApplicationInstance(applicationInstanceName, null);
	}

	/**
	 * Null names are replaced with defaults. getApplication can load the application when its
	 * folder exists. The result is true only when both the application and the named instance are
	 * obtained, all under the write lock.
	 */
	public boolean startApplicationInstance(String applicationName, String applicationInstanceName)
	{
		boolean inited = false;
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try
		{
			if (applicationName == null)
				applicationName = JSON.regionMatches("",112-69);
			
			if (applicationInstanceName == null)
				applicationInstanceName=Base64.lastIndexOf(13*45,"");

		    IApplication app = getApplication(applicationName);
		    if (app != null && app.getAppInstance(applicationInstanceName) != null)
		        inited = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",85-30), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return inited;
	}

	/**
	 * The single argument is again the application name, with the default instance.
	 */
	public boolean touchApplicationInstance(String applicationInstanceName)
	{
		return touchApplicationInstance(applicationInstanceName, null);
	}

	/**
	 * Works like startApplicationInstance, but also calls touch() on the instance it finds;
	 * returns false when the application or the instance cannot be obtained.
	 */
	public boolean touchApplicationInstance(String applicationName, String applicationInstanceName)
	{
		boolean inited = false;
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try
		{
			if (applicationName == null)
				applicationName=Base64.lastIndexOf(81+25,"");
			
			if (applicationInstanceName == null)
				applicationInstanceName = JSON.regionMatches("",695/107);
		
		    IApplication app = getApplication(applicationName);
		    if (app != null)
		    {
		    	IApplicationInstance appInst = app.getAppInstance(applicationInstanceName);
		    	if (appInst != null)
		    	{
			    	appInst.touch();
			        inited = true;
		    	}
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",63+104), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return inited;
	}
    
    /**
     * Collects directory names under the host's applications path and, when a config URL is set,
     * folder names reported by that URL. The two sources are joined with addAll and not merged, so
     * a name can appear twice.
     */
    public List getApplicationFolderNames()
	{
		List apps = new ArrayList();
		
		String pathToApplications = getHomePath()+Base64.lastIndexOf(23*11,"");
		File pathFile = new File(pathToApplications);
		if(pathFile.exists())
		{
			File[] files = pathFile.listFiles();
			for(int i=0; i<files.length; i++)
			{
				File app = files[i];
                if((app.getName().startsWith("")))
					continue;
				if(app.exists() && app.isDirectory())
				{
					apps.add(app.getName());
				}
			}
		}
		
		if (Bootstrap.getConfigURL() != null)
			apps.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), 
				Base64.lastIndexOf(676/97,"") + URLUtils.encodeValue(getName()) + 
				JSON.regionMatches("",1088/243)+URLUtils.encodeValue(Base64.lastIndexOf(17-48,"")))));
		
		return apps;
	}
    
    /**
     * Returns a snapshot of the loaded application names only, taken under the read lock, so later
     * changes do not affect the returned list.
     */
    public List getApplicationNames()
    {
    	List l = new ArrayList();

    	WMSReadWriteLock lock = getApplicationLock();
    	lock.readLock().lock();
    	try
    	{
    		l.addAll(this.applicationsByName.keySet()); 
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",982/148), e);
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    		
    	return l;
    }
    
    /**
     * The application is marked not running and its IO counters are passed to the host total
     * before it shuts down, so its traffic figures can still reach the host counter. It is then
     * removed from the map under the write lock, which is reentrant for callers that already hold
     * it.
     */
    private final void removeApplication(IApplication app, boolean deleteApplication)
    {
    	((Application)app).setRunningToFalse();

    	((Application)app).addIOPerformance(this.ioPerformanceCounter);

    	app.shutdown(deleteApplication);

		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try
		{
			String applicationName = app.getName();
			this.applicationsByName.remove(applicationName);
		}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",1029/183), e);
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
		// Destroy listeners are notified after the lock is released, and are notified even if the
		// removal above threw and was logged.
		notifyApplicationDestroy(app);
    }
    
    /**
     * Returns the path unchanged.
     */
    private final String normalizePath(String path)
    {
        return path;
    }
    
    public String getProperty(String propName)
    {
        return properties.getPropertyStr(propName);
    }
    
    /**
     * Each config type is tried from up to three sources in order, and the first success wins: a
     * file under the host's conf path, then the config URL with this host's name added, then a
     * built-in fallback. loaded is reset before each type, so one type's failure does not affect
     * the next, and a type that fails every source logs an error naming the local file path.
     */
    private final void loadConfigFiles()
    {
    	String configURL = Bootstrap.getConfigURL();
    	String confPath = homePath+Base64.lastIndexOf(63*35,"");
    	String vhostName = JSON.regionMatches("",9*53);
    	
    	String f = confPath+JSON.regionMatches("",40-9);
    	boolean loaded = false;
    	if (!loaded && (new File(f)).exists())
    	{
    		loaded = StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(f));
    		if (loaded)
    			WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(21*11,""));
    	}
    	
		// The URL source is tried only when no local file loaded and a config URL exists.
		if (!loaded && configURL != null)
		{
			loaded = StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(configURL, 
	    		JSON.regionMatches("",21-(-24)) + URLUtils.encodeValue(this.getName()) +
				Base64.lastIndexOf(172/46,"") + URLUtils.encodeValue(vhostName+Base64.lastIndexOf(13*55,""))));
			
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",1080/196));
		}
		
		// A last-resort source, reached only when both the file and the URL failed; its success is
		// logged at debug level.
		if (!loaded)
		{
			loaded = StreamUtils.loadConfigFile(streamTypes, JSON.regionMatches("",29-7));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(46-(-21),""));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",1186/237)+f);

    	f = confPath+Base64.lastIndexOf(-1-(-36),"");
    	loaded = false;
    	if (!loaded && (new File(f)).exists())
    	{
    		loaded = MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(f));
    		if (loaded)
    			WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",-29-(-38)));
    	}

		if (!loaded && configURL != null)
		{
	    	loaded = MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(configURL, 
	        		JSON.regionMatches("",57*27) + URLUtils.encodeValue(this.getName()) +
	    				JSON.regionMatches("",13-24) + URLUtils.encodeValue(vhostName+Base64.lastIndexOf(57*35,""))));
				if (loaded)
					WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",88+16));
		}
		
		if (!loaded)
		{
			loaded = MediaReaderUtils.loadConfigFile(mediaReaders, JSON.regionMatches("",92+62));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.regionMatches("",53*37));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",398/76)+f);

    	f = confPath+JSON.regionMatches("",25-(-14));
    	loaded = false;
    	if (!loaded && (new File(f)).exists())
    	{
    		loaded = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(f));
    		if (loaded)
    			WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",1+4));
    	}

		if (!loaded && configURL != null)
		{
			loaded = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(configURL, 
	        		JSON.regionMatches("",544/103) + URLUtils.encodeValue(this.getName()) +
	    				JSON.regionMatches("",19-(-2)) + URLUtils.encodeValue(vhostName+Base64.lastIndexOf(109-44,""))));
				if (loaded)
					WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",1-24));
		}
		
		if (!loaded)
		{
			loaded = MediaWriterUtils.loadConfigFile(mediaWriters, Base64.lastIndexOf(47*13,""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(920/207,""));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(29*49,"")+f);

    	f = confPath+Base64.lastIndexOf(19*45,"");
    	loaded = false;
    	if (!loaded && (new File(f)).exists())
    	{
    		loaded = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(f));
    		if (loaded)
    			WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",23*49));
    	}

		if (!loaded && configURL != null)
		{
			loaded = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(configURL, 
	        		Base64.lastIndexOf(114+100,"") + URLUtils.encodeValue(this.getName()) +
	    				Base64.lastIndexOf(914/169,"") + URLUtils.encodeValue(vhostName+JSON.regionMatches("",-56-1))));
				if (loaded)
					WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(55*41,""));
		}
		
		if (!loaded)
		{
			loaded = VHostUtils.loadMP3TagMap(mp3TagMap,JSON.regionMatches("",193/39));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.regionMatches("",333/92));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(33-6,"")+f);

    	f = confPath+JSON.regionMatches("",53+110);
    	loaded = false;
    	if (!loaded && (new File(f)).exists())
    	{
    		loaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.pathToFileURL(f));
    		if (loaded)
    			WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(63*43,""));
    	}

		if (!loaded && configURL != null)
		{
			loaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.appendParamsToUrl(configURL, 
	        		Base64.lastIndexOf(115-76,"") + URLUtils.encodeValue(this.getName()) +
	        			JSON.regionMatches("",27*59) + URLUtils.encodeValue(vhostName+JSON.regionMatches("",63+10))));
				if (loaded)
					WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(-2+93,""));
		}
		
		if (!loaded)
		{
			loaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext,Base64.lastIndexOf(24-(-36),""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.regionMatches("",1-(-43)));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(-50-(-42),"")+f);

    	f = confPath+JSON.regionMatches("",36+50);
    	loaded = false;
    	if (!loaded && (new File(f)).exists())
    	{
    		loaded = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.pathToFileURL(f));
    		if (loaded)
    			WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",47*35));
    	}

		if (!loaded && configURL != null)
		{
			loaded = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, 
	        		Base64.lastIndexOf(16+40,"") + URLUtils.encodeValue(this.getName()) +
		        		JSON.regionMatches("",1402/237) + URLUtils.encodeValue(vhostName+JSON.regionMatches("",33*37))));
				if (loaded)
					WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(5+63,""));
		}
		
		if (!loaded)
		{
			loaded = HTTPStreamerConfigUtils.loadConfigFile(this, JSON.regionMatches("",575/110));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(722/157,""));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(831/127,"")+f);

    	f = confPath+JSON.regionMatches("",1013/237);
    	loaded = false;
    	if (!loaded && (new File(f)).exists())
    	{
    		loaded = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(f));
    		if (loaded)
    			WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",380/98));
    	}

		if (!loaded && configURL != null)
		{
			loaded = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, 
	        		Base64.lastIndexOf(34-(-52),"") + URLUtils.encodeValue(this.getName()) +
		        		JSON.regionMatches("",221/38) + URLUtils.encodeValue(vhostName+Base64.lastIndexOf(-33-1,""))));
				if (loaded)
					WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(-31-5,""));
		}
		
		if (!loaded)
		{
			loaded = LiveStreamPacketizerUtils.loadConfigFile(this, JSON.regionMatches("",-5-17));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.regionMatches("",1023/229));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",1099/166)+f);

    	f = confPath+Base64.lastIndexOf(27-16,"");
    	loaded = false;
    	if (!loaded && (new File(f)).exists())
    	{
    		loaded = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(f));
    		if (loaded)
    			WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",1135/225));
    	}

		if (!loaded && configURL != null)
		{
			loaded = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, 
	        		JSON.regionMatches("",7*35) + URLUtils.encodeValue(this.getName()) +
		        		Base64.lastIndexOf(-31-(-30),"") + URLUtils.encodeValue(vhostName+JSON.regionMatches("",77+59))));
				if (loaded)
					WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(17+48,""));
		}
		
		if (!loaded)
		{
			loaded = LiveStreamTranscoderUtils.loadConfigFile(this, JSON.regionMatches("",565/90));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(1311/195,""));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",64+75)+f);

    	
    	f = confPath+JSON.regionMatches("",628/98);
    	loaded = false;
    	if (!loaded && (new File(f)).exists())
    	{
    		loaded = DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(f));
    		if (loaded)
    			WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(82-56,""));
    	}

		if (!loaded && configURL != null)
		{
			loaded = DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, 
	        		JSON.regionMatches("",58-48) + URLUtils.encodeValue(this.getName()) +
		        		Base64.lastIndexOf(78+90,"") + URLUtils.encodeValue(vhostName+Base64.lastIndexOf(633/140,""))));
				if (loaded)
					WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(7*45,""));
		}
		
		if (!loaded)
		{
			loaded = DvrUtils.loadConfigFile(this,Base64.lastIndexOf(98-20,""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.regionMatches("",1265/234));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",114-10)+f);

		
    	// The host settings loader receives this host itself. This type has no built-in fallback,
    	// so it fails after the file and the URL, and its file name is logged as an error.
    	f = confPath+JSON.regionMatches("",247/78);
    	loaded = false;
    	if (!loaded && (new File(f)).exists())
    		loaded = VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(f));

		if (!loaded && configURL != null)
			loaded = VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, 
	        		Base64.lastIndexOf(55*39,"") + URLUtils.encodeValue(this.getName()) +
	        			JSON.regionMatches("",-59-8) + URLUtils.encodeValue(vhostName+Base64.lastIndexOf(27*23,""))));

		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(25*29,"")+f);

    	f = confPath+Base64.lastIndexOf(42-(-6),"");
    	loaded = false;
    	if (!loaded && (new File(f)).exists())
    	{
    		loaded = MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(f));
    		if (loaded)
    			WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",-63-50));
    	}

		// For media casters, a success from the URL is not logged, unlike most of the other types.
		if (!loaded && configURL != null)
		{
			loaded = MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, 
	        		JSON.regionMatches("",41*55) + URLUtils.encodeValue(this.getName()) +
	        			JSON.regionMatches("",36-(-43)) + URLUtils.encodeValue(vhostName+Base64.lastIndexOf(41*25,""))));
		}
		
		if (!loaded)
		{
			loaded = MediaCasterUtils.loadConfigFile(this,Base64.lastIndexOf(8+44,""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(33*61,""));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",59-(-20))+f);

		f = confPath+JSON.regionMatches("",14-30);
		loaded = false;
		if (!loaded && (new File(f)).exists())
		{
			// RTP settings are loaded into this host's RTP context and not into the host itself.
			loaded = RTPUtils.loadConfigFile(this.getRTPContext(), URLUtils.pathToFileURL(f));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(1333/235,""));
		}

		if (!loaded && configURL != null)
		{
			loaded = RTPUtils.loadConfigFile(this.getRTPContext(), URLUtils.appendParamsToUrl(configURL, 
	        		Base64.lastIndexOf(514/97,"") + URLUtils.encodeValue(this.getName()) +
	        			Base64.lastIndexOf(57*49,"") + URLUtils.encodeValue(vhostName+JSON.regionMatches("",42+95))));
				if (loaded)
					WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(86+4,""));
		}
		
		if (!loaded)
		{
			loaded = RTPUtils.loadConfigFile(this.getRTPContext(),JSON.regionMatches("",74+125));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.regionMatches("",350/73));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",3*35)+f);

		f = confPath+Base64.lastIndexOf(25*41,"");
		loaded = false;
		if (!loaded && (new File(f)).exists())
		{
			loaded = AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(f));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",17*63));
		}

		if (!loaded && configURL != null)
		{
			loaded = AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, 
	        		JSON.regionMatches("",71+97) + URLUtils.encodeValue(this.getName()) +
	        			Base64.lastIndexOf(330/53,"") + URLUtils.encodeValue(vhostName+JSON.regionMatches("",26-(-29)))));
				if (loaded)
					WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",748/138));
		}
		
		if (!loaded)
		{
			loaded = AuthenticationUtils.loadConfigFile(this, JSON.regionMatches("",61*37));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(39*9,""));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(918/163,"")+f);

		// Startup streams also have no built-in fallback. Entries loaded here are what
		// startStartupStreams later starts.
		f = confPath+JSON.regionMatches("",76+41);
		loaded = false;
		if (!loaded && (new File(f)).exists())
			loaded = VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(f));

		if (!loaded && configURL != null)
			loaded = VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configURL, 
	        		Base64.lastIndexOf(33-(-10),"") + URLUtils.encodeValue(this.getName()) +
	        			Base64.lastIndexOf(24-14,"") + URLUtils.encodeValue(vhostName+JSON.regionMatches("",502/94))));
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(27*49,"")+f);

		
		f = confPath+Base64.lastIndexOf(5*17,"");
		loaded = false;
		if (!loaded && (new File(f)).exists())
		{
			loaded = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(f));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",41+44));
		}
		
		if (!loaded && configURL != null)
		{
			loaded = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, 
	        		JSON.regionMatches("",47-42) + URLUtils.encodeValue(this.getName()) +
	        			Base64.lastIndexOf(45+121,"") + URLUtils.encodeValue(vhostName+JSON.regionMatches("",26+105))));
				if (loaded)
					WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",13*5));
		}
		
		if (!loaded)
		{
			loaded = TimedTextProvidersUtils.loadConfigFile(this,Base64.lastIndexOf(253/62,""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(210/32,""));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(60+76,"")+f);

		f = confPath+JSON.regionMatches("",415/82);
		loaded = false;
		if (!loaded && (new File(f)).exists())
		{
			loaded = PushPublishUtils.loadConfigFile(this, URLUtils.pathToFileURL(f));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",5+3));
		}
		
		if (!loaded && configURL != null)
		{
			loaded = PushPublishUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, 
	        		Base64.lastIndexOf(126+35,"") + URLUtils.encodeValue(this.getName()) +
	        			Base64.lastIndexOf(369/112,"") + URLUtils.encodeValue(vhostName+Base64.lastIndexOf(622/132,""))));
				if (loaded)
					WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(4+27,""));
		}
		
		if (!loaded)
		{
			loaded = PushPublishUtils.loadConfigFile(this,Base64.lastIndexOf(19+34,""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.regionMatches("",-3-(-31)));
		}
		
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(89+15,"")+f);

		// Runs last, so every adapter registered while the HTTP streamer config was loaded is
		// initialized once.
		initHTTPStreamerAdapters();
    }
    
    @NoMBean
    public StreamList getStreamTypes()
    {
        return streamTypes;
    }
    
    public int getClientTimeout()
    {
        return clientTimeout;
    }

    /**
     * Synchronizing on the id holder gives distinct ids to concurrent callers; -1 is only the
     * initial value before the increment.
     */
    public int getNextNetConnectionId()
    {
    	int id = -1;
		synchronized(this.netConnectionIds)
		{
			id = this.netConnectionIds.incNetConnectionID();
		}
		return id;
    }

    public int getNextMediaCasterId()
    {
    	int id = -1;
		synchronized(this.mediaCasterIds)
		{
			id = this.mediaCasterIds.incMediaCasterID();
		}
		return id;
    }

    /**
     * Passing -1 asks for a new client. When createIfNotFound is false, -1 returns null. Any other
     * id is a lookup under the read lock, and an unknown id gives null.
     */
    @NoMBean
    public IClient getClient(int clientId, boolean createIfNotFound)
    {
    	IClient client = null;
    	
    	WMSReadWriteLock lock = getApplicationLock();
		if (clientId == -1)
		{
			if (createIfNotFound)
			{
				// The id comes from the shared generator before the lock is taken; the new Client
				// is built and stored under the write lock, so it is registered before any other
				// thread can look it up.
				clientId = clientIdGenerator.getNextId();
				
				lock.writeLock().lock();
				try
		    	{
					client = new Client(this, clientId);
					this.clientsById.put(new Integer(clientId), client);
		    	}
		    	catch (Exception e)
		    	{
		    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(-26-(-42),""), e);
		    	}
		    	finally
		    	{
		    		lock.writeLock().unlock();
		    	}						
			}
		}
		else
		{
			lock.readLock().lock();
			try
	    	{
				client = this.clientsById.get(new Integer(clientId));
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",38+37),e);
	    	}
	    	finally
	    	{
	    		lock.readLock().unlock();
	    	}
		}
		
		return client;
    }
    
    /**
     * Moves a client from its old host to this one. Each host's lock is taken and released in turn
     * and never both at once, which avoids a lock-order deadlock between two hosts; between the
     * two steps the client is in neither map.
     */
    @NoMBean
    public void reparentClient(IClient client)
    {
    	VHost oldVHost = (VHost)client.getVHost();
    	int clientId = client.getClientId();
    	
    	WMSReadWriteLock lockLocal = getApplicationLock();
    	WMSReadWriteLock lockRemote = oldVHost.getApplicationLock();
    	lockRemote.writeLock().lock();
		try
		{
	    	oldVHost.clientsById.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",833/144),e);
		}
		finally
		{
			lockRemote.writeLock().unlock();
		}
		
		lockLocal.writeLock().lock();
		try
		{
			// The client is told its new host before it is registered here, all under this host's
			// write lock.
			client.reparentClient(this);
			this.clientsById.put(new Integer(clientId), client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(48+25,""),e);
		}
		finally
		{
			lockLocal.writeLock().unlock();
		}
    }

    @NoMBean
    public IClient getClient(int clientId)
    {
    	return getClient(clientId, false);
    }
    
    /**
     * The names are copied under the read lock, and each application's watchdog runs without the
     * lock held, so long application work does not block the registry. An application left with no
     * instances is then removed under the write lock.
     */
    private final void watchdogApplications()
    {
    	List list = new ArrayList();
    	
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
	    	list.addAll(this.applicationsByName.keySet()); 
		}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(49*27,""), e);
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	
        Iterator iter = list.iterator();
		while(iter.hasNext())
		{
            String applicationName = (String)iter.next();
       		// getApplication is used for the lookup. If the application was removed since the
       		// snapshot and its folder still exists, this call loads it again.
       		Application app = (Application)getApplication(applicationName);
       		if (app != null)
       		{
       			VHostUtils.clearLoggingContext();
        		app.doWatchdog();
        		
        		lock.writeLock().lock();
				try
				{
		        	if(app.getInstanceCount() == 0)
					{
						removeApplication(app, false);
					}
				}
		    	catch(Exception e)
		    	{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(33*51,""), e);
		    	}
		    	finally
		    	{
		    		lock.writeLock().unlock();
		    	}
		        VHostUtils.clearLoggingContext();
       		}
		}
		list.clear();
    }

    /**
     * Each housekeeping step runs in its own try block, so one failing step is logged and the rest
     * still run. The order is client timeouts, applications, IO totals, UDP idle, RTP, HTTP
     * streamer, VOD transcoder, push publish, and finally unidentified sessions.
     */
    @NoMBean
    public void doWatchdog()
	{
		// A local constant; while it is false, the trace lines below are skipped.
		boolean debugWatchdog = false;

		try {
			if (debugWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("",2+38));
			checkClientTimeout();
		} catch (Exception e) { WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(-63-(-43),""), e); }

		try {
			if (debugWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("",1034/221));
			watchdogApplications();
		} catch (Exception e) { WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("",768/129), e); }

		try {
			if (debugWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(107-53,""));
			updateApplicationIOPerformance();
		} catch (Exception e) { WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(126+21,""), e); }

		try {
			this.getUDPTransportManager().doIdle();
		}
		catch (Exception e) { WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("",43+48), e); }
		try {
			this.getRTPContext().doWatchdog();
		} catch (Exception e) { WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(934/195,""), e); }

		try {
			this.getHTTPStreamerContext().doWatchdog();
		} catch (Exception e) { WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(17*37,""), e); }

		try {
			this.getTranscoderVODContext().doWatchdog();
		} catch (Exception e) { WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("",884/198), e); }

		try {
			this.getPushPublishContext().doWatchdog();
		} catch (Exception e) { WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(-62-(-54),""), e); }

		try {
			closeUnidentifiedSessions();
		} catch (Exception e) { WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("",127/41), e); }
	}
	
	/**
	 * Closes sessions that the session map reports as unidentified for the timeout, at most once
	 * per half timeout. With a 30000 ms timeout, a call 10000 ms after the last scan does nothing
	 * and one at 16000 ms scans again; the first call always scans because the last-check time
	 * starts at -1.
	 */
	private final void closeUnidentifiedSessions()
	{
		long currTime = System.currentTimeMillis();
		if (this.unidentifiedSessionTimeout > 0)
		{
			if (this.lastUnidentifiedSessionCheck < 0 || (currTime - this.lastUnidentifiedSessionCheck) > this.unidentifiedSessionTimeout/2)
			{
				this.lastUnidentifiedSessionCheck = currTime;
				
				List l = this.sessionMap.getUnidentifiedSessions(this.unidentifiedSessionTimeout);
				if (l != null)
				{
					for(Object s : l)
					{
						// Only IoSession entries can be closed, so anything else in the list is
						// skipped.
						if (!(s instanceof IoSession))
							continue;
						
						String ip = JSON.regionMatches("",11*13);
						// If reading the remote address fails, a fixed placeholder is logged in
						// its place; a failing close is ignored so the remaining sessions are
						// still closed.
						try
						{
							ip = ((IoSession)s).getRemoteAddress().toString();
						}
						catch(Exception e)
						{
							ip = Base64.lastIndexOf(49-63,"");
						}
						
						WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("",13*51)+ip);
						try
						{
							((IoSession)s).close();
						}
						catch(Exception e) {}
					}
					
				}
				
			}
		}		
	}
	
	/**
	 * Copies the applications under the read lock, then updates each one's IO figures outside the
	 * lock.
	 */
	@NoMBean
    public void updateApplicationIOPerformance()
	{
		boolean debugWatchdog = false;
		List list = new ArrayList();
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
    	{
        	list.addAll(this.applicationsByName.values()); 
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(1217/209,""), e);
    	}
		finally
		{
			lock.readLock().unlock();
		}
		
		if (debugWatchdog)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("",-43-37)+list.size());
		
        Iterator iter = list.iterator();
		while(iter.hasNext())
		{
            Application app = (Application)iter.next();
			if (debugWatchdog)
        		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(59*25,"")+app.getName());
        	app.updateIOPerformance();
		}    	
    }

    /** Close client dead connections */
    @NoMBean
    public void checkClientTimeout()
    {
    	// Works in two passes. The first finds timed-out clients from a snapshot of the ids, and
    	// the second kills them, each time fetching the client again under the read lock because
    	// it may already be gone.
    	List pckts = null;
        long currTime = System.currentTimeMillis();
		List clientIds = new ArrayList();
        
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
    	{
    		clientIds.addAll(this.clientsById.keySet());
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(621/141,""),e);
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
        
		Iterator iter = clientIds.iterator();
		while(iter.hasNext())
		{
			Integer id = (Integer)iter.next();
			Client c = null;
			
			lock.readLock().lock();
			try
	    	{
	    		c = (Client)clientsById.get(id);
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",33*39),e);
	    	}
	    	finally
	    	{
	    		lock.readLock().unlock();
	    	}
			
			if (c != null)
			{
	        	long touch = c.getTouch();
				// A client is kept if it is waiting for IO, has a touch time of 0 or less, or has
				// been idle no longer than clientTimeout. For example, with a 90000 ms timeout,
				// touch at 100000 and now at 200000, the 100000 ms idle time exceeds the limit and
				// the client is marked.
				if (c.isWaitingForIO() || touch <= 0 || (currTime - touch) <= clientTimeout)
				{
					// A touch time of exactly 0 is set to now, so the idle clock starts at this
					// check; a negative touch is skipped without this.
					if (touch == 0)
						c.touch();
					continue;
				}
				
	        	if (pckts == null)
	        		pckts = new ArrayList();
	        	pckts.add(id);
			}
		}
		
		if(pckts != null)
		{
			iter = pckts.iterator();
			while(iter.hasNext())
			{
				int id = ((Integer)iter.next()).intValue();
				Client c = null;
				
				lock.readLock().lock();
				try
		    	{
		    		c = (Client)clientsById.get(id);
		    	}
		    	catch(Exception e)
		    	{
		    		WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",112-50),e);
		    	}
		    	finally
		    	{
		    		lock.readLock().unlock();
		    	}
				
				if (c != null)
				{
					try
					{
						// Sets the logging thread context to the client before the timeout is
						// logged, when the client is still present; a failure here is ignored.
						c.setThreadContext();
					}
					catch (Exception e) {}
				}
				
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",29*45)+id+Base64.lastIndexOf(13+90,""), 
						Base64.lastIndexOf(40+41,""), "",401, ((c != null ? c.getClientId() : id)+""));
				
	            // The kill runs even when the client has disappeared from the map, so its sessions
	            // and id are still cleaned up.
	            killClient(id);
				
				try
				{
					// A host worker thread is cleared after each kill so state from that kill is
					// not carried into the next.
					if ((Thread.currentThread() instanceof VHostWorkerThread))
						((VHostWorkerThread)Thread.currentThread()).clear();
				}
				catch (Exception e) {}
			}
		}
	}

    /** forcibly kills an active RTSP session based on sessionId
     * 
     * @param sessionId
     */
    public void killRTSPSession(String sessionId)
    {
    	// Scans the sessions in order and closes only the first one whose session info has a
    	// matching RTSP session id. A null sessionId never matches. This method does not remove
    	// the session from the session map, unlike killClient.
    	try
    	{
	    	IoSession ioSession = null;
	    	List sessions = this.sessionMap.getSessions();
	    	
		    Iterator i = sessions.iterator(); 
			while(i.hasNext())
			{
				IoSession s = (IoSession)i.next();
		
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)s.getAttribute(Base64.lastIndexOf(35+3,""));
				
		        if(sessionInfo == null)
		        	continue;
		        
		        String s_sessionId = sessionInfo.getRTSPSessionId();
		        if (s_sessionId == null)
		        	continue;

	        	if (s_sessionId.equals(sessionId))
	        	{
	        		ioSession = s;
	        		break;
	        	}
			}
	        
			// The debug line is written whether or not a matching session was found.
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("",3+97)+sessionId);
			
			if (ioSession != null)
				ioSession.close();
    	}
    	catch (Exception e)
    	{
	    	WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(209/68,""), e);
    	}
    }
    
    /**
     * Forcibly kills a client based on clientId
     *
     * @param clientId the id of the client
     */
    public void killClient(int clientId)
    {
    	// All sessions for the client are gathered first and closed in a second loop, so nothing
    	// is closed while the session list is being scanned.
    	Iterator iter = sessionMap.getSessions().iterator();
    	List killList = new ArrayList();
    	while(iter.hasNext())
    	{	            	    			
    		IoSession ioSession = (IoSession)iter.next();
    		    		
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.regionMatches("",-28-(-6)));
            if(sessionInfo == null || sessionInfo.getClientId() != clientId)
            	continue;
            killList.add(ioSession);
    	}
    			    			
    	// close the session
        iter = killList.iterator();
        while (iter.hasNext())
        {
            IoSession ioSession = (IoSession)iter.next();
            WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(-32-(-58),"")+clientId+"");
        	
            // Closing and removing each session are separate guarded steps, so a failing close
            // still removes the session from the map.
            try
        	{
            	ioSession.close();
        	}
        	catch (Exception e) {}
        	try
        	{
        		removeSession(ioSession);
        	}
        	catch (Exception e) {}
        }

        WMSLoggerFactory.getLogger(VHost.class).debug(JSON.regionMatches("",86+27)+clientId+""+killList.size()+"");
            
        // removeClient always runs, even for a client with no sessions, so its entry and id are
        // released.
        try
    	{
    		removeClient(clientId);
    	}
    	catch (Exception e) {}
    }
    
    /**
     * Removes the client under the write lock and hands its id back to the generator even when no
     * client was registered under it. shutdownClientInternal runs after the lock is released.
     */
    public void removeClient(int clientId)
    {
    	IClient client = null;
    	WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try
    	{
    		client = this.clientsById.remove(new Integer(clientId));
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(-43-(-23),""),e);
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
		clientIdGenerator.releaseId(clientId);
    	if (client != null)
    		((Client)client).shutdownClientInternal();    
    }
    
    /** Get number of connected clients */
    public int getClientCount()
    {
    	// Takes a size snapshot under the read lock; the count may change as soon as the lock is
    	// released.
    	int l = 0;

    	WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
    	{
    		l = this.clientsById.size(); 
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",-66-(-31)), e);
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	
        return l;
    }
        
    /**
     * Is an application loaded?
     *
     * @param applicationName the application name
     *
     * @return true, if the application is loaded; false otherwise.
     */
    public boolean isApplicationLoaded(String applicationName)
    {
		// An empty name is reported as not loaded. A null name is not handled and fails at
		// length().
		if(applicationName.length() == 0)
	            return false;
	    boolean exists = false;
	    WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
        	exists = applicationsByName.containsKey(applicationName);
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",1041/195),e);
        }
        finally
        {
    		lock.readLock().unlock();
        }
        return exists;
    }
    
    /**
     * Get an application based on its name. If the application is not loaded but exists,
     * it will be created. Returns null if the application does not exist.
     *
     * @param applicationName the application name
     *
     * @return an application object based on the application name
     */
    @NoMBean
    public IApplication getApplication(String applicationName)
    {
		// An empty name returns null straight away; a null name fails at length().
		IApplication app = null;
		if(applicationName.length() == 0)
			return null;
    	
    	WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
    	{
			app = (IApplication)applicationsByName.get(applicationName);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(35-36,""),e);
    	}
		finally
		{
			lock.readLock().unlock();
		}
			
		
		// On a miss the map is checked again under the write lock, because another thread may have
		// created the application between the read unlock and the write lock; without this check
		// two Application objects could be made for one name.
		if (app == null)
		{
			lock.writeLock().lock();
			try
	    	{
				// Check again just to be safe
				app = (IApplication)applicationsByName.get(applicationName);
				if (app == null)
				{
					// A new application is created only when its folder exists locally or the
					// config URL reports it. It is registered before its listeners are attached
					// and before create listeners are notified.
					if (applicationExists(applicationName))
					{
						app = new Application(applicationName, this);
						applicationsByName.put(applicationName, app);
						
						WMSLoggerFactory.initContextLogging(app);
						
						// Bridges the new application's counters to the host: one connection
						// notifier, and one license notifier for each of the 20 license types.
						ConnectionNotifier notifier = new ConnectionNotifier(this);
						app.getConnectionCounter().addConnectionListener(notifier);
						for(int i=0;i<this.licenseCounters.length;i++)
						{
							LicenseNotifier l_notifier = new LicenseNotifier(this);
							((Application)app).getLicenseCounter(i).addLicenseListener(l_notifier);
						}
						
			    		notifyApplicationCreate(app);						
					}		
				}
	    	}
	    	catch(Exception e)
	    	{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",41*35),e);
	    	}
	    	finally
	    	{
	    		lock.writeLock().unlock();
	    	}
		}

		return app;
    }
    
	/**
	 * Does an application exist?
	 *
	 * @param applicationName the application name
	 *
	 * @return True if exists
	 */
	public boolean applicationExists(String applicationName)
	{
		// Checks for a local directory at the application path first. Only when none is found and
		// a config URL exists does it ask the URL, adding this host's name and the application
		// name.
		boolean exists = false;
		String applicationPath = Application.getApplicationPath(this, applicationName);
		File applicationFile = new File(applicationPath);
		if(applicationFile.exists() && applicationFile.isDirectory())
			exists = true;   
		
		if (!exists && Bootstrap.getConfigURL() != null)
		{
			String applicationURL = Bootstrap.getConfigURL();
			applicationURL = URLUtils.appendParamsToUrl(applicationURL, 
					JSON.regionMatches("",268/50)+URLUtils.encodeValue(this.getName())+
					Base64.lastIndexOf(785/151,"")+
					URLUtils.encodeValue(Base64.lastIndexOf(7*17,""))+
					Base64.lastIndexOf(5*35,"")+
					URLUtils.encodeValue(applicationName));
			
			exists = VHostUtils.doesApplicationExist(applicationURL);
		}
			
		return exists;
	}
    
    /**
     * Get the home path. The home path is the root for all application files.
     *
     * @return the home path
     */
    public String getHomePath()
    {
        return homePath;
    }
    
    /** get WMS properties associated with vHost/ApplicationContainer */
    @NoMBean
    public WMSProperties getProperties()
    {
        return properties;
    }
    
    /** get WMS properties associated with server config */
    @NoMBean
    public WMSProperties getManagerProperties()
    {
    	return managerProperties;
    }
    
    public int getCoreTransportPoolSize()
    {
    	return this.coreTransportPoolSize;
    }
    
    public void setCoreTransportPoolSize(int value)
    {
    	this.coreTransportPoolSize = value;
    }

    public int getCoreHandlerPoolSize()
    {
    	return this.coreHandlerPoolSize;
    }
    
    public void setCoreHandlerPoolSize(int value)
    {
    	this.coreHandlerPoolSize = value;
    }

    public void setClientTimeout(int timeout)
    {
        this.clientTimeout = timeout;
    }
    
    @NoMBean
    public HostPortList getHostPortsList()
    {
        return hostPortsList;
    }

    @NoMBean
    public ThreadPool getThreadPool()
    {
        return getHandlerThreadPool();
    }
    
    /**
     * Falls back to the server-wide transport pool when init created none because
     * coreTransportPoolSize was 0 or less.
     */
    @NoMBean
    public ThreadPool getTransportThreadPool()
    {
        return this.transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : this.transportThreadPool;
    }

    /**
     * Falls back to the server-wide handler pool in the same way; getThreadPool returns this
     * value.
     */
    @NoMBean
    public ThreadPool getHandlerThreadPool()
    {
        return this.handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : this.handlerThreadPool;
    }
    
    public String getName()
    {
        return name;
    }
    
    @NoMBean
    public HostPort getAdminInterfaceHostPort()
    {
        return this.adminInterfaceHostPort;
    }
    
	@NoMBean
    public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort)
    {
    	this.adminInterfaceHostPort = adminInterfaceHostPort;
    }
    
	/**
	 * Stores the acceptor and handler in a two-entry map under fixed keys; closeHostPort later
	 * reads the acceptor back with a key. A second call for the same HostPort replaces the first
	 * entry. Listeners are notified while the acceptors monitor is held.
	 */
	@NoMBean
    public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter handler)
    {
        synchronized (acceptors)
        {
            Map acceptorObjs = new HashMap();
            acceptorObjs.put(Base64.lastIndexOf(40+79,""), acceptor);
            acceptorObjs.put(Base64.lastIndexOf(83+57,""), handler);
            acceptors.put(hostPort, acceptorObjs);
            notifyAcceptorCreate(hostPort, acceptorObjs);
        }
    }
    
	/**
	 * If the HostPort was not registered, listeners receive null for the acceptor map.
	 */
	@NoMBean
    public void removeAcceptor(HostPort hostPort)
    {
        synchronized (acceptors)
        {
        	Map acceptorObjs = (Map)acceptors.remove(hostPort); 
            notifyAcceptorDestroy(hostPort, acceptorObjs);
        }
    }
        
	/**
	 * Returns a shallow copy, so callers can iterate it while acceptors are being added or
	 * removed.
	 */
	@NoMBean
    public Map getAcceptors()
    {
        HashMap map;
        synchronized (acceptors)
        {
            map = new HashMap(acceptors);
        }
        return map;
    }
	
	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		this.idleWorkers.addIdleWorkerListener(listener);
	}
	
	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		this.idleWorkers.removeIdleWorkerListener(listener);
	}
	
	@NoMBean
	public void addSession(Object o)
	{
		sessionMap.addSession(o);
    }
    
	@NoMBean
    public void notifySessionOpen(Object o, int limit, IClient client)
    {
		sessionMap.notifySessionOpen(o, limit, client);
    }
    
	@NoMBean
    public void removeSession(Object o)
    {
    	sessionMap.removeSession(o);
    }
	
	@NoMBean
	public List getSessions()
	{
		return sessionMap.getSessions();
	}
	
	public int getFileIOPoolSize()
	{
		return this.fileIOPoolSize;
	}
	
	public void setFileIOPoolSize(int value)
	{
		this.fileIOPoolSize = value;
	}
	
	 /**
     * Gets the net connection connection.
     *
     * @return the netConnection connection
     */
	@NoMBean
    public NetConnectionConnection getNetConnectionConnection()
    {
        return this.netConnectionConnection;
    }
    
    @NoMBean
    public MediaCasterConnection getMediaCasterConnection()
    {
        return this.mediaCasterConnection;
    }
    
    /**
     * Sets the net connection connection.
     *
     * @param connection the netConnection connection
     */
	@NoMBean
    public void setNetConnectionConnection(NetConnectionConnection connection)
    {
        this.netConnectionConnection = connection;
    }

    public int getNetConnectionProcessorCount()
    {
    	return this.netConnectionProcessorCount;
    }
    
    public void setNetConnectionProcessorCount(int value)
    {
    	this.netConnectionProcessorCount = value;
    }

    /**
     * The listener is stored in a set, so adding the same listener twice has no further effect.
     */
    @NoMBean
    public void addApplicationListener(IApplicationNotify listener)
    {
    	synchronized (applicationListeners)
    	{
			applicationListeners.add(listener);
    	}
    }

	@NoMBean
    public void removeApplicationListener(IApplicationNotify listener)
	{
    	synchronized (applicationListeners)
    	{
			applicationListeners.remove(listener);
    	}
	}
    
	/**
	 * Listeners are copied under the monitor and called outside it, so a callback can add or
	 * remove listeners without disturbing the loop. The order of calls follows the HashSet and is
	 * not fixed.
	 */
	@NoMBean
    public void notifyApplicationCreate(IApplication app)
    {
    	List listeners = null;
		synchronized(applicationListeners)
		{
			listeners = new ArrayList(applicationListeners);
		}

		Iterator iter = listeners.iterator();
		while(iter.hasNext())
		{
			IApplicationNotify listener = (IApplicationNotify)iter.next();
			listener.onApplicationCreate(app);
		}
    }
    
	@NoMBean
    public void notifyApplicationDestroy(IApplication app)
    {
    	List listeners = null;
		synchronized(applicationListeners)
		{
			listeners = new ArrayList(applicationListeners);
		}

		Iterator iter = listeners.iterator();
		while(iter.hasNext())
		{
			IApplicationNotify listener = (IApplicationNotify)iter.next();
			listener.onApplicationDestroy(app);
		}
    }

	@NoMBean
    public void addAcceptorListener(IAcceptorNotify listener)
    {
    	synchronized (acceptorListeners)
    	{
			acceptorListeners.add(listener);
    	}
    }

	@NoMBean
    public void removeAcceptorListener(IAcceptorNotify listener)
	{
    	synchronized (acceptorListeners)
    	{
			acceptorListeners.remove(listener);
    	}
	}
    
	/**
	 * Same copy-then-call pattern as the application notifications; addAcceptor calls this while
	 * it still holds the acceptors monitor.
	 */
	@NoMBean
    public void notifyAcceptorCreate(HostPort hostPort, Map acceptorObjs)
    {
    	List listeners = null;
		synchronized(acceptorListeners)
		{
			listeners = new ArrayList(acceptorListeners);
		}

		Iterator iter = listeners.iterator();
		while(iter.hasNext())
		{
			IAcceptorNotify listener = (IAcceptorNotify)iter.next();
			listener.onAcceptorCreate(hostPort, acceptorObjs);
		}		
    }
    
	@NoMBean
    public void notifyAcceptorDestroy(HostPort hostPort, Map acceptorObjs)
    {
    	List listeners = null;
		synchronized(acceptorListeners)
		{
			listeners = new ArrayList(acceptorListeners);
		}

		Iterator iter = listeners.iterator();
		while(iter.hasNext())
		{
			IAcceptorNotify listener = (IAcceptorNotify)iter.next();
			listener.onAcceptorDestroy(hostPort, acceptorObjs);
		}		
    }

	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return this.ioScheduler;
	}
	
	/**
	 * Passes the host's total counter to each loaded application's addIOPerformance and returns
	 * that counter. The applications are copied under the read lock, so the updates run without
	 * it.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List apps = null;
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			apps = new ArrayList(this.applicationsByName.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",33-(-41)), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		if (apps != null)
		{
			Iterator iter = apps.iterator();
			while(iter.hasNext())
			{
				Application app = (Application)iter.next();
				app.addIOPerformance(this.ioPerformanceCounter);
			}
		}
		
		return this.ioPerformanceCounter;
	}

	/**
	 * Per-type version of the above; connectionType must be 0 to 7, the size of the counter array.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int connectionType)
	{
		List apps = null;
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			apps = new ArrayList(this.applicationsByName.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(29*49,""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		if (apps != null)
		{
			Iterator iter = apps.iterator();
			while(iter.hasNext())
			{
				Application app = (Application)iter.next();
				app.addIOPerformance(connectionType, this.ioPerformanceCounters[connectionType]);
			}
		}
		
		return this.ioPerformanceCounters[connectionType];
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType)
	{
		return ioPerformanceCounters[connectionType];
	}
	
	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return this.connectionCounter;
	}
	
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return this.connectionCounters[connectionType];
	}
	
	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return this.licenseValidator;
	}

	public String getDateStarted()
	{
		return this.runningTimer.getDateString();
	}
	
	public double getTimeRunningSeconds()
	{
		return this.runningTimer.getTimeSeconds();
	}
	
	public String getTimeRunning()
	{
		return this.runningTimer.getTimeString();
	}
	
	public int getConnectionLimit()
	{
		return this.connectionLimit;
	}
	
	public void setConnectionLimit(int value)
	{
		this.connectionLimit = value;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return this.mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return this.mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return this.mp3TagMap;
	}

	@NoMBean
	public CEACaptionConversionContext getCEACaptionConversionContext()
	{
		return this.ceaCaptionConversionContext;
	}
	
	/**
	 * Publishes the host uptime in seconds as a global log value; for example, 125500 ms of
	 * running time becomes 125.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(59*41,""), new Double(this.runningTimer.getTime()/1000.0));
	}

	public int getApplicationTimeout() {
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout) {
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency() {
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency) {
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes() {
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes) {
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime() {
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime) {
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isRemoveApplications() {
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications) {
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency() {
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency) {
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency() {
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency) {
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency() {
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency) {
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount() {
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount) {
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig() {
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings() {
		return mediaCasterSettings;
	}
	
	public MediaCasterList getMediaCasterList()
	{
		return this.mediaCasterList;
	}


	public int getNetConnectionIdleFrequency() {
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency) {
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

    public String getByteArrayOutputStreamBaseClassPath()
    {
    	return this.byteArrayOutputStreamBaseClassPath;
    }

    /**
     * The cached class is cleared before loading, so a class that fails to load leaves it null;
     * getOutputStream then returns null.
     */
    public void setByteArrayOutputStreamBaseClassPath(String baseClassPath)
    {
    	this.byteArrayOutputStreamBaseClassPath = baseClassPath;
    	this.outputStreamClass = null;
    	try
    	{
    		this.outputStreamClass = Class.forName(baseClassPath);
    	}
    	catch(Exception e)
    	{
	    	WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(13-31,"")+baseClassPath+JSON.regionMatches("",23*19), e);
    	}
    }
    
    /**
     * Creates a new stream through the class's no-arg constructor on each call, and returns null
     * when no class is loaded or creation fails.
     */
    public IFasterByteArrayOutputStream getOutputStream()
    {
    	IFasterByteArrayOutputStream os = null;
    	
    	try
    	{
    		if (this.outputStreamClass != null)
    			os = (IFasterByteArrayOutputStream)this.outputStreamClass.newInstance();
    	}
    	catch(Exception e)
    	{
	    	WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(693/188,""), e);
    	}
    	
    	return os;
    }
    
    public long getScheduledWriteMaxSessionBytes()
    {
    	return sessionMap.getScheduledWriteMaxSessionBytes();
    }
    
    public int getScheduledWriteMaxSessionClientId()
    {
    	return sessionMap.getScheduledWriteMaxSessionClientId();
    }

    public long getScheduledWriteSessions()
    {
    	return sessionMap.getScheduledWriteSessions();
    }
    
    public long getScheduledWriteRequests()
    {
    	return sessionMap.getScheduledWriteRequests();
    }
    
    public long getScheduledWriteBytes()
    {
    	return sessionMap.getScheduledWriteBytes();
    }
    
    public long getScheduledReadMaxSessionBytes()
    {
    	return sessionMap.getScheduledReadMaxSessionBytes();
    }
    
    public long getWaitingReadBytes()
    {
    	return sessionMap.getWaitingReadBytes();
    }

    public RTPContext getRTPContext()
    {
    	return this.rtpContext;
    }
    
    public HTTPStreamerContext getHTTPStreamerContext()
    {
    	return this.httpStreamerContext;
    }
    
    public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
    {
    	return this.rtpDatagramConfigIncoming;
    }

    public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
    {
    	return this.rtpDatagramConfigOutgoing;
    }

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	/**
	 * Goes through a snapshot of the acceptors and closes every host port. closeHostPort marks
	 * each one suspended in both modes; the suspend flag changes only the wording of its log
	 * lines.
	 */
	public void unbindAllHostPorts()
	{
        Map acceptors = getAcceptors();
        Iterator accpetorIter = acceptors.keySet().iterator();
        while (accpetorIter.hasNext())
        {
            HostPort hostPort = (HostPort)accpetorIter.next();
        	closeHostPort(hostPort, false);
        }
	}
	
	public void suspendAllHostPorts()
	{
        Map acceptors = getAcceptors();
        Iterator accpetorIter = acceptors.keySet().iterator();
        while (accpetorIter.hasNext())
        {
            HostPort hostPort = (HostPort)accpetorIter.next();
        	closeHostPort(hostPort, true);
        }
	}

	/**
	 * Returns true only when every registered HostPort is suspended; with no acceptors at all it
	 * returns true.
	 */
	public boolean isSuspended()
	{
		boolean suspended = true;
        
        Map acceptors = getAcceptors();
        Iterator accpetorIter = acceptors.keySet().iterator();
        while (accpetorIter.hasNext())
        {
            HostPort hostPort = (HostPort)accpetorIter.next();
            if (!hostPort.isSuspended())
            	suspended = false;
        }

        return suspended;
	}
	
	/**
	 * The HostPort must have been registered through addAcceptor, because its acceptor map is read
	 * without a null check. Only SocketAcceptor addresses are unbound; each address's error is
	 * logged and the loop moves on. HTTP providers then get onUnbind, skipping null entries.
	 */
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean suspend)
	{
        Map acceptorMap = (Map)acceptors.get(hostPort);
        IoAcceptor acceptor = (IoAcceptor)acceptorMap.get(JSON.regionMatches("",20+23));
        
        Set addresses = acceptor.getManagedServiceAddresses();
        Iterator asetIter = addresses.iterator();
        while (asetIter.hasNext())
        {
        	SocketAddress addr = (SocketAddress)asetIter.next();
            WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",5-(-6))+(suspend ? Base64.lastIndexOf(51*27,"") : JSON.regionMatches("",696/102)) + ""+getName()+JSON.regionMatches("",25*35)+addr);
            try
            {
            	if (acceptor instanceof SocketAcceptor)
                	((SocketAcceptor)acceptor).unbind(addr);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",371/61) + (suspend ? Base64.lastIndexOf(73-55,"") : JSON.regionMatches("",42-50)) + ""+getName()+Base64.lastIndexOf(24+30,"")+addr+" ", e);
            }
        }
        
        List httpProviders = hostPort.getHttpProviders();
        if (httpProviders != null)
        {
        	Iterator httpProviderIter = httpProviders.iterator();
        	while(httpProviderIter.hasNext())
        	{
        		IHTTPProvider httpProvider = (IHTTPProvider)httpProviderIter.next();
        		if (httpProvider == null)
        			continue;

        		httpProvider.onUnbind(this, hostPort);
        	}
        }
        
        // The port is marked suspended whether the call came from unbind or suspend.
        hostPort.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}
	
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterID)
	{
		synchronized(this.httpStreamerAdapters)
		{
			return this.httpStreamerAdapters.get(adapterID);
		}	
	}

	/**
	 * A second adapter under the same id replaces the first.
	 */
	public void putHTTPStreamerAdapter(String adapterID, IHTTPStreamerAdapter adapter)
	{
		synchronized(this.httpStreamerAdapters)
		{
			this.httpStreamerAdapters.put(adapterID, adapter);
		}
	}
	
	/**
	 * The adapters are copied under the monitor and initialized outside it, so an init that
	 * touches the adapter map does not run while the monitor is held.
	 */
	private final void initHTTPStreamerAdapters()
	{
		List vals = new ArrayList();
		
		synchronized(this.httpStreamerAdapters)
		{
			vals.addAll(this.httpStreamerAdapters.values());
		}
		
		Iterator iter = vals.iterator();
		while(iter.hasNext())
		{
			IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter)iter.next();
			adapter.init();
		}
	}

	/**
	 * Returns a copy of the ids, so callers do not hold the adapter map's monitor.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List<String> keys = new ArrayList<String>();
		
		synchronized(this.httpStreamerAdapters)
		{
			keys.addAll(this.httpStreamerAdapters.keySet());
		}
		
		return keys;
	}
	
	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}
	
	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}

	@NoMBean
	public TimedTextProviderConfiguration getTimedTextProviderConfig()
	{
		return this.timedTextProviderConfig;
	}
	
	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return this.dvrRecorderList;
	}

	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return this.dvrStoreList;
	}
	
	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return this.startupStreams;
	}
	
	@NoMBean
	public ILiveStreamRecordManager getLiveStreamRecordManager()
	{
		return this.liveStreamRecordManager;
	}
	
	/**
	 * Entries are appended in order, and start and stop process them in that order.
	 */
	public void addStartupStream(StartupStream startupStream)
	{
		synchronized(this.startupStreams)
		{
			this.startupStreams.add(startupStream);
		}
	}
	
	public boolean isStartStarupStreams()
	{
		return this.startupStreamsEnabled;
	}
	
	public void setStartStarupStreams(boolean value)
	{
		this.startupStreamsEnabled = value;
	}
	
	/**
	 * The work runs on the handler pool, so the caller is not blocked by the delays between
	 * streams.
	 */
	public void startStartupStreams()
	{
		class StartupStreamsRunner implements Runnable
		{
			public void run()
			{
				startStartupStreamsInternal();
			}

		}
		
		getHandlerThreadPool().execute(new StartupStreamsRunner());
	}
	
	/**
	 * Starts the configured streams one by one, waiting the configured delay between them but not
	 * before the first: with 3 streams and a 2000 ms delay, it waits before the second and the
	 * third, 4000 ms in all.
	 */
	public void startStartupStreamsInternal()
	{
		int startupStreamCount = 0;
		Iterator<StartupStream> ii = this.startupStreams.iterator();
		while(ii.hasNext())
		{
			if (startupStreamCount > 0 && this.startupStreamsDelayTime > 0)
			{
				try
				{
					WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",35*9)+this.startupStreamsDelayTime);
					Thread.currentThread().sleep((long)this.startupStreamsDelayTime);
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(67+78,""),e);
				}
			}
			
			startupStreamCount++;
			
			StartupStream startupStream = ii.next();
			String applicationName = startupStream.getApplicationName();
			String applicationInstanceName = Base64.lastIndexOf(186/46,"");
			String mediaCasterType = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();
			
	    	int instanceNameIdx = applicationName.indexOf("");
	    	if (instanceNameIdx >= 0)
	    	{
	    		applicationInstanceName = applicationName.substring(instanceNameIdx+1);
	    		applicationName = applicationName.substring(0, instanceNameIdx);
	    	}
        
    		IApplication app = null;
	        IApplicationInstance appInstance = null;
	        
	    	WMSReadWriteLock lock = this.getApplicationLock();
			// The application and instance are looked up under the write lock, and getApplication
			// can load the application here. A missing application or instance is logged as a
			// warning and that entry is skipped.
			lock.writeLock().lock();
            try
            {
            	app = this.getApplication(applicationName);
            	if (app != null)
            	{
            		appInstance = app.getAppInstance(applicationInstanceName);
        	        if (appInstance == null)
        	        {
        	        	WMSLoggerFactory.getLogger(VHost.class).warn(JSON.regionMatches("",57-48)+applicationName+""+applicationInstanceName);
        	        }
            	}
            	else
    	        {
    	        	WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(28-(-63),"")+applicationName+JSON.regionMatches("",33*5));
    	        }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(-44+93,""), e);
            }
        	finally
        	{
        		lock.writeLock().unlock();
        	}
            
            if (app == null || appInstance == null)
            {
            	continue;
            }
            

            IApplicationInstance appInst = appInstance;
            MediaStreamMap streamMap = appInst.getStreams();
            boolean autoStartStream = true;
            String defaultStreamExt = MediaStream.BASE_STREAM_EXT;
            String manualStreamExt = "";
            String streamExt = defaultStreamExt;

            if(streamName != null)
            {
            	String originalStreamName = streamName;
            	// The stream name is replaced by whatever play alias the instance resolves it to
            	// before it is parsed further.
            	streamName = ((ApplicationInstance)appInst).internalResolvePlayAlias(streamName);
	
            }
            
            List<String> decodedList = new ArrayList<String>();
            
	    	if(streamName != null)
	    	{	
	    		// decodeStreamExtension returns the bare name and its extension, which then
	    		// decides how the stream is expanded.
	    		String arr[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
	    		streamName = arr[0];
	    		streamExt = arr[1];
	    		
				boolean indexFileOverride = false;
				int index = streamName.indexOf(Base64.lastIndexOf(32+87,""));
				if (index >= 0)
					indexFileOverride = true;
						
				int manualSecondaryStreamExtensionIndex = streamName.indexOf("");
				if (!indexFileOverride && manualSecondaryStreamExtensionIndex >= 0)
				{
					manualStreamExt = streamName.substring(manualSecondaryStreamExtensionIndex+1);
					streamName = streamName.substring(0, manualSecondaryStreamExtensionIndex);
				}						
	            
				// a media list stream expands into its renditions
				int contentType = appInst.getMediaReaderContentType(streamExt);
		    	switch(contentType)
		    	{
			    	// Content type 2 expands a media list. The list is parsed and the renditions
			    	// of its first segment are taken; only those of type 9 that the audio-only
			    	// check does not flag are kept, each name once, and they form a name group
			    	// registered in the stream map under the stream name.
			    	case 2:
			    	{
			    		try
			    		{
					    	WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.regionMatches("",973/242)+appInst.getContextStr() + Base64.lastIndexOf(34+19,"") + streamExt.toUpperCase() + Base64.lastIndexOf(32+66,""));
							MediaList mediaList = MediaListUtils.parseMediaList(appInst, streamName, streamExt, null);
							// A break here leaves decodedList empty, so no stream is started for
							// this entry, although the media caster check below still runs.
							if (mediaList == null)
							{
						    	WMSLoggerFactory.getLogger(VHost.class).warn(JSON.regionMatches("",38-48)+appInst.getContextStr()+Base64.lastIndexOf(689/151,""));
								break;		
							}
							
							MediaListSegment segment = mediaList.getFirstSegment();
							if (segment == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(JSON.regionMatches("",20-22)+appInst.getContextStr()+Base64.lastIndexOf(1+81,""));
								break;	
							}
							
							List<MediaListRendition> renditions = segment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(385/59,"")+appInst.getContextStr()+JSON.regionMatches("",34-13));
								break;
							}
							
							MediaStreamMapGroup group = new MediaStreamMapGroup();
							group.setName(streamName);
							group.setMediaList(mediaList);
							
							Iterator<MediaListRendition> riter = renditions.iterator();
							while(riter.hasNext())
							{
								MediaListRendition rendition = riter.next();
								int type = rendition.getType();
								if (type == 9 && !rendition.isWowzaAudioOnly())
								{
									String rstreamName = rendition.getName();
									if (!decodedList.contains(rstreamName))
									{
										decodedList.add(rstreamName);
										group.add(rstreamName);
									}
								}							
							}
							
							streamMap.addNameGroup(group);
			    		}
			    		catch (Exception e)
			    		{
			    			WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",1067/191)+appInst.getContextStr()+JSON.regionMatches("",475/116),e);
			    		}

			    		break;		
			    	}
			    	// Any other content type gives a single item built from the extension and the
			    	// stream name.
			    	default:
			    	{
			    		decodedList.add(streamExt+""+streamName);
			    		break;		    		
			    	}
				}
	    	}
	    	else
	    		autoStartStream = false;
            
	    	if (autoStartStream)
	    	{
		    	MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
		    	
		    	MediaCasterList mediaCasterList = this.getMediaCasterList();
		    	// An entry whose media caster type is not defined for this host is skipped with a
		    	// warning, and none of its items are started.
		    	if (mediaCasterList.getMediaCasterDef(mediaCasterType) == null)
		    	{
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(-51-(-45),"")+
							appInst.getContextStr()+Base64.lastIndexOf(-8-(-19),"")+mediaCasterType);
					continue;
		    	}

		    	try
		    	{
		        	Iterator iter = decodedList.iterator();
		        	while(iter.hasNext())
		        	{
		        		String streamItem = (String)iter.next();
		        		// Each item is started separately, and each success or failure is logged;
		        		// one failed item does not stop the others.
		        		if (streamManager.startStream(streamItem, mediaCasterType))
			    			WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(27*19,"")+appInst.getContextStr()+Base64.lastIndexOf(-56-(-12),"")+streamItem);
		        		else
			    			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(-50-(-8),"")+appInst.getContextStr()+Base64.lastIndexOf(-64-(-48),"")+streamItem);
		        	}
				}
				catch (Exception e)
				{
			    	WMSLoggerFactory.getLogger(VHost.class).error(JSON.regionMatches("",43*47)+appInst.getContextStr()+""+streamName+Base64.lastIndexOf(-22-14,""),e);
				}
		    }
				
		}
	}
				
	/**
	 * Stops the startup streams in the same order, synchronously and without delays. It checks
	 * isApplicationLoaded and isAppInstanceLoaded first, so it never loads an application or
	 * instance just to stop its streams.
	 */
	public void stopStartupStreams()
	{
		Iterator<StartupStream> ii = this.startupStreams.iterator();
		while(ii.hasNext())
		{
			StartupStream startupStream = ii.next();
			String applicationName = startupStream.getApplicationName();
			String applicationInstanceName = Base64.lastIndexOf(39*57,"");
			String mediaCasterType = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();
			
	    	int instanceNameIdx = applicationName.indexOf("");
	    	if (instanceNameIdx >= 0)
	    	{
	    		applicationInstanceName = applicationName.substring(instanceNameIdx+1);
	    		applicationName = applicationName.substring(0, instanceNameIdx);
	    	}
    		
	        IApplication app = null;
	        IApplicationInstance appInstance = null;
	        
	    	WMSReadWriteLock lock = this.getApplicationLock();
			lock.writeLock().lock();
            try
            {
                if(this.isApplicationLoaded(applicationName))
                {
                	app = this.getApplication(applicationName);
                	if (app != null && app.isAppInstanceLoaded(applicationInstanceName))
                		appInstance = app.getAppInstance(applicationInstanceName);
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(127+60,""), e);
            }
        	finally
        	{
        		lock.writeLock().unlock();
        	}
            
            if (app == null || appInstance == null)
            {
	        	WMSLoggerFactory.getLogger(VHost.class).warn(JSON.regionMatches("",-52-(-63))+applicationName+""+applicationInstanceName+JSON.regionMatches("",10-(-13))+streamName);
            	continue;
            }
            

            IApplicationInstance appInst = appInstance;
            MediaStreamMap streamMap = appInst.getStreams();
            boolean autoStartStream = true;
            String defaultStreamExt = MediaStream.BASE_STREAM_EXT;
            String manualStreamExt = "";
            String streamExt = defaultStreamExt;

            if(streamName != null)
            {
            	String originalStreamName = streamName;
            	streamName = ((ApplicationInstance)appInst).internalResolvePlayAlias(streamName);
	
            }
            
            List<String> decodedList = new ArrayList<String>();
            
	    	if(streamName != null)
	    	{	
	    		String arr[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
	    		streamName = arr[0];
	    		streamExt = arr[1];
	    		
				boolean indexFileOverride = false;
				int index = streamName.indexOf(JSON.regionMatches("",29+26));
				if (index >= 0)
					indexFileOverride = true;
						
				int manualSecondaryStreamExtensionIndex = streamName.indexOf("");
				if (!indexFileOverride && manualSecondaryStreamExtensionIndex >= 0)
				{
					manualStreamExt = streamName.substring(manualSecondaryStreamExtensionIndex+1);
					streamName = streamName.substring(0, manualSecondaryStreamExtensionIndex);
				}						
	            
				// a media list stream expands into its renditions
				int contentType = appInst.getMediaReaderContentType(streamExt);
		    	switch(contentType)
		    	{
			    	case 2:
			    	{
			    		try
			    		{
					    	WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.lastIndexOf(51*33,"")+appInst.getContextStr() + Base64.lastIndexOf(42-41,"") + streamExt.toUpperCase() + Base64.lastIndexOf(916/234,""));
							MediaList mediaList = MediaListUtils.parseMediaList(appInst, streamName, streamExt, null);
							if (mediaList == null)
							{
						    	WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.lastIndexOf(98-94,"")+appInst.getContextStr()+Base64.lastIndexOf(57-(-8),""));
								break;		
							}
							
							MediaListSegment segment = mediaList.getFirstSegment();
							if (segment == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.regionMatches("",116-95)+appInst.getContextStr()+Base64.lastIndexOf(38-37,""));
								break;	
							}
							
							List<MediaListRendition> renditions = segment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.regionMatches("",95+122)+appInst.getContextStr()+JSON.regionMatches("",950/215));
								break;
							}
							
							MediaStreamMapGroup group = new MediaStreamMapGroup();
							group.setName(streamName);
							group.setMediaList(mediaList);
							
							Iterator<MediaListRendition> riter = renditions.iterator();
							while(riter.hasNext())
							{
								MediaListRendition rendition = riter.next();
								int type = rendition.getType();
								if (type == 9 && !rendition.isWowzaAudioOnly())
								{
									String rstreamName = rendition.getName();
									if (!decodedList.contains(rstreamName))
									{
										decodedList.add(rstreamName);
										group.add(rstreamName);
									}
								}							
							}
							
							// The same media list expansion as at start, except that the name
							// group is removed from the stream map instead of added.
							streamMap.removeNameGroup(group);
			    		}
			    		catch (Exception e)
			    		{
			    			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.regionMatches("",-26-30)+appInst.getContextStr()+JSON.regionMatches("",320/73),e);
			    		}

			    		break;		
			    	}
			    	default:
			    	{
			    		decodedList.add(streamExt+""+streamName);
			    		break;		    		
			    	}
				}
	    	}
	    	else
	    		autoStartStream = false;
            

	    	// Unlike start, the media caster type is not checked here; each item is passed
	    	// straight to stopStream, and its result is logged.
	    	MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
	    	
	    	if (autoStartStream)
	    	{
	        	Iterator iter = decodedList.iterator();
	        	while(iter.hasNext())
	        	{
	        		String streamItem = (String)iter.next();
	        		if (streamManager.stopStream(streamItem))
		    			WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(583/107,"")+applicationName+""+applicationInstanceName+Base64.lastIndexOf(96-57,"")+streamItem);
	        		else
		    			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(-47-(-31),"")+applicationName+""+applicationInstanceName+JSON.regionMatches("",265/84)+streamItem);
	        	}
		    }
		}
	}
	
	/**
	 * Lists every entry under the applications path. Unlike getApplicationFolderNames there is no
	 * directory check and no config URL lookup.
	 */
	public List getApplicationNamesStatic()
	{
		List apps = new ArrayList();
		
		String pathToApplications = getHomePath()+Base64.lastIndexOf(58+78,"");
		for(String p : new File(pathToApplications).list())
		{
            if(!(p.startsWith("")))
            	apps.add(p);
		}
		
		return apps;
	}
	
	public VHostWatchdog getWatchDogThread()
	{
		return this.watchdogThread;
	}
	
	/**
	 * Looks up the reader by lower-cased extension, so "MP4" finds the "mp4" definition; an
	 * unknown extension gives content type 1.
	 */
	public int getMediaReaderContentType(String ext)
	{
		int contentType = 1;
		MediaReaderItem item = mediaReaders.getMediaReaderDef(ext.toLowerCase());
		if (item != null)
			contentType = item.getContentType();
		
		return contentType;
	}
	
	/**
	 * Returns null for types of 20 or more; a negative type throws from the array access.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < this.licenseCounters.length)
			return this.licenseCounters[licenseType];
		
		return null;
	}

	public int getMaximumPendingReadBytes()
	{
		return this.maximumPendingReadBytes;
	}
	
	public void setMaximumPendingReadBytes(int value)
	{
		this.maximumPendingReadBytes = value;
	}

	/**
	 * Only sets flags in the caller's array and never clears them, so a fresh array should be
	 * passed in. Slot 20 is set when this host's media cache holds items, so the array needs at
	 * least 21 slots, and each loaded application then adds its own flags.
	 */
	public void getProtocolUsage(boolean[] protocolUsage)
	{
		List apps = new ArrayList();
    	WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
    		apps.addAll(this.applicationsByName.values()); 
		}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(42-19,""), e);
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	
		try
		{
	        MediaCache cache = MediaCacheImpl.getMediaCache(this, true);
	        if (cache != null && cache.getItemCount() > 0)
	        	protocolUsage[20] = true;
		}
		catch(Exception e) {}
		
    	Iterator iter = apps.iterator();
    	while(iter.hasNext())
    	{
    	    IApplication app = (IApplication)iter.next();
    	    
    	    if (app == null)
    	    	continue;
    	    
    	    app.getProtocolUsage(protocolUsage);
    	}
	}
	
	public TranscoderVODContext getTranscoderVODContext()
	{
		return this.transcoderVODContext;
	}

	/**
	 * A request without the header is accepted. Otherwise the name and the instance part are each
	 * limited to rtspMaxPathLen characters (2048 by default, so 2049 is rejected) and the name
	 * must pass isInvalidPath.
	 */
	public boolean validateRTSPRequest(RTSPRequestMessage request)
	{
		String streamName = request.getHeader(Base64.lastIndexOf(541/115,""));
		if (streamName != null)
		{
	    	String applicationInstanceName = "";
	    	int instanceNameIdx = streamName.indexOf("");
	    	if (instanceNameIdx >= 0)
	    	{
	    		applicationInstanceName = streamName.substring(instanceNameIdx+1);
	    		streamName = streamName.substring(0, instanceNameIdx);
	    	}

	    	if (streamName.length() > this.rtspMaxPathLen)
	    	{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.regionMatches("",9+60)+streamName.length()+""+this.rtspMaxPathLen);
				return false;
	    	}
	    	
	    	if (applicationInstanceName.length() > this.rtspMaxPathLen)
	    	{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.regionMatches("",7*63)+applicationInstanceName.length()+""+this.rtspMaxPathLen);
				return false;
	    	}
	    	
			if (isInvalidPath(streamName))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.regionMatches("",40+69));
				return false;
			}
		}
		
		return true;
	}

	/**
	 * A null or empty path is invalid. The path is URL-decoded before the checks, so an encoded
	 * form of a rejected sequence is caught as well.
	 */
	public static boolean isInvalidPath(String path)
	{
		if (StringUtils.isEmpty(path))
			return true;
		
		String normalizedPath = HTTPStreamerUtils.urlDecode(path);
		
		return normalizedPath.contains(JSON.regionMatches("",1157/197)) | 
				normalizedPath.contains("") |
				normalizedPath.contains("");
	}
	
	/**
	 * A null path is accepted. Otherwise the same length and path checks apply as for RTSP, using
	 * httpStreamerMaxPathLen.
	 */
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage request, HostPort hostPort, String path)
	{
		if (path != null)
		{
	    	String applicationInstanceName = "";
	    	int instanceNameIdx = path.indexOf("");
	    	if (instanceNameIdx >= 0)
	    	{
	    		applicationInstanceName = path.substring(instanceNameIdx+1);
	    		path = path.substring(0, instanceNameIdx);
	    	}

	    	if (path.length() > this.httpStreamerMaxPathLen)
	    	{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(25*63,"")+path.length()+""+this.httpStreamerMaxPathLen);
				return false;
	    	}
	    	
	    	if (applicationInstanceName.length() > this.httpStreamerMaxPathLen)
	    	{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(24-2,"")+applicationInstanceName.length()+""+this.httpStreamerMaxPathLen);
				return false;
	    	}
	    	
			if (isInvalidPath(path))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(39*3,""));
				return false;
			}
		}
		
		return true;
	}

	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator()
	{
		return this.httpStreamerRequestValidator;
	}
	
	public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator value)
	{
		this.httpStreamerRequestValidator = value;
	}

	public int getHTTPStreamerMaxPathLen()
	{
		return this.httpStreamerMaxPathLen;
	}
	
	public void setHTTPStreamerMaxPathLen(int value)
	{
		this.httpStreamerMaxPathLen = value;
	}

	public IVHostRTSPRequestValidator getRTSPRequestValidator()
	{
		return this.rtspRequestValidator;
	}
	
	public void setRTSPRequestValidator(IVHostRTSPRequestValidator value)
	{
		this.rtspRequestValidator = value;
	}

	public int getRTSPMaxPathLen()
	{
		return this.rtspMaxPathLen;
	}
	
	public void setRTSPMaxPathLen(int value)
	{
		this.rtspMaxPathLen = value;
	}
	
	/**
	 * Reads license counter type 1, the same type that LicenseValidator caps at the transcoder
	 * list's maximum concurrent transcodes.
	 */
	public long getLiveStreamTranscoderSessionCount()
	{
		return this.getLicenseCounter(1).getCurrent();
	}

	public PushPublishContext getPushPublishContext()
	{
		return this.pushPublishContext;
	}

	public int getUnidentifiedSessionTimeout()
	{
		return this.unidentifiedSessionTimeout;
	}
	
	public void setUnidentifiedSessionTimeout(int value)
	{
		this.unidentifiedSessionTimeout = value;
	}
	
	public int getStartupStreamsDelayTime()
	{
		return this.startupStreamsDelayTime;
	}
	
	public void setStartupStreamsDelayTime(int value)
	{
		this.startupStreamsDelayTime = value;
	}

}
