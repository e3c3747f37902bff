/*
 * Holds the per-connection state of one streaming client and the operations the server runs on it.
 * Incoming request buffers are queued under the worker's monitor and handed to a worker on the
 * virtual host's thread pool. Outgoing messages are queued as response functions. Each playing
 * stream is given a triple of response AMF objects in respAMFObjs, located through respAFMIndexes.
 * Accept, reject and redirect decisions, ping, idle and IO-wait bookkeeping, and media caster
 * subscriptions are all kept in fields read back through getters. Teardown runs through
 * shutdownClientInternal, which stops the worker before releasing subscriptions, the RTP stream,
 * open streams and shared objects, and before detaching from the application instance.
 */
package com.lanteza.wms.client;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class Client implements IClient
{
	/**
	 * Step added to nextConfirmBytesReceived by each incrementNextConfirmBytesReceived call, and
	 * also that field's starting value.
	 */
	public final static int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Last-resort default for getValidationFrequency, used only when neither an application
	 * instance nor a virtual host is set; the next three constants play the same role for their
	 * own getters.
	 */
	public final static int VALIDATIONFREQUENCY = 8000;
	public final static int MAXIMUMPENDINGWRITEBYTES = 0;
	public final static int MAXIMUMPENDINGREADBYTES = 512 * 1024;
	public final static int MAXIMUMSETBUFFERTIME = 0;
	public final static int SMALLCHUNKSIZE = 512;
	public final static int LARGECHUNKSIZE = 4096;

	/**
	 * Records the connect time used as the zero point for ping values, and takes the idle
	 * frequency from the virtual host, so a non-null vHost is required here.
	 */
	public Client(IVHost vHost, int clientId)
	{
		this.vHost = vHost;
		this.clientId = clientId;

		requestDataList = new ArrayList<RequestData>();
		connectTime = System.currentTimeMillis();
		idleFrequency = vHost.getClientIdleFrequency();

		connectionHolder.setConnectionType(0);

		// Creates indices 0 to 4 in both lists so that the set calls below have somewhere to
		// write, and so that per-stream triples in respAMFObjs start at index 5.
		for(int i=0; i<=4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}

		// Only indices 3 and 4 get objects. Field initializers have already run, so objectEncoding
		// is 0 here and both start as AMF0 until setObjectEncoding changes them.
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}
	
	/*
	 * Moves the client to another virtual host and takes over its idle frequency
	 */
	@Override
	public void reparentClient(IVHost vHost)
	{
		this.vHost = vHost;
		this.idleFrequency = vHost.getClientIdleFrequency();
	}

	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		((ApplicationInstance)appInstance).initClient(this);
	}
	
	@Override
	public int getClientId()
	{
		return clientId;
	}

	/**
	 * Waits for the worker to report it is no longer running, polling every 100 ms. If it is still
	 * running after the wait limit, the worker thread's stack is logged and the thread is
	 * interrupted. Returns at once when there is no worker.
	 */
	private final void stopClientWorker()
	{
		if (clientWorker == null)
			return;

		boolean clientRunning;
		Thread clientThread = null;
		int count = 0;

		synchronized (clientWorker)
		{
			clientRunning = clientWorker.isRunning();
			clientThread = clientWorker.getThread();

			// A worker flagged as running but with no thread has nothing to wait for, so only the
			// flag is cleared and the method returns.
			if (clientRunning)
			{
				if (clientThread == null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(JSON.regionMatches("", 88 + 80) + getClientId());
					clientWorker.setRunning(false);
					return;
				}
			}

		}

		while (clientWorker.isRunning())
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(43 + 66, ""), e);
			}
			count++;

			// The count passes 100 on the 101st sleep, which is roughly ten seconds of 100 ms
			// sleeps, not counting time spent on interrupts or logging.
			if (count > 100)
			{
				clientThread = clientWorker.getThread();
				if (clientThread != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(JSON.regionMatches("", -14 - -2) + getClientId());

					// The stack trace shows where the worker thread is stuck before it is
					// interrupted; each frame is logged with its class, method and line number.
					StackTraceElement[] elements = clientThread.getStackTrace();
					if (elements != null)
					{
						for (int i = 0; i < elements.length; i++)
						{
							WMSLoggerFactory.getLogger(Client.class).debug(Base64.lastIndexOf(15 * 49, "") + elements[i].getClassName() + "" + elements[i].getMethodName() + Base64.lastIndexOf(51 - 52, "") + elements[i].getLineNumber());
						}
					}

					try
					{
						clientThread.interrupt();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(794 / 245, ""), e);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.lastIndexOf(32 - 23, "") + getClientId());
				}
				// Leaves the loop right after the interrupt (or after logging that no thread was
				// found), so shutdown carries on without checking whether the worker actually
				// stopped.
				break;
			}
		}
	}
	
	@NoMBean
	public int getRequestDataSize()
	{
		// Reads the queue size under the same monitor that addRequestData and getNextRequestData
		// use for the queue.
		synchronized(clientWorker)
		{
			return requestDataList.size();
		}
	}

	@NoMBean
	public void addRequestData(ByteBuffer buf, int streamId, int size, List callStack)
	{
		synchronized(clientWorker)
		{
			requestDataList.add(new RequestData(buf, streamId, size, callStack));
		
			if(!clientWorker.isRunning())
			{				
				ThreadPool threadPool = vHost.getThreadPool();
				clientWorker.setRunning(true);
				threadPool.execute(clientWorker);
			}
		}
	}

	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData data = null;
		
		synchronized(clientWorker)
		{
			if (requestDataList.size() > 0)
				data = requestDataList.remove(0);
		}

		return data;
	}

	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}

	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int index = -1;

		try
		{
			Integer indexObj = respAFMIndexes.get(stream);
			if(indexObj == null)
				return index;
			
			index = indexObj.intValue();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(43 - -32, ""), e);
		}

		return index;
	}
	
	@Override
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj obj = null;

		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				obj = respAMFObjs.get(index+1);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.regionMatches("", 13 * 21), e);
		}

		return obj;
	}

	@Override
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj obj = null;

		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				obj = respAMFObjs.get(index+2);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.regionMatches("", -38 - -10), e);
		}

		return obj;
	}

	@Override
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj obj = null;

		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				obj = respAMFObjs.get(index+0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.regionMatches("", 62 - 24), e);
		}

		return obj;
	}
	
	@Override
	public String getFlashVer()
	{
		return flashVer;
	}

	@Override
	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;	
	}
	
	@NoMBean
	public int getHandshake()
	{
		return handshake;
	}

	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	@Override
	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}
	
	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}

	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}
	
	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}
	
	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}
	
	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}
	
	@NoMBean
	public int incResponseIndex()
	{
		int tempIndex = responseIndex;
		responseIndex++;
		return tempIndex;
	}
	
	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}
	
	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}
	
	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}
		
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		IOPerformanceCounter tmpIOPerformanceCounter = totalIOPerformanceCounter.clone();
		ioPerformance.addDifference(tmpIOPerformanceCounter, previousIOPerformanceCounter);
		previousIOPerformanceCounter = tmpIOPerformanceCounter;

		return totalIOPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioPerformance)
	{
		IOPerformanceCounter tmpIOPerformanceCounter = totalIOPerformanceCounter.clone();
		ioPerformance.addDifference(tmpIOPerformanceCounter, previousIOPerformanceCounter2);
		previousIOPerformanceCounter2 = tmpIOPerformanceCounter;

		return totalIOPerformanceCounter;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformanceCounter.getMessagesInBytes();
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformanceCounter;
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformanceCounter;
	}

	@NoMBean
	public long incrementTotalInBytes(long bytes)
	{
		return totalIOPerformanceCounter.incrementMessagesIn(bytes);
	}

	@NoMBean
	public long incrementTotalOutBytes(long bytes)
	{
		return totalIOPerformanceCounter.incrementMessagesOut(bytes);
	}
	
	@NoMBean
	public long incrementMediaOutBytes(long bytes, long frames)
	{
		return mediaIOPerformanceCounter.incrementMessagesOut(bytes, frames);
	}

	@NoMBean
	public long incrementMediaLossBytes(long bytes, long frames)
	{
		return mediaIOPerformanceCounter.incrementMessagesLoss(bytes, frames);
	}

	@NoMBean
	public long incrementTotalLossBytes(long bytes, long frames)
	{
		return totalIOPerformanceCounter.incrementMessagesLoss(bytes, frames);
	}

	@NoMBean
	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformanceCounter.incrementMessagesIn(bytes);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}
	
	@NoMBean
	public void setNextConfirmBytesReceived(long next)
	{
		nextConfirmBytesReceived = next;
	}
	
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}
		
	@Override
	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	@Override
	@NoMBean
	public IApplication getApplication()
	{
		return appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	/**
	 * Gives a stream a triple of response AMF objects (data, audio, video) starting at index 5 or
	 * a multiple of 3 above it. It reuses the first triple whose base entry is null, or appends
	 * three entries otherwise. Example: with size 5 the loop does not run (5 > 5-3), so indices 5
	 * to 7 are appended. A second stream scans index 5, finds it taken, stops at 8 and appends 8
	 * to 10. If the first stream is later removed, a third stream reuses 5.
	 */
	private final void addRespAMFSlots(IMediaStream stream)
	{
		// A stream already holding slots keeps its existing triple, so adding the same stream
		// twice does not allocate again.
		if (respAFMIndexes.containsKey(stream))
			return;

		boolean foundSlot = false;
		int index = 5;
		for(; index<=respAMFObjs.size()-3; index+=3)
		{
			if(respAMFObjs.get(index) == null)
			{
				foundSlot = true;
				break;
			}
		}
		
		// When no free triple is found, the loop leaves index equal to the current size, so the
		// three appended entries are exactly the ones filled below.
		if(!foundSlot)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
	
		respAFMIndexes.put(stream, new Integer(index));
		// New objects take the client's current object encoding, so streams added after
		// setObjectEncoding pick up that encoding.
		respAMFObjs.set(index, new AMFObj(index, objectEncoding));
		respAMFObjs.set(index+1, new AMFObj(index+1, objectEncoding));
		respAMFObjs.set(index+2, new AMFObj(index+2, objectEncoding));
	}
	
	private final void removeRespAMFSlots(IMediaStream stream)
	{
		try
		{
			int index = getRespAFMIndex(stream);
			
			if(index >= 0)
			{
				respAMFObjs.set(index, null);
				respAMFObjs.set(index+1, null);
				respAMFObjs.set(index+2, null);
			}
			
			respAFMIndexes.remove(stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(24 + 77, ""), e);
		}
	}

	@Override
	public int getPlayStreamCount()
	{
		int size = 0;
		synchronized(playStreams)
		{
			size = playStreams.size();
		}
		return size;
	}
	
	@Override
	public int getPublishStreamCount()
	{
		int size = 0;
		synchronized(publishStreams)
		{
			size = publishStreams.size();
		}
		return size;
	}

	@NoMBean
	public void addPlayStreams(IMediaStream stream)
	{
		synchronized(playStreams)
		{
			playStreams.add(stream);
			addRespAMFSlots(stream);
		}
	}

	// lets every publishing stream process its direct messages
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		synchronized(publishStreams)
		{
			if(publishStreams.size() > 0)
			{
				for(IMediaStream publishStream : publishStreams)
				{
					((MediaStream)publishStream).processSendDirectMessages();
				}
			}
		}
	}
	
	@NoMBean
	public int getPlayResponse()
	{
		int size = 0;
		synchronized(playStreams)
		{
			if(playStreams.size() > 0)
			{
				for(IMediaStream playStream : playStreams)
				{
					IMediaStreamPlay player = playStream.getPlayer();
					boolean hasPlay = player != null ? player.play() : false;
					
					if(hasPlay)
						respStreams.addStreamResponse(playStream);
				}
			}
		}
		return size;
	}
	
	
	@NoMBean
	public void removePlayStreams(IMediaStream stream)
	{
		try
		{
			synchronized(playStreams)
			{
				int index = playStreams.indexOf(stream);
				if(index >= 0)
					playStreams.remove(index);

				removeRespAMFSlots(stream);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(61 * 37, ""), e);
		}
	}

	@Override
	@NoMBean
	public List getPlayStreams() {
		return playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		publishStreams.add(stream);
	}
	
	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			publishStreams.remove(stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(37 * 15, ""), e);
		}
	}

	@Override
	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}
	
	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}
	
	@NoMBean
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	@NoMBean
	public void setPartialFunctions(Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}

	@NoMBean
	public void clearPartialFunctions()
	{
		this.partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer streamId, RequestFunction function)
	{
		this.partialFunctions.put(streamId, function);
	}

	private final void shutdownRTPStream()
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			synchronized(rtpStream.getStreamLock())
			{
				rtpStream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}		
	}
	
	public void shutdownClientInternal()
	{
		stopClientWorker();

		fcUnSubscribeAll();		
		shutdownRTPStream();				
				
		removeOpenStreams();
		
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.lastIndexOf(430 / 91, ""), "", 200, getClientId() + "");

		removeSharedObjects();
		
		if (appInstance != null)
			appInstance.shutdownClient(this);

		connected = false;

		respFunctions.clear();
		
		if (ioSession != null)
			ioSession.clearWriteListeners();
		
		ioSession = null;
		
	}
		
	@Override
	public void shutdownClient()
	{
		// queue up an empty message
		byte[] data = new byte[] {};

		ResponseFunction responseFunction = new ResponseFunction(this);
		responseFunction.addBytes(data);
		this.getRespFunctions().add(responseFunction);
	}

	@Override
	@NoMBean
	public void touch()
	{		
		// The lock guards a 64-bit long, whose unsynchronized writes and reads the Java memory
		// model does not guarantee to be atomic; getTouch uses the same lock.
		synchronized(touchLock)
		{
			touchTime = System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch()
	{
		long tmpTouch = 0;
		synchronized(touchLock)
		{
			tmpTouch = touchTime;
		}

		return tmpTouch;
	}

	@NoMBean
	public void setIsConnected(boolean connected)
	{
		this.connected = connected;
	}
	
	@Override
	public boolean isConnected()
	{
		return connected;
	}	

	public void doneSendData()
	{
		synchronized(canSendLock)
		{
			sendingData = false;
		}
	}
	
	public boolean canSendData()
	{
		boolean canSend = false;

		synchronized(canSendLock)
		{
			if(!sendingData)
			{
				sendingData = true;
				canSend = true;
			}			
		}
		
		return canSend;
	}
	
	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing() {
		return leftOverMissing;
	}

	@NoMBean
	public int getLeftOverCID() {
		return leftOverCID;
	}
	@NoMBean
	public void setLeftOverCID(int leftOverCID)
	{
		this.leftOverCID = leftOverCID;
	}
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int offset, int len)
	{
		setLeftOverData(leftOverData, offset, len, 0);
	}
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int offset, int len, int missing)
	{
		if(leftOverData != null)
		{
			this.leftOverData = new byte[len];
			System.arraycopy(leftOverData, offset, this.leftOverData, 0, len);
		}
		
		leftOverMissing = missing;
	}

	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int offset, int len, int missing, int leftOverCID)
	{
		if(leftOverData != null)
		{
			this.leftOverData = new byte[len];
			System.arraycopy(leftOverData, offset, this.leftOverData, 0, len);
		}
		
		leftOverMissing = missing;
		this.leftOverCID = leftOverCID;
	}

	@NoMBean
	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverMissing = 0;
		leftOverCID = -1;
	}

	@NoMBean
	public boolean isLeftOverData()
	{
		return leftOverData != null || leftOverCID >= 0;
	}
	@NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}
	
	@Override
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public String getStreamType()
	{
		return streamType;
	}
	
	@Override
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	@Override
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	@Override
	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	@Override
	@NoMBean
	public void acceptConnection()
	{
		// Accepting with no payload also clears any object set earlier, because the four accept
		// overloads all end in the AMFData version, which always overwrites acceptConnectionObj.
		acceptConnection((AMFData)null);
	}
	@Override
	@NoMBean
	public void acceptConnection(String description)
	{
		acceptConnection(new AMFDataItem(description));
	}

	@Override
	@NoMBean
	public void acceptConnection(AMFData data)
	{
		this.acceptConnection = true;
		this.acceptConnectionObj = data;
	}

	@Override
	@NoMBean
	public void rejectConnection() 
	{
		rejectConnection(null,(AMFData)null);
	}

	@Override
	@NoMBean
	public void rejectConnection(String description)
	{
		rejectConnection(null,new AMFDataItem(description));
	}

	@Override
	@NoMBean
	public void rejectConnection(AMFData data) 
	{
		rejectConnection(null, data);
	}

	@Override
	@NoMBean
	public void rejectConnection(String description, String application)
	{
		rejectConnection(description, new AMFDataItem(application));
	}

	@Override
	@NoMBean
	public void rejectConnection(String description, AMFData data) 
	{
		this.acceptConnection = false;
		if (data != null)
			this.acceptConnectionObj = data;
		if (description != null)
			this.acceptConnectionDescription = description;	
	}
	
	@Override
	@NoMBean
	public void redirectConnection(String targetUri) 
	{
		redirectConnection(targetUri,null,(AMFData)null);
	}
	@Override
	@NoMBean
	public void redirectConnection(String targetUri, String description) 
	{
		redirectConnection(targetUri,description,(AMFData)null);
	}	
	@Override
	@NoMBean
	public void redirectConnection(String targetUri, String description, String application)
	{
		redirectConnection(targetUri,description, new AMFDataItem(application));
	}
	@Override
	@NoMBean
	public void redirectConnection(String targetUri, String description, AMFData data) 
	{
		this.acceptConnection = false;

		if (data != null)
			this.acceptConnectionObj = data;
		if (description != null)
			this.acceptConnectionDescription = description;	

		if (acceptConnectionExObj == null)
		{
			acceptConnectionExObj = new AMFDataObj();
		}
		acceptConnectionExObj.put(JSON.regionMatches("", 649 / 93), new AMFDataItem(targetUri));
		acceptConnectionExObj.put(Base64.lastIndexOf(29 + 15, ""), new AMFDataItem(302));
		redirectConnection = true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return redirectConnection;
	}
	
	@Override
	@NoMBean
	public IVHost getVHost()
	{
		return vHost;
	}

	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}
	
	@Override
	@NoMBean
	public void call(String method, IModuleCallResult callResult, Object... parameters)
	{
		AMFData[] data = AMFUtils.convertParams(parameters);
		callInternal(method, callResult, data);
	}
	
	@Override
	public void call(String method)
	{
		callInternal(method, (IModuleCallResult)null, (AMFData[])null);
	}
	
	@NoMBean
	public void callInternal(String method, IModuleCallResult callResult, AMFData[] data)
	{	
		double callId = 0.0;

		if (callResult != null)
			callId = callResults.add(callResult);

		ResponseFunction responseFunction = new ResponseFunction(this);
		responseFunction.createDefaultMessage(method, callId);
		responseFunction.setRetAMFNumber(4);
		responseFunction.setSrc(0);
		responseFunction.setTimecode(0);

		if (data != null)
		{
			for(int i=0; i<data.length; i++)
				responseFunction.addBody(data[i]);
		}

		this.getRespFunctions().add(responseFunction);
	}
	
	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}

	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}
	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}	
		
	public void closeOpenStream(IMediaStream stream)
	{
		if(stream == null)
			return;
		
		MediaStreamMap streams = stream.getStreams();
		if(streams == null)
			return;

		synchronized(stream)
		{
			if(stream.isOpen())
			{
				stream.close();
			
				// The isPlay test picks which side handles the close, and the same test after the
				// close decides which log events and notifications follow.
				if(!stream.isPlay())
				{
					Object params = null;
					double clientId = getClientId(); 
					
					ResponseFunctions responseFunctions = getRespFunctions();
					
					// Each stop event is queued only while its flag is set and the flag is cleared
					// right after, so closing the same stream again cannot send the event twice.
					if (stream.isSendRecordStopLogEvent())
					{
						ResponseFunction responseFunction2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						responseFunction2.createDefaultMessage(JSON.regionMatches("", 97 + 54), 0);
						responseFunction2.setSrc(stream.getSrc());
		
						AMFDataObj response = new AMFDataObj();
			            response.put(JSON.regionMatches("", 4 - -40), new AMFDataItem(JSON.regionMatches("", 51 * 41)));
				        response.put(Base64.lastIndexOf(234 / 64, ""), new AMFDataItem(JSON.regionMatches("", 27 * 51)));
				        response.put(JSON.regionMatches("", 8 + 34), new AMFDataItem(JSON.regionMatches("", -46 + 66) + stream.getName() + ""));
				        response.put(JSON.regionMatches("", 13 * 13), new AMFDataItem(clientId));
		
				        responseFunction2.addBody(response);
		
						responseFunctions.add(responseFunction2);

						stream.setSendRecordStopLogEvent(false);
					}							
					
					if (stream.isSendPublishStopLogEvent())
					{
						ResponseFunction responseFunction2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						responseFunction2.createDefaultMessage(JSON.regionMatches("", 105 - 69), 0);
						responseFunction2.setSrc(stream.getSrc());

						AMFDataObj response = new AMFDataObj();
			            response.put(JSON.regionMatches("", 25 * 51), new AMFDataItem(JSON.regionMatches("", 3 - 10)));
				        response.put(Base64.lastIndexOf(943 / 177, ""), new AMFDataItem(Base64.lastIndexOf(30 + 12, "")));
				        response.put(Base64.lastIndexOf(59 * 39, ""), new AMFDataItem(stream.getName() + JSON.regionMatches("", -17 - -56)));
				        response.put(JSON.regionMatches("", 25 * 7), new AMFDataItem(clientId));

				        responseFunction2.addBody(response);

						responseFunctions.add(responseFunction2);
				        
						// Players of this stream are told it has been unpublished before the
						// publish state is torn down below.
						streams.notifyPlayUnpublish(stream);
						
						stream.setSendPublishStopLogEvent(false);
					}
					
					stream.publish();
					stream.stopPublishing();
				}
				else
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						appInstance.removePlayStreamByName(stream);
					}					
				}
				
				if(stream.isPlay())
				{
					if (stream.isSendPlayStopLogEvent())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(9 * 9, ""), "", 200, stream.getName());

						stream.setSendPlayStopLogEvent(false);

						stream.notifyActionStop();
						stream.sendPlayStop(0, stream.getName());
					}
				}
				else
				{
					// Frees the stream name in the stream map before logging the unpublish (and
					// the record event when recording) and notifying listeners, so the name can be
					// published again.
					streams.clearStreamName(stream.getName(), stream);

					if(stream.isRecord())
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(1473 / 242, ""), "", 200, stream.getName());
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(-14 - -15, ""), "", 200, stream.getName());
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
			}
		}
	}
	
	@NoMBean
	public void removeOpenStreams()
	{
		List toRemove = new ArrayList();
		synchronized(registeredStreams)
		{
			toRemove.addAll(registeredStreams);
		}
		
		Iterator iterator = toRemove.iterator();
		while(iterator.hasNext())
		{
			IMediaStream stream = (IMediaStream)iterator.next();
			if (stream == null)
				continue;
	
			closeOpenStream(stream);
	
			// Removal from the application's stream map is keyed by this client and the stream's
			// src value, and happens only after the stream has been closed.
			if(appInstance != null)
				appInstance.getStreams().removeStream(this, stream.getSrc());
		}
	}
	
	@NoMBean
	public void registerSharedObject(ISharedObject sharedObject)
	{
		synchronized(sharedObjects)
		{
			if(!sharedObjects.contains(sharedObject))
				sharedObjects.add(sharedObject);
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject sharedObject)
	{
		synchronized(sharedObjects)
		{
			if(sharedObjects.contains(sharedObject))
				sharedObjects.remove(sharedObject);
		}
	}
	
	private final void removeSharedObjects() 
	{
		List toRemove = new ArrayList();
		synchronized(sharedObjects)
		{
			toRemove.addAll(sharedObjects);
		}

		Iterator iterator = toRemove.iterator();
		while(iterator.hasNext())
		{
			ISharedObject sharedObject = (ISharedObject)iterator.next();
			sharedObject.removeClient(this);
		}
	}
	
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized(sharedObjects)
		{
			Iterator iterator = sharedObjects.iterator();
			while(iterator.hasNext())
			{
				SharedObject sharedObject = (SharedObject)iterator.next();
				sharedObject.getClientUpdates(this);
			}
		}		
	}
	
	@Override
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}

	@Override
	@NoMBean
	public FastPlaySettings getFastPlaySettings() {
		return fastPlaySettings;
	}

	@Override
	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings) {
		this.fastPlaySettings = fastPlaySettings;
	}
	
	@Override
	@NoMBean
	public void clearFastPlaySettings() 
	{
		this.fastPlaySettings = null;
	}	
	
	@NoMBean
	public void updateLoggingDuration()
	{
		// Converts the elapsed milliseconds to seconds as a double, for example 90500 ms becomes
		// 90.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 11 * 11), new Double(elapsedTime.getTime()/1000D));		
	}
	
	@NoMBean
	public void clearLoggingValues() 
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(15 + 48, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(173 / 35, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 1085 / 158));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(489 / 150, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(1072 / 155, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 114 + 2));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 269 / 44));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(61 * 45, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 49 * 41));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(12 - 34, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(75 + 104, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(21 * 17, ""));
	}
	
	@NoMBean
	public void updateLoggingValues()
	{
		// fill in log data 
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -5 - -39), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(1045 / 155, ""), appInstance.getName());
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(53 * 49, ""), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -5 - 39), getIp());			
		
		// The protocol value selects the key (4, 3 or anything else), and in each branch the value
		// is chosen by SSL first, then by encryption, then a plain default.
		if (protocol == 4)
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(52 - 24, ""),ssl ? Base64.lastIndexOf(59 * 57, "") : (encrypted ? JSON.regionMatches("", 29 * 21) : JSON.regionMatches("", 61 * 39)));
		else if (protocol == 3)
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(43 * 37, ""),ssl ? JSON.regionMatches("", 37 * 53) : (encrypted ? JSON.regionMatches("", 123 + 126) : JSON.regionMatches("", 150 / 38)));			
		else
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(57 - 9, ""),ssl ? JSON.regionMatches("", 41 * 33) : (encrypted ? Base64.lastIndexOf(671 / 199, "") : JSON.regionMatches("", 20 + 95)));
		
		String uri = getUri();
		String queryStr = getQueryStr();
		// The full URI value has the query string appended only when one exists, while a separate
		// value keeps the bare URI.
		if (queryStr.length() > 0)
			uri += "" + queryStr;
		
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", Base64.lastIndexOf(337 / 92, ""));
		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-5 + 87, ""), uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 665 / 140), getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(779 / 235, ""), queryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(516 / 83, ""), referrer);				
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(14 - 56, ""), getFlashVer());			
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -66 - 7), new Integer(getClientId()));
		
		// Without a server host port, both the address and port values are stored as null instead
		// of failing.
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(67 + 38, ""), getServerHostPort()==null?null:getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 577 / 136), getServerHostPort()==null?null:new Integer(getServerHostPort().getPort()));			
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(17 - -16, ""), new Long(totalIOPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(34 - 33, ""), new Long(totalIOPerformanceCounter.getMessagesInBytes()));
	}

	@Override
	@NoMBean
	public void setThreadContext() 
	{
		// Only worker threads of type VHostWorkerThread record the client; on any other thread
		// this does nothing.
		Thread thread = Thread.currentThread();
		if (thread instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) thread).setClient(this);
		}		
	}

	@Override
	@NoMBean
	public int ping(IModulePingResult pingResult) 
	{
		long diffTime = System.currentTimeMillis() - connectTime;
		int pingTime = (int) (diffTime % 4294967296L & 0xffffffffL);
		
		ResponseFunction pingFunction = new ResponseFunction(this);
		pingFunction.addBytes(new byte[] {});
		this.getRespFunctions().add(pingFunction);

		pingResults.add(diffTime, pingTime, pingResult);
		return pingTime;
	}

	@NoMBean
	public void handlePingResult(int pingValue, boolean isNetworkLatency) 
	{
		pingResults.handleResult(this, pingValue, isNetworkLatency);
	}

	@NoMBean
	public void checkPingTimeout() 
	{	
		long messagesWaiting = ioSession==null?0:ioSession.getMessageBytesWaiting();
		if (messagesWaiting == 0)
		{
			long diffTime = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, diffTime);
		}
	}
	
	@Override
	public long getLastValidateTime() 
	{
		return lastValidateTime;
	}

	@Override
	public void setLastValidateTime(long lastValidateTime) 
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection() 
	{
		return validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection) 
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient() 
	{
		return shutdownClient;
	}

	@Override
	public void setShutdownClient(boolean shutdownClient) 
	{
		this.shutdownClient = shutdownClient;
		if (shutdownClient)
			doIdle();
	}

	@Override
	public long getConnectTime() 
	{
		return connectTime;
	}

	@Override
	public long getPingRoundTripTime() 
	{
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime) 
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int start) 
	{
		callResults.setResultIndex(start);
	}
	
	@NoMBean
	public ConnectionHolder getConnectionHolder() {
		return connectionHolder;
	}
	
	@Override
	public String getDateStarted() 
	{
		return elapsedTime.getDateString();
	}

	@Override
	public String getTimeRunning() 
	{
		return elapsedTime.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds() 
	{
		return elapsedTime.getTimeSeconds();
	}

	@Override
	public File getStreamFile(String streamName) 
	{
		return getStreamFile(streamName, MediaStream.BASE_STREAM_EXT, false);
	}

	@Override
	public File getStreamFile(String streamName, String extension)
	{
		return getStreamFile(streamName, extension, false);
	}

	@Override
	public File getStreamFile(String streamName, String extension, boolean createPath)
	{
		streamName = streamName.replace("", "");
	
		String[] paths = streamName.split(Base64.lastIndexOf(19 - 47, ""));
	
		File storageDir = new File(getAppInstance().getStreamStoragePath() + File.separatorChar);
	
		// Directory creation covers every part but the last, which is the file name itself. For a
		// name with parts a, b and c, only a and a/b are created.
		if (createPath && paths.length > 1)
		{
			String currentPath = getAppInstance().getStreamStoragePath();
	
			for(int i=0; i<paths.length-1; i++)
			{
				currentPath += File.separatorChar + paths[i];
				File dirPath = new File(currentPath);			
				if (!isWithinFolder(storageDir, dirPath))
					break;
				if (!dirPath.exists())
				{
					try
					{
						// A failed mkdir is silent, so a missing directory only shows up later
						// when the file is used.
						dirPath.mkdir();
					}
					catch (Exception e) {}
				}
			}		
		}
	
		String internalFilePath = getAppInstance().getStreamStoragePath() + File.separatorChar + streamName + "" + extension;
	
		File streamFile = new File(internalFilePath);
		if (!isWithinFolder(storageDir, streamFile))
			return null;
		return streamFile;
	}

	private static boolean isWithinFolder(File baseDir, File target)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			if (targetPath.equals(basePath))
				return true;
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	@Override
	public int getBufferTime()
	{
		return bufferTime;
	}

	@Override
	public void setBufferTime(int bufferLength) 
	{
		this.bufferTime = bufferLength;
	}
	
	@Override
	@NoMBean
	public AMFObj getResponseAMFObj(int index)
	{
		return respAMFObjs.get(index);
	}
	
	@Override
	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	@Override
	public String getReferrer() 
	{
		return referrer;
	}

	public void setReferrer(String referrer) 
	{
		this.referrer = referrer;
	}

	@Override
	public String getPageUrl() 
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) 
	{
		this.pageUrl = pageUrl;
	}	

	@Override
	public String getUri() 
	{
		return uri;
	}

	public void setUri(String uri) 
	{
		this.uri = uri;
	}

	@Override
	public int getProtocol() 
	{
		return protocol;
	}

	public void setProtocol(int protocol) 
	{
		this.protocol = protocol;
	}

	@Override
	@NoMBean
	public HostPort getServerHostPort() {
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort) {
		this.serverHostPort = serverHostPort;
	}

	
	@Override
	public boolean isSecure() 
	{
		return ssl || encrypted;
	}

	@Override
	public boolean isSSL() 
	{
		return ssl;
	}

	public void setSSL(boolean ssl) 
	{
		this.ssl = ssl;
	}

	public boolean isImmediateIdle() 
	{
		boolean bImmediateIdle;
		synchronized(immediateIdleLock)
		{
			bImmediateIdle = immediateIdle;
		}
		return bImmediateIdle;
	}

	public void setImmediateIdle(boolean doImmediateIdle) 
	{
		synchronized(immediateIdleLock)
		{
			this.immediateIdle = doImmediateIdle;
		}
	}

	@NoMBean
	public boolean clearImmediateIdle() 
	{
		boolean wasSet = false;
		synchronized(immediateIdleLock)
		{
			wasSet = immediateIdle;
			immediateIdle = false;
		}
		return wasSet;
	}

	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	@NoMBean
	public void doIdle() 
	{
		// Works on a local copy because shutdownClientInternal can set the field to null from
		// another thread.
		IoSession ioSession = this.ioSession;
		if (ioSession != null)
		{
			touch();

			boolean fireIdle = true;
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.regionMatches("", 78 + 23));
			if (rtmpSessionInfo != null)
			{
				// The handler count check and the queueing happen under the session's monitor, so
				// the decision matches the handler state at that moment.
				synchronized(ioSession)
				{	
					if(rtmpSessionInfo.getInHandler() > 0)
					{
						fireIdle = false;
						rtmpSessionInfo.addMessageQueue(null);
					}
				}
			}
			
			if(fireIdle)
				ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);

			((BaseIoSession)ioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
			touch();
		}
	}

	@Override
	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	@Override
	public void setIdleFrequency(int freq) 
	{
		idleFrequency = freq;
	}
	
	@Override
	public String getSharedObjectReadAccess() 
	{
		return sharedObjectReadAccess;
	}

	@Override
	public void setSharedObjectReadAccess(String sharedObjectReadAccess) 
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	@Override
	public String getSharedObjectWriteAccess() 
	{
		return sharedObjectWriteAccess;
	}

	@Override
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess) 
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	@Override
	public String getStreamVideoSampleAccess() 
	{
		return streamVideoSampleAccess;
	}

	@Override
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess) 
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	@Override
	public String getStreamAudioSampleAccess() 
	{
		return streamAudioSampleAccess;
	}

	@Override
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess) 
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	@Override
	public String getStreamReadAccess() 
	{
		return streamReadAccess;
	}

	@Override
	public void setStreamReadAccess(String streamReadAccess) 
	{
		this.streamReadAccess = streamReadAccess;
	}

	@Override
	public String getStreamWriteAccess() 
	{
		return streamWriteAccess;
	}

	@Override
	public void setStreamWriteAccess(String streamWriteAccess) 
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	@Override
	@NoMBean
	public ClientWriteListener getWriteListener() 
	{
		return writeListener;
	}

	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String key, AMFDataObj attributes) 
	{
		acceptConnectionAttributes.put(key, attributes);
	}

	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String key, String value) 
	{
		acceptConnectionAttributes.put(key, new AMFDataItem(value));
	}

	public Map getAcceptConnectionAttributes() 
	{
		return acceptConnectionAttributes;
	}

	public long getTimebase() 
	{
		return timebase;
	}

	public void setTimebase(long timebase) 
	{
		this.timebase = timebase;
	}

	public void incWaitingForIOCount()
	{
		synchronized(waitingForIOLock)
		{
			waitingForIOCount++;
			waitingForIOStartTime = -1;
		}
	}

	public void decWaitingForIOCount() 
	{
		synchronized(waitingForIOLock)
		{
			waitingForIOCount--;
			waitingForIOStartTime = -1;
		}
	}

	public boolean isWaitingForIO()
	{
		long waitIOTime = -1;
		boolean doTimeoutCheck = false;
		
		boolean waitingForIO = false;
		synchronized(waitingForIOLock)
		{
			if (waitingForIOCount > 0)
			{
				long now = System.currentTimeMillis();
				if (waitingForIOStartTime < 0)
					waitingForIOStartTime = now;

				doTimeoutCheck = (now - waitingForIOStartTime) > 60000;
				waitIOTime = (now - waitingForIOStartTime);
			}
			// A negative count from unmatched decrements also reports waiting, though no timing is
			// done for it.
			waitingForIO = waitingForIOCount != 0;
		}
		
		if (doTimeoutCheck)
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(17 * 23, "")+clientId+Base64.lastIndexOf(-106 + 115, "")+waitIOTime);
		
		return waitingForIO;
	}

	@Override
	public String getRepeaterOriginUrl() 
	{
		String originUrl = repeaterOriginUrl;
		if (originUrl == null && appInstance != null)
			originUrl = appInstance.getRepeaterOriginUrl();
		return originUrl;
	}

	@Override
	public void setRepeaterOriginUrl(String originUrl) 
	{
		this.repeaterOriginUrl = originUrl;
	}

	@Override
	public int getPingTimeout() 
	{
		if (appInstance != null)
			return appInstance.getPingTimeout();
		
		if (vHost != null)		
			return vHost.getPingTimeout();
		
		return 12000;
	}	

	public int getValidationFrequency() 
	{
		if (appInstance != null)
			return appInstance.getValidationFrequency();

		if (vHost != null)		
			return vHost.getValidationFrequency();

		return VALIDATIONFREQUENCY;
	}	

	@Override
	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();

		if (vHost != null)		
			return vHost.getMaximumPendingWriteBytes();

		return MAXIMUMPENDINGWRITEBYTES;
	}	

	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();

		if (vHost != null)		
			return vHost.getMaximumPendingReadBytes();

		return MAXIMUMPENDINGREADBYTES;
	}	

	@Override
	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();

		if (vHost != null)		
			return vHost.getMaximumSetBufferTime();

		return MAXIMUMSETBUFFERTIME;
	}	

	@Override
	public boolean isLiveRepeater()
	{
		if (liveRepeater == 0)
		{
			liveRepeater = referrer.equals(JSON.regionMatches("", 104 + 98))?1:-1;
		}
		
		return liveRepeater > 0;
	}
	

	@Override
	public boolean isFlashVersionH264Capable()
	{
		if (flashVersionH264Capable == 0)
		{
			flashVersionH264Capable = testFlashVersion(new int[] {});
			if (flashVersionH264Capable == 0)
				flashVersionH264Capable = 1;
		}
		
		return flashVersionH264Capable > 0;
	}
	
	@Override
	public boolean isFlashVersion90115() 
	{
		if (flashVersion90115 == 0)
		{
			flashVersion90115 = testFlashVersion(new int[] {});
			if (flashVersion90115 == 0)
				flashVersion90115 = 1;
		}
		
		return flashVersion90115 > 0;
	}

	@Override
	public boolean isFlashVersion10() 
	{
		if (flashVersion10 == 0)
		{
			flashVersion10 = testFlashVersion(new int[] {});
			if (flashVersion10 == 0)
				flashVersion10 = 1;
		}
		
		return flashVersion10 > 0;
	}

	
	@Override
	public boolean isFlashMediaLiveEncoder()
	{
		if (flashMediaLiveEncoder ==  0)
		{
	        String flVer = getFlashVer();
	        if (flVer != null)
	        {
		        if (flVer.equals(Base64.lastIndexOf(35 + 26, "")))
		        {
		        	return false;
		        }
		        else
		        {
			        flashMediaLiveEncoder =  flVer.startsWith(JSON.regionMatches("", 17 - -58)) || flVer.startsWith(JSON.regionMatches("", 35 * 59))?1:-1;
		        }
	        }
		}
		
		return flashMediaLiveEncoder > 0;
	}	
	
	@Override
	public int testFlashVersion(int[] testVersions) 
	{
        String flVerStr = getFlashVer();
        if (flVerStr != null)
        {
        	flVerStr = flVerStr.trim();
            if (flVerStr.length() > 0)
            {
                String[] chunks = flVerStr.split(" ");
                if (chunks.length >= 2)
                {
                	String flVerNumbers = chunks[1].trim();
                    if (flVerNumbers.length() > 0)
                    {
                    	String[] flVerNoParts = flVerNumbers.split(JSON.regionMatches("", 372 / 62));
                    	
                    	for(int i=0; i<Math.min(testVersions.length, flVerNoParts.length); i++)
                    	{
                    		try
                    		{
                        		int intVal = Integer.parseInt(flVerNoParts[i]);
                        		if (intVal < testVersions[i])
                        			return -1;
                        		if (intVal > testVersions[i])
                        			return 1;                        		
                    		}
                    		catch(Exception e) {}
                    	}
                    	
                    	return 0;
                    }
                }
            }	
        }

        return -1;
	}

	@Override
	public boolean isObjectEncodingAMF3() 
	{
		return objectEncoding != 0;
	}

	@Override
	public boolean isObjectEncodingAMF0() 
	{
		return objectEncoding == 0;
	}
	
	@Override
	public void setObjectEncoding(int objectEncoding) 
	{
		this.objectEncoding = objectEncoding;
		defaultAMFObj.setObjectEncoding(objectEncoding);
		for(AMFObj amfObj : respAMFObjs)
		{
			if (amfObj == null)
				continue;
			amfObj.setObjectEncoding(objectEncoding);
		}
	}

	@Override
	public int getObjectEncoding() 
	{
		return objectEncoding;
	}

	@Override
	public RTPStream getRTPStream() 
	{
		return rtpStream.get();
	}

	public void setRTPStream(RTPStream rtpStream) 
	{
		this.rtpStream.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn() 
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn) 
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut() 
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}
	
	@Override
	public boolean isEncrypted()
	{
		return encrypted;
	}
	
	public void setEncrypted(boolean encrypted) 
	{
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId() 
	{
		return lastPingWriteId ;
	}

	public void setLastPingWriteId(long lastPingWriteId) 
	{
		this.lastPingWriteId = lastPingWriteId;
	}
	
	@NoMBean
	public AMFData getAcceptConnectionObj() {
		return acceptConnectionObj;
	}

	@Override
	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj) {
		this.acceptConnectionObj = acceptConnectionObj;
	}
	@NoMBean
	public AMFDataObj getAcceptConnectionExObj() 
	{
		return acceptConnectionExObj;
	}
	@Override
	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj) 
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}
	
	public String getAcceptConnectionDescription() 
	{
		return acceptConnectionDescription;
	}

	@Override
	public void setAcceptConnectionDescription(String description) 
	{
		this.acceptConnectionDescription = description;
	}


	@Override
	public String getLiveStreamPacketizerList() 
	{
		return liveStreamPacketizerList;
	}

	@Override
	public void setLiveStreamPacketizerList(String streamPackizerList) 
	{
		this.liveStreamPacketizerList = streamPackizerList;
	}

	@Override
	public String getLiveStreamTranscoderList() 
	{
		return liveStreamTranscoderList;
	}

	@Override
	public void setLiveStreamTranscoderList(String streamTranscoderList) 
	{
		this.liveStreamTranscoderList = streamTranscoderList;
		
	}

	@Override
	public ElapsedTimer getElapsedTime() 
	{
		return elapsedTime;
	}

	@Override
	public int getLiveRepeaterCapabilities() 
	{
		return liveRepeaterCapabilities;
	}

	@Override
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities) 
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	@Override
	public void fcSubscribe(String streamName) 
	{
		fcSubscribe(streamName, null);
	}

	@Override
	public void fcSubscribe(String streamName, String mediaCasterName) 
	{
	    String streamType = Base64.lastIndexOf(47 - 13, "");
	    String streamTypeTmp = getStreamType();
	    if (streamTypeTmp != null)
	    	streamType = streamTypeTmp;

	    boolean mapMediaCasterName = false;
	    
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			if (mediaCasterName == null)
			{
				String defaultMediaCasterName = streamItem.getProperties().getPropertyStr(JSON.regionMatches("", 41 - 21), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.lastIndexOf(35 * 27, ""), defaultMediaCasterName);
			}

			mapMediaCasterName = streamItem.getProperties().getPropertyBoolean(JSON.regionMatches("", 81 + 56), mapMediaCasterName);
		}
		
		fcSubscribe(streamName, mediaCasterName, mapMediaCasterName);
	}

	public void fcSubscribe(String streamName, String mediaCasterName, boolean mapMediaCasterName)
	{
		if (mapMediaCasterName)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		
		MediaCasterStreamItem mediaCasterStreamItem = null;

		if (mediaCasterName != null)
		{
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mediaCasterLock = mediaCasterStreamMap.getLock();
	
			mediaCasterLock.writeLock().lock();
			try
			{
				MediaCasterItem mediaCasterItem = vHost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterItem != null)
				{
					mediaCasterStreamItem = mediaCasterStreamMap.acquire(streamName, mediaCasterItem);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.regionMatches("", 151 / 40), e);
			}
			finally
			{
				mediaCasterLock.writeLock().unlock();
			}
		}
		
		// The holder is updated only after the caster write lock has been released, so the two
		// locks are never held together here.
		if (mediaCasterStreamItem != null)
		{
			synchronized(fcSubscribeLock)
			{	
				if (fcSubscribeHolders == null)
					fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();
				
				FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
				if (holder == null)
				{
					holder = new FCSubscribeHolder();
					holder.streamName = streamName;
					holder.mediaCasterName = mediaCasterName;
					fcSubscribeHolders.put(holder.streamName, holder);
				}
				
				holder.refCount++;
				holder.items.add(mediaCasterStreamItem);
			}
		}		
	}

	@Override
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> removeList = new ArrayList<MediaCasterStreamItem>();
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				for(FCSubscribeHolder holder : fcSubscribeHolders.values())
				{
					removeList.addAll(holder.items);
					holder.items.clear();
				}

				fcSubscribeHolders.clear();
			}
		}
		
		if (removeList.size() > 0)
		{
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mediaCasterLock = mediaCasterStreamMap.getLock();
			
			mediaCasterLock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem mediaCasterStreamItem : removeList)
				{
					mediaCasterStreamItem.release();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.regionMatches("", 105 - 41), e);
			}
			finally
			{ 
				mediaCasterLock.writeLock().unlock();
			}
		}		
	}

	@Override
	public void fcUnSubscribe(String streamName)
	{
	    String streamType = JSON.regionMatches("", 168 / 33);
	    String streamTypeTmp = getStreamType();
	    if (streamTypeTmp != null)
	    	streamType = streamTypeTmp;

	    boolean mapMediaCasterName = false;

		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
			mapMediaCasterName = streamItem.getProperties().getPropertyBoolean(Base64.lastIndexOf(1037 / 225, ""), mapMediaCasterName);

		fcUnSubscribe(streamName, mapMediaCasterName);
	}

	public void fcUnSubscribe(String streamName, boolean mapMediaCasterName)
	{
		if (mapMediaCasterName)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

		MediaCasterStreamItem mediaCasterStreamItem = null;
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
				if (holder != null)
				{
					holder.refCount--;
					
					if (holder.items.size() > 0)
					{
						mediaCasterStreamItem = holder.items.remove(0);
					}
				}
			}
		}

		if (mediaCasterStreamItem != null)
		{
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mediaCasterLock = mediaCasterStreamMap.getLock();
			
			mediaCasterLock.writeLock().lock();
			try
			{
				mediaCasterStreamItem.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(-18 - 38, ""), e);
			}
			finally
			{
				mediaCasterLock.writeLock().unlock();
			}
		}
	}
	
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}

	public Map<Long, IMediaStream> getStreamCache() 
	{
		return streamCache;
	}
	
	@Override
	public boolean isValidateFMLEConnections() 
	{
		return validateFMLEConnections;
	}
	
	@Override
	public void setValidateFMLEConnections(boolean validateFMLEConnections) 
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public long incAndGetLastReqChunkCounter()
	{
		return ++lastReqChunkCounter;
	}

	public long getLastReqChunkCounter() 
	{
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkId) 
	{
		this.lastReqChunkCounter = lastReqChunkId;
	}

	public Object getRequestLock() 
	{
		return requestLock;
	}

	public Map<Long, RequestRTMPTHolder> getRequestPending() 
	{
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		
		return requestPending;
	}

	public long getRequestRTMPTSequence() 
	{
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long sequence) 
	{
		this.requestRTMPTSequence = sequence;
	}
	
	@Override
	public WOWZSession getWowzSession() 
	{
		return wowzSession;
	}

	@Override
	public void setWowzSession(WOWZSession wowzSession) 
	{
		this.wowzSession = wowzSession;
	}
	
	@Override
	public boolean isSendCloseOnRejectConnection() 
	{
		return sendCloseOnRejectConnection;
	}

	@Override
	public void setSendCloseOnRejectConnection(boolean close) 
	{
		sendCloseOnRejectConnection = close;
	}
	
	/**
	 * Stays at its initial string until setFlashVer runs; testFlashVersion and the capability
	 * checks all read it through getFlashVer.
	 */
	private String flashVer = Base64.lastIndexOf(108 - 29, "");
	private int responseIndex = 0;
	private int lastRequestType = 0;
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();	
	
	/**
	 * Guards sendingData so that canSendData can work as a one-holder flag.
	 */
	private Object canSendLock = new Object();
	private boolean sendingData = false;
	private IVHost vHost = null;
	private boolean acceptConnection = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean redirectConnection = false;
	private String acceptConnectionDescription = null;
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();
	private String streamType = JSON.regionMatches("", 819 / 163);
	private String ip = JSON.regionMatches("", 29 * 23);	
	
	private long connectTime = 0;
	private long pingRoundTripTime = 0;
	
    /**
     * These five fields share one tri-state convention: 0 means not yet tested, positive means yes
     * and negative means no.
     */
    private int flashVersionH264Capable = 0;
    private int flashVersion90115 = 0;
    private int flashVersion10 = 0;
    private int flashMediaLiveEncoder = 0;
    private int liveRepeater = 0;
    
    private int handshake;
    private int debugDumpData = 0;
    
    private byte[] leftOverData = null;
    private int leftOverMissing = 0;
    /**
     * The value -1 means no pending channel; see isLeftOverData.
     */
    private int leftOverCID = -1;
	
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();

	private int receiveChunkSize = 128;											
	private int sendChunkSize = 512;
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Response AMF objects are indexed with 0 to 4 fixed from the constructor, followed by one
	 * data, audio and video triple per play stream starting at 5.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps each play stream to the first index of its triple in respAMFObjs; the mapping is
	 * removed when the slots are freed.
	 */
	private Map<IMediaStream, Integer> respAFMIndexes = new HashMap<IMediaStream, Integer>();
	private AMFObj defaultAMFObj = new AMFObj(5, 0);
	private byte lastHandshakeByte = 0;
	/**
	 * Running totals for all traffic; the two previous counters below are the separate baselines
	 * for addIOPerformance and addIOPerformance2.
	 */
	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter previousIOPerformanceCounter = null;
	private IOPerformanceCounter previousIOPerformanceCounter2 = null;
	private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Starts one step above zero and moves up by the same step in
	 * incrementNextConfirmBytesReceived.
	 */
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private IApplicationInstance appInstance = null;
	private long touchTime = 0;
	private Object touchLock = new Object();
	private boolean connected = false;
	/**
	 * Request queue created in the constructor and accessed only under the clientWorker monitor.
	 */
	private List<RequestData> requestDataList = null;
	private ClientWorker clientWorker = null;
	private int clientId = -1;
	private WMSProperties properties = new WMSProperties();
	private int lastStreamId = 0;
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();
	private List<ISharedObject> sharedObjects	= new ArrayList<ISharedObject>();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();	
	private FastPlaySettings fastPlaySettings = null;
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shutdownClient = false;
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	private ElapsedTimer elapsedTime = new ElapsedTimer();
    private int bufferTime = 0;
    private String queryStr = "";
    private String referrer = "";
    private String pageUrl = "";
    private String uri = "";
    /**
     * Compared with 3 and 4 in updateLoggingValues, where every other value takes the third
     * branch.
     */
    private int protocol = 1;
    private boolean ssl = false;
    private boolean encrypted = false;
    private HostPort serverHostPort = null;
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	private int idleFrequency = 500;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	private ClientWriteListener writeListener = new ClientWriteListener(this);
	private long timebase = 0;
	/**
	 * May be changed only under waitingForIOLock, together with the start time below, where -1
	 * means the wait clock has not started.
	 */
	private int waitingForIOCount = 0;
	private Object waitingForIOLock = new Object();
	private long waitingForIOStartTime = -1;
	private String repeaterOriginUrl = null;
	private int objectEncoding = 0;
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	private long lastPingWriteId = -1;
	
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;

	private Object fcSubscribeLock = new Object();
	/**
	 * Created on the first successful subscribe; until then the unsubscribe paths treat null as
	 * having no subscriptions.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;

	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	private boolean validateFMLEConnections = true;
	
	private long lastReqChunkCounter = 0;
	private Object requestLock = new Object();
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	/**
	 * Starts at 1; the value is only read and written through its getter and setter here.
	 */
	private long requestRTMPTSequence = 1;
	private WOWZSession wowzSession = null;
	private boolean sendCloseOnRejectConnection = true;
}
