/*
 * Acquired pairs are stored by their even first port only, so any port of a pair looks up,
 * reserves or releases the whole pair. acquireUDPPortPair scans round-robin from the last pair
 * handed out and wraps back to the starting port. acquireUDPPortPair(destPort) reserves one given
 * pair. Socket addresses are tracked separately by a unique string key. The set and cursor updates
 * run under one lock, which getLock exposes.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.NetworkUtils;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out even/odd UDP port pairs (RTP/RTCP) starting at the datagram starting port and keeps
 * track of the socket addresses in use
 */
public class UDPPortManager
{
	public static final int DEFAULT_STARTINGPORT = 6970;
	public static final int MAXPORT = 65534;

	private int datagramStartingPort = DEFAULT_STARTINGPORT;
	private boolean datagramPortSharing = false;
	/**
	 * -1 means no pair has been handed out since the starting port was last set, so the next scan
	 * begins at the starting port.
	 */
	private int nextPort = -1;
	private Set<Integer> acquiredPorts = new HashSet<Integer>();
	private Set<String> acquiredAddresses = new HashSet<String>();
	private Object lock = new Object();

	public UDPPortManager()
	{
	}

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized(lock)
		{
			this.datagramStartingPort = datagramStartingPort;
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		if (socketAddress == null)
			return false;

		String key = addressKey(socketAddress);
		synchronized(lock)
		{
			// Returns false when the address is already held.
			return acquiredAddresses.add(key);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		if (socketAddress == null)
			return false;

		String key = addressKey(socketAddress);
		synchronized(lock)
		{
			return acquiredAddresses.remove(key);
		}
	}

	private static String addressKey(SocketAddress socketAddress)
	{
		if (socketAddress instanceof InetSocketAddress)
			return NetworkUtils.socketAddressToUniqueStr((InetSocketAddress)socketAddress);
		return socketAddress.toString();
	}

	/**
	 * Returns the (even) first port of the pair holding port
	 */
	public int[] expandToPortPair(int port)
	{
		// Example: 6971 and 6970 both give the pair 6970, 6971.
		int first = port - (port % 2);
		return new int[]{first, first + 1};
	}

	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			// An odd starting port is rounded down. Example: 6971 gives 6970.
			int startPort = datagramStartingPort - (datagramStartingPort % 2);
			if (nextPort < startPort)
				nextPort = startPort;

			// One attempt per pair in range. Example: with start 6970, (65534 - 6970) / 2 = 29282
			// attempts.
			int range = (MAXPORT - startPort) / 2;
			for (int i = 0; i < range; i++)
			{
				int port = nextPort;
				nextPort += 2;
				// Wraps once the next pair would pass MAXPORT. Example: after handing out 65532,
				// nextPort becomes 65534, and 65535 > 65534 sends it back to the start.
				if (nextPort + 1 > MAXPORT)
					nextPort = startPort;

				if (!acquiredPorts.contains(port))
				{
					acquiredPorts.add(port);
					return port;
				}
			}
		}
		// Returned when every pair in the range is held.
		return -1;
	}

	public int acquireUDPPortPair(int destPort)
	{
		int[] pair = expandToPortPair(destPort);
		synchronized(lock)
		{
			// A pair already held, whether given out by the scan or reserved here, is refused with
			// -1.
			if (acquiredPorts.contains(pair[0]))
				return -1;
			acquiredPorts.add(pair[0]);
			return pair[0];
		}
	}

	public void releaseUDPPortPair(int udpPort)
	{
		int[] pair = expandToPortPair(udpPort);
		synchronized(lock)
		{
			acquiredPorts.remove(pair[0]);
		}
	}

	public boolean isPortAcquired(int port)
	{
		int[] pair = expandToPortPair(port);
		synchronized(lock)
		{
			return acquiredPorts.contains(pair[0]);
		}
	}
}
