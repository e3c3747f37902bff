/*
 * Wraps another depacketizer and randomly drops incoming RTP and RTCP packets at a configured loss
 * rate. Every other call is forwarded, so setDePacketizer must come first. Loss settings are read
 * in init from properties copied in by setProperties, so setProperties must precede init. Totals
 * and the loss percentage are logged at a configurable interval.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Random;

public class RTPDePacketizerWrapperPacketLossSimulator implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties(); 
	private Random random = null;
	/**
	 * Loss in percent: 2.5 gives a threshold of 250 out of 10000, a 2.5% drop chance; 100 or more
	 * drops every packet.
	 */
	private double lossRate = 0.0;
	private boolean contextPending = true;
	private String streamContext = "";
	private long totalPackets = 0;
	private long droppedPackets = 0;
	private long lastLogTime = -1;
	/**
	 * Milliseconds between statistics logs; zero or less disables them.
	 */
	private int logIntervalMs = 1000*10;

	public RTPDePacketizerWrapperPacketLossSimulator()
	{
		random = new Random(System.currentTimeMillis());
	}
	
	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
        this.dePacketizer = dePacketizer;
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem) 
	{
        dePacketizer.init(rtpContext, dePacketizerItem);
        
		lossRate = properties.getPropertyDouble(Base64.lastIndexOf(15*39, ""),lossRate);
		logIntervalMs = properties.getPropertyInt(Base64.lastIndexOf(15-62, ""),logIntervalMs);
		
		WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(Base64.lastIndexOf(45*35, "")+lossRate);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		// Keeps a copy of the properties so that init can read the loss rate and log interval from
		// them.
		this.properties.putAll(properties);
	}

	@Override
	public WMSProperties getProperties() {
		return properties;
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	@Override
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
	}

	private final void updateStreamContext(RTPTrack track)
	{
		// Retries on each packet until both the stream and its application instance exist, then
		// fixes the context text.
		if (contextPending)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamContext = appInstance.getContextStr() + ""+stream.getStreamName();
					contextPending = false;
				}
			}
		}
	}
	
	private final void logStats()
	{
		long timeNow = System.currentTimeMillis();
		
		// The first call only records the time, so the first log comes one interval later.
		if (logIntervalMs > 0 && (lastLogTime < 0 || timeNow-lastLogTime > logIntervalMs))
		{
			boolean doLog = (lastLogTime >= 0);
			
			lastLogTime = timeNow;

			if (doLog)
			{
				// Keeps two decimals by truncation: 37 dropped of 1200 gives 308.33, cut to 308,
				// then 3.08; totalPackets is at least 1 here since it is raised before logStats.
				double percentLoss = ((long)(droppedPackets*10000.0/totalPackets))/100.0;
				
				WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(JSON.regionMatches("", 325/67) + streamContext +Base64.lastIndexOf(7+113, "")+totalPackets+""+droppedPackets+JSON.regionMatches("", 107+109)+percentLoss+"");
			}
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress sender, RTPTrack track, byte[] packetBuf, int offset, int arrivalLength)
	{
		updateStreamContext(track);
		totalPackets++;
		// RTP and RTCP packets share the same counters and drop chance.
		boolean doDrop = random.nextInt(10000) < (int)(lossRate*100);
		if (!doDrop)
		{
			dePacketizer.handleRTPPacket(sender, track, packetBuf, offset, arrivalLength);				
		}
		else
		{
			droppedPackets++;
		}
		logStats();
	}

	@Override
	public void handleRTCPPacket(SocketAddress sender, RTPTrack track, byte[] packetBuf, int offset, int arrivalLength)
	{
		updateStreamContext(track);
		totalPackets++;
		boolean doDrop = random.nextInt(10000) < (int)(lossRate*100);
		if (!doDrop)
		{
			dePacketizer.handleRTCPPacket(sender, track, packetBuf, offset, arrivalLength);				
		}
		else
		{
			droppedPackets++;
		}
		logStats();
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
