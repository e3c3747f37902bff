/*
 * Records a live stream by repeatedly polling the stream's play packet list on a worker thread,
 * choosing a start packet, and passing audio, video and data payloads to a media writer built by
 * MediaWriterFactory. startRecording stops any earlier worker, resets the timing state, creates
 * the writer and starts a LiveStreamRecorderWorker, and each work() pass writes the packets added
 * since the last pass. onPublish and onUnPublish reset the timing state and recreate or release
 * the writer, carrying the last written timecode into timeOffset so a republished stream continues
 * the same timeline. work(), the publish callbacks and workStop all hold writeLock while they
 * touch the writer and timing fields. The segment, time-scale and split variants only log a
 * warning.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveStreamRecorderMediaWriter extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMediaWriter> loggerClass = LiveStreamRecorderMediaWriter.class;

	/**
	 * Batches packets between flushes, one list per track, and stores each packet's timecode as a
	 * delta from the previous packet on the same track (lastTimecodes index 0 audio, 1 video, 2
	 * data); e.g. audio at 1000 then 1023 with lastTimecodes[0] at 0 is stored as 1000 and 23.
	 */
	class WriterContext
	{
		LiveStreamRecorderMediaWriter recorder = LiveStreamRecorderMediaWriter.this;
		List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();
		List<Long> audioTimecodes = new ArrayList<Long>();
		List<Long> videoTimecodes = new ArrayList<Long>();
		List<Long> dataTimecodes = new ArrayList<Long>();
		/**
		 * Number of packets added since the last flush; a non-forced flush skips writePackets when
		 * this is zero.
		 */
		int pendingCount;
		long[] lastTimecodes = new long[3];

		public void addAudio(ByteBuffer data,long timecode)
		{
			audioBuffers.add(data);
			audioTimecodes.add(new Long(timecode - lastTimecodes[0]));
			lastTimecodes[0] = timecode;
			pendingCount++;
		}
		
		public void addVideo(ByteBuffer data,long timecode)
		{
			videoBuffers.add(data);
			videoTimecodes.add(new Long(timecode - lastTimecodes[1]));
			lastTimecodes[1] = timecode;
			pendingCount++;
		}
		
		public void addData(ByteBuffer data,long timecode)
		{
			dataBuffers.add(data);
			dataTimecodes.add(new Long(timecode - lastTimecodes[2]));
			lastTimecodes[2] = timecode;
			pendingCount++;
		}

		/**
		 * Hands all pending lists to the writer in one call and then clears them, so each buffered
		 * packet is passed to the writer at most once; clearing happens even when there is no
		 * writer.
		 */
		final void flush(boolean force)
		{
			if (recorder.mediaWriter != null && (pendingCount > 0 || force))
				recorder.mediaWriter.writePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, recorder.keyFrameWrite2, force);

			// Only the first flush after a start or reset passes this flag as true.
			recorder.keyFrameWrite2 = false;
			
			pendingCount=0;
			
			audioBuffers.clear();
			videoBuffers.clear();
			dataBuffers.clear();
			
			audioTimecodes.clear();
			videoTimecodes.clear();
			dataTimecodes.clear();
		}
	}	

	/**
	 * Timecode carried across an unpublish/publish cycle; added to every packet's relative
	 * timecode so the recording keeps counting from where it stopped.
	 */
	private long timeOffset = 0;
	/**
	 * Absolute timecode of the first recorded packet; -1 means the start point has not been found
	 * and makes work() scan for it.
	 */
	private long startTimecode = -1;
	private boolean keyFrameWrite = true;
	/**
	 * Sequence number of the last packet examined, used to resume after it in the next pass.
	 */
	private long lastSeq = -1;
	private long currentTimecode = -1;
    /**
     * Both counters only feed the start-point scan and accumulate across passes until a reset.
     */
    private int videoKeyFrameCount = 0;
    private int packetCount = 0;
	/**
	 * Set after a reset so the first audio and video packets are preceded by the stream's codec
	 * config packet.
	 */
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true;
    boolean keyFrameWrite2 = true;
    private WriterContext writerContext = new WriterContext();
    private IMediaWriter mediaWriter = null;
    private String mediaWriterType = null;
    
    public void setMediaWriterType(String mediaWriterType)
    {
    	this.mediaWriterType = mediaWriterType;
    }
    
    /**
     * The forced flush calls writePackets even with nothing pending; with the reference dropped,
     * work() returns early until createWriter runs again.
     */
    private final void releaseWriter()
    {
    	writerContext.flush(true);
    	mediaWriter = null;
    }
    
    /**
     * The append flag must be set on the stream before the factory builds the writer; at both call
     * sites keyFrameWrite has just been set to true.
     */
    private final void createWriter(boolean append)
    {
    	stream.setAppend(append);
    	mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), mediaWriterType, stream);
    	mediaWriter.setVersionFile(this.isVersionFile());
		mediaWriter.setWaitForVideoKeyFrame(keyFrameWrite);
    }

    /**
     * quit() is called under writeLock so it does not land in the middle of a work() pass; with
     * is_wait the thread is polled every millisecond until it stops, and a failed sleep is logged
     * while polling continues.
     */
    private final void stopWorker(boolean is_wait)
    {
		synchronized(writeLock)
    	{
			if (worker != null)
    			worker.quit();
    	}

		if(worker != null && is_wait == true)
		{
			while(worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(contextStr+Base64.lastIndexOf(42 - 26,""), e);
				}
			}
		}
		
		setRecorderState(0);
    }
    
	@Override
	public void startRecording(IMediaStream stream, boolean recordingData)
	{
		startRecording(stream, null, recordingData, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean recordingData)
	{
		startRecording(stream, filePath, recordingData, null);
	}

	/**
	 * Segmented recording is not handled by this writer-based recorder; this and the next two
	 * variants only log a warning and start nothing.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String baseFilePath, Map<String, Object> recordParams, long segmentLength)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+Base64.lastIndexOf(118 + 18,""));
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String baseFilePath, Map<String, Object> recordParams, long segmentLength)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+JSON.regionMatches("",20 - 2));
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String baseFilePath, Map<String, Object> recordParams, String scheduleString)
	{
		 WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+JSON.regionMatches("",-18 - -21));
	}
	
	/**
	 * Only logs a warning; the time-scale variant starts no recording.
	 */
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean recordingData, Map<String, Object> recordParams, int timeScale)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+Base64.lastIndexOf(49 * 49,""));
	}
	
	/**
	 * Replaces any running recording: stops the old worker without waiting, flushes and drops the
	 * old writer, resolves the output path (defaulting to the stream's own write file), resets the
	 * timing state, creates the writer and starts a daemon worker; any exception sets the recorder
	 * state to -1.
	 */
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean recordingData, Map<String, Object> recordParams)
	{
		try
		{
			stopWorker(false);
			worker = null;
			releaseWriter();

			this.stream = stream;
			
			setAppendFile(recordingData);
			
			if (filePath == null)
				setFilePath(stream.getStreamFileForWrite().getAbsolutePath());
			else
				setFilePath(filePath);

			currentOutputFile = getFilePath();
			
			// The client listener is only added when no streamRecorder is set, so the recorder
			// only gets publish events in that case.
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}
			
			startTimecode = -1;
			keyFrameWrite = true;
			keyFrameWrite2 = true;
			lastSeq = -1;
			currentTimecode = -1;
			timeOffset = 0;
			// A fresh array makes the first stored delta on each track equal to the packet's full
			// timecode.
			writerContext.lastTimecodes = new long[3];
			videoKeyFrameCount = 0;
			packetCount = 0;
			
			createWriter(this.isAppendFile());

			worker = new LiveStreamRecorderWorker(this);
			worker.setDaemon(true);
			worker.start();
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr+Base64.lastIndexOf(63 - 38,""), e);
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			// requires for recording by schedule
			if(getSegmentSchedule() != null)
				getSegmentSchedule().stop();

			// stop looking for data to process
			stopWorker(true);

			// Cleared only after the wait, so the loop above still sees the thread.
			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr+Base64.lastIndexOf(-14 - 44,""), e);
		}
	}

	@Override
	public void splitRecordingNow()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+JSON.regionMatches("",33 * 45));
	}

	/**
	 * Keeps lastTimecodes and sets timeOffset from currentTimecode, so after a republish the
	 * deltas and timeline run on; e.g. a stream stopped at 60000 has its next first packet written
	 * at 60000.
	 */
	private final void resetState()
	{
		synchronized(writeLock)
		{
			// Save current tc
			if (currentTimecode != -1)
				timeOffset = currentTimecode;

			startTimecode = -1;
			keyFrameWrite = true;
			lastSeq = -1;
			currentTimecode = -1;
			videoKeyFrameCount = 0;
			packetCount = 0;
			needAudioConfig = true;
			needVideoConfig = true;
			keyFrameWrite2 = true;
		}
	}

	/**
	 * Opens the writer in append mode so a republished stream continues the same output.
	 */
	@Override
	public void onPublish()
	{
		debug(loggerClass,Base64.lastIndexOf(1376 / 245,""));
		synchronized(writeLock)
		{
			resetState();
		
			createWriter(true);		
		}
	}

	/**
	 * Releases before resetting so the pending packets are flushed while the old state still
	 * applies.
	 */
	@Override
	public void onUnPublish()
	{
		debug(loggerClass,Base64.lastIndexOf(19 * 5,""));
		synchronized(writeLock)
		{
			releaseWriter();		
			
			resetState();
		}
	}

	/**
	 * Called when the worker stops; also detaches the publish listener added by startRecording.
	 */
	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			releaseWriter();
		}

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
	
	/**
	 * One polling pass: finds where new packets begin, picks the start packet if none is known
	 * yet, queues packets with rebased timecodes and flushes them to the writer.
	 */
	@Override
	public void work()
	{
		synchronized(writeLock)
		{
			try
			{
				setRecorderState(1);
				
				if (stream == null)
					return;

				if (mediaWriter == null)
					return;
				
				List<AMFPacket> packets = getPlayPackets();
				
				if (packets == null)
					return;

				int packetCnt = packets.size();
				
				if (packetCnt == 0)
					return;
				
				AMFPacket objPacket = null;
				
				long firstSeq = packets.get(0).getSeq();
				
				// Assumes sequence numbers are contiguous in the list; e.g. firstSeq 100 and
				// lastSeq 104 give offset 5, a negative result means the list has moved past
				// lastSeq, and an offset at or past the size means nothing new.
				int startOffset = lastSeq == -1 ? 0 : (int)(lastSeq - firstSeq + 1);

				if (startOffset < 0)
					startOffset = 0;
			
				if (startOffset >= packetCnt)
					return;
				
				// if we don't know the start time scan the list from newest to oldest looking for the key frame 
				if (startTimecode == -1)
				{
					// Types 8 and 9 are RTMP audio and video messages; the scan goes from newest
					// to oldest so recording starts near live.
					for(int j=packetCnt-1; j>=0; j--)
					{
						objPacket = packets.get(j);
						int packetType = objPacket.getType();
						
						if (	packetType != 8 &&
								packetType != 9)
							continue;
						
	                    packetCount++;

	                    // Without start-on-key-frame the newest audio or video packet becomes the
	                    // start.
	                    if (!isStartOnKeyFrame())
	                    {
							startOffset = j;
							startTimecode = objPacket.getAbsTimecode();
							break;
	                    }
	                    
						if (packetType == 9)
	                    {
	                        // Counts video packets seen, not key frames.
	                        videoKeyFrameCount++;

	                        if (FLVUtils.isVideoKeyFrame(objPacket))
	                        {
								startOffset = j;
								startTimecode = objPacket.getAbsTimecode();
								break;
	                        }
	                    }
						else if(videoKeyFrameCount == 0 && packetCount > 20)
						{
							startOffset = j;
							startTimecode = objPacket.getAbsTimecode();
							break;
						}
					}					
				}
					
				// found the start of the video so write out the packets from that point to the end of the list
				if (startTimecode >= 0)
				{
					for(int j=startOffset; j<packetCnt; j++)
	                {
						objPacket = packets.get(j);
						
	                	int packetType = objPacket.getType();
	                	// Recorded before any skip so skipped packets are not examined again in
	                	// the next pass.
	                	lastSeq = objPacket.getSeq();

	                	int objPacketSize = objPacket.getSize();
						
	                	// skip everything if its not the recorded type
	                	if (isRecordData() == false && packetType != 8 && packetType != 9)
	                		continue;
	                	
	                	// skip two-byte video command packets
	                	boolean writePacket = true;
	    				if(packetType == 9 && objPacketSize >= 2)
	    				{
	    					int firstByte = objPacket.getFirstByte();
							int secondByte = objPacket.getSecondByte();
	    					if (objPacketSize==2 && (firstByte&0x50) == 0x50 && (secondByte==0 || secondByte==1))
	    					{
	    						writePacket=false;
	    					}
	    				}
	    				
	    				if (!writePacket)
	    					continue;
	
	                	// get the packet relative timecode based on the start timecode 
	            		long ptc = objPacket.getAbsTimecode() - startTimecode;

						// discard packets that are before the start time (the 1st packet).
						if (ptc < 0)
							continue;
	
						// recalculate the timecode based on the last timecode
						currentTimecode = ptc + timeOffset;

						// handle the audio config data
	            		if(packetType == 8)
	            		{
	            			if (needAudioConfig)
	            			{
	            				// AAC init data
	            				if (FLVUtils.getAudioCodec(objPacket.getFirstByte()) == 10)
	            				{
	            					try
	            					{
	            						AMFPacket configPacket = stream.getAudioCodecConfigPacket(objPacket.getAbsTimecode());
	            						if (configPacket != null)
	            							writerContext.addAudio(configPacket.getDataBuffer(),currentTimecode);
	            					}
	            					catch (Exception e)
	            					{
	            						setRecorderState(-1, e.getLocalizedMessage());
	            						WMSLoggerFactory.getLogger(loggerClass).error(contextStr+JSON.regionMatches("",9 * 63), e);            			    	
	            					}	            					
	            				}
	            				// Cleared after the first audio packet whatever its codec and even
	            				// if fetching the config failed.
	            				needAudioConfig=false;
	            			}
	            		}
						// handle the video config data
	            		else if (packetType == 9 && needVideoConfig)
	            		{
	            			int videoCodec = FLVUtils.getVideoCodec(objPacket.getFirstByte());
	            			// Only these codec ids get a config packet; needVideoConfig is cleared
	            			// after the first video packet either way.
	            			if (videoCodec == 7 || videoCodec == 12)
	            			{
	            				try
	            				{
	            					AMFPacket configPacket = stream.getVideoCodecConfigPacket(objPacket.getAbsTimecode());
	            					if (configPacket != null)
	            						writerContext.addVideo(configPacket.getDataBuffer(),currentTimecode);
	            				}
	            				catch (Exception e)
	            				{
	            					setRecorderState(-1, e.getLocalizedMessage());
	            					WMSLoggerFactory.getLogger(loggerClass).error(contextStr+Base64.lastIndexOf(127 - 33,""), e);            			    	
	            				}	            					
	            			}
	            			
	            			needVideoConfig=false;
	            		}
	            		
	                	// update the onCuePoint timecode in data packets
	                	if (packetType == 18 || packetType == 15)
	                	{
	                		// Types 18 and 15 are AMF0 and AMF3 data messages; cue point timecodes
	                		// are rewritten to the recorded timeline, keeping the original packet
	                		// when no copy is returned.
	                		AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(objPacket, currentTimecode);
	                		if (newPacket != null)
	                			objPacket = newPacket;
	                	}
	    				
	                	// write the packet
		        		switch (packetType)
		                {
		                	case 8:
		                		writerContext.addAudio(objPacket.getDataBuffer(),currentTimecode);
		                		break;
		                	case 9:
		                		writerContext.addVideo(objPacket.getDataBuffer(),currentTimecode);
		                		break;
		                	default:
		                		// Reached only when data recording is on, since other types were
		                		// skipped above.
		                		writerContext.addData(objPacket.getDataBuffer(),currentTimecode);
		                		break;
		                }
	                } // for each packet
				}

				// Runs each pass, even before a start point is found.
				writerContext.flush(false);
			}
			catch (Exception e)
			{
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(loggerClass).error(contextStr+Base64.lastIndexOf(55 * 61,"") + getStreamName() + Base64.lastIndexOf(-16 - 44,"") + getCurrentFile(), e);
				// Any failure in a pass ends the worker, so recording stops until startRecording
				// is called again.
				worker.quit();
			}
		} // sync
	}
	
}
