/*
 * Tracks a virtual host's network sessions by object, in the order they were first added. Each
 * entry records the creation time and, once notifySessionOpen runs, the protocol and client.
 * getUnidentifiedSessions uses these entries to find sessions that were not opened within a
 * timeout. The write and read statistics take a snapshot of the MINA IoSessions under the lock,
 * then query each session without holding it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.ServerHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Network sessions of a virtual host: when they were created, whether they were identified (opened) and write/read statistics.
 */
public class VHostSessionMap
{
	class SessionEntry
	{
		long createTime = System.currentTimeMillis();
		boolean identified = false;
		int protocol = 0;
		IClient client = null;
	}

	private VHost vhost = null;
	private Map<Object, SessionEntry> sessions = new LinkedHashMap<Object, SessionEntry>();

	public VHostSessionMap(VHost vhost)
	{
		this.vhost = vhost;
	}

	public VHost getVHost()
	{
		return vhost;
	}

	public synchronized void addSession(Object session)
	{
		// An existing entry is kept, so adding a session again does not restart its age.
		if (!sessions.containsKey(session))
			sessions.put(session, new SessionEntry());
	}

	public synchronized void notifySessionOpen(Object session, int protocol, IClient client)
	{
		SessionEntry entry = sessions.get(session);
		// A session opened without a prior addSession gets its entry here, aged from this moment.
		if (entry == null)
		{
			entry = new SessionEntry();
			sessions.put(session, entry);
		}
		entry.identified = true;
		entry.protocol = protocol;
		entry.client = client;
	}

	public synchronized void removeSession(Object session)
	{
		sessions.remove(session);
	}

	public synchronized List getSessions()
	{
		return new ArrayList<Object>(sessions.keySet());
	}

	/**
	 * Sessions that were never opened and are older than the timeout.
	 */
	public synchronized List getUnidentifiedSessions(int timeout)
	{
		List<Object> ret = new ArrayList<Object>();
		long now = System.currentTimeMillis();
		for(Map.Entry<Object, SessionEntry> entry : sessions.entrySet())
		{
			// timeout is in milliseconds and must be exceeded: a session 6000 ms old is returned
			// for a timeout of 5000, but one exactly 5000 ms old is not.
			if (!entry.getValue().identified && now - entry.getValue().createTime > timeout)
				ret.add(entry.getKey());
		}
		return ret;
	}

	private synchronized List<IoSession> getIoSessions()
	{
		List<IoSession> ret = new ArrayList<IoSession>();
		for(Object session : sessions.keySet())
		{
			if (session instanceof IoSession)
				ret.add((IoSession)session);
		}
		return ret;
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		long max = 0;
		for(IoSession session : getIoSessions())
			max = Math.max(max, session.getScheduledWriteBytes());
		return max;
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		// max starts at -1 so that even a session with nothing queued is picked, and on a tie the
		// first session in insertion order is kept. The result is -1 when there are no IoSessions
		// or when the top session has no entry or no client.
		long max = -1;
		int clientId = -1;
		for(IoSession session : getIoSessions())
		{
			long bytes = session.getScheduledWriteBytes();
			if (bytes > max)
			{
				max = bytes;
				SessionEntry entry = null;
				synchronized(this)
				{
					entry = sessions.get(session);
				}
				clientId = (entry != null && entry.client != null) ? entry.client.getClientId() : -1;
			}
		}
		return clientId;
	}

	public long getScheduledWriteSessions()
	{
		long count = 0;
		for(IoSession session : getIoSessions())
		{
			// Counts the sessions that have at least one write request queued.
			if (session.getScheduledWriteRequests() > 0)
				count++;
		}
		return count;
	}

	public long getScheduledWriteRequests()
	{
		long count = 0;
		for(IoSession session : getIoSessions())
			count += session.getScheduledWriteRequests();
		return count;
	}

	public long getScheduledWriteBytes()
	{
		long bytes = 0;
		for(IoSession session : getIoSessions())
			bytes += session.getScheduledWriteBytes();
		return bytes;
	}

	private static long getWaitingBytes(IoSession session)
	{
		// Only an RTMP session whose header has arrived adds its request size; every other session
		// counts as 0.
		Object info = session.getAttribute(ServerHandler.WMSSESSIONINFO);
		if (info instanceof RtmpSessionInfo)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)info;
			if (sessionInfo.gotHeader())
				return sessionInfo.getReqSize();
		}
		return 0;
	}

	/**
	 * Largest request of one session still being read.
	 */
	public long getScheduledReadMaxSessionBytes()
	{
		long max = 0;
		for(IoSession session : getIoSessions())
			max = Math.max(max, getWaitingBytes(session));
		return max;
	}

	public long getWaitingReadBytes()
	{
		long bytes = 0;
		for(IoSession session : getIoSessions())
			bytes += getWaitingBytes(session);
		return bytes;
	}
}
