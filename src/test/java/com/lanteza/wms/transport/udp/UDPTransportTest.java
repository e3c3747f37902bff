/*
 * Tests the unicast outgoing UDP transport of one virtual host, which is started once and shared
 * by both tests. One test sends a framed RTP packet to a loopback socket and checks the bytes
 * received and the connection count. The other checks that two connections land on the same
 * connector.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class UDPTransportTest
{
	/**
	 * Created lazily by the synchronized vhost(), so both tests reuse one started host and its
	 * transport manager.
	 */
	private static VHost vhost = null;

	// a virtual host started the way the server starts it; its UDP transport manager is initialised by VHost.init
	static synchronized VHost vhost() throws Exception
	{
		if (vhost == null)
		{
			File home = Files.createTempDirectory("w8home").toFile();
			// The flag true makes getInstance create the host. The pool sizes are set to 2 before
			// VHostSingleton.init is called.
			VHost newHost = (VHost)VHostSingleton.getInstance("w8udp", true);
			newHost.setCoreTransportPoolSize(2);
			newHost.setCoreHandlerPoolSize(2);
			newHost.setFileIOPoolSize(2);
			VHostSingleton.init("w8udp", home.getPath());
			// Assigned only after init returns, so a failed init leaves the field null and the
			// next call tries again.
			vhost = newHost;
		}
		return vhost;
	}

	// RTP packets out over the host's unicast outgoing transport to a loopback UDP port
	@Test
	public void rtpPacketsOutToLoopbackPort() throws Exception
	{
		UnicastOutgoing outgoing = vhost().getUDPTransportManager().getUnicastOutgoing();
		// Port 0 picks a free port on loopback. The two-second timeout makes receive fail instead
		// of hanging if nothing arrives.
		DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		receiver.setSoTimeout(2000);
		try
		{
			// Counts are checked relative to this value, because the shared host may hold other
			// connections.
			long before = outgoing.getConnectionCount();
			IUDPTransportOutgoingConnection connection = outgoing.connect(null, "127.0.0.1", receiver.getLocalPort());
			assertEquals(before + 1, outgoing.getConnectionCount());
			assertFalse(connection.isMulticast());
			((UnicastOutgoingConnection)connection).getConnectFuture().join();

			// RTP version 2, payload type 33 (MP2T), sequence 7, timestamp 90000, ssrc 0x01020304
			byte[] packet = new byte[12 + 188];
			// 0x80 sets RTP version 2 with no padding, no extension and no CSRC entries.
			packet[0] = (byte)0x80;
			packet[1] = 33;
			packet[3] = 7;
			// Bytes 4 to 7 hold the timestamp 0x00015F90, which is 65536 + 24464 = 90000.
			packet[5] = 0x01; packet[6] = 0x5F; packet[7] = (byte)0x90;
			packet[8] = 1; packet[9] = 2; packet[10] = 3; packet[11] = 4;
			// The first payload byte is 0x47, the MPEG-TS sync byte; the rest of the 188 bytes
			// stay zero.
			packet[12] = 0x47;
			byte[] framed = new byte[packet.length + 8];
			System.arraycopy(packet, 0, framed, 4, packet.length);
			// The framed copy has 4 spare bytes on each side, so the test checks that only the
			// slice from offset 4 of the packet's length is sent.
			connection.sendMessage(framed, 4, packet.length);

			DatagramPacket received = new DatagramPacket(new byte[2048], 2048);
			receiver.receive(received);
			// The receive buffer is larger than the 200-byte packet, so it is cut to the received
			// length before comparing.
			assertArrayEquals(packet, Arrays.copyOf(received.getData(), received.getLength()));

			outgoing.disconnect(connection);
			assertEquals(before, outgoing.getConnectionCount());
			assertFalse(connection.isOpen());
		}
		finally
		{
			receiver.close();
		}
	}

	// connections spread over the connectors: the first connector is filled up to MINCONNECTIONS first
	@Test
	public void connectorFilledBeforeNext() throws Exception
	{
		UnicastOutgoing outgoing = vhost().getUDPTransportManager().getUnicastOutgoing();
		// Nothing is sent here, so no socket has to listen on the target port.
		UnicastOutgoingConnection first = (UnicastOutgoingConnection)outgoing.connect(null, "127.0.0.1", 9);
		UnicastOutgoingConnection second = (UnicastOutgoingConnection)outgoing.connect(null, "127.0.0.1", 9);
		try
		{
			assertEquals(first.getConnectorIndex(), second.getConnectorIndex());
			assertTrue(first.getConnector() == second.getConnector());
		}
		finally
		{
			// Disconnecting in finally returns the shared host's connection count to where it was
			// for other tests.
			outgoing.disconnect(first);
			outgoing.disconnect(second);
		}
	}
}
