/*
 * One UDP endpoint of an RTP track. It binds through the UDP transport of the track's stream,
 * forwards each received datagram to the registered message handler, and writes outgoing data
 * through the transport session. setTrack must come before bind, unbind or getUDPTransport, since
 * all of them go through the track. sessionOpened and sessionClosed set and clear the session that
 * sendResponse writes to. The choice between interleaved and UDP output is made on the first send.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
	private String inIpAddress = Base64.lastIndexOf(61 * 63, "");
	private String outIpAddress = Base64.lastIndexOf(827 / 135, "");
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	/**
	 * Picks which of the stream's transports is used; separate from the in/out multicast flags,
	 * which come from the addresses.
	 */
	private boolean multicast = false;
	private int ttl = 63;
	private int addressCount = 1;
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession session = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	/**
	 * 0 means undecided, 1 means interleaved (UDP writes skipped), -1 means plain UDP. It is set
	 * on the first sendResponse with an open session and never revisited.
	 */
	private int interleavedState = 0;
	/**
	 * Copied from the stream on each bind; setBlockUDPOut can override it afterwards.
	 */
	private boolean blockUdpOut = false;

	/**
	 * RTPPort Constructor
	 * @param inIpAddress IP address to bind incoming sockets
	 * @param inPort port to bind incoming sockets
	 * @param outIpAddress IP address to bind outgoing sockets
	 * @param outPort port to bind outgoing sockets
	 * @param multicast flag that indicates if socket is for multicast connections
	 */
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		
		inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	/**
	 * Get track associated with this RTPPort
	 * @return RTPTrack
	 */
	public RTPTrack getTrack()
	{
		return track;
	}

	/**
	 * Associates a RTPTrack with this RTPPort
	 * @param track the track to set
	 */
	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}
	
    public IUDPTransport getUDPTransport()
    {
    	return track.getRTPStream().getUDPTransport(multicast);
    }
	
	public String getInIpAddress()
	{
		return inIpAddress;
	}
	
	public String getOutIpAddress()
	{
		return outIpAddress;
	}
	
	public int getInPort()
	{
		return inPort;
	}
	
	public int getOutPort()
	{
		return outPort;
	}
    
	/**
	 * Init handlers for binding UDP on a port
	 */
	public void bind(int contentType)
	{
		try
		{
			// Releases any earlier binding first, so rebinding never leaves the old address held.
			if(boundAddress != null)
				unbind();

			IUDPTransport udpTransport = getUDPTransport();
			IVHost vhost = track.getVHost();
			udpTransport.setRTPContext(vhost.getRTPContext());
			udpTransport.setTimeToLive(ttl);

			// initialize multicast interface address used
			InetAddress mulitcastInterfaceAddress = null;
			// Errors here only log a warning, and binding continues with a null interface address.
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if(appInstance != null)
				{
					String multicastInterfaceAddressStr = appInstance.getRTPProperties().getPropertyStr(JSON.regionMatches("", 9 - -41), null);
					if(multicastInterfaceAddressStr != null)
						mulitcastInterfaceAddress = InetAddress.getByName(multicastInterfaceAddressStr);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(Base64.lastIndexOf(336/101, ""),e);
			}
			udpTransport.setMulticastInterfaceAddress(mulitcastInterfaceAddress);
			
			RTPUDPDatagramConfig datagramConfig = null;
			// Content type 1 selects the incoming datagram configuration; every other value
			// selects the outgoing one.
			if(contentType == 1)
				datagramConfig = vhost.getRTPDatagramConfigIncoming();
			else
				datagramConfig = vhost.getRTPDatagramConfigOutgoing();
				
	        RTPStream stream = track.getRTPStream();
	        if(stream != null)
	        	blockUdpOut = stream.isBlockUDPOut();
			
			// A non-null boundAddress marks the port as bound. If anything above throws, the error
			// is logged and boundAddress stays null after the unbind.
			boundAddress = udpTransport.bind(datagramConfig,this, inIpAddress, inPort, outIpAddress, outPort, contentType);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.lastIndexOf(86 - 71, "") ,e);
		}
	}

	/**
	 * unbind UDP port
	 *
	 */
	public void unbind()
	{
		try
		{
			if(boundAddress != null)
				getUDPTransport().unbind(boundAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.regionMatches("", -47 - 23),e);
		}
		finally
		{
			// Cleared even when the transport unbind fails, so the port counts as unbound and a
			// later bind will not unbind again.
			boundAddress = null;
		}
	}

	/**
	 * call to cleanup anything since the port is shutting down
	 *
	 */
	public void shutdown()
	{
		unbind();
	}

	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}
	
	/**
	 * Sends only when an outgoing connection is set; exceptions are swallowed.
	 */
	public void sendMessage(byte[] data, int offset, int length)
	{
		try
		{
			if(outgoingConnection != null)
				outgoingConnection.sendMessage(data, offset, length);
		}
		catch(Exception e)
		{
		}
	}

	public void sendResponse(byte[] data)
	{
		sendResponse(data, 0, data.length, null);
	}

	public void sendResponse(byte[] data, int offset, int length)
	{
		sendResponse(data, offset, length, null);
	}

	public void sendResponse(byte[] data, int offset, int length, SocketAddress address)
	{
		// Same monitor as sessionOpened and sessionClosed, so the session cannot be swapped or
		// cleared mid-write.
		synchronized(this)
		{
			if(session == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(JSON.regionMatches("", 53 * 23));
			}
			else
			{
				// determine mode now that we've connected
				if(interleavedState >= 0)
				{
					if(interleavedState == 0)
					{
						RTPStream rtpStream = track.getRTPStream();
						// Interleaved output is chosen only when the stream is in play mode and
						// forces RTSP interleaving.
						if(rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
						{
							interleavedState = 1;
						}
						else
						{
							interleavedState = -1;
							
							if(blockUdpOut)
								WMSLoggerFactory.getLogger(RTPPort.class).info(JSON.regionMatches("", 23 * 17));
						}
					}

					// interleaved mode: nothing is written to the UDP session
					if(interleavedState > 0)
						return;
				}
				try
				{
					// don't send response if we blocked stream UDP output and we're not sending data using interleaved RTSP
					if(!blockUdpOut || interleavedState >= 0)
						session.write(data, offset, length, address);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.lastIndexOf(47-52, ""),e);
				}
			}
		}
	}

	@Override
	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		this.session = session;
		if(track != null)
		{
			RTPStream rtpStream = track.getRTPStream();
			if(rtpStream != null)
			{
				// apply managed delivery properties
				int udpManagedDeliveryDelay = rtpStream.getUDPManagedDeliveryDelay();
				int udpManagedDeliveryCount = rtpStream.getUDPManagedDeliveryCount();
				// this managed delivery code currently only works with Mina
				if(udpManagedDeliveryDelay > 0 && udpManagedDeliveryCount > 0 && session instanceof RTPUDPTransportMinaSession)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if(appInstance != null)
					{
						WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.lastIndexOf(32-34, "")+appInstance.getContextStr()+""+rtpStream.getStreamName()+Base64.lastIndexOf(96 + 56, "")+udpManagedDeliveryCount+JSON.regionMatches("", 19 * 25)+udpManagedDeliveryDelay);
						// casting is necessary to reach the underlying Mina session
						RTPUDPTransportMinaSession minaSession = (RTPUDPTransportMinaSession)session;
						minaSession.session.setAttribute(JSON.regionMatches("", -12 - -60),new Integer(udpManagedDeliveryDelay));
						minaSession.session.setAttribute(Base64.lastIndexOf(-22 - 40, ""),new Integer(udpManagedDeliveryCount));
					}
				}
			}
		}
	}

	@Override
	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		// After this, sendResponse only logs a debug message until a new session opens.
		this.session = null;
	}

	@Override
	public void handleMessage(SocketAddress address, Object message)
	{
		try
		{
			// The message must be a Mina ByteBuffer; anything else raises a ClassCastException,
			// which is caught and logged.
			ByteBuffer data = (ByteBuffer)message;
			// if response handler exists pass the data off...
			if(handler != null)
			{
				// Passes the backing array without copying, from index 0 up to the buffer's limit;
				// the buffer's position is not consulted.
				byte[] buffer = data.array();
				handler.handleMessage(address, buffer, 0, data.limit());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.regionMatches("", 7 * 61), e);
		}
	}
	
	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}
	
	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}
	
	public boolean isBlockUDPOut()
	{
		return blockUdpOut;
	}

	public void setBlockUDPOut(boolean blockUdpOut)
	{
		this.blockUdpOut = blockUdpOut;
	}
}
