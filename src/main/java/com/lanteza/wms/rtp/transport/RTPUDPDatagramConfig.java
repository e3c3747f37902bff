/*
 * Holds the socket settings for the RTP UDP transports and copies the subset that applies to a
 * MINA datagram session onto its session config; the multicast fields and the packet size are only
 * stored and returned here.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Socket settings of the RTP datagram (UDP) transports
 */
public class RTPUDPDatagramConfig
{
	public static final int DEFAULT_MAXPACKETSIZE = 65536;
	public static final int DEFAULT_MULTICASTTIMEOUT = 50;

	private boolean reuseAddress = true;
	private boolean multicastBindToAddress = false;
	private String multicastInterfaceAddress = null;
	/**
	 * Both buffer sizes default to 65536 bytes; configureSessionConfig skips either one when it is
	 * set to 0 or less.
	 */
	private int receiveBufferSize = 65536;
	private int sendBufferSize = 65536;
	private int trafficClass = 0;
	/**
	 * Multicast timeout and maximum packet size are not applied by configureSessionConfig.
	 */
	private int multicastTimeout = DEFAULT_MULTICASTTIMEOUT;
	private int datagramMaximumPacketSize = DEFAULT_MAXPACKETSIZE;

	public RTPUDPDatagramConfig()
	{
	}

	/**
	 * Reuse-address is always applied, the buffer sizes only when positive and the traffic class
	 * only when zero or more. Setting a buffer to 0 or the traffic class to -1 therefore keeps the
	 * session config's own value. A null session config is ignored.
	 */
	public void configureSessionConfig(DatagramSessionConfig sessionConfig)
	{
		if (sessionConfig == null)
			return;
		sessionConfig.setReuseAddress(reuseAddress);
		if (receiveBufferSize > 0)
			sessionConfig.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			sessionConfig.setSendBufferSize(sendBufferSize);
		if (trafficClass >= 0)
			sessionConfig.setTrafficClass(trafficClass);
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}
}
