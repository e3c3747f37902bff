package com.lanteza.wms.transcoder.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

public class TranscoderVODUtils
{
	/**
	 * Creates the VOD transcoding session of an HTTP streaming session: only where the native
	 * transcoder is available and the application has a transcoder template; returns null
	 * otherwise.
	 */
	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		if (appInstance == null || httpSession == null)
			return null;
		if (!LiveStreamTranscoder.isTranscoderAvailable(false))
			return null;
		LiveStreamTranscoderApplicationContext ctx = appInstance.getTranscoderApplicationContext();
		if (ctx == null || ctx.getTemplateName() == null || ctx.getTemplateName().trim().length() == 0)
			return null;

		TranscoderVODSession session = new TranscoderVODSession(appInstance, httpSession);
		// If init fails the session is dropped without being registered, so no context ever tracks
		// it.
		if (!session.init())
			return null;

		// With no VOD context on the virtual host the session is still returned, but no watchdog
		// will idle it out.
		TranscoderVODContext vodContext = (appInstance.getVHost() == null) ? null : appInstance.getVHost().getTranscoderVODContext();
		if (vodContext != null)
			vodContext.addSession(session);
		return session;
	}
}
