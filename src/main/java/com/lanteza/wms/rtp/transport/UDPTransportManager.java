/*
 * Creates and holds the unicast outgoing, multicast incoming and multicast outgoing UDP transports
 * of a virtual host. The processor counts default to the number of available processors and take
 * effect only if set before init, which creates each transport with its count. init and the
 * transport getters share the instance monitor, so a getter called after init returns the objects
 * init created. Before init the getters return null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.transport.udp.MulticastIncoming;
import com.lanteza.wms.transport.udp.MulticastOutgoing;
import com.lanteza.wms.transport.udp.UnicastOutgoing;
import com.lanteza.wms.vhost.VHost;

/**
 * The UDP transports (unicast/multicast, incoming/outgoing) of a virtual host
 */
public class UDPTransportManager
{
	private VHost vhost = null;
	/**
	 * Counts of 0 or below are raised to 1 when init creates the transports.
	 */
	private int unicastIncomingProcessorCount = Runtime.getRuntime().availableProcessors();
	private int unicastOutgoingProcessorCount = Runtime.getRuntime().availableProcessors();
	private int multicastIncomingProcessorCount = Runtime.getRuntime().availableProcessors();
	private int multicastOutgoingProcessorCount = Runtime.getRuntime().availableProcessors();

	private UnicastOutgoing unicastOutgoing = null;
	private MulticastIncoming multicastIncoming = null;
	private MulticastOutgoing multicastOutgoing = null;

	public UDPTransportManager()
	{
	}

	/**
	 * Each call builds new transport objects and replaces the ones stored before.
	 */
	public synchronized void init(VHost vhost)
	{
		this.vhost = vhost;

		unicastOutgoing = new UnicastOutgoing();
		unicastOutgoing.init(Math.max(1, unicastOutgoingProcessorCount), vhost);

		multicastIncoming = new MulticastIncoming();
		multicastIncoming.init(Math.max(1, multicastIncomingProcessorCount), vhost);

		multicastOutgoing = new MulticastOutgoing();
		multicastOutgoing.init(Math.max(1, multicastOutgoingProcessorCount), vhost);
	}

	public void doIdle()
	{
	}

	public VHost getVHost()
	{
		return vhost;
	}

	/**
	 * Synchronized with init so a thread reading the field sees the object that init stored.
	 */
	public synchronized UnicastOutgoing getUnicastOutgoing()
	{
		return unicastOutgoing;
	}

	public synchronized MulticastIncoming getMulticastIncoming()
	{
		return multicastIncoming;
	}

	public synchronized MulticastOutgoing getMulticastOutgoing()
	{
		return multicastOutgoing;
	}

	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}
}
