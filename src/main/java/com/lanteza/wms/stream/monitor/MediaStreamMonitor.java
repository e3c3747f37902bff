/*
 * Tracks the health of one media stream by polling. Each monitor() call scans the stream's play
 * packet list for packets added since the previous call. It checks the gap between successive
 * audio, video and data timecodes and the spread between the latest audio and video timecodes,
 * then sets one of the MONITORSTATE codes. All scan progress, counters and thresholds live in
 * fields guarded by a single lock object, which the getters, setters, reset() and monitor() share.
 * A stream must be set through init() or setStream() before monitor() can read packets;
 * getHealthState() and healthStateToName() read back the result.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	public boolean debugLog = false;

	/**
	 * Health codes stored in healthState; monitor() chooses among them and healthStateToName()
	 * maps each to a name.
	 */
	public final static int MONITORSTATE_HEALTHY = 0;
	public final static int MONITORSTATE_NOTSTARTED = 1;
	public final static int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public final static int MONITORSTATE_STREAMTIMEOUT = 3;
	public final static int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public final static int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public final static int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public final static int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public final static int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public final static int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public final static int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public final static int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public final static int MONITORSTATE_VIDEOTIMEOUT = 12;
	public final static int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public final static int MONITORSTATE_AUDIOTIMEOUT = 14;

	/**
	 * Single monitor object guarding every mutable field below; also handed out by getLock().
	 */
	protected Object lock = new Object();

	protected IMediaStream stream = null;

	/**
	 * Starts at NOTSTARTED and monitor() moves it to HEALTHY only from NOTSTARTED, so a failure
	 * code stays until a later pass finds another failure or reset() runs.
	 */
	protected int healthState = MONITORSTATE_NOTSTARTED;
	
	/**
	 * Sequence number of the last packet examined; -1 makes the next pass scan the packet list
	 * from index 0.
	 */
	protected long lastSeq = -1;
	/**
	 * Absolute timecodes of the latest packet seen per track; -1 means none seen yet, which skips
	 * the gap check for the next packet and drives the per-track startup timeouts.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	
	/**
	 * Wall-clock times in ms of the pass that last saw each kind of packet, and of the last pass
	 * that found any new packet; these feed the idle timeouts.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	protected long lastNewPacketsRT = -1;
	
	/**
	 * Wall-clock time of the first monitor() pass since construction or reset(), the base for
	 * every startup timeout, and of the latest pass.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	
	protected boolean isStreamStarted = false;
	
	/**
	 * Running totals of out-of-tolerance events. They grow whether or not the matching enable flag
	 * is set, and only reset() clears them.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;

	//default 1000ms/sec * 20secs = 20000ms = 20secs
	protected int streamMonitorStreamStartTimeout = 20000;
	//default 1000ms/sec * 12secs = 12000ms = 12secs
	protected int streamMonitorStreamTimeout = 12000;

	/**
	 * A value of zero or less turns the per-track timeouts off, which is the default.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;

	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	/**
	 * A gap is out of tolerance when the new timecode minus the previous one exceeds the positive
	 * limit or falls below the negative one; the enable flag only decides whether this changes
	 * healthState.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000; //default 3000 msec
	protected int streamMonitorVideoTCNegTolerance = -500; //default -500 msec

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000; //default 3000 msec
	protected int streamMonitorAudioTCNegTolerance = -500; //default -500 msec

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000; //default 3000 msec
	protected int streamMonitorDataTCNegTolerance = -500; //default -500 msec
	
	/**
	 * Largest allowed absolute difference between the latest video and audio timecodes.
	 */
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500; //default 1500 msec

	public MediaStreamMonitor() {}

	/**
	 * Sets the stream without taking the lock and switches on per-pass debug logging when the
	 * class logger has debug enabled; it never turns debugLog off.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Lets callers hold the same monitor across several reads or writes to get a consistent view.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Drops the stream reference so later monitor() passes skip the packet scan, while the stream
	 * timeouts can still fire.
	 */
	public void close()
	{
		stream = null;
	}
	
	/**
	 * Forgets the scan position and the per-track timecodes and times, but keeps counters, health
	 * state and monitor timestamps; monitor() calls it when the packet list has moved too far to
	 * resume.
	 */
	private final void resetLastTimestamps()
	{
		lastSeq = -1;
		
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;

		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;

	}

	/**
	 * Logs with the stream context, then restores every run field under the lock so the next
	 * monitor() pass starts a new run: startup timeouts count from that pass and the state returns
	 * to NOTSTARTED.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(JSON.regionMatches("", 643 / 132) + getStreamContextString());
		
		synchronized(lock)
		{
			this.healthState = MONITORSTATE_NOTSTARTED;
			resetLastTimestamps();
			
			this.firstMonitorTC = -1;
			this.lastMonitorTC = -1;
			
			this.isStreamStarted = false;

			this.audioOutOfToleranceCount = 0;
			this.videoOutOfToleranceCount = 0;
			this.dataOutOfToleranceCount = 0;
			this.avSyncOutOfToleranceCount = 0;
		}
	}
	
	/**
	 * Falls back to a fixed string when no stream is set, so logging still works after close().
	 */
	private final String getStreamContextString()
	{
		return (stream==null)?JSON.regionMatches("", 31 - 58):stream.getContextStr();
	}
	
	public void monitor()
	{
		// The time is read before taking the lock, so a pass that waits for the lock judges
		// timeouts with a slightly earlier time.
		long curRT = System.currentTimeMillis();

		long elapsed = 0;
		// elapsed is the time since the previous pass and only feeds the debug log; on the first
		// pass it stays 0.
		if (this.lastMonitorTC > 0)
			elapsed = curRT - this.lastMonitorTC;
		
		this.lastMonitorTC = curRT;
		
		if (this.firstMonitorTC < 0)
			this.firstMonitorTC = curRT;
	
		// firstSeq and lastSeq2 record the sequence range handled in this pass, for the debug log
		// only.
		long firstSeq = -1;
		long lastSeq2 = -1;

		try
		{
			boolean hasData = false;
			boolean hasNewPackets = false;
	
			boolean videoOutOfPosTol = false;
			boolean audioOutOfPosTol = false;
			boolean dataOutOfPosTol = false;
	
			boolean videoOutOfNegTol = false;
			boolean audioOutOfNegTol = false;
			boolean dataOutOfNegTol = false;
	
			boolean avSyncOutOfTol = false;
	
			int audioPacketCount = 0;
			int videoPacketCount = 0;
			int dataPacketCount = 0;
			int packetCount = 0;
	
			long audioDelta = 0;
			long videoDelta = 0;
			long dataDelta = 0;

			synchronized(lock)
			{
				if (this.stream != null)
				{
					// get a local reference to the play packet list
					List<AMFPacket> playPackets = stream.getPlayPackets();
					if (playPackets != null)
					{
						int packetLen = playPackets.size();
						if (packetLen > 0)
						{
							hasData = true;
							
							AMFPacket lastPacket = playPackets.get(packetLen-1);
							
							// Index of the first unseen packet, assuming consecutive sequence
							// numbers. With 10 packets, the last at sequence 105 and lastSeq at
							// 102, nextIdx is 10-3=7, so indices 7 to 9 are read; if lastSeq
							// already equals 105, nextIdx is 10 and the loop reads nothing.
							int nextIdx = this.lastSeq<0?0:(int)(packetLen-(lastPacket.getSeq()-this.lastSeq));
							// A negative index means more packets arrived than the list holds; for
							// example lastSeq 90, last sequence 105 and 10 packets give -5.
							// Tracking then restarts at index 0 with cleared timecodes, so no gap
							// is measured across the missing packets.
							if (nextIdx < 0)
							{
								resetLastTimestamps();
								nextIdx = 0;
							}
							
							for(int i=nextIdx;i<packetLen;i++)
							{
								AMFPacket packet = playPackets.get(i);
								this.lastSeq = packet.getSeq();
								
								packetCount++;
								int packetType = packet.getType();
								long packetTC = packet.getAbsTimecode();
	
								if (firstSeq < 0)
									firstSeq = this.lastSeq;
								lastSeq2 = this.lastSeq;
								
								// Types 15 and 18 are tracked as data, 9 as video and 8 as audio;
								// any other type still advances lastSeq and packetCount but
								// touches no track.
								switch(packetType)
								{
									case 15:
									case 18:
										if (this.lastDataTC >= 0)
										{
											// With the defaults, a previous timecode of 1000 and a
											// new one of 4500 give a delta of 3500, above 3000, so
											// positive; a new 400 gives -600, below -500, so
											// negative. Only the last such delta in a pass is kept
											// for logging.
											if (packetTC-this.lastDataTC > this.streamMonitorDataTCPosTolerance)
											{
												dataOutOfPosTol = true;
												dataDelta = packetTC-this.lastDataTC;
												dataOutOfToleranceCount++;
											}
											else if (packetTC-this.lastDataTC < this.streamMonitorDataTCNegTolerance)
											{
												dataOutOfNegTol = true;
												dataDelta = packetTC-this.lastDataTC;
												dataOutOfToleranceCount++;
											}
										}
										this.lastDataTC = packetTC;
										this.lastDataRT = curRT;
										dataPacketCount++;
										break;
										
									case 9:
										if (this.lastVideoTC >= 0)
										{
											if (packetTC-this.lastVideoTC > this.streamMonitorVideoTCPosTolerance)
											{
												videoOutOfPosTol = true;
												videoDelta = packetTC-this.lastVideoTC;
												videoOutOfToleranceCount++;
											}
											else if (packetTC-this.lastVideoTC < this.streamMonitorVideoTCNegTolerance)
											{
												videoOutOfNegTol = true;
												videoDelta = packetTC-this.lastVideoTC;
												videoOutOfToleranceCount++;
											}
										}
										this.lastVideoTC = packetTC;
										this.lastVideoRT = curRT;
										videoPacketCount++;
										break;
	
									case 8:
										if (this.lastAudioTC >= 0)
										{
											if (packetTC-this.lastAudioTC > this.streamMonitorAudioTCPosTolerance)
											{
												audioOutOfPosTol = true;
												audioDelta = packetTC-this.lastAudioTC;
												audioOutOfToleranceCount++;
											}
											else if (packetTC-this.lastAudioTC < this.streamMonitorAudioTCNegTolerance)
											{
												audioOutOfNegTol = true;
												audioDelta = packetTC-this.lastAudioTC;
												audioOutOfToleranceCount++;
											}
										}
										this.lastAudioTC = packetTC;
										this.lastAudioRT = curRT;
										audioPacketCount++;
										break;
								}
	
								// Runs after each audio or video packet once both tracks have a
								// timecode, comparing the latest of each; with video at 5000 and
								// audio at 3200 the spread is 1800, above the default 1500.
								if (this.lastVideoTC >= 0 && this.lastAudioTC >= 0)
								{
									if (packetType == 9 || packetType == 8)
									{
										if (Math.abs((this.lastVideoTC-this.lastAudioTC)) > this.streamMonitorAVSyncTolerance)
										{
											avSyncOutOfTol = true;
											avSyncOutOfToleranceCount++;
										}
									}
								}								
							}
							
							hasNewPackets = packetCount>0;
						}
					}
				}
				
				int newState = -1;
				
				// Any packet in the list marks the stream started. Otherwise the start timeout,
				// measured from the first pass, applies unless it is zero or less.
				if (!this.isStreamStarted)
				{
					if (hasData)
						this.isStreamStarted = true;
					else if (curRT-this.firstMonitorTC > this.streamMonitorStreamStartTimeout && this.streamMonitorStreamStartTimeout > 0)
						newState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
				}
	
				// Checks run in a fixed order, and each later group runs only while no state has
				// been chosen: stream idle timeout, then video and audio startup or idle timeouts,
				// then tolerances.
				if (this.isStreamStarted && newState < 0)
				{
					if (hasNewPackets)
						this.lastNewPacketsRT = curRT;
					else if (curRT-this.lastNewPacketsRT > this.streamMonitorStreamTimeout && this.streamMonitorStreamTimeout > 0)
						newState = MONITORSTATE_STREAMTIMEOUT;
					
					if (newState < 0)
					{
						// With no video timecode yet the startup timeout applies. After that,
						// video counts as idle only if this pass saw no video packet and the last
						// one was seen longer ago than the timeout.
						if (this.lastVideoTC < 0)
						{
							if (this.streamMonitorVideoStartTimeout > 0 && (curRT-this.firstMonitorTC) > this.streamMonitorVideoStartTimeout)
								newState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						else if (videoPacketCount <= 0 && this.streamMonitorVideoTimeout > 0 && (curRT-this.lastVideoRT) > this.streamMonitorVideoTimeout)
							newState = MONITORSTATE_VIDEOTIMEOUT;
						
						if (newState < 0)
						{
							if (this.lastAudioTC < 0)
							{
								if (this.streamMonitorAudioStartTimeout > 0 && (curRT-this.firstMonitorTC) > this.streamMonitorAudioStartTimeout)
									newState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
							}
							else if (audioPacketCount <= 0 && this.streamMonitorAudioTimeout > 0 && (curRT-this.lastAudioRT) > this.streamMonitorAudioTimeout)
								newState = MONITORSTATE_AUDIOTIMEOUT;
							
							if (newState < 0)
							{
								// Every enabled tolerance check runs, so a later one overwrites an
								// earlier one: data wins over audio, audio over video, and AV sync
								// over all three.
								if (this.streamMonitorVideoTCToleranceEnable)
								{
									if (videoOutOfNegTol)
										newState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (videoOutOfPosTol)
										newState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
								
								if (this.streamMonitorAudioTCToleranceEnable)
								{
									if (audioOutOfNegTol)
										newState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (audioOutOfPosTol)
										newState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
								
								if (this.streamMonitorDataTCToleranceEnable)
								{
									if (dataOutOfNegTol)
										newState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (dataOutOfPosTol)
										newState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
								
								if (this.streamMonitorAVSyncToleranceEnable)
								{
									if (avSyncOutOfTol)
										newState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}
				}
	
				// With no new problem the state is left as is, except that NOTSTARTED becomes
				// HEALTHY once the stream has started.
				if (newState >= 0)
					this.healthState = newState;
				else if (this.healthState == MONITORSTATE_NOTSTARTED && this.isStreamStarted)
					this.healthState = MONITORSTATE_HEALTHY;
				
				// Builds one log line per pass with the context, elapsed time, sequence range,
				// state, packet counts and per-track tolerance figures.
				if (debugLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(JSON.regionMatches("", 114 + 102) + getStreamContextString() + JSON.regionMatches("", 25 * 11));
					sb.append(JSON.regionMatches("", 60 + 84) + elapsed);
					sb.append(Base64.lastIndexOf(120 - 8, "") + firstSeq + "" + lastSeq2 + "" + this.lastSeq);
					sb.append(JSON.regionMatches("", 61 * 37) + healthState);
					sb.append(JSON.regionMatches("", 1157 / 212) + packetCount + "" + audioPacketCount + "" + videoPacketCount + "" + dataPacketCount);
					sb.append(JSON.regionMatches("", 33 * 13) + audioOutOfToleranceCount + "" + streamMonitorAudioTCToleranceEnable + "" + audioDelta);
					sb.append(Base64.lastIndexOf(37 * 37, "") + videoOutOfToleranceCount + "" + streamMonitorVideoTCToleranceEnable + "" + videoDelta);
					sb.append(JSON.regionMatches("", 77 + 123) + dataOutOfToleranceCount + "" + streamMonitorDataTCToleranceEnable + "" + dataDelta);
					sb.append(Base64.lastIndexOf(1311 / 214, "") + avSyncOutOfToleranceCount + "" + streamMonitorAVSyncToleranceEnable);
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
				}
			}

		}
		catch (Exception e)
		{
			// Any exception from the pass is logged and not passed to the caller; fields already
			// updated in that pass keep their new values.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(JSON.regionMatches("", 22 + 98), e);
		}
		
	}

	/**
	 * Reads under the lock so the value is never taken part-way through a monitor() update.
	 */
	public int getHealthState()
	{
		int state;
		synchronized(lock)
		{
			state = healthState;
		}
		return state;
	}
	
	/**
	 * Maps a MONITORSTATE code to a display name; an unknown code returns the default assigned
	 * before the switch.
	 */
	public static String healthStateToName(int monitorState)
	{
		String name = JSON.regionMatches("", 28 - 22);
		switch(monitorState)
		{
			case MONITORSTATE_HEALTHY:
				name = Base64.lastIndexOf(348 / 104, "");
				break;
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				name = JSON.regionMatches("", 25 - -59);
				break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				name = Base64.lastIndexOf(94 + 50, "");
				break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				name = Base64.lastIndexOf(41 * 23, "");
				break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				name = JSON.regionMatches("", -55 - 2);
				break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				name = JSON.regionMatches("", 774 / 132);
				break;
			case MONITORSTATE_NOTSTARTED:
				name = JSON.regionMatches("", 1222 / 207);
				break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:
				name = JSON.regionMatches("", -45 - 63);
				break;
			case MONITORSTATE_STREAMTIMEOUT:
				name = Base64.lastIndexOf(-33 - 30, "");
				break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				name = JSON.regionMatches("", 507 / 162);
				break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				name = JSON.regionMatches("", 20 + 93);
				break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				name = JSON.regionMatches("", 49 * 31);
				break;
			case MONITORSTATE_VIDEOTIMEOUT:
				name = Base64.lastIndexOf(118 + 40, "");
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				name = Base64.lastIndexOf(3 * 47, "");
				break;
			case MONITORSTATE_AUDIOTIMEOUT:
				name = Base64.lastIndexOf(23 * 25, "");
				break;
		}
		return name;
	}

	
	/**
	 * Each threshold accessor takes the lock, so a change waits for any running pass and applies
	 * from the next one.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	public void setStreamMonitorStreamStartTimeout(int value)
	{
		synchronized(lock)
		{
			streamMonitorStreamStartTimeout = value;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	public void setStreamMonitorStreamTimeout(int value)
	{
		synchronized(lock)
		{
			streamMonitorStreamTimeout = value;
		}
	}
	
	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean value)
	{
		synchronized(lock)
		{
			streamMonitorVideoTCToleranceEnable = value;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	public void setStreamMonitorVideoTCPosTolerance(int value)
	{
		synchronized(lock)
		{
			streamMonitorVideoTCPosTolerance = value;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	public void setStreamMonitorVideoTCNegTolerance(int value)
	{
		synchronized(lock)
		{
			streamMonitorVideoTCNegTolerance = value;
		}
	}

	
	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean value)
	{
		synchronized(lock)
		{
			streamMonitorAudioTCToleranceEnable = value;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}
	public void setStreamMonitorAudioTCPosTolerance(int value)
	{
		synchronized(lock)
		{
			streamMonitorAudioTCPosTolerance = value;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}
	public void setStreamMonitorAudioTCNegTolerance(int value)
	{
		synchronized(lock)
		{
			streamMonitorAudioTCNegTolerance = value;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean value)
	{
		synchronized(lock)
		{
			streamMonitorDataTCToleranceEnable = value;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}
	public void setStreamMonitorDataTCPosTolerance(int value)
	{
		synchronized(lock)
		{
			streamMonitorDataTCPosTolerance = value;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}
	public void setStreamMonitorDataTCNegTolerance(int value)
	{
		synchronized(lock)
		{
			streamMonitorDataTCNegTolerance = value;
		}
	}
	
	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}
	public void setStreamMonitorAVSyncToleranceEnable(boolean value)
	{
		synchronized(lock)
		{
			streamMonitorAVSyncToleranceEnable = value;
		}
	}
	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}
	public void setStreamMonitorAVSyncTolerance(int value)
	{
		synchronized(lock)
		{
			streamMonitorAVSyncTolerance = value;
		}
	}

	/**
	 * Returns -1 until the first monitor() pass after construction or reset().
	 */
	public long getFirstMonitorTC()
	{
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}
	
	/**
	 * Counters read here are cumulative since reset(), unlike the per-pass flags that decide the
	 * state.
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}
	
	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}
	
	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Unlike init(), replaces the stream under the lock; the scan position and timecodes are not
	 * cleared and carry over to the new stream's packets.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	
	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}
	public void setStreamMonitorVideoStartTimeout(int value)
	{
		synchronized(lock)
		{
			streamMonitorVideoStartTimeout = value;
		}
	}
	
	public int getStreamMonitorVideoTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTimeout;
		}
	}
	public void setStreamMonitorVideoTimeout(int value)
	{
		synchronized(lock)
		{
			streamMonitorVideoTimeout = value;
		}
	}
	
	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}
	public void setStreamMonitorAudioStartTimeout(int value)
	{
		synchronized(lock)
		{
			streamMonitorAudioStartTimeout = value;
		}
	}
	
	public int getStreamMonitorAudioTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTimeout;
		}
	}
	public void setStreamMonitorAudioTimeout(int value)
	{
		synchronized(lock)
		{
			streamMonitorAudioTimeout = value;
		}
	}
	
}
