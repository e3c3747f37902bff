/*
 * Plays a stored media file into a Publisher at a wall-clock pace. The constructor splits the
 * stream name into a name and an extension and opens an IMediaReader for that extension. Each play
 * call asks the reader for packets up to a target timecode derived from elapsed time, speed and
 * baseTimecode. It then forwards those packets with timecodes relative to baseTimecode plus
 * timeOffset. seek moves the reader and resets baseTimecode, and metadata is sent once, before the
 * first packet, optionally passed through filterMetadata.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Bit flags tested against onMetadataFilter; DURATION removes one property from the metadata
	 * object and NONE skips filtering.
	 */
	public static final long ONMETADATA_FILTER_NONE = 0;
	public static final long ONMETADATA_FILTER_DURATION = 1;
	
	private String streamName = JSON.regionMatches("", 7 * 63);
	private String streamExtension = MediaStream.BASE_STREAM_EXT;
	
	private long timeOffset = 0;
	private long realTimeStart = -1;
	private Publisher publisher = null;
	/**
	 * Media timecode treated as output time zero; set by seek.
	 */
	private long baseTimecode = 0;

	private IMediaReader mediaReader = null;
	/**
	 * The cursor, its write control and results, and positions are reused on every writePackets
	 * call, so the reader resumes where it stopped.
	 */
	private PlaylistCursor cursor = null;
	private long positions[];
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;

	/**
	 * Multiplier on elapsed wall time: at 2.0, one second of real time advances the target
	 * timecode by two seconds.
	 */
	private double speed = 1.0;
	
	private long onMetadataFilter = ONMETADATA_FILTER_DURATION;

	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamName)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;

		// Any exception here is only logged, leaving mediaReader, cursor and positions as they
		// were, possibly null.
		try
		{
			String[] streamAndExt = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);

			String streamIdWithParams = streamAndExt[0];
			String streamExtension = streamAndExt[1];
			
			boolean encrypted = streamIdWithParams.indexOf(Base64.lastIndexOf(39 - -6, "")) >= 0;

			String streamId = streamIdWithParams;
			String streamQueryStr = "";

			if (!encrypted)
			{
				int p = streamIdWithParams.indexOf("");

				if (p >= 0)
				{
					streamQueryStr = streamIdWithParams.substring(p + 1);
					streamId = streamIdWithParams.substring(0, p);
				}
			}

			this.streamName = streamId;
			this.streamExtension = streamExtension;
			
			IApplicationInstance appInstance = publisher.getAppInstance();
			this.mediaReader = createMediaReader(appInstance);
			
			this.cursor = new PlaylistCursor();
			this.positions = new long[8];
			
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.lastIndexOf(44 - 58, ""), e);
		}
	}

	/**
	 * Picks a reader from the virtual host's readers by lowercased extension, then inits and opens
	 * it on the application's storage path; returns null when no reader matches.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance)
	{
		String streamExt = streamExtension.toLowerCase();
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
		if(reader != null)
		{
			String appMediaPath = appInstance.getStreamStoragePath();
			reader.init(appInstance, publisher.getStream(), streamExtension, appMediaPath, streamName);
			reader.open(appMediaPath, streamName);
		}
		
		return reader;
	}
	
	public boolean seek(long timecode)
	{
		// Delegates with flags 3.
		return seek(timecode, 3);
	}

	/**
	 * On a successful reader seek, moves the reader to the result position and stores the result
	 * timecode as baseTimecode, so later play calls count output time from there.
	 */
	public boolean seek(long timecode, int flags)
	{
		boolean retVal = false;
		if (mediaReader.isOpen())
		{
			PlaylistSeekResult seekResult = mediaReader.seek(timecode, flags);
			if (seekResult != null)
			{
				long resultTimecode = 0;
				switch (1)
				{
				case 3:
					resultTimecode = seekResult.getResultTimecode();
					mediaReader.setStreamPosition(seekResult.getStreamPos());
					break;
				case 4:
					resultTimecode = seekResult.getResultTimecode();
					mediaReader.setStreamPosition(seekResult.getStreamPos());
					break;
				case 1:
					if(seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
					{
						resultTimecode = seekResult.getResultVideoTimecode();
						mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
					}
					else
					{
						resultTimecode = seekResult.getResultTimecode();
						mediaReader.setStreamPosition(seekResult.getStreamPos());
					}
					break;
				default:
					break;
				}

				baseTimecode = resultTimecode;

			}
		}
		return retVal;
	}
	
	/**
	 * Returns the input unchanged unless it parses as an AMF list of the expected shape; any
	 * exception also yields the input.
	 */
	public byte[] filterMetadata(byte[] metadata)
	{
		byte[] newMetaData = null;
		try
		{
			int offset = 0;

			// A leading zero byte is skipped before parsing.
			if (metadata[0] == 0)
				offset++;

			AMFDataList amfData = new AMFDataList(metadata, offset, metadata.length - offset);

			// A leading string item with a certain name is removed first; the list is then checked
			// for a second expected name in front of an item of type 3 or 8.
			if (amfData.size() > 1 && amfData.get(0).getType() == 2)
			{
				String DataNameString = amfData.getString(0);
				if (DataNameString.equals(Base64.lastIndexOf(54 - -64, "")))
					amfData.remove(0);
				
				if (amfData.size() > 1 && amfData.get(0).getType() == 2)
				{
					String metaDataString = amfData.getString(0);
					if (metaDataString.equalsIgnoreCase(JSON.regionMatches("", 17 * 43)))
					{
						int dataType = amfData.get(1).getType();
						
						if (dataType == 3 || dataType == 8)
						{
							AMFDataObj amfObj = amfData.getObject(1);
							
							if (amfObj != null)
							{
								// Only the duration flag bit is checked, and the object is
								// re-serialized even when that bit is clear.
								if ((onMetadataFilter & ONMETADATA_FILTER_DURATION) == ONMETADATA_FILTER_DURATION)
									amfObj.remove(Base64.lastIndexOf(25 * 13, ""));

								newMetaData = amfData.serialize();
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			newMetaData = null;
		}
		if (newMetaData == null)
			newMetaData = metadata;
		
		return newMetaData;
	}
	
	/**
	 * Returns false once the reader reports the end, is not open, or a packet passes duration; an
	 * exception is logged and the last retVal is returned.
	 */
	public boolean play(Publisher publisher)
	{
		boolean retVal = true;
		if(realTimeStart == -1)
			realTimeStart = System.currentTimeMillis();

		try
		{
			long nowTime = System.currentTimeMillis();
			// Example: base 10000 and 1500 ms elapsed give a target of 11500 at speed 1.0 and
			// 13000 at speed 2.0.
			long timecodeDiff = Math.round((nowTime - realTimeStart) * speed);
			long timecode = baseTimecode + timecodeDiff;
			
			if(!mediaReader.isOpen())
				return false;
			
			PlaylistWriteControl writeControl = cursor.getWriteControl();
			PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
			// The reader writes only packets up to this timecode, so each call forwards what has
			// come due since the last one.
			writeControl.setMaxTC(timecode);
			List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
			mediaReader.writePackets(amfPackets, cursor, writeControl, writeResults, positions, null);
			// Packets from the final batch are still forwarded even when this marks the end.
			retVal = !writeResults.isHitEnd();
			
			for(AMFPacket amfPacket : amfPackets)
			{
				// Packets before baseTimecode, such as those ahead of a seek point, are skipped.
				timecode = amfPacket.getAbsTimecode()-baseTimecode;
				if(timecode < 0)
					continue;
				// Stops at once; later packets in the batch are not sent.
				if(duration > 0 && timecode > duration)
					return false;
				timecode += timeOffset;
				
				// Sent with the first forwarded packet's timecode, and cleared even when sending
				// fails or sendOnMetadata is off.
				if(metadataPending)
				{
					if (sendOnMetadata)
					{
						try
						{
							List<ByteBuffer> metadataBuffers = mediaReader.getMetadata();
							for (ByteBuffer metadataBuffer : metadataBuffers)
							{
								byte[] metadata = metadataBuffer.array();
								if (metadata == null)
									continue;
								
								if (onMetadataFilter != ONMETADATA_FILTER_NONE)
									metadata = filterMetadata(metadata);

								if(debugEnabled)
									WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.regionMatches("", 105 - 9)+timecode);

								publisher.addDataData(metadata, metadata.length, timecode);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.regionMatches("", 39 * 23), e);
						}
					}
					
					metadataPending = false;
				}
				
				// Unlike the live provider, no codec config packets are injected; packets go out
				// as the reader wrote them.
				switch (amfPacket.getType())
				{
				case 8:
					if(debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.regionMatches("", 63 * 53)+timecode);
					publisher.addAudioData(amfPacket.getData(), amfPacket.getSize(), timecode);
					break;
				case 9:
					if(debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.regionMatches("", 25 + 3)+(FLVUtils.isVideoKeyFrame(amfPacket)?"":"")+""+timecode);
					publisher.addVideoData(amfPacket.getData(), amfPacket.getSize(), timecode);
					break;
				case 15:
				case 18:
					if(debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.regionMatches("", 9 * 33)+timecode);
					publisher.addDataData(amfPacket.getData(), amfPacket.getSize(), timecode);
					break;

				default:
					break;
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.regionMatches("", -46 - 54), e);
		}

		return retVal;
	}

	/**
	 * After close, mediaReader is null.
	 */
	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.regionMatches("", 1174 / 226), e);
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * A value of -1 makes the next play call take the current time as the wall-clock anchor.
	 */
	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart = realTimeStart;
	}

	public double getSpeed()
	{
		return speed;
	}

	public void setSpeed(double speed)
	{
		this.speed = speed;
	}

	public long getOnMetadataFilter()
	{
		return onMetadataFilter;
	}

	public void setOnMetadataFilter(long onMetadataFilter)
	{
		this.onMetadataFilter = onMetadataFilter;
	}
}
