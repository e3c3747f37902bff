/*
 * Tracks the play streams of a client that have media to send, in the order they were first added.
 * output takes a snapshot and empties the set under the lock, then asks each stream's player to
 * write its packets outside the lock. A stream added during a pass is therefore handled on the
 * next pass.
 */
package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Play streams of a client that have media waiting to be sent; output lets each player write its packets.
 */
public class ResponseStreams
{
	/**
	 * Length of the packet-count array handed to each player.play call.
	 */
	public static final int PACKET_COUNTS_SIZE = 8;

	/**
	 * Insertion-ordered; adding a stream that is already pending does nothing.
	 */
	private Set<IMediaStream> streams = new LinkedHashSet<IMediaStream>();

	public ResponseStreams()
	{
	}

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		streams.add(stream);
	}

	public synchronized void removeStreamResponse(IMediaStream stream)
	{
		streams.remove(stream);
	}

	public synchronized boolean isPending()
	{
		return !streams.isEmpty();
	}

	public synchronized void clear()
	{
		streams.clear();
	}

	public int output(IFasterByteArrayOutputStream out, Client client)
	{
		List<IMediaStream> pending = null;
		synchronized(this)
		{
			// Copies the set and clears it while holding the lock, so slow writes never block
			// addStreamResponse.
			pending = new ArrayList<IMediaStream>(streams);
			streams.clear();
		}

		int written = 0;
		for(IMediaStream stream : pending)
		{
			try
			{
				IMediaStreamPlay player = stream.getPlayer();
				// A stream without a player is dropped, since the set has already been cleared.
				if (player == null)
					continue;
				long[] packetCounts = new long[PACKET_COUNTS_SIZE];
				written += player.play((java.io.OutputStream)out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), packetCounts);
			}
			catch (Exception e)
			{
				// A failure in one stream is logged and the loop moves on; that stream is not
				// queued again.
				WMSLoggerFactory.getLogger(ResponseStreams.class).error("ResponseStreams.output: " + client.getClientId(), e);
			}
		}
		return written;
	}
}
