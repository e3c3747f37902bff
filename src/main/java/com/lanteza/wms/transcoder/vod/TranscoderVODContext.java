/*
 * Keeps the VOD transcoding sessions of a virtual host in a list behind one lock. getSessions
 * hands out copies, so doWatchdog and shutdown iterate without holding the lock while sessions
 * remove themselves. doWatchdog drops sessions that are already shut down and shuts down sessions
 * idle for longer than idleTimeout.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * The VOD transcoding sessions of a virtual host; the watchdog shuts down sessions that have
 * not been used for idleTimeout milliseconds.
 */
public class TranscoderVODContext
{
	public static final long DEFAULT_IDLE_TIMEOUT = 120000;

	private IVHost vhost = null;
	private Object lock = new Object();
	private List<TranscoderVODSession> sessions = new ArrayList<TranscoderVODSession>();
	private long idleTimeout = DEFAULT_IDLE_TIMEOUT;

	public TranscoderVODContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public long getIdleTimeout()
	{
		return idleTimeout;
	}

	public void setIdleTimeout(long idleTimeout)
	{
		this.idleTimeout = idleTimeout;
	}

	public void addSession(TranscoderVODSession session)
	{
		synchronized (lock)
		{
			// The same session added twice is kept only once.
			if (!sessions.contains(session))
				sessions.add(session);
		}
	}

	public boolean removeSession(TranscoderVODSession session)
	{
		synchronized (lock)
		{
			return sessions.remove(session);
		}
	}

	public List<TranscoderVODSession> getSessions()
	{
		synchronized (lock)
		{
			return new ArrayList<TranscoderVODSession>(sessions);
		}
	}

	public void doWatchdog()
	{
		long now = System.currentTimeMillis();
		// Iterates a copy, because removeSession and session shutdown both change the list during
		// the pass.
		for (TranscoderVODSession session : getSessions())
		{
			if (session.isShutdown())
				removeSession(session);
			else if (now - session.getLastAccessTime() > idleTimeout)
				session.shutdown(session.getHTTPSession() == null ? null : session.getHTTPSession().getStream());
		}
	}

	public void shutdown()
	{
		// Each session is shut down outside the lock, since its shutdown calls removeSession. The
		// clear then drops any entries that are left.
		for (TranscoderVODSession session : getSessions())
			session.shutdown(session.getHTTPSession() == null ? null : session.getHTTPSession().getStream());
		synchronized (lock)
		{
			sessions.clear();
		}
	}
}
