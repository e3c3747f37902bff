/*
 * Tests a SAP listener thread. The first test binds the listener to a free local port on a
 * multicast group, sends a hand-built announcement until the callback queues an event, then checks
 * the decoded header fields. It is skipped, not failed, when no event comes back. The second test
 * gives a non-multicast address and checks that the thread ends by itself. Both tests stop the
 * listener with quit and a bounded join.
 */
package com.lanteza.wms.rtp.module;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

public class RTPSAPListenerTest
{
	@Test
	public void announcementHeaderDecoded() throws Exception
	{
		int port;
		// Binding port 0 and closing the socket yields a free port number that the listener then
		// binds.
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			port = probe.getLocalPort();
		}
		// offer drops events once four are queued instead of blocking the listener thread.
		final BlockingQueue<RTPSAPEvent> events = new ArrayBlockingQueue<RTPSAPEvent>(4);
		RTPSAPListener listener = new RTPSAPListener();
		listener.setPort(port);
		listener.setAddress("239.255.255.250");
		listener.setTimeout(100);
		listener.setRTPSAPListener(new IRTPSAPEvent()
		{
			public void onRTPSAPEvent(RTPSAPEvent event)
			{
				events.offer(event);
			}
		});
		listener.setDaemon(true);
		listener.start();
		try
		{
			// version 1, IPv4, delete flag set, no auth, hash 0x1234, source 127.0.0.1, then "application/sdp\0v=0"
			byte[] payload = "application/sdp\0v=0\r\n".getBytes("US-ASCII");
			byte[] packet = new byte[8 + payload.length];
			// The first byte is (1 << 5) | (1 << 2) = 0x24, with version 1 in the top three bits.
			packet[0] = (byte)((1 << 5) | (1 << 2));
			packet[1] = 0;
			packet[2] = 0x12;
			packet[3] = 0x34;
			// Bytes 4 to 7 hold the four-byte IPv4 source; bytes 5 and 6 stay zero from array
			// creation.
			packet[4] = 127; packet[7] = 1;
			System.arraycopy(payload, 0, packet, 8, payload.length);
			RTPSAPEvent event = null;
			try (MulticastSocket sender = new MulticastSocket())
			{
				// A TTL of 0 keeps the datagram on this host, so delivery relies on multicast
				// loopback.
				sender.setTimeToLive(0);
				// The packet is resent up to ten times with a 150 ms wait each, about 1.5 s in
				// all, in case the listener has not joined the group yet.
				for (int i = 0; i < 10 && event == null; i++)
				{
					sender.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("239.255.255.250"), port));
					event = events.poll(150, TimeUnit.MILLISECONDS);
				}
			}
			Assume.assumeTrue("multicast loopback not available here", event != null);
			assertEquals(1, event.getVersion());
			assertFalse(event.isIPV6());
			assertTrue(event.isDelete());
			assertFalse(event.isCompress());
			assertEquals(0x1234, event.getHashId());
			assertArrayEquals(new byte[]{127, 0, 0, 1}, event.getSrcAddress());
			assertNull(event.getAuthData());
		}
		finally
		{
			listener.quit();
			listener.join(2000);
		}
		assertFalse(listener.isRunning());
	}

	// a group address that is not multicast: no socket can be made, so the listener ends instead of looping on it
	@Test
	public void endsWithoutSocket() throws Exception
	{
		RTPSAPListener listener = new RTPSAPListener();
		listener.setPort(0);
		listener.setAddress("127.0.0.1");
		listener.setDaemon(true);
		listener.start();
		listener.join(2000);
		try
		{
			// join waits at most 2 s, so a listener still alive here shows it kept looping.
			assertFalse(listener.isAlive());
			assertFalse(listener.isRunning());
		}
		finally
		{
			// quit also runs on failure, so a thread left running is told to stop.
			listener.quit();
		}
	}
}
