/*
 * Handles each incoming request message for a client connection. Type 5 requests go to
 * FCSRequestAdapter, and a request without a client id creates the client. Otherwise the work runs
 * under the client's request lock. For protocol 3, out-of-order requests are parked in the
 * client's pending map until the sequence is contiguous again. Data requests then drive a
 * handshake state machine (0, 1, 2, 3) that keeps partial input as client leftover data until
 * complete messages can go to RequestProcessData or ClientWorker. Every handled request ends by
 * writing queued function and stream output, or a single idle byte, to the response.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter
{
	/**
	 * Indexed by the client's response index when an idle byte is written; any index at or past
	 * the end of this array sends 0x21 instead.
	 */
	static final byte[] responseBytes = {};

	static long lastTimestamp = -1L;

	public static String fN(String scrambledStr)
	{
		String rval = null;
		byte[] key2 = {};
		BigInteger x;
		x = new BigInteger(scrambledStr, 36);

		byte[] keyData = x.toByteArray();
		byte[] str = new byte[keyData.length - 1];
		System.arraycopy(keyData, 1, str, 0, str.length);

		int key3Off = str.length + 5;
		int key1Off = key2[str.length % key2.length] & 0xff;
		for (int i = 0; i < str.length; i++)
		{
			str[i] ^= key2[(key3Off + i) % key2.length]; // decode pass 1
			str[i] ^= key2[(key1Off + i) % key2.length]; // decode pass 2
		}
		rval = new String(str);

		return rval;
	}

	/**
	 * Delegates straight to Server.fS with the same arguments.
	 */
	public static String fS(byte[] baseSerials, String switchValues)
	{
		String rval;

		rval = Server.fS(baseSerials, switchValues);

		return rval;
	}

	/**
	 * Picks a permutation table from the character at index 11, passing it through
	 * ServerHandler.dDecode with the version and then ModuleConnect.getS2. It then reorders the
	 * remaining characters by that table. serials must be at least 25 characters long.
	 */
	public static String sDescramble2(String serials, int version)
	{
		int[] s2a = ModuleConnect.getS2(ServerHandler.dDecode(serials.substring(11, 12), version));

		// Drops the characters at indexes 11 and 21, giving 11 + 9 + 3 = 23 characters; the table
		// needs at least 23 entries, each in the range 0..22.
		String source = serials.substring(0, 11) + serials.substring(12, 21) + serials.substring(22, 25);

		int length = source.length();
		String toSource = source;
		for (int i = 0; i < length; i++)
		{
			// Places character i of source at position s2a[i] of the result, so if s2a[0] is 5,
			// the first source character ends up at index 5.
			toSource = toSource.substring(0, s2a[i]) + source.substring(i, i + 1) + toSource.substring(s2a[i] + 1, length);
		}

		return toSource;
	}

	/**
	 * Splits on a separator returned by Base64.lastIndexOf and concatenates at most the first five
	 * pieces, dropping any that follow.
	 */
	public static String sUnpretty(String scrambledStringWithPadding)
	{
		String rval = "";

		// String.split treats the separator as a regular expression, and trailing empty pieces are
		// discarded.
		String[] subStrs = scrambledStringWithPadding.split(Base64.lastIndexOf(-2-30,""));
		for (int i=0; i<subStrs.length && i < 5; i++)
			rval += subStrs[i];

		return rval;
	}
	
	/**
	 * Uses the same kind of split as sUnpretty but returns only the sixth piece, or null when
	 * there are five pieces or fewer.
	 */
	public static String sBaggage(String scrambledStringWithPadding)
	{
		String rval = null;

		String[] subStrs = scrambledStringWithPadding.split(Base64.lastIndexOf(756/157,""));
		if(subStrs.length > 5)
			rval = subStrs[5];
		
		return rval;
	}
	
	/**
	 * Any exception thrown while handling the request is printed and swallowed, so callers never
	 * see a failure.
	 */
	public static void service(RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
		long startRequestTime = System.currentTimeMillis();
		Client client = null;
		int clientId = -1;
		
		try{
			int contentLength = 0;		// request body content length
			int headerLength = 0;		// body content offset
			boolean allowWriteResponse = true;
			ByteBuffer body = null;
	
			int requestType = rtmpRequest.getType();
			
			// type 5 requests are handled by the FCS adapter
			if (requestType == 5)
			{
				FCSRequestAdapter.service(rtmpRequest, rtmpResponse);
				return;
			}
			
			clientId = rtmpRequest.getClientId();
			IVHost vhost = VHostSingleton.getInstance(rtmpRequest.getVHostName());
			if (vhost == null)
				return;
			
			WMSLogger logger = null;
	
			// A request without a client id only registers a new client and records its connection
			// details; no payload is processed.
			if (clientId == -1)
			{
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.regionMatches("",39 + 109));
				
				client = (Client) vhost.getClient(-1, true);
				clientId = client.getClientId();
				rtmpResponse.setClientId(clientId);
				int protocol = rtmpRequest.getProtocol();
	            
	            // Protocol 3 answers the first request with the new client id as a text line, and
	            // expects the next request to carry the following sequence number.
	            if (protocol == 3)
				{
					String id = clientId + "\n";
					client.incrementTotalOutBytes(id.length());
	                OutputStream out = rtmpResponse.getOutputStream();
                    out.write(id.getBytes());
	
	                client.setRequestRTMPTSequence(rtmpRequest.getSequence() + 1);
				}
	            
	            client.setProtocol(protocol);
	            client.setSSL(rtmpRequest.isSSL());
	            client.setServerHostPort(rtmpRequest.getSessionInfo().getHostPort());
	            
				return;
			}
	
			// An unknown client id ends the request with no response written.
			client = (Client) vhost.getClient(clientId);
			if (client == null)
				return;
			
			// Holding the client's request lock makes concurrent requests for one client run one
			// at a time, which the sequence, handshake and leftover state depend on.
			synchronized(client.getRequestLock()) {
				client.touch();
				client.setThreadContext();
				logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				// logger stays non-null only when debug is on, so later log calls just test it for
				// null.
				if (!logger.isDebugEnabled())
					logger = null;
				
				// reset the response index when the request type changes
				if (client.getLastRequestType() != requestType)
					client.resetResponseIndex(); 
				client.setLastRequestType(requestType);
	
				contentLength = rtmpRequest.getContentLength();
				headerLength = rtmpRequest.getHeaderLength();
	
				body = rtmpRequest.getBody();
	
				// Protocol 3 requests carry sequence numbers. Only the expected number is handled
				// directly when nothing is queued; otherwise the request is parked in the pending
				// map keyed by sequence.
				if (rtmpRequest.getProtocol() == 3)
				{
					long sequence = rtmpRequest.getSequence();
					Long seqLong = new Long(sequence);
					long r_sequence = client.getRequestRTMPTSequence();
					
					Map pending = client.getRequestPending();
					if (pending.size() <= 0 && sequence == r_sequence)
					{
						client.setRequestRTMPTSequence(sequence + 1);
					}
					else if(pending.size() > 200) {
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(Base64.lastIndexOf(-6-(-60),"")+client.getClientId()+JSON.regionMatches("",81-4)+pending.size());
					}
					else {
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.regionMatches("",678/217)+client.getClientId()+Base64.lastIndexOf(294/53,"")+pending.size()+JSON.regionMatches("",5*45)+sequence+""+client.getRequestRTMPTSequence());
	
						// Type 2 payloads are copied out and the body released, because the
						// request buffer does not outlive this call.
						RequestRTMPTHolder holder = new RequestRTMPTHolder();
						holder.sequence = sequence;
						holder.reqType = requestType;
						if (requestType == 2)
						{
							holder.buffer = new byte[contentLength];
							body.position(headerLength);
							body.get(holder.buffer, 0, contentLength);
							body.release();
						}
						body = null;
	
						headerLength = contentLength = 0;
						// Once queued, the current request is handled as a type 3 poll with no
						// body unless the drain below rebuilds it.
						requestType = 3;
						pending.put(seqLong, holder);
	
						boolean closeFlag = false;
						long offset = sequence;
						RequestRTMPTHolder h = null;
						// Reached only when the expected sequence has arrived, possibly with later
						// sequences already queued; draining starts from it.
						if (sequence == r_sequence)
						{
							int bufferLength = 0;
	
							// The first walk sizes the combined payload over the contiguous run
							// and notes any type 4 entry. Example: expected 7, queued 8 (10 bytes)
							// and 9 (5 bytes), with 7 bringing 20 bytes, gives 35 bytes and stops
							// at 10.
							while (true)
							{
								seqLong = new Long(offset++);
								h = (RequestRTMPTHolder) pending.get(seqLong);
								if (h == null) // Sequence gap detected
									break;
								if (h.buffer != null)
									bufferLength += h.buffer.length;
								if (h.reqType == 4)
									closeFlag = true;
							}
							ByteBuffer buffer = null;
							if (bufferLength > 0)
								buffer = ByteBuffer.allocate(bufferLength, false);
							// The second walk removes the same run, appends each payload and
							// advances the expected sequence. In the example the expected sequence
							// becomes 10 and the request turns into a type 2 with a 35-byte body.
							offset = sequence;
							while (true)
							{
								seqLong = new Long(offset++);
								h = (RequestRTMPTHolder) pending.remove(seqLong);
								if (h == null) // Sequence gap detected
								{
									if (buffer != null)
									{
										buffer.position(0);
										body = buffer;
										headerLength = 0;
										contentLength = bufferLength;
										requestType = 2;
										// A queued close marks the client for shutdown only when
										// some payload was gathered in the same drain.
										if (closeFlag)
											client.setShutdownClient(true);
										break;
									}
									break;
								}
								else
								{
									client.setRequestRTMPTSequence(h.sequence + 1);
									if (h.buffer != null)
										buffer.put(h.buffer);
								}
							}
						}
						else
						{
							// While a gap remains, the total queued bytes are checked against the
							// client's limit, and exceeding it or queuing more than 200 entries
							// marks the client for shutdown.
							Iterator pI = pending.values().iterator();
							int totalLen = 0; 
							while (pI.hasNext())
							{
								h = (RequestRTMPTHolder) pI.next();
								if (h.buffer != null)
									totalLen += h.buffer.length;
							}
							if (totalLen > client.getMaximumPendingReadBytes() || (pending.size() > 200))
								client.setShutdownClient(true); 
						}
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.lastIndexOf(29*55,"")+client.getClientId()+JSON.regionMatches("",3-(-62))+pending.size()+Base64.lastIndexOf(110+63,"")+sequence+""+client.getRequestRTMPTSequence());
					}
				}
			
				// requestType may have been rewritten above: 2 carries data, 3 is a poll, 4 closes
				// the client.
				switch (requestType)
				{
					case 2:
					{
						client.touch();
						client.incrementTotalInBytes(contentLength);
		
						int handshake = client.getHandshake();
						// State 0 waits for the opening handshake; input shorter than 1537 bytes
						// is kept as leftover and joined with the next request's data.
						if (handshake == 0)
						{
							byte[] bytes = readRequestBody(client, body, headerLength, contentLength);
							if (logger != null)
								logger.info(Base64.lastIndexOf(437/63,"")+ bytes.length);
		
							// The byte at index 1536 is stored, and the state moves to 1 before
							// any reply is written.
							if (bytes.length >= 1537)
							{
								client.setHandshake(1);
								client.setLastHandshakeByte(bytes[1536]);
		
								int outDataBytes = 0;
								boolean encrypted = false;
		
								IServer srvobj = Server.getInstance();
								// A non-zero version read from the bytes after the first byte
								// selects the WOWZ path, but only if the server accepts WOWZ
								// connections.
								int client_version = WOWZUtils.getWOWZClientVersion(bytes, 1);
		
								if (((Server) srvobj).debugWOWZProtocol)
									WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.lastIndexOf(13*59,"")+client_version+JSON.regionMatches("",53+53)+srvobj.isAcceptWOWZConnections());
		
								OutputStream outputStream = rtmpResponse.getOutputStream();
								
								// Both the client and the response stream switch to protocol 4 and
								// share the new WOWZSession so later output is written through it.
								if (client_version >= 1 && srvobj.isAcceptWOWZConnections())
								{
									WOWZSession wowzSession = new WOWZSession(client_version, 0);
									client.setProtocol(4);
									client.setWowzSession(wowzSession);
									IFasterByteArrayOutputStream.setProtocol(outputStream, client.getProtocol());
									IFasterByteArrayOutputStream.setWOWZSession(outputStream, wowzSession);
									client.setEncrypted(encrypted);
									
									// The 1536 bytes after the first byte are echoed back after
									// the one-byte server version and a fixed block.
									byte[] serverHandshake = new byte[1536];
									System.arraycopy(bytes, 1, serverHandshake, 0, 1536);
		
									byte[] outBuffer = new byte[4];
									int off = 0;
		
									// send RTMP server handshake message
									byte serverVersion = RequestConnectHandshake.getServerHandshakeType(bytes[0]);
									outBuffer[off++] = serverVersion;
									outputStream.write(outBuffer, 0, off);
		
									// send FMS3 server
									outputStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);
									outputStream.write(serverHandshake);
									outDataBytes += RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length + serverHandshake.length + off;
		
								}
								else
								{
									// A first byte of 6 marks an encrypted handshake, which is
									// refused and the connection killed if no secure handshake
									// provider is configured.
									boolean encryptedHandshake = bytes[0] == 6;

									// an encrypted handshake needs a secure handshake provider
									if (encryptedHandshake && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider == null)
									{
										WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(JSON.regionMatches("",40+89));
										client.setHandshake(0);
										RequestProcessData.killConnection(vhost, client);
										return;
									}
		
		                            client.setEncrypted(encryptedHandshake);
		
									byte[] serverHandshake = null;
									int clientPayloadOffset = 1;
		
									// When bytes[5] is zero the client's 1536 bytes are echoed
									// unchanged; otherwise the client payload is located and a
									// server handshake is generated from it.
									if (bytes[5] == 0)
									{
										serverHandshake = new byte[1536];
										System.arraycopy(bytes, 1, serverHandshake, 0, 1536);
		
									}	
									else
									{				
										clientPayloadOffset = RequestConnectHandshake.getClientHandshakeLocation(bytes, 1);
										serverHandshake = RequestConnectHandshake.generateServerHandshake(bytes, 1, clientPayloadOffset, encryptedHandshake);
										
									}
		
									byte[] outBuffer = new byte[4];
									int off = 0;
		
									// send RTMP server handshake message
									byte serverVersion = RequestConnectHandshake.getServerHandshakeType(bytes[0]);
		
									// Protocol 1 gets only the version byte; any other protocol
									// gets a byte of value 1 ahead of it.
									if (rtmpRequest.getProtocol() == 1)
									{
										outBuffer[off++] = serverVersion;
		
										outputStream.write(outBuffer, 0, off);
									}
									else
									{
										outBuffer[off++] = 1;
										outBuffer[off++] = serverVersion;
		
										outputStream.write(outBuffer, 0, off);
									}
		
		
									// The encrypted path writes a block generated for this client
									// in place of the fixed block.
									if (encryptedHandshake)
									{
										outputStream.write(RequestConnectHandshake.generateServerHandshake(client,bytes, 1, clientPayloadOffset, encryptedHandshake));
									}
									else
									{
										// send FMS3 server
										outputStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
									}
									outputStream.write(serverHandshake);
									outDataBytes += RequestConnectHandshake.clientHandshakeRTMPFMS3.length + serverHandshake.length + off;
								}
		
								client.incrementTotalOutBytes(outDataBytes);
								// Bytes past the first 1537 are kept as leftover for state 1.
								if (bytes.length > 1537)
									client.setLeftOverData(bytes, 1537, bytes.length - 1537);
		
								return;
							}
		
							client.setLeftOverData(bytes, 0, bytes.length);
		
							return;
						}

						boolean processed = false;
						byte[] input = null;
						// State 1 needs more than 1536 bytes. The first four become the client
						// timebase and the rest fall through to state 2 in the same call.
						if (handshake == 1)
						{
							input = readRequestBody(client, body, headerLength, contentLength);
			
							if (logger != null)
								logger.debug(JSON.regionMatches("",10-(-49))+input.length);
			
							if (input.length > 0x600)
							{
								// The first four bytes are read as an int into the client
								// timebase.
								client.setTimebase(~0L & BufferUtils.byteArrayToInt(input, 0));
			
								// prepare for future calls
								handshake = 2;
								client.setHandshake(handshake);
		
								// For example, 1600 bytes of input leave 64 bytes for state 2.
								byte[] newBytes = new byte[input.length - 1536];
								System.arraycopy(input, 0x600, newBytes, 0, newBytes.length);
								input = newBytes;
		
								newBytes = null;
							}
							else
							{
								client.setLeftOverData(input, 0, input.length);
								return;
							}
						}
							
						// State 2 waits until a complete first message is buffered, keeping
						// everything as leftover until then.
						if (handshake == 2)
						{
							boolean continueWithProcessData = false;
							if (input == null)
								input = readRequestBody(client, body, headerLength, contentLength);
			
							if (logger != null)
								logger.debug(Base64.lastIndexOf(13*47,"")+ input.length);
			
							// Protocol 3 requests skip the completeness check.
							if (rtmpRequest.getProtocol() == 3)
								continueWithProcessData = true;
							else if (client.getProtocol() == 4)
							{
								// For WOWZ the header size comes from the first byte, and the
								// whole header plus its declared message size must be present.
								WOWZSession wowzSession = client.getWowzSession();
								int headerSize = 1;
								boolean copyIn = true;
								if (input.length >= headerSize)
								{
									headerSize = wowzSession.getHeaderSize(input[0]);
									if (input.length >= headerSize)
									{
										WOWZHeader wstMessage = wowzSession.parseHeader(input, 0, input.length);
										if (wstMessage != null && input.length >= (headerSize + wstMessage.size))
										{
											copyIn = false;
											continueWithProcessData = true;
										}
									}
								}
			
								if (copyIn)
									client.setLeftOverData(input, 0, input.length);
							}		
							else
							{
								// determine if enough data is in input
								if (input.length <= 12)
								{
									client.setLeftOverData(input, 0, input.length);
								}
								else
								{
									// packet data length
									int packetLenBytes = 3;
									// Three bytes at offset 4 give the payload length of the first
									// packet.
									int packetLen = BufferUtils.byteArrayToInt(input, 4, packetLenBytes, false);
			
									// count chunk separators in packet data
									int chunkSize = client.getReceiveChunkSize();
									// Payloads longer than one chunk carry a separator byte per
									// chunk boundary. With a chunk size of 128, 300 bytes give 2
									// separators (314 bytes needed) and 256 bytes give 1 (269
									// bytes needed).
									int separators = packetLen / chunkSize;
									if ((packetLen % chunkSize) == 0)
										separators--;
			
									if (input.length < 12 + packetLen + separators)
									{
										client.setLeftOverData(input, 0, input.length);
									}
									else
									{
										continueWithProcessData = true;
									}
								}
							}
			
							// The combined input replaces the released body, and the client moves
							// to state 3 so later data goes straight to ClientWorker.
							if (continueWithProcessData)
							{
								contentLength = input.length;
								body = ByteBuffer.wrap(input);
				
								// after a handshake, we need to jump to the response-handler to process the data segment
								handshake = 3;
								client.setHandshake(handshake);
				
								String clientIp = rtmpRequest.getSessionInfo().getIpAddress();
								if (clientIp != null)
									client.setIp(clientIp);
				
								ArrayList endRequests = new ArrayList();
				
								// Completed requests are collected in endRequests, then their
								// functions are run.
								RequestProcessData.processNextRequest(vhost, client, body, 0, contentLength, endRequests);
								client.touch();
								RequestProcessFunctions.processFunctions(vhost, client, endRequests);
								client.touch();
								processed = true;
							}
							else
								return;
						}
		
						// Reached only in state 3. The body is passed in place through the inbound
						// encrypt handler before the worker reads it.
						if (!processed)
						{
							IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerIn();						
							if (rtmpEncrypt != null)
								rtmpEncrypt.encrypt(body.array(), headerLength, contentLength);
			
							ClientWorker.processNextReq(vhost, client, body, headerLength, contentLength);
						}
		
						client.touch();
			
						break;
					}
					// Polls on protocols 1 and 4 may start a ping-based connection check. A client
					// marked for shutdown is closed here, with no response written.
					case 3:
					{
						client.touch();
						if (rtmpRequest.getProtocol() == 1 || rtmpRequest.getProtocol() == 4)
							validateClientConnection(rtmpRequest, client);
		
						client.checkPingTimeout();
		
						if (client.isShutdownClient())
						{
							closeClient(client, rtmpRequest, rtmpResponse);
							allowWriteResponse = false;
						}
		
						break;
					}
					// Closes the client, but the response section below still runs.
					case 4:
					{
						closeClient(client, rtmpRequest, rtmpResponse);
						break;
					}
				}
		
				// Skipped only when a poll just closed the client.
				if (allowWriteResponse)
				{
					rtmpResponse.addResponseListener(client.getWriteListener());
		
					int outBytes = 0;
					byte[] outBuffer = null;
					client.touch();
					// canSendData gates collecting play, shared object and direct messages;
					// doneSendData is called later only if it returned true.
					boolean hasRequestData = client.canSendData();
					if (hasRequestData)
					{
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}
		
					client.touch();
					ResponseFunctions respFunctions = client.getRespFunctions();
					ResponseStreams respStreams = client.getRespStreams();
					IFasterByteArrayOutputStream out = (IFasterByteArrayOutputStream) rtmpResponse.getOutputStream();
					
					IFasterByteArrayOutputStream.setProtocol(out, client.getProtocol());
					IFasterByteArrayOutputStream.setWOWZSession(out, client.getWowzSession());
					
					boolean flushPacket = false;
					
					// RTMP and WOWZ connections get no idle response byte
					boolean done = rtmpRequest.getProtocol() == 1 || rtmpRequest.getProtocol() == 4;
					
					if (hasRequestData)
					{
						if (respFunctions.isPending() || respStreams.isPending())
						{
							client.resetResponseIndex();
		
							// Protocols other than 1 and 4 get a leading byte of value 1 before
							// the queued function and stream output.
							if (rtmpRequest.getProtocol() != 1 && rtmpRequest.getProtocol() != 4)
							{
								outBuffer = new byte[1]; // type(1)
								outBuffer[0] = 1;
								out.write(outBuffer);
								outBytes += outBuffer.length;
								flushPacket = true;
							}
		
							// Function output is chunked by the client's send chunk size, then
							// stream output follows.
							outBytes += respFunctions.output(out, client.getSendChunkSize());
							client.touch();
		
							outBytes += respStreams.output(out, client);
							client.touch();
							done = true;
						}
					}
		
					{
		
						// Only protocols other than 1 and 4 with nothing queued reach this: one
						// byte chosen by the client's response index is sent.
						if (!done)
						{
							outBytes = 1;
							outBuffer = null;
							outBuffer = new byte[1];
							int i = client.incResponseIndex();
		
							if (i >= responseBytes.length)
								outBuffer[0] = 0x21;
							else
								outBuffer[0] = responseBytes[i];
		
							client.touch();
							out.write(outBuffer);
							flushPacket = true;
						}
					}
		
					if (outBytes > 0)
						client.incrementTotalOutBytes(outBytes);
		
					if (hasRequestData)
						client.doneSendData();
		
					// An immediate-idle request from the client marks the response idle unless the
					// protocol is 3.
					if (client.clearImmediateIdle() && rtmpRequest.getProtocol() != 3)
						rtmpResponse.setImmediateIdle(true);
		
					// Outbound encryption runs over everything written to the response stream;
					// flushPacket is set only when this method wrote a lead or idle byte.
					IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerOut();
					if (rtmpEncrypt != null)
						out.encrypt(rtmpEncrypt, flushPacket);
					
				}
		
				// Data requests on protocols 1 and 4 count as proof of life, which pushes back the
				// next validation ping.
				if ((rtmpRequest.getProtocol() == 1 || rtmpRequest.getProtocol() == 4) && requestType == 2)
					client.setLastValidateTime(System.currentTimeMillis());
			}
			
		} catch (Exception e){
			// The error is only printed; the lock is released and no response-side cleanup is
			// done.
			e.printStackTrace();
		}
		finally{
			long endRequestTime =  System.currentTimeMillis();
		}
	}

	/**
	 * Prepends the client's leftover bytes to this request's content and consumes them, so each
	 * leftover is read exactly once. It releases the body buffer before returning, so callers must
	 * not reuse that body afterward.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer body, int headerLength, int contentLength)
	{
		byte[] newBytes = null;

		byte[] leftoverData = client.getLeftOverData();
		client.clearLeftOverData();

		IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerIn();

		// Only the newly read part is passed through the inbound encrypt handler, since the
		// leftover already went through it when first read.
		if (leftoverData != null)
		{
			newBytes = new byte[leftoverData.length + contentLength];
			System.arraycopy(leftoverData, 0, newBytes, 0, leftoverData.length);
			body.position(headerLength);
			body.get(newBytes, leftoverData.length, contentLength);

			if (rtmpEncrypt != null)
				rtmpEncrypt.encrypt(newBytes, leftoverData.length, contentLength);
		}
		else
		{
			newBytes = new byte[contentLength];
			body.position(headerLength);
			body.get(newBytes);

			if (rtmpEncrypt != null)
				rtmpEncrypt.encrypt(newBytes, 0, contentLength);
		}
		
		body.release();
		return newBytes;
	}

	/**
	 * Removes the client from its vhost and marks the response closed; if the vhost is gone,
	 * nothing happens.
	 */
	private static void closeClient(Client client, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(rtmpRequest.getVHostName());
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(44-24,"") + rtmpRequest.getVHostName() + JSON.regionMatches("",103+56)+ clientId);

			vhost.removeClient(clientId);
			rtmpResponse.setDidClose(true);
		}
	}

	/**
	 * Sends a ping when the validation interval has elapsed or the pending write backlog exceeds
	 * the client's limit. The ping result decides whether the client is shut down.
	 */
	private static void validateClientConnection(RtmpRequestMessage rtmpRequest, Client client)
	{
		// is time to validate connection again
		long time = System.currentTimeMillis();
		long validateTime = client.getLastValidateTime();
		long validateFreq = client.getValidationFrequency();
		boolean sendAnyway = false;
		long prevwritten = 0;
		long maxwritebytes = client.getMaximumPendingWriteBytes();

		// A limit of zero or less disables the backlog check.
		if (maxwritebytes > 0)
		{
			IoSession iosession = client.getIoSession();
			long schedwritebytes = iosession == null ? 0 : iosession.getScheduledWriteBytes();
			if (schedwritebytes > maxwritebytes)
				sendAnyway = true;
		}

		// A zero last-validate time only starts the clock; the first ping waits a full interval.
		if (validateTime == 0)
		{
			client.setLastValidateTime(time);
			return;
		}
		
		// Live encoder clients are skipped unless validation is enabled for them, and no ping
		// starts while one is outstanding. With a frequency of 10000 and a last time of 1000, a
		// poll at 12000 pings.
		if ((!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections()) && !client.isValidatingConnection() && validateFreq > 0 && (time - validateTime > validateFreq || sendAnyway))
		{
			// Takes a snapshot of the session write counters when the ping is sent, so the result
			// can tell whether writes moved on in the meantime.
			@SuppressWarnings("unused")
			class ValidateResult implements IModulePingResult
			{
				private long validateTime = 0;
				private long writtenBytes = 0;
				private long firstWriteRequestId = -1;
				private long scheduledWriteBytes = 0;

				public ValidateResult(Client client, long validateTime)
				{
					this.validateTime = validateTime;

					IoSession iosession = client.getIoSession();
					if (iosession != null)
					{
						this.writtenBytes = iosession.getWrittenBytes();
						this.firstWriteRequestId = iosession.getFirstWriteRequestId();
						this.scheduledWriteBytes = iosession.getScheduledWriteBytes();
					}

				}

				/**
				 * A failed ping is forgiven when bytes were written since the snapshot, or when
				 * the last-validate time changed meanwhile. A backlog above the limit always
				 * fails.
				 */
				@Override
				public void onResult(IClient client, long serverTime, int clientTime, boolean success)
				{
					Client vclient = (Client)client;
					IoSession iosession = vclient.getIoSession();
					long schedwritebytes = 0;
					long writtenBytes = 0;
					long firstWriteRequestId = -1;
					long lastPingWriteId = vclient.getLastPingWriteId();

					if (iosession != null)
					{
						writtenBytes = iosession.getWrittenBytes();
						schedwritebytes = iosession.getScheduledWriteBytes();
						firstWriteRequestId = iosession.getFirstWriteRequestId();
					}
					
					boolean debugValidation = false;
					
					if (debugValidation)
						WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("",26-4)+vclient.getClientId()+JSON.regionMatches("",-46-20)+success+Base64.lastIndexOf(21-(-13),"")+validateTime+JSON.regionMatches("",51-25)+vclient.getLastValidateTime()+Base64.lastIndexOf(16+72,"")+scheduledWriteBytes+JSON.regionMatches("",47-59)+this.writtenBytes+JSON.regionMatches("",301/76)+writtenBytes);

					// Forgiveness is considered only when the write request id at the head of the
					// queue differs from the one seen at the previous result.
					if (success == false && (lastPingWriteId == -1 || lastPingWriteId != firstWriteRequestId))
					{
						// was last client handler writing anything
						if (this.writtenBytes > 0 && writtenBytes > 0 && this.scheduledWriteBytes > 0)
						{
							// if written bytes differ then assume connection is ok
							if (this.writtenBytes != writtenBytes)
							{
								if (debugValidation)
									WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(53+17,"")+vclient.getClientId()+Base64.lastIndexOf(95+35,"")+this.scheduledWriteBytes+JSON.regionMatches("",53*63)+this.writtenBytes+""+writtenBytes);
								success = true;
							}
						}
					
						// Any data request since the ping has updated the last-validate time,
						// which counts as success.
						if (validateTime != vclient.getLastValidateTime())
						{
							if (debugValidation)
								WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",57-27)+vclient.getClientId()+Base64.lastIndexOf(718/113,"")+validateTime+""+vclient.getLastValidateTime());
							success = true;
						}
					}

					// Stored so the next result can tell whether the same write request is still
					// at the head of the queue.
					vclient.setLastPingWriteId(firstWriteRequestId);

					String errmsg = "";
					
					long maxwritebytes = vclient.getMaximumPendingWriteBytes();
					if (maxwritebytes > 0)
					{
						if (schedwritebytes > maxwritebytes)
						{
							success = false;
							errmsg += Base64.lastIndexOf(24+53,"")+schedwritebytes+JSON.regionMatches("",49-(-21))+maxwritebytes+"";
						}
					}
					
					if (lastPingWriteId != -1 && lastPingWriteId == firstWriteRequestId)
					{
						errmsg += Base64.lastIndexOf(9+125,"")+lastPingWriteId+Base64.lastIndexOf(41-24,"")+firstWriteRequestId+Base64.lastIndexOf(87+20,"")+this.firstWriteRequestId+"";
					}
					
					// On failure the client is marked for shutdown, and the validating flag stays
					// set so no further pings start.
					if (success == false)
					{
						WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",71+68)+ vclient.getClientId()+JSON.regionMatches("",258/70)+errmsg,JSON.regionMatches("",8-(-61)),"",401,vclient.getClientId()+"");
						vclient.setShutdownClient(true);
						
					}
					else
					{
						// Success clears the flag and restarts the interval from now.
						vclient.setValidatingConnection(false);
						vclient.setLastValidateTime(System.currentTimeMillis());
					}
				}
			}

			client.setValidatingConnection(true);

			long validateTime2 = System.currentTimeMillis();
			client.setLastValidateTime(validateTime2);
			client.ping(new ValidateResult(client, validateTime2));
		}
		
		if (client.isValidatingConnection())
		{
		}

	}
}
