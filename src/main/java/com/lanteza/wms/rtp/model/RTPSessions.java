/*
 * Maps session ids to RTPSession objects. Each access locks on the map, and getSessions returns a
 * copy. Ids are random positive ints in decimal. Removal by object removes only that exact
 * session. The notify methods forward create and destroy events only when the instance is an
 * ApplicationInstance.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The RTP/RTSP sessions of a virtual host by session id
 */
public class RTPSessions
{
	private IVHost vhost = null;
	/**
	 * The lock object for every method here.
	 */
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private SecureRandom random = new SecureRandom();

	public RTPSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public String getNextSessionId()
	{
		synchronized(sessions)
		{
			while(true)
			{
				// session ids are parsed as int elsewhere: positive int range
				int id = random.nextInt() & 0x7fffffff;
				// Decimal text such as "123456".
				String sessionId = Integer.toString(id);
				// The id is not reserved until addSession stores it; zero is never returned.
				if (id != 0 && !sessions.containsKey(sessionId))
					return sessionId;
			}
		}
	}

	public void addSession(RTPSession rtpSession)
	{
		// Sessions that are null or have no id are ignored. A session with an id already present
		// replaces the earlier one.
		if (rtpSession == null || rtpSession.getSessionId() == null)
			return;

		synchronized(sessions)
		{
			sessions.put(rtpSession.getSessionId(), rtpSession);
		}
	}

	public RTPSession getSession(String sessionId)
	{
		if (sessionId == null)
			return null;

		synchronized(sessions)
		{
			return sessions.get(sessionId);
		}
	}

	public RTPSession removeSession(String sessionId)
	{
		if (sessionId == null)
			return null;

		synchronized(sessions)
		{
			return sessions.remove(sessionId);
		}
	}

	public RTPSession removeSession(RTPSession rtpSession)
	{
		if (rtpSession == null)
			return null;

		synchronized(sessions)
		{
			String sessionId = rtpSession.getSessionId();
			// Removes the entry only if it is this very object, so a stale session cannot evict a
			// newer one that shares its id.
			if (sessionId != null && sessions.get(sessionId) == rtpSession)
				return sessions.remove(sessionId);
		}
		return null;
	}

	public List<RTPSession> getSessions()
	{
		synchronized(sessions)
		{
			return new ArrayList<RTPSession>(sessions.values());
		}
	}

	public int size()
	{
		synchronized(sessions)
		{
			return sessions.size();
		}
	}

	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		// Any other IApplicationInstance implementation gets no notification.
		if (appInstance instanceof ApplicationInstance)
			((ApplicationInstance)appInstance).notifyRTPSessionCreate(rtpSession);
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		if (appInstance instanceof ApplicationInstance)
			((ApplicationInstance)appInstance).notifyRTPSessionDestroy(rtpSession);
	}
}
