/*
 * Wraps another RTP depacketizer and reorders incoming RTP packets by sequence number before
 * passing them on. handleRTPPacket stores each packet, under a shared lock, in an arrival-order
 * queue and in a map keyed by sequence number, and starts a daemon PacketSender on first use. Once
 * the oldest queued packet is older than bufferTime, that thread removes packets from the map in
 * sequence order and delivers them. Gaps are recorded as lost for lostTimeout ms, and a late
 * packet whose number is still recorded as lost is dropped. setDePacketizer must be called first,
 * because every other method delegates to the wrapped instance.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	/**
	 * One buffered packet; it holds the caller's buffer reference and offset rather than copying
	 * the bytes.
	 */
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
		long receiveTime = 0;
		
		SortedRTPPacket()
		{
			
		}
	}
	
	/**
	 * A sequence number judged missing, stamped with the time the gap was found so it can expire
	 * after lostTimeout.
	 */
	class LostPacket
	{
		int sequenceNumber = 0;
		long timestamp = 0;
		
		public LostPacket(int sequenceNumber,long timestamp)
		{
			this.sequenceNumber = sequenceNumber;
			this.timestamp = timestamp;
		}
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		
		/**
		 * The next expected sequence number, or -1 before the first delivery; it wraps from 65535
		 * to 0.
		 */
		private int lastSequence = -1;
		
		PacketSender()
		{
		} 
		
		public synchronized void quit() 
		{
			quitRequested = true;
		}

		public void run()
		{
			List<String> logMessages = new ArrayList<String>();
			List<SortedRTPPacket> sortedPackets = new ArrayList<SortedRTPPacket>();
			
			while(true)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					// Packets received at or before maxTime have waited at least bufferTime and
					// may be flushed.
					long maxTime = currentTime-bufferTime;
					long maxLostPacketTime = currentTime-lostTimeout;

					synchronized(lock)
					{
						SortedMap<Integer, SortedRTPPacket> tailMap = null;
						
						if (lastSequence < 0)
						{
							// With no packet delivered yet, the search starts from the lowest
							// sequence number held.
							tailMap = packetsBySequence;
						}
						else
						{
							// The search starts at the expected number; an empty tail means the
							// sequence has wrapped past 65535, so the whole map is searched.
							tailMap = packetsBySequence.tailMap(lastSequence);
							if(tailMap.size()<=0)
								tailMap = packetsBySequence;
						}
						// check lost packets struture for packets that should be ignored 
						if(lostQueue.size()>0)
						{
							// lostQueue is in detection order, so expiry stops at the first entry
							// newer than maxLostPacketTime.
							do
							{
								if (lostQueue.size() <= 0)
									break;
								LostPacket lostPacket = lostQueue.peek();
								if(lostPacket.timestamp>maxLostPacketTime)
									break;
								lostQueue.remove();
								lostPacketsBySequence.remove(new Integer(lostPacket.sequenceNumber));
							}
							while(true);
						}
						
						// get packets from packets by sequence buffer that can be flushed
						do
						{
							if (pendingPackets.size() <= 0)
								break;
							
							SortedRTPPacket headPacket = pendingPackets.peek();
							// Flushing starts only when the oldest arrival is due, but the packet
							// taken is the lowest sequence number at or after lastSequence. Each
							// pass removes exactly one packet.
							if (headPacket.receiveTime>maxTime)
								break;
							if (tailMap.size() <= 0)
								break;

							Integer firstKey = tailMap.firstKey();
							// Removing through the tail view also removes the entry from
							// packetsBySequence.
							SortedRTPPacket firstPacket = tailMap.remove(firstKey);
							pendingPackets.remove(firstPacket);
							
							sortedPackets.add(firstPacket);
							
							if (lastSequence < 0)
								lastSequence = firstPacket.sequenceNumber;
							else
							{
								if(lastSequence!=firstPacket.sequenceNumber)
								{
									if (logPacketLoss)
										logMessages.add(Base64.lastIndexOf(27 * 63, "")+streamId+""+firstPacket.track.getTrackId()+JSON.regionMatches("", 87 + 6)+lastSequence+JSON.regionMatches("", -29 - 13)+firstPacket.sequenceNumber);
									// Each number from the expected one up to the arrived one is
									// marked lost. For example, if lastSequence is 100 and packet
									// 103 is next, 100, 101 and 102 are recorded. At most
									// maxLostPackets + 1 entries are added per gap.
									int seq = lastSequence;
					                int i = 0;
									do
									{
										// insert into lost packets list
										LostPacket lostPacket = new LostPacket(seq,currentTime);
										lostPacketsBySequence.put(new Integer(seq), lostPacket);
										lostQueue.add(lostPacket);
										
										seq = (seq+1)%65536;
										i++;
									}
									while (seq != firstPacket.sequenceNumber && i <= maxLostPackets);
								}
							}
							// For example, 65535 becomes 0. The tail view is then rebuilt from 0,
							// which covers the whole map.
							lastSequence = (firstPacket.sequenceNumber+1)%65536;
							
							if (lastSequence == 0)
								tailMap = packetsBySequence.tailMap(lastSequence);
						}
						while (true);
					}
					
					// Delivery and logging run outside the lock, so handleRTPPacket is not blocked
					// while the wrapped depacketizer works.
					if (sortedPackets.size() > 0)
					{
						for(SortedRTPPacket sortedPacket : sortedPackets)
						{
							dePacketizer.handleRTPPacket(sortedPacket.address,sortedPacket.track,sortedPacket.buffer,sortedPacket.offset,sortedPacket.length);
						}
						
						sortedPackets.clear();
					}
					if (logMessages.size() > 0)
					{
						for(String logMessage : logMessages)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(logMessage);
						logMessages.clear();
					}

					
					// Quit is checked both before and after the sleep, so the thread ends after at
					// most one more flush.
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
					
					Thread.sleep(flushTime);
					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}						
				} catch (Exception e)
				{
					// Exceptions are logged and the loop keeps running, so one bad packet does not
					// stop delivery.
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 790 / 116)+streamId+JSON.regionMatches("", 973 / 194), e);
				}
			}
		}
	}
	
	public static final boolean DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS = false;
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME = 10;
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME = 500;

	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();

	/**
	 * Milliseconds a packet is held before it may be flushed.
	 */
	private int bufferTime = DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME;
	/**
	 * Milliseconds the sender thread sleeps between flush passes.
	 */
	private int flushTime = DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME;
	/**
	 * Stays -1 until init runs. A value of -1 makes every lost entry expire on the next pass.
	 */
	private int lostTimeout = -1;
	/**
	 * Caps how many lost entries one gap can add.
	 */
	private int maxLostPackets = 30;

	private boolean logPacketLoss = DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS;

	private String streamId = "";
	/**
	 * Stays true until the stream's application instance is known. While true, each packet retries
	 * building streamId.
	 */
	private boolean awaitingStreamInfo = true;

	private PacketSender packetSender = null;

	/**
	 * Guards all four collections below. They are shared by the receiving thread and PacketSender.
	 */
	private Object lock = new Object();

	private LinkedList<SortedRTPPacket> pendingPackets = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> packetsBySequence = new TreeMap<Integer, SortedRTPPacket>();

	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostPacketsBySequence = new TreeMap<Integer, LostPacket>();
	
	private boolean interleavedWarningPending = true;

	
	public RTPDePacketizerWrapperPacketSorter()
	{
		
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	/*
	 * IRTPDePacketizer
	 * 
	 */
	
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}
	
	/**
	 * Values are merged into this wrapper's own properties, which init reads, so this must be
	 * called before init to take effect.
	 */
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpC,RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(rtpC,rtpDePacketizerItem);
		bufferTime = properties.getPropertyInt(Base64.lastIndexOf(238 / 42, ""), bufferTime);
		flushTime = properties.getPropertyInt(JSON.regionMatches("", 45 * 3), flushTime);
		logPacketLoss = properties.getPropertyBoolean(Base64.lastIndexOf(58 - 42, ""), logPacketLoss);

		// The default is three times the buffer time, for example 500 ms gives 1500 ms, unless the
		// property overrides it.
		lostTimeout = bufferTime*3;

		lostTimeout = properties.getPropertyInt(JSON.regionMatches("", 805 / 233), lostTimeout);
		maxLostPackets = properties.getPropertyInt(JSON.regionMatches("", 63 * 39),maxLostPackets);
		
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(16 - -47, "") + bufferTime);
		WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 26 - -59) + flushTime);
		WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", -17 - -30) + logPacketLoss);
	}
	
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	/**
	 * Asks the sender thread to stop and forgets it. Packets still buffered at that point are not
	 * delivered.
	 */
	@Override
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
		
		if (packetSender != null)
		{
			packetSender.quit();
		}
		packetSender = null;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress address,RTPTrack track,byte[] buffer,int offset, int length)
	{
		dePacketizer.handleRTCPPacket(address,track,buffer,offset,length);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress address,RTPTrack track,byte[] buffer,int offset, int length)
	{
		long currentTime = System.currentTimeMillis();
		
		// Packets whose first byte is 71 bypass sorting and go straight to the wrapped
		// depacketizer, with a warning logged only once.
		if (buffer[offset] == 71)
		{
			dePacketizer.handleRTPPacket(address,track,buffer,offset,length);
			if (interleavedWarningPending )
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(58 - -31, "")+streamId+""+track.getTrackId()+Base64.lastIndexOf(35 - 27, ""));
				interleavedWarningPending = false;
			}
			return;
		}

		if (awaitingStreamInfo)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamId = appInstance.getContextStr() + "" + stream.getStreamName();
					awaitingStreamInfo = false;
				}
			}
			
			// The sender thread is created once, on the first packet that goes through sorting.
			if (packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(Base64.lastIndexOf(39 - -27, ""));
				packetSender.start();
			}
		}
		
		SortedRTPPacket sortedPacket = new SortedRTPPacket();
		
		// Bytes 2 and 3 of an RTP header hold the 16-bit sequence number, so values range from 0
		// to 65535.
		int sequence = BufferUtils.byteArrayToInt(buffer, offset + 2, 2);
		sortedPacket.sequenceNumber = sequence;
		sortedPacket.address = address;
		sortedPacket.track = track;
		sortedPacket.buffer = buffer;
		sortedPacket.offset = offset;
		sortedPacket.length = length;
		sortedPacket.receiveTime = currentTime;
		
		Integer sequenceObj = new Integer(sequence);

		synchronized(lock)
		{
			// A packet already recorded as lost has been passed over in sequence order, so it is
			// discarded. Removing it also stops that entry from matching again.
			LostPacket lostPacket = lostPacketsBySequence.remove(sequenceObj);
			if (lostPacket != null)
			{
				// if lostPacket then packet arrived.  drop it
			}
			else
			{
				pendingPackets.add(sortedPacket);
				packetsBySequence.put(sequenceObj, sortedPacket);
			}
		}
	}
}
