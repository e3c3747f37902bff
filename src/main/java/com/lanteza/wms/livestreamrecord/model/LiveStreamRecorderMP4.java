/*
 * Records a live stream's audio, video and data packets into MP4 files, either appending to an
 * existing file or splitting into segments by size, duration, schedule or timecode discontinuity.
 * The startRecording overloads choose the output file, open it and start a background worker. Each
 * work() call runs under writeLock: it reads the stream's buffered packets from just after the
 * last sequence number handled, picks a start packet, then filters, retimes and adds each packet
 * to per-codec tracks of a QTWriterContext, alongside a temporary file handed to that context.
 * closeWriters flushes the tracks and writes the MOOV atom before closing both files. Splitting
 * finalizes the current file, clears per-segment fields with resetState and opens the next file,
 * so closeWriters must always run before resetState.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.joda.time.DateTime;

public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMP4> logClass = LiveStreamRecorderMP4.class;

	/**
	 * Output MP4 file and the temporary file handed to the writer context; both must be non-null
	 * for hasOpenFiles and for work to write anything.
	 */
	private RandomAccessFile mediaOutput = null;
	private RandomAccessFile tmpOutput = null;
	private File tmpFile = null;
	/**
	 * Absolute timecode of the packet chosen as the segment start; -1 means work has not picked a
	 * start yet. Every written timecode is measured from it.
	 */
	private long segmentStartTimecode = -1L;
	/**
	 * True until the first video key frame is accepted, so earlier video packets are held back.
	 * splitSegment clears it because splits land on a key frame or, with no video, on audio.
	 */
	private boolean firstPacketPending = true;
	/**
	 * Sequence number of the last packet handled, used by work to resume after it in the next
	 * buffer; -1 means start from index 0.
	 */
	private long lastPacketSeq = -1L;
	/**
	 * Counts video packets, not only key frames, met while searching backwards for a start packet;
	 * with packetCount it lets audio-only streams start once more than 20 packets were counted.
	 */
	private int videoKeyFrameCount = 0;
	private int packetCount = 0;

	private QTWriterContext qtContext = null;
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;

	/**
	 * One-shot flags: codec info, start-time fixes and the data timing packet are handled for the
	 * first packet of each kind in a segment, and resetState sets them back.
	 */
	private boolean needAudioCodecInfo = true;
	private boolean needVideoCodecInfo = true;
	private boolean needDataCodecInfo = true;
	private boolean needAudioStartFix = true;
	private boolean needVideoStartFix = true;
	private boolean needDataConfigPacket = true;
	private boolean videoPacketSeen = false;

	/**
	 * While true, the matching unsupported-codec warning has yet to be logged; it is cleared after
	 * one warning.
	 */
	private boolean warnedUnsupportedAudio = true;
	private boolean warnedUnsupportedVideo = true;

	/**
	 * Bytes stripped from the front of each packet before writing: 1 by default, 2 for AAC, 5 for
	 * codec 7 and 12 video.
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;
	/**
	 * Duration already in a file opened for append, added to cue point timecodes so they continue
	 * after the existing content.
	 */
	private long appendDurationMillis = 0;

	/**
	 * True from openOutput until closeWriters has sent the write-complete and segment-end
	 * notifications, so each opened file is reported at most once.
	 */
	private boolean newOutputFile = true;
	private boolean recordOnMetaData = false;
	/**
	 * Type of the packet chosen as segment start; an audio start makes the first audio packet be
	 * written at relative time 0.
	 */
	private int lastPacketType;

	/**
	 * Last written timecode per packet kind; a later packet with a smaller timecode is treated as
	 * out of order. -1 turns the check off.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	/**
	 * Out-of-order counters; work splits the segment once either goes above 10.
	 */
	private int droppedAudioPackets = 0;
	private int droppedVideoPackets = 0;
	private boolean warnedAudioBeforeStart = true;
	private boolean warnedVideoBeforeStart = true;

	/**
	 * Scratch buffer and parsed header for the 4 MP3 header bytes, allocated on first use and
	 * reused.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	private AACFrame aacFrame = null;
	/**
	 * Sample rate and running sample position used to compute expected AAC times; -1 means no
	 * position yet.
	 */
	private int aacSampleRate = -1;
	private long aacSamplePosition = -1L;

	/**
	 * Same running position for MP3, keyed on the frame frequency.
	 */
	private int mp3Frequency = -1;
	private long mp3SamplePosition = -1L;

	private boolean debugVideoTimecodes = false;
	private boolean debugAudioTimecodes = false;

	/**
	 * Result of the most recent track write; work checks it after each packet.
	 */
	private MediaWriterStatus lastWriteStatus = null;

	/**
	 * Both the media file and the temp file must be open; work writes only then, and
	 * startRecording starts a worker only then.
	 */
	private final boolean hasOpenFiles()
	{
		if (mediaOutput == null || tmpOutput == null)
			return false;

		return true;
	}

	/**
	 * Finalizes the current file under writeLock, then closes the media file and temp file,
	 * deletes the temp file and fires the write-complete and segment-end notifications. Each step
	 * runs even if an earlier close failed, and every handle is set to null, so a second call
	 * skips the MOOV write and the notifications.
	 */
	private final void closeWriters()
	{
		synchronized (this.writeLock)
		{
			// Runs only when a context and both files exist; the flush comes first so the MOOV
			// atom is written after all buffered track data.
			if (qtContext != null && mediaOutput != null && tmpOutput != null)
			{
				//closing all tracks
				QTWriterUtils.flush(mediaOutput, tmpOutput, qtContext);

				//write out final MOOV info and atoms
				QTWriterUtils.writeMOOVAtom(mediaOutput, qtContext);
			}
			if (mediaOutput != null)
			{
				try
				{
					mediaOutput.close();
				}
				catch (Exception e)
				{
					// A failed close of the media file marks the recorder failed (state -1) with
					// its message; a failed temp close or delete is only logged.
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).error("" + contextStr + JSON.regionMatches("", 61 * 21), e);
				}
			}

			mediaOutput = null;
			if (tmpOutput != null)
			{
				try
				{
					tmpOutput.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + Base64.lastIndexOf(19 + 77, ""), e);
				}
			}

			tmpOutput = null;
			if (tmpFile != null && tmpFile.exists())
			{
				try
				{
					tmpFile.delete();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + Base64.lastIndexOf(33 * 17, ""), e);
				}
			}

			tmpFile = null;

			// newOutputFile stops repeated notifications when closeWriters runs again for the same
			// file, for example onUnPublish followed by workStop.
			if (this.stream != null && newOutputFile)
			{
				this.stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(this.stream, new File(this.getFilePath()));
				notifySegmentEnd(this);
				newOutputFile = false;
			}
		}
	}

	/**
	 * Creates a fresh writer context and opens the file plus a temp file whose path is the output
	 * path with a fixed suffix. Append is used only if requested and the file exists. Failures set
	 * state -1 and are logged.
	 */
	private final void openOutput(File file, boolean appendToFile)
	{
		try
		{
			boolean append = appendToFile;
			if (append)
				append = file.exists();

			// Set before anything is opened, so the next closeWriters reports this file.
			newOutputFile = true;
			qtContext = new QTWriterContext();
			qtContext.setOutPath(file.getAbsolutePath());
			String tmpFilename = file.getAbsolutePath() + Base64.lastIndexOf(24 - 45, "");
			tmpFile = new File(tmpFilename);
			// A leftover temp file is removed first so the new one starts empty.
			if (tmpFile.exists())
			{
				try
				{
					tmpFile.delete();
				}
				catch (Exception e)
				{
				}
			}

			mediaOutput = new WowzaRandomAccessFile(file, Base64.lastIndexOf(24 - 7, ""));
			tmpOutput = new WowzaRandomAccessFile(tmpFile, Base64.lastIndexOf(54 - 52, ""));

			qtContext.setTmpOut(tmpOutput);

			// The segment-start notification is sent as soon as the files are opened, before any
			// header is written.
			notifySegmentStart(this);

			if (mediaOutput != null && tmpOutput != null)
			{
				if (append)
				{
					// loadForAppend reads the existing file into the context. On success its
					// duration is kept in appendDurationMillis; on failure the file is truncated
					// to zero length and append is dropped.
					if (!QTWriterUtils.loadForAppend(mediaOutput, tmpOutput, qtContext))
					{
						append = false;
						try
						{
							mediaOutput.setLength(0L);
						}
						catch (Exception e)
						{
						}
					}
					else
						appendDurationMillis = qtContext.getAppendDurationMillis();
				}

				// The header is written only when the context is not in append mode, so a loaded
				// file keeps its existing header.
				if (!qtContext.isAppend())
					QTWriterUtils.writeNewFileHeader(mediaOutput, qtContext);

				// Seeking to the end makes later writes extend both files rather than overwrite
				// them.
				mediaOutput.seek(mediaOutput.length());
				tmpOutput.seek(tmpOutput.length());
			}

			// currentOutputFile is set only when nothing above threw.
			currentOutputFile = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error("" + contextStr + Base64.lastIndexOf(-24 - -18, "") + file + Base64.lastIndexOf(8 + 24, ""), e);
		}
	}

	/**
	 * Clears all segment state and reopens baseFilePath, appending to it when it already exists.
	 */
	@Override
	public void onPublish()
	{
		debug(logClass, JSON.regionMatches("", 42 - -29));

		synchronized (this.writeLock)
		{
			resetState();
			openOutput(new File(baseFilePath), true);
		}
	}

	/**
	 * The file is finalized before state is cleared; the order matters because closeWriters needs
	 * the writer context that resetState sets to null.
	 */
	@Override
	public void onUnPublish()
	{
		debug(logClass, Base64.lastIndexOf(17 * 7, ""));

		synchronized (this.writeLock)
		{
			closeWriters();
			resetState();
		}
	}

	/**
	 * Asks the worker to quit under writeLock and, when asked to wait, polls every millisecond
	 * until it stops running. The polling is outside the synchronized block, so code in this class
	 * that locks writeLock is not blocked by the wait. The state ends as 0 either way.
	 */
	private final void stopWorker(boolean waitForWorkerToStop)
	{
		synchronized (this.writeLock)
		{
			if (worker != null)
				worker.quit();
		}
		if (worker != null && waitForWorkerToStop)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					// An interrupted sleep sets state -1 and is logged, but polling goes on.
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).error("" + contextStr + JSON.regionMatches("", -25 - 32), e);
				}
			}
		}
		
		setRecorderState(0);
	}

	/**
	 * Sets up paths, versioning, append and split settings without opening files or starting a
	 * worker, while marking the recorder failed with errorStr; the schedule path uses it when the
	 * schedule cannot be used. currentOutputFile and baseFilePath receive the file name only, not
	 * the full path.
	 */
	private final void prepareOutput(String baseFile, boolean append, int splitType, String errorStr)
	{
		setRecorderState(-1, errorStr);

		if (baseFile == null)
			setFilePath(stream.getStreamFileForWrite(stream.getName(), JSON.regionMatches("", 59 - 2), stream.getQueryStr()).getAbsolutePath());
		else
			setFilePath(baseFile);

		this.currentOutputFile = new File(getFilePath()).getName();
		this.baseFilePath = this.currentOutputFile;
		setVersionFile(true);
		setAppendFile(append);

		// splitType 1 turns on splitting at timecode discontinuities and 2 turns it off; other
		// values leave the setting unchanged.
		if (splitType == 1)
			setSplitOnTcDiscontinuity(true);
		else if (splitType == 2)
			setSplitOnTcDiscontinuity(false);
	}

	/**
	 * No explicit path, so the stream's default write file is used, with no record data.
	 */
	@Override
	public void startRecording(IMediaStream stream, boolean appendToFile)
	{
		startRecording(stream, null, appendToFile, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendToFile)
	{
		startRecording(stream, filePath, appendToFile, null);
	}

	/**
	 * The field splitType 2 makes work split when the file plus the next packet exceeds
	 * segmentSize. The value 1 passed on makes startRecording turn on splitting at timecode
	 * discontinuities. Append is always off for segments.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String baseFile, Map<String, Object> recordData, long segmentSize)
	{
		int splitType = 1;
		this.splitType = 2;
		setSegmentSize(segmentSize);
		setVersionFile(true);
		startRecording(stream, baseFile, false, recordData, splitType);
	}

	/**
	 * The field splitType 3 makes work split once a packet's time relative to the segment start
	 * reaches segmentDuration. As with size segments, the 1 passed on turns on discontinuity
	 * splitting.
	 */
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String baseFile, Map<String, Object> recordData, long segmentDuration)
	{
		int splitType = 1;
		this.splitType = 3;
		setSegmentDuration(segmentDuration);
		setVersionFile(true);
		startRecording(stream, baseFile, false, recordData, splitType);
	}

	/**
	 * An empty schedule string, or one that createSegmentSchedule reports an error for, leaves the
	 * recorder failed via prepareOutput and starts nothing. Otherwise the event's last run is
	 * marked and the event started before recording begins.
	 */
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String baseFile, Map<String, Object> recordData, String scheduleStr)
	{
		this.splitType = 1;
		setVersionFile(true);

		if (StringUtils.isEmpty(scheduleStr))
		{
			WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + Base64.lastIndexOf(350 / 65, "") + scheduleStr + JSON.regionMatches("", 17 * 55));
			prepareOutput(baseFile, false, 1, "" + contextStr + Base64.lastIndexOf(91 - 9, "") + scheduleStr + JSON.regionMatches("", 143 / 42));
			return;
		}

		CrontabEvent event = createSegmentSchedule(scheduleStr, this, isDebug());
		// An error field above -1 is treated as failure, and the event's error text is logged and
		// stored as the recorder error.
		if (event.getErrorField() > -1)
		{
			WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + JSON.regionMatches("", 69 + 99) + event.getError());
			prepareOutput(baseFile, false, 1, "" + contextStr + Base64.lastIndexOf(801 / 166, "") + event.getError());
			return;
		}
		else
			event.setLastRun();

		event.start();
		startRecording(stream, baseFile, false, recordData, 1);
	}

	/**
	 * Passes splitType 0, which leaves the discontinuity setting unchanged.
	 */
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendToFile, Map<String, Object> recordData)
	{
		startRecording(stream, filePath, appendToFile, recordData, 0);
	}

	/**
	 * Stops any previous worker without waiting and finalizes its file. Then it resolves the
	 * output path, resets per-recording counters and decides between appending, deleting or
	 * versioning the file. It opens the file and starts a daemon worker only if both output files
	 * opened. Exceptions set state -1 and are logged.
	 */
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendToFile, Map<String, Object> recordingConfig, int splitType)
	{
		try
		{
			stopWorker(false);
			worker = null;
			closeWriters();

			this.stream = stream;

			setAppendFile(appendToFile);
			if (filePath == null)
				setFilePath(stream.getStreamFileForWrite(stream.getName(), Base64.lastIndexOf(-30 - 8, ""), stream.getQueryStr()).getAbsolutePath());
			else
				setFilePath(filePath);

			debug(logClass, Base64.lastIndexOf(15 * 9, "") + getFilePath());

			setBaseFilePath(getFilePath());
			recordStartTime = DateTime.now();
			segmentNumber = 0;


			// A stream listener is created and added only when no streamRecorder is set.
			if (this.streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}

			this.segmentStartTimecode = -1L;
			firstPacketPending = true;
			lastPacketSeq = -1L;
			videoKeyFrameCount = 0;
			packetCount = 0;

			if (splitType == 1)
				setSplitOnTcDiscontinuity(true);
			else if (splitType == 2)
				setSplitOnTcDiscontinuity(false);

			boolean append = false;
			File file = new File(getFilePath());
			// Append is used only for an unsegmented recording (field splitType 0) whose file
			// exists and whose appendFile flag is set.
			if (isAppendFile() && file.exists() && this.splitType == 0)
			{
				append = true;
			}
			else
			{
				// Without versioning, an existing file is deleted and overwritten. With
				// versioning, a new name comes from the file-version delegate when segmenting, or
				// when an unsegmented file already exists. A versioned unsegmented recording whose
				// file is absent keeps its name.
				if (!isVersionFile())
				{
					try
					{
						file.delete();
					}
					catch (Exception e)
					{
					}
				}
				else if ((this.isVersionFile() && this.splitType != 0) || (this.splitType == 0 && file.exists()))
				{
					// The streamRecorder's delegate is preferred; otherwise a local delegate is
					// created once and reused.
					if (streamRecorder != null)
						file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
					else
					{
						if (fileVersionDelegate == null)
							fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
						file = new File(fileVersionDelegate.getFilename(this));
					}

					setFilePath(file.getAbsolutePath());
				}
			}
			openOutput(file, append);
			this.file = file;

			// No worker is started if openOutput failed to open both files.
			if (hasOpenFiles())
			{
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error("" + contextStr + JSON.regionMatches("", 1004 / 197), e);
		}
	}

	/**
	 * Stops the segment schedule, if any, then stops the worker and waits for it to finish before
	 * dropping the reference.
	 */
	@Override
	public void stopRecording()
	{
		try
		{
			debug(logClass, JSON.regionMatches("", 55 * 29) + getFilePath());

			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();

			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error("" + contextStr + JSON.regionMatches("", -9 - -4), e);
		}
	}

	/**
	 * Restores every per-segment field to its start value under writeLock, including the writer
	 * context and track references, the duration and size counters and the audio time calculators.
	 * It does not close files, so callers run closeWriters first; splitSegment saves and restores
	 * lastPacketSeq around it.
	 */
	private final void resetState()
	{
		synchronized (this.writeLock)
		{
			segmentStartTimecode = -1L;
			firstPacketPending = true;
			lastPacketSeq = -1L;
			videoKeyFrameCount = 0;
			packetCount = 0;

			needAudioCodecInfo = true;
			needVideoCodecInfo = true;
			needDataCodecInfo = true;
			needAudioStartFix = true;
			needVideoStartFix = true;
			needDataConfigPacket = true;

			qtContext = null;
			audioTrack = null;
			videoTrack = null;
			dataTrack = null;

			warnedUnsupportedAudio = true;
			warnedUnsupportedVideo = true;

			appendDurationMillis = 0;

			droppedAudioPackets = 0;
			droppedVideoPackets = 0;
			warnedAudioBeforeStart = true;
			warnedVideoBeforeStart = true;
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastDataTimecode = -1;

			currentDuration = 0;
			currentSize = 0;

			mp3HeaderBytes = null;
			mp3HeaderData = null;
			aacFrame = null;
			aacSampleRate = -1;
			aacSamplePosition = -1L;
			mp3Frequency = -1;
			mp3SamplePosition = -1L;

			lastWriteStatus = null;
		}
	}

	/**
	 * Finalizes the current file and detaches the stream listener added by startRecording.
	 */
	@Override
	public void workStop()
	{
		synchronized (this.writeLock)
		{
			closeWriters();
			if (streamNotifier != null)
			{
				stream.removeClientListener(streamNotifier);
				streamNotifier = null;
			}
		}
	}

	/**
	 * work reads the returned packets by index and uses their sequence numbers to resume between
	 * calls.
	 */
	protected List<AMFPacket> getPlayPackets()
	{
		return this.stream.getPlayPackets();
	}

	/**
	 * Handles the stream's buffered packets in one batch per call. Each packet is filtered,
	 * checked for backward timecodes, tested against the split rules and written to its track at a
	 * time relative to the segment start. Too many out-of-order packets trigger a split, and any
	 * exception sets state -1 and quits the worker.
	 */
	@Override
	public void work()
	{
		synchronized (this.writeLock)
		{
			try
			{
				setRecorderState(1);

				if (this.stream != null && hasOpenFiles())
				{
					List<AMFPacket> packets = getPlayPackets();
					if (packets == null)
						return;

					byte[] data;
					int pktSize;

					int count = packets.size();
					if (count == 0)
						return;

					AMFPacket packet = null;
					packet = packets.get(0);
					int type;
					long seq = packet.getSeq();
					// The resume index assumes consecutive sequence numbers: with first seq 100
					// and lastPacketSeq 104 it is 5, the packet with seq 105. An older
					// lastPacketSeq gives a negative value, clamped to 0. One at or past the
					// newest packet gives an index at or past count, so nothing is processed.
					int startIdx = lastPacketSeq == -1L ? 0 : (int) (lastPacketSeq - seq + 1);
					if (startIdx < 0)
						startIdx = 0;

					if (startIdx < count)
					{
						// Scans audio and video packets from newest to oldest. Without
						// startOnKeyFrame the newest one is used; otherwise the newest video key
						// frame, or an audio packet once no video was seen and packetCount, which
						// carries over between calls, passes 20. Example: 25 fresh audio packets
						// reach a count of 21 at index 4, so the start is there. If nothing
						// qualifies, the batch is skipped and the search repeats next call.
						if (segmentStartTimecode == -1L)
						{
							for (int i = count - 1; i >= 0; i--)
							{
								packet = packets.get(i);
								type = packet.getType();
								if (type != 9 && type != 8)
									continue;

								packetCount++;

								if (!isStartOnKeyFrame())
								{
									startIdx = i;
									segmentStartTimecode = packet.getAbsTimecode();
									lastPacketType = packet.getType();
									break;
								}
								else if (type == 9)
								{
									videoKeyFrameCount++;
									if (FLVUtils.isVideoKeyFrame(packet))
									{
										startIdx = i;
										segmentStartTimecode = packet.getAbsTimecode();
										lastPacketType = packet.getType();
										break;
									}
								}
								else
								{
									if (videoKeyFrameCount == 0 && packetCount > 20)
									{
										startIdx = i;
										segmentStartTimecode = packet.getAbsTimecode();
										lastPacketType = packet.getType();
										break;
									}
								}
							}
						}

						if (segmentStartTimecode >= 0)
						{
							for (int i = startIdx; i < count; i++)
							{
								packet = packets.get(i);
								type = packet.getType();
								lastPacketSeq = packet.getSeq();
								data = packet.getData();
								pktSize = packet.getSize();

								// Once any video packet is seen, size and duration splits wait for
								// a video key frame instead of splitting on audio.
								if (type == 9)
									videoPacketSeen = true;

								// Data packets (types 18 and 15) are skipped unless data recording
								// is on; empty packets are always skipped, with lastPacketSeq
								// already moved past them.
								if (type == 18 || type == 15)
								{
									if (!isRecordData())
										continue;
								}

								if (pktSize <= 0)
									continue;

								int headerByte = packet.getFirstByte();
								boolean allowPacket = true;
								// Video packets are held back until the first key frame, which
								// clears firstPacketPending for the rest of the segment.
								if (firstPacketPending && type == 9)
								{
									allowPacket = false;
									if (FLVUtils.isVideoKeyFrame(packet))
									{
										allowPacket = true;
										firstPacketPending = false;
									}
								}

								if (type == 9 && pktSize >= 2)
								{
									int packetType = packet.getSecondByte();

									// Two-byte video packets with both 0x50 header bits set and a
									// second byte of 0 or 1 hold nothing past their two header
									// bytes and are dropped. Codec config packets are dropped too,
									// since the H264 config is read from the stream.
									if (pktSize == 2 && (headerByte & 0x50) == 0x50 && (packetType == 0 || packetType == 1))
										allowPacket = false;

									int codec = FLVUtils.getVideoCodec(headerByte);
									if (FLVUtils.isVideoCodecConfig(headerByte, packetType))
										allowPacket = false;
								}

								if (type == 8 && pktSize >= 2)
								{
									int packetType = packet.getSecondByte();

									int codec = FLVUtils.getAudioCodec(headerByte);
									if (codec == 10 && packetType != 1) // ignore AAC Sequence Headers
										allowPacket = false;
								}

								// An audio or video packet earlier than the last one written of
								// its kind ends the batch. It is counted as dropped and warned
								// about once. Since lastPacketSeq already points at it, the next
								// call resumes after it. A backward data packet also ends the
								// batch, without being counted.
								if (type == 8)
								{
									if (lastAudioTimecode >= 0 && packet.getAbsTimecode() < lastAudioTimecode)
									{
										if (warnedAudioBeforeStart)
										{
											WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + JSON.regionMatches("", -7 - -38) + packet.getAbsTimecode() + "" + lastAudioTimecode);
											warnedAudioBeforeStart = false;
										}
										droppedAudioPackets++;
										break;
									}
								}
								else if (type == 9)
								{
									if (lastVideoTimecode >= 0 && packet.getAbsTimecode() < lastVideoTimecode)
									{
										if (warnedVideoBeforeStart)
										{
											WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + Base64.lastIndexOf(323 / 86, "") + packet.getAbsTimecode() + "" + lastVideoTimecode);
											warnedVideoBeforeStart = false;
										}
										droppedVideoPackets++;
										break;
									}
								}
								else if (type == 18 || type == 15)
								{
									if (lastDataTimecode >= 0 && packet.getAbsTimecode() < lastDataTimecode)
										break;
								}

								// Held-back packets are skipped only after the timecode checks, so
								// they can still end the batch.
								if (!allowPacket)
									continue;

								// Packets from before the segment start are skipped.
								long relativeTimecode = packet.getAbsTimecode() - segmentStartTimecode;
								if (relativeTimecode < 0)
									continue;

								currentDuration = relativeTimecode;
								// currentSize uses the on-disk length of the current file plus
								// this packet.
								currentSize = file.length() + packet.getSize();
								
								// Once set, splitNow stays set until splitSegment clears it. Size
								// example: a 10,000,000 limit, a 9,999,500-byte file and a
								// 600-byte packet give 10,000,100, over the limit. For duration, a
								// 60000 ms setting is reached by the first packet 60000 ms after
								// the segment start.
								if (!splitNow)
								{
									switch (splitType)
									{
										case 2:
											if (file.length() + packet.getSize() > getSegmentSize())
												splitNow = true;
											break;

										case 3:
											if (relativeTimecode >= getSegmentDuration())
												splitNow = true;
											break;

										default:
									}
								}

								if (type == 8)
								{
									long audioTime = packet.getAbsTimecode();
									lastAudioTimecode = audioTime;
									droppedAudioPackets = 0;
									int audioCodecId = FLVUtils.getAudioCodec(headerByte);

									// Only codecs 10, 2 and 11 (AAC, MP3 and Speex in the branches
									// below) are written; other audio is skipped with one warning.
									if (audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 11)
									{
										if (warnedUnsupportedAudio)
										{
											String codecStr = MediaUtils.audioCodecTypeToString(audioCodecId);
											WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + Base64.lastIndexOf(1137 / 187, "") + codecStr);
											warnedUnsupportedAudio = false;
										}
										continue;
									}

									// Audio triggers the split only when no video was seen. The
									// audio track gets the split time before its file is
									// finalized, and this packet then goes to the new file.
									if (splitNow)
									{
										if (!videoPacketSeen) // no video seen, so split on audio
										{
											debug(logClass, JSON.regionMatches("", 39 * 45) + relativeTimecode + JSON.regionMatches("", 78 + 121) + file.getName() + Base64.lastIndexOf(17 * 57, "") + file.length() + Base64.lastIndexOf(22 + 4, "") + pktSize);
											audioTrack.setLastSTTSAdded(audioTrack.millisToTimecode(relativeTimecode));
											splitSegment(packet, true);
										}
									}

									// Codec info is taken once per segment: for AAC from the
									// stream at this packet's time, for MP3 and Speex from the
									// packet itself.
									if (needAudioCodecInfo)
									{
										//AAC
										if (audioCodecId == 10)
										{
											audioHeaderSize = 2; // audio data type and packet type
											if (audioTrack == null)
												audioTrack = qtContext.getAudioTrack();
											QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, audioTime);
										}
										//MP3
										else if (audioCodecId == 2)
										{
											if (audioTrack == null)
												audioTrack = qtContext.getAudioTrack();
											QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(data, audioTrack);
										}
										//Speex
										else if (audioCodecId == 11)
										{
											if (audioTrack == null)
												audioTrack = qtContext.getAudioTrack();
											QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(data, audioTrack);
										}
										needAudioCodecInfo = false;
									}

									// If the segment started on an audio packet, the first audio
									// packet is written at time 0.
									if (needAudioStartFix)
									{
										if (lastPacketType == 8)
											relativeTimecode = 0L;
										needAudioStartFix = false;
									}

									// With calculated timecodes, the expected MP3 or AAC time is
									// the previous sample position plus one frame of samples,
									// converted back to milliseconds. Within 1 ms the position
									// advances by the frame. Otherwise it resyncs to the packet
									// time and the written time shifts by the gap.
									if (isUseCalculatedAudioTimecodes())
									{
										//MP3
										if (pktSize >= 5 && audioCodecId == 2)
										{
											if (mp3HeaderBytes == null)
											{
												mp3HeaderBytes = new byte[4];
												mp3HeaderData = new MP3HeaderData();
											}

											// The four bytes after the first byte are parsed as an
											// MP3 frame header; a zero syncHeader result means no
											// header was found and timing is left alone.
											System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
											int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
											if (header != 0)
											{
												MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
												long frameSamples = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
												int frequency = MP3BufferedDecoder.frequency(mp3HeaderData);

												// the first packet or a frequency change
												if (mp3Frequency == -1 || mp3Frequency != frequency)
												{
													mp3Frequency = frequency;
													mp3SamplePosition = Math.round(audioTime * mp3Frequency / 1000.0);
												}
												else
												{
													long calcMP3Timecode = mp3SamplePosition + frameSamples;
													long convertedTimecode = Math.round(calcMP3Timecode * 1000.0 / mp3Frequency);
													int difference = (int) Math.abs(convertedTimecode - audioTime);

													if (debugAudioTimecodes)
														System.out.println(Base64.lastIndexOf(31 * 51, "") + difference + JSON.regionMatches("", 31 + 108) + convertedTimecode + "" + audioTime + "" + mp3Frequency);

													// they line up so set the mp3samplePosition to the calculated position
													if (difference <= 1)
													{
														mp3SamplePosition = calcMP3Timecode;
													}
													else // they don't line up so reset the position and update the relative track timecode
													{
														mp3SamplePosition = Math.round(audioTime * mp3Frequency / 1000.0);
														long fixedRelativeTimecode = relativeTimecode + (audioTime - convertedTimecode);

														if (debugAudioTimecodes)
														{
															System.out.println(JSON.regionMatches("", 40 - -62) + relativeTimecode + JSON.regionMatches("", 392 / 57) + fixedRelativeTimecode);
															System.out.println(Base64.lastIndexOf(29 * 39, "") + mp3SamplePosition);
														}

														relativeTimecode = fixedRelativeTimecode;
													}
												}
											}
										}
										//AAC
										else if (audioCodecId == 10)
										{
											// Frame size and rate come from the newest codec
											// config on the audio track; with none, no adjustment
											// is made.
											if (audioTrack.getCodecConfigCount() > 0)
											{
												aacFrame = ((QTWriterCodecConfigAAC) audioTrack.getCodecConfigs().get(audioTrack.getCodecConfigCount() - 1)).getAACCodecConfigInfo();
												if (aacFrame != null)
												{
													if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate())
													{
														aacSampleRate = aacFrame.getSampleRate();
														aacSamplePosition = Math.round(audioTime * aacSampleRate / 1000.0);
													}
													else
													{
														// Example at 48000 Hz with 1024-sample frames: from
														// 96000 samples (2000 ms), the next packet is
														// expected at 97024, which rounds to 2021 ms. A
														// packet at 2021 ms keeps 97024; one at 2025 ms
														// resets the position to 97200 and adds 4 ms.
														long calcAACTimecode = aacSamplePosition + aacFrame.getSampleCount();
														long convertedTimecode = Math.round(calcAACTimecode * 1000.0 / aacSampleRate);
														int difference = (int) Math.abs(convertedTimecode - audioTime);

														if (debugVideoTimecodes)
															System.out.println(JSON.regionMatches("", 1490 / 243) + difference + JSON.regionMatches("", 652 / 133) + convertedTimecode + "" + audioTime + "" + aacSampleRate);

														// they line up so set the aacSamplePosition to the calculated position
														if (difference <= 1)
														{
															aacSamplePosition = calcAACTimecode;
														}
														else
														{
															aacSamplePosition = Math.round(audioTime * aacSampleRate / 1000.0);
															long fixedRelativeTimecode = relativeTimecode + (audioTime - convertedTimecode);

															if (debugVideoTimecodes)
															{
																System.out.println(Base64.lastIndexOf(59 * 11, "") + relativeTimecode + JSON.regionMatches("", 80 - 73) + fixedRelativeTimecode);
																System.out.println(JSON.regionMatches("", 2 - 25) + aacSamplePosition);
															}

															relativeTimecode = fixedRelativeTimecode;
														}
													}
												}
											}
										}
									}

									// Header bytes are stripped and the time converted to the
									// track's timescale for the write.
									lastWriteStatus = audioTrack.addPacket(mediaOutput, data, audioHeaderSize, pktSize - audioHeaderSize, false, audioTrack.millisToTimecode(relativeTimecode));

								}
								else if (type == 18 || type == 15)
								{
									// Data goes to a track created once per segment, with a config
									// of two data types, sample type 3 and a timescale of 1000.
									lastDataTimecode = packet.getAbsTimecode();

									if (needDataCodecInfo)
									{
										if (dataTrack == null)
											dataTrack = qtContext.getDataTrack();

										if (dataTrack != null)
										{
											QTWriterTrackCodecConfigData dataConfig = new QTWriterTrackCodecConfigData();
											dataConfig.addDataType(JSON.regionMatches("", 24 + 10));
											dataConfig.addDataType(JSON.regionMatches("", 112 - 13));
											dataTrack.addCodecConfig(dataConfig, true);
											dataTrack.setSampleType(3);
											dataTrack.setTimescale(1000L);
											needDataCodecInfo = false;
										}
									}

									// Once per segment a timing packet built by the data track is
									// written at time 0 before the first data sample; a failed
									// write ends the batch.
									if (needDataConfigPacket)
									{
										double dataBitrate = 0.0;

										byte packetData[] = dataTrack.getOnTimeCoordInfoPacket(dataBitrate);
										if (packetData != null)
										{
											lastWriteStatus = dataTrack.addPacket(mediaOutput, packetData, 0, packetData.length, false, dataTrack.millisToTimecode(0L));
											if (!lastWriteStatus.isSuccess())
												break;
										}
										needDataConfigPacket = false;
									}

									// Cue point timecodes in the packet are rewritten to the
									// relative time plus any appended duration; a rewritten copy
									// replaces the packet data and size.
									AMFPacket tsMatchedAMFPacket = FLVUtils.updateOnCuePointTimecode(packet, relativeTimecode + appendDurationMillis);
									if (tsMatchedAMFPacket != null)
									{
										packet = tsMatchedAMFPacket;
										data = packet.getData();
										pktSize = packet.getSize();
									}

									lastWriteStatus = dataTrack.addPacket(mediaOutput, data, 0, pktSize, false, dataTrack.millisToTimecode(relativeTimecode));
								}
								else if (type == 9)
								{
									lastVideoTimecode = packet.getAbsTimecode();
									droppedVideoPackets = 0;

									int videoCodecId = FLVUtils.getVideoCodec(headerByte);
									// Only codecs 7 and 12 are written; other video is skipped
									// with one warning, before any split check.
									if (videoCodecId != 7 && videoCodecId != 12)
									{
										if (warnedUnsupportedVideo)
										{
											String codecStr = MediaUtils.videoCodecTypeToString(videoCodecId);
											WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + JSON.regionMatches("", 77 + 5) + codecStr);
											warnedUnsupportedVideo = false;
										}
										continue;
									}

									boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
									// A pending split happens only on a key frame. The video track
									// gets the split time, the audio track is aligned to the next
									// audio packet in this batch, and the key frame itself starts
									// the new file.
									if (isKeyFrame && splitNow)
									{
										debug(logClass, Base64.lastIndexOf(9 * 61, "") + relativeTimecode + JSON.regionMatches("", 37 - -12) + file.getName() + JSON.regionMatches("", 125 - 116) + file.length() + JSON.regionMatches("", 48 - 52) + pktSize);
										videoTrack.setLastSTTSAdded(videoTrack.millisToTimecode(relativeTimecode));
										alignTrackTimecode(audioTrack, i, packets);
										splitSegment(packet, true);
									}

									if (needVideoCodecInfo)
									{
										//H264, and codec 12 with the same header (its codec config is not written)
										if (videoCodecId == 7 || videoCodecId == 12)
										{
											videoHeaderSize = 5; // 1 (header) + 1 (packet type) + 3 (timecode)

											if (videoTrack == null)
												videoTrack = qtContext.getVideoTrack();
											if (videoCodecId == 7)
												QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, packet.getAbsTimecode());
										}

										needVideoCodecInfo = false;
									}

									// If configured, the first written video packet of a segment
									// is moved to time 0.
									if (needVideoStartFix)
									{
										if (isMoveFirstVideoFrameToZero())
											relativeTimecode = 0L;
										needVideoStartFix = false;
									}

									// The composition offset is converted as the difference of two
									// converted times rather than on its own, so it follows the
									// rounding of the frame's own timecode.
									long videoTimecodeOffset = 0L;
									if ((videoCodecId == 7 || videoCodecId == 12) && pktSize > 5)
									{
										videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(data);
										if (videoTimecodeOffset != 0L)
											videoTimecodeOffset = videoTrack.millisToTimecode(relativeTimecode + videoTimecodeOffset) - videoTrack.millisToTimecode(relativeTimecode);
									}
									lastWriteStatus = videoTrack.addPacket(mediaOutput, data, videoHeaderSize, pktSize - videoHeaderSize, isKeyFrame, videoTrack.millisToTimecode(relativeTimecode), videoTimecodeOffset);
								}

								// A failed write marks the recorder failed, logs the stream and
								// file, and asks the worker to quit.
								if (!lastWriteStatus.isSuccess())
								{
									setRecorderState(-1, lastWriteStatus.getException().toString());
									WMSLoggerFactory.getLogger(logClass).error("" + contextStr + JSON.regionMatches("", 52 + 100) + getStreamName() + Base64.lastIndexOf(247 / 74, "") + getCurrentFile(), lastWriteStatus.getException());
									worker.quit();
								}
							}
						}

						// More than 10 dropped audio or video packets triggers a reset. At most
						// one is counted per call, and the count resets whenever a packet of that
						// kind is written. The timecode trackers are cleared and the segment
						// split, into a new file when discontinuity splitting is on, otherwise by
						// reopening the same file for append.
						if (droppedAudioPackets > 10 || droppedVideoPackets > 10)
						{
							WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + Base64.lastIndexOf(127 + 30, "") + droppedAudioPackets + "" + droppedVideoPackets + Base64.lastIndexOf(-13 - 26, ""));
							droppedAudioPackets = droppedVideoPackets = 0;

							droppedAudioPackets = 0;
							droppedVideoPackets = 0;
							warnedAudioBeforeStart = true;
							warnedVideoBeforeStart = true;
							lastAudioTimecode = -1;
							lastVideoTimecode = -1;
							lastDataTimecode = -1;

							WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 49 - -7) + this.contextStr + Base64.lastIndexOf(443 / 138, ""));
							splitSegment(packet, isSplitOnTcDiscontinuity());
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any exception marks the recorder failed, is logged, and asks the worker to quit.
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(logClass).error("" + contextStr + Base64.lastIndexOf(1726 / 254, "") + getStreamName() + JSON.regionMatches("", 22 - -15) + getCurrentFile(), e);
				worker.quit();
			}
		}
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}

	/**
	 * Closes the current file and starts the next segment at the given packet's time.
	 * lastPacketSeq is kept so work does not reprocess packets; firstPacketPending is cleared so
	 * the new file does not wait for another key frame. With isNewFile the segment number rises
	 * and a versioned name replaces any existing file; otherwise the same file is reopened for
	 * append.
	 */
	private final void splitSegment(AMFPacket packet, boolean isNewFile)
	{
		long tmpLastPacketSeq = lastPacketSeq;
		closeWriters();
		resetState();
		firstPacketPending = false;
		lastPacketSeq = tmpLastPacketSeq;

		if (isNewFile)
		{
			segmentNumber++;
			if (this.streamRecorder != null)
				file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
			else
			{
				if (fileVersionDelegate == null)
					fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
				file = new File(fileVersionDelegate.getFilename(this));
			}
			setFilePath(file.getAbsolutePath());
			debug(logClass, JSON.regionMatches("", 2 + 31) + getFilePath());

			if (file.exists())
			{
				try
				{
					file.delete();
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + Base64.lastIndexOf(37 * 13, "") + e);
				}
			}
		}

		openOutput(file, !isNewFile);

		// Set after openOutput because resetState cleared it; later packets are timed from here.
		segmentStartTimecode = packet.getAbsTimecode();
		splitNow = false;
	}

	/**
	 * Gives the track the time, relative to the segment start, of the first packet of its kind at
	 * or after startIndex: track type 1 matches packet type 8, track type 0 matches type 9. Null
	 * tracks, type 2 or other types, and batches with no matching packet leave the track
	 * unchanged.
	 */
	private final void alignTrackTimecode(QTWriterContextTrack track, int startIndex, List<AMFPacket> packets)
	{
		int sampleType = -1;

		if (track == null)
			return;

		if (track.getTrackType() == 1)
			sampleType = 8;
		if (track.getTrackType() == 0)
			sampleType = 9;
		if (track.getTrackType() == 2)
			return;

		int count = packets.size();
		for (int i = startIndex; i < count; i++)
		{
			AMFPacket packet = packets.get(i);
			if (sampleType != packet.getType())
				continue;

			long segmentAdjustedTimecode = packet.getAbsTimecode() - segmentStartTimecode;
			track.setLastSTTSAdded(track.millisToTimecode(segmentAdjustedTimecode));
			return;
		}
	}

}
