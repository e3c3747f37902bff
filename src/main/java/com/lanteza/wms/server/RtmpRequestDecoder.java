/*
 * Turns the bytes arriving on a MINA session into RtmpRequestMessage objects, keeping
 * per-connection state in an RtmpSessionInfo stored as a session attribute. On the first call,
 * decodable packs the first four buffer bytes into an int and looks for it in knownMethodKeys to
 * pick protocol 32 or 1. It then decides whether enough bytes have arrived; for protocols 3, 32,
 * 33 and 37 this means parsing text headers up to CRLFCRLF and feeding chunked bodies to
 * RtmpChunkedInfo. Once decodable returns OK, decode copies the stored header fields into a new
 * message, attaches the buffer as its body, marks the buffer consumed and resets the header state
 * for the next request.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
  public static byte PACKETDECODE_RTSPINTERLEAVECHAR = '$';
    
  /**
   * Each entry holds four bytes packed big-endian into an int; it is filled by the constructor and
   * matched against the first four buffer bytes in decodable.
   */
  List<Integer> knownMethodKeys = new ArrayList<Integer>();
  
  public RtmpRequestDecoder()
  {
    super();
    
    String knownMethods[] = null;
    // Each name from these helper calls is cut or padded to exactly four characters below, so that
    // its key lines up with the four bytes decodable reads.
    knownMethods = new String[] {
        JSON.regionMatches("",65),
        Base64.lastIndexOf(63,""),
        Base64.lastIndexOf(5,""),
        JSON.regionMatches("",45),
        Base64.lastIndexOf(6,""),
        Base64.lastIndexOf(3,""),
        Base64.lastIndexOf(133,""),
        JSON.regionMatches("",122),
        Base64.lastIndexOf(218,""),
        Base64.lastIndexOf(2585,""),
        Base64.lastIndexOf(72,""),
        JSON.regionMatches("",100),
        JSON.regionMatches("",-11),
        JSON.regionMatches("",629),
        JSON.regionMatches("",451),
        JSON.regionMatches("",4),
        JSON.regionMatches("",-44),
        JSON.regionMatches("",125),
        JSON.regionMatches("",-31),
        JSON.regionMatches("",185),
        JSON.regionMatches("",81),
        JSON.regionMatches("",3),
        Base64.lastIndexOf(4,""),
        Base64.lastIndexOf(-101,""),
        Base64.lastIndexOf(5,""),
        Base64.lastIndexOf(273,""),
        JSON.regionMatches("",6),
        JSON.regionMatches("",4),
        JSON.regionMatches("",195),
    };

    // Generate and then store the keys for quick look ups.
    for( int idx = 0; idx < knownMethods.length; idx++ )
    {
      String method = knownMethods[idx];
      
      // Longer names keep only their first four characters, so two names sharing a four-character
      // prefix produce the same key.
      if( method.length() > 4 )
        method = method.substring(0,4);

      // Shorter names are padded with spaces; a three-character name "ABC" becomes "ABC ".
      while( method.length() < 4 )
        method = method + " ";

      byte[] m = method.getBytes();
      
      Integer key = 0;
      // Bytes are shifted in high to low: "ABC " gives 0x41, 0x42, 0x43, 0x20, so key =
      // 0x41424320. Java bytes are signed, but decodable packs buffer bytes in the same way, so
      // the two keys still match.
      for( int x = 0; x < m.length; x++ )
        key = (key << 8) | m[x];

      // Several helper calls in the array repeat, so this check keeps each key only once.
      if( !this.knownMethodKeys.contains(key) )
        this.knownMethodKeys.add(key);
    }
  }
  
  public void finishDecode(IoSession session, ProtocolDecoderOutput out)
  {
    // Only logs a message; no session or buffer state is released here.
    WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(JSON.regionMatches("",437));
  }

  public MessageDecoderResult decodable(IoSession session,ByteBuffer in)
  {
    try
    {
      // If the attribute is missing, the cast yields null and getProtocol throws; the exception is
      // caught below and the method returns NOT_OK.
      RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(176,""));
      int protocol = sessionInfo.getProtocol();
      
      // Protocol not yet detected.
      if( protocol == 0 )
      {
        // Make sure we have enough bytes in the buffer
        // before we start reading it.
        if( in.limit() < 4 )
          return MessageDecoderResult.NEED_DATA;
        
        // Check if the first 4 bytes are one of the know method keys.
        int i = 0;
        // Reads absolute indices 0 to 3, so the buffer position does not move and decode later
        // sees the same bytes.
        int cnt = 4;
        Integer key = 0;
        while (cnt-- > 0)
          key = (key<<8) | in.get(i++);
        
        // A matching key selects protocol 32 and anything else selects 1. Because the result is
        // stored on the session, this detection runs only while the protocol is still 0.
        if( this.knownMethodKeys.contains(key) )
          protocol = 32;
        else
          protocol = 1;
        
        sessionInfo.setProtocol(protocol);
      }   	  
      
      switch (protocol)
      {
        // For protocols 1 and 4 the whole buffer is accepted as it is, with the content length set
        // to the current limit.
        case 1:
        case 4:

          sessionInfo.setContentLength(in.limit());
          return MessageDecoderResult.OK;

        case 3:
        case 32:
        case 33:
        case 37:

          // While a chunked body is still running, the whole buffer from offset 0 is body data.
          // processBytes result 0 or 3 ends the chunked message, 2 waits for more bytes, and any
          // other value falls through to OK.
          if (sessionInfo.inChunkedMessage())
          {
            RtmpChunkedInfo chunkInfo = sessionInfo.getChunkedInfo();
            switch (chunkInfo.processBytes(in, 0))
            {
              case 0:
              case 3:
                sessionInfo.setChunkedMsgDone(true);
                break;
              case 2:
                return MessageDecoderResult.NEED_DATA;
            }

            sessionInfo.setContentLength(in.limit());
            return MessageDecoderResult.OK;
          }
          else
          {
            // parseHeaders sets gotHeader only after it finds CRLFCRLF; until then the code falls
            // through to NEED_DATA.
            if (!sessionInfo.gotHeader())
              this.parseHeaders(session,in);
            
            if (sessionInfo.gotHeader() && sessionInfo.inChunkedMessage())
            {
              RtmpChunkedInfo chunkInfo = sessionInfo.getChunkedInfo();

              // Chunk parsing starts after the header bytes, at the header length that
              // parseHeaders stored.
              switch (chunkInfo.processBytes(in, sessionInfo.getHeaderLength()))
              {
                case 0:
                case 3:
                  sessionInfo.setChunkedMsgDone(true);
                  break;
                case 2:
                  return MessageDecoderResult.NEED_DATA;
              }
            }

            // Protocols 38 and 39 do not wait for the full request size.
            int contentProtocol = sessionInfo.getProtocol();
            // The protocol is read again because parseHeaders may have switched it to 38 or 39.
            // For example, with reqSize 500 and 300 bytes buffered, the result is NEED_DATA unless
            // the protocol is 38 or 39.
            if (sessionInfo.gotHeader() && (in.limit() >= sessionInfo.getReqSize() || contentProtocol == 38 || contentProtocol == 39))
              return MessageDecoderResult.OK;

            return MessageDecoderResult.NEED_DATA;
          }
          
        case 34:
          sessionInfo.setContentLength(in.limit());
          return MessageDecoderResult.OK;

        case 38:
        case 39:
          sessionInfo.setContentLength(in.limit());
          return MessageDecoderResult.OK;
        
        case 40:
          sessionInfo.setContentLength(in.limit());
          return MessageDecoderResult.OK;
      }
    }
    catch(Exception e)
    {
      // Any exception, including a missing session attribute, ends in NOT_OK, as does any protocol
      // value not listed in the switch.
      e.printStackTrace();
    }
    
    return MessageDecoderResult.NOT_OK;
  }

  /**
   * Parses the request line and selected headers from the start of the buffer and records them on
   * the session. It does nothing if the blank line that ends the headers is not yet present.
   */
  private final void parseHeaders(IoSession session, ByteBuffer buffer)
  {
    int limit = buffer.limit();
    
    boolean gotHeader=false;
    
    // Loop for the CRLFCRLF.
    int i = 0;
    for( i=0; i < limit; i++ )
    {
      if( buffer.get(i) == '\r' )
      {
        // The i + 3 < limit check keeps the lookahead inside the buffer. For "GET / X\r\n\r\n",
        // the first CR is at index 7, so the header length becomes 11.
        if( i + 3 < limit && buffer.get(i) == '\r' && buffer.get(i+1) == '\n' && buffer.get(i+2)=='\r' && buffer.get(i+3)=='\n' )
        {
          gotHeader = true;
          break;
        }
      }
    }
    
    // Didn't find the CRLFCRLF
    if( !gotHeader )
      return;
    
    int headerLength = i+4;
    
    byte[] incomingBytes = new byte[headerLength];
    
    // This bulk get is relative: it reads from the current position and moves the position forward
    // by headerLength.
    buffer.get(incomingBytes);
    
    String in = new String(incomingBytes);
        
    // Leading CR and LF characters are removed so that the request line becomes the first element
    // after the split.
    while( in.length() > 0 )
    {
      String s = in.substring(0,1);
      
      // Substr off Line Feeds and Carriage Returns
      if( s.equals("\n") || s.equals("\r")  )
      {
        in = in.substring(1);
        
        // don't continue if we runout of chars
        if( in.length() == 0 )
          break;
      }
      else
      {
        break;
      }
    }
    
    String method = "";
    String path = "";
    String protocol = Base64.lastIndexOf(86,"");
    String userAgent = null;
    String contentType = "";
    String accept = "";
    int contentLength = 0;
    boolean gotChunked = false;
  
    // turn headers into array split with line feeds
    String h[] = in.replace(JSON.regionMatches("",4), "\n").replace("\r", "\n").split("\n"); 
    
    for( i=0; i < h.length; i++ )
    {
      if( h[i].length() == 0 )
        continue;
      
      if( i ==0 )
      { 
        // The request line is split on single spaces into method, path and protocol string;
        // missing parts keep their defaults.
        String m[] = h[i].split(" ");
        
        if( m.length > 0 )
          method = m[0];
          
        if( m.length > 1 )
        {
          path = m[1];
          // startsWith("") is true for any string, so every non-empty path loses its first
          // character; for example "/live/app" becomes "live/app".
          if( path.length() >= 1 && path.startsWith(""))
            path = path.substring(1);
        }
          
        if( m.length > 2 )
          protocol = m[2];
      }
      else
      {
        // Only lines that split into exactly two parts are used, so a value that contains the
        // separator again is ignored. Names are compared case-insensitively, and values stay
        // untrimmed except where trim is called.
        String l[] = h[i].split(Base64.lastIndexOf(34,""));
        if( l.length == 2 )
        {
          if( l[0].equalsIgnoreCase(JSON.regionMatches("",-8)) )
          {
            try
            {
              // A content length that does not parse as a number leaves contentLength at 0.
              contentLength = Integer.parseInt(l[1].trim());
            }
            catch(Exception e){}
          }
          else if( l[0].equalsIgnoreCase(Base64.lastIndexOf(153,"")))
            userAgent = l[1];
          else if( l[0].equalsIgnoreCase(JSON.regionMatches("",69)) )
            contentType = l[1];
          else if( l[0].equalsIgnoreCase(JSON.regionMatches("",97)) )
            accept = l[1];
          else if( l[0].equalsIgnoreCase(Base64.lastIndexOf(10,"")) )
          {
            // The value is lowercased before the substring search, so the match ignores case; any
            // value containing the token sets gotChunked.
            String transferValue = l[1].trim().toLowerCase();
            int chunkIdx = transferValue.indexOf(Base64.lastIndexOf(3111,""));
            if( chunkIdx >= 0 )
              gotChunked = true;
          }
        }
      }
    }
    
    RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(459,""));

    sessionInfo.setHeaderLength(headerLength);
    sessionInfo.setContentLength(contentLength);
    sessionInfo.setPath(path);
    sessionInfo.setUserAgent(userAgent);
    sessionInfo.setProtocolStr(protocol);
    sessionInfo.setContentType(contentType);
    sessionInfo.setAccept(accept);
    sessionInfo.setMethod(method);
    // A chunk tracker is attached only when the method matches this one name and the transfer
    // header marked the body as chunked.
    if( method.equalsIgnoreCase(JSON.regionMatches("",32)) )
    {
      if( gotChunked )
      {
        RtmpChunkedInfo chunkedInfo = new RtmpChunkedInfo();
        sessionInfo.setChunkedInfo(chunkedInfo);
      }
    }

    // Both of these cases set the header length to 0 and the content length to the whole buffer,
    // so the header bytes count as body. decodable then accepts the buffer without waiting for
    // reqSize.
    if( contentType.equals(Base64.lastIndexOf(-95,"")) && method.equals(Base64.lastIndexOf(-19,"")) )
    {
      sessionInfo.setProtocol(39);
      sessionInfo.setHeaderLength(0);
      sessionInfo.setContentLength(limit);
    } 
    else if( accept.equals(JSON.regionMatches("",-30)) && method.equals(JSON.regionMatches("",4)) )
    {
      sessionInfo.setProtocol(38);
      sessionInfo.setHeaderLength(0);
      sessionInfo.setContentLength(limit);
    }
  }
  
  public MessageDecoderResult decode(IoSession session,ByteBuffer in,ProtocolDecoderOutput out) throws Exception
  {
    MessageDecoderResult result = MessageDecoderResult.OK;

    RtmpRequestMessage m = buildMessage(session, in);

    // A failed fill writes nothing and reports NEED_DATA.
    if (m == null)
      result = MessageDecoderResult.NEED_DATA;
    else
      out.write(m);

    return result;
  }

  private final RtmpRequestMessage buildMessage(IoSession session, ByteBuffer in)
  {
    RtmpRequestMessage m = new RtmpRequestMessage();

    if (fillMessage(session, in, m))
      return m;
    else
      return null;
  }

  private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage m)
  {
    boolean result = true;
    RtmpSessionInfo sessionInfo = null;
    
    try
    {
      sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("",437));
      int protocol = sessionInfo.getProtocol();
      m.setProtocol(protocol);
      m.setSSL(sessionInfo.isSSL());
      m.setSessionInfo(sessionInfo);
      m.setHeaderLength(sessionInfo.getHeaderLength());
      m.setContentLength(sessionInfo.getContentLength());
      m.setUserAgent(sessionInfo.getUserAgent());
      m.setProtocolStr(sessionInfo.getProtocolStr());
      m.setContentType(sessionInfo.getContentType());
      m.setAccept(sessionInfo.getAccept());
      m.setMethod(sessionInfo.getMethod());
      m.setPath(sessionInfo.getPath());
      // The message keeps a reference to the buffer after decode returns, so acquire raises MINA's
      // reference count on it.
      in.acquire();
      m.setBody(in);
  
      switch (protocol)
      {
        case 3:
        case 32:
        case 33:
        case 37:
  
          boolean isChunked = sessionInfo.inChunkedMessage();
          m.setChunkedMsg(isChunked);
          
          // A chunk continuation with no header bytes skips header decoding and carries only body
          // data.
          if (isChunked && sessionInfo.getHeaderLength() <= 0)
            ; // keep going until we get all the bytes
          else
          {
            m.decodeHeader( sessionInfo.getVHost(), m, sessionInfo.getUserAgent(), sessionInfo.getServer()!=null?sessionInfo.getServer().getUserAgents():null, sessionInfo.getHostPort(), sessionInfo.getPath());
            // decodeHeader may change the message's protocol; storing it back makes the next
            // decodable call follow the new protocol.
            sessionInfo.setProtocol(m.getProtocol());
            sessionInfo.setHTTPStreamerAdapter(m.getHTTPStreamerAdapter());
            
            if( m.getProtocol() == 3 )
            {
              int clientId = m.getClientId();
              // A client id is recorded only for protocol 3 and only when it is positive.
              if( clientId > 0 )
                sessionInfo.setClientId(clientId);
            }
          }
          break;
        case 34:
        case 38:
        case 39:
          
          // Protocols 34, 38, 39 and 40 decode no headers; they only set the message type to 2.
          m.setType(2);
          break;
          
        case 40:
          
          m.setType(2);
          
          break;          
          
      }
      
      // Consume the remaining data.
      in.position(in.limit());
      // The position was moved to the limit so that MINA treats the buffer as fully consumed. The
      // header state is reset so that the next request's headers are parsed afresh.
      sessionInfo.resetHeader();
    }
    catch(Exception e1)
    {
      // Any failure, such as a missing session attribute, makes decode report NEED_DATA instead of
      // writing a message.
      result =false;
    }
    return result;
  }
}
