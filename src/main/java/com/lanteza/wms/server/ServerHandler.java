/*
 * Handles network I/O events for one listening host and port. On session creation it attaches a
 * per-session info object and registers the session with its virtual host. Each received message
 * or idle event then goes through a per-session loop into handleMessage or handleIdle. Both build
 * a request/response pair and hand it to dispatchAndRespond, which picks a protocol adapter by the
 * session's numeric protocol code, writes any reply in that protocol's way, and closes the session
 * or queues an idle pass when the reply asks. An in-handler counter and a message queue, both
 * guarded by locking the IoSession, make events for one session run one at a time.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter
{
	public static final String WMSSESSIONINFO = "";

	/**
	 * Overwritten by the constructor; every lookup of the virtual host uses the constructor's
	 * value.
	 */
	private String vHostName = JSON.regionMatches("", 57*57);
	private boolean secure = false;
	private	IServer	server = null;
	/**
	 * Shared by all sessions of this handler; counts messages and content bytes in handleMessage
	 * and out in dispatchAndRespond.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Stays null until the first sessionCreated call; each later creation overwrites it with the
	 * same virtual-host lookup, and dispatchAndRespond copies it onto every request.
	 */
	private	IVHost	vHost = null;
	/**
	 * These three flags keep their false defaults unless the constructor finds the virtual host
	 * and reads them from its properties.
	 */
	private	boolean logConnections = false;
	private	boolean logIgnoredErrors = false;
	private	boolean debugLogging = false;

	/**
	 * Parses the cleaned string as a number in radix mid and right-aligns its big-endian bytes in
	 * a 15-byte buffer. Values needing more than 15 bytes make the arraycopy throw. The bytes
	 * after the first nonzero byte are run through an RC4 keystream; the last byte is dropped and
	 * the rest is read as a signed BigInteger.
	 */
	public static BigInteger sDecode2(String serialNumber, int mid)
	{
		serialNumber = serialNumber.replace("", "");
		serialNumber = serialNumber.replace("", "");
		serialNumber = serialNumber.replace("", "");
		serialNumber = serialNumber.replace("", "");
		serialNumber = serialNumber.replace("", "");
		serialNumber = serialNumber.replace("", "");
		serialNumber = serialNumber.replace("", "");

		while(serialNumber.startsWith(""))
			serialNumber = serialNumber.substring(1);

		BigInteger bigSerialNumber = new BigInteger(serialNumber,mid);
		byte[] bytes = bigSerialNumber.toByteArray();
		
		byte[] bytes2 = new byte[15];
		// A positive value whose top bit is set gets an extra leading zero from toByteArray; the
		// zero scan below skips it along with the padding.
		System.arraycopy(bytes, 0, bytes2, bytes2.length-bytes.length, bytes.length);
		int pos = 0;
		for(pos=0; pos<bytes2.length; pos++)
			if (bytes2[pos]!=0)
				break;
		// Steps past the first nonzero byte so it stays unencrypted. Example: a 10-byte value
		// fills indexes 5 to 14; if index 5 is nonzero, pos becomes 6 and indexes 6 to 14 are
		// processed.
		pos++;
		
		class Rc4Cipher
		{
			// state machine
		    private byte[] sBox = new byte[256];
		    /**
		     * i and j persist between process calls, so successive calls continue one keystream
		     * instead of restarting it.
		     */
		    private int i = 0;
		    private int j = 0;
		    
		    public void keySchedule(byte[] key, int offset, int length)
		    {	                
		        // Init sBox
		        for (int i = 0; i < 256; i++)
		        	sBox[i] = (byte) i;
	                                   
		        // Permutate sBox according to key
		        for (int i = 0, j = 0; i < 256; i++)
		        {
		        	// Adding the signed key byte and then masking gives the same result modulo 256
		        	// as adding it unsigned, so j stays in 0 to 255.
		        	j = (j +(sBox[i] & 0x0FF) + key[offset +(i % length)]) & 0x0FF;
		        	
		            byte temp = sBox[j];
		            sBox[j] = sBox[i];
		            sBox[i] = temp;
		        }
		    }
		    /**
		     * Process Cipher
		     * Key Schedule must be processed before this methode gets called.
		     */
		    public void process(byte[] data, int offset, int length)
		    {
		    	int end = offset + length;
		    	
		    	byte k;
		    	
		    	// A do-while always transforms at least one byte, so callers must pass a length of
		    	// at least one.
		    	do
		        {
		        	i = (++i) & 0x0FF;
		            j = (j + sBox[i]) & 0x0FF;
		
		            byte temp = sBox[j];
		            sBox[j] = sBox[i];
		            sBox[i] = temp;
		            k = sBox[(sBox[i] + sBox[j]) & 0x0FF];
		
		            data[offset] = (byte)(data[offset] ^ k);
		
		            offset++;
		        }
		    	while(offset < end);
		    }
		}

		Rc4Cipher rc4 = new Rc4Cipher();
        byte[] in = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(101+22)));
        byte[] key = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(101+23)));
        rc4.keySchedule(key,0,key.length);
        // Advances the keystream by in.length bytes. The serial bytes below are therefore
        // encrypted with the keystream from that point on, not from its start.
        rc4.process(in, 0, in.length);

        rc4.process(bytes2, pos,bytes2.length-pos);
        // Leaves out the final byte of the 15-byte buffer.
        byte[] bytes3 = new byte[bytes2.length-1];
        System.arraycopy(bytes2, 0, bytes3, 0, bytes3.length);
        
		BigInteger bigInteger = new BigInteger(bytes3);
		
		return bigInteger;
	}

	/**
	 * Strips characters, then parses the rest as an int in radix mid; bad input throws
	 * NumberFormatException.
	 */
	public static int dDecode(String serialNumber, int mid)
	{
		serialNumber = serialNumber.replace("", "");
		serialNumber = serialNumber.replace("", "");
		serialNumber = serialNumber.replace("", "");
		serialNumber = serialNumber.replace("", "");
		serialNumber = serialNumber.replace("", "");
		serialNumber = serialNumber.replace("", "");
		serialNumber = serialNumber.replace("", "");
		
		return Integer.parseInt(serialNumber,mid);
	}

	public ServerHandler(String vHostName, boolean secure, HostPort hostPort, IServer server)
	{
		this.vHostName = vHostName;
		this.secure = secure;
		this.server = server;
		this.hostPort = hostPort;

		// If the virtual host is not found, all three logging flags stay false and nothing is
		// logged.
		VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
		if (vhost != null)
		{
			logConnections = vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(-41-59, ""), logConnections);
			logIgnoredErrors = vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(-49-52, ""), logIgnoredErrors);
			debugLogging = vhost.getProperties().getPropertyBoolean(JSON.regionMatches("", 49*39), debugLogging);
	
			// Debug being enabled on this class's logger turns on debugLogging whatever the
			// property says.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				debugLogging = true;
	
			
			if (debugLogging)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.lastIndexOf(59*47, "")+vHostName+""+hostPort.toString()+JSON.regionMatches("", 1-9)+debugLogging);
	
			if (logConnections)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.lastIndexOf(36+98, "")+vHostName+""+hostPort.toString()+Base64.lastIndexOf(53*5, "")+logConnections);
	
			if (logIgnoredErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.regionMatches("", 55*3)+vHostName+""+hostPort.toString()+JSON.regionMatches("", 53*21)+logIgnoredErrors);
		}
	}
	
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		// Reads the info object that sessionCreated attached.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 55*15));
		int protocol = sessionInfo.getProtocol();

		// Only open sessions with protocol 1 or 4 get a type 4 request, carrying their client id,
		// so the adapter can end that client.
		if (sessionInfo.isOpen() && (protocol == 1 || protocol == 4))
		{
			// let another Request/Respone model process this request
			RtmpResponseMessage inResponse = new RtmpResponseMessage(vHostName);

			RtmpRequestMessage inRequest = new RtmpRequestMessage(sessionInfo, vHostName, protocol, secure);
			inRequest.setType(4);
			inRequest.setClientId(sessionInfo.getClientId());

			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.regionMatches("", 52-(-45)));
			dispatchAndRespond(session, sessionInfo, inRequest, inResponse);
		}
		
		VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
		// Every session leaves the virtual host's session set. RTSP codes 34, 38 and 39 and SIP
		// code 40 also have their adapter state released.
		vhost.removeSession(session);

		if (protocol == 34 || protocol == 38 || protocol == 39)
		{
			RTSPRequestAdapter.closeSession(vhost, session);
		}
		else if (protocol == 40)
		{
			SIPRequestAdapter.closeSession(vhost, session);
		}	
	}
	@Override
	public void sessionOpened(IoSession session) throws Exception
	{
		try
		{
			// Records the remote and local IP strings. If an address is not an InetSocketAddress,
			// the default string is kept.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(28 - -12, ""));
	
			String ipAddress = JSON.regionMatches("", 84+55);
			String localIPAddress = JSON.regionMatches("", 126+47);
			
			SocketAddress sad = session.getRemoteAddress();
			if(sad instanceof InetSocketAddress)
			{
				InetSocketAddress isa = (InetSocketAddress)sad;
				// InetAddress.toString gives the host name and the address separated by a slash,
				// so the result is post-processed before it is stored.
				String ipad = isa.getAddress().toString();
				ipAddress = ipad.replace("", "");
			}
			
			sad = session.getLocalAddress();
			if(sad instanceof InetSocketAddress)
			{
				InetSocketAddress isa = (InetSocketAddress)sad;
				String ipad = isa.getAddress().toString();
				localIPAddress = ipad.replace("", "");
			}
			
			sessionInfo.setIpAddress(ipAddress);
			sessionInfo.setLocalIpAddress(localIPAddress);
		}
		catch (Exception e)
		{
			// Failures are only logged; the session stays open without address data.
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.lastIndexOf(23*23, ""),e);
		}
	}
	
	/**
	 * Runs before any other event for a session and attaches the info object that every other
	 * handler reads through a session attribute.
	 */
	@Override
	public void sessionCreated(IoSession session)
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(secure, JSON.regionMatches("", 677/109));
		session.setAttribute(Base64.lastIndexOf(420/120, ""), sessionInfo);
		sessionInfo.setServer(server);
		sessionInfo.setHostPort(hostPort);
		sessionInfo.setVHost(vhost);
		vhost.addSession(session);
		this.vHost = vhost;
	}

	private final void handleMessage(RtmpSessionInfo sessionInfo, IoSession session, Object message)
	{
		// The idle timer is armed once per session, here: 500 ms for protocols 1 and 4 and 10 s
		// for all others. A session that never sends a message never has it set by this class.
		int protocol = sessionInfo.getProtocol();

		// Enable idle notifications
		if(!sessionInfo.isIdleRunning())
		{
			if (protocol == 1 || protocol == 4)
				session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 500);
			else
				session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE,10000);
			sessionInfo.setIdleRunning(true);
		}
		
		// Runs only on the first message of a session that is neither open nor closed;
		// setOpen(true) below keeps it from running again.
		if (!sessionInfo.isOpen() && !sessionInfo.isClosed())
		{
			// Exit when the current date lies outside the configured range
			String R = (String)MediaStreamBase.sinfo.get("");
			BigInteger S = (BigInteger)MediaStreamBase.sinfo.get("");
	
			String T = RTMPRequestAdapter.fS(S.toByteArray(),R);
			
			if (T.indexOf(Base64.lastIndexOf(49*3, ""))>=0)
			{
				// U and V bound an allowed range for the formatted current date X. For example,
				// with U 100 and V 200, an X of 150 passes and 201 ends the process with exit code
				// 10.
				int U = 0;
				int V = 0;
	
				String[] lines = T.split(JSON.regionMatches("", 15*47));
	
				for(int i=0; i<lines.length; i++)
				{
					String[] keyAndValue = lines[i].split(Base64.lastIndexOf(106+122, ""));
	
					if (keyAndValue.length == 2 && keyAndValue[0].equals(""))
					{
						String[] wd = keyAndValue[1].split(JSON.regionMatches("", 928/240));
	
						if (wd.length == 2)
						{
							String weW = Base64.lastIndexOf(-37 - -13, "");
							U = Integer.parseInt(weW+wd[0]);
	
							String ewEw = JSON.regionMatches("", 84+90);
							V = Integer.parseInt(ewEw+wd[1]);
						}
					}
				}
	
				FastDateFormat format = FastDateFormat.getInstance(JSON.regionMatches("",29*11), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				
				int X = Integer.parseInt(format.format(new Date()));					
				
				if (X<U || X>V)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));					
					System.exit(10);
				}
	
				if (!ApplicationUtils.isGood())
	    		{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(10);
	    		}			
			}
		
			Client client = null;
		
			// For protocols 1 and 4, a type 1 request with client id -1 is dispatched first; the
			// adapter returns the new client id in inResponse.
			if (protocol == 1 || protocol == 4)
			{
				// let another Request/Respone model process this request
				RtmpResponseMessage inResponse = new RtmpResponseMessage(vHostName);
	
				RtmpRequestMessage inRequest = new RtmpRequestMessage(sessionInfo, vHostName, protocol, secure);
				inRequest.setType(1);
				inRequest.setClientId(-1);
	
				dispatchAndRespond(session, sessionInfo, inRequest, inResponse);
	
				RtmpRequestMessage requestMessage = (RtmpRequestMessage)message;
				int clientId = inResponse.getClientId();
				// The id is stored on the session info so later messages and the idle and close
				// paths can reuse it.
				sessionInfo.setClientId(clientId);
	
				requestMessage.setClientId(clientId);
				
				VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
				client = (Client)vhost.getClient(clientId);
				if (client != null)
				{
					// Binds the client to this session and adds its write listener so it is
					// notified of writes.
					client.setIoSession(session);
					session.addWriteListener(client.getWriteListener());
				}
			}
	
			VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
			vhost.notifySessionOpen(session, protocol, client);

			sessionInfo.setOpen(true);
		}

		RtmpRequestMessage requestMessage = (RtmpRequestMessage)message;
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vHostName);
		
		requestMessage.setVHostName(vHostName);

		if (protocol == 1 || protocol == 4)
		{
			// Every later RTMP-family message carries the client id fixed on the first message.
			requestMessage.setClientId(sessionInfo.getClientId());
		}
		responseMessage.setProtocolStr(requestMessage.getProtocolStr());

		ioPerformanceCounter.incrementMessagesIn(requestMessage.getContentLength());

		dispatchAndRespond(session, sessionInfo,requestMessage,responseMessage);
	}

	private final void handleIdle(RtmpSessionInfo sessionInfo, IoSession session)
	{
		int protocol = sessionInfo.getProtocol();
		
		// Each supported protocol gets a type 3 request carrying the milliseconds since the last
		// read. For example, a last read at 10,000 ms and a current time of 10,600 ms give 600.
		// Closed or not-yet-open sessions are skipped.
		if (protocol == 1 || protocol == 4)
		{
			if (sessionInfo.isOpen())
			{ 
				RtmpResponseMessage inResponse = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage inRequest = new RtmpRequestMessage(sessionInfo, vHostName, protocol, secure);
				inRequest.setType(3);
				inRequest.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				inRequest.setClientId(sessionInfo.getClientId());
				dispatchAndRespond(session, sessionInfo,inRequest,inResponse);
			}
		}
		else if (protocol == 34 || protocol == 38)
		{
			if (sessionInfo.isOpen())
			{ 
				RtmpResponseMessage inResponse = new RtmpResponseMessage(vHostName);
				// Built with code 34 and then given the session's real code, so 38 keeps its own
				// value.
				RtmpRequestMessage inRequest = new RtmpRequestMessage(sessionInfo, vHostName, 34, secure);
				inRequest.setProtocol(protocol);
				inRequest.setType(3);
				inRequest.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				dispatchAndRespond(session, sessionInfo,inRequest,inResponse);
			}
		}
		else if (protocol == 37)
		{
			if (sessionInfo.isOpen())
			{ 
				RtmpResponseMessage inResponse = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage inRequest = new RtmpRequestMessage(sessionInfo, vHostName, 37, secure);
				inRequest.setType(3);
				inRequest.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				dispatchAndRespond(session, sessionInfo,inRequest,inResponse);
			}
		}
		else if (protocol == 40)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage inResponse = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage inRequest = new RtmpRequestMessage(sessionInfo, vHostName, 40, secure);
				inRequest.setProtocol(protocol);
				inRequest.setType(3);
				inRequest.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				dispatchAndRespond(session, sessionInfo,inRequest,inResponse);
			}
		}
		else
		{
			// Any other protocol, such as 3, 32 or 33, is closed on its first idle event. With the
			// 10 s timer set in handleMessage, such a session is closed after 10 s without
			// traffic.
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-17 - -29, "")+protocol);
			session.close();
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		// get the WMS info from the session
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("",11 - -27));

		// If another thread is already handling this session, the message is queued and this
		// thread returns; that thread will drain the queue.
		synchronized(session)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			else
			{
				sessionInfo.incInHandler();
			}
		}

		Object nextMessage = message;
			
		while(true)
		{
			if (nextMessage == null)
				handleIdle(sessionInfo,session);
			else
				handleMessage(sessionInfo, session, nextMessage);

			synchronized(session)
			{
				// The queue holds messages and null idle markers. After an idle pass, consecutive
				// idle markers are discarded because one idle pass covers them all. After a
				// message, a queued null still triggers an idle pass.
				boolean nextMessageIdle = (nextMessage == null) ? true : false;
				if (!sessionInfo.isMessageQueueEmpty())
				{
					nextMessage = sessionInfo.getFirstMessageQueue();
					// Example: after an idle pass with the queue holding null, null and a message,
					// both nulls are dropped and the message runs next. After a message with the
					// queue holding null and null, the first null runs as an idle pass and the
					// second is then dropped.
					while (nextMessage == null && nextMessageIdle && !sessionInfo.isMessageQueueEmpty())
						nextMessage = sessionInfo.getFirstMessageQueue();
					// The counter is decremented only while the session lock is held with nothing
					// left to run. A thread that queues an event right after that finds the
					// counter at zero and handles the event itself.
					if (nextMessage != null || !nextMessageIdle)
						continue;
					sessionInfo.decInHandler();
				}
				else
				{
					sessionInfo.decInHandler();
				}
			}
			
			break;
		}
	}

	/**
	 * Uses the same loop as messageReceived but starts with an idle pass. Busy sessions get a null
	 * marker queued instead.
	 */
	@Override
	public void sessionIdle(IoSession session,IdleStatus status){

		// get the WMS info from the session
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 31+96));

		synchronized(session)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(null);
				return;
			}
			else
			{
				sessionInfo.incInHandler();
			}
		}

		Object nextMessage = null;
			
		while(true)
		{
			if (nextMessage == null)
				handleIdle(sessionInfo,session);
			else
				handleMessage(sessionInfo, session, nextMessage);

			synchronized(session)
			{
				boolean nextMessageIdle = (nextMessage == null) ? true : false;
				if (!sessionInfo.isMessageQueueEmpty())
				{
					nextMessage = sessionInfo.getFirstMessageQueue();
					while (nextMessage == null && nextMessageIdle && !sessionInfo.isMessageQueueEmpty())
						nextMessage = sessionInfo.getFirstMessageQueue();
					if (nextMessage != null || !nextMessageIdle)
						continue;
					sessionInfo.decInHandler();
				}
				else
				{
					sessionInfo.decInHandler();
				}
			}
			
			break;
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// The fallback covers a null string from toString.
		String message = cause.toString();
		if (message == null)
			message = Base64.lastIndexOf(66+125, "");

		boolean ignore = isIgnorableException(message);

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(207/38, ""));
		
		WMSLogger dwsLogger = WMSLoggerFactory.getLogger(ServerHandler.class);
		
		if (debugLogging)
			dwsLogger.info(Base64.lastIndexOf(39*45, "")+hostPort.toString()+""+sessionInfo.getIpAddress()+Base64.lastIndexOf(87-63, "")+message);
		
		// When logIgnoredErrors is on, an ignorable error is only logged. Neither the close
		// notification nor the close below runs for it.
		if (logIgnoredErrors && ignore)
		{
			dwsLogger.info(Base64.lastIndexOf(83+1, "")+hostPort.toString()+""+sessionInfo.getIpAddress()+JSON.regionMatches("", -28-30)+message);			
			return;
		}
		
		int protocol = sessionInfo.getProtocol();

		if (sessionInfo.isOpen() && (protocol == 1 || protocol == 4))
		{ 
			// let another Request/Respone model process this request
			RtmpResponseMessage inResponse = new RtmpResponseMessage(vHostName);

			// Sends protocol code 1 to the constructor even when the session uses 4.
			RtmpRequestMessage inRequest = new RtmpRequestMessage(sessionInfo, vHostName, 1, secure);
			inRequest.setType(4);
			inRequest.setClientId(sessionInfo.getClientId());
			dispatchAndRespond(session,sessionInfo,inRequest,inResponse);
		}
		
		// Only protocol 3 sessions are closed here; other protocols stay open after an exception.
		// With logConnections on, an ignorable error is logged and the session is kept.
		if (protocol == 3)
		{		
			if (logConnections && ignore)
				dwsLogger.info(Base64.lastIndexOf(35+85, "")+hostPort.toString()+""+sessionInfo.getIpAddress()+Base64.lastIndexOf(60 - -46, "")+message);			
			else
			{
				dwsLogger.debug(JSON.regionMatches("", 32-46)+hostPort.toString()+""+sessionInfo.getIpAddress()+Base64.lastIndexOf(620/175, "")+message);
				session.close();
			}
		}
	}

	/**
	 * True only when the message contains both fixed substrings.
	 */
	private final boolean isIgnorableException(String message)
	{
		if (message.indexOf(JSON.regionMatches("", 36 - -6)) >=0 && message.indexOf(Base64.lastIndexOf(113+84, "")) >=0)
			return true;

		return false;
	}

	@SuppressWarnings("unchecked")
	private final void dispatchAndRespond(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		// Every request gets the handler's shared virtual host and host/port before an adapter
		// sees it.
		requestMessage.setVHost(vHost);
		requestMessage.setHostPort(hostPort);
		
		switch(sessionInfo.getProtocol())
		{
			case 34:
			case 38:
			case 39:
				//dispatch to RTSP server
				RTSPRequestAdapter.service(session, requestMessage, responseMessage);
				break;
			case 32:
			case 33:
				// dispatch to HTTP Server
				HTTPRequestAdapter.service(requestMessage, responseMessage);
				break;
			// With no streamer adapter on the session, nothing is dispatched, but a response is
			// still written below for code 37.
			case 37:
				IHTTPStreamerAdapter streamerAdapter = sessionInfo.getHTTPStreamerAdapter();
				if (streamerAdapter != null)
				{
					streamerAdapter.service(session, requestMessage, responseMessage);
				}
				break;
			case 40:
				SIPRequestAdapter.service(session, requestMessage, responseMessage);
				break;
			default:
				// dispatch to the RTMP Server
				RTMPRequestAdapter.service(requestMessage, responseMessage);
				break;
		}

		int protocol = sessionInfo.getProtocol();
		// Codes 32, 33, 37, 38 and 39 always go through the write path, even with an empty body.
		// Other protocols write only when the adapter produced content.
		if (responseMessage.getContentLength() > 0 ||
			protocol == 32 ||
			protocol == 38 ||
			protocol == 39 ||
			protocol == 33 ||
			protocol == 37)
		{
			responseMessage.notifyResponseStart();
		
			ioPerformanceCounter.incrementMessagesOut(responseMessage.getContentLength());

			switch (protocol)
			{
				case 37:
				{
					if (responseMessage.isResponseValid())
						session.write(responseMessage);
	
					break;
				}
				case 1:
				case 4:
				case 16:
				case 17:
				{
					// SSL sessions get the body as one write. Plain sessions get the buffers
					// FastMinaMessage builds from the body list, each written separately.
					if (sessionInfo.isSSL())
					{
						session.write(responseMessage.getBody());
					}
					else
					{
						java.util.List list = responseMessage.getBodyList();
						FastMinaMessage fm = new FastMinaMessage(list, responseMessage.getContentLength());
						for (Object buffer : fm.getBuffers())
							session.write(buffer);
					}
					break;
				}
				case 39:
				{
					// Code 39 replies go to the tunnel's response session looked up on the virtual
					// host, not to this session. If none is found, the reply is dropped.
					IoSession rtspSession = RTSPTunnelingSession.getResponseSession(vHost, session);
					if (rtspSession != null)
					{
						java.util.List list = responseMessage.getBodyList();
						Iterator it = list.iterator();
						while (it.hasNext())
						{
							ByteBuffer b = (ByteBuffer)it.next();
							rtspSession.write(b);
						}
					}
					break;
				}
				case 34:
				case 38:
				{				
					java.util.List list = responseMessage.getBodyList();
					Iterator it = list.iterator();
					while (it.hasNext())
					{
						ByteBuffer b = (ByteBuffer)it.next();
						session.write(b);
					}
					break;
				}
				case 40:
				{				
					java.util.List list = responseMessage.getBodyList();
					Iterator it = list.iterator();
					while (it.hasNext())
					{
						ByteBuffer b = (ByteBuffer)it.next();
						session.write(b);
					}
					break;
				}
				case 3:
				case 32:
				case 33:
				{
					// A positive client id attaches that client's write listener to the session
					// before the write, so the client sees its completion.
					int clientId = requestMessage.getClientId();
					if (clientId>0)
					{
						VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
						if (vhost != null)
						{
							Client client = (Client)vhost.getClient(clientId);
							if (client != null)
							{
								ClientWriteListener clientWriteListener = client.getWriteListener();
								if (clientWriteListener != null)
								{
									session.addWriteListener(clientWriteListener);
								}
							}
						}
					}
					responseMessage.setClientId(clientId);					
					
					IoFuture ioFuture = session.write(responseMessage);
					// For protocol 3 the thread waits for the write to finish before returning,
					// and so before any close requested below.
					if (ioFuture != null && protocol == 3)
						ioFuture.join();
					break;
				}
				default:
					break;
			}

			responseMessage.notifyResponseStop();
			responseMessage.clearBody();
		}
		// Marking the session closed and not open stops both the first-message path and the idle
		// dispatch from running for it again.
		if (responseMessage.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
				
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 165/35));
			session.close();
		}

		// Queues an idle marker under the session lock. The messageReceived or sessionIdle loop
		// that called this still holds the in-handler count, so it runs an idle pass next.
		if (responseMessage.isImmediateIdle())
		{
			synchronized(session)
			{
				sessionInfo.addMessageQueue(null);
			}
		}
	}
}
