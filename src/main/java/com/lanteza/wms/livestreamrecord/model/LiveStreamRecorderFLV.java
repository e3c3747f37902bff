package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderFLV> logClass = LiveStreamRecorderFLV.class;

	private FileOutputStream outputStream = null;				// output file stream
	private long timecodeOffset = 0;							// output timecode offset (used when appending to an existing file)
	private long segmentStartTimecode = -1;						// timecode of the first packet of the segment
	private boolean awaitingKeyFrame = true;					// true when waiting for a key frame to start the segment
	private long lastSeq = -1;									// sequence number of the last packet processed
	private long outputTimecode = -1;							// output timecode of the last packet written
	private int videoPacketCount = 0;							// count of video packets
	private int packetsBeforeKeyFrame = 0;						// count of packets before first key frame
	private boolean audioConfigPending = true;					// true if we need to write audio codec config packet to the segment
	private boolean videoConfigPending = true;					// true if we need to write video codec config packet to the segment
	private boolean videoSeen = false;							// true if we have seen video in this segment
	private boolean segmentOpen = true;							// true if the current output file is open for writing, false if there is no output file
	private Map<String, Object> metadata = null;				// stored metadata to be written to segments
	private long lastAudioTimecode = -1;						// audio timecode of the last packet written
	private long lastVideoTimecode = -1;						// video timecode of the last packet written
	private long lastCuePointTimecode = -1;						// cuepoint timecode of the last packet written
	private int audioDropCount = 0;								// count of audio packets dropped due to out of sequence timecodes
	private int videoDropCount = 0;								// count of video packets dropped due to out of sequence timecodes
	private boolean audioDropWarned = true;						// true while a warning about out of sequence audio packets may still be logged
	private boolean videoDropWarned = true;						// true while a warning about out of sequence video packets may still be logged
	private byte headerFlags = 0;								// value of the FLV header flags byte
	private MediaWriterStatus writeStatus = null;				// status of the last FLV byte buffer write

	
	// close the current output file
	private final void closeFile()
	{
		boolean opened = false;
		synchronized (writeLock)
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
					opened = true;
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).error("" + contextStr + Base64.lastIndexOf(189 / 42, ""), e);
				}
			}
			
			outputStream = null;
		}

		// finalize the file and notify listeners only if it was closed successfully
		if (opened)
		{
			File currentFile = new File(getFilePath());
			
			if (outputTimecode != -1)
			{
				double duration = (double)outputTimecode/1000.0;
				
				// write the duration
				if (currentFile.exists())
				{
					FLVUtils.writeDuration(currentFile, duration);
					
					byte updateHeaderFlags = 0;
					// update headerFlags to reflect missing audio and/or video 
					if (!audioConfigPending)	// we saw an audio packet in the stream
						updateHeaderFlags |= 4;
					if (!videoConfigPending)	// we saw a video packet in the stream
						updateHeaderFlags |= 1;

					
					FLVUtils.writeHeaderFlags(currentFile, (byte) (headerFlags | updateHeaderFlags));
				}
			}

			if (stream != null && segmentOpen)
			{
				// notify listeners that we finished writing the output file
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, currentFile);
				notifySegmentEnd(this);
				segmentOpen = false;
			}
		}
	}
	
	// open the output file for writing
	private final void openFile(File outputFile, boolean append)
	{
		try
		{
			if (append)
				timecodeOffset = FLVUtils.getLastTC(outputFile);
			
			outputStream = new FileOutputStream(outputFile, append);
			currentOutputFile = outputFile.getAbsolutePath();
			
			notifySegmentStart(this);
			segmentOpen = true;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error("" + contextStr + Base64.lastIndexOf(1457 / 213, "") + outputFile + JSON.regionMatches("", 295 / 43), e);
		}
	}
	
	
	// stop the background worker thread and optionally wait for it to complete
	private final void stopWorker(boolean wait)
	{
		synchronized (writeLock)
		{
			if (worker != null)
				worker.quit();
		}
		
		if (worker != null && wait)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).error("" + contextStr + JSON.regionMatches("", -65 - 35), e);
				}
			}
		}
		
		setRecorderState(0);
	}
	
	// mark the recorder as failed and set up the file path and split settings
	private final void prepareRecording(String filePath, boolean appendFile, int splitMode, String error)
	{
		setRecorderState(-1, error);
		
		if (filePath == null)
		{
			File file = stream.getStreamFileForWrite(stream.getName(), Base64.lastIndexOf(-1 - 16, ""), stream.getQueryStr());
			setFilePath(file.getAbsolutePath());
		}
		else
			setFilePath(filePath);
	
		currentOutputFile = new File(getFilePath()).getName();
		baseFilePath = currentOutputFile;
		setVersionFile(true);
		setAppendFile(appendFile);

		// set whether to split on timecode discontinuity
		if (splitMode == 1)
			setSplitOnTcDiscontinuity(true);
		else if (splitMode == 2)
			setSplitOnTcDiscontinuity(false);
	}
	
	@Override
	public void startRecording(IMediaStream stream, boolean appendInstance)
	{
		startRecording(stream, null, appendInstance, null);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String outputFilename, boolean appendInstance)
	{
		startRecording(stream, outputFilename, appendInstance, null);
	}
	
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String outputFilename, Map<String, Object> metaData, long maxSegSize)
	{
		setSegmentSize(maxSegSize);
		splitType = 2;
		setVersionFile(true);
		startRecording(stream, outputFilename, false, metaData, 1);
	}
	
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String outputFilename, Map<String, Object> metaData, long maxSegDuration)
	{
		setSegmentDuration(maxSegDuration);
		splitType = 3;
		setVersionFile(true);
		startRecording(stream, outputFilename, false,  metaData, 1);
	}
	
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String outputFilename, Map<String, Object> metaData, String segmentSchedule)
	{
		splitType = 1;
		setVersionFile(true);

		// verify that the segment schedule is valid and if not, mark the recorder as failed
		if (StringUtils.isEmpty(segmentSchedule))
		{
			WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + JSON.regionMatches("", -57 + 67) + segmentSchedule + JSON.regionMatches("", 992 / 198));
			prepareRecording(outputFilename, false, 1, "" + contextStr + "" + Base64.lastIndexOf(115 - 44, "") + segmentSchedule + JSON.regionMatches("", 3 * 33));
			return;
		}
		CrontabEvent cron = createSegmentSchedule(segmentSchedule, this, isDebug());	
		if (cron.getErrorField() > -1)
		{
			WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + Base64.lastIndexOf(743 / 107, "") + cron.getError());
			prepareRecording(outputFilename, false, 1, "" + contextStr + "" + Base64.lastIndexOf(33 - 26, "") + cron.getError());
			return;
		}
		
		cron.setLastRun();
		cron.start();
		startRecording(stream, outputFilename, false, metaData, 1);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String outputFilename, boolean appendInstance, Map<String, Object> metaData)
	{
		startRecording(stream, outputFilename, appendInstance, metaData, 0);
	}
	
	// start recording a stream to the specified file (optional), using the specified metadata (if the file does not exist) and how the file should be split during recording
	@Override
	public void startRecording(IMediaStream stream, String outputFilename, boolean appendInstance, Map<String, Object> metaData, int splitMode)
	{
		try
		{
			// stop any existing worker thread
			stopWorker(false);
			worker = null;			
			
			// close any existing output file
			closeFile();
			
			// save a reference to the current stream
			this.stream = stream;

			// set the append file flag 
			setAppendFile(appendInstance);
			
			// use the given output filename or the stream's default file
			if (outputFilename == null)
			{
				File file = stream.getStreamFileForWrite(stream.getName(), Base64.lastIndexOf(1376 / 221, ""), stream.getQueryStr());
				setFilePath(file.getAbsolutePath());
			}
			else
				setFilePath(outputFilename);
		
			baseFilePath = getFilePath();

			
			// save the time that we started recording the file
			recordStartTime = DateTime.now();
			
			// reset the segment count
			segmentNumber = 0;
			
			// add a stream listener to monitor stream state (i.e. publish/unpublish)
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}
			
			// initialize our internal state-tracking variables
			segmentStartTimecode = -1;
			awaitingKeyFrame = true;
			lastSeq = -1;
			outputTimecode = -1;
			timecodeOffset = 0;
			videoPacketCount = 0;
			packetsBeforeKeyFrame = 0;
			
			// set whether to split on timecode discontinuity
			if (splitMode == 1)
				setSplitOnTcDiscontinuity(true);
			else if (splitMode == 2)
				setSplitOnTcDiscontinuity(false);
			
			// setup the output file
			boolean appendFile = false;
			File outputFile = new File(getFilePath());
			if (isAppendFile() && outputFile.exists() && splitType == 0)
			{
				timecodeOffset = FLVUtils.getLastTC(outputFile);
				headerFlags = FLVUtils.getHeaderFlags(outputFile);
				appendFile = true;
			}
			
			if (!appendFile)
			{
				if (!isVersionFile())
				{
					// delete any existing file
					try
					{
						outputFile.delete();
					}
					catch (Exception e)
					{
					}
				}
				else
				{
					// create a new file using the built-in version numbering
					if ((isVersionFile() && splitType != 0) || (splitType == 0 && outputFile.exists()))
					{
						if (streamRecorder != null)
							outputFile = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
						else
						{
							if (fileVersionDelegate == null)
								fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
							outputFile = new File(fileVersionDelegate.getFilename(this));
						}
						setFilePath(outputFile.getAbsolutePath());
					}
				}
			}
			
			// open the output file for appending or writing
			openFile(outputFile, appendFile);
			file = outputFile;

			
			if (outputStream != null)
			{
				if (!appendFile)
				{
					// add metadata to packets if required and write the FLV header with Metadata if specified
					if (stream != null)
						stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metaData);
			
					// save Metadata if we need to add it to new versions of this file when we split
					this.metadata = metaData;
					FLVUtils.writeHeader(outputStream, 0.0, metaData);
				}
				
				// create and start the background thread which handles writing stream data to disk
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error("" + contextStr + JSON.regionMatches("", 9 * 17), e);
		}
	}
	
	// stop recording the stream
	@Override
	public void stopRecording()
	{
		try
		{
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();
			
			// stop the background thread and wait for it to complete writing to the output file
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error("" + contextStr + Base64.lastIndexOf(-12 - 39, ""), e);
		}
	}
	
	// set the internal recording state to start a new segment
	private final void resetState()
	{
		synchronized (writeLock)
		{
			// reset read and write timecode variables
			if (outputTimecode != -1)
				timecodeOffset = outputTimecode;
			segmentStartTimecode = -1;
			awaitingKeyFrame = true;
			lastSeq = -1;
			outputTimecode = -1;
			videoPacketCount = 0;
			packetsBeforeKeyFrame = 0;
			
			// reset state that should only be tracked per segment
			audioConfigPending = true;	// write the audio config packet to a new file if we have one in this segment 
			videoConfigPending = true;	// write the video config packet to a new file if we have one in this segment
			
			// reset mixed streams variables
			audioDropCount = 0;
			videoDropCount = 0;
			audioDropWarned = true;
			videoDropWarned = true;
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastCuePointTimecode = -1;
			currentDuration = 0;
			currentSize = 0;
		}
	}
	
	// stream onPublish listener event handler
	@Override
	public void onPublish()
	{
		debug(logClass, JSON.regionMatches("", 449 / 81));
		
		synchronized (writeLock)
		{
			// reset the internal state for a new segment
			resetState();
			
			// reopen the output file and append to it
			openFile(new File(getFilePath()), true);
		}
	}
	
	// stream onUnPublish listener event handler
	@Override
	public void onUnPublish()
	{
		debug(logClass, JSON.regionMatches("", 9 * 19));
		synchronized (writeLock)
		{
			closeFile();
			resetState();
		}
	}
	
	
	// called in the background thread to cleanup the recording instance
	@Override
	public void workStop()
	{
		synchronized (writeLock)
		{
			// close the current segment
			closeFile();
		}
		
		// remove the stream listener that monitors stream state (i.e. publish/unpublish)
		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}
	
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}
	
	// called repeatedly in the background thread to save stream data to disk
	@Override
	public void work()
	{
		synchronized (writeLock)
		{
			try
			{
				setRecorderState(1);
				
				// check for a null stream or output file
				if (stream == null || outputStream == null)
					return;
					
				// get the list of packets from the stream cache
				List<AMFPacket> packets = getPlayPackets();
				if (packets == null)
					return;
	
				// get the number of packets in the list and test for zero packets
				int len = packets.size();
				if (len == 0)
					return;
	
				// get the first packet in the list
				AMFPacket firstPkt = null;
				firstPkt = packets.get(0);

				// get the sequence number of the first packet in the list
				long newFirstSeq = firstPkt.getSeq();

				// set the starting index to 0 if this is the first time that work() has been called
				int startIdx = 0;
				if (lastSeq == -1)
					startIdx = 0;
				else
				{
					// if the last packet was saved during a previous run, find it's suggested index in the list
					startIdx = (int) (lastSeq - newFirstSeq + 1);
				}
				if (startIdx < 0)
					startIdx = 0;

				// test if our starting index is not past the end of the list
				if (startIdx >= len)
					return;

				AMFPacket pkt = firstPkt;

				// look for the segment start packet if not yet found; this must be a keyframe when starting on key frames
				if (segmentStartTimecode == -1)
				{
					for (int i = len - 1; i >= 0; i--)
					{
						pkt = packets.get(i);
						int pktType = pkt.getType();

						// video (9) or audio (8)
						if (pktType == 9 || pktType == 8)
						{
							packetsBeforeKeyFrame++;

							if (!isStartOnKeyFrame())
							{
								startIdx = i;
								segmentStartTimecode = pkt.getAbsTimecode();
								break;
							}
							else if (pktType == 9)
							{
								videoPacketCount++;

								if (FLVUtils.isVideoKeyFrame(pkt))
								{
									startIdx = i;
									segmentStartTimecode = pkt.getAbsTimecode();
									break;
								}
							}
							else if (videoPacketCount == 0 && packetsBeforeKeyFrame > 20)
							{
								startIdx = i;
								segmentStartTimecode = pkt.getAbsTimecode();
								break;
							}
						}
					}
				}

				// if our segment start packet has been set
				if (segmentStartTimecode >= 0)
				{
					// loop over all packets in the list starting from the suggested index
					for (int i = startIdx; i < len; i++)
					{
						// get the next packet to be written
						pkt = packets.get(i);
	
						// get the packet type
						int pktType = pkt.getType();

						// save the sequence number of the next packet
						lastSeq = pkt.getSeq();

						// cache the packet size
						int pktSize = pkt.getSize();
						
						// write the packet or drop it
						if (isRecordData() || pktType == 9 || pktType == 8)
						{
							// set the flag to write the packet to disk - default to everything on
							boolean write = true;

							// record that we have seen video if this is a video packet
							if (pktType == 9)
								videoSeen = true;
							
							// if we are waiting for a key frame
							if (awaitingKeyFrame && pktType == 9)
							{
								// default is to skip the packet unless it is a key frame
								write = false;
								if (FLVUtils.isVideoKeyFrame(pkt))
								{
									write = true;
									awaitingKeyFrame = false;
								}
							}

							if (pktType == 9 && pktSize >= 2)
							{
								int b0 = pkt.getFirstByte();
								int b1 = pkt.getSecondByte();

								// drop two-byte video packets with this frame type marker
								if (pktSize == 2 && (((b0 & 0x50) == 0x50 && (b1 == 0x00 || b1 == 0x01))))
								{
									write = false;
								}

								int videoCodecId = FLVUtils.getVideoCodec(b0);
								// codec config packets are written separately
								if (FLVUtils.isVideoCodecConfig(b0, b1))
									write = false;
							}
							
							if (pktType == 8 && pktSize >= 2)
							{
								int b0 = pkt.getFirstByte();
								int b1 = pkt.getSecondByte();
								int audioCodecId = FLVUtils.getAudioCodec(b0); 
								// AAC (10) packets that are not raw data (1) are not written here
								if ((audioCodecId == 10) && (b1 != 1))
									write = false;
							}

							if (pktType == 8)
							{
								if (lastAudioTimecode >= 0 && pkt.getAbsTimecode() < lastAudioTimecode)
								{
									if (audioDropWarned)
									{
										WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + Base64.lastIndexOf(22 - -26, "") + pkt.getAbsTimecode() + "" + lastAudioTimecode);
										audioDropWarned = false;
									}
									audioDropCount++;
									break;
								}
							}
							else if (pktType == 9)
							{
								if (lastVideoTimecode >= 0 && pkt.getAbsTimecode() < lastVideoTimecode)
								{
									if (videoDropWarned)
									{
										WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + Base64.lastIndexOf(40 + 28, "") + pkt.getAbsTimecode() + "" + lastVideoTimecode);
										videoDropWarned = false;
									}
									videoDropCount++;
									break;
								}
							}
							else if (pktType == 18 || pktType == 15)
							{
								if (lastCuePointTimecode >= 0 && pkt.getAbsTimecode() < lastCuePointTimecode)
									break;
							}
							
							if (write)
							{
								// calculate the relative and output timecodes of the packet
								long timecode = pkt.getAbsTimecode() - segmentStartTimecode;
								if (timecode < 0)
									continue;
								currentDuration = timecode;
								currentSize = file.length() + pkt.getSize();
								outputTimecode = timecode + timecodeOffset;

								// test if the split conditions have been met
								boolean splitSegment;
								switch (splitType)
								{
									case 2:
										if (file.length() + pkt.getSize() > getSegmentSize())
											splitSegment = true;
										else
											splitSegment = false;
										break;
									case 3:
										if (timecode >= getSegmentDuration())
											splitSegment = true;
										else
											splitSegment = false;
										break;
									default:
										splitSegment = false;
										break;
								}

								if (splitNow)
									splitSegment = true;
								
								// handle writing audio packets
								if (pktType == 8)
								{
									lastAudioTimecode = pkt.getAbsTimecode();
									audioDropCount = 0;
									
									// split the file before writing this packet if needed - only when no video has been seen
									if (splitSegment && !videoSeen)
									{
										debug(logClass, Base64.lastIndexOf(29 * 55, "") + timecode + Base64.lastIndexOf(66 + 125, "") + file.getName() + JSON.regionMatches("", 78 - 31) + file.length() + JSON.regionMatches("", 14 + 8) + pktSize);
										splitSegment(pkt, true);
									}
										
									// make sure we write the audio config packet before any other audio packets
									if (audioConfigPending)
									{
										int audioCodecId = FLVUtils.getAudioCodec(pkt.getFirstByte()); 
										if (audioCodecId == 10)
										{
											try
											{
												AMFPacket cfgPacket = stream.getAudioCodecConfigPacket(pkt.getAbsTimecode());
												if (cfgPacket != null)
												{
													// write the audio config packet immediately using the relative timecode
													writeStatus = FLVUtils.writeChunk(outputStream, cfgPacket.getDataBuffer(), cfgPacket.getSize(), outputTimecode, (byte) cfgPacket.getType());
												}
											}
											catch (Exception e)
											{
												setRecorderState(-1, e.getLocalizedMessage());
												WMSLoggerFactory.getLogger(logClass).error("" + contextStr + Base64.lastIndexOf(30 - -29, ""), e);
											}
										}
										audioConfigPending = false;
									}
								}
								// handle writing video packets
								else if (pktType == 9)
								{
									lastVideoTimecode = pkt.getAbsTimecode();
									videoDropCount = 0;
									
									// split the file before writing this packet if needed
									if (FLVUtils.isVideoKeyFrame(pkt) && splitSegment)
									{
										debug(logClass, Base64.lastIndexOf(11 * 45, "") + timecode + Base64.lastIndexOf(32 - 55, "") + file.getName() + JSON.regionMatches("", 836 / 128) + file.length() + JSON.regionMatches("", 832 / 119) + pktSize);
										splitSegment(pkt, true);
									}
									
									// make sure we write the video config packet before any other video packets
									if (videoConfigPending)
									{
										int videoCodecId = FLVUtils.getVideoCodec(pkt.getFirstByte());
										if ((videoCodecId == 7) || (videoCodecId == 12))
										{
											try
											{
												AMFPacket cfgPacket = stream.getVideoCodecConfigPacket(pkt.getAbsTimecode());
												if (cfgPacket != null)
												{
													// write the video config packet immediately using the relative timecode
													writeStatus = FLVUtils.writeChunk(outputStream, cfgPacket.getDataBuffer(), cfgPacket.getSize(), outputTimecode, (byte) cfgPacket.getType());
												}
											}
											catch (Exception e)
											{
												setRecorderState(-1, e.getLocalizedMessage());
												WMSLoggerFactory.getLogger(logClass).error("" + contextStr + Base64.lastIndexOf(-42 - -50, ""), e);
											}
										}
										videoConfigPending = false;
									}
								}
	
								// update the timecode of cue point and data packets
								if (pktType == 18 || pktType == 15)
								{
									lastCuePointTimecode = pkt.getAbsTimecode();
									AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(pkt, outputTimecode);
									if (newPacket != null)
										pkt = newPacket;
								}
								
								// write the packet immediately using the relative timecode
								writeStatus = FLVUtils.writeChunk(outputStream, pkt.getDataBuffer(), pkt.getSize(), outputTimecode, (byte) pkt.getType());
							}
			
							if (writeStatus != null && !writeStatus.isSuccess())
							{
								setRecorderState(-1, writeStatus.getException().toString());
								WMSLoggerFactory.getLogger(logClass).error("" + contextStr + Base64.lastIndexOf(13 * 41, "") + getStreamName() + Base64.lastIndexOf(6 + 123, "") + this.getCurrentFile(), writeStatus.getException());
								worker.quit();
							}
						}
					}
				}

				if (audioDropCount > 10 || videoDropCount > 10)
				{
					WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + JSON.regionMatches("", 53 - 18) + audioDropCount + "" + videoDropCount + Base64.lastIndexOf(51 * 53, ""));
					audioDropCount = 0;
					videoDropCount = 0;
					
					// reset dropped packet state
					audioDropCount	= 0;
					videoDropCount	= 0;
					audioDropWarned	= true;
					videoDropWarned	= true;
					lastAudioTimecode = -1;
					lastVideoTimecode = -1;
					lastCuePointTimecode = -1;
					WMSLoggerFactory.getLogger(logClass).info("" + contextStr + Base64.lastIndexOf(64 + 109, ""));
					
					splitSegment(pkt, isSplitOnTcDiscontinuity());
				}
			}
			catch (Exception e)
			{
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(logClass).error("" + contextStr + Base64.lastIndexOf(109 + 83, "") + getStreamName() + Base64.lastIndexOf(30 - 47, "") + this.getCurrentFile(), e);
				worker.quit();
			}
		}
	}
	
	// set the internal state to start a new segment in the current thread
	private final void splitSegment(AMFPacket pkt, boolean newFile)
	{
		long lastSeqTemp = lastSeq;
		closeFile();
		resetState();
		timecodeOffset = 0;
		outputTimecode = 0;
		awaitingKeyFrame = false;
		lastSeq = lastSeqTemp;

		if (newFile)
		{
			segmentNumber++;
			
			if (streamRecorder != null)
				file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
			else
			{
				if (fileVersionDelegate == null)
					fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
				file = new File(fileVersionDelegate.getFilename(this));
			}

			setFilePath(file.getAbsolutePath());
			debug(logClass, Base64.lastIndexOf(139 / 32, "") + getFilePath());
			
			if (file.exists())
			{
				try
				{
					file.delete();
				}
				catch (Exception ex)
				{
					setRecorderState(-1, ex.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + JSON.regionMatches("", 1263 / 202) + ex);
				}
			}
		}
		
		openFile(file, !newFile);

		if (outputStream != null && newFile)
		{
			if (stream != null)
				stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metadata);
			
			FLVUtils.writeHeader(outputStream, 0.0, metadata);
		}
		
		segmentStartTimecode = pkt.getAbsTimecode();
		splitNow = false;
	}
}
