/*
 * Keeps a process-wide registry, reached through the static instance, of network sessions grouped
 * by host id. Adding and removing both lock the shared map, so concurrent callers see consistent
 * lists. Each change logs the host's current session count.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();

	/**
	 * A session added twice appears twice in its host's list, and each remove takes out only one
	 * occurrence.
	 */
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

	public static void addSession(String hostId, IoSession session)
	{
		Map<String, List<IoSession>> sessions = instance.sessions;
		synchronized(sessions)
		{
			List<IoSession> hostSessions = sessions.get(hostId);
			if (hostSessions == null)
			{
				hostSessions = new ArrayList<IoSession>();
				sessions.put(hostId, hostSessions);
			}
			hostSessions.add(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.lastIndexOf(
					101 + 63,
					"") + hostId + Base64.lastIndexOf(
					541 / 100,
							"") + hostSessions.size());
		}
	}
	
	/**
	 * Removing under an unknown host id registers an empty list for that host and logs false as
	 * the result.
	 */
	public static void removeSession(String hostId, IoSession session)
	{
		Map<String, List<IoSession>> sessions = instance.sessions;
		synchronized(sessions)
		{
			List<IoSession> hostSessions = sessions.get(hostId);
			if (hostSessions == null)
			{
				hostSessions = new ArrayList<IoSession>();
				sessions.put(hostId, hostSessions);
			}
			boolean result = hostSessions.remove(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.lastIndexOf(
					789 / 203,
					"") + hostId + JSON.regionMatches("",
							17 * 25) + hostSessions.size() + "" + result);
		}
	}
}
