/*
 * Keeps one application's named instances on a virtual host, guarded by the host's application
 * read/write lock. Instances are created on first lookup and shut down one at a time, all at once,
 * or by the watchdog once idle. Each new instance gets a connection notifier and one license
 * notifier per license type. These forward events into the application-level counters, pass a
 * masked byte array through each counter call, then check it against an expected value and exit
 * the process on a mismatch. I/O statistics are rolled up from instances into overall and per-type
 * counters. A running flag, cleared on shutdown, stops new instances and folder creation.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	/**
	 * Holds the static byte array that getX hands out.
	 */
	static class KeyHolder {
		static byte[] keyBytes = {};
	}

	public static final String APPLICATION_RELATIVEPATH = "";
	private String name = "";
	/**
	 * Maps instance names to instances; every read and change here takes the virtual host's
	 * application lock, and getAppInstance and shutdownAppInstance pass names through
	 * ApplicationInstance.fixName before using them as keys.
	 */
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
	private IVHost vHost = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Guarded by synchronizing on the set itself; the notify methods copy it before calling
	 * listeners.
	 */
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();

	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Eight slots indexed by connection type; the accessors taking a connectType do no bounds
	 * check, so a type outside 0..7 throws ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[8];
	/**
	 * Snapshot of ioPerformance taken at the previous addIOPerformance call; null until the first
	 * call and then used as the baseline for the next difference.
	 */
	private IOPerformanceCounter lastIoPerformance = null;
	/**
	 * Per-type baselines for addIOPerformance(int, ...), each null until that type is first used.
	 */
	private IOPerformanceCounter[] lastIoPerformanceByType = new IOPerformanceCounter[8];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters indexed by license type; the constructor gives each one this application's
	 * licenseValidator.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);

	/**
	 * Filled in the same constructor loop as ioPerformanceByType, which runs to that array's
	 * length, so both arrays must stay the same size.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Starts true; once cleared by shutdown or setRunningToFalse, getAppInstance stops creating
	 * instances and getApplicationPath stops creating the folder.
	 */
	private boolean running = true;
	
	/**
	 * Masks the caller's key array and hands the check on to the virtual host's license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application application = null;
		public LicenseValidator(Application application)
		{
			this.application = application;
		}
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] xorKey)
		{		
			// The key comes from BigInteger.toByteArray, which always returns at least one byte,
			// so the modulo below never divides by zero.
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 19 * 31))).toByteArray();
		    // Modifies xorKey in place, so the caller's array is changed. With a 5-byte key, idx 0
		    // uses k[3], idx 1 uses k[4] and idx 2 wraps to k[0].
		    for (int idx = 0; idx < xorKey.length; idx++)
		    {
		    	xorKey[idx] ^= k[ (idx+8) % k.length ];
		    }
			// Requires vHost to be a VHost, otherwise the cast throws ClassCastException.
			return ((VHost)application.vHost).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, xorKey);
		}
	}

	/**
	 * Same masking as LicenseValidator, but with its own key lookup, delegating to the virtual
	 * host's connection validator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application application = null;	
		public ConnectionValidator(Application application)
		{
			this.application = application;
		}
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] xorKey)
		{
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 1208 / 237))).toByteArray();
		    for (int idx = 0; idx < xorKey.length; idx++)
		    {
		    	xorKey[idx] ^= k[ (idx+8) % k.length ];
		    }
			return ((VHost)application.vHost).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, xorKey);
		}
	}

	/**
	 * One is created per license type for each new instance; it mirrors the instance's license
	 * events into the application-level counter of the same type and checks the bytes each counter
	 * call returns.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application application = null;
		/**
		 * Copy of ModuleConnect.lc XOR-ed with a key at offset 11; each event starts from a fresh
		 * copy of it, and verifyBytes compares against it.
		 */
		private byte expectedBytes[] = null;

		public LicenseNotifier(Application application)
		{
			this.application = application;

			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);

			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(96 - 11, ""))).toByteArray();
		    for (int idx = 0; idx < expectedBytes.length; idx++)
		    {
		    	expectedBytes[idx] ^= k[ (idx+11) % k.length ];
		    }
			
		}
		/**
		 * XORs each byte with a key at offset 8 and compares it with expectedBytes. If the counter
		 * XOR-ed byte e to e^m, the check sees e^m^k, which matches only when m equals that key
		 * byte. On the first mismatch it logs both bytes and calls System.exit(1).
		 */
		private final void verifyBytes(byte[] keyBytes)
		{
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 642 / 194))).toByteArray();
            // Runs over ModuleConnect.lc.length bytes, so keyBytes must be at least that long; the
            // mbytes arrays built by the event methods are exactly that long.
            for (int idx = 0; idx < ModuleConnect.lc.length; idx++) {
                keyBytes[idx] ^= k[ (idx+8) % k.length ];
                if (keyBytes[idx] != expectedBytes[idx]) {
                    WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 50 - 19) + keyBytes[idx] + ""+expectedBytes[idx]);
                    System.exit(1);
                }
            }
		}

		public void onAcceptLicense(LicenseCounter counter, LicenseHolder licenseHolder, Date when, long msElapsed)
		{
			byte mbytes[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, mbytes, 0, ModuleConnect.lc.length);
			// Updates the application's counter for the event's license type, not the instance
			// counter passed in, and lets it modify mbytes before the check.
			application.licenseCounters[counter.getLicenseType()].incrementAccept(licenseHolder, when, msElapsed, mbytes);
			verifyBytes(mbytes);
		}
		
		public void onRejectLicense(LicenseCounter counter, LicenseHolder licenseHolder, int rslt, Date when, long msElapsed)
		{
			byte mbytes[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, mbytes, 0, ModuleConnect.lc.length);
			application.licenseCounters[counter.getLicenseType()].incrementReject(licenseHolder, rslt, when, msElapsed, mbytes);
			verifyBytes(mbytes);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder licenseHolder, boolean rslt, Date when, long msElapsed)
		{
			byte mbytes[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, mbytes, 0, ModuleConnect.lc.length);
			application.licenseCounters[counter.getLicenseType()].decrement(licenseHolder, rslt, when, msElapsed, mbytes);
			verifyBytes(mbytes);
		}
	}

	/**
	 * One per new instance; it forwards connection events to the aggregate counter and to the
	 * per-type counter.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application application = null;
		private byte expectedBytes[] = null;

		public ConnectionNotifier(Application application)
		{
			this.application = application;

			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);

			// The constructor's key uses offset 11 while verifyBytes uses offset 8 with a separate
			// lookup, as in LicenseNotifier.
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 1003 / 254))).toByteArray();
		    for (int idx = 0; idx < expectedBytes.length; idx++)
		    {
		    	expectedBytes[idx] ^= k[ (idx+11) % k.length ];
		    }
		}
		
		private final void verifyBytes(byte[] keyBytes)
		{
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(35 - 8, ""))).toByteArray();
            for (int idx = 0; idx < ModuleConnect.lc.length; idx++) {
                keyBytes[idx] ^= k[ (idx+8) % k.length ];
                if (keyBytes[idx] != expectedBytes[idx]) {
                    WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 755 / 193) + keyBytes[idx] + ""+expectedBytes[idx]);
                    System.exit(1);
                }
            }
		}

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date when, long msElapsed)
		{
			byte mbytes[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, mbytes, 0, ModuleConnect.lc.length);
			// Only the aggregate counter receives mbytes, so only its changes take part in the
			// check below.
			application.connectionCounter.incrementAccept(connectionHolder, when, msElapsed, mbytes);
			// The per-type counter is indexed by the holder's connection type and must be within
			// 0..7.
			application.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, when, msElapsed);
			verifyBytes(mbytes);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int rslt, Date when, long msElapsed)
		{
			byte mbytes[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, mbytes, 0, ModuleConnect.lc.length);
			application.connectionCounter.incrementReject(connectionHolder, rslt, when, msElapsed, mbytes);
			application.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rslt, when, msElapsed);
			verifyBytes(mbytes);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean rslt, Date when, long msElapsed)
		{
			byte mbytes[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, mbytes, 0, ModuleConnect.lc.length);
			application.connectionCounter.decrement(connectionHolder, rslt, when, msElapsed, mbytes);
			application.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, rslt, when, msElapsed);
			verifyBytes(mbytes);
		}
	}

	/**
	 * Fills every per-type and per-license slot up front, so the getters never return an empty
	 * slot for an index inside the arrays.
	 */
	public Application (String applicationName, IVHost vhost)
	{
		name = applicationName;
		vHost = vhost;
		
		for(int i = 0; i < ioPerformanceByType.length; i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		for(int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}
	
	/**
	 * Returns the shared static array itself, so a caller that changes it changes it for everyone.
	 */
	public static byte[] getX() {
		return KeyHolder.keyBytes;
	}

	/**
	 * Perform a clean shutdown of the application.
	 */
	public void shutdown(boolean forceClean)
	{
		List<String> appInstNameList = new ArrayList<String>();
		// Cleared before taking the lock, so a concurrent getAppInstance that gets the lock
		// afterwards will not create new instances.
		running = false;
		
		// The write lock is held across the whole loop. getAppInstance and closeAppInstance take
		// it again on the same thread, which relies on the lock letting its holder reacquire it.
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			// Names are copied first because closeAppInstance removes entries from appInstances,
			// which would break an iterator over the live key set.
			Iterator<String> i = appInstances.keySet().iterator();
			while(i.hasNext())
			{
				appInstNameList.add(new String(i.next()));
			}
			
			Iterator<String> i2 = appInstNameList.iterator();
			while(i2.hasNext())
			{
				// Because running is now false, this lookup returns only existing instances and
				// never creates one.
				IApplicationInstance appInstance = getAppInstance(i2.next());
				// Clearing the logging context on both sides of each close keeps one instance's
				// context from carrying into the next.
				VHostUtils.clearLoggingContext();
				if (appInstance != null)
					closeAppInstance(appInstance, forceClean);		
				VHostUtils.clearLoggingContext();
			}
			
			appInstNameList.clear();
		}
		catch (Exception e)
		{
			// An exception here ends the loop, so instances later in the list are left open.
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 45 * 53), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}	
	}

	/**
	 * Shutdown a particular application instance
	 * @param appInstName Name of the application instance to shutdown.
	 */
	public void shutdownAppInstance(String appInstName)
	{
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			// Normalizes the name the same way getAppInstance does, so both map to the same key.
			appInstName = ApplicationInstance.fixName(appInstName);
			ApplicationInstance appInst = (ApplicationInstance)appInstances.get(appInstName);
			if(appInst != null)
			{
				// Packetizers are stopped and clients disconnected before closing, and the close
				// is not forced; an unknown name does nothing.
				appInst.shutdownLiveStreamPacketizers();
				appInst.disconnectAllClients();
				closeAppInstance(appInst, false);		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(214 / 52, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}	
	}

	public int getInstanceCount()
	{
		int instanceCount = 0;
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			// Returns 0 if reading the size throws.
			instanceCount = appInstances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 23 * 41), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return instanceCount;
	}

	public List<String> getAppInstanceNames()
	{
		List<String> names = new ArrayList<String>();
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			// Returns a copy, so callers can iterate it without holding the lock.
			names.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(-64 - -22, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return names;
	}

	public void removeAppInstance(IApplicationInstance appInst)
	{
		// Always closes without forcing.
		closeAppInstance(appInst, false);
	}
	
	/**
	 * Steps run in this order: fold I/O totals, log, shut down, notify listeners, then remove from
	 * the map.
	 */
	private final void closeAppInstance(IApplicationInstance appInst, boolean forceClean)
	{
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			String instName = appInst.getName();

			((ApplicationInstance)appInst).addIOPerformance(ioPerformance);
			
			// Log instance destroy for logging context
			WMSLoggerFactory.getLoggerObj(appInst).info(getName()+""+instName, null, JSON.regionMatches("", -25 - 18), "", 200, instName);

			// shutdown the application instance
			appInst.shutdown(forceClean,true);

			// notify listeners
			notifyApplicationInstanceDestroy(appInst);
		
			// remove the instance
			appInstances.remove(instName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 5 + 90), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}				
	}
	
	
	/**
	 * Closes instances that have gone idle and runs each surviving instance's own watchdog.
	 */
	public void doWatchdog()
	{
		int clientCount;
		int clientCountTotal;
		long clientRemoveTime;
		long mcCount;
		long rtpCount;
		long httpStreamerCount;
		long publisherCount;
		long lastTouchTime;
		int appTouchTimeout;

		List<String> appInstNames = new ArrayList<String>();		

		// Taken once, so every instance in this pass is measured against the same time.
		long eTime = System.currentTimeMillis();		
		long removeAppDelta;
		long appTimeout;
		
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			// Takes a snapshot of the names under the read lock, then locks each instance
			// separately, so other threads can use the lock between instances.
			appInstNames.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(1015 / 183, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		
		Iterator<String> i = appInstNames.listIterator();
		while(i.hasNext())
		{
			IApplicationInstance appInst = null;

			boolean isAppInstanceClosed = false;
			
			VHostUtils.clearLoggingContext();

			lock.writeLock().lock();
			try
			{
				// Returns null if the instance was removed after the snapshot; that name is then
				// skipped.
				appInst = appInstances.get(i.next());
				if (appInst != null)
				{
					WMSReadWriteLock lock2 = appInst.getClientsLockObj();
					clientCount = 0;
					clientCountTotal = 0;
					clientRemoveTime = 0;
					mcCount = 0;
					rtpCount = 0;
					httpStreamerCount = 0;
					publisherCount = 0;
					lastTouchTime = 0;
					removeAppDelta = 0;
					appTimeout = 0;
					// The instance's client lock is held so the counts read below are consistent
					// with each other.
					lock2.writeLock().lock();
					try
					{
						clientCount = appInst.getClientCount();
						clientCountTotal = appInst.getClientCountTotal();
						clientRemoveTime = ((ApplicationInstance)appInst).getClientRemoveTime();
						mcCount = appInst.getMediaCasterStreams().getMediaCasterCount();
						rtpCount = appInst.getRTPSessionCount();
						httpStreamerCount = appInst.getHTTPStreamerSessionCount();
						publisherCount = appInst.getPublisherCount();
						lastTouchTime = appInst.getLastTouchTime();
						appTouchTimeout = appInst.getApplicationInstanceTouchTimeout();
						
						removeAppDelta = (eTime - clientRemoveTime);
						appTimeout = appInst.getApplicationTimeout();

						if (appInst.isDebugAppTimeout())
						{
							WMSLoggerFactory.getLogger(Application.class).info(
									Base64.lastIndexOf(23 * 25, "")+ appInst.getContextStr()+JSON.regionMatches("", 2 + 33)+JSON.regionMatches("", -59 - -36)+clientCount+Base64.lastIndexOf(10 - 43, "")+mcCount+Base64.lastIndexOf(789 / 198, "")+rtpCount+Base64.lastIndexOf(1581 / 228, "")+httpStreamerCount+Base64.lastIndexOf(-44 - 16, "")+publisherCount+JSON.regionMatches("", 9 * 23)+clientCountTotal+
									JSON.regionMatches("", 33 * 37)+appTimeout+JSON.regionMatches("", 299 / 46)+clientRemoveTime+JSON.regionMatches("", -31 - -45)+removeAppDelta+JSON.regionMatches("", 799 / 117)+appTimeout+JSON.regionMatches("", 25 * 39)+lastTouchTime+
										    JSON.regionMatches("", 29 * 61)+(eTime - lastTouchTime)+Base64.lastIndexOf(26 + 34, "")+appTouchTimeout+Base64.lastIndexOf(41 + 46, "")
											);
						}
						
						// Closes only when there are no clients, casters, RTP, HTTP or publishers,
						// the instance has had at least one client, a removal time exists, and the
						// time since the last removal exceeds a positive timeout. The last touch
						// must also be negative or older than the touch timeout. Example: timeout
						// 60000 with the last removal 90000 ms ago qualifies, but a touch 5000 ms
						// ago against a 10000 ms touch timeout keeps it open.
						if(clientCount==0 && (mcCount == 0) && (rtpCount == 0) && (httpStreamerCount == 0) && (publisherCount == 0) && clientCountTotal>0 && appTimeout>0 && clientRemoveTime>0 && removeAppDelta>appTimeout && (lastTouchTime<0 || (eTime - lastTouchTime) > appTouchTimeout))
						{
							closeAppInstance(appInst, false);
							isAppInstanceClosed = true;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 59 + 2), e);
					}
					finally
					{
						lock2.writeLock().unlock();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 54 - -28), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}		

			// The instance watchdog runs outside both locks, and only for instances that were not
			// just closed.
			if (appInst != null && !isAppInstanceClosed)
			{
				((ApplicationInstance)appInst).doWatchdog();
			}				

			VHostUtils.clearLoggingContext();		
		}
	}
	
	public static String getApplicationPath(IVHost vhost, String applicationName)
	{
		// Joins the host's home path, a fixed separator text from a helper call, and the
		// application name, without checking the file system.
		return vhost.getHomePath() + JSON.regionMatches("", 398 / 114) + applicationName;
	}
	
	public String getApplicationPath()
	{ 		
		String applicationPath = getApplicationPath(vHost, name);		

		// ensure the folder exists
		try
		{
			File appPathFile = new File(applicationPath);
			// Creates the folder only while running. mkdir makes only the last directory, so a
			// missing parent leaves the folder uncreated and raises no error.
			if(isRunning() && !appPathFile.exists())
				appPathFile.mkdir();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 702 / 105), ex);
		}
		
		return applicationPath;
	}

	public String getConfigPath()
	{ 		
		String configPath = vHost.getHomePath() +Base64.lastIndexOf(29 * 61, "")+ name + Base64.lastIndexOf(-38 - -21, "");		
		File configFile = new File(configPath);
		// Falls back to a host-level path when the per-application path does not exist; the
		// fallback itself is not checked.
		if(!configFile.exists())
		{
			configPath = vHost.getHomePath()+Base64.lastIndexOf(779 / 125, "");
		}
		
		return configPath;
	}
	
	public boolean isAppInstanceLoaded(String name)
	{
		boolean isLoaded = false;
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			// The name is looked up as given, not passed through fixName, so callers must pass the
			// stored form.
			isLoaded = appInstances.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", -60 - -12), e);
		}
		finally
		{
			lock.readLock().unlock();
		}				
		return isLoaded;
	}
	
	public IApplicationInstance getAppInstance(String name)
	{
		name = ApplicationInstance.fixName(name);
		IApplicationInstance appInst = null;
		WMSReadWriteLock lock = vHost.getApplicationLock();
		// Uses the write lock rather than the read lock because the lookup may insert a new
		// instance.
		lock.writeLock().lock();
		try
		{
			appInst = appInstances.get(name);

			if(appInst == null && isRunning())
			{
				appInst = new ApplicationInstance(name, this);
			
				// Add instance to map
				appInstances.put(name, appInst);
				
				// Set up logging context for instance
				WMSLoggerFactory.initContextLogging(appInst);
				
				// init connection notifier for app instance
				ConnectionNotifier connectionNotify = new ConnectionNotifier(this);
				// Each new instance gets its own ConnectionNotifier that forwards into this
				// application's counters.
				appInst.getConnectionCounter().addConnectionListener(connectionNotify);

				// hook up license notifications
				for(int i = 0; i < licenseCounters.length; i++)
				{
					// A separate notifier for each of the twenty license types, each attached to
					// the instance's counter for that type.
					LicenseNotifier n = new LicenseNotifier(this);
					((ApplicationInstance)appInst).getLicenseCounter(i).addLicenseListener(n);
				}

				((ApplicationInstance)appInst).init();

				// Callbacks run in order: onAppCreate, onAppStart, the instance-create listeners,
				// then the module load notifications. If one throws, the rest are skipped and the
				// partly set-up instance stays mapped and is returned.
				ModuleFunctions moduleFunctions = appInst.getModFunctions();

				moduleFunctions.onAppCreate(appInst);
				moduleFunctions.onAppStart(appInst);
				notifyApplicationInstanceCreate(appInst);
				
				((ApplicationInstance)appInst).notifyModuleLoadAll();
				
				WMSLoggerFactory.getLoggerObj(appInst).info(getName()+""+name, null, Base64.lastIndexOf(23 * 13, ""), "", 200, name);
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", -58 - -62), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}				
		
		// Null when the name is unknown and the application is no longer running, or when a lookup
		// throws before an instance is created.
		return appInst;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		// Only changes the field; paths built afterwards use the new name, while existing
		// instances keep their keys.
		this.name = name;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void addApplicationInstanceListener(IApplicationInstanceNotify applicationInstanceNotifier)
	{
		synchronized(instanceListeners)
		{
			instanceListeners.add(applicationInstanceNotifier);
		}
	}
	
	public void removeApplicationInstanceListener(IApplicationInstanceNotify applicationInstanceNotifier)
	{
		synchronized(instanceListeners)
		{
			instanceListeners.remove(applicationInstanceNotifier);
		}
	}
	
	/**
	 * Calls listeners on a copy taken under the set's monitor, so a listener may add or remove
	 * listeners without a ConcurrentModificationException. One added during the call is not
	 * notified this round.
	 */
	public void notifyApplicationInstanceCreate(IApplicationInstance instance)
	{
		List<IApplicationInstanceNotify> currentListeners = null;
		synchronized(instanceListeners)
		{
			currentListeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}
		Iterator<IApplicationInstanceNotify> i = currentListeners.iterator();
		while(i.hasNext())
		{
			IApplicationInstanceNotify listener =i.next();
			listener.onApplicationInstanceCreate(instance);
		}
	}
	
	public void notifyApplicationInstanceDestroy(IApplicationInstance instance)
	{
		List<IApplicationInstanceNotify> currentListeners = null;
		synchronized(instanceListeners)
		{
			currentListeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}
		Iterator<IApplicationInstanceNotify> i = currentListeners.iterator();
		while(i.hasNext())
		{
			IApplicationInstanceNotify listener =i.next();
			listener.onApplicationInstanceDestroy(instance);
		}
	}

	
	/**
	 * Takes a snapshot of the instances under the read lock and has each add its I/O into
	 * ioPerformance outside the lock.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		int debug = 0;

		List<ApplicationInstance> appInstances = null;
		
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			// The raw cast assumes every mapped instance is an ApplicationInstance; another type
			// would throw ClassCastException while iterating.
			appInstances = new ArrayList<ApplicationInstance>((java.util.Collection)this.appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 47 * 9), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		if(appInstances != null)
		{
			if (debug != 0)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(1249 / 221, "")+appInstances.size());
			
			Iterator<ApplicationInstance> i = appInstances.iterator();
			while(i.hasNext())
			{
				ApplicationInstance appInstance = i.next();
				if (debug != 0)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(55 * 55, "")+appInstance.getName());
				
				appInstance.addIOPerformance(ioPerformance);
			}
		}
		
		return ioPerformance;	
	}

	/**
	 * Same roll-up for one connection type, which must be within 0..7.
	 */
	public IOPerformanceCounter updateIOPerformance(int connectType)
	{
		List<ApplicationInstance> appInstances = null;
		
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			appInstances = new ArrayList<ApplicationInstance>((java.util.Collection)this.appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(45 * 55, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		if(appInstances != null)
		{	
			Iterator<ApplicationInstance> i = appInstances.iterator();
			while(i.hasNext())
			{
				ApplicationInstance appInstance = i.next();
				appInstance.addIOPerformance(connectType, ioPerformanceByType[connectType]);
			}
		}
		
		return ioPerformanceByType[connectType];	
	}
	
	
	/**
	 * Refreshes the totals, snapshots them and adds the change since the previous snapshot into
	 * addCounter; the first call passes a null baseline. The baseline is shared, so with two
	 * callers each sees only the change since whichever call came last.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter addCounter)
	{
		updateIOPerformance();
		IOPerformanceCounter newCounter = ioPerformance.clone();
		addCounter.addDifference(newCounter, lastIoPerformance);
		lastIoPerformance = newCounter;
		return ioPerformance;
	}

	/**
	 * Per-type version of addIOPerformance with its own baseline slot for each connection type.
	 */
	public IOPerformanceCounter addIOPerformance(int connectType, IOPerformanceCounter addCounter)
	{
		updateIOPerformance(connectType);
		IOPerformanceCounter newCounter = ioPerformanceByType[connectType].clone();
		addCounter.addDifference(newCounter, lastIoPerformanceByType[connectType]);
		lastIoPerformanceByType[connectType] = newCounter;
		return ioPerformanceByType[connectType];
	}

	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();	
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();	
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();	
	}
	
	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}


	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}
	
	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();	
	}
	
	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();	
	}
	
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int connectType)
	{
		// No bounds check; connectType must be within 0..7.
		return connectionCounters[connectType];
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

	public void updateLoggingDuration()
	{
        // Converts milliseconds to seconds, so 2500 ms is logged as 2.5.
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 29 + 119), new Double(elapsedTimer.getTime()/1000.0)); 		
	}

	public IOPerformanceCounter getIoPerformanceCounter() 
	{ 
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int connectType) 
	{ 
		return ioPerformanceByType[connectType];
	}

	public String readAppConfig(String appInstance)
	{
		// Reads from getConfigPath, so the host-level fallback applies when no per-application
		// config exists.
		return Server.readXMLConfig(getConfigPath());
	}

	public boolean writeAppConfig(String appInstance, String xmlString)
	{
		return Server.writeXMLConfig(getConfigPath(), xmlString);
	}
	
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Only the upper bound is checked: 20 or more returns null, while a negative type throws
		// ArrayIndexOutOfBoundsException.
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	/**
	 * Each instance sets flags in the shared httpCache array; instances are read from a snapshot
	 * outside the lock, and null entries are skipped.
	 */
	public void getProtocolUsage(boolean[] httpCache)
	{
		List<IApplicationInstance> appInstances = new ArrayList<IApplicationInstance>();

		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			appInstances.addAll(this.appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(39 * 35, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		Iterator<IApplicationInstance> i = appInstances.iterator();
		while(i.hasNext())
		{
			IApplicationInstance appInstance = i.next();
			if (appInstance == null)
				continue;
			appInstance.getProtocolUsage(httpCache);
		}
	}

	/**
	 * Only clears the flag; unlike shutdown it closes no instances.
	 */
	public void setRunningToFalse() {
		this.running = false;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

}
