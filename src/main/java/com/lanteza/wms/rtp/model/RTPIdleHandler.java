/*
 * Passes idle notifications for one RTP session on to its RTSP stream by calling idle(null, null),
 * and does nothing when the session has no stream.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession session = null;
	private long idleTime = -1;
	
	public RTPIdleHandler(RTPSession session)
	{
		this.session = session;
	}
	
	@Override
	public void onIdle(long idleTime)
	{
		RTPStream stream = session.getRTSPStream();
		if (stream != null)
			stream.idle(null, null);
	}
}
