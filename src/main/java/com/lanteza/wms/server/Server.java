/*
 * Owns one process-wide instance holding the server settings, the handler and transport thread
 * pools, the I/O and connection counters for each connection type, the licence counters, limits
 * and trackers, and the running virtual hosts with the MINA acceptors bound for each. startServer
 * loads Server.xml, notifies listeners, builds the pools, starts the admin agent, loads VHosts.xml
 * and starts every virtual host, then starts the command interface, the watchdog, REST and
 * statistics. stopServer undoes these steps in reverse. runningLock guards the running flag and
 * lets waitForStop block until shutdown finishes.
 */
package com.lanteza.wms.server;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.rest.restserver.RESTServer;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.util.VHostListUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortList;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;
import com.lanteza.wms.netconnection.SSLFilter;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * The server singleton: server wide settings, counters, thread pools, the virtual hosts and the command interface.
 */
public class Server implements IServer
{
	/**
	 * Sizes the licence counter, maximum and tracker arrays, so valid licence types are 0 to 19.
	 */
	public static final int LICENSE_COUNTER_COUNT = 20;
	/**
	 * Sizes the per-type counter arrays and the protocol usage flags, so valid connection types
	 * are 0 to 7.
	 */
	public static final int CONNECTION_TYPE_COUNT = 8;
	public static final int WATCHDOG_INTERVAL = 1000;
	public static final String CONFIG_FOLDER = "conf";
	public static final String SERVER_CONFIG_FILE = "Server.xml";
	public static final String VHOSTS_CONFIG_FILE = "VHosts.xml";
	public static final String SSL_FILTER_NAME = "sslFilter";

	/**
	 * Created lazily by getInstance, which holds the class lock while it does so.
	 */
	private static Server instance = null;

	public static ILogNotify logNotifier = null;

	public boolean debugWOWZProtocol = false;

	/**
	 * Collects values of one licence type until they are reported; the reader's key is signed with the server's key.
	 */
	public class LicenseSessionTracker
	{
		private int licenseType = 0;
		/**
		 * add and getAndClear both synchronize on the tracker, so a value added during a report
		 * lands either in that report or in the next one.
		 */
		private List<Long> values = new ArrayList<Long>();

		public LicenseSessionTracker(int licenseType)
		{
			this.licenseType = licenseType;
		}

		public int getLicenseType()
		{
			return licenseType;
		}

		public synchronized void add(long value)
		{
			values.add(Long.valueOf(value));
		}

		/**
		 * First runs key through signKey. Then it returns the values in the order they were added
		 * and empties the list. With nothing collected it returns an empty array.
		 */
		public synchronized long[] getAndClear(byte[] key)
		{
			signKey(key);
			long[] ret = new long[values.size()];
			for(int i=0;i<ret.length;i++)
				ret[i] = values.get(i).longValue();
			values.clear();
			return ret;
		}
	}

	/**
	 * Collects which protocols were used per reporting period.
	 */
	public class ProtocolUsageSessionTracker
	{
		/**
		 * Holds the finished periods, while current holds the flags of the period still running.
		 */
		private List<boolean[]> usage = new ArrayList<boolean[]>();
		private boolean[] current = new boolean[CONNECTION_TYPE_COUNT];

		/**
		 * A type outside 0 to 7 is ignored instead of throwing.
		 */
		public synchronized void markUsed(int connectionType)
		{
			if (connectionType >= 0 && connectionType < current.length)
				current[connectionType] = true;
		}

		/**
		 * Moves the current flags into usage, starts a fresh all-false period, returns the periods
		 * held and then forgets them. usage is written only here and is cleared every time, so the
		 * result always has exactly one row of 8 flags.
		 */
		public synchronized boolean[][] getAndClear(byte[] key)
		{
			signKey(key);
			usage.add(current);
			current = new boolean[CONNECTION_TYPE_COUNT];
			boolean[][] ret = usage.toArray(new boolean[usage.size()][]);
			usage.clear();
			return ret;
		}
	}

