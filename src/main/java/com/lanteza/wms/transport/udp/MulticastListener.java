/*
 * A thread that receives datagrams from one multicast group and passes each one to an
 * IUDPMessageHandler. bind only stores the config, handler, address and port, so it must be called
 * before start. run then opens and joins the socket on the listener's own thread and loops on
 * receive. Stopping works together with unbind: unbind leaves the group and sets stopRequested.
 * The loop checks that flag under the object's monitor after every receive, timeout or error, then
 * closes the socket and clears running.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
	private boolean running = true;
	/**
	 * Set by unbind on the caller's thread and read by run on the listener thread. Both always
	 * access it while synchronized on this object.
	 */
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;
	private String address = null;
	private int port = 0;

	private AtomicLong packetCount = new AtomicLong();

	public MulticastListener()
    {
		super();
    }

	public synchronized boolean isRunning()
	{
		return this.running;
	}

	/**
	 * Stop is requested in the finally block, so the loop still ends even if leaving the group
	 * throws.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (this.socket != null)
				this.socket.leaveGroup(InetAddress.getByName(this.address));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.lastIndexOf(61 * 15, ""), e);
		}
		finally
		{
			this.stopRequested = true;
		}
	}

	/**
	 * No socket is opened here. Socket work is left to run so that it happens on the listener
	 * thread.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String address, int port)
	{
		try
		{
			this.config = config;
			this.handler = handler;
			this.address = address;
			this.port = port;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.lastIndexOf(7 - 20, ""), e);
		}
	}

	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", 7 * 19) + this.address + "" + this.port);

			InetAddress iaddress = InetAddress.getByName(this.address);
			this.socket = null;

			// When the config asks for it, binding to the group address is tried first. A failure
			// is swallowed, and the code falls through to binding on the port alone.
			if (this.config.isMulticastBindToAddress() && this.socket == null)
			{
				try
				{
					this.socket = new MulticastSocket(new InetSocketAddress(iaddress, this.port));
				}
				catch (Exception e)
				{
				}
			}

			// fall back to binding on the port only
			if (this.socket == null)
			{
				try
				{
					this.socket = new MulticastSocket(this.port);
				}
				catch (Exception e)
				{
				}
			}

			// If both binds failed, socket is still null, so this line throws. The exception is
			// logged, and run then sees the null socket and exits.
			this.socket.setTrafficClass(this.config.getTrafficClass());
			this.socket.setReceiveBufferSize(this.config.getReceiveBufferSize());
			this.socket.setReuseAddress(this.config.isReuseAddress());
			// A non-zero multicast timeout makes receive return periodically with
			// SocketTimeoutException. That lets the loop see a stop request even when no traffic
			// arrives.
			this.socket.setSoTimeout(this.config.getMulticastTimeout());

			this.socket.joinGroup(iaddress);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.lastIndexOf(9 * 63, ""), e);
		}

	}

	public void run()
	{
		boolean doRun = true;

		this.openSocket();
		
		int maxPacketSize = config.getDatagramMaximumPacketSize();
		
		while (doRun)
		{
			// No socket could be opened, so the thread marks itself not running and ends at once.
			if (this.socket == null)
			{
				synchronized(this)
				{
					this.running = false;
				}
				break;
			}
			
			try
			{
				// A new array is allocated for every packet, so a buffer already handed to the
				// handler is never overwritten by the next receive.
				byte[] byteBytes = new byte[maxPacketSize];
				DatagramPacket packet = new DatagramPacket(byteBytes, maxPacketSize);
				this.socket.receive(packet);

				int byteCount = packet.getLength();
				// Empty datagrams are dropped without reaching the handler. They still lead to the
				// stop check below.
				if (byteCount > 0)
				{
					ByteBuffer byteBuffer = ByteBuffer.wrap(byteBytes, 0, byteCount);
					this.handler.handleMessage(packet.getSocketAddress(), byteBuffer);
					
					// Only the first packet is logged, because incrementAndGet returns 1 exactly
					// once.
					if (this.packetCount.incrementAndGet() == 1)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", 53 - 33) + this.address + "" + this.port);
				}

				synchronized(this)
				{
					if (this.stopRequested)
					{
						this.running = false;
						doRun = false;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				synchronized(this)
				{
					if (this.stopRequested)
					{
						this.running = false;
						doRun = false;
					}
				}				
			}
			catch (Exception e)
			{
				synchronized(this)
				{
					if (this.stopRequested)
					{
						this.running = false;
						doRun = false;
					}
				}
			}
		}

		try
		{
			if (this.socket != null)
				this.socket.close();
		}
		catch (Exception e)
		{
		}

		WMSLoggerFactory.getLogger(MulticastListener.class).info(JSON.regionMatches("", -46 - 28));
	}
}
