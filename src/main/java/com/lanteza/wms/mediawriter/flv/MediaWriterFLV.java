/*
 * Writes a stream's buffered audio, video and data packets into an FLV file, one batch per
 * writePackets call. The first batch of a stream appends to, versions or deletes the target file,
 * then writes either a header built from the first data message or a default header plus an empty
 * audio tag. Later batches append. When key-frame waiting is on, packets are merged into one list,
 * held back until a video key frame arrives, and rebased onto the first frame written. The last
 * batch patches the header's audio/video flags and duration and notifies the application instance
 * once. setParent must be called before writePackets.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;

	/**
	 * Running timecodes handed to FLVUtils, which advances them as it writes; seeded with the
	 * start time on each new stream. Outside key-frame mode their maximum becomes the duration.
	 */
	protected long[] currentTCs = new long[3];
	protected long duration = 0;
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>();
	protected boolean versionFile = false;

	/**
	 * Set from outside; only read when a new stream starts, which then latches waitForKeyFrameMode
	 * for that stream.
	 */
	protected boolean waitForVideoKeyFrame = false;
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	protected boolean waitForKeyFrameMode = false;
	/**
	 * Highest timecode written in key-frame mode; used as the duration instead of currentTCs.
	 */
	protected long waitForKeyDuration = 0;
	/**
	 * Offset added to every rebased timecode, so appended files continue after their last tag.
	 */
	protected long waitForKeyStartTC = 0;
	protected boolean hitFirstRealFrame = false;
	/**
	 * Codec config packets seen while waiting; each is written once, just before the first real
	 * frame of its kind.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	
	protected boolean notifyWriteComplete = true;
	protected boolean hasAudio = false;
	protected boolean hasVideo = false;
	/**
	 * Header flags read from an existing file when appending, ORed into the flags written on the
	 * last batch so earlier tracks stay flagged.
	 */
	protected byte audioVideoFlags = 0;
	
	/**
	 * Absolute timecode of the first frame written; later packets are written relative to it.
	 */
	private long waitForFirstFrameTimecode = 0;
	
	public MediaWriterFLV()
	{
	}
	
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		this.mediaWriterItem = mediaWriterItem;
	}

	public void setParent(IMediaStream stream)
	{
		parent = stream;
	}

	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List timecodes, List flags, List types, List packetNumbers, boolean newStream, boolean isLast)
	{
		File file = parent.getStreamFileForWrite();

		boolean isAppend = parent.isAppend();
		
		if (newStream)
		{
			long startTime = 0;

			if (file.exists())
			{
				if (isAppend)
				{
					// Appending continues from the file's last tag timecode, so new tags follow
					// the existing ones.
					startTime = FLVUtils.getLastTC(file);
					audioVideoFlags = FLVUtils.getHeaderFlags(file);
				}
				else
				{
					if (versionFile)
						FileUtils.versionFile(file);
					else
					{
						try
						{
							file.delete();
						}
						catch(Exception es){}
					}	
				}
			}
			else
				isAppend = false;

			currentTCs[0] = startTime;
			currentTCs[1] = startTime;
			currentTCs[2] = startTime;
			
			waitForKeyStartTC = startTime;
			
			notifyWriteComplete = true;
		}
		else
			isAppend = true;

		if (newStream && waitForVideoKeyFrame)
		{
			// Audio is held back only when the first batch carries more than two video buffers;
			// with two or fewer, audio is written at once.
			audioWaitForVideoKeyFrame = videoBuffers.size()>2;
			waitForKeyFrameMode = true;
		}
		
		try
		{
			// These checks only log; the open below is still attempted, and its failure is caught
			// and logged at the end.
			if (file.getParentFile() == null)
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.lastIndexOf(-53 - -31, "") + file.getPath());
			else if (!file.getParentFile().exists())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.lastIndexOf(1088 / 231, "") + file.getParentFile().getPath());
			else if (file.exists() && !file.canWrite())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.regionMatches("", 1258 / 195) + file.getPath());

			OutputStream out = new FileOutputStream(file, isAppend);

			if (newStream)
			{
				String codecInfo = null;

				int audioCodec = -1;
				int videoCodec = -1;

				if (!isAppend)
				{
					boolean hasHeader = true;
					
					// A leading data message, if its name matches, becomes the file's metadata tag
					// instead of the default header.
					if (dataBuffers.size() > 0)
					{
						try
						{
							ByteBuffer dataBuffer = (ByteBuffer)dataBuffers.get(0);
							if (dataBuffer != null)
							{
								AMFDataList dataList = new AMFDataList(dataBuffer);
								if (	dataList != null
										&& dataList.size()>=2
									)
								{
									String name = dataList.getString(0);
									if (name != null)
									{
										// One leading name is stripped so the following entry is
										// the one compared.
										if (name.equalsIgnoreCase(Base64.lastIndexOf(102 - 71, "")))
										{
											dataList.remove(0);
											name = dataList.getString(0);
										}
										if (name.equalsIgnoreCase(JSON.regionMatches("", 120+ 43)))
										{
											// 18 is the FLV script-data tag type.
											int onMetaDataType = 18;
											
											AMFDataMixedArray metaDataBuff = (AMFDataMixedArray) dataList.get(1);
											
											if (metaDataBuff != null)
											{
												// Keys missing from the message get default entries,
												// including a timestamp formatted in the system
												// default time zone.
												if (!metaDataBuff.containsKey(Base64.lastIndexOf(63 * 27, "")))
													metaDataBuff.put(JSON.regionMatches("", 15 - -22), new AMFDataItem(0.0));

												if (!metaDataBuff.containsKey(Base64.lastIndexOf(25 - 11, "")))
												{
													Date rightNow = new Date();
													String dateStr = FastDateFormat.getInstance(JSON.regionMatches("", 53 - 48), SystemUtils.defaultTimeZone, Locale.US).format(rightNow);
													metaDataBuff.put(JSON.regionMatches("", 11 * 51), new AMFDataItem(dateStr));
												}

												if (!metaDataBuff.containsKey(JSON.regionMatches("", 53 * 45)) && audioCodec>=0)
													metaDataBuff.put(Base64.lastIndexOf(26 - -34, ""), new AMFDataItem(audioCodec));

												if (!metaDataBuff.containsKey(JSON.regionMatches("", -18 - -1)) && videoCodec>=0)
													metaDataBuff.put(JSON.regionMatches("", -38 - 10), new AMFDataItem(videoCodec));

												if (!metaDataBuff.containsKey(Base64.lastIndexOf(440 / 101, "")) && codecInfo != null)
													metaDataBuff.put(JSON.regionMatches("", 61 * 21), new AMFDataItem(codecInfo));

												// The application instance may add entries to
												// extraMetadata before it is merged below.
												if (parent != null)
												{
													parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
												}
												
												if (extraMetadata != null)
												{
													Object[] pValue = new Object[1];
													Set<String> metaDataKeys = extraMetadata.keySet();
													// Each extra value is converted on its own and
													// overwrites any same-named key already in the
													// message.
													for (String pName : metaDataKeys)
													{
														pValue[0] = extraMetadata.get(pName);
														AMFData data[] = AMFUtils.convertParams(pValue);
														if (data != null)
															metaDataBuff.put(pName, data[0]);
													}
												}

												byte[] data = dataList.serialize();
												int dataSize = data.length;

												FLVUtils.writeShortHeader(out);
												FLVUtils.writeChunk(out, ByteBuffer.wrap(data), dataSize, 0, (byte) onMetaDataType);

												// The consumed message is removed from dataBuffers,
												// types and packetNumbers so it is not written again
												// as an ordinary tag.
												hasHeader = false;
												dataBuffers.remove(0);
												types.remove(0);
												if (packetNumbers != null)
													packetNumbers.remove(0);
											}
										}
									}
								}
							}
						}
						catch (Exception ex)
						{
						}
					}

					// Reached when no data message matched or parsing threw; the exception is
					// swallowed so writing goes on.
					if (hasHeader)
					{
						FLVUtils.writeHeader(out, 0.0, videoCodec, audioCodec, codecInfo, extraMetadata);
					}

					// An empty audio tag is written at the start time unless the first timecode is
					// 0 and the first audio buffer is empty.
					boolean writeSilence = true;
					
					if (audioBuffers.size() != 0)
					{
						ByteBuffer audioBuffer = (ByteBuffer) audioBuffers.get(0);
						long audioTimecode = (Long) timecodes.get(0);
	
						if (audioTimecode == 0 && audioBuffer.limit() == 0)
							writeSilence = false;					
					}
					
					if (writeSilence)
					{
						hasAudio = true;
						FLVUtils.writeChunk(out, null, 0, currentTCs[0], (byte) 8);
					}
				}
			}
			
			if (waitForKeyFrameMode)
			{
				// All lists are merged into one packet list and then cleared, so the caller's
				// buffers are consumed by this call.
				List<AMFPacket> packetList = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, timecodes, flags, types, packetNumbers, currentTCs);
				
				audioBuffers.clear();
				videoBuffers.clear();
				dataBuffers.clear();
				timecodes.clear();
				flags.clear();
				types.clear();
				if (packetNumbers != null)
					packetNumbers.clear();
				
				for(int i=0; i<packetList.size(); i++)				
				{
					AMFPacket amfPacket = packetList.get(i);

					// timecodes are rebased on the first frame actually written
					long timecode = amfPacket.getAbsTimecode()-waitForFirstFrameTimecode;
					// Packets older than the first written frame are clamped to 0.
					if (timecode < 0)
						timecode = 0;

					int amfSize = amfPacket.getSize();
					int amfType = amfPacket.getType();
					
					int firstByte = (amfSize>0)?amfPacket.getFirstByte():0;
					if (amfType == 8)
					{
						// While waiting, audio is dropped except an AAC sequence header (codec 10,
						// packet type 0), which is kept for later.
						if (audioWaitForVideoKeyFrame)
						{
							if (amfSize > 1)
							{
								int audioCodecId = FLVUtils.getAudioCodec(firstByte);
								int firstByte2 = amfPacket.getSecondByte();
								if (audioCodecId == 10 && firstByte2 == 0)
									audioCodecConfig = amfPacket;
							}
							
							continue;
						}
				
						// The first frame written sets the base: with an absolute timecode of
						// 5000, it is written at waitForKeyStartTC, and a packet at 5040 is
						// written at waitForKeyStartTC + 40.
						if (!hitFirstRealFrame)
						{
							waitForFirstFrameTimecode = timecode;
							timecode = 0;
							hitFirstRealFrame = true;
						}
						
						// The held config goes out at the same timecode ahead of the frame, so a
						// decoder gets it first.
						if (audioCodecConfig != null)
						{
							writePacket(out, audioCodecConfig, timecode + waitForKeyStartTC);
							audioCodecConfig = null;
						}
						
						writePacket(out, amfPacket, timecode + waitForKeyStartTC);
						
						waitForKeyDuration = Math.max(timecode + waitForKeyStartTC, waitForKeyDuration);

						hasAudio = true;
					}
					else if (amfType == 9)
					{
						// skip two-byte video info/command frames
						if (amfSize >= 2)
						{
							int secondByte = amfPacket.getSecondByte();
							if (amfSize == 2 && (firstByte & 80) == 80 && (((secondByte == 0)||(secondByte == 1))))
								continue;
						}

						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
						// Before the first key frame, other video frames are dropped, keeping only
						// a codec config packet; the key frame also releases audio.
						if (waitForVideoKeyFrame && !hitVideoKeyFrame)
						{
							if (!isKeyFrame)
							{
								if (amfSize > 1)
								{
									FLVUtils.getVideoCodec(firstByte);
									if (FLVUtils.isVideoCodecConfig(firstByte, amfPacket.getSecondByte()))
										videoCodecConfig = amfPacket;
								}
								continue;
							}
	
							hitVideoKeyFrame = true;
							audioWaitForVideoKeyFrame = false;						
						}						
						
	           			if (!hitFirstRealFrame)
						{
							waitForFirstFrameTimecode = timecode;
							timecode = 0;
							hitFirstRealFrame = true;
						}
						
						if (videoCodecConfig != null)
						{
							writePacket(out, videoCodecConfig, timecode + waitForKeyStartTC);
							videoCodecConfig = null;
						}
												
						writePacket(out, amfPacket, timecode + waitForKeyStartTC);
						
						waitForKeyDuration = Math.max(timecode + waitForKeyStartTC, waitForKeyDuration);
						
						hasVideo = true;
					}
					else if (amfType == 18 || amfType == 15)
					{
	           			if (!hitFirstRealFrame)
	           			{
	           				waitForFirstFrameTimecode = timecode;
	           				timecode = 0;
	           				hitFirstRealFrame = true;
	           			}
						
	           			AMFPacket fixedAmfPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, timecode + waitForKeyStartTC);
	           			if (fixedAmfPacket != null)
	           				amfPacket = fixedAmfPacket;
	           			
						writePacket(out, amfPacket, timecode + waitForKeyStartTC);
						
						waitForKeyDuration = Math.max(timecode + waitForKeyStartTC, waitForKeyDuration);
					}
				}
			}
			else
			{
				// Outside key-frame mode, any non-empty audio or video list sets the header flags.
				hasAudio |= audioBuffers != null && !audioBuffers.isEmpty();
                hasVideo |= videoBuffers != null && !videoBuffers.isEmpty();
				// Adapts the cue-point rewrite to the callback FLVUtils.writePackets calls for
				// data tags.
				class TimecodeFixer implements IFLVWriterAdjustTimecode
				{
					public ByteBuffer adjustDataTimecode(ByteBuffer byteBuffer, int size, long lastTC)
					{
						return FLVUtils.updateOnCuePointTimecode(byteBuffer, size, lastTC);
					}
				};
				
				FLVUtils.writePackets(out, audioBuffers, videoBuffers, dataBuffers, timecodes, flags, types, packetNumbers, currentTCs, new TimecodeFixer());
			}

			out.flush();
			out.close();

		}
		catch (Exception ex)
		{
			// Any failure while writing is logged, and the isLast handling below still runs.
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.lastIndexOf(-58 - 48, "") + file.getPath(), ex);
		}

		if (isLast)
		{
			// FLV header flags: 4 marks audio, 1 marks video.
			byte avFlags = 0;
			if (hasAudio)
				avFlags |= 4;
			if (hasVideo)
				avFlags |= 1;
	
			FLVUtils.writeHeaderFlags(file, (byte) (audioVideoFlags | avFlags));
			
			if (waitForKeyFrameMode)
				duration = waitForKeyDuration;
			else
				duration = Math.max(Math.max(currentTCs[0], currentTCs[1]),currentTCs[2]);
			
			// Duration is kept in milliseconds and written in seconds, e.g. 12500 becomes 12.5.
			FLVUtils.writeDuration(file, duration/1000.0);
			
			// notifyWriteComplete is reset on each new stream, so the application hears once per
			// file.
			if (parent != null && notifyWriteComplete)
			{
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, file);
				notifyWriteComplete = false;
			}
		}
	}
	
	/**
	 * The tag size is the buffer's limit and the tag type is the packet's type, written at the
	 * given timecode.
	 */
	private final void writePacket(OutputStream out, AMFPacket amfPacket, long timecode) 
	{
		ByteBuffer packetBuffer = amfPacket.getDataBuffer();
		int packetSize = packetBuffer.limit();

		FLVUtils.writeChunk(out, packetBuffer, packetSize, timecode, (byte) amfPacket.getType());
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map metadata)
	{
		extraMetadata = metadata;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	/**
	 * Entries added here are merged into the metadata of the next file header written.
	 */
	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key, value);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Milliseconds; only updated when the last batch is written.
	 */
	public long getDuration()
	{
		return duration;
	}	
}
