package com.lanteza.wms.rtp.model;

/**
 * An RTP push (pull started from the server side) session with its SDP data
 */
public class RTPPushPublishSession
{
	/**
	 * Both fields start null and stay null until set; nothing here ties the SDP data to the
	 * session.
	 */
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPPushPublishSession()
	{
	}

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public String getSDPData()
	{
		return sdpData;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
