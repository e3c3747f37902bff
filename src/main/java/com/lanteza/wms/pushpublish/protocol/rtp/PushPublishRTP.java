/*
 * Pushes a source stream over RTP by starting an RTP pull of it toward a destination. The
 * destination is built from hostname and port unless one was set beforehand. connect and
 * disconnect work under one lock, and connect does nothing while a session is already running, so
 * repeated connect calls start only one session.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.pushpublish.model.PushPublishSession;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.util.RTPUtils;

/**
 * Pushes a stream as RTP (MPEG-TS/RTP when one stream port is set) to a destination host and port
 */
public class PushPublishRTP extends PushPublishBase
{
	protected RTPDestination mRtpDestination = null;
	protected RTPPushPublishSession rtpPushPublishSession = null;
	/**
	 * Guards both mRtpDestination and rtpPushPublishSession.
	 */
	protected Object lock = new Object();

	public PushPublishRTP()
	{
		pushPublishType = PUSHPUBLISHTYPE_RTP;
	}

	public RTPDestination getmRtpDestination()
	{
		synchronized(lock)
		{
			return mRtpDestination;
		}
	}

	public void setmRtpDestination(RTPDestination rtpDestination)
	{
		synchronized(lock)
		{
			this.mRtpDestination = rtpDestination;
		}
	}

	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession pushPublishSession = new PushPublishSession();
		pushPublishSession.setPushPublishImpl(this);
		return pushPublishSession;
	}

	public void connect()
	{
		synchronized(lock)
		{
			if (rtpPushPublishSession != null)
				return;

			// A destination set through setmRtpDestination is kept; otherwise one is made from
			// hostname and port, with the port used as the stream port.
			if (mRtpDestination == null)
			{
				mRtpDestination = new RTPDestination();
				mRtpDestination.setHost(hostname);
				mRtpDestination.setStreamPort(port);
			}

			// If startRTPPull returns null, the session field stays null and the next connect
			// tries again.
			rtpPushPublishSession = RTPUtils.startRTPPull(appInstance, srcStreamName, mRtpDestination);
		}
	}

	public void disconnect()
	{
		RTPPushPublishSession session = null;
		synchronized(lock)
		{
			// The session is taken out under the lock but stopped outside it, so a slow stop does
			// not block connect or the destination accessors; only one caller ever gets the
			// non-null session.
			session = rtpPushPublishSession;
			rtpPushPublishSession = null;
		}

		if (session != null)
			RTPUtils.stopRTPPull(session);
	}
}
