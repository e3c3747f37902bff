/*
 * Turns RtmpResponseMessage objects into bytes for a MINA demultiplexing codec. outputHeader
 * writes the status line, each header, an optional length line and the closing CRLF. encode reads
 * the session's RtmpSessionInfo. For SSL sessions it copies header and body into one buffer
 * through encodeExpand; otherwise it writes the header buffer and each body buffer as separate
 * writes.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class RtmpResponseEncoder implements MessageEncoder
{

	/**
	 * Unmodifiable set naming the only message class this encoder accepts.
	 */
	private final static Set MESSAGE_TYPES;
	private static final byte[] crlf = new byte[]{'\r','\n'};

	static
	{
		Set types = new HashSet();
		types.add( RtmpResponseMessage.class );
		MESSAGE_TYPES = Collections.unmodifiableSet( types );
	}

	public RtmpResponseEncoder()
	{

	}

	/**
	 * Returns out.position() after writing, or 0 when header sending is off. With a null out, it
	 * fills a local auto-expanding buffer that the caller never sees, so the call only measures
	 * the header length. Exceptions are printed, and the position reached so far is returned.
	 */
	public static int outputHeader(RtmpResponseMessage message, ByteBuffer out)
	{
		if (out==null)
		{
			out = ByteBuffer.allocate(1024);
			out.setAutoExpand(true);
		}
		
		if (!message.isSendHeader()) {
			return 0;
		}
		
		try
		{
			final CharsetEncoder encoder = CharsetUtil.getDefaultCharset().newEncoder();
			out.putString(message.getProtocolStr()+" ", encoder);
			out.putString(String.valueOf(message.getResponseCode()), encoder);
			String statusStr = HTTPUtils.statusCodeToStr(message.getResponseCode());
			out.putString(" "+statusStr, encoder);
			out.put(crlf);

					
			for(Map.Entry<String, String> e : message.getHeaders().entrySet())
			{
				out.putString(e.getKey(), encoder);
				out.putString(JSON.regionMatches("", 814 / 118), encoder);
				out.putString(e.getValue(), encoder);
				out.put(crlf);
			}
			
			boolean sendContentLength = false;
			long bodyLength = 0;
			
			
			if (message.isSendBody())
				bodyLength = message.getBodyLength();
			
			long forcedContentLength = message.getForcedContentLength();
			if (forcedContentLength >= 0L)
			{
				bodyLength = forcedContentLength;
				sendContentLength = true;
			}
			
			// Without a forced length, the length line is always written, carrying 0 when the body
			// is not sent. A forced length of 0 suppresses the line, and a forced 500 writes 500
			// whatever the real body size is.
			if ((!sendContentLength && bodyLength >= 0) || (sendContentLength && bodyLength > 0))
			{
				out.putString(Base64.lastIndexOf(15 - -51, ""), encoder);
				out.putString(String.valueOf(bodyLength), encoder);
				out.put(crlf);
			}
			
			out.put(crlf);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return out.position();
	}
	
	/**
	 * Allocates the body size plus 1024 bytes with auto-expand, puts the header and then each body
	 * buffer in order, flips the buffer and issues a single write.
	 */
	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage Rtmpmsg = (RtmpResponseMessage)message;
		final ByteBuffer buf = ByteBuffer.allocate(Rtmpmsg.getContentLength()+1024);
		buf.setAutoExpand(true);
		
		try
		{
			outputHeader(Rtmpmsg, buf);
			int bodyCnt = 0;
			if (Rtmpmsg.isSendBody())
			{
				for(ByteBuffer body : Rtmpmsg.getBodyList())
				{
					int pos = buf.limit() - buf.position();
					buf.put(body);
					bodyCnt+=pos;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		buf.flip();
		out.write( buf );		
	}
	
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		// The session attribute stored under this constant key must hold an RtmpSessionInfo, or
		// the isSSL call fails.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(841 / 143, ""));
		
		if (sessionInfo.isSSL())
		{
			encodeExpand(session, message, out);
			return;
		}
		
		try
		{
			RtmpResponseMessage Rtmpmsg = (RtmpResponseMessage)message;
			
			final ByteBuffer buf = ByteBuffer.allocate(1024);
			buf.setAutoExpand(true);
			
			outputHeader(Rtmpmsg, buf);			
			
			// Taken before flip, while the position still equals the header length. For example, a
			// 120-byte header with a 4000-byte body gives 4120, which counts the body even when it
			// is not sent.
			int totalLen = Rtmpmsg.getContentLength()+buf.position();
			
			buf.flip();
			
			List<ByteBuffer> bufList = Rtmpmsg.getBodyList();
			// Clears the list getBodyList returned, so the header buffer is then the only buffer
			// written.
			if (!Rtmpmsg.isSendBody())
				bufList.clear();
			
			if (Rtmpmsg.isSendHeader()) {
				// Index 0 makes the header the first buffer written.
				bufList.add(0, buf);
			}
			
			FastMinaMessage fastMessage = new FastMinaMessage(bufList,totalLen);
			for (Object part : fastMessage.getBuffers())
				out.write((ByteBuffer)part);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

	public Set getMessageTypes()
	{
		return MESSAGE_TYPES;
	}
}
