/*
 * Feeds media from server-side code into a stream that has no client connection. A static
 * createInstance factory binds a Publisher to an application instance and registers it under the
 * vhost's application write lock. publish then lazily creates a clientless stream, names it and
 * opens it, while publish(null, null) or unpublish tears it down. Between those calls, audio,
 * video and data packets are written either whole or as a start call followed by incremental
 * chunks, and the object tracks the highest and last timecode per media kind. close removes the
 * stream and deregisters the publisher, so the expected order is create, publish, add packets,
 * unpublish, close.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.Map;

public class Publisher
{
	/**
	 * Extension set on the stream at publish; replaced by the extension decoded from each
	 * published name.
	 */
	private String fileExtension = MediaStream.BASE_STREAM_EXT;
	private IMediaStream stream = null;
	/**
	 * Type handed to getStreamClientless when createStream builds the stream.
	 */
	private String streamType = JSON.regionMatches("", 833 / 159);
	private IApplicationInstance appInstance = null;

	/**
	 * Guards the stream reference, the timecode fields and packet calls on the stream, so packets
	 * from different threads are not interleaved.
	 */
	private Object lock = new Object();
	/**
	 * Highest timecode across audio, video and data; it starts at 0, so negative timecodes never
	 * raise it.
	 */
	private long maxTimecode = 0;
	/**
	 * Each last-timecode field stays -1 until the first packet of its kind arrives, which tells
	 * "none yet" apart from timecode 0.
	 */
	private long lastAudioTimecode = -1L;
	private long lastVideoTimecode = -1L;
	private long lastDataTimecode = -1L;
	/**
	 * When true, data packets are also handed to the stream's data callback after they are
	 * written.
	 */
	private boolean publishDataEvents = true;
	/**
	 * Reassembly state for incremental data packets: startDataData sizes dataBuffer and
	 * addDataDataInc fills it from dataBufferPos.
	 */
	private int dataBufferPos = 0;
	private int dataType = 18;
	private long dataTimecode = 0;
	private byte[] dataBuffer = null;
	
	/**
	 * Note: Instance should be closed after unpublish call instance close() method
	 */
	
	public static Publisher createInstance(IVHost vhost, String applicationName)
	{
		// Delegates with a default instance name taken from the lookup helper.
		return createInstance(vhost, applicationName, JSON.regionMatches("", 82 - 51));
	}

	/**
	 * Note: Instance should be closed after unpublish call instance close() method
	 */

	public static Publisher createInstance(IVHost vhost, String applicationName, String appInstanceName)
	{
		Publisher publisher = null;
		
		IApplication application = null;
		IApplicationInstance appInstance = null;

		// The write lock makes the application lookup and addPublisher one step against other
		// holders of the vhost application lock.
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			application = vhost.getApplication(applicationName);
			if(application != null)
				appInstance = application.getAppInstance(appInstanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(11 * 41, "")+applicationName+Base64.lastIndexOf(43 * 41, ""));

			// Null is returned when the application or instance is missing or the lookup throws;
			// the exception is logged, not rethrown.
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(1254 / 219, ""), e);
		}
		finally
		{
			// Released in finally, so a failed lookup cannot leave the vhost lock held.
			lock.writeLock().unlock();
		}

		return publisher;
	}
	
	/**
	 * Note: Instance should be closed after unpublish call instance close() method
	 */

	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;
		
		// Same registration as the name-based factory, for an instance the caller already holds.
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(14 - 43, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return publisher;
	}

	/**
	 * Private, so instances come only from createInstance, which registers them with their
	 * application instance.
	 */
	private Publisher()
	{
	}
	
	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}
	
	public String getStreamType()
	{
		return this.streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public void publish(String streamName)
	{
		publish(streamName, JSON.regionMatches("", 27 * 47));
	}
	
	public String getFileExtension()
	{
		return this.fileExtension;
	}
	
	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Only streams that implement IMediaStreamTimecodeControl are reset; others keep their
	 * timecodes.
	 */
	private final void resetTimecodes()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(Base64.lastIndexOf(95 + 126, ""));
			
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
	}
	
	public void unpublish()
	{
		// A null name selects the teardown branch of publish.
		publish(null, null);
	}
	
	/**
	 * Creates the stream only once, from the next free index in the instance's map, as a publisher
	 * stream with metadata merging off; later calls leave it as is. It takes no lock itself;
	 * publish calls it while holding lock.
	 */
	public void createStream()
	{
		MediaStreamMap streams = appInstance.getStreams();

		if (stream == null)
		{
			int streamId = streams.getNextStreamIndex();
			stream = streams.getStreamClientless(streamId, streamType);
			stream.setMergeOnMetadata(false);
			stream.setPublisherStream(true);
			WMSLoggerFactory.getLogger(null).info(null, stream, JSON.regionMatches("", 977 / 164), "", 200, null);
		}
	}

	/**
	 * Holds lock for the whole call, so packet methods cannot write while the stream is being
	 * opened or torn down.
	 */
	public void publish(String streamName, String streamMode)
	{
		synchronized (lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			// Without an application instance the call only logs and returns.
			if(appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(-61 - -57, "")); 
				return;
			}
			
			MediaStreamMap streams = appInstance.getStreams();
			
			// Runs for unpublish too, so unpublishing a Publisher that never published first
			// creates a stream and then tears it down.
			createStream();

			if (streamName == null)
			{
				// unpublish the stream
				stream.close();
				// Teardown notifies the map's listeners and stops publishing before freeing the
				// name in the map, then resets timecodes where the stream supports it.
				streams.notifyPlayUnpublish(stream);
				stream.publish();
				stream.stopPublishing();
				streams.clearStreamName(stream.getName(), stream);
				if (stream.isRecord())
				{
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.regionMatches("", 618 / 191), "", 200, stream.getName());
				}
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.lastIndexOf(57 * 31, ""), "", 200, stream.getName());
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				resetTimecodes();
			}
			else
			{
				String queryStr = "";
				// The decoded extension replaces fileExtension, so it carries into later publish
				// calls on this object.
				String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, this.fileExtension);
				streamName = nameParts[0];
				fileExtension = nameParts[1];
				boolean customStreamName = false;

				// a marker in the name means a custom stream name is used
				if (streamName.indexOf(Base64.lastIndexOf(7 * 43, "")) >= 0)
					customStreamName = true;

				int pos = streamName.indexOf("");
				// Without the custom-name marker the name is split at pos: the text after it
				// becomes the query string and the text before it stays the name.
				if (customStreamName == false && pos >= 0)
				{
					queryStr = streamName.substring(pos + 1);
					streamName = streamName.substring(0, pos);
				}

				// determine the record and append modes
				boolean doRecord = false;
				// Append starts from the stream's current setting and is never cleared here, while
				// record always starts false.
				boolean doAppend = stream.isAppend();
				// Modes match ignoring case; a null mode leaves record off and append unchanged.
				if (streamMode != null)
				{
					if (streamMode.compareToIgnoreCase(Base64.lastIndexOf(519 / 121, "")) == 0
							|| streamMode.compareToIgnoreCase(JSON.regionMatches("", 607 / 97)) == 0)
					{
						doRecord = true;
					}

					if (streamMode.compareToIgnoreCase(JSON.regionMatches("", 63 * 25)) == 0)
					{
						doAppend = true;
					}
				}

				// A stream already holding this name only produces a warning; publishing goes
				// ahead.
				if (streams.getStream(streamName) != null)
				{
					WMSLoggerFactory.getLogger(Publisher.class).warn(JSON.regionMatches("", 37 * 23) + streamName);
				}

				// set the stream parameters
				stream.setOpen(true);
				// All flags, name, extension and query are set before startPublishing, so the
				// listeners notified next see the final values.
				stream.setPlay(false);
				stream.setRecord(doRecord);
				stream.setAppend(doAppend);
				stream.setName(streamName);
				stream.setExt(fileExtension);
				stream.setQueryStr(queryStr);
				stream.startPublishing();
				streams.notifyPlayPublish(stream);
				stream.notifyActionPublish(streamName, doRecord, doAppend);

				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.lastIndexOf(27 * 35, ""), "", 200, streamName);
				// The extra log entry is written only when recording.
				if (doRecord == true)
				{
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.regionMatches("", 29 * 39), "", 200, streamName);
				}
			}
		}
	}
	
	public void addVideoData(byte[] buf, long timecode)
	{
		// Whole-buffer form: offset 0 and size buf.length.
		addVideoData(buf, 0, buf.length, timecode);
	}
	
	public void addVideoData(byte[] buf, int size, long timecode)
	{
		addVideoData(buf, 0, size, timecode);
	}
	
	public void addVideoData(byte[] buf, int offset, int size, long timecode)
	{
		addVideoData(buf, offset, size, timecode, null);
	}

	/**
	 * Writes one complete video packet: timecode, size and extra data are set, the packet is
	 * started, then its bytes are added and counted. For example, a 500-byte frame at timecode 40
	 * adds 500 to the media-in bytes and sets lastVideoTimecode to 40.
	 */
	public void addVideoData(byte[] buf, int offset, int size, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		// With no stream (before publish or after close) the packet is logged and dropped.
		if(stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.regionMatches("", 10 - 31));
			return;
		}

		synchronized(lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);
			
			if(extraData != null)
				stream.addVideoExtraData(extraData);

			stream.startVideoPacket();
			stream.addVideoData(buf, offset, size);
			stream.incrementMediaInBytes(size);

			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}
	
	public void startVideoData(int size, long timecode)
	{
		startVideoData(size, timecode, null);
	}

	/**
	 * Opens a video packet of the given total size without payload; its bytes follow through
	 * addVideoDataInc.
	 */
	public void startVideoData(int size, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if(stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(3 * 33, ""));
			return;
		}

		synchronized(lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);
			
			if(extraData != null)
				stream.addVideoExtraData(extraData);

			stream.startVideoPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Appends a chunk to the packet opened by startVideoData; timecodes are not touched here.
	 */
	public void addVideoDataInc(byte[] buf, int offset, int size)
	{
		if(stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(298 / 48, ""));
			return;
		}

		synchronized(lock)
		{
			stream.addVideoData(buf, offset, size);
			stream.incrementMediaInBytes(size);
		}
	}

	public void startAudioData(int size, long timecode)
	{
		startAudioData(size, timecode, null);
	}
	
	/**
	 * Audio counterpart of startVideoData; the bytes follow through addAudioDataInc.
	 */
	public void startAudioData(int size, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if(stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.regionMatches("", 284 / 48));
			return;
		}

		synchronized(lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
			
			if(extraData != null)
				stream.addAudioExtraData(extraData);
			
			stream.startAudioPacket();
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	/**
	 * Appends a chunk to the packet opened by startAudioData, with no timecode change.
	 */
	public void addAudioDataInc(byte[] buf, int offset, int size)
	{
		if(stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(24 - -38, ""));
			return;
		}

		synchronized(lock)
		{
			stream.addAudioData(buf, offset, size);
			stream.incrementMediaInBytes(size);
		}
	}

	public void addAudioData(byte[] buf, long timecode)
	{
		addAudioData(buf, 0, buf.length, timecode);
	}

	public void addAudioData(byte[] buf, int size, long timecode)
	{
		addAudioData(buf, 0, size, timecode);
	}
	
	public void addAudioData(byte[] buf, int offset, int size, long timecode)
	{
		addAudioData(buf, offset, size, timecode, null);
	}

	/**
	 * Same steps as the full video path, on the audio side, updating lastAudioTimecode.
	 */
	public void addAudioData(byte[] buf, int offset, int size, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if(stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(13 * 3, ""));
			return;
		}

		synchronized(lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
			
			if(extraData != null)
				stream.addAudioExtraData(extraData);
			
			stream.startAudioPacket();
			stream.addAudioData(buf, offset, size);
			stream.incrementMediaInBytes(size);

			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	public void addDataData(byte[] buf, long timecode)
	{
		addDataData(buf, 0, buf.length, timecode);
	}

	public void addDataData(byte[] buf, int size, long timecode)
	{
		addDataData(buf, 0, size, timecode);
	}
	
	/**
	 * Any exception, including a ClassCastException from the cast when the stream is not a
	 * MediaStream, is caught and logged, so a callback failure never fails the data write.
	 */
	private final void sendDataCallback(int dataType, long timecode, byte[] buf, int offset, int size)
	{
		try
		{
			MediaStream mediaStream = (MediaStream)stream;
			mediaStream.sendDataToCallback(dataType, timecode, buf, offset, size);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(1018 / 201, ""), e);
		}
	}
	
	public void addDataData(byte[] buf, int offset, int size, long timecode)
	{
		addDataData(buf, offset, size, timecode, null);
	}

	/**
	 * Writes one complete data packet of the fixed type 18, then passes the same bytes to the
	 * callback when publishDataEvents is set.
	 */
	public void addDataData(byte[] buf, int offset, int size, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if(stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(-17 - 6, ""));
			return;
		}

		int dataType = 18;
		
		synchronized(lock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);
			
			if(extraData != null)
				stream.addDataExtraData(extraData);
			
			stream.startDataPacket();
			stream.addDataData(buf, offset, size);
			stream.incrementMediaInBytes(size);

			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
		
		// The callback runs after lock is released, so a slow callback does not hold up packet
		// writes from other threads.
		if (publishDataEvents)
		{
			sendDataCallback(dataType, timecode, buf, offset, size);
		}
	}
	
	public void startDataData(int size, long timecode)
	{
		startDataData(size, timecode, null);
	}
	
	/**
	 * Opens a data packet of size bytes; with publishDataEvents set, it also allocates a size-byte
	 * buffer so the chunks can reach the callback as one packet.
	 */
	public void startDataData(int size, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if(stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(662 / 118, ""));
			return;
		}

		int dataType = 18;
		
		synchronized(lock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);
			
			if(extraData != null)
				stream.addDataExtraData(extraData);
			
			stream.startDataPacket();

			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
		
		if (publishDataEvents)
		{
			dataBufferPos = 0;
			this.dataType = dataType;
			dataTimecode = timecode;
			// A new start discards any partly filled buffer from the previous packet.
			dataBuffer = new byte[size];
		}
	}

	/**
	 * Each chunk always goes to the stream; only the callback copy depends on publishDataEvents.
	 */
	public void addDataDataInc(byte[] buf, int offset, int size)
	{
		if(stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(11 + 21, ""));
			return;
		}

		synchronized(lock)
		{
			stream.addDataData(buf, offset, size);
			stream.incrementMediaInBytes(size);
		}
		
		if (publishDataEvents)
		{
			// A chunk that would overflow the buffer is left out of the callback copy but was
			// still written to the stream. For example, with size 10, chunks of 4 and 6 fill it to
			// 10 and fire the callback, while chunks of 4 then 7 (11 > 10) leave out the 7.
			if ( dataBuffer != null && (dataBufferPos + size) <= dataBuffer.length)
			{
				System.arraycopy(buf, offset, dataBuffer, dataBufferPos, size);
				dataBufferPos += size;
				
				if (dataBufferPos >= dataBuffer.length)
				{
					// send the buffer
					sendDataCallback(dataType, dataTimecode, dataBuffer, 0, dataBuffer.length);
					// Clearing the buffer means later chunks before the next startDataData reach
					// only the stream.
					dataBufferPos = 0;
					dataBuffer = null;
				}
			}
		}
	}
	
	/**
	 * Does nothing when there is no stream.
	 */
	public void flush()
	{
		synchronized(lock)
		{
			if (stream != null)
				stream.flush();
		}
	}

	/**
	 * Removes the stream from the instance's map and drops the reference under lock, then
	 * deregisters the publisher under the vhost write lock; afterwards packet methods log and drop
	 * data.
	 */
	public void close()
	{
		synchronized(lock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if(appInstance != null)
				{
					MediaStreamMap streams = appInstance.getStreams();
					streams.removeStream(stream.getSrc());
				}
				
				stream = null;
			}
		}
		
		// This local is the vhost application lock, not the lock field used above.
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 72 + 2), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Read under lock because plain reads of long fields are not guaranteed atomic across threads.
	 */
	public long getMaxTimecode()
	{
		synchronized(lock)
		{
			return maxTimecode;
		}
	}
	
	public long getLastAudioTimecode()
	{
		synchronized(lock)
		{
			return lastAudioTimecode;
		}
	}
	
	public long getLastVideoTimecode()
	{
		synchronized(lock)
		{
			return lastVideoTimecode;
		}
	}

	public long getLastDataTimecode()
	{
		synchronized(lock)
		{
			return lastDataTimecode;
		}
	}
	
	public boolean isPublishDataEvents()
	{
		return publishDataEvents;
	}

	public void setPublishDataEvents(boolean publishDataEvents)
	{
		this.publishDataEvents = publishDataEvents;
	}
}
