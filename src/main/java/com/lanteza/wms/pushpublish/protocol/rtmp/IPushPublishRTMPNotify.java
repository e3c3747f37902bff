/*
 * Callback set for the stages of an RTMP push connection; every callback receives the
 * PushPublishRTMPNetConnectionSession involved. It covers the connect attempt and its outcome, and
 * server replies to handshake, connect, FCPublish, FCAnnounce and stream creation. It also covers
 * status messages on the stream, idle, open and close events of the socket session, session
 * validation, and creation and destruction of the publisher session.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

import java.io.OutputStream;

public interface IPushPublishRTMPNotify
{
	public void onConnectStart(PushPublishRTMPNetConnectionSession pushPublisherSession);
	public void onConnectSuccess(PushPublishRTMPNetConnectionSession pushPublisherSession);
	public void onConnectFailure(PushPublishRTMPNetConnectionSession pushPublisherSession);
	/**
	 * Reply callbacks receive both the raw RequestFunction and its decoded AMF parameter list.
	 */
	public void onHandshakeResult(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params);
	public void onAkamaiSetChallenge(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params);
	public void onAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params);
	public void onAkamaiClientLogin(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params);
	public void onFCPublish(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params);
	public void onFCAnnounce(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params);
	public void onConnect(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params);
	public void onStreamCreate(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params);
	public void onStreamOnPlayStatus(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params);
	public void onStreamOnStatus(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params);
	/**
	 * Receives the output stream of the publish handler together with a long array supplied by the
	 * caller.
	 */
	public void onPublishHandlerPlay(PushPublishRTMPNetConnectionSession pushPublisherSession, OutputStream outputStream, long[] vars);
	public void onSessionIdle(PushPublishRTMPNetConnectionSession pushPublisherSession);
	public void onSessionOpened(PushPublishRTMPNetConnectionSession pushPublisherSession);
	public void onSessionClosed(PushPublishRTMPNetConnectionSession pushPublisherSession);
	/**
	 * onValidateSession marks the start of a check, and onValidateSessionResult reports whether it
	 * passed.
	 */
	public void onValidateSession(PushPublishRTMPNetConnectionSession pushPublisherSession);
	public void onValidateSessionResult(PushPublishRTMPNetConnectionSession pushPublisherSession, boolean success);
	/**
	 * Paired with onPushPublisherSessionDestroy, marking the start and the end of a connection
	 * session's life.
	 */
	public void onPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession pushPublisherSession);
	public void onPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession pushPublisherSession);
}
