/*
 * Refuses every request without reading it. An RTSP check queues a 403 reply with the request's
 * CSeq and session id, and an HTTP check sets 403 on the response. Both checks return false, so no
 * request passes.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticateBlock
	implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider    {
	AuthenticationItem item = null;

	public AuthenticateBlock()    {
	}
	
	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem item)    {
		this.item = item;
	}

	@Override
	public void init(IVHost vhost, AuthenticationItem item)    {
		this.item = item;
	}

	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages responses)    {
		// The status object supplies the code and message text for 403, and both are copied into
		// the reply.
		RTPRequestStatus rtspStatus = new RTPRequestStatus();
		RTSPStatics.setStatus(rtspStatus, 403);
		RTSPResponseMessage response = new RTSPResponseMessage();
		response.setResponseCode(rtspStatus.getResponseCode());
		response.setResponseMessage(rtspStatus.getResponseMessage());
		response.setCSeq(req.getCSeq());
		response.setSession(rtpSession.getSessionId());
		responses.addMessage(response);
		return false;
	}

	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)    {
		// Only the status code is set; no challenge header is added, because a retry could never
		// succeed.
		resp.setResponseCode(403);
		return false;
	}

}
