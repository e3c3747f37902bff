/*
 * Turns cumulative per-client and per-stream totals (csBytes, scBytes and duration), read from
 * WMSLoggerFactory global log values, into increments since the previous log call for the same
 * key, and writes those increments back as global values. onLog chooses the client or stream
 * branch by category, builds a key, and keeps the last totals in ClientLogInfo or StreamLogInfo
 * entries held in two maps. The first call for a key stores a baseline and reports zero
 * increments, and one specific event removes the entry so tracking restarts.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify {
	
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";
	
	class ClientLogInfo {
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;
		
		public ClientLogInfo(long csBytes, long scBytes, double duration) {
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}

		/**
		 * Returns the growth since the stored total and then stores the new total. A drop, such as
		 * a restarted counter, yields 0 and becomes the new baseline: with 1000 stored, 1500 gives
		 * 500, and a following 800 gives 0 and stores 800.
		 */
		public long setCSBytes(long csBytes) {
			long incCSBytes = csBytes - this.csBytes;
			this.csBytes = csBytes;
			if (incCSBytes < 0)
				incCSBytes = 0;
			return incCSBytes;
		}

		public long setSCBytes(long scBytes) {
			long incSCBytes = scBytes - this.scBytes;
			this.scBytes = scBytes;
			if (incSCBytes < 0)
				incSCBytes = 0;
			return incSCBytes;
		}

		/**
		 * Clamps at zero like the byte setters and rounds to three decimals. For example, with
		 * 10.0 stored, 12.3456 gives round(2345.6) = 2346, so the result is 2.346.
		 */
		public double setDuration(double duration) {
			double incDuration = duration - this.duration;
			this.duration = duration;
			if (incDuration < 0)
				incDuration = 0;
			return Math.round(incDuration * 1000) / 1000.0;
		}
	}

	/**
	 * Keyed by application instance plus client id; an entry lives until its closing event removes
	 * it.
	 */
	Map<String,ClientLogInfo> clientLogInfos = new HashMap<String,ClientLogInfo>();

	/**
	 * Same bookkeeping as ClientLogInfo, applied to stream-level totals.
	 */
	class StreamLogInfo {
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;
		
		public StreamLogInfo(long csBytes, long scBytes, double duration) {
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}

		public long setStreamCSBytes(long csBytes) {
			long incCSBytes = csBytes - this.csBytes;
			this.csBytes = csBytes;
			if (incCSBytes < 0)
				incCSBytes = 0;
			return incCSBytes;
		}

		public long setStreamSCBytes(long scBytes) {
			long incSCBytes = scBytes - this.scBytes;
			this.scBytes = scBytes;
			if (incSCBytes < 0)
				incSCBytes = 0;
			return incSCBytes;
		}

		public double setDuration(double duration) {
			double incDuration = duration - this.duration;
			this.duration = duration;
			if (incDuration < 0)
				incDuration = 0;
			return Math.round(incDuration * 1000) / 1000.0;
		}
	}

	/**
	 * Keyed by application instance, client id and stream source.
	 */
	Map<String,StreamLogInfo> streamLogInfos = new HashMap<String,StreamLogInfo>();

	@Override
	public void onLog(Level level, String category, IMediaStream stream, String cat, String evt, int sessionID, String message) {
		try {
			// These global values are removed on every call before either branch runs, so they do
			// not carry over to an event that takes neither branch or throws below.
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(17*35, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(16+8, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 30-22));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(915/212, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(105+72, ""));
			
	    	if(cat.equals(Base64.lastIndexOf(165/44, ""))) {
				String appInst = (String)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(90-31, ""));
				String sep = "";
				// The client id is required here: if it is missing, toString throws, and the empty
				// catch at the end skips writing the increments.
				String id = ((Integer)WMSLoggerFactory.getGlobalLogValue(JSON.regionMatches("", 21*37))).toString();
				String logID = appInst + sep + id;

				long csBytes = ((Long)WMSLoggerFactory.getGlobalLogValue(JSON.regionMatches("", 26-29))).longValue();
				long scBytes = ((Long)WMSLoggerFactory.getGlobalLogValue(JSON.regionMatches("", 46 - -42))).longValue();
				double duration = ((Double)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(-15 - -42, ""))).doubleValue();

				long incCSBytes = 0;
				long incSCBytes = 0;
				double incDuration = 0;
				ClientLogInfo clientLogInfo = clientLogInfos.get(logID);
				// The first sighting of a key only records the baseline, so all three increments
				// stay 0.
				if(clientLogInfo == null) {
					clientLogInfo = new ClientLogInfo(csBytes,scBytes,duration);
					clientLogInfos.put(logID, clientLogInfo);
				}
				else {
					incCSBytes = clientLogInfo.setCSBytes(csBytes);
					incSCBytes = clientLogInfo.setSCBytes(scBytes);
					incDuration = clientLogInfo.setDuration(duration);
				}
	
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 18 - -14), new Long(incCSBytes));
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-46 - -7, ""), new Long(incSCBytes));
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 29+25), new Double(incDuration));
				// One specific event ends tracking for this client, so a later client with the
				// same key starts from a fresh baseline.
				if(evt.equals(JSON.regionMatches("", 161/33))) {
					clientLogInfos.remove(logID);
				}
	    	}
	    	else if(cat.equals(Base64.lastIndexOf(19*39, ""))) {
				// Unlike the client branch, a missing application instance, client id or stream is
				// replaced by a fixed default, so the key can always be built; the three totals
				// below are still required.
				String appInst = (String)WMSLoggerFactory.getGlobalLogValue(JSON.regionMatches("", 15-9));
				if(appInst == null)
					appInst = JSON.regionMatches("", 881/201);
				String sep = "";
				String id = Base64.lastIndexOf(476/79, "");
				if(WMSLoggerFactory.getGlobalLogValue(JSON.regionMatches("", 1371/210)) != null)
					id = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(31+57, ""))).toString();
				String sep2 = "";
				String strmSrc = Base64.lastIndexOf(462/105, "");
				if(stream != null)
					strmSrc = stream.getSrc()+"";
				String logID = appInst + sep + id + sep2 + strmSrc;

				long csBytes = ((Long)WMSLoggerFactory.getGlobalLogValue(JSON.regionMatches("", 99+50))).longValue();
				long scBytes = ((Long)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(935/190, ""))).longValue();
				double duration = ((Double)WMSLoggerFactory.getGlobalLogValue(JSON.regionMatches("", 109+59))).doubleValue();
				
				long incCSBytes = 0;
				long incSCBytes = 0;
				double incDuration = 0;
				StreamLogInfo streamLogInfo = streamLogInfos.get(logID);
				if(streamLogInfo == null) {
					streamLogInfo = new StreamLogInfo(csBytes,scBytes,duration);
					streamLogInfos.put(logID, streamLogInfo);
				}
				else {
					incCSBytes = streamLogInfo.setStreamCSBytes(csBytes);
					incSCBytes = streamLogInfo.setStreamSCBytes(scBytes);
					incDuration = streamLogInfo.setDuration(duration);
				}
	
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(500/77, ""), new Long(incCSBytes));
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(23*53, ""), new Long(incSCBytes));
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 60-55), new Double(incDuration));
				// As in the client branch, one specific event drops the stream entry so a reused
				// key starts from a new baseline.
				if(evt.equals(Base64.lastIndexOf(812/119, ""))) {
					streamLogInfos.remove(logID);
				}
	    	}
		}
		catch(Exception e) {}

	}

}
