/*
 * Drives one client-side RTMP connection through its handshake and then its normal traffic, one
 * incoming message per call to service. The connection's handshake counter picks the phase. Phase
 * 0 sends the opening header. Phase 1 waits until enough reply bytes have gathered, keeping
 * partial input on the connection as left-over data, then answers with a plain or WOWZ client
 * handshake. Later calls pass bodies to NetConnectionProcessData. Each call after phase 0 then
 * flushes queued response functions and any publisher output to the response stream, and adds the
 * byte counts to the connection's totals.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{
	public static void service(INetConnection conn, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			int handshake = conn.getHandshake();
			
			// no handshake sent yet: send the client handshake header
			if (handshake == 0)
			{
				OutputStream bodyOS = response.getOutputStream();
				// The header holds the 0x03 version byte at index 0, followed by a handshake block
				// copied in from offset 1.
				byte[] handshakeHdr = new byte[1537];
				
				handshakeHdr[0] = 0x03;

				IServer serverObj = Server.getInstance();
				boolean debugWOWZProtocol = ((Server)serverObj).debugWOWZProtocol;
				
				if (debugWOWZProtocol)
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.lastIndexOf(47 - 9, "")+serverObj.isInitiateWOWZConnections());
				// Which block is sent depends on whether the server is set to start WOWZ
				// connections.
				if (serverObj.isInitiateWOWZConnections())
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, handshakeHdr, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				else
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, handshakeHdr, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				bodyOS.write(handshakeHdr);
				
				// Moving to phase 1 before returning means the next call treats its body as the
				// server's reply.
				conn.setHandshake(1);
				
				return;
			}
			
			
			int dataLen = request.getContentLength();
			int dataOff = request.getHeaderLength();
			ByteBuffer dataBuffer = request.getBody();
			
		    NetConnection nc = (NetConnection)conn;
		    // Incoming bytes are counted before the phase checks, so handshake bytes also count
		    // toward the total and toward the confirm threshold below.
		    nc.incrementTotalInBytes(dataLen);

			// waiting for the server handshake reply
			if (handshake == 1)
			{
				// An empty body leaves the phase at 1 and changes nothing else.
				if (dataLen == 0)
					return;

				// This joins stored left-over bytes with the new body and releases dataBuffer, so
				// the buffer must not be read again in this call.
				byte[] initDataIn = readBodyBytes(conn, dataBuffer, dataOff, dataLen);
				
			    // 3073 is 1 + 2 × 1536, a version byte plus two blocks the size of the one sent.
			    // Shorter input is stored whole and joined with the next body: 2000 bytes now and
			    // 1500 next time give 3500, and the handshake goes ahead.
			    if (initDataIn.length < 3073)
			    {
			    	conn.setLeftOverData(initDataIn, 0, initDataIn.length);
			        return;
			    }

			    // Zeroing dataLen keeps the handshake bytes, already read and released, out of
			    // request processing later in this same call.
			    dataLen = 0;
	
				OutputStream bodyOS = response.getOutputStream();
				int serverVersion = WOWZUtils.getWOWZServerVersion(initDataIn, 1);
				
				boolean debugWOWZProtocol = Server.getInstance().debugWOWZProtocol;
				if (debugWOWZProtocol)
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.lastIndexOf(977 / 160, "")+serverVersion);
				
				if (serverVersion >= 1)		// if this is a known check for a Wowza server at the other end
				{
					// A positive version switches both the connection and the output stream to
					// protocol 4, sharing one WOWZSession, so later writes through them use it.
					WOWZSession wowzSession = new WOWZSession(serverVersion, 0);
					conn.setProtocol(4);
					conn.setWowzSession(wowzSession);
					IFasterByteArrayOutputStream.setProtocol(bodyOS, 4);
					IFasterByteArrayOutputStream.setWOWZSession(bodyOS, wowzSession);
					bodyOS.write(RequestConnectHandshake.generateWOWZClientHandshake(initDataIn, 1));
				}
				else
				{
					bodyOS.write(RequestConnectHandshake.generateClientHandshake(initDataIn, 1));
				}				

				// The handshake result callback, if one is set, runs here once with a null request
				// and null data.
				conn.setHandshake(2);
				INetConnectionCallResult result = conn.getHandshakeResult();
				if (result != null)
				{
					result.onResult(conn, null, null);
				}
			}

			if (dataLen > 0)
			{
				conn.setLastValidateTime(System.currentTimeMillis());


				// Processing is expected to leave this list empty; any entries are only logged as
				// an error.
				List resultsAMFList = new ArrayList();
				NetConnectionProcessData.processNextRequest(conn, dataBuffer, dataOff, dataLen, resultsAMFList);
				if (resultsAMFList.size() > 0)
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.lastIndexOf(99 - 66, "")+resultsAMFList.size());
				
				conn.packetComplete();

				// Ping timeouts and idle pings are checked only on calls that carry data.
				conn.checkPingTimeout();
				conn.checkLastIdlePing();
				long totalInBytes = conn.getTotalInBytes();
				// When total input passes the confirm threshold, the threshold is advanced and a
				// response function with an empty body is queued for the output step below.
				if (totalInBytes > conn.getNextConfirmBytesReceived())
				{
					conn.incrementNextConfirmBytesReceived();
					byte[] sendBuffer = new byte[0];
				    ResponseFunction rf = new ResponseFunction(conn);
				    rf.addBytes(sendBuffer);
				    ResponseFunctions rfs = conn.getRespFunctions();
				    rfs.add(rf);					
				}
				
				conn.setLastValidateTime(System.currentTimeMillis());
			}
			
			int totalOutBytes = 0;
			OutputStream bodyOS = response.getOutputStream();
			// These are set on every pass so the stream encodes with the protocol and session that
			// the connection holds after the handshake.
			IFasterByteArrayOutputStream.setProtocol(bodyOS, conn.getProtocol());
			IFasterByteArrayOutputStream.setWOWZSession(bodyOS, conn.getWowzSession());
			ResponseFunctions rfs = conn.getRespFunctions();
			if (rfs.isPending())
			{
				// Pending response functions are written in pieces of the connection's send chunk
				// size, and the returned count feeds the outgoing total.
				int written = rfs.output(bodyOS, conn.getSendChunkSize());				
				totalOutBytes += written;
			}
			
			{
				INetConnectionPublisher publisher = conn.getPublishHandler();
				if (publisher != null)
				{
					long[] skipDropSize = new long[8];

					// Publisher output is counted twice: in the outgoing total and as media bytes.
					int written = publisher.play(conn, bodyOS, skipDropSize);
					totalOutBytes += written;
					((NetConnection)conn).incrementMediaOutBytes(written, 1L);
				}
			}

			nc.incrementTotalOutBytes(totalOutBytes);
		}
		catch (Exception e)
		{
			// Any exception is logged and swallowed, so the connection's phase and counters stay
			// as they were when it was thrown.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.regionMatches("", 31 - 55), e);
		}
	}

	/**
	 * Returns any stored left-over bytes followed by this body's dataLen bytes, read from offset
	 * dataOff. The stored data is cleared first, so it is used only once. The buffer is released
	 * after reading.
	 */
	private static byte[] readBodyBytes(INetConnection conn, ByteBuffer dataBuffer, int dataOff, int dataLen)
	{
		byte[] bodyBytes = null;
		byte[] leftOverData = conn.getLeftOverData();
	    
	    conn.clearLeftOverData();  
	    
	    if (leftOverData == null)
	    {
	    	bodyBytes = new byte[dataLen];
			dataBuffer.position(dataOff);
			dataBuffer.get(bodyBytes);	    			
	    }
	    else
	    {
	    	bodyBytes = new byte[leftOverData.length + dataLen];
	    	
	    	// set the bytes we stored from last time
			System.arraycopy(leftOverData, 0, bodyBytes, 0, leftOverData.length);
			
			// set the bytes that came in from the ByteBuffer this time
			dataBuffer.position(dataOff);
			dataBuffer.get(bodyBytes, leftOverData.length, dataLen);	    		    	
	    }		

		dataBuffer.release();	    	
	    
		return bodyBytes;
	}
	
}
