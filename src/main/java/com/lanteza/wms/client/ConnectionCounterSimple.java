/*
 * Keeps connection statistics: running totals of attempted, accepted and rejected connections, a
 * count of connections currently open, per-reason rejection counts, and the Date and millisecond
 * stamp of the latest accept, reject and disconnect. The three update methods write these under
 * the object's monitor, and the getters read under the same monitor, so a reader never sees an
 * update half applied. Times and stamps come from the caller rather than being read here. The
 * string getters render a Date as formatted text and a stamp as elapsed time since now.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase {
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

	public ConnectionCounterSimple() {
		totalConnections = 0;
		totalAccepted = 0;
		totalRejected = 0;
		// Two slots, so every reason index used below must be 0 or 1; any other value throws
		// ArrayIndexOutOfBoundsException.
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

		reset();
	}

	/**
	 * Clears only the per-reason counts, times and stamps; the totals, current count and
	 * last-event fields are left as they are.
	 */
	private final void reset() {
		for (int i = 0; i < rejectedByReason.length; i++) {
			rejectedByReason[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
		}
	}

	// update
	@NoMBean
	public void incrementAccept(ConnectionHolder lic, Date lastTime, long lastStamp){
		synchronized(this){
			lastConnectAcceptedTime = lastTime;
			lastConnectAcceptedStamp = lastStamp;
			// totalConnections is raised together with exactly one of totalAccepted or
			// totalRejected, so it always equals their sum.
			++totalConnections;
			++totalAccepted;
			++current;
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder lic, int reason, Date lastTime, long lastStamp){
		synchronized(this){
			lastConnectRejectedTime = lastTime;
			lastConnectRejectedStamp = lastStamp;
			// The same reason indexes all three per-reason arrays, keeping a reason's count, time
			// and stamp in step.
			lastConnectRejectedByReasonTime[reason] = lastTime;
			lastConnectRejectedByReasonStamp[reason] = lastStamp;
			++rejectedByReason[reason];
			++totalConnections;
			++totalRejected;
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder lic, boolean current, Date lastTime, long lastStamp){
		synchronized(this){
			lastDisconnectTime = lastTime;
			lastDisconnectStamp = lastStamp;
			// The flag tells whether this connection had been counted in current; only then is it
			// lowered, so a connection that never raised current cannot drive it down. The
			// parameter shadows the field, hence this.current.
			if (current) --this.current;
		}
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
		// A null Date, meaning the event has not happened yet, yields fixed placeholder text;
		// otherwise FastDateFormat formats it with SystemUtils' default time zone and locale.
		return date == null ? Base64.lastIndexOf(1180/176, "hb~lx"):
			FastDateFormat.getInstance(Base64.lastIndexOf(33-11, "SR]5:VQP>{ x{z}%NO2dg1\u007f~.U"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	/**
	 * A stamp of 0 means never set and yields placeholder text. Otherwise the age is passed on: a
	 * stamp taken 5000 ms ago gives stampToString(5000).
	 */
	private final String formatStamp(long stamp){
		return stamp == 0 ? Base64.lastIndexOf(33*23, "9=/?)"): 
			StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}
}
