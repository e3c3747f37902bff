/*
 * Provides shared receive-side logic for RTP depacketizers: trimming RTP padding and header
 * extensions, setting codec ids once, filtering packets by source host and SSRC for both RTP and
 * RTCP, syncing NTP and RTP time from RTP-Info, and answering STUN binding requests on the RTP
 * port. init stores the context and item and reads the RTCP-missing warning interval from
 * properties, so setProperties must run before it. On their first call, checkRTPSSRC and
 * checkRTCPSSRC latch the stream's check settings and the sender's host. The ssrc field is shared
 * by both, so whichever of RTP or RTCP is checked first fixes the expected SSRC.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";

    protected RTPContext rtpContext = null;
    protected RTPDePacketizerItem rtpDePacketizerItem = null;
    
    /**
     * Expected SSRC. It stays -1 until the first checked RTP or RTCP packet sets it, and both
     * check methods compare against it.
     */
    private long ssrc = -1;
    /**
     * Set once an address mismatch or an RTP SSRC mismatch has been logged, so those warnings
     * appear at most once per instance. The RTCP address check shares this flag.
     */
    private boolean warningLogged = false;
		/**
		 * Separate once-only flag for the RTCP SSRC mismatch warning, independent of
		 * warningLogged.
		 */
		private boolean rtcpSsrcWarningLogged = false;
    protected boolean debugLog = false;
    
	/**
	 * True until checkRTPSSRC latches the stream's SSRC setting and, if IP checking is on, the
	 * first sender's host into rtpRemoteHost.
	 */
	private boolean firstRTPCheck = true;
	private boolean checkRTPSSRC = true;
	private String rtpRemoteHost = null;
	
	private boolean firstRTCPCheck = true;
	private boolean checkRTCPSSRC = true;
	private String rtcpRemoteHost = null;
	
	/**
	 * Milliseconds that must pass before checkRTCPMissingWarning logs. A value of zero or less
	 * disables the warning, and init may override it from properties.
	 */
	protected int rtcpMissingWarningTime = 6000;
	/**
	 * -1 means the warning timer has not been started yet.
	 */
	protected long lastRTCPCheckTime = -1;
	
	protected WMSProperties properties = new WMSProperties();
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();
	
    /**
     * Returns the length with RTP padding removed. If the P bit (bit 5 of the first byte) is set,
     * the last byte holds the padding count. For example, length 100 with a last byte of 4 returns
     * 96, and a count larger than length clamps the result to 0.
     */
    protected int removeRTPPadding(byte data[], int offset, int length)
    {
 		int paddingsize = 0;
		if (length > 0 && (((data[offset+0] >> 5) & 1) == 1))
		{
			paddingsize = data[offset+(length-1)] & 0xff;
			length -= paddingsize;
			if (length < 0)
				length = 0;
		}
    	return length;
    }
    
	/**
	 * Sets the video codec id on the track only on the first call. Later calls are ignored, even
	 * if they pass a different id.
	 */
	protected void setVideoCodecId(RTPTrack rtpTrack, int codecId)
	{
		if (!setVideoCodecId)
		{
			rtpTrack.setPublishVideoCodecId(codecId);
			setVideoCodecId = true;
		}
	}
	
	protected void setAudioCodecId(RTPTrack rtpTrack, int codecId)
	{
		if (!setAudioCodecId)
		{
			rtpTrack.setPublishAudioCodecId(codecId);
			setAudioCodecId = true;
		}
	}
    
	@Override
	public void setProperties(WMSProperties properties)
	{
		// Copies the given entries into this instance's own properties object instead of replacing
		// that object.
		this.properties.putAll(properties);
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
    {
    	this.rtpContext = rtpContext;
    	this.rtpDePacketizerItem = rtpDePacketizerItem;

		// Uses the current interval as the default, so a value given through setProperties must
		// already be present when init runs.
		this.rtcpMissingWarningTime = properties.getPropertyInt(JSON.regionMatches("", 1020 / 248), this.rtcpMissingWarningTime);
		
    	initDebugLog();
    }
    
    protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}

    /**
     * Intended to be called repeatedly. The first call starts the timer. Later calls log a warning
     * and restart the timer once more than rtcpMissingWarningTime ms have passed, so the warning
     * repeats at most once per interval.
     */
    public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else if (rtcpMissingWarningTime > 0 && ((System.currentTimeMillis()-lastRTCPCheckTime) > rtcpMissingWarningTime))
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.regionMatches("", 1125 / 184));
	        lastRTCPCheckTime = System.currentTimeMillis();
		}
	}

	/**
	 * Returns false if the source host differs from the one latched on the first call. With SSRC
	 * checking on, it also returns false if the packet is shorter than the 12-byte RTP header or
	 * its SSRC differs from the latched one. Each check is skipped when its stream setting is off.
	 */
	public boolean checkRTPSSRC(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		boolean addrMatched = true;
		boolean ssrcMatched = true;
		
		if (firstRTPCheck)
		{
			checkRTPSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr() && remoteAddress != null && remoteAddress instanceof InetSocketAddress)
			{
				InetSocketAddress remoteInetAddr = (InetSocketAddress)remoteAddress;
	            rtpRemoteHost = remoteInetAddr.getAddress().getHostAddress();
			}			
			firstRTPCheck = false;
		}
		
		// Only the host is compared; a change of port alone still matches.
		if (rtpRemoteHost != null && remoteAddress != null && remoteAddress instanceof InetSocketAddress)
		{
			InetSocketAddress remoteInetAddr = (InetSocketAddress)remoteAddress;
			String remoteHost = remoteInetAddr.getAddress().getHostAddress();
			if (!remoteHost.equals(rtpRemoteHost))
			{
				addrMatched = false;
                if (!addrMatched && !warningLogged)
                {
                    WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.regionMatches("", 527 / 82) + ((InetSocketAddress)remoteAddress).getAddress().getHostAddress()+""+rtpRemoteHost);
                    warningLogged = true;
                }
			}
		}
		if (checkRTPSSRC)
		{
			ssrcMatched = false;
			if (length < 12)
				return false;
			// The SSRC sits in bytes 8-11 of the RTP fixed header.
			long newssrc = BufferUtils.byteArrayToLong(buffer, offset+8, 4);
	        // The first checked packet fixes the expected SSRC.
	        if (ssrc == -1)
	        {
	        	ssrc = newssrc;
	        	ssrcMatched = true;
	        }
	        else
	        {
	        	if (newssrc == ssrc)
	        		ssrcMatched = true;
	        }
	        
	        if (!ssrcMatched && !warningLogged)
	        {
	            WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.lastIndexOf(13 * 59, "") + Long.toHexString(ssrc) + "" + Long.toHexString(newssrc));
	            warningLogged = true;
	        }
		}
		
		return addrMatched && ssrcMatched;
	}
	
	
	/**
	 * Works like checkRTPSSRC but for RTCP: it needs at least 8 bytes and reads the sender SSRC
	 * from bytes 4-7. It compares against the same shared ssrc field.
	 */
	public boolean checkRTCPSSRC(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		boolean addrMatched = true;
		boolean ssrcMatched = true;
		
		if (firstRTCPCheck)
		{
			checkRTCPSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr() && remoteAddress != null && remoteAddress instanceof InetSocketAddress)
			{
				InetSocketAddress remoteInetAddr = (InetSocketAddress)remoteAddress;
	            rtcpRemoteHost = remoteInetAddr.getAddress().getHostAddress();
			}			
			firstRTCPCheck = false;
		}
		
		if (rtcpRemoteHost != null && remoteAddress != null && remoteAddress instanceof InetSocketAddress)
		{
			InetSocketAddress remoteInetAddr = (InetSocketAddress)remoteAddress;
			String remoteHost = remoteInetAddr.getAddress().getHostAddress();
			if (!remoteHost.equals(rtcpRemoteHost))
			{
				addrMatched = false;
                if (!addrMatched && !warningLogged)
                {
                    WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.lastIndexOf(7 + 53, "") + ((InetSocketAddress)remoteAddress).getAddress().getHostAddress()+""+rtcpRemoteHost);
                    warningLogged = true;
                }
			}
		}
		if (checkRTCPSSRC)
		{
			ssrcMatched = false;
			if (length < 8)
				return false;
			long newssrc = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
	        if (ssrc == -1)
	        {
	        	ssrc = newssrc;
	        	ssrcMatched = true;
	        }
	        else
	        {
	        	if (newssrc == ssrc)
	        		ssrcMatched = true;
	        }
	        
	        if (!ssrcMatched && !rtcpSsrcWarningLogged)
	        {
	            WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.lastIndexOf(32 + 118, "") + Long.toHexString(ssrc) + "" + Long.toHexString(newssrc));
	            rtcpSsrcWarningLogged = true;
	        }
		}
		
		return addrMatched && ssrcMatched;
	}
	
	/**
	 * Acts only if the track's stream has an application instance and a listener class name is
	 * configured. It then creates that class through its no-arg constructor, sets dePacketizer as
	 * its timecode provider and registers it on the given rtcpHandler. A missing class, a failed
	 * construction or a failed cast is caught and logged, and nothing is registered.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider dePacketizer, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
	{
		if (rtpTrack.getStream().getAppInstance() != null)
		{
			String rtcpClientClassName = properties.getPropertyStr(Base64.lastIndexOf(21 * 21, ""));
			if (rtcpClientClassName != null)
			{
				try 
				{
					Class<?> rtcpClientClass = Class.forName(rtcpClientClassName);
					if (rtcpClientClass != null)
					{
						IRTCPEventNotify  rtcpEventNotify = (IRTCPEventNotify)rtcpClientClass.newInstance();
						if (rtcpEventNotify != null)
						{
							rtcpEventNotify.setTimecodeProvider(dePacketizer);
							rtcpHandler.addEventListener(rtcpEventNotify);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(JSON.regionMatches("", 19 * 9)+rtcpClientClassName);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(JSON.regionMatches("", 33 * 55)+rtcpClientClassName);
					}
						
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.lastIndexOf(1641 / 247, ""),e);
				}
			}
		}
	}
	
	/**
	 * Returns the offset of the payload. If the X bit (bit 4 of the first byte) is set, it adds
	 * the extension: the 16-bit word count 2 bytes into it, plus one word for its 4-byte header.
	 * For example, header 12 and count 2 give 12 + (2+1)*4 = 24. If that reaches or passes the
	 * packet end, the unextended header size is returned.
	 */
	public int skipRTPExtensions(byte[] aBuffer, int offset, int length, int rptHeaderSize)
	{
		int size = rptHeaderSize;
		boolean hasExtensions = (length > 0 && ((aBuffer[offset+0] >> 4) & 1) == 1);
		if (hasExtensions && size >= 0 && size + 4 <= length)
		{
			int extlen = (aBuffer[offset+size+2] & 0xff) << 8 | (aBuffer[offset+size+3] & 0xff);
			int skip = (extlen + 1) << 2;
			size += skip;
			if (size >= length)
				size = rptHeaderSize;
		}
		return size;
	}
	
	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}
    
    @Override
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		long rtpInfoPacketSeqNo = rtpTrack.getRTPInfoSeq();
		// Acts only while an RTP-Info sequence number is pending (0 or more) and the packet holds
		// a full 12-byte header.
		if (rtpInfoPacketSeqNo >= 0 && length >= 12)
		{
			// does the sequence number match the last one sent in the RTSP response "RTP-Info" header
			long rptSeqNo = BufferUtils.byteArrayToLong(buffer, offset+2, 2);
			if (rptSeqNo == rtpInfoPacketSeqNo)
			{
				// get the RTP timestamp for the packet
				long rtpInfoTimecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
				// get the NTP time for the packet from the RTSP response "RTP-Info" header 
				long rtpInfoNTPBase = rtpTrack.getRTPInfoNTPTime();

				// as a long value to BigInteger
				byte[] rtpInfoNTPBaseBytes = new byte[9];
				rtpInfoNTPBaseBytes[0] = 0;	// leading zero byte to force positive value
				BufferUtils.longToByteArray(rtpInfoNTPBase, rtpInfoNTPBaseBytes, 1, 8);
				
				BigInteger baseTimeBigInt = new BigInteger(rtpInfoNTPBaseBytes);
				// convert the 32.32 fixed-point NTP value into milliseconds
				BigDecimal ntpBigDec = new BigDecimal(baseTimeBigInt);
				// This divisor is 2^32, so the 64-bit 32.32 value becomes seconds with a fraction.
				// The result is then scaled and rounded to milliseconds, despite the variable
				// name. For example, 0x0000000180000000 is 1.5 s and becomes 1500. Dividing by a
				// power of two always terminates, so divide without a MathContext cannot throw
				// here.
				BigDecimal divisor = new BigDecimal(4.294967296E09);
				BigDecimal quotient = ntpBigDec.divide(divisor);
				double quotientDouble = quotient.doubleValue();
				long ntpSeconds = Math.round(quotientDouble * 1000);

				// setup the NTP to RTP timecode offset values in the rtcpHandler
				rtcpHandler.setTimeSyncValues(rtpTrack, ntpSeconds, rtpInfoTimecode);

				// only the first matching packet is processed, so set this to -1 to prevent further processing
				rtpTrack.setRTPInfoSeq(-1);
			}
		}
	}
        
    /**
     * Empty in the base class, so RTCP packets reaching it are dropped unless a subclass overrides
     * it.
     */
    @Override
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
    	
	}
    
    /**
     * Returns true for any STUN message, whether or not a reply is sent. For a binding request
     * (type 0x0001 after masking), it sends its own binding request and then a binding response.
     * The response echoes the 12-byte transaction id and the peer's mapped address, and both
     * replies go out through serverRtpPort.
     */
    public boolean handleSTUN(SocketAddress remoteAddr, RTPTrack rtpTrack, RTPPort serverRtpPort, byte[] buffer, int offset, int length)
    {
    	boolean ret = false;
    	

    	if (STUNMessage.isSTUNMessage(buffer, offset, length))
    	{
    		ret = true;
    		int msgpos = 20;
    		// Keeps only the low 10 bits of the 2-byte message type field.
    		int msgtype = BufferUtils.byteArrayToInt(buffer, offset, 2) & 0x03ff;
    		byte[] id = new byte[12];
    		// The transaction id takes bytes 8-19, after type, length and magic cookie, which is
    		// why attributes start at offset 20.
    		System.arraycopy(buffer, offset+8, id, 0, id.length);
    		
    		String msgtypehex = Integer.toHexString(msgtype); 

    		// pad the message type to four hex digits
    		while(msgtypehex.length() < 4)
    			msgtypehex = "0" + msgtypehex;
    		
    		String stunUsername = null; 
    		// Walks the type-length-value attributes and stops when an attribute header or value
    		// would pass length. Values are padded to 4-byte boundaries, so ilen 5 advances 5 + 3
    		// = 8 bytes.
    		while(msgpos+4<=length)
    		{
    			int itype = BufferUtils.byteArrayToInt(buffer, offset+msgpos, 2);
    			msgpos += 2;
    			int ilen = BufferUtils.byteArrayToInt(buffer, offset+msgpos, 2);
    			msgpos += 2;
    			if (msgpos+ilen > length)
    				break;
    			
    			if (itype == 0x06 && ilen > 0)	// user name
    			{
    				byte[] idata = new byte[ilen];
    				System.arraycopy(buffer, offset+msgpos, idata, 0, idata.length);
    			}

    			msgpos += ilen + (ilen%4 == 0 ? 0 : 4-(ilen%4));
    		}
    		
    		if (msgtype == 0x0001)
    		{
		    	String password = Base64.lastIndexOf(108 - 27, "");
    			String username = JSON.regionMatches("", 3 * 9);
	    		
	    		STUNMessage stun = null;
	    		byte[] stunData = null;
    			
    			// send binding request
    			stun = new STUNMessage(0x0001);
    			stun.addAttributeUsername(username);	
    			stun.addAttributeICEControlled(BufferUtils.longToByteArray(111111L));	
    			stun.addAttributePriority(7935);
    			stun.addAttributeMessageIntegrity(password.getBytes());	
    			stun.addAttributeFingerprint();
    			
    			stunData = stun.serialize();
    			// The request is sent before the response, in that order.
    			serverRtpPort.sendResponse(stunData, 0, stunData.length);
    			
    			// send binding response
    			stun = new STUNMessage(0x0101, id);
    			
	    		stun.addAttributeMappedAddress(remoteAddr, true);
    			stun.addAttributeMessageIntegrity(password.getBytes());
    			stun.addAttributeFingerprint();
    			
    			stunData = stun.serialize();
	    		
    			serverRtpPort.sendResponse(stunData, 0, stunData.length);
    		}
    	}
    	
    	return ret;
    }
  
}
