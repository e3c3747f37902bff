/*
 * Keeps the streaming sessions keyed by session id, plus a map from HTTP origin ids to session
 * ids, both guarded by one lock object. New ids come from getNextSessionId, which keeps a
 * requested id if it is free and otherwise draws random non-negative numbers until one is unused.
 * doWatchdog and shutdown take sessions out of the maps while holding the lock, then call each
 * session's shutdown outside it and log any exception for that session.
 */
package com.lanteza.wms.httpstreamer.model;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * All HTTP streaming sessions of a virtual host, by session id.
 */
public class HTTPStreamerSessions
{
	private static final Class<HTTPStreamerSessions> logClass = HTTPStreamerSessions.class;

	/**
	 * getLock exposes this object so callers can hold it across several calls; every method that
	 * reads or changes sessions or httpOriginIds synchronizes on it.
	 */
	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private Map<String, String> httpOriginIds = new HashMap<String, String>();
	private SecureRandom random = new SecureRandom();

	public Object getLock()
	{
		return lock;
	}

	public void addSession(IHTTPStreamerSession session)
	{
		// A session without an id is not stored. A second session with the same id replaces the
		// first.
		if (session == null || session.getSessionId() == null)
			return;
		synchronized(lock)
		{
			sessions.put(session.getSessionId(), session);
		}
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		if (sessionId == null)
			return null;
		synchronized(lock)
		{
			return sessions.get(sessionId);
		}
	}

	public IHTTPStreamerSession removeSession(String sessionId)
	{
		if (sessionId == null)
			return null;
		synchronized(lock)
		{
			// Drops every origin mapping that points at this id, so a later request from that
			// origin gets a fresh id instead of the removed one.
			Iterator<Map.Entry<String, String>> iter = httpOriginIds.entrySet().iterator();
			while (iter.hasNext())
			{
				if (sessionId.equals(iter.next().getValue()))
					iter.remove();
			}
			return sessions.remove(sessionId);
		}
	}

	public List<IHTTPStreamerSession> getSessions()
	{
		synchronized(lock)
		{
			// Returns a copy, so callers can iterate it without the lock while sessions are added
			// or removed.
			return new ArrayList<IHTTPStreamerSession>(sessions.values());
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return sessions.size();
		}
	}

	/**
	 * Returns a new session id that is not in use. The requested id is only taken over when it is free.
	 */
	public String getNextSessionId(String requestedSessionId)
	{
		synchronized(lock)
		{
			// An empty or already used requested id falls through to a random one.
			if (requestedSessionId != null && requestedSessionId.length() > 0 && !sessions.containsKey(requestedSessionId))
				return requestedSessionId;
			while (true)
			{
				// Masking the sign bit keeps ids non-negative: -5 becomes 9223372036854775803, so
				// an id never starts with a minus sign.
				String sessionId = Long.toString(random.nextLong() & Long.MAX_VALUE);
				if (!sessions.containsKey(sessionId))
					return sessionId;
			}
		}
	}

	/**
	 * All requests of one HTTP origin share one session: maps the origin id to its session id.
	 */
	public String httpOriginIdToSessionId(String httpOriginId)
	{
		synchronized(lock)
		{
			String sessionId = httpOriginIds.get(httpOriginId);
			if (sessionId == null)
			{
				// The lock is already held, and getNextSessionId locks it again; Java monitors are
				// reentrant, so this does not block. A null origin id is a valid HashMap key and
				// gets one shared session id.
				sessionId = getNextSessionId(null);
				httpOriginIds.put(httpOriginId, sessionId);
			}
			return sessionId;
		}
	}

	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		// Only sessions that implement the notify interface are told; all others are ignored.
		if (session instanceof IHTTPSessionNotify)
			((IHTTPSessionNotify)session).notifyHTTPSessionCreate(session.getAppInstance(), session);
	}

	public void notifySessionDestroy(IHTTPStreamerSession session)
	{
		if (session instanceof IHTTPSessionNotify)
			((IHTTPSessionNotify)session).notifyHTTPSessionDestroy(session.getAppInstance(), session);
	}

	/**
	 * Removes and shuts down sessions that timed out or are no longer active.
	 */
	public void doWatchdog(long currentTime)
	{
		List<IHTTPStreamerSession> expired = new ArrayList<IHTTPStreamerSession>();
		synchronized(lock)
		{
			for (IHTTPStreamerSession session : sessions.values())
			{
				// An inactive session is expired whether or not it uses timeouts.
				if (!session.isActive() || (session.isTimeoutSession() && session.isTimeout(currentTime)))
					expired.add(session);
			}
			for (IHTTPStreamerSession session : expired)
				removeSession(session.getSessionId());
		}

		// Shutdown runs outside the lock, so other threads can use the registry in the meantime.
		for (IHTTPStreamerSession session : expired)
		{
			try
			{
				session.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("HTTPStreamerSessions.doWatchdog: ", e);
			}
		}
	}

	public void shutdown()
	{
		// The snapshot is taken first so these sessions can still be shut down after the maps are
		// cleared.
		List<IHTTPStreamerSession> all = getSessions();
		synchronized(lock)
		{
			sessions.clear();
			httpOriginIds.clear();
		}
		for (IHTTPStreamerSession session : all)
		{
			try
			{
				session.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("HTTPStreamerSessions.shutdown: ", e);
			}
		}
	}
}
