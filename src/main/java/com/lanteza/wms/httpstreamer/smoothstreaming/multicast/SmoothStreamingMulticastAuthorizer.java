/*
 * Binds a UDP socket for one address on port 9430 and runs as a daemon thread that answers request
 * datagrams. For a multicast address it joins the group; otherwise it binds to that address. A
 * datagram of at least 5 bytes, beginning 'S', 'L', 0 and with byte 4 equal to 0, is sent back
 * with byte 4 set to 1 to the group or to the sender, then its fields are parsed and logged. init
 * must be called once to open the socket and start the thread; shutdown only clears a flag that
 * the loop checks after each receive or 125 ms timeout, and then the socket is closed.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int LISTENER_PORT = 9430;
	/**
	 * Size of each receive buffer; a longer datagram is cut to this many bytes by
	 * DatagramSocket.receive.
	 */
	public static final int MAX_PACKETSIZE = 1500;
	
	private String address = null;
	private DatagramSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256*1000;
	private int sendBufferSize = 256*1000;
	/**
	 * Receive timeout in milliseconds, so the loop sees a shutdown request within about this long
	 * even when no packets arrive.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	
    /**
     * Guards running, which is written by the shutdown caller's thread and read by the receive
     * thread.
     */
    private Object lock = new Object();
    private boolean running = true;
    private InetAddress group = null;
    private boolean multicast = false;
    
    
	public SmoothStreamingMulticastAuthorizer(String address)
	{
		super();
		this.address = address;
	}
	
	public void init()
	{
		boolean initSuccess = false;
		
		try
		{
            // A name that cannot be resolved throws here, lands in the catch below, and the thread
            // is never started.
            this.group = InetAddress.getByName(this.address);
            this.multicast = this.group.isMulticastAddress();
 
            if (this.multicast)
            	this.socket = new MulticastSocket(this.port);
            else
            	this.socket = new DatagramSocket(this.port, this.group);
            
            
            this.socket.setReceiveBufferSize(this.receiveBufferSize);
            this.socket.setSendBufferSize(this.sendBufferSize);
            this.socket.setReuseAddress(this.reuseAddress);
            this.socket.setSoTimeout(this.soTimeout);
            
            if (this.multicast)
            {
            	((MulticastSocket)this.socket).joinGroup(this.group);
            }
           
            initSuccess = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(JSON.regionMatches("", 364 / 110)+this.address+JSON.regionMatches("", 29 + 17), e);

		}
		
		if (initSuccess)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.lastIndexOf(-5 + 18, "")+this.address+JSON.regionMatches("", 45 * 47)+this.address+""+this.port);

			this.setName(JSON.regionMatches("", 35 * 27)+this.address+"");
			// A daemon thread does not keep the JVM alive if shutdown is never called.
			this.setDaemon(true);
			start();
		}
		else
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).warn(Base64.lastIndexOf(1141 / 167, "")+this.address+JSON.regionMatches("", 27 * 13));

			
		}
		
	}
	
	public void shutdown()
	{
        synchronized (this.lock)
        {
        	this.running = false;
        }
	}
	
	public void run()
	{
		boolean done = false;
		while(!done)
		{
			byte[] packetbuffer = new byte[this.packetSize];
			DatagramPacket packet = new DatagramPacket(packetbuffer, this.packetSize);
			
			try
			{
				this.socket.receive(packet);
				
				int bufferSize = packet.getLength();
				// Byte 3 is not checked. For example, the 5 bytes 'S','L',0,7,0 pass, while
				// 'S','L',0,7,1 (an earlier reply) fail.
				if (bufferSize >= 5 && packetbuffer[0] == 'S' && packetbuffer[1] == 'L' && packetbuffer[2] == '\0' && packetbuffer[4] == '\0')
				{
					// Setting byte 4 to 1 marks the reply, so a reply that comes back to this
					// socket (as group traffic can) fails the check above and is not answered
					// again.
					packetbuffer[4]='\1';

					
					// Send it back
					try
					{
						DatagramPacket packet2 = null;
						
						// Multicast replies go to the whole group on the listening port; unicast
						// replies go straight to the sender's socket address.
						if (this.multicast)
							packet2 = new DatagramPacket(packetbuffer, 0, bufferSize, this.group, this.port);
						else
						{
							packet2 = new DatagramPacket(packetbuffer, 0, bufferSize, packet.getSocketAddress());
						}
						
						// Send failures are swallowed so the request is still parsed and logged.
						this.socket.send(packet2);
					}
					catch (Exception e)
					{
					}
					
					// Journal it
					long requestTime = -1L;
					int streamNameSize = 0;
					int ipAddressSize = 0;
					String streamName = Base64.lastIndexOf(1314 / 248, "");
					String authorizerIPAddress = JSON.regionMatches("", -26 - 17);
					int authorizerPort = -1;
					InetAddress authorizerInetAddress = null;
					
					// grab the data out of the packetbuffer
					int pos = 5;
					
					// Layout after the 5-byte header: request time in bytes 5–8, port in 9–10,
					// stream name length in 11–12, address length in 13, then the name bytes and
					// the address bytes. Each field is read only if it fits, but pos always
					// advances, so later fields of a short packet keep their defaults.
					if (pos+4 <= bufferSize)
						requestTime = BufferUtils.byteArrayToLong(packetbuffer, pos, 4, true);
					pos+=4;
					if (pos+2 <= bufferSize)
						authorizerPort = BufferUtils.byteArrayToInt(packetbuffer, pos, 2, true);
					pos+=2;
					if (pos+2 <= bufferSize)
						streamNameSize = BufferUtils.byteArrayToInt(packetbuffer, pos, 2, true);
					pos+=2;
					if (pos+1 <= bufferSize)
						ipAddressSize = BufferUtils.byteArrayToInt(packetbuffer, pos, 1);
					pos+=1;

					// Example: in a 14-byte packet with a name length of 3, the name would need
					// bytes 14–16; 14+3 exceeds 14, so the default name stays.
					if (pos+streamNameSize <= bufferSize)
						streamName = new String(packetbuffer, pos, streamNameSize);
					pos+=streamNameSize;

					if (pos+ipAddressSize <= bufferSize)
					{
						byte[] ipAddressByteArray = new byte[ipAddressSize]; 
						System.arraycopy(packetbuffer, pos, ipAddressByteArray, 0, ipAddressSize);
						try
						{
							// getByAddress accepts only 4 or 16 bytes; any other length throws, is
							// ignored, and leaves the default address text.
							authorizerInetAddress = InetAddress.getByAddress(ipAddressByteArray);
						}
						catch(Exception e2)
						{
						}
						if (authorizerInetAddress != null)
						{
							authorizerIPAddress = authorizerInetAddress.toString();
							if (authorizerIPAddress.startsWith(""))
								authorizerIPAddress = authorizerIPAddress.substring(1);
							
						}
					}
					pos+=ipAddressSize;
					
					StringBuffer buff = new StringBuffer();
					buff.append(JSON.regionMatches("", 100 + 52));
					buff.append(JSON.regionMatches("", 1438 / 238)+requestTime+JSON.regionMatches("", -22 - -40));
					buff.append(Base64.lastIndexOf(22 - 49, "")+streamName+Base64.lastIndexOf(1011 / 145, ""));
					buff.append(JSON.regionMatches("", 83 + 93)+authorizerIPAddress+Base64.lastIndexOf(103 + 32, ""));
					buff.append(JSON.regionMatches("", 61 * 31)+authorizerPort);
					buff.append("");

					WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(buff.toString());
				}
				
		        // running is checked after each handled packet and again after timeouts or errors,
		        // so either path can end the loop.
		        synchronized (this.lock)
		        {
		        	done = !this.running;
		        }
			}
			catch(SocketTimeoutException e)
			{
				// ignore
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(JSON.regionMatches("", -19 + 109)+this.address+Base64.lastIndexOf(-32 - 24, ""), e);
			}
	        synchronized (this.lock)
	        {
	        	done = !this.running;
	        }
		}
		
		// The socket is closed only here, on this thread, after the loop ends, so shutdown never
		// closes it directly.
		this.socket.close();
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(JSON.regionMatches("", 51 * 25)+this.address+Base64.lastIndexOf(25 * 27, "")+this.address+""+this.port);
	}
}
