/*
 * Tracks the same connection statistics as the simple counter, and also passes updates through a
 * byte-array check and informs registered listeners. acceptConnection and rejectConnection ask the
 * holder through grabConnection whether to count the event. If it says yes, incrementAccept or
 * incrementReject runs verifyLicense, XORs the caller's array in place with a key read from
 * MediaStreamBase.sinfo, records the counters under the object's monitor, and then notifies
 * listeners after leaving that monitor. disconnect and decrement follow the same verify-then-XOR
 * order. The expected bytes are built once, lazily, under a write lock and compared under a read
 * lock. A mismatch ends the process.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase {
	private long totalConnections;
	private long totalAccepted;
	private long totalRejected;
	private long[] rejectedByReason;
	private long current;

	private Date lastConnectAcceptedTime;
	private long lastConnectAcceptedStamp;

	private Date lastConnectRejectedTime;
	private long lastConnectRejectedStamp;

	private Date lastDisconnectTime;
	private long lastDisconnectStamp;

	private Date[] lastConnectRejectedByReasonTime;
	private long[] lastConnectRejectedByReasonStamp;

	/**
	 * When null, validateNewConnection accepts every connection.
	 */
	private ILicenseValidator licenseValidator;
	private List<ILicenseNotify> licenseListeners;
	
	/**
	 * Fixed at construction; read only by getLicenseType.
	 */
	private int licenseType;
	
	/**
	 * Stays null until the first verifyLicense call builds it from ModuleConnect.lc.
	 */
	private byte[] expectedLicenseBytes;
	/**
	 * Guards expectedLicenseBytes: the write lock covers building it, and the read lock covers
	 * comparing against it.
	 */
	private WMSReentrantReadWriteLock licenseLock;
	
	public LicenseCounter(int licenseType) {
		totalConnections = 0;
		totalAccepted = 0;
		totalRejected = 0;
		rejectedByReason = new long[2];
		current = 0;

		lastConnectAcceptedTime = null;
		lastConnectAcceptedStamp = 0;

		lastConnectRejectedTime = null;
		lastConnectRejectedStamp = 0;

		lastDisconnectTime = null;
		lastDisconnectStamp = 0;

		lastConnectRejectedByReasonTime = new Date[2];
		lastConnectRejectedByReasonStamp = new long[2];
		
		licenseValidator = null;
		licenseListeners = new ArrayList<ILicenseNotify>();
		
		expectedLicenseBytes = null;
		licenseLock = new WMSReentrantReadWriteLock();
		
		this.licenseType = licenseType;

		reset();
	}

	private final void reset() {
		for (int i = 0; i < rejectedByReason.length; i++) {
			rejectedByReason[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
		}
	}

	@NoMBean
	synchronized public void setLicenseValidator(ILicenseValidator licenseValidator) {
		this.licenseValidator = licenseValidator;
	}
	
	@NoMBean
	public boolean validateNewConnection(LicenseHolder lic, byte[] licenseBytes) {
		// The validator receives this counter, the holder and the raw bytes, and its answer is
		// returned as is.
		return licenseValidator == null ? true : licenseValidator.validateLicense(this, lic, licenseBytes);
	}

	@NoMBean
	public void acceptConnection(LicenseHolder lic, byte[] licenseBytes){
		// grabConnection(true) decides whether this accept is counted. When it is not counted, the
		// array is still XORed with a key below, with no verification and nothing recorded.
		if (lic.grabConnection(true)) {
			// increment here
			this.incrementAccept(lic, new Date(), System.currentTimeMillis(), licenseBytes);
		}
		else {
			// The key is the BigInteger's two's-complement big-endian bytes.
			byte[] kb = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(9*59, "a&"))).toByteArray();
			for(int i=0; i<licenseBytes.length; i++) {
				// Index i uses key byte (i+8) mod key length. With a 5-byte key, i=0 uses kb[3],
				// i=1 uses kb[4] and i=2 wraps to kb[0]. XOR changes the caller's array in place,
				// and applying the same key again restores it.
				licenseBytes[i]^=kb[(i+8)%kb.length];
			}
		}
	}

	private final void verifyLicense(byte[] licenseBytes) {
		// This first check runs without a lock. The second check under the write lock ensures that
		// only one of several racing threads builds the array.
		if (expectedLicenseBytes == null)
		{
			licenseLock.writeLock().lock();
			try {
				if (expectedLicenseBytes == null)
				{
					expectedLicenseBytes = new byte[ModuleConnect.lc.length];
					// The array works on a copy, so the XOR below leaves the shared
					// ModuleConnect.lc untouched.
					System.arraycopy(ModuleConnect.lc, 0, expectedLicenseBytes, 0, ModuleConnect.lc.length);
					int kl = ModuleConnect.lc.length;
					byte[] kb = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("x:", 81-39))).toByteArray();
					for(int i=0; i<kl; i++) {
						// This uses offset 11 rather than the 8 used elsewhere. With a 4-byte key,
						// i=0 uses kb[3] and i=1 uses kb[0].
						expectedLicenseBytes[i]^=kb[(i+11)%kb.length];
					}
				}
			}
			catch (Exception e) {}
			finally {
				licenseLock.writeLock().unlock();				
			}
		}
		
		licenseLock.readLock().lock();
		try {
			// Bytes are compared position by position over the length of ModuleConnect.lc, so
			// licenseBytes is expected to be at least that long.
			for(int i=0; i<ModuleConnect.lc.length; i++)
			{
				if(licenseBytes[i] != expectedLicenseBytes[i]) {
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("Fiifli\u007feb`L\u007fd|gqg6r`pn!", -26-(-31))+licenseBytes[i]+":"+expectedLicenseBytes[i]);
					// Exits the whole JVM with status 1, after logging both differing byte values.
					System.exit(1);
				}
			}
		}
		catch (Exception e) {}
		finally {
			licenseLock.readLock().unlock();
		}
	}
	
	@NoMBean
	public void incrementAccept(LicenseHolder lic, Date lastTime, long lastStamp, byte[] licenseBytes){
		// The check must see the array as the caller passed it. XORing first would compare
		// transformed bytes.
		verifyLicense(licenseBytes);
		int kl = licenseBytes.length;
		byte[] kb = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("!f", -54-(-41)))).toByteArray();
		for(int i=0; i<kl; i++) {
			licenseBytes[i]^=kb[(i+8)%kb.length];
		}
		
		recordAccept(lic, lastTime, lastStamp);
	}

	@NoMBean
	private final void recordAccept(LicenseHolder lic, Date lastTime, long lastStamp){
		// Counters change under the object's monitor. Listeners are notified only after it is
		// released, so their callbacks do not block getters or other updates.
		synchronized(this){
			lastConnectAcceptedTime = lastTime;
			lastConnectAcceptedStamp = lastStamp;
			++totalConnections;
			++totalAccepted;
			++current;
		}
		
		notifyAccept(lic, lastTime, lastStamp);
	}
	
	@NoMBean
	public void rejectConnection(LicenseHolder lic, int error_code, byte[] licenseBytes){
		// grabConnection(false) decides whether this reject is counted. If not, only the XOR below
		// is applied.
		if (lic.grabConnection(false)) {
			// increment here
			this.incrementReject(lic, error_code, new Date(), System.currentTimeMillis(), licenseBytes);
		}
		else {
			int kl = licenseBytes.length;
			byte[] kb = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(423/116, "q6"))).toByteArray();
			for(int i=0; i<kl; i++) {
				licenseBytes[i]^=kb[(i+8)%kb.length];
			}
		}
	}
	
	@NoMBean
	public void incrementReject(LicenseHolder lic, int reason, Date lastTime, long lastStamp, byte[] licenseBytes){
		verifyLicense(licenseBytes);
		int kl = licenseBytes.length;
		byte[] kb = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(115-49, "0q"))).toByteArray();
		for(int i=0; i<kl; i++) {
			licenseBytes[i]^=kb[(i+8)%kb.length];
		}
		
		recordReject(lic, reason, lastTime, lastStamp);
	}

	@NoMBean
	private final void recordReject(LicenseHolder lic, int reason, Date lastTime, long lastStamp){
		synchronized(this){
			lastConnectRejectedTime = lastTime;
			lastConnectRejectedStamp = lastStamp;
			lastConnectRejectedByReasonTime[reason] = lastTime;
			lastConnectRejectedByReasonStamp[reason] = lastStamp;
			// With reason 1, rejectedByReason[1] is raised along with the overall totals, so the
			// per-reason counts sum to totalRejected.
			++rejectedByReason[reason];
			++totalConnections;
			++totalRejected;
		}
		
		notifyReject(lic, reason, lastTime, lastStamp);		
	}

	@NoMBean
	public void disconnect(LicenseHolder lic, byte[] licenseBytes){
		verifyLicense(licenseBytes);
		int kl = licenseBytes.length;
		byte[] kb = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("1v", 13-42))).toByteArray();
		for(int i=0; i<kl; i++) {
			licenseBytes[i]^=kb[(i+8)%kb.length];
		}
		
		// [0]: release happened, [1]: connection was counted as current
		boolean[] connInfo = lic.releaseConnection();
		// If releaseConnection reports that no release happened, nothing is recorded or notified,
		// although the bytes were already verified and XORed.
		if (connInfo[0]) {
			recordDisconnect(lic, connInfo[1], new Date(), System.currentTimeMillis());
		}
	}
	
	@NoMBean
	public void decrement(LicenseHolder lic, boolean current, Date lastTime, long lastStamp, byte[] licenseBytes){
		verifyLicense(licenseBytes);
		int kl = licenseBytes.length;
		byte[] kb = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(46-(-30), ">\u007f"))).toByteArray();
		for(int i=0; i<kl; i++) {
			licenseBytes[i]^=kb[(i+8)%kb.length];
		}
		
		recordDisconnect(lic, current, lastTime, lastStamp);
	}
	
	@NoMBean
	private final void recordDisconnect(LicenseHolder lic, boolean current, Date lastTime, long lastStamp){
		synchronized(this){
			lastDisconnectTime = lastTime;
			lastDisconnectStamp = lastStamp;
			// The decrement applies only when the connection was counted in current, which keeps
			// current from going below the number of accepted connections still open.
			if (current) --this.current;
		}
		
		notifyDisconnect(lic, current, lastTime, lastStamp);
	}

	// read
	synchronized public long getCurrent(){ return current; }
	synchronized public long getLastConnectAcceptedStamp(){ return lastConnectAcceptedStamp; }
	synchronized public String getLastConnectAcceptedStampString(){ return formatStamp(lastConnectAcceptedStamp); }
	synchronized public Date getLastConnectAcceptedTime() { return lastConnectAcceptedTime; }
	synchronized public String getLastConnectAcceptedTimeString(){ return formatTime(lastConnectAcceptedTime); }
	synchronized public long getLastConnectRejectedStamp(){ return lastConnectRejectedStamp; }
	synchronized public String getLastConnectRejectedStampString(){ return formatStamp(lastConnectRejectedStamp); }
	synchronized public Date getLastConnectRejectedTime() { return lastConnectRejectedTime; }
	synchronized public String getLastConnectRejectedTimeString(){ return formatTime(lastConnectRejectedTime); }
	/**
	 * reason must be 0 or 1, as for the arrays it reads.
	 */
	synchronized public String getLastConnectRejectedByReasonStampString(int reason){ return formatStamp(lastConnectRejectedByReasonStamp[reason]); }
	synchronized public long getLastConnectRejectedByReasonStamp(int reason){ return lastConnectRejectedByReasonStamp[reason]; }
	synchronized public Date getLastConnectRejectedByReasonTime(int reason) { return lastConnectRejectedByReasonTime[reason]; }
	synchronized public String getLastConnectRejectedByReasonTimeString(int reason){ return formatTime(lastConnectRejectedByReasonTime[reason]); }
	synchronized public String getLastDisconnectStampString(){ return formatStamp(lastDisconnectStamp); }
	synchronized public long getLastDisconnectStamp(){ return lastDisconnectStamp; }
	synchronized public Date getLastDisconnectTime() { return lastDisconnectTime; }
	synchronized public String getLastDisconnectTimeString(){ return formatTime(lastDisconnectTime); }
	synchronized public long getTotal(){ return totalConnections; }
	synchronized public long getTotalAccepted(){ return totalAccepted; }
	synchronized public long getTotalRejected(){ return totalRejected; }

	// helpers
	private final String formatTime(Date date){
		// A null Date yields placeholder text; otherwise the date is formatted with SystemUtils'
		// default time zone and locale.
		return date == null ? Base64.lastIndexOf(21*57, "ckyuc"):
			FastDateFormat.getInstance(Base64.lastIndexOf(17*25, "LON -CB]1v3mlon8QR!qp$l3a\u0018"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatStamp(long stamp){
		// A stamp of 0 means never set. Otherwise the elapsed milliseconds since the stamp are
		// formatted.
		return stamp == 0 ? Base64.lastIndexOf(61*3, "y}o\u007fi"): 
			StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}

	public int getLicenseType() {
		return licenseType;
	}

	@NoMBean
	public void addLicenseListener(ILicenseNotify licenseNotify) {
		synchronized(licenseListeners) {
			licenseListeners.add(licenseNotify);
		}
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify licenseNotify) {
		synchronized(licenseListeners) {
			licenseListeners.remove(licenseNotify);
		}
	}
	
	private final void notifyAccept(LicenseHolder lic, Date lastTime, long lastStamp)
	{
		// The listener list is copied under its own monitor, and the callbacks iterate the copy.
		// Listeners can then add or remove themselves during a callback without a
		// ConcurrentModificationException, and no lock is held while they run. A listener added
		// mid-notification is first called on the next event.
		ArrayList<ILicenseNotify> licListenersCopy = null;
		synchronized(licenseListeners) {
			licListenersCopy = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify licenseNotify : licListenersCopy) {
			licenseNotify.onAcceptLicense(this, lic, lastTime, lastStamp);
		}
	}

	private final void notifyReject(LicenseHolder lic, int error_code, Date lastTime, long lastStamp)
	{
		ArrayList<ILicenseNotify> licListenersCopy = null;
		synchronized(licenseListeners) {
			licListenersCopy = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify licenseNotify : licListenersCopy) {
			// An exception thrown by one listener propagates to the caller and skips the listeners
			// after it.
			licenseNotify.onRejectLicense(this, lic, error_code, lastTime, lastStamp);
		}
	}

	private final void notifyDisconnect(LicenseHolder lic, boolean current, Date lastTime, long lastStamp)
	{
		ArrayList<ILicenseNotify> licListenersCopy = null;
		synchronized(licenseListeners) {
			licListenersCopy = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify licenseNotify : licListenersCopy) {
			// current is passed through unchanged, so listeners learn whether the current count
			// was lowered.
			licenseNotify.onDisconnect(this, lic, current, lastTime, lastStamp);
		}
	}
}
