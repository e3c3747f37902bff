/*
 * Runs a background thread that joins a multicast group, receives announcement datagrams and turns
 * each one into an RTPSAPEvent for the registered IRTPSAPEvent callback. run opens the socket with
 * the port, address, timeout and buffer size current at that moment, so the setters must be called
 * before start(). Each pass of the loop checks the quit flag under this object's lock, waits up to
 * timeout milliseconds for a datagram, then parses the header, inflates the payload if needed and
 * splits it at the first zero byte. quit() only sets the flag, so the thread stops within about
 * one timeout, then leaves the group and closes the socket.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener extends Thread
{
	private boolean running = true;
	private boolean quitRequested = false;
	
	private int port = 9875;
	private String address = Base64.lastIndexOf(1183 / 200, "");
	/**
	 * Receive timeout in milliseconds; it bounds how long run() can block before it sees a quit
	 * request.
	 */
	private int timeout = 100;
	private int receiveBufferSize = 65*1000;
	private boolean reuseAddress = false;
	
	private IRTPSAPEvent eventListener = null;
	
	
	/**
	 * True from construction until run() notices the quit request, so it also reads true before
	 * start().
	 */
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public synchronized void quit()
	{
		quitRequested = true;
	}

	/**
	 * Returns null, after logging the error, if any step fails, including an address that can't be
	 * resolved or a failed group join.
	 */
	private final MulticastSocket createSocket()
	{
		MulticastSocket sAPSocket = null;
		
        try
    	{
            sAPSocket = new MulticastSocket(port);
            sAPSocket.setSoTimeout(timeout);
            sAPSocket.setReceiveBufferSize(receiveBufferSize);
            sAPSocket.setReuseAddress(reuseAddress);
            InetAddress sAPAddress = InetAddress.getByName(address);
            sAPSocket.joinGroup(sAPAddress);
    	} 
        catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.lastIndexOf(380 / 58, ""), e);
			sAPSocket = null;
    	}
		
		return sAPSocket;
	}
	
	/**
	 * Needs at least two bytes from offset. Bit 4 of the first byte picks a 16- or 4-byte address,
	 * and the second byte is the authentication length, with a value of zero or less counting as
	 * zero. Example: first byte 0x30 and length 2 give 4 + 16 + 2 = 22.
	 */
	private static int getHeaderLength(byte[] sAPMessage, int offset)
	{
		int addressLength = (((sAPMessage[offset] >> 4) & 0x01) == 1) ? 16 : 4;
		int authLength = BufferUtils.byteArrayToInt(sAPMessage, offset + 1, 1);
		return 4 + addressLength + (authLength > 0 ? authLength : 0);
	}

	private final void closeSocket(MulticastSocket sAPSocket)
	{
        try
    	{
            if (sAPSocket != null)
            {
	            InetAddress sAPAddress = InetAddress.getByName(address);
	            sAPSocket.leaveGroup(sAPAddress);
	            
            	sAPSocket.close();
            }
    	} 
        catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.regionMatches("", 5 * 53), e);
    	}
	}
	

    @Override
	public void run()
	{
    	WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.regionMatches("", -39 - 30) + address + "" + port);

		MulticastSocket sAPSocket = createSocket();
		// The null socket is never used: the quit flag is now set, so the first pass of the loop
		// exits before any receive call.
		if (sAPSocket == null)
			quit();
		byte[] sAPBuffer = new byte[receiveBufferSize];
		DatagramPacket receivePacket = new DatagramPacket(sAPBuffer, sAPBuffer.length);

        while (true)
    	{
			synchronized (this)
			{
				if (quitRequested)
				{
					running = false;
					break;
				}
			}
			
			try
			{
				// Blocks until a datagram arrives or the timeout passes; the timeout exception is
				// ignored below so the loop can check the quit flag again.
				sAPSocket.receive(receivePacket);
				
				int length = receivePacket.getLength();
				if (length > 0)
				{
					// getData returns the reused receive buffer, which the next receive
					// overwrites, so every field below is copied out of it.
					byte[] sAPMessage = receivePacket.getData();
					
					int offset = 0;
					if (length > 8 && length >= getHeaderLength(sAPMessage, offset))
					{
						RTPSAPEvent sAPEvent = new RTPSAPEvent();
						
						// Example: first byte 0x21 gives version 1, a 4-byte address, no delete,
						// no encryption and compression on; bit 3 is not read.
						sAPEvent.setVersion((sAPMessage[offset] >> 5) & 0x07);
						sAPEvent.setIPV6(((sAPMessage[offset] >> 4) & 0x01) == 1);
						sAPEvent.setDelete(((sAPMessage[offset] >> 2) & 0x01) == 1);
						sAPEvent.setEncrypt(((sAPMessage[offset] >> 1) & 0x01) == 1);
						sAPEvent.setCompress(((sAPMessage[offset]) & 0x01) == 1);
						offset += 1;
						
						int authLength = BufferUtils.byteArrayToInt(sAPMessage, offset, 1);
						offset += 1;
						sAPEvent.setHashId(BufferUtils.byteArrayToInt(sAPMessage, offset, 2));
						offset += 2;
						
						byte[] srcAddress = new byte[sAPEvent.isIPV6()?16:4];
						System.arraycopy(sAPMessage, offset, srcAddress, 0, srcAddress.length);
						sAPEvent.setSrcAddress(srcAddress);
						offset += srcAddress.length;
						
						byte[] authData = null;
						if (authLength > 0)
						{
							authData = new byte[authLength];
							System.arraycopy(sAPMessage, offset, authData, 0, authData.length);
							sAPEvent.setAuthData(authData);
							offset += authData.length;
						}
						
						// Both keep these defaults when the payload is encrypted, empty or fails
						// to inflate. The type alone also keeps its default when no text comes
						// before a zero byte.
						String payloadType = JSON.regionMatches("", 6);
						String payload = "";
						if (!sAPEvent.isEncrypt())
						{
							if ((length - offset) > 0)
							{
								byte[] payloadBuffer = sAPMessage;
								int payloadOffset = offset;
								int payloadLength = length - offset;
								
								if (sAPEvent.isCompress())
								{
									// The output buffer is five times the compressed size and
									// inflate is called once, so anything past that is dropped:
									// 200 input bytes allow at most 1000 output bytes. Errors are
									// ignored, and a zero count discards the payload.
									byte[] decompressedBytes = new byte[payloadLength * 5];
									int decompressCount = 0;
									try
									{
										Inflater inflater = new Inflater();
										inflater.setInput(payloadBuffer, payloadOffset, payloadLength);
										decompressCount = inflater.inflate(decompressedBytes);
										inflater.end();
									}
									catch(Exception e)
									{
										
									}
									if (decompressCount > 0)
									{
										payloadBuffer = decompressedBytes;
										payloadOffset = 0;
										payloadLength = decompressCount;
									}
									else
									{
										payloadBuffer = null;
									}
								}
								
								if (payloadBuffer != null)
								{
									// end of the (possibly decompressed) payload data
									int payloadEnd = payloadOffset + payloadLength;
			            			// Finds the first zero byte; the text before it becomes the
			            			// type and the start moves past it. Example: abc, 0, xyz gives
			            			// type abc and payload xyz. With no zero byte, the whole
			            			// buffer becomes the payload.
			            			for(int i=0,p=payloadLength;i<p;i++)
			            			{
			            				if (payloadBuffer[payloadOffset + i] == 0x00)
			            				{
			            					if (i > 0)
			            					{
				            					try
				            					{
				            						payloadType = new String(payloadBuffer, payloadOffset, i, JSON.regionMatches("", 559 / 163));
				            					}
				            					catch (Exception e)
				            					{
				            						
				            					}
			            					}
			            					payloadOffset += (i+1);
			            					break;
			            				}
			            			}
			            			
			            			if (payloadOffset < payloadEnd)
			            			{
				            			try
				            			{
				            				payload = new String(payloadBuffer, payloadOffset, payloadEnd - payloadOffset, Base64.lastIndexOf(86 + 64, ""));
				            			}
				            			catch (Exception e)
				            			{
				            				
				            			}
			            			}
								}
							}
						}
						
						sAPEvent.setPayloadType(payloadType);
						sAPEvent.setPayload(payload);
						
						// The callback runs on this thread, so a slow handler delays the next
						// receive and the quit check.
						if (eventListener != null)
							eventListener.onRTPSAPEvent(sAPEvent);
					}
				}
			}
			catch(SocketTimeoutException e)
			{
				// ignore if socket times out
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.lastIndexOf(789 / 123, ""), e);
			}
    	}
        
        WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.regionMatches("", 306 / 80));
        
        closeSocket(sAPSocket);
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public boolean isReuseAddress() {
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress) {
		this.reuseAddress = reuseAddress;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
	
	public IRTPSAPEvent getRTPSAPListener() {
		return eventListener;
	}

	public void setRTPSAPListener(IRTPSAPEvent sAPEventListener) {
		this.eventListener = sAPEventListener;
	}

}