	class LicenseValidator implements ILicenseValidator
	{
		/**
		 * After signKey transforms xorKey, this refuses only when the type has a maximum above
		 * zero and its counter has reached it. With a maximum of 4, a current count of 4 gives
		 * false and 3 gives true. An out-of-range type has maximum 0, so the counter lookup, which
		 * would return null, is never reached.
		 */
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] xorKey)
		{
			signKey(xorKey);
			int licenseType = licenseCounter.getLicenseType();
			long maximum = getLicenseMaximum(licenseType);
			if (maximum > 0 && getLicenseCounter(licenseType).getCurrent() >= maximum)
				return false;
			return true;
		}
	}

	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] xorKey)
		{
			// Applies the same rule to the server-wide connection counter; with connectionsMaximum
			// at 0 every connection passes.
			signKey(xorKey);
			long maximum = getConnectionsMaximum();
			if (maximum > 0 && Server.this.connectionCounter.getCurrent() >= maximum)
				return false;
			return true;
		}
	}

	private WMSProperties properties = new WMSProperties();
	private WMSProperties managerProperties = new WMSProperties();
	private ServerTuningHandler tuningHandler = null;
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();

	/**
	 * A value of zero or less makes startServer use the tuning handler's suggested thread count
	 * instead.
	 */
	private int coreHandlerPoolSize = 0;
	private int coreTransportPoolSize = 0;
	/**
	 * Null before startServer and again after stopServer.
	 */
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;

	/**
	 * While this is null, startCommandInterface binds nothing.
	 */
	private HostPort commandInterfaceHostPort = null;
	private String defaultStreamPrefix = null;
	private String[] userAgents = null;
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private boolean restServerEnabled = false;
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();

	/**
	 * Guarded by the Server monitor together with dynamicLogContexts.
	 */
	private Properties dynamicLogProperties = null;
	/**
	 * Names already reported as loaded. The set is emptied whenever new dynamic log properties are
	 * set.
	 */
	private Set<String> dynamicLogContexts = new HashSet<String>();

	/**
	 * Initialised from properties in startServer, after Server.xml has been loaded.
	 */
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * One counter per connection type, all filled in the constructor, so a lookup with a valid
	 * type never returns null.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[CONNECTION_TYPE_COUNT];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[CONNECTION_TYPE_COUNT];
	private LicenseCounter[] licenseCounters = new LicenseCounter[LICENSE_COUNTER_COUNT];
	/**
	 * A zero for a type means no limit, which is how the licence validator reads it.
	 */
	private long[] licenseMaximums = new long[LICENSE_COUNTER_COUNT];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[LICENSE_COUNTER_COUNT];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private LicenseValidator licenseValidator = new LicenseValidator();
	private ConnectionValidator connectionValidator = new ConnectionValidator();
	private List<ILiveStreamTranscoder> liveStreamTranscoders = new ArrayList<ILiveStreamTranscoder>();

	// licensed limits and features; set only by a loaded licence
	private long connectionsMaximum = 0;
	private long publishersMaximum = 0;
	private long transcoderLicenseTotal = 0;
	private boolean transcoderWatermark = false;
	private boolean httpOriginAvailable = false;
	private boolean restAPIAvailable = false;
	private boolean dvrAvailable = false;
	private boolean drmAvailable = false;

	private boolean acceptWOWZConnections = true;
	private boolean initiateWOWZConnections = true;

	/**
	 * Fresh random values for each instance, which means once per process.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = UUID.randomUUID().toString();

	private VHostList vhostList = new VHostList();
	/**
	 * Guarded by its own monitor. startVHost adds a name only after binding its ports, and
	 * stopVHost removes the name as its last step.
	 */
	private Set<String> runningVHosts = new HashSet<String>();
	/**
	 * The acceptors bound for each virtual host name, kept so that stopVHost can unbind them.
	 */
	private Map<String, List<SocketAcceptor>> boundAcceptors = new HashMap<String, List<SocketAcceptor>>();
	/**
	 * Reset by startServer, so the running time counts from the last start.
	 */
	private long startTime = System.currentTimeMillis();
	private long lastLoggingUpdate = System.currentTimeMillis();
	/**
	 * Milliseconds accumulated by updateLoggingDuration since the instance was created.
	 */
	private long loggingDuration = 0;

	private SocketAcceptor commandInterfaceAcceptor = null;
	private CommandInterfaceCommandHandler commandInterfaceHandler = null;
	private AdminAgent adminAgent = null;
	private RESTServer restServer = null;
	private ServerWatchdog watchdog = null;
	private boolean running = false;
	/**
	 * Guards running; stopServer notifies on it so that waitForStop wakes up.
	 */
	private Object runningLock = new Object();

	private Server()
	{
		// Fills every slot, and each licence counter and tracker is numbered by its index.
		for(int i=0;i<CONNECTION_TYPE_COUNT;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for(int i=0;i<LICENSE_COUNTER_COUNT;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseTrackers[i] = new LicenseSessionTracker(i);
		}
	}

	public static synchronized Server getInstance()
	{
		if (instance == null)
		{
			instance = new Server();
			// Attached inside the same lock as the construction, so every caller gets an instance
			// with its tuning handler set.
			instance.tuningHandler = new ServerTuningHandler();
		}
		return instance;
	}

	/**
	 * XORs each byte of key in place with a byte of a BigInteger taken from MediaStreamBase.sinfo.
	 * The source index starts at 6 and wraps: with a 10-byte source, key[0] uses byte 6 and key[4]
	 * uses byte 0. The caller's array is changed.
	 */
	private final void signKey(byte[] key)
	{
		byte[] skey = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] ^= skey[(i+6)%skey.length];
	}

	//
	// start / stop
	//

	public static String getConfigPath(String fileName)
	{
		// With fileName "Server.xml" this gives the config home, then "conf", then "Server.xml",
		// joined with the platform separator.
		return Bootstrap.getServerHome(Bootstrap.CONFIGHOME) + File.separatorChar + CONFIG_FOLDER + File.separatorChar + fileName;
	}

	/**
	 * Starts the server: configuration, virtual hosts with their host ports, command interface, admin agent, watchdog.
	 */
	public void startServer()
	{
		// The check and the set happen under one lock, so a repeated or concurrent call returns at
		// once.
		synchronized(runningLock)
		{
			if (running)
				return;
			running = true;
		}
		startTime = System.currentTimeMillis();

		// Initialised first because the pool sizes below fall back to its suggestions.
		tuningHandler.init(this);
		ServerUtils.loadConfigFile(this, getConfigPath(SERVER_CONFIG_FILE));
		clientIdGenerator.init(properties);

		// Both notifications come after Server.xml is loaded, and the config-loaded one reaches
		// only IServerNotify2 listeners.
		notifyServerCreate();
		notifyServerConfigLoaded();

		// A size of 0 is replaced here by the suggested count.
		if (coreHandlerPoolSize <= 0)
			coreHandlerPoolSize = tuningHandler.getSuggestedServerHandlerThreadCount();
		if (coreTransportPoolSize <= 0)
			coreTransportPoolSize = tuningHandler.getSuggestedServerTransportThreadCount();
		// The pools have to exist before the command interface is bound, because its acceptor uses
		// transportThreadPool's executor.
		handlerThreadPool = new ThreadPool(null, "ServerHandler");
		handlerThreadPool.init(coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(null, "ServerTransport");
		transportThreadPool.init(coreTransportPoolSize);

		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		VHostListUtils.loadConfigFile(vhostList, getConfigPath(VHOSTS_CONFIG_FILE));
		VHostSingleton.setServer(this);

		// bindHostPort catches its own failures, so a port that fails to bind does not stop the
		// other virtual hosts from starting.
		for(String vhostName : vhostList.getVHostNames())
			startVHost(vhostName);

		startCommandInterface();

		watchdog = new ServerWatchdog(this, WATCHDOG_INTERVAL);
		// A daemon thread, so the watchdog alone does not keep the JVM alive.
		watchdog.setDaemon(true);
		watchdog.start();

		startRESTAndStats();

		// Listeners get onServerInit only after every step above has run.
		notifyServerInit();
	}

	/**
	 * Stops the server in the reverse order of startServer.
	 */
	public void stopServer()
	{
		// running stays true through shutdown and is cleared only at the end, so isRunning reports
		// true and waitForStop keeps waiting until shutdown is complete.
		synchronized(runningLock)
		{
			if (!running)
				return;
		}

		notifyServerShutdownStart();

		// The teardown reverses startServer: REST and statistics, then the watchdog, the command
		// interface, the virtual hosts, the admin agent, and finally the pools.
		stopRESTAndStats();

		if (watchdog != null)
		{
			watchdog.halt();
			// interrupt wakes the thread if it is blocked. The field is cleared so that a later
			// start creates a new watchdog.
			watchdog.interrupt();
			watchdog = null;
		}

		stopCommandInterface();

		List<String> vhostNames = null;
		synchronized(runningVHosts)
		{
			// Copied under the lock because stopVHost removes names from runningVHosts while the
			// loop below is running.
			vhostNames = new ArrayList<String>(runningVHosts);
		}
		for(String vhostName : vhostNames)
			stopVHost(vhostName);

		if (adminAgent != null)
		{
			adminAgent.shutdown();
			adminAgent = null;
		}

		// The pools are terminated after the command interface acceptor, which uses the transport
		// pool's executor, has been unbound.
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

		notifyServerShutdownComplete();

		synchronized(runningLock)
		{
			running = false;
			// notifyAll wakes every thread blocked in waitForStop.
			runningLock.notifyAll();
		}
	}

	public boolean isRunning()
	{
		synchronized(runningLock)
		{
			return running;
		}
	}

	/**
	 * Blocks until the server has been stopped.
	 */
	public void waitForStop()
	{
		synchronized(runningLock)
		{
			// The loop tolerates spurious wakeups. An interrupt makes the method return early even
			// while the server is still running.
			while (running)
			{
				try
				{
					runningLock.wait();
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}

	// the REST server when Server.xml's REST section enables it; historic statistics with their storage root in the application home
	private final void startRESTAndStats()
	{
		// A failed REST start is logged and leaves restServer null, so stopRESTAndStats skips it
		// and start-up carries on.
		if (restServerEnabled)
		{
			try
			{
				restServer = new RESTServer(Bootstrap.getServerHome(Bootstrap.CONFIGHOME) + File.separatorChar);
				restServer.start();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("REST server start failed", e);
				restServer = null;
			}
		}
		// Statistics start whether or not REST started.
		IStatsDatabaseManager statsDatabaseManager = StatsDatabaseManager.getInstance();
		statsDatabaseManager.setStorageRoot(Bootstrap.getServerHome(Bootstrap.APPHOME));
		StatsManager.getInstance().setStatsDatabaseManager(statsDatabaseManager);
		StatsManager.getInstance().startManager(this);
	}

	private final void stopRESTAndStats()
	{
		// Statistics stop first, the reverse of their start after REST.
		StatsManager.getInstance().stopManager();
		if (restServer != null)
		{
			try
			{
				restServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("REST server stop failed", e);
			}
			restServer = null;
		}
	}

	private final void startCommandInterface()
	{
		HostPort hostPort = commandInterfaceHostPort;
		// With no configured host port, there is no command interface.
		if (hostPort == null)
			return;
		try
		{
			commandInterfaceHandler = new CommandInterfaceCommandHandler(this);
			// Commands are loaded into the handler before the acceptor binds, so the first
			// connection already finds them.
			CommandInterfaceCommandFactory.loadCommands(commandInterfaceHandler);

			SocketAcceptorConfig config = new SocketAcceptorConfig();
			// With MINA's MANUAL thread model, MINA adds no executor filter of its own.
			config.setThreadModel(ThreadModel.MANUAL);
			// SO_REUSEADDR lets a restart bind the port again while old sockets are still closing.
			config.setReuseAddress(true);
			// The per-port settings are applied after these defaults.
			hostPort.configureSocketAcceptor(config);

			// At least one I/O processor is used; a configured 0 becomes 1.
			int processorCount = Math.max(1, hostPort.getProcessorCount());
			commandInterfaceAcceptor = new SocketAcceptor(processorCount, transportThreadPool.getExecutor());
			commandInterfaceAcceptor.bind(getSocketAddress(hostPort), commandInterfaceHandler, config);
			WMSLoggerFactory.getLogger(Server.class).info("Command interface bound: " + hostPort.toString());
		}
		catch (Exception e)
		{
			// A failed bind is logged, and the server keeps running without a command interface.
			WMSLoggerFactory.getLogger(Server.class).error("Command interface bind failed: " + hostPort.toString(), e);
			commandInterfaceAcceptor = null;
		}
	}

	private final void stopCommandInterface()
	{
		if (commandInterfaceAcceptor != null)
		{
			commandInterfaceAcceptor.unbindAll();
			commandInterfaceAcceptor = null;
		}
		// The handler is dropped even when nothing was bound.
		commandInterfaceHandler = null;
	}

	private static InetSocketAddress getSocketAddress(HostPort hostPort)
	{
		// A null address binds the port on every local interface.
		if (hostPort.getAddress() != null)
			return new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
		return new InetSocketAddress(hostPort.getPort());
	}

	/**
	 * Binds one host port of a virtual host: MINA SocketAcceptor with the protocol codec and a ServerHandler.
	 */
	public boolean bindHostPort(VHost vhost, HostPort hostPort)
	{
		try
		{
			// The same flag that decides whether the SSL filter is added is also passed to
			// ServerHandler.
			boolean secure = hostPort.getSSLConfig() != null;

			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setThreadModel(ThreadModel.MANUAL);
			config.setReuseAddress(true);
			hostPort.configureSocketAcceptor(config);

			if (secure)
			{
				HostPortSSLConfig sslConfig = hostPort.getSSLConfig();
				SSLContext sslContext = WowzaSSLContextFactory.createServerContext(sslConfig.getKeyStorePath(), sslConfig.getKeyStorePass(), sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm());
				SSLFilter sslFilter = new SSLFilter(sslContext);
				// The cipher suite and protocol settings are left alone when they are not
				// configured.
				if (sslConfig.getCipherSuites() != null)
					sslFilter.setEnabledCipherSuites(sslConfig.getCipherSuites());
				if (sslConfig.getProtocols() != null)
					sslFilter.setEnabledProtocols(sslConfig.getProtocols());
				// Added before the codec filter, so incoming bytes are decrypted before the codec
				// decodes them.
				config.getFilterChain().addLast(SSL_FILTER_NAME, sslFilter);
			}
			config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

			ServerHandler handler = new ServerHandler(vhost.getName(), secure, hostPort, this);

			int processorCount = Math.max(1, hostPort.getProcessorCount());
			// Uses the virtual host's own transport pool, whereas the command interface uses the
			// server's pool.
			SocketAcceptor acceptor = new SocketAcceptor(processorCount, vhost.getTransportThreadPool().getExecutor());
			acceptor.bind(getSocketAddress(hostPort), handler, config);

			// The acceptor is registered with the virtual host and in boundAcceptors only after a
			// successful bind.
			vhost.addAcceptor(hostPort, acceptor, handler);
			synchronized(boundAcceptors)
			{
				List<SocketAcceptor> vhostAcceptors = boundAcceptors.get(vhost.getName());
				if (vhostAcceptors == null)
					boundAcceptors.put(vhost.getName(), vhostAcceptors = new ArrayList<SocketAcceptor>());
				vhostAcceptors.add(acceptor);
			}

			// HTTP providers hear about the bind last, and null entries are skipped.
			List<IHTTPProvider> httpProviders = hostPort.getHttpProviders();
			if (httpProviders != null)
			{
				for(IHTTPProvider httpProvider : httpProviders)
				{
					if (httpProvider != null)
						httpProvider.onBind(vhost, hostPort);
				}
			}

			WMSLoggerFactory.getLogger(Server.class).info("Bind host port: " + vhost.getName() + " " + hostPort.toString());
			return true;
		}
		catch (Exception e)
		{
			// Any exception, including one from building the SSL context or from bind, is logged
			// and the method returns false.
			WMSLoggerFactory.getLogger(Server.class).error("Bind host port failed: " + vhost.getName() + " " + hostPort.toString(), e);
		}
		return false;
	}

	//
	// virtual hosts
	//

	public VHostList getVHostList()
	{
		return vhostList;
	}

	/**
	 * Reads VHosts.xml again; virtual hosts no longer listed are dropped from the list.
	 */
	public void reloadVHostConfig()
	{
		// Clearing every visited flag and then removing the items that are still unvisited after
		// the reload relies on the loader setting the flag on each item it reads.
		Map<String, VHostItem> vhostMap = vhostList.getVHostMap();
		synchronized(vhostMap)
		{
			for(VHostItem vhostItem : vhostMap.values())
				vhostItem.setVisited(false);
		}

		VHostListUtils.loadConfigFile(vhostList, getConfigPath(VHOSTS_CONFIG_FILE));

		List<VHostItem> removed = new ArrayList<VHostItem>();
		synchronized(vhostMap)
		{
			Iterator<Map.Entry<String, VHostItem>> iter = vhostMap.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, VHostItem> entry = iter.next();
				if (!entry.getValue().isVisited())
				{
					removed.add(entry.getValue());
					iter.remove();
				}
			}
		}
		// Destroy notifications run outside the map lock. A virtual host that is running is not
		// stopped here.
		for(VHostItem vhostItem : removed)
			vhostList.notifyVHostItemDestroy(vhostItem);
	}

	public boolean isVHostRunning(String vhostName)
	{
		synchronized(runningVHosts)
		{
			return runningVHosts.contains(vhostName);
		}
	}

	public boolean startVHost(String vhostName)
	{
		// Returns false when the host is already running, when VHosts.xml does not define it, or
		// when no instance is created.
		if (isVHostRunning(vhostName))
			return false;

		VHostItem vhostItem = vhostList.getVHostItem(vhostName);
		if (vhostItem == null)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("VHost not defined: " + vhostName);
			return false;
		}

		VHostSingleton.setServer(this);
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
		if (vhost == null)
			return false;
		// A per-item limit above zero overrides the virtual host's own limit, while 0 leaves it
		// unchanged.
		if (vhostItem.getConnectionLimit() > 0)
			vhost.setConnectionLimit(vhostItem.getConnectionLimit());

		// Initialised with its config directory before its host ports are bound.
		VHostSingleton.init(vhostName, vhostItem.getConfigDir());

		HostPortList hostPortList = vhost.getHostPortsList();
		if (hostPortList != null)
		{
			// The result of bindHostPort is not checked, so the virtual host counts as running
			// even if some of its ports did not bind.
			for(HostPort hostPort : hostPortList.getHostPorts())
				bindHostPort(vhost, hostPort);
		}

		synchronized(runningVHosts)
		{
			runningVHosts.add(vhostName);
		}
		return true;
	}

	public boolean stopVHost(String vhostName)
	{
		if (!isVHostRunning(vhostName))
			return false;

		IVHost vhost = VHostSingleton.getInstance(vhostName);
		try
		{
			// Unbind errors are logged and shutdown continues, so the acceptors recorded in
			// boundAcceptors are still unbound below.
			if (vhost != null)
				((VHost)vhost).unbindAllHostPorts();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Unbind host ports failed: " + vhostName, e);
		}
		List<SocketAcceptor> vhostAcceptors = null;
		synchronized(boundAcceptors)
		{
			vhostAcceptors = boundAcceptors.remove(vhostName);
		}
		if (vhostAcceptors != null)
		{
			for(SocketAcceptor acceptor : vhostAcceptors)
				acceptor.unbindAll();
		}

		// The instance is shut down only after its acceptors have stopped taking connections.
		VHostSingleton.shutdown(vhostName);

		synchronized(runningVHosts)
		{
			runningVHosts.remove(vhostName);
		}
		return true;
	}

	public void onNewVHost(VHost vhost)
	{
		WMSLoggerFactory.getLogger(Server.class).debug("New vhost: " + vhost.getName());
	}

	public void doWatchdog()
	{
		updateLoggingDuration();
	}

	public synchronized void updateLoggingDuration()
	{
		// Adds the milliseconds since the previous update: updates at 1000 and 2500 add 1500. This
		// method and getLoggingDuration share the monitor, so a read never sees a half-finished
		// update.
		long now = System.currentTimeMillis();
		loggingDuration += now - lastLoggingUpdate;
		lastLoggingUpdate = now;
	}

	public synchronized long getLoggingDuration()
	{
		return loggingDuration;
	}

	//
	// listeners
	//

	public void addServerListener(IServerNotify listener)
	{
		synchronized(serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	public void removeServerListener(IServerNotify listener)
	{
		synchronized(serverListeners)
		{
			serverListeners.remove(listener);
		}
	}

	private List<IServerNotify> cloneListeners()
	{
		// Notifications iterate over this copy, so a listener can add or remove listeners during a
		// callback.
		synchronized(serverListeners)
		{
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	public void notifyServerCreate()
	{
		for(IServerNotify listener : cloneListeners())
		{
			// Each listener gets its own try block, so one that throws does not stop the rest from
			// being notified; the other notify methods follow the same pattern.
			try
			{
				listener.onServerCreate(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("notifyServerCreate", e);
			}
		}
	}

	public void notifyServerConfigLoaded()
	{
		for(IServerNotify listener : cloneListeners())
		{
			if (!(listener instanceof IServerNotify2))
				continue;
			try
			{
				((IServerNotify2)listener).onServerConfigLoaded(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("notifyServerConfigLoaded", e);
			}
		}
	}

	public void notifyServerInit()
	{
		for(IServerNotify listener : cloneListeners())
		{
			try
			{
				listener.onServerInit(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("notifyServerInit", e);
			}
		}
	}

	public void notifyServerShutdownStart()
	{
		for(IServerNotify listener : cloneListeners())
		{
			try
			{
				listener.onServerShutdownStart(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("notifyServerShutdownStart", e);
			}
		}
	}

	public void notifyServerShutdownComplete()
	{
		for(IServerNotify listener : cloneListeners())
		{
			try
			{
				listener.onServerShutdownComplete(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("notifyServerShutdownComplete", e);
			}
		}
	}

	//
	// settings
	//

	public WMSProperties getProperties()
	{
		return properties;
	}

	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}

	public ServerTuningHandler getTuningHandler()
	{
		return tuningHandler;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public HostPort getCommandInterfaceHostPort()
	{
		return commandInterfaceHostPort;
	}

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	public String getDefaultStreamPrefix()
	{
		return defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String defaultStreamPrefix)
	{
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public List getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public boolean isRestServerEnabled()
	{
		return restServerEnabled;
	}

	public void setRestServerEnabled(boolean restServerEnabled)
	{
		this.restServerEnabled = restServerEnabled;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public synchronized Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public synchronized void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		// New properties clear the loaded contexts, so each context is reported as not loaded one
		// more time.
		this.dynamicLogProperties = dynamicLogProperties;
		this.dynamicLogContexts.clear();
	}

	/**
	 * Tells whether the dynamic log context was already loaded; the first ask marks it loaded.
	 */
	public synchronized boolean isDynamicLogContextLoaded(String contextName)
	{
		// Set.add returns false for a name already present: the first call gives false and later
		// calls give true.
		return !dynamicLogContexts.add(contextName);
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public boolean isAcceptWOWZConnections()
	{
		return acceptWOWZConnections;
	}

	public void setAcceptWOWZConnections(boolean acceptWOWZConnections)
	{
		this.acceptWOWZConnections = acceptWOWZConnections;
	}

	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	public void setInitiateWOWZConnections(boolean initiateWOWZConnections)
	{
		this.initiateWOWZConnections = initiateWOWZConnections;
	}

	//
	// counters and licensing
	//

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int connectionType)
	{
		// No range check here: a type outside 0 to 7 throws ArrayIndexOutOfBoundsException,
		// whereas the licence getters return null or 0 instead.
		return ioPerformanceCounters[connectionType];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Returns null for an out-of-range type such as -1 or 20.
		if (licenseType >= 0 && licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public long getLicenseMaximum(int licenseType)
	{
		// Returns 0 for an out-of-range type, which the validator reads as no limit.
		if (licenseType >= 0 && licenseType < licenseMaximums.length)
			return licenseMaximums[licenseType];
		return 0;
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		if (licenseType >= 0 && licenseType < licenseTrackers.length)
			return licenseTrackers[licenseType];
		return null;
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		// key goes through signKey before the transcoder is added, and the list is locked on
		// itself while it changes.
		signKey(key);
		synchronized(liveStreamTranscoders)
		{
			liveStreamTranscoders.add(liveStreamTranscoder);
		}
	}

	public long getConnectionsMaximum()
	{
		return connectionsMaximum;
	}

	public long getPublishersMaximum()
	{
		return publishersMaximum;
	}

	public long getTranscoderLicenseTotal()
	{
		return transcoderLicenseTotal;
	}

	public long getTranscoderLicenseInUse()
	{
		// Uses licence counter slot 1, which always exists because 1 is below 20.
		return getLicenseCounter(1).getCurrent();
	}

	public boolean isTranscoderWatermark()
	{
		return transcoderWatermark;
	}

	public boolean isHTTPOriginAvailable()
	{
		return httpOriginAvailable;
	}

	public boolean isRESTAPIAvailable()
	{
		return restAPIAvailable;
	}

	public boolean isDVRAvailable()
	{
		return dvrAvailable;
	}

	public boolean isDVRInUse()
	{
		// True only when DVR is available and counter slot 2 is above zero, so an unavailable
		// feature reports false whatever the count is; isDRMInUse does the same with slot 3.
		return dvrAvailable && getLicenseCounter(2).getCurrent() > 0;
	}

	public boolean isDRMAvailable()
	{
		return drmAvailable;
	}

	public boolean isDRMInUse()
	{
		return drmAvailable && getLicenseCounter(3).getCurrent() > 0;
	}

	public double getTimeRunningSeconds()
	{
		// Measured from the last startServer, or from construction if the server was never
		// started: 90500 ms gives 90.5.
		return (System.currentTimeMillis() - startTime) / 1000.0;
	}

	//
	// helpers
	//

	/**
	 * Checks the form of a serial number: groups of digits and letters separated by dashes.
	 */
	public static boolean decodeSS(String serialNumber)
	{
		// A null serial gives false. Otherwise the result is true only when
		// ServerHandler.sDecode2, called with 36, returns without throwing.
		if (serialNumber == null)
			return false;
		try
		{
			ServerHandler.sDecode2(serialNumber, 36);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public String getVersion()
	{
		return ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + " build" + ReleaseInfo.getBuildNumber();
	}

	/**
	 * Decrypts licence switch values (hex) with the serial key: RC4 keyed with baseSerials.
	 */
	public static String fS(byte[] baseSerials, String switchValues)
	{
		// The hex text becomes bytes, RC4 processes them in place, and the result is read as
		// UTF-8, falling back to the platform charset.
		byte[] data = BufferUtils.decodeHexString(switchValues);
		RC4 rc4 = new RC4(baseSerials);
		rc4.process(data, 0, data.length);
		try
		{
			return new String(data, "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			return new String(data);
		}
	}

	public static String readXMLConfig(String path)
	{
		File file = new File(path);
		// A missing file and a read error both give null, so the return value alone cannot tell
		// them apart.
		if (!file.exists())
			return null;
		StringBuffer ret = new StringBuffer();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			char[] buffer = new char[4096];
			int len;
			// read returns -1 at the end of the file, which ends the loop. Chunks of up to 4096
			// characters are appended.
			while ((len = reader.read(buffer)) > 0)
				ret.append(buffer, 0, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("readXMLConfig: " + path, e);
			return null;
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
		return ret.toString();
	}

	public static boolean writeXMLConfig(String path, String xml)
	{
		Writer writer = null;
		try
		{
			File file = new File(path);
			// Parent folders are created first; a path with no parent is written relative to the
			// working directory.
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			writer.write(xml);
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("writeXMLConfig: " + path, e);
		}
		finally
		{
			try
			{
				// The writer is closed here on both success and failure, and errors from closing
				// are ignored.
				if (writer != null)
					writer.close();
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}
}
