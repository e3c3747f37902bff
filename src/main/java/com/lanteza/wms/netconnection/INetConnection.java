/*
 * Contract for an outgoing server connection, implemented by NetConnection. It covers identity and
 * protocol settings, handshake and validation state, chunk and partial-message buffers used while
 * parsing input, byte and ping bookkeeping, calls with result callbacks, and the streams carried
 * on the connection. In NetConnection, calls and pings do not write to the socket; they append
 * response functions to getRespFunctions, and callbacks registered by name are dispatched from
 * handleCallback.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

/**
 * An outgoing RTMP connection made by the server to another server.
 */
public interface INetConnection
{
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public int getProtocol();
	public void setProtocol(int protocol);
	public boolean isSSL();
	public String getStreamType();
	public int getObjectEncoding();
	public WOWZSession getWowzSession();
	public void setWowzSession(WOWZSession wowzSession);

	public int getHandshake();
	public void setHandshake(int handshake);
	public INetConnectionCallResult getHandshakeResult();
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);

	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public int getSendChunkSize();
	/**
	 * Raw list of request AMF objects; NetConnection starts it with one null entry per channel
	 * below FIRST_STREAM_CHANNEL.
	 */
	public List getReqAMFObjs();
	/**
	 * In NetConnection, each stream gets its own data, audio and video channel objects the first
	 * time any of these is asked for.
	 */
	public AMFObj getRespAMFAudioObj(IMediaStream stream);
	public AMFObj getRespAMFVideoObj(IMediaStream stream);
	public AMFObj getRespAMFDataObj(IMediaStream stream);
	public ResponseFunctions getRespFunctions();
	public NetConnectionCallResults getCallResults();
	public INetConnectionPublisher getPublishHandler();

	/**
	 * Input bytes left from an incomplete read plus the channel id they belong to, or -1.
	 * NetConnection's setters copy the given range.
	 */
	public byte[] getLeftOverData();
	public int getLeftOverCID();
	public void setLeftOverData(byte[] data, int offset, int len);
	public void setLeftOverData(byte[] data, int offset, int len, int leftOverCID);
	public void clearLeftOverData();
	public Map getPartialFunctions();
	public void addPartialFunction(Integer key, RequestFunction function);
	public void clearPartialFunctions();

	public long getTotalInBytes();
	/**
	 * Received-byte threshold for the next confirmation; incrementNextConfirmBytesReceived moves
	 * it past getTotalInBytes.
	 */
	public long getNextConfirmBytesReceived();
	public void incrementNextConfirmBytesReceived();
	public void packetComplete();
	public void checkPingTimeout();
	public void checkLastIdlePing();
	/**
	 * In NetConnection, returns the 32-bit time value carried in the queued ping.
	 */
	public int ping(INetConnectionPingResult pingResult);
	public void handlePingResult(int pingId, boolean isValid);

	/**
	 * With a non-null result, NetConnection takes a transaction id from getCallResults; without
	 * one the id is 0.
	 */
	public void call(String method, INetConnectionCallResult result, Object... params);
	public void call(String method, IMediaStream stream, INetConnectionCallResult result, Object... params);
	public void callConnect(INetConnectionCallResult result, AMFDataObj connectObj, Object... params);
	public void registerCallback(String name, INetConnectionCallback callback);
	public void handleCallback(RequestFunction function);

	public MediaStreamMap getStreams();
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);
	public void addPublishStreams(IMediaStream stream);
	public void removePublishStreams(IMediaStream stream);

	public void close();
}
