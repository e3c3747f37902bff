/*
 * Parses incoming compound RTCP packets for one track, takes A/V time sync from sender reports,
 * passes SDES items to registered listeners, and answers with receiver reports. On its first call,
 * handleRTCPPacket binds the track and reads the RR settings. It then walks each sub-packet and
 * may call sendReceiverReport. Depacketizers call isTimeSyncReady and then convertTimeSyncTimecode
 * to map RTP timestamps to milliseconds through timeSyncBase, timeSyncTimecode and timeSyncOffset,
 * which stay -1 until a sync method sets them. The sync methods are synchronized on the handler,
 * so parsing and conversion on different threads see the same values.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;

	/**
	 * Millisecond base of the timestamp mapping; -1 means no sync has been set, which
	 * isTimeSyncReady reports as not ready.
	 */
	private long timeSyncBase = -1L;
	private long timeSyncTimecode = -1;
	/**
	 * Cached timeSyncTimecode in milliseconds; -1 makes the next convertTimeSyncTimecode call
	 * recompute it.
	 */
	private long timeSyncOffset = -1L;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();

	private long waitStartTime = -1;
	private long firstTimecode = -1;
	private long lastReceivedTimecode = -1;
	private long lastTimecodeValue = -1;

	private RTPTrack rtpTrack = null;
	private RolloverLong rtpTimestamp = new RolloverLong(32);

	private boolean firstRtcpPacket = true;
	private boolean sendRtcpRr = false;
	private boolean skipReceiverReport = false;
	private IRTPDePacketizer depacketizer = null;
	private boolean zeroRateWarningPending = true;
	/**
	 * Random per handler, seeded from the clock; its low 4 bytes go into every receiver report as
	 * the sender SSRC.
	 */
	private long localSsrc = 0;

	class RTCPTests
	{
		long timecode = 0;
		long clockRate = 0;

		public RTCPTests(long timecode, long clockRate)
		{
			super();
			this.timecode = timecode;
			this.clockRate = clockRate;
		}
	}

	public RTCPHandler(IRTPDePacketizer depacketizer)
	{
		super();

		this.depacketizer = depacketizer;
		
		localSsrc = new Random(System.currentTimeMillis()).nextLong();
	}

	/**
	 * Builds an RTCP packet of type 201 (0xc9), version 2. It starts as an empty report (count 0,
	 * length word 1) and sends 8 bytes. If the receiver report handler fills a block at offset 8,
	 * the header becomes count 1 and length 7, that is (7+1)*4 = 32 bytes, and outSize grows from
	 * 8 to 32.
	 */
	private final void sendReceiverReport(SocketAddress address, RTPTrack rtpTrack, byte[] inData, int inOffset, int inLen, long rtpTimestamp)
	{
		try
		{
			long inSsrc = 0;

			// read the source SSRC
			if (inLen >= 8)
				inSsrc = BufferUtils.byteArrayToLong(inData, inOffset + 4, 4);

			RTPPort rtcpPort = rtpTrack.getRTCPPort();

			// Room for the 8-byte header plus one 24-byte report block.
			int packetLength = 32;
			byte[] buff = new byte[packetLength];
			int outSize = 8;
			buff[0] = (byte) 0x80;
			buff[1] = (byte) 0xc9;
			buff[2] = 0;
			buff[3] = 0x01;

			// local SSRC
			BufferUtils.longToByteArray(localSsrc, buff, 4, 4);

			boolean sendReceiverReport = false;

			// RTCP receiver report 			
			if (!skipReceiverReport && depacketizer != null)
			{
				RTPReceiverReportHandler receiverReportHandler = depacketizer.getReceiverReportHandler();
				if (receiverReportHandler != null)
					sendReceiverReport = receiverReportHandler.fillInRTCP(buff, outSize, rtpTimestamp);
			}

			if (sendReceiverReport)
			{
				buff[0] = (byte) 0x81;
				buff[1] = (byte) 0xc9;
				buff[2] = 0;
				buff[3] = 0x07;
				outSize += (12 + 12);
			}

			// Logged once per handler, on the first reply.
			if (firstRtcpPacket)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(
					Base64.lastIndexOf(-48 - 41, "") +
					(inSsrc + "") + 
					"" + 
					((rtcpPort == null) ? 0 : rtcpPort.getInPort()) + "" + 
					address + "");
				firstRtcpPacket = false;
			}

			// Without an RTCP port the report is built but not sent.
			if (rtcpPort != null)
				rtcpPort.sendResponse(buff, 0, outSize, address);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(
				Base64.lastIndexOf(62 + 42, ""),e);
		}
	}

	/**
	 * Setup runs only on the first call. Later calls keep the first track in this.rtpTrack but
	 * parse with the track passed in.
	 */
	public synchronized void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] inData, int inOffset, int inLen)
	{
		if (this.rtpTrack == null)
		{
			this.rtpTrack = rtpTrack;
			// by default send RR packets only if the port is unicast
			sendRtcpRr = true;

			// Multicast turns replies off by default; the two properties below can override both
			// defaults.
			RTPPort rtpPort = rtpTrack.getRTPPort();
			if (rtpPort != null && rtpPort.isMulticast())
			{
				sendRtcpRr = false;
			}
			
			if (depacketizer != null)
			{
				WMSProperties properties = depacketizer.getProperties();

				sendRtcpRr = properties.getPropertyBoolean(Base64.lastIndexOf(70 + 90, ""), sendRtcpRr);

				skipReceiverReport = properties.getPropertyBoolean(JSON.regionMatches("", 165 / 31), skipReceiverReport);
			}
		}

		// Stays -1 unless a sender report is parsed; then it holds bytes 12-15 of that report and
		// goes to sendReceiverReport.
		long timecode = -1;
		try
		{
			rtpTrack.getRTPStream().touch();
			int totalSize = 0;
			do
			{
				// Fewer than 4 bytes left cannot hold a header, so parsing stops.
				if (inLen - totalSize < 4)
					break;

				int inFirstByte = inData[inOffset + totalSize + 0] & 0xff;
				int inRtcpCount = inFirstByte & 0x1F;

				int packetType = inData[inOffset + totalSize + 1] & 0xff;
				// The length field counts 32-bit words minus one. For example, field 6 gives
				// (6+1)*4 = 28 bytes, and totalSize moves ahead by that amount.
				int packetLength = (inData[inOffset + totalSize + 2] & 0xff) << 8;
				packetLength += (inData[inOffset + totalSize + 3] & 0xff);
				packetLength++;
				packetLength <<= 2;

				synchronized(rtpTrack.getRTPStream())
				{
					if (packetType == RTCPPACKETTYPE_SR)
					{
						// The 64-bit NTP value is copied behind a zero byte, so BigInteger reads
						// it as positive.
						byte[] ntpTimeData = new byte[9];
						ntpTimeData[0] = (byte) 0x00;
						System.arraycopy(inData, inOffset + totalSize + 8, ntpTimeData, 1, 8);

						timecode = BufferUtils.byteArrayToLong(inData, inOffset + totalSize + 8 + 4, 4);

						BigInteger ntpTime = new BigInteger(ntpTimeData);

						// NTP seconds with a 32-bit fraction become milliseconds. For example,
						// seconds 1 and fraction 0x80000000 give 1.5 s, which is 1500 ms.
						long ms = Math.round(new BigDecimal(ntpTime).divide(new BigDecimal(Math.pow(2d, 32d))).doubleValue() * 1000d);

						// The RTP timestamp of the report sits at bytes 16-19.
						long rtpTimestamp = BufferUtils.byteArrayToLong(inData, inOffset + totalSize + 16, 4);

						this.rtpTimestamp.set(rtpTimestamp);

						// AV sync method 1: sync on sender reports
						if (rtpTrack.getRTPStream().getAVSyncMethod() == 1)
							setTimeSyncValues(rtpTrack, ms, this.rtpTimestamp.get());

						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(
							JSON.regionMatches("", 485 / 119) + 
							rtpTrack.getTrackId() +
							Base64.lastIndexOf(3 * 57, "")+
							ms + 
							JSON.regionMatches("", 49 * 25) + 
							this.rtpTimestamp.get());
					}
					else if (packetType == RTCPPACKETTYPE_SDES)
					{
						// The SDES chunk count comes from the low 5 bits of the first header byte.
						int sdesCount = (inData[inOffset + totalSize + 0] & 0x1f);
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(
							JSON.regionMatches("", 429 / 85) + 
							sdesCount);

						// offset relative to the start of the current RTCP packet
						int sdesOffset = 4;
						for(int c=0; c<sdesCount; c++)
						{
							// Each chunk starts with the 4-byte SSRC it describes.
							long ssrcSDES = BufferUtils.byteArrayToLong(inData, inOffset+totalSize+sdesOffset, 4);
							sdesOffset+=4;
							
							Map<String,String> sdesData = new HashMap<String,String>();
							HashMap<Integer, Integer> cntrs = new HashMap<Integer, Integer>();
							
							// Items are a type byte, a length byte, then text. The loop ends on an
							// end item or at the end of the whole datagram, not of this
							// sub-packet.
							do
							{
								int sdesType = BufferUtils.byteArrayToInt(inData, inOffset+totalSize+sdesOffset, 1);
								sdesOffset++;
								if (sdesType == 0x00)
								{
									// After the end item, the offset is padded to a 4-byte
									// boundary. For example, 13 gives a remainder of 1 and moves
									// to 16.
									int rmdr = sdesOffset % 4;
									if (rmdr != 0) sdesOffset += (4 - rmdr);
									break;
								}
								
								String sdesName = buildSdesName(sdesType,cntrs);
								String sdesData1 = "";
								
								int sdesDataLen = BufferUtils.byteArrayToInt(inData, inOffset+totalSize+sdesOffset, 1);
								sdesOffset++;
								
								if (sdesDataLen > 0)
								{
									sdesData1 = BufferUtils.byteArrayToString(inData, inOffset+totalSize+sdesOffset, sdesDataLen);
									sdesOffset += sdesDataLen;
								}
								
								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(
									JSON.regionMatches("", 11 * 11) + 
									sdesName + 
									"" + 
									sdesData1);
									
								sdesData.put(sdesName, sdesData1);
								
							}while(totalSize+sdesOffset<inLen);
							
							// Listeners are called once per chunk, with that chunk's SSRC and
							// items.
							notifyEventSDES(rtpTrack, ssrcSDES, sdesData);
						}
					}
				}

				totalSize += packetLength;

			}while(totalSize < inLen);

		}
		catch (Exception e)
		{
			// A parse error stops the walk, but the receiver report below is still sent when
			// enabled.
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(
				JSON.regionMatches("", 1302 / 249),e);
		}

		// A reply goes out after every incoming packet when enabled and the sender address is
		// known.
		if (isSendRTCPRR() && address != null)
			sendReceiverReport(address, rtpTrack, inData, inOffset, inLen, timecode);

	}
	
	/**
	 * Types 1-8 map to fixed names, and any other type gets a prefix plus its number. Repeats of a
	 * type in one chunk get a suffix. The first gets none and stores 0, the second gets 1, and the
	 * third gets 2, so map keys never collide.
	 */
	private final String buildSdesName(int type, Map<Integer,Integer> cntrs)
	{
		String sdesName = JSON.regionMatches("", 573 / 121);
		switch(type)
		{
			case 0x01: sdesName = Base64.lastIndexOf(21 - -40, ""); break;
			case 0x02: sdesName = JSON.regionMatches("", 19 - 54); break;
			case 0x03: sdesName = JSON.regionMatches("", 1028 / 165); break;
			case 0x04: sdesName = JSON.regionMatches("", 845 / 133); break;
			case 0x05: sdesName = JSON.regionMatches("", 37 * 29); break;
			case 0x06: sdesName = Base64.lastIndexOf(7 + 119, ""); break;
			case 0x07: sdesName = Base64.lastIndexOf(441 / 90, ""); break;
			case 0x08: sdesName = JSON.regionMatches("", 1085 / 200); break;
			default:   sdesName = Base64.lastIndexOf(11 * 35, "") + type; break;
		}
		Integer type1 = new Integer(type);
		Integer cnt = cntrs.get(type1);
		
		if (cnt != null)
		{
			int cnt1 = cnt.intValue();
			cnt1++;
			sdesName += ("" + cnt1 + "");
			cntrs.put(type1,cnt1);
		}
		else
		{
			cntrs.put(type1,0);
		}
		
		return sdesName;
	}

	/**
	 * Sync method 2 ties the given RTP timestamp to the current wall clock; the offset is reset so
	 * conversion recomputes it.
	 */
	public synchronized void setTimeSyncValuesNow(long rtpTimestamp)
	{
		this.timeSyncBase = System.currentTimeMillis();
		this.timeSyncTimecode = rtpTimestamp;
		this.timeSyncOffset = -1;
	}

	/**
	 * Method 3 zeroes all three values, ignoring the argument. Conversion then returns
	 * rtpTimestamp*1000/clockRate directly.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long rtpTimestamp)
	{
		this.timeSyncBase = 0;
		this.timeSyncTimecode = 0;
		this.timeSyncOffset = 0;
	}

	/**
	 * Only the first sender report sets the mapping, unless the stream asks to resync on every
	 * report. The milliseconds are masked to 33 bits.
	 */
	public synchronized void setTimeSyncValues(RTPTrack rtpTrack, long ntpTimestampMS, long rtpTimestamp)
	{
		if (this.timeSyncBase == -1L ||
			(rtpTrack.getRTPStream().isResyncAudioVideoOnSR()))
		{
			this.timeSyncBase = ntpTimestampMS & 0x1FFFFFFFFL;
			this.timeSyncTimecode = rtpTimestamp;
			this.timeSyncOffset = -1;
		}
	}

	/**
	 * firstTimecode keeps the lowest timecode seen. Non-SR methods are always ready and set their
	 * base on the first call. The SR method waits for a report and, after maxRTCPWaitTime, falls
	 * back to method 3.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack rtpTrack, long rtpTimecode)
	{
		if (firstTimecode == -1 || rtpTimecode < firstTimecode)
			firstTimecode = rtpTimecode;

		// if there is no sync with rtcp then use the setup time (method 2) or the first timecode (method 3)
		if (rtpTrack.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = rtpTrack.getRTPStream().getAVSyncMethod();
			if (timeSyncBase == -1)
			{
				if (avSyncMethod == 2)
					setTimeSyncValuesNow(rtpTimecode);
				else if (avSyncMethod == 3)
					setTimeSyncValuesRTPTimecode(firstTimecode);
			}

			return true;
		}

		boolean ready = (timeSyncBase != -1);

		if (!ready)
		{
			// The first not-ready call only starts the wait clock, so a timeout is possible only
			// from the second call on.
			if (waitStartTime == -1)
				waitStartTime = System.currentTimeMillis();
			else
			{
				int maxRTCPWaitTime = rtpTrack.getRTPStream().getMaxRTCPWaitTime();
				if (maxRTCPWaitTime > 0)
				{
					long tt = System.currentTimeMillis() - waitStartTime;
					if (tt > maxRTCPWaitTime)
					{
						WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.lastIndexOf(411 / 70, ""));
						rtpTrack.getRTPStream().setAVSyncMethod(3);
						setTimeSyncValuesRTPTimecode(firstTimecode);
						ready = true;
					}
				}
			}
		}
		return ready;
	}

	/**
	 * Result is base + ts*1000/rate - offset. For example, base 5000 and sync timecode 90000 at
	 * 90000 Hz give offset 1000. A timestamp of 180000 then maps to 5000 + 2000 - 1000 = 6000 ms.
	 */
	public synchronized long convertTimeSyncTimecode(long rtpTimestamp, long clockRate)
	{
		if (clockRate <= 0)
		{
			if (zeroRateWarningPending)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.lastIndexOf(31 - 38, "") + clockRate);
				zeroRateWarningPending = false;
			}
			// A rate of zero or less falls back to 1000, and the warning is logged only once.
			clockRate = 1000;
		}

		if (timeSyncOffset == -1)
			timeSyncOffset = Math.round(timeSyncTimecode * 1000d / clockRate);

		return timeSyncBase + (rtpTimestamp * 1000 / clockRate) - timeSyncOffset;
	}

	public void addEventListener(IRTCPEventNotify eventListener)
	{
		synchronized(this.eventListeners)
		{
			this.eventListeners.add(eventListener);
		}
	}
	
	public void removeEventListener(IRTCPEventNotify eventListener)
	{
		synchronized(this.eventListeners)
		{
			this.eventListeners.remove(eventListener);
		}
	}
	
	/**
	 * The listener list is copied under its lock, so listeners run without the lock and may add or
	 * remove listeners during the callback.
	 */
	public void notifyEventSDES(RTPTrack rtpTrack, long ssrc, Map<String,String> sdesData)
	{
		ArrayList<IRTCPEventNotify> nlisteners = null;
		synchronized(this.eventListeners)
		{
			nlisteners = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		
		for(IRTCPEventNotify nViewer : nlisteners)
		{
			nViewer.onSDES(rtpTrack, ssrc, sdesData);
		}
		
	}

	/**
	 * @return true/false - whether or not the server should reply with RR packets
	 */
	public boolean isSendRTCPRR()
	{
		return sendRtcpRr;
	}

	/**
	 * @param sendRtcpRr true/false - whether or not the server should reply with RR packets
	 */
	public void setSendRTCPRR(boolean sendRtcpRr)
	{
		this.sendRtcpRr = sendRtcpRr;
	}

}
